/*
 * Catches right-clicks in a maker world by players with the kowloon.maker permission and opens the
 * tile editor for the template around the clicked block. It packs the event into a
 * TileEditor.Click, finds the template through the world's TemplateGrid, and lets TileEditor
 * decide whether the click opens, with separate rules on and off the template block. Off the
 * template block a Patches hook may take the click first; otherwise the dialog is shown a tick
 * later, prefilled from the template's saved settings and the world's selected biome.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.Vec3i;

import java.util.List;
import java.util.Optional;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

/** The right-click that opens the editor, with the rules of it in {@link TileEditor}. */
final class TileEditorListener implements Listener {

    /**
     * May take a click inside a template that is not on its template block;
     * returns true when it did. The default declines every click.
     */
    @FunctionalInterface
    interface Patches {

        /**
         * found is the template found around the clicked block; clicked is the block itself.
         */
        boolean open(Player player, World world, TemplateGrid grid,
                     TemplateGrid.Found found, Block clicked);
    }

    private final TileEditorDialog dialog;
    private final Patches patches;

    /**
     * Declines every click, so only the dialog path is used.
     */
    TileEditorListener(TileEditorDialog dialog) {
        this(dialog, (player, world, grid, found, block) -> false);
    }

    TileEditorListener(TileEditorDialog dialog, Patches patches) {
        this.dialog = dialog;
        this.patches = patches;
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        // no permission, no interception
        if (!player.hasPermission("kowloon.maker")) {
            return;
        }
        Block block = event.getClickedBlock();
        // The first flag also checks the block is present, so once it is true the block is not
        // null below.
        TileEditor.Click click = new TileEditor.Click(
                event.getAction() == Action.RIGHT_CLICK_BLOCK && block != null,
                event.getHand() == EquipmentSlot.HAND,
                player.isSneaking(),
                player.getInventory().getItemInMainHand().getType().isAir(),
                MakerWorld.of(player.getWorld()).isPresent());
        // Anything other than a right-click on a block in a maker world is left alone.
        if (!click.rightClickBlock() || !click.makerWorld()) {
            return;
        }
        TemplateGrid grid = MakerWorld.of(block.getWorld()).orElseThrow().templates();
        Optional<TemplateGrid.Found> found = grid.around(
                block.getWorld(), block.getX(), block.getY(), block.getZ());
        // whether the click is on the template's own block decides what may open the editor
        boolean templateBlock = found
                .filter(f -> TileEditor.isTemplateBlock(f, block.getX(), block.getY(), block.getZ()))
                .isPresent();
        // This denial holds even when the editor then does not open, so the template block never
        // reacts to a right-click.
        if (templateBlock) {
            // the template block itself is never used by a click
            event.setUseInteractedBlock(Event.Result.DENY);
        }
        // No template around the block, or a click that fails the rules for where it landed,
        // leaves the event otherwise untouched.
        if (found.isEmpty()
                || !(templateBlock ? TileEditor.opensOnTemplateBlock(click)
                : TileEditor.opens(click))) {
            return;
        }
        Optional<Vec3i> template = found.map(TemplateGrid.Found::origin);
        // the interaction is ours: do not also use whatever is in the hand, and do
        // not run the clicked block's own interface either
        event.setUseInteractedBlock(Event.Result.DENY);
        event.setUseItemInHand(Event.Result.DENY);
        // off the template block, the patch layer may take the click first
        if (!templateBlock && patches.open(player, block.getWorld(), grid, found.get(), block)) {
            return;
        }
        // the dialog opens on the main thread's next tick
        dialog.later(() -> dialog.show(player, template.get(),
                TileEditor.Form.of(TemplateSettings.read(grid, block.getWorld(), template.get()),
                        template.get(), MakerBiomes.selected(block.getWorld())), List.of()));
    }
}
