/*
 * Handles right-clicks on the variant matrix blocks. Every such click is cancelled so the blocks
 * behave as controls. A main-hand click on a column sign, by a player with permission, in a maker
 * world, on the sign that currently stands for that column and already has a weight, opens the
 * weight dialog through the Host. The submitted text comes back to entered. That method checks
 * again that the world is not building and the variant still exists, then parses the text. If the
 * text is rejected the dialog reopens with the problem; otherwise the weight is stored and the
 * player is reminded to save.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.TileSettings;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Routes right-clicks on the variant matrix: clicks on its row or columns are cancelled, and a main-hand click on a
 * column sign opens the weight dialog through the {@link Host}.
 */
final class KitVariantListener implements Listener {

    /**
     * The maker world of a world, if it is one.
     */
    private final Function<World, Optional<MakerWorld>> worlds;
    private final Host host;

    KitVariantListener(Function<World, Optional<MakerWorld>> worlds, Host host) {
        this.worlds = worlds;
        this.host = host;
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        // Only right-clicks on a block are handled; air clicks have no clicked block.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || block == null) return;
        boolean row = KitVariantMatrix.rowOf(block).isPresent();
        Optional<Integer> column = KitVariantMatrix.columnOf(block);
        // Blocks outside the matrix pass through untouched.
        if (!row && column.isEmpty()) return;
        // Matrix blocks are never used normally; only the main hand on a column goes on to the dialog.
        event.setUseInteractedBlock(Event.Result.DENY);
        event.setUseItemInHand(Event.Result.DENY);
        // A right-click can fire once for each hand. Keeping only HAND opens the dialog once; row
        // clicks stop here after being cancelled.
        if (event.getHand() != EquipmentSlot.HAND || row) return;
        Player player = event.getPlayer();
        if (!player.hasPermission("kowloon.maker")) {
            error(player, "You don't have permission to change the matrix.");
            return;
        }
        World world = block.getWorld();
        // Outside a maker world the click is still cancelled but nothing is said.
        if (worlds.apply(world).isEmpty()) return;
        // A sign away from where the column's sign now stands is outdated.
        if (!block.equals(KitVariantMatrix.columnSign(world, column.get())))
            player.sendMessage(net.kyori.adventure.text.Component.text(
                    "The matrix now stands in the variant row. Run /km update to move this one there."));
            // A column without a weight has no variant yet.
        else if (KitVariantMatrix.weightOf(block).isEmpty()) player.sendMessage(net.kyori.adventure.text.Component.text(
                    "Place a block at this height in a station to start a variant."));
        else ask(player, world, block, column.get(), null);
    }

    private void ask(Player player, World world, Block sign, int column, String problem) {
        // Both callers check weightOf before calling, which orElseThrow relies on.
        double weight = KitVariantMatrix.weightOf(sign).orElseThrow();
        // The callback captures this sign and column, so the submitted text is checked against the
        // same variant.
        host.ask(player, KitVariantMatrix.columnName(column), TileSettings.formatWeight(weight),
                problem, entered -> entered(player, world, sign, column, entered));
    }

    private void entered(Player player, World world, Block sign, int column, String text) {
        // Nothing is changed while a build is running in the world.
        if (host.busy(world)) {
            error(player, "A preview, load, update or move is still being built in this world; "
                    + "try again when it's finished.");
            return;
        }
        // The column may have been cleared or replaced while the entry was open.
        if (KitVariantMatrix.weightOf(sign).isEmpty()) {
            error(player, "This variant has gone. Run /km update to refresh the row.");
            return;
        }
        // Parses against the world and column; a non-null problem means the text was rejected.
        KitVariantMatrix.WeightInput input = KitVariantMatrix.parseWeight(world, column, text);
        if (input.problem() != null) {
            // Reopens the dialog with the problem shown, prefilled again from the sign's stored
            // weight rather than the rejected text.
            ask(player, world, sign, column, input.problem());
            return;
        }
        // Changes the matrix in the world only; the message tells the player to run /km save to
        // keep it.
        KitVariantMatrix.setWeight(world, column, input.weight());
        player.sendMessage(net.kyori.adventure.text.Component.text(KitVariantMatrix.columnName(column)
                        + " now has a weight of " + TileSettings.formatWeight(input.weight())
                        + ". Run /km save to keep it.",
                NamedTextColor.GREEN));
    }

    private static void error(Player player, String message) {
        player.sendMessage(net.kyori.adventure.text.Component.text(message, NamedTextColor.RED));
    }

    /**
     * What the listener needs from its host: whether the world is busy, and the dialog that asks for a weight.
     */
    interface Host {

        /**
         * Whether a build is running in the world.
         *
         * @param world the world asked of
         * @return whether weights must not be changed now
         */
        boolean busy(World world);

        /**
         * Opens the weight dialog on a player.
         *
         * @param player      the player
         * @param column      the variant's name, for the dialog's title
         * @param weight      the current weight, as the input's pre-fill
         * @param problem     why the last submission failed, or {@code null} the first time
         * @param entered     what receives the submitted text
         */
        void ask(Player player, String column, String weight, String problem, Consumer<String> entered);

    }

}
