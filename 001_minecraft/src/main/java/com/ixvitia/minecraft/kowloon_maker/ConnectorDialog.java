/*
 * Shows a player the connector form as a server dialog and carries out what the form asks, acting
 * as the host for a ConnectorPanelListener. Busy checks, fill cell sizes and the rotator are
 * passed straight through to MakerCommands. The show method lays out the offer's replacement
 * lines, its note, two help texts and its errors, with inputs filled in from the offer. Its
 * Replace and Save buttons run the offer's own actions on the main thread. The apply method writes
 * a replacement plan into the world, refreshes the guides at each written spot, and then rebuilds
 * the panel once.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.AddressMarks;
import com.ixvitia.minecraft.kowloon_core.model.StateRotator;

import io.papermc.paper.dialog.Dialog;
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
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The connector form, shown to a player as a dialog.
 */
final class ConnectorDialog implements ConnectorPanelListener.Host {
    /** A button answers once; an open dialog left alone stops listening after five minutes. */
    private static final ClickCallback.Options ONCE = ClickCallback.Options.builder()
            .uses(1)
            .lifetime(Duration.ofMinutes(5))
            .build();

    /**
     * The plugin is used to schedule work on the server's main thread.
     */
    private final Plugin plugin;
    /**
     * Every question and every change is sent on to these commands.
     */
    private final MakerCommands commands;

    ConnectorDialog(Plugin plugin, MakerCommands commands) {
        this.plugin = plugin;
        this.commands = commands;
    }

    @Override
    public boolean busy(World world) {
        return commands.isBuilding(world);
    }

    @Override
    public Optional<Integer> fillCellSize(String fill) {
        return commands.fillCellSize(fill);
    }

    @Override
    public StateRotator rotator() {
        return commands.rotator();
    }

