/*
 * Acts as the biome panel's host, passing the busy check and every biome change straight to
 * MakerCommands and drawing the panel's offers as Paper dialogs. show builds an explanation body,
 * adds the offer's errors in red, and adds Select and Remove buttons only when the offer carries
 * those actions. A button's callback reads the three text inputs into a Form and hands it or the
 * action to run, which puts the work on the server's main thread. confirm asks a yes/no question
 * the same way. Both open their dialog through the scheduler, not directly.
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

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** The {@link BiomePanelListener.Host} answered with dialogs, passing changes on to
 * {@link MakerCommands}. */
final class BiomeDialog implements BiomePanelListener.Host {
    /**
     * Each button callback fires at most once and expires after five minutes, so a double click or
     * an old dialog can't apply a change twice.
     */
    private static final ClickCallback.Options ONCE = ClickCallback.Options.builder()
            .uses(1).lifetime(Duration.ofMinutes(5)).build();

    private final Plugin plugin;
    private final MakerCommands commands;

    BiomeDialog(Plugin plugin, MakerCommands commands) {
        this.plugin = plugin;
        this.commands = commands;
    }

    @Override
    public boolean busy(World world) {
        // The panel asks this before a change; it is true while MakerCommands is building in the
        // world.
        return commands.isBuilding(world);
    }

    @Override
    public String setBiome(
            World world, String was, String name, String game, List<Double> stops) {
        return commands.setBiome(world, was, name, game, stops);
    }

    @Override
    public String removeBiome(World world, String name) {
        return commands.removeBiome(world, name);
    }

    @Override
    public String selectBiome(World world, String name) {
        return commands.selectBiome(world, name);
    }

    @Override
    public void show(
            Player player, BiomePanelListener.Offer offer) {
        List<DialogBody> body = new ArrayList<>();
        body.add(DialogBody.plainMessage(Component.text("A biome is a kind of region in the tileset's"
                + " worlds. It begins at each of its stops on the line from 0 to 100, and runs up to"
                + " the next stop of another biome, as a color does on a gradient. Its part of the"
                + " line is its part of a world. The game biome gives it its grass, leaves, water"
                + " and sky.", NamedTextColor.GRAY)));
        // was() is null when adding a new biome and names the edited biome otherwise; the title
        // and the first button's label follow the same test.
        if (offer.was() != null) {
            body.add(DialogBody.plainMessage(Component.text("With it selected, previews are built as"
                    + " it, and a template's weight is its weight there.", NamedTextColor.GRAY)));
        }
        for (String error : offer.errors()) {
            body.add(DialogBody.plainMessage(Component.text(error, NamedTextColor.RED)));
        }

        List<ActionButton> actions = new ArrayList<>();
        actions.add(ActionButton.builder(Component.text(offer.was() == null ? "Add" : "Save"))
                .action(DialogAction.customClick((view, audience) -> {
                    // The keys "name", "game" and "stops" must match the input keys given below,
                    // or getText finds nothing.
                    BiomePanelListener.Form entered = new BiomePanelListener.Form(
                            view.getText("name"), view.getText("game"), view.getText("stops"));
                    // Click callbacks may run off the main thread, so run moves the save onto it
                    // when needed.
                    run(() -> offer.save().accept(entered));
                }, ONCE)).build());
        if (offer.select() != null) {
            actions.add(ActionButton.builder(Component.text("Select"))
                    .action(DialogAction.customClick((view, audience) -> run(offer.select()), ONCE))
                    .build());
        }
        if (offer.remove() != null) {
            actions.add(ActionButton.builder(Component.text("Remove"))
                    .action(DialogAction.customClick((view, audience) -> run(offer.remove()), ONCE))
                    .build());
        }

        BiomePanelListener.Form form = offer.form();
        // The inputs start from the offer's form, so a form sent back with errors reopens with
        // what the player typed. Their lengths are capped at 32, 96 and 64 characters.
        Dialog dialog = Dialog.create(factory -> factory.empty()
                .base(DialogBase.builder(Component.text(offer.was() == null
                                ? "Add a biome" : "Biome: " + offer.was()))
                        .body(body)
                        .inputs(List.of(
                                DialogInput.text("name", Component.text("Name"))
                                        .initial(form.name()).maxLength(32).build(),
                                DialogInput.text("game", Component.text("Game biome"))
                                        .initial(form.game()).maxLength(96).build(),
                                DialogInput.text("stops", Component.text(
                                                "Begins at (% along the line, such as 0, 80)"))
                                        .initial(form.stops()).maxLength(64).build()))
                        .build())
                .type(DialogType.multiAction(actions)
                        .exitAction(ActionButton.builder(Component.text("Cancel")).build())
                        .columns(actions.size()).build()));
        // runTask opens the dialog on the main thread on a later tick, whichever thread show was
        // called from.
        plugin.getServer().getScheduler().runTask(plugin, () -> player.showDialog(dialog));
    }

    @Override
    public void confirm(Player player, String question, Runnable yes) {
        // Only the Remove button runs yes; Cancel has no action and just closes the dialog.
        Dialog dialog = Dialog.create(factory -> factory.empty()
                .base(DialogBase.builder(Component.text("Remove a biome"))
                        .body(List.of(DialogBody.plainMessage(Component.text(question))))
                        .build())
                .type(DialogType.confirmation(
                        ActionButton.builder(Component.text("Remove"))
                                .action(DialogAction.customClick((view, audience) -> run(yes), ONCE))
                                .build(),
                        ActionButton.builder(Component.text("Cancel")).build())));
        plugin.getServer().getScheduler().runTask(plugin, () -> player.showDialog(dialog));
    }

    /**
     * Runs at once when already on the main thread, else schedules the task there for a later
     * tick.
     */
    private void run(Runnable apply) {
        if (Bukkit.isPrimaryThread()) {
            apply.run();
        } else {
            Bukkit.getScheduler().runTask(plugin, apply);
        }
    }
}
