/*
 * On each placement that stands, a structure block is configured for a template when it sits in a
 * maker world and inside the core of the template found around its position. Any other block type,
 * any non-maker world, or a position outside the core leaves the block untouched.
 */
package com.ixvitia.minecraft.kowloon_maker;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;

/** A structure block placed inside the core of a maker world's template is set up for that
 *  template automatically. */
final class ZoneBlockListener implements Listener {
    /** Monitor, not highest: react only once the placement genuinely stands, otherwise the
     * pen could be wired for a block a plugin then cancels. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        Block block = event.getBlockPlaced();
        // Other block types return here, before any world or template lookup.
        if (block.getType() != Material.STRUCTURE_BLOCK) {
            return;
        }
        // Nothing happens if the world is not a maker world, if no template surrounds the block,
        // or if the block lies in the template's border.
        MakerWorld.of(block.getWorld()).ifPresent(w ->
                w.templates().around(block.getWorld(), block.getX(), block.getY(), block.getZ())
                        .filter(t -> ZoneBlocks.inCore(t, block.getX(), block.getY(), block.getZ()))
                        .ifPresent(t -> ZoneBlocks.ready(block, t)));
    }
}
