/*
 * Builds and opens a Paper dialog that edits one template's settings, then turns its button clicks
 * back into saves on the main thread. show fills the body with the template's described commands,
 * a notice about the selected biome's weight and any earlier errors, and prefills the inputs from
 * a TileEditor.Form. The buttons capture only the world's UUID, the origin and the biome. Their
 * callbacks rebuild a Form from the response, look the world up again and hand the work to
 * TileEditor. Its Saved, Reopen or Failed result decides whether to report and redraw, to call
 * show again with errors, or to print a message. Clicks may arrive on any thread, so each handler
 * runs its work directly only on the primary thread and schedules it otherwise.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.TileSettings;
import com.ixvitia.minecraft.kowloon_core.model.Turns;
import com.ixvitia.minecraft.kowloon_core.model.Vec3i;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The dialog that edits one template's settings.
 */
final class TileEditorDialog {

    /** Save and go; at most once, and gone the moment it is used or five minutes on. */
    private static final ClickCallback.Options ONE_SAVE = ClickCallback.Options.builder()
            .uses(1).lifetime(Duration.ofMinutes(5)).build();

    /**
     * Keys of the three rotation checkboxes; show writes them and onSave reads them back, so the
     * two must match or a box reads as unchecked.
     */
    private static final String TURN_90 = "turn90";
    private static final String TURN_180 = "turn180";
    private static final String TURN_270 = "turn270";

    /**
     * Used for status moves, reports, rotation messages, guide refreshes and biome redraws after a
     * click.
     */
    private final Plugin plugin;
    private final MakerCommands commands;

    /** Longest text accepted in the height and distance boxes. */
    private static final int RANGE_LENGTH = 32;

    TileEditorDialog(Plugin plugin, MakerCommands commands) {
        this.plugin = plugin;
        this.commands = commands;
    }

    /**
     * Runs work on the main thread on its next tick.
     */
    void later(Runnable task) {
        // The task is queued even when the caller is already on the main thread, so it runs on a
        // later tick rather than inline.
        plugin.getServer().getScheduler().runTask(plugin, task);
    }

