/* Stand-in for the Paper server API: the values a player gave a dialog's inputs. */
package io.papermc.paper.dialog;

import java.util.Map;

public record DialogResponseView(Map<String, String> values) {
    public String getText(String key) { return values.get(key); }
    public Boolean getBoolean(String key) { return values.containsKey(key) ? Boolean.valueOf(values.get(key)) : null; }
    public Float getFloat(String key) {
        try { return Float.valueOf(values.get(key)); } catch (RuntimeException e) { return null; }
    }
}