    @Override
    public void show(Player player, ConnectorPanelListener.Offer offer) {
        // The body's order is fixed: the replacement's explanation lines first, then the note in
        // gray, then the two help texts, and any errors in red last.
        var body = new ArrayList<DialogBody>();

        for (var line : offer.replacement()) {
            body.add(DialogBody.plainMessage(Component.text(line)));
        }

        if (offer.note() != null) {
            body.add(DialogBody.plainMessage(Component.text(offer.note(), NamedTextColor.GRAY)));
        }

        body.add(DialogBody.plainMessage(Component.text(
                "Name: what this connector is called wherever it's shown, such as wall or tunnel. " +
                        "It changes nothing about what fits. Leave it empty for no name.",
                NamedTextColor.GRAY)));
        body.add(DialogBody.plainMessage(Component.text(
                "Address mark: a line joins tiles through this connector into a street, corridor " +
                        "or stairwell. A member is numbered along the line its side touches. " +
                        "The fields below \"Belongs to line\" are for members.",
                NamedTextColor.GRAY)));

        for (var error : offer.errors()) {
            body.add(DialogBody.plainMessage(Component.text(error, NamedTextColor.RED)));
        }

        var form = offer.form();
        var actions = new ArrayList<ActionButton>();

        // The Replace button appears only when there are replacement lines, so it is always shown
        // beneath the lines that explain it.
        if (!offer.replacement().isEmpty()) {
            actions.add(ActionButton.builder(Component.text("Replace connector"))
                    .action(DialogAction.customClick((view, audience) -> run(offer.replace()), ONCE))
                    .build());
        }

        actions.add(ActionButton.builder(Component.text("Save"))
                .action(DialogAction.customClick((view, audience) -> {
                    // Each field is read by the key of its input below, in the order Form's
                    // constructor takes them. A key renamed in one place must be renamed in the
                    // other.
                    var chosen = new ConnectorMarkEdit.Form(
                            view.getText("role"), view.getText("key"), view.getText("of"),
                            view.getText("count"), view.getText("first"), view.getText("step"),
                            view.getText("pad"), view.getText("sides"), view.getText("cut"));
                    // Values are read when the click arrives, and the save itself goes through run
                    // so that it happens on the main thread.
                    var name = view.getText("name");
                    run(() -> offer.save().accept(name, chosen));
                }, ONCE))
                .build());

        // The inputs start with the offer's name and its form's values. Eleven characters covers
        // any int written out with its sign, as in -2147483648. The button row has one column per
        // button, so one or two buttons sit side by side. Cancel is the exit button and carries no
        // action.
        var dialog = Dialog.create(factory -> factory.empty()
                .base(DialogBase.builder(Component.text("Connector"))
                        .body(body)
                        .inputs(List.of(
                                DialogInput.text("name", Component.text("Name"))
                                        .initial(offer.name())
                                        .maxLength(64)
                                        .build(),
                                DialogInput.singleOption("role", Component.text("Address mark"),
                                        List.of(
                                                option("none", "No mark", form.role()),
                                                option("line", "Line", form.role()),
                                                option("member", "Member", form.role())))
                                        .build(),
                                DialogInput.text("key", Component.text("Key, as in {key}"))
                                        .initial(form.key())
                                        .maxLength(16)
                                        .build(),
                                DialogInput.singleOption("cut", Component.text("At the center lines (lines)"),
                                        List.of(
                                                option("whole", "Run through, one name", form.cut()),
                                                option("cut", "Cut: a new line starts across x 0 or z 0",
                                                        form.cut())))
                                        .build(),
                                DialogInput.text("of", Component.text("Belongs to line"))
                                        .initial(form.of())
                                        .maxLength(16)
                                        .build(),
                                DialogInput.singleOption("count", Component.text("Counts"),
                                        List.of(
                                                option("order", "By order: 1, 2, 3", form.count()),
                                                option("distance", "By distance along the line",
                                                        form.count()),
                                                option(AddressMarks.Count.CENTER.key(),
                                                        "From the center lines, x 0 or z 0", form.count())))
                                        .build(),
                                DialogInput.text("first", Component.text("First number"))
                                        .initial(form.first())
                                        .maxLength(11)
                                        .build(),
                                DialogInput.text("step", Component.text("Step"))
                                        .initial(form.step())
                                        .maxLength(11)
                                        .build(),
                                DialogInput.text("pad", Component.text("Pad to digits (0 for none)"))
                                        .initial(form.pad())
                                        .maxLength(2)
                                        .build(),
                                DialogInput.singleOption("sides", Component.text("Sides"),
                                        List.of(
                                                option("together", "Both sides share numbers", form.sides()),
                                                option("odd-even", "Odd on the left, even on the right",
                                                        form.sides())))
                                        .build()))
                        .build())
                .type(DialogType.multiAction(actions)
                        .exitAction(ActionButton.builder(Component.text("Cancel")).build())
                        .columns(actions.size())
                        .build()));

        // The dialog is shown from a task on the main thread, so show may be called from any
        // thread. That task runs on a later tick even when show is called from the main thread.
        plugin.getServer().getScheduler().runTask(plugin, () -> player.showDialog(dialog));
    }

    /**
     * An option starts selected only when its id equals the form's current value, so "order" is
     * preselected when form.count() is "order".
     */
    private static SingleOptionDialogInput.OptionEntry option(String id, String label, String chosen) {
        return SingleOptionDialogInput.OptionEntry.create(id, Component.text(label), id.equals(chosen));
    }

    /**
     * On the main thread the change runs at once. Called from any other thread, it waits for a
     * main-thread tick.
     */
    private void run(Runnable apply) {
        if (Bukkit.isPrimaryThread()) {
            apply.run();
        } else {
            Bukkit.getScheduler().runTask(plugin, apply);
        }
    }

    @Override
    public void apply(ConnectorReplacement.Plan plan, World world, TemplateGrid grid) {
        // Blocks are written first. Then each written spot's guides are refreshed over a one-block
        // range. The panel is rebuilt once, after all the writes, so it shows the finished change.
        ConnectorReplacement.apply(plan, world, commands.blocks());

        for (var write : plan.writes()) {
            commands.refreshGuides(world, write.at(), write.at());
        }

        commands.rebuildPanel(world, grid);
    }
}
