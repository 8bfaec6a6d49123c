/*
 * Cancels liquid spread in worlds that MakerWorld recognises, following the verdict LiquidRule
 * gives for each source and target block. An IF_TEMPLATE verdict is then settled against the
 * templates found around the source block. Liquids in other worlds, and flows already cancelled by
 * something else, are left alone.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.Vec3i;

import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockFromToEvent;

/** Which way a liquid may flow inside a world that is being authored, as decided by {@link LiquidRule}. */
final class LiquidListener implements Listener {

    private final MakerCommands commands;

    LiquidListener(MakerCommands commands) {
        this.commands = commands;
    }

    @EventHandler(ignoreCancelled = true)
    public void onFlow(BlockFromToEvent event) {
        Block from = event.getBlock();
        Block to = event.getToBlock();
        // Only liquids are judged here.
        if (!from.isLiquid()) return;
        // Worlds that aren't authored give an empty result, so flows there are never touched.
        MakerWorld.of(from.getWorld()).ifPresent(maker -> {
            // The preview box may be null; LiquidRule then lets flows outside every cell go ahead.
            switch (LiquidRule.flow(maker.grid(), this.commands.previewBox(from.getWorld()), new Vec3i(from.getX(), from.getY(), from.getZ()),
                    new Vec3i(to.getX(), to.getY(), to.getZ()))) {
                case REFUSE -> event.setCancelled(true);
                case IF_TEMPLATE -> {
                    // Inside a cell's core, liquid flows only where a template is around.
                    if (maker.templates().around(from.getWorld(), from.getX(), from.getY(), from.getZ()).isEmpty()) event.setCancelled(true);
                }
                case ALLOW -> {
                    // Left to flow.
                }
            }
        });
    }
}