    /**
     * Opens the dialog over a fresh form.
     *
     * @param origin the template the click landed on
     * @param errors what the previous submit complained about, or empty
     */
    void show(Player player, Vec3i origin, TileEditor.Form form, List<String> errors) {
        // the world's uuid, not the World: it is looked up again when the click comes back
        UUID world = player.getWorld().getUID();
        // The body is filled in order: heading, described commands, biome notice, then errors.
        List<DialogBody> body = new ArrayList<>();
        body.add(DialogBody.plainMessage(Component.text("Template at "
                + origin.x() + ", " + origin.y() + ", " + origin.z()
                + ". The settings apply to every rotation of it.")));
        // the template's saved commands, described
        MakerWorld.of(player.getWorld())
                .flatMap(w -> w.templates().atOrigin(player.getWorld(), origin))
                .ifPresent(found -> {
                    // This runs only after the flatMap above found the template, which relies on
                    // MakerWorld.of finding the same world a second time so that orElseThrow does
                    // not throw.
                    String script = TemplateSettings.read(
                            MakerWorld.of(player.getWorld()).orElseThrow().templates(),
                            player.getWorld(), origin).script();
                    // Each line returned by describe becomes a gray message of its own.
                    for (String line : TemplateCommands.describe(
                            found.read(player.getWorld()), script)) {
                        body.add(DialogBody.plainMessage(
                                Component.text(line, NamedTextColor.GRAY)));
                    }
                });

        // with a biome selected, the weight box is the template's weight in that biome
        String biome = form.biome();
        // "default" means no biome is selected; any other name makes the weight box edit that
        // biome's weight.
        boolean inBiome = !biome.equals("default");
        TemplateGrid templates = MakerWorld.of(player.getWorld())
                .map(MakerWorld::templates).orElse(null);
        // Without a maker world the template shows TileSettings.DEFAULTS, so the notice quotes the
        // default weight.
        TileSettings now = templates == null ? TileSettings.DEFAULTS
                : TemplateSettings.read(templates, player.getWorld(), origin);
        // A biome that leaves the template out also counts as its own setting. Example: with
        // leftOutOf holding "desert" and "desert" selected, never and own are both true, so the
        // notice says it is never there and the second button appears.
        boolean never = now.leftOutOf().contains(biome);
        boolean own = never || now.biomeWeights().containsKey(biome);
        if (inBiome) {
            body.add(DialogBody.plainMessage(Component.text("The biome '" + biome
                    + "' is selected, so the weight below is this template's weight there."
                    + " Its default weight is " + TileSettings.formatWeight(now.weight())
                    + (own ? "." : ", which it uses there until it's given another.")
                    + (never ? " It's never there: the biome leaves it out."
                    : " A weight of never leaves it out of the biome."),
                    NamedTextColor.YELLOW)));
        }
        // the reasons the previous attempt was refused
        for (String error : errors) {
            body.add(DialogBody.plainMessage(Component.text(error, NamedTextColor.RED)));
        }
        Turns turns = Turns.parse(form.rotations()).orElse(Turns.ALL);

        // The callback closes over the biome selected when the dialog opened, not any later
        // choice; ONE_SAVE makes it work for one click within five minutes.
        ActionButton save = ActionButton.builder(Component.text("Save"))
                .action(DialogAction.customClick(
                        (view, audience) -> onSave(view, audience, world, origin, biome), ONE_SAVE))
                .build();
        // A two-column multi-action dialog with Save, "Use the default weight" and Cancel appears
        // only when a biome is selected and has its own setting; otherwise a plain Save/Cancel
        // confirmation appears. Cancel has no action.
        Dialog dialog = Dialog.create(factory -> factory.empty()
                .base(DialogBase.builder(Component.text("Edit tile"))
                        .body(body)
                        .inputs(List.of(
                                DialogInput.text("name", Component.text("Name"))
                                        .initial(form.name()).maxLength(32).build(),
                                DialogInput.text("weight", Component.text(inBiome
                                                ? "Weight in '" + biome + "' (0: a last resort; never: left out)"
                                                : "Weight (0: a last resort)"))
                                        .initial(form.weight()).build(),
                                // the rotation set, as checkboxes
                                DialogInput.bool(TURN_90, Component.text("Rotations: also turned 90°"))
                                        .initial(turns.has(1)).build(),
                                DialogInput.bool(TURN_180, Component.text("Rotations: also turned 180°"))
                                        .initial(turns.has(2)).build(),
                                DialogInput.bool(TURN_270, Component.text("Rotations: also turned 270°"))
                                        .initial(turns.has(3)).build(),
                                DialogInput.bool("spawn", Component.text("Spawn tile"))
                                        .initial(form.spawn()).build(),
                                DialogInput.text("fill", Component.text("Fill kit"))
                                        .initial(form.fill()).maxLength(64).build(),
                                DialogInput.text("height", Component.text("Height: tiles from sea level, as 0..0 or ..-1"))
                                        .initial(form.height()).maxLength(RANGE_LENGTH).build(),
                                DialogInput.text("distance", Component.text("Distance: blocks from X 0, Z 0, as 0..500~200"))
                                        .initial(form.distance()).maxLength(RANGE_LENGTH).build(),
                                DialogInput.singleOption("status", Component.text("Status"), List.of(
                                        SingleOptionDialogInput.OptionEntry.create("work",
                                                Component.text("Needs work (workbench)"), !form.done()),
                                        SingleOptionDialogInput.OptionEntry.create("done",
                                                Component.text("Done (tile set)"), form.done())
                                )).build()
                        ))
                        .build())
                // when the selected biome has its own weight, a second button clears it
                .type(inBiome && own
                        ? DialogType.multiAction(List.of(save,
                        ActionButton.builder(Component.text("Use the default weight"))
                                .action(DialogAction.customClick(
                                        (view, audience) -> onUseDefault(audience, world, origin, biome), ONE_SAVE))
                                .build()))
                        .exitAction(ActionButton.builder(Component.text("Cancel")).build())
                        .columns(2)
                        .build()
                        : DialogType.confirmation(save, ActionButton.builder(Component.text("Cancel")).build())));
        player.showDialog(dialog);
    }

