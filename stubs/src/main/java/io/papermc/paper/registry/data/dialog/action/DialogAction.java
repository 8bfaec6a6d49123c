/* Stand-in for the Paper server API: what pressing a button does: run the plugin's callback. */
package io.papermc.paper.registry.data.dialog.action;

import io.papermc.paper.dialog.DialogResponseView;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.event.ClickCallback;

import java.util.function.BiConsumer;

public record DialogAction(BiConsumer<DialogResponseView, Audience> callback) {
    public interface Callback extends BiConsumer<DialogResponseView, Audience> { }

    public static DialogAction customClick(Callback callback, ClickCallback.Options options) { return new DialogAction(callback); }
}
