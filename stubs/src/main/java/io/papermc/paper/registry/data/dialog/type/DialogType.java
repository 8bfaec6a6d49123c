/* Stand-in for the Paper server API: a dialog's buttons. */
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;

import java.util.ArrayList;
import java.util.List;

public record DialogType(List<ActionButton> buttons) {
    public static DialogType confirmation(ActionButton yes, ActionButton no) { return new DialogType(List.of(yes, no)); }
    public static Builder multiAction(List<ActionButton> actions) { return new Builder(actions); }

    public static final class Builder {
        private final List<ActionButton> buttons;

        Builder(List<ActionButton> actions) { buttons = new ArrayList<>(actions); }

        /**
         * The exit button joins the action list here; Paper keeps it apart.
         */
        public Builder exitAction(ActionButton exit) { buttons.add(exit); return this; }
        public Builder columns(int columns) { return this; }
        public DialogType build() { return new DialogType(List.copyOf(buttons)); }
    }
}
