/*
 * Checks a tool call's argument map against its input schema and collects every problem found as a
 * readable sentence, rather than stopping at the first. problems starts at the top level with an
 * empty path prefix. object checks required names and unknown keys, then hands each defined,
 * non-null value to value. value checks kind, enum and bounds, then recurses into list items and
 * nested maps through object again, so paths grow like 'target.pos[2]'. All messages go into one
 * shared list in the order they are met.
 */
package com.ixvitia.minecraft.kowloon_core.http;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Checks a tool's arguments against the part of JSON Schema its {@code inputSchema} uses:
 * {@code required}, {@code additionalProperties}, {@code type}, {@code enum}, {@code minimum},
 * {@code maximum}, {@code items} and nested objects.
 *
 * <p>A mistake is answered in the arguments' own vocabulary — "'delta' isn't an argument of this tool.
 * It takes: pitch, yaw." — so the caller can see what to fix. A type it doesn't know is not checked.
 */
public final class SchemaCheck {

    private SchemaCheck() {}

    /** The problems with {@code arguments}, empty when they fit. */
    public static List<String> problems(Map<String, Object> schema, Map<String, Object> arguments) {
        var problems = new ArrayList<String>();
        // The empty prefix makes top-level names appear bare, as in "'pitch' is required."
        object("", schema, arguments, problems);
        return problems;
    }

    private static void object(String at, Map<?, ?> schema, Map<?, ?> arguments, List<String> problems) {
        Map<?, ?> properties =
                schema.get("properties") instanceof Map<?, ?> definitions ? definitions : Map.of();
        if (schema.get("required") instanceof List<?> required) {
            for (var name : required) {
                // A required name is missing when its value is null or the key is absent. The
                // exception is a key that is present with a null value and whose type list
                // includes "null": with type ["string","null"], {"target": null} passes but {}
                // fails.
                if (arguments.get(name) == null
                        && !(arguments.containsKey(name) && nullable(properties.get(name)))) {
                    problems.add("'" + at + name + "' is required.");
                }
            }
        }
        for (var given : arguments.entrySet()) {
            var definition = properties.get(given.getKey());
            // A key with no map definition is accepted unchecked, unless additionalProperties is
            // exactly false.
            if (definition instanceof Map<?, ?> property) {
                // A null value is not checked against the property's type.
                if (given.getValue() != null) {
                    value(at + given.getKey(), property, given.getValue(), problems);
                }
            } else if (Boolean.FALSE.equals(schema.get("additionalProperties"))) {
                // Names are sorted so the message reads the same whatever the map's order;
                // properties yaw and pitch give "It takes: pitch, yaw."
                problems.add("'" + at + given.getKey() + "' isn't an argument of this tool."
                        + (properties.isEmpty() ? " It takes none."
                                : " It takes: "
                                        + String.join(", ",
                                                properties.keySet().stream().map(String::valueOf).sorted().toList()) + "."));
            }
        }
    }

    /**
     * Only a type list containing "null" counts; a plain "type": "null" string does not.
     */
    private static boolean nullable(Object definition) {
        return definition instanceof Map<?, ?> property
                && property.get("type") instanceof List<?> listed && listed.contains("null");
    }

    private static boolean fits(String type, Object value) {
        return switch (type) {
            case "string" -> value instanceof String;
            case "number" -> value instanceof Number;
            // Any finite whole-valued number counts, so 5.0 is an integer too.
            case "integer" -> value instanceof Number number
                    && number.doubleValue() == Math.rint(number.doubleValue())
                    && !Double.isInfinite(number.doubleValue());
            case "boolean" -> value instanceof Boolean;
            case "array" -> value instanceof List;
            case "object" -> value instanceof Map;
            // An unknown type name accepts anything.
            default -> true;
        };
    }

    private static void value(String at, Map<?, ?> property, Object value, List<String> problems) {
        var declared = property.get("type");
        // "null" is dropped because null values never reach here, and a single type becomes a
        // one-element list. A missing type becomes a list holding null, which fits sees as the
        // unknown type "null" and so accepts. A type of just ["null"] leaves the list empty and
        // skips the kind check.
        var types = declared instanceof List<?> listed
                ? listed.stream().filter(name -> !"null".equals(name)).toList() : Arrays.asList(declared);
        var head = types.isEmpty() ? null : types.get(0);
        // A value passes when any listed type fits, but only the first one is named: with
        // ["integer","string"] and true the message is "'n' must be a whole number, not true."
        if (!types.isEmpty() && types.stream().noneMatch(type -> fits(String.valueOf(type), value))) {
            var asked = head.equals("integer") ? "a whole number"
                    : head.equals("array") ? "a list"
                    : head.equals("object") ? "an object"
                    : head.equals("boolean") ? "true or false"
                    : "a " + head;
            problems.add("'" + at + "' must be " + asked + ", not " + shown(value) + ".");
            // Returning here keeps enum and bound messages from piling onto a value of the wrong
            // kind.
            return;
        }
        // Choices are matched through same, so 5 matches 5.0; with enum [1, 2, 3] and 5 the
        // message is "'n' must be one of 1, 2, 3, not 5."
        if (property.get("enum") instanceof List<?> choices
                && choices.stream().noneMatch(choice -> same(choice, value))) {
            problems.add("'" + at + "' must be one of "
                    + String.join(", ", choices.stream().map(String::valueOf).toList()) + ", not " + shown(value) + ".");
        }
        if (value instanceof Number number) {
            // Both bounds are inclusive and compared as doubles: minimum 0 rejects -1 but accepts
            // 0.
            if (property.get("minimum") instanceof Number minimum && number.doubleValue() < minimum.doubleValue()) {
                problems.add("'" + at + "' must be at least " + minimum + ", not " + shown(value) + ".");
            }
            if (property.get("maximum") instanceof Number maximum && number.doubleValue() > maximum.doubleValue()) {
                problems.add("'" + at + "' must be at most " + maximum + ", not " + shown(value) + ".");
            }
        }
        if (value instanceof List<?> items && property.get("items") instanceof Map<?, ?> item) {
            for (int position = 0; position < items.size(); position++) {
                // Null items are skipped.
                if (items.get(position) != null) {
                    value(at + "[" + position + "]", item, items.get(position), problems);
                }
            }
        }
        // A nested object's properties are checked like arguments.
        if (value instanceof Map<?, ?> nested) {
            // The property itself serves as the nested schema, so its properties, required and
            // additionalProperties apply, and the trailing dot makes names read 'target.x'.
            object(at + ".", property, nested, problems);
        }
    }

    private static boolean same(Object one, Object other) {
        // Numbers are compared by value because an Integer and a Long of 1 are not equal under
        // equals.
        return one instanceof Number first && other instanceof Number second
                ? first.doubleValue() == second.doubleValue() : one.equals(other);
    }

    private static String shown(Object value) {
        var text = value instanceof String ? "\"" + value + "\"" : String.valueOf(value);
        // A 100-character string is 102 once quoted, so it is cut to its first 57 characters plus
        // "...", making 60.
        return text.length() > 60 ? text.substring(0, 57) + "..." : text;
    }
}
