/* Stand-in for the Paper server API: a dialog's title, body and inputs. */
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import net.kyori.adventure.text.Component;

import java.util.List;

public record DialogBase(Component title, List<DialogBody> body, List<DialogInput> inputs) {
    public static Builder builder(Component title) { return new Builder(title); }

    public static final class Builder {
        private final Component title;
        private List<? extends DialogBody> body = List.of();
        private List<? extends DialogInput> inputs = List.of();

        Builder(Component title) { this.title = title; }

        public Builder body(List<? extends DialogBody> body) { this.body = body; return this; }
        public Builder inputs(List<? extends DialogInput> inputs) { this.inputs = inputs; return this; }
        /**
         * The escape setting is ignored here; Paper's dialog base stores it.
         */
        public Builder canCloseWithEscape(boolean can) { return this; }
        public DialogBase build() { return new DialogBase(title, List.copyOf(body), List.copyOf(inputs)); }
    }
}
