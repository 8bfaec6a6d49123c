/*
 * Builds the maps that make up a tool source. Argument records carry a JSON-Schema fragment, and
 * later() and object() assemble lists of them into object schemas. A Tool pairs a definition
 * (name, description, inputSchema) with the function that runs it. source() wraps a list of tools
 * into a ToolSource that dispatches calls by name. Every result is a map with error, structured
 * and text keys, plus a picture key for pictures. The typed readers pull values back out of the
 * untyped argument map, returning null or false on a type mismatch.
 */
package com.ixvitia.minecraft.kowloon_core.tools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;
import java.util.function.Function;

/// Helpers for writing a [ToolSource]: argument schemas, tool definitions
/// and results, so that no tool assembles JSON Schema by hand.
public final class ToolKit {
    private ToolKit() {
    }

    /// The result key a picture's PNG goes under.
    public static final String PICTURE = "picture";

    /// The structured key that says why a call was refused.
    public static final String REASON = "reason";

    /// The reason given when no other is.
    public static final String REFUSED = "refused";

    /// A reason: what was asked for isn't there.
    public static final String NOT_FOUND = "not_found";

    /// A reason: what was asked for isn't loaded.
    public static final String NOT_LOADED = "not_loaded";

    /// An argument: its name, its schema, and whether it must be given.
    public record Argument(String name, Map<String, Object> schema, boolean required) {
    }

    /**
     * name() casts the definition's "name" entry, so that entry must be a String; later() always
     * puts one there.
     */
    public record Tool(Map<String, Object> definition,
                       Function<Map<String, Object>, CompletionStage<Map<String, Object>>> run) {
        public String name() {
            return (String) definition.get("name");
        }
    }

    /**
     * Each schema starts with type then description, in insertion order; every helper builds on
     * this.
     */
    private static Argument argument(String name, String kind, String about, boolean required) {
        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", kind);
        schema.put("description", about);
        return new Argument(name, schema, required);
    }

    public static Argument string(String name, String about) {
        return argument(name, "string", about, true);
    }

    /// A whole number.
    public static Argument integer(String name, String about) {
        return argument(name, "integer", about, true);
    }

    /// A number that may be fractional.
    public static Argument number(String name, String about) {
        return argument(name, "number", about, true);
    }

    /// On or off; never required.
    public static Argument flag(String name, String about) {
        return argument(name, "boolean", about, false);
    }

    /// A list, with `items` the schema of each item, usually an `object`
    /// built with [#object].
    public static Argument list(String name, String about, Map<String, Object> items) {
        // Copies the base schema before adding items, so the added key follows type and
        // description.
        var schema = new LinkedHashMap<>(argument(name, "array", about, true).schema());
        schema.put("items", items);
        return new Argument(name, schema, true);
    }

    /// The schema of a nested object, which takes no properties beyond its
    /// arguments.
    public static Map<String, Object> object(String about, List<Argument> arguments) {
        // Unlike later(), this always writes required, even when empty, and leaves out description
        // when about is null.
        Map<String, Object> properties = new LinkedHashMap<>();
        List<String> required = new ArrayList<>();

        for (var argument : arguments) {
            properties.put(argument.name(), argument.schema());
            if (argument.required()) required.add(argument.name());
        }

        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");
        if (about != null) schema.put("description", about);
        schema.put("properties", properties);
        schema.put("required", required);
        schema.put("additionalProperties", false);
        return schema;
    }

    /// The same argument, not required.
    public static Argument optional(Argument argument) {
        // The schema map is the same instance as the original's, not a copy.
        return new Argument(argument.name(), argument.schema(), false);
    }

    /// The same argument with one more schema keyword, such as `enum`.
    public static Argument with(Argument argument, String keyword, Object value) {
        // Copies the schema, so the argument passed in keeps its own map unchanged.
        var schema = new LinkedHashMap<>(argument.schema());
        schema.put(keyword, value);
        return new Argument(argument.name(), schema, argument.required());
    }

    /// A tool that answers at once.
    public static Tool tool(String name, String about,
                            List<Argument> arguments, Function<Map<String, Object>, Map<String, Object>> body) {
        // body runs synchronously inside run().apply, so an exception it throws propagates to the
        // caller rather than completing the stage exceptionally.
        return later(name, about, arguments,
                given -> CompletableFuture.completedFuture(body.apply(given)));
    }

