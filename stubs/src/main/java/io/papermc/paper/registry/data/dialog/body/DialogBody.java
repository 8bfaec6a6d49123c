/* Stand-in for the Paper server API: a dialog's text. */
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

public record DialogBody(Component message) {
    public static DialogBody plainMessage(Component message) { return new DialogBody(message); }
}
