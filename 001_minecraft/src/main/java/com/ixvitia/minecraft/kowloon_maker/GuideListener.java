/*
 * Bukkit listener that passes block edits and players' chunk loading on to a GuideView. Breaks and
 * placements are handled at MONITOR priority and skipped when cancelled. An edit in a watched
 * world with a grid goes on only if it involves guide material, a post or a template, and then
 * schedules a one-block refresh for the next tick. Chunk loads and unloads pass the chunk position
 * straight through, and a world change or a quit has the view forget the player.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.Vec3i;

import io.papermc.paper.event.packet.PlayerChunkLoadEvent;
import io.papermc.paper.event.packet.PlayerChunkUnloadEvent;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

/**
 * Keeps the guides in step with the world: a block edit in a watched world that
 * could touch a guide refreshes the view at that spot a tick later, and a
 * player's chunks are followed as they load and unload, and forgotten when the
 * player changes world or quits.
 */
final class GuideListener implements Listener {

    private final GuideView view;
    private final Plugin plugin;

    GuideListener(GuideView view, Plugin plugin) {
        this.view = view;
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // At MONITOR the broken block still holds its old type, so that type serves as the
        // material before the edit.
        edited(event.getBlock(), event.getBlock().getType());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        // The block that was replaced is what the view may have marked.
        edited(event.getBlock(), event.getBlockReplacedState().getType());
    }

    /**
     * before is the material the view may have marked, and the block's current type is read here
     * as the material after.
     */
    private void edited(Block block, Material before) {
        World world = block.getWorld();
        if (!view.watched(world)) {
            return;
        }
        MakerGrid grid = view.grid(world).orElse(null);
        if (grid == null) {
            return;
        }
        // Guide material before or after the edit, a post, or part of a template.
        boolean guideKind = GuideBlocks.kind(before) || GuideBlocks.kind(block.getType());
        // Short-circuits so a TemplateGrid is only built and searched when neither the material
        // test nor the post test matched.
        if (!guideKind && !grid.isPost(block.getX(), block.getY(), block.getZ())
                && new TemplateGrid(grid).around(world,
                        block.getX(), block.getY(), block.getZ()).isEmpty()) {
            return;
        }
        // The same position is given as both corners of the refresh, a one-block area.
        Vec3i at = new Vec3i(block.getX(), block.getY(), block.getZ());
        // A tick later, once the edit has taken effect.
        plugin.getServer().getScheduler().runTask(plugin,
                () -> view.refresh(world, at, at));
    }

    @EventHandler
    public void onChunkLoad(PlayerChunkLoadEvent event) {
        // Chunk coordinates are passed, not block coordinates.
        view.chunkLoaded(event.getPlayer(), new GuideView.ChunkPos(
                event.getChunk().getX(), event.getChunk().getZ()));
    }

    @EventHandler
    public void onChunkUnload(PlayerChunkUnloadEvent event) {
        view.chunkUnloaded(event.getPlayer(), new GuideView.ChunkPos(
                event.getChunk().getX(), event.getChunk().getZ()));
    }

    @EventHandler
    public void onWorldChange(PlayerChangedWorldEvent event) {
        view.forget(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        view.forget(event.getPlayer());
    }
}
