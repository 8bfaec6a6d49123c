/* Stand-in for the Paper server API: a dialog shown to a player, keeping its title, body, inputs and buttons so
 * the stand-in console can print it and answer it. */
package io.papermc.paper.dialog;

import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public record Dialog(DialogBase base, DialogType type) {
    public interface Factory { DialogRegistryEntry.Builder empty(); }

    public static Dialog create(Consumer<Factory> build) {
        DialogRegistryEntry.Builder builder = new DialogRegistryEntry.Builder();
        build.accept(() -> builder);
        return new Dialog(builder.base(), builder.type());
    }

    private static String plain(Component c) { return PlainTextComponentSerializer.plainText().serialize(c); }

    /** The dialog as text: title, body, inputs with their values, and numbered buttons. */
    public String describe() {
        StringBuilder out = new StringBuilder("dialog '" + plain(base.title()) + "'");
        base.body().forEach(b -> out.append("\n    | ").append(plain(b.message())));
        for (DialogInput in : base.inputs()) out.append("\n    input ").append(in.key()).append(" (").append(plain(in.label())).append(") = ").append(in.initialText());
        List<ActionButton> buttons = type.buttons();
        for (int i = 0; i < buttons.size(); i++) out.append("\n    [").append(i + 1).append("] ").append(plain(buttons.get(i).label()));
        return out.toString();
    }

    /** Presses a button (by number from 1 or by label) with the inputs' values, changed by {@code given}. */
    public boolean answer(String button, Map<String, String> given, Audience who) {
        List<ActionButton> buttons = type.buttons();
        ActionButton pressed = null;
        for (int i = 0; i < buttons.size(); i++)
            if (button.equals(Integer.toString(i + 1)) || button.equalsIgnoreCase(plain(buttons.get(i).label()))) pressed = buttons.get(i);
        if (pressed == null) return false;
        Map<String, String> values = new LinkedHashMap<>();
        base.inputs().forEach(in -> values.put(in.key(), in.initialText()));
        values.putAll(given);
        if (pressed.action() != null) pressed.action().callback().accept(new DialogResponseView(values), who);
        return true;
    }
}
