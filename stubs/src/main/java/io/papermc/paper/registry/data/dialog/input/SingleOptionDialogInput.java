/* Stand-in for the Paper server API: a dialog input choosing one of its options. */
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

import java.util.List;

public class SingleOptionDialogInput extends DialogInput {
    private final List<OptionEntry> options;

    SingleOptionDialogInput(String key, Component label, List<OptionEntry> options) {
        super(key, label, options.stream().filter(OptionEntry::initial).map(OptionEntry::id).findFirst()
                .orElse(options.isEmpty() ? "" : options.getFirst().id()));
        this.options = List.copyOf(options);
    }

    public List<OptionEntry> options() { return options; }

    public record OptionEntry(String id, Component display, boolean initial) {
        public static OptionEntry create(String id, Component display, boolean initial) { return new OptionEntry(id, display, initial); }
    }

    public static final class Builder {
        private final String key;
        private final Component label;
        private final List<OptionEntry> options;

        Builder(String key, Component label, List<OptionEntry> options) { this.key = key; this.label = label; this.options = options; }

        /**
         * Width and label visibility are ignored here; Paper's builder keeps them.
         */
        public Builder width(int width) { return this; }
        public Builder labelVisible(boolean visible) { return this; }
        public SingleOptionDialogInput build() { return new SingleOptionDialogInput(key, label, options); }
    }
}
