/* Stand-in for the Paper server API: a dialog input: text, a checkbox or a choice. */
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

import java.util.List;

public class DialogInput {
    private final String key;
    private final Component label;
    private final String initial;

    DialogInput(String key, Component label, String initial) { this.key = key; this.label = label; this.initial = initial; }

    public String key() { return key; }
    public Component label() { return label; }
    /** The value the input starts with, as text. */
    public String initialText() { return initial; }

    public static Builder text(String key, Component label) { return new Builder(key, label, ""); }
    /**
     * Text and checkbox inputs share one builder here; Paper has one per kind.
     */
    public static Builder bool(String key, Component label) { return new Builder(key, label, "false"); }

    public static SingleOptionDialogInput.Builder singleOption(String key, Component label, List<SingleOptionDialogInput.OptionEntry> options) {
        return new SingleOptionDialogInput.Builder(key, label, options);
    }

    public static final class Builder {
        private final String key;
        private final Component label;
        private String initial;

        Builder(String key, Component label, String initial) { this.key = key; this.label = label; this.initial = initial; }

        public Builder initial(String value) { initial = value == null ? "" : value; return this; }
        public Builder initial(boolean value) { initial = Boolean.toString(value); return this; }
        /**
         * maxLength, width and labelVisible are ignored here; Paper keeps them.
         */
        public Builder maxLength(int length) { return this; }
        public Builder width(int width) { return this; }
        public Builder labelVisible(boolean visible) { return this; }
        public DialogInput build() { return new DialogInput(key, label, initial); }
    }
}