    /** Clears the selected biome's weight for a tile and reports from here. Any thread. */
    private void onUseDefault(Audience audience, UUID worldId, Vec3i origin, String biome) {
        // Only players can submit; any other audience is ignored.
        if (!(audience instanceof Player player)) {
            return;
        }
        // The world is found again by UUID; if it is gone, both grid and world reach
        // TileEditor.useDefault as null and its result decides what the player sees.
        Runnable clear = () -> {
            World world = Bukkit.getWorld(worldId);
            TemplateGrid grid = world == null ? null
                    : MakerWorld.of(world).map(MakerWorld::templates).orElse(null);
            // Saved reports and redraws biomes, Reopen shows the dialog again with its errors,
            // Failed prints the message in red.
            switch (TileEditor.useDefault(grid, grid == null ? null : world, origin, biome)) {
                case TileEditor.Saved saved -> {
                    MakerCommands.report(player, saved.outcome());
                    commands.redrawBiomes(world);
                }
                case TileEditor.Reopen reopen -> show(player, origin, reopen.form(), reopen.errors());
                case TileEditor.Failed failed -> player.sendMessage(
                        Component.text(failed.message(), NamedTextColor.RED));
            }
        };
        // Callbacks may come from another thread; world and player work is kept on the primary
        // thread.
        if (Bukkit.isPrimaryThread()) {
            clear.run();
        } else {
            Bukkit.getScheduler().runTask(plugin, clear);
        }
    }

    /** Applies the submitted form on the main thread. Any thread. */
    private void onSave(DialogResponseView view, Audience audience, UUID worldId, Vec3i origin, String biome) {
        if (!(audience instanceof Player player)) {
            return;
        }
        // Checkboxes go through Boolean.TRUE.equals, so a missing value counts as unchecked; the
        // status counts as done only when "done" was chosen. The biome comes from the captured
        // value, not the response.
        TileEditor.Form form = new TileEditor.Form(view.getText("name"), view.getText("weight"),
                TileEditor.rotations(
                        Boolean.TRUE.equals(view.getBoolean(TURN_90)),
                        Boolean.TRUE.equals(view.getBoolean(TURN_180)),
                        Boolean.TRUE.equals(view.getBoolean(TURN_270))),
                Boolean.TRUE.equals(view.getBoolean("spawn")),
                "done".equals(view.getText("status")),
                view.getText("fill"), view.getText("height"), view.getText("distance"), biome);
        // Lets TileEditor.save ask whether the world is building and move the template between
        // areas when its status changes, with the clicking player as the one who caused the move.
        TileEditor.Mover mover = new TileEditor.Mover() {
            @Override public boolean busy(World world) { return commands.isBuilding(world); }

            @Override public void move(World world, TemplateGrid.Found template, boolean done) {
                commands.changeStatus(player, world, template, done);
            }
        };
        Runnable save = () -> {
            World world = Bukkit.getWorld(worldId);
            TemplateGrid grid = world == null ? null
                    : MakerWorld.of(world).map(MakerWorld::templates).orElse(null);
            // As with useDefault, an unloaded world reaches TileEditor as null grid and world.
            switch (TileEditor.save(grid, grid == null ? null : world, origin, form, mover)) {
                case TileEditor.Saved saved -> {
                    MakerCommands.report(player, saved.outcome());
                    // after a successful save, tell the player the template's rotations
                    if (saved.outcome().ok()) {
                        // The rotations are told only when the outcome is ok.
                        commands.sayTurns(player, world, grid, origin);
                    }
                    // Guides and biomes are redrawn after any Saved result, ok or not; the origin
                    // is passed as both ends of the range.
                    commands.refreshGuides(world, origin, origin);
                    commands.redrawBiomes(world);
                    // The optional note follows the report, in red.
                    if (saved.note() != null) {
                        player.sendMessage(Component.text(saved.note(), NamedTextColor.RED));
                    }
                }
                case TileEditor.Reopen reopen -> show(player, origin, reopen.form(), reopen.errors());
                case TileEditor.Failed failed -> player.sendMessage(
                        Component.text(failed.message(), NamedTextColor.RED));
            }
        };
        // Same dispatch as onUseDefault: inline on the primary thread, scheduled from any other.
        if (Bukkit.isPrimaryThread()) {
            save.run();
        } else {
            Bukkit.getScheduler().runTask(plugin, save);
        }
    }
}
