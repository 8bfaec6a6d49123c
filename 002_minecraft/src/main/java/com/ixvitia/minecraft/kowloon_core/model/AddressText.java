/*
 * The address placeholders that signs hold: `{key}` shows a line's name or a member's number, and
 * `{key#}` shows a line's serial. `placeholders` finds them in a line of text, `written` reads a
 * sign's eight lines (front then back) when any of them holds one, and `shown` and `filled`
 * replace them with the values an address pass found, where `values` keys a serial as `key#`.
 */
package com.ixvitia.minecraft.kowloon_core.model;

import com.ixvitia.minecraft.kowloon_core.nbt.CompoundTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Address placeholders on signs. */
public final class AddressText {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([a-z][a-z0-9_]{0,15})(#?)}");

    private AddressText() {
    }

    /** One placeholder: its key, whether it asks for the serial, and its text as written. */
    public record Placeholder(String key, boolean serial, String text) {
    }

    /** The placeholders in a line, in order. */
    public static List<Placeholder> placeholders(String line) {
        List<Placeholder> found = new ArrayList<>();
        Matcher m = PLACEHOLDER.matcher(line);
        while (m.find()) found.add(new Placeholder(m.group(1), !m.group(2).isEmpty(), m.group()));
        return found;
    }

    /** The placeholders on a sign's data; none for data that isn't a sign's. */
    public static List<Placeholder> onSign(CompoundTag data) {
        List<String> lines = written(data);
        List<Placeholder> found = new ArrayList<>();
        if (lines != null) lines.forEach(line -> found.addAll(placeholders(line)));
        return found;
    }

    /** A sign's eight lines, front then back, when any holds a placeholder; otherwise null. */
    public static List<String> written(CompoundTag data) {
        if (data == null || !data.contains("front_text") && !data.contains("back_text")) return null;
        List<String> lines = new ArrayList<>(SignText.frontLines(data).subList(0, 4));
        lines.addAll(SignText.backLines(data).subList(0, 4));
        return lines.stream().anyMatch(line -> !placeholders(line).isEmpty()) ? lines : null;
    }

    /**
     * The lines with each placeholder replaced by its value. A key still waiting keeps its
     * placeholder; a key with no value shows nothing.
     */
    public static List<String> shown(List<String> lines, Map<String, String> values, Set<String> waiting) {
        List<String> out = new ArrayList<>(lines.size());
        for (String line : lines) {
            Matcher m = PLACEHOLDER.matcher(line);
            StringBuilder text = new StringBuilder();
            while (m.find()) {
                String key = m.group(2).isEmpty() ? m.group(1) : m.group(1) + '#';
                String value = waiting.contains(m.group(1)) ? m.group() : values.getOrDefault(key, "");
                m.appendReplacement(text, Matcher.quoteReplacement(value));
            }
            m.appendTail(text);
            out.add(text.toString());
        }
        return out;
    }

    /** A sign's data with its placeholders filled; other data is returned as it is. */
    public static CompoundTag filled(CompoundTag data, Map<String, String> values) {
        List<String> lines = written(data);
        if (lines == null) return data;
        List<String> shown = shown(lines, values, Set.of());
        CompoundTag out = data.copy();
        SignText.sides(shown.subList(0, 4), shown.subList(4, 8)).entries().forEach(out::put);
        return out;
    }
}