    /// A tool whose answer may come later.
    public static Tool later(String name, String about, List<Argument> arguments, Function<Map<String, Object>, CompletionStage<Map<String, Object>>> body) {
        Map<String, Object> properties = new LinkedHashMap<>();
        List<String> required = new ArrayList<>();
        // An argument whose name repeats an earlier one replaces that earlier schema in
        // properties.
        for (var argument : arguments) {
            properties.put(argument.name(), argument.schema());
            if (argument.required()) required.add(argument.name());
        }

        Map<String, Object> schema = new LinkedHashMap<>();
        schema.put("type", "object");
        schema.put("properties", properties);
        // required is written only when at least one argument needs it.
        if (!required.isEmpty()) schema.put("required", required);
        schema.put("additionalProperties", false);

        Map<String, Object> definition = new LinkedHashMap<>();
        definition.put("name", name);
        definition.put("description", about);
        definition.put("inputSchema", schema);

        return new Tool(definition, body);
    }

    /// A result that isn't an error.
    public static Map<String, Object> done(String text, Map<String, Object> structured) {
        return result(false, text, structured);
    }

    /// A result with a PNG under [#PICTURE], beside the text saying what it
    /// is a picture of.
    public static Map<String, Object> pictured(String text, Map<String, Object> structured, byte[] png) {
        // The result's keys are ordered error, structured, text, then picture.
        Map<String, Object> result = result(false, text, structured);
        result.put(PICTURE, png);

        return result;
    }

    /// A refusal: a result marked as an error rather than an exception, with
    /// the reason [#REFUSED].
    public static Map<String, Object> refused(String why) {
        return refused(REFUSED, why);
    }

    /**
     * why goes both into the text and under the structured "error" key, beside the reason code.
     */
    public static Map<String, Object> refused(String reason, String why) {
        Map<String, Object> structured = new LinkedHashMap<>();
        structured.put("error", why);
        structured.put(REASON, reason);
        return result(true, why, structured);
    }

    private static Map<String, Object> result(boolean error, String text, Map<String, Object> structured) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("error", error);
        result.put("structured", structured);
        result.put("text", text);
        return result;
    }

    /// A map of alternating keys and values, leaving out those whose value
    /// is null.
    public static Map<String, Object> map(Object... keysAndValues) {
        // Keys must be Strings and come in pairs; an odd count throws at keysAndValues[i + 1].
        // map("a", 1, "b", null) gives {a=1}, and a repeated key keeps its first position but
        // takes the later value.
        Map<String, Object> map = new LinkedHashMap<>();

        for (int i = 0; i < keysAndValues.length; i += 2) {
            var value = keysAndValues[i + 1];

            if (value != null)
                map.put((String) keysAndValues[i], value);
        }

        return map;
    }

    public static ToolSource source(List<Tool> tools) {
        return source(tools, null);
    }

    /// A source of the given tools, which must have different names;
    /// `changes` registers a listener for changes, or is null.
    public static ToolSource source(List<Tool> tools, Function<Consumer<Map<String, Object>>, Runnable> changes) {
        // put returns the tool it displaced, so the first repeated name throws before any source
        // is built.
        Map<String, Tool> byName = new LinkedHashMap<>();

        for (var tool : tools) {
            if (byName.put(tool.name(), tool) != null) {
                throw new IllegalArgumentException("Two tools are named " + tool.name());
            }
        }

        return new ToolSource() {
            @Override
            public List<Map<String, Object>> tools() {
                // Definitions come back in the order the tools were given.
                return byName.values().stream().map(Tool::definition).toList();
            }

            @Override
            public CompletionStage<Map<String, Object>> call(String name,
                                                                         Map<String, Object> arguments) {
                // An unknown name gives a completed refusal rather than an exception.
                Tool tool = byName.get(name);
                return tool == null
                        ? CompletableFuture.completedFuture(refused("There's no tool '" + name + "'."))
                        : tool.run().apply(arguments);
            }

            @Override
            public Runnable changes(Consumer<Map<String, Object>> heard) {
                // Without a changes function, the answer is null, as in the interface's default.
                return changes == null ? null : changes.apply(heard);
            }
        };
    }

    // Typed reads of untyped arguments: null when missing or of another type.
    public static String text(Map<String, Object> arguments, String name) {
        return arguments.get(name) instanceof String text ? text : null;
    }

    /// True only when given as true.
    public static boolean flag(Map<String, Object> arguments, String name) {
        // Only Boolean.TRUE counts: a string "true" or a missing value gives false.
        return Boolean.TRUE.equals(arguments.get(name));
    }

    public static Long whole(Map<String, Object> arguments, String name) {
        // longValue truncates, so 2.7 reads as 2.
        return arguments.get(name) instanceof Number number ? number.longValue() : null;
    }

    public static Double decimal(Map<String, Object> arguments, String name) {
        return arguments.get(name) instanceof Number number ? number.doubleValue() : null;
    }
}
