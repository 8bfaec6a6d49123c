/*
 * Supplies KitVariantListener with its host. busy defers to the build state of MakerCommands, and
 * ask opens a confirmation dialog. The dialog holds an explanation, an optional red problem line
 * and a text input prefilled with the current weight. Clicking Set passes the input's text to the
 * listener's callback on the primary thread, and the dialog itself is shown from a scheduled task.
 */
package com.ixvitia.minecraft.kowloon_maker;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Asks for a variant's weight in a Paper dialog, for {@link KitVariantListener}.
 */
final class KitVariantDialog implements KitVariantListener.Host {

    private final Plugin plugin;
    private final MakerCommands commands;

    KitVariantDialog(Plugin plugin, MakerCommands commands) {
        this.plugin = plugin;
        this.commands = commands;
    }

    @Override
    public boolean busy(World world) {
        // True while MakerCommands is building in the world; the listener then refuses changes.
        return commands.isBuilding(world);
    }

    @Override
    public void ask(Player player, String column, String weight, String problem, Consumer<String> entered) {
        List<DialogBody> body = new ArrayList<>();
        body.add(DialogBody.plainMessage(Component.text(
                "How likely a seed is to choose this variant, next to the others. 0 means never.")));
        // Only given when a previous entry was rejected, so a re-asked dialog explains why.
        if (problem != null) body.add(DialogBody.plainMessage(Component.text(problem, NamedTextColor.RED)));
        // The Set button reads the input named "weight" and gives its text to entered, through run
        // so the callback always lands on the primary thread. Cancel carries no action.
        Dialog dialog = Dialog.create(factory -> factory.empty().base(
                        DialogBase.builder(Component.text(column)).body(body)
                                .inputs(List.of(DialogInput.text("weight", Component.text("Weight"))
                                        .initial(weight).build())).build())
                .type(DialogType.confirmation(ActionButton.builder(Component.text("Set")).action(
                                DialogAction.customClick((view, audience) -> run(
                                        () -> entered.accept(view.getText("weight"))), ONCE)).build(),
                        ActionButton.builder(Component.text("Cancel")).build())));
        // Scheduled as a task so the dialog is shown from the server's main thread.
        plugin.getServer().getScheduler().runTask(plugin, () -> player.showDialog(dialog));
    }

    /** The Set button works once, for up to five minutes. */
    private static final ClickCallback.Options ONCE = ClickCallback.Options.builder().uses(1)
            .lifetime(Duration.ofMinutes(5)).build();

    /** Runs the task on the primary thread, now if already there. */
    private void run(Runnable task) {
        // Runs the task right away on the primary thread; from any other thread it is scheduled as
        // a task instead.
        if (Bukkit.isPrimaryThread()) task.run();
        else Bukkit.getScheduler().runTask(plugin, task);
    }

}
