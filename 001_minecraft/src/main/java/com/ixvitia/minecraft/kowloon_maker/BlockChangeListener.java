/*
 * Hands every block a player places or breaks to MakerChanges, which keeps the changed cells of
 * maker worlds (other worlds it ignores) and tells its listeners once per template on its flush.
 */
package com.ixvitia.minecraft.kowloon_maker;

import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;

/** Feeds block changes in maker worlds to MakerChanges. */
final class BlockChangeListener implements Listener {

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        changed(event.getBlockPlaced());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        changed(event.getBlock());
    }

    private static void changed(Block block) {
        MakerChanges.block(block.getWorld(), block.getX(), block.getY(), block.getZ());
    }
}
