/*
 * Makes the tile map's signs lead to their templates: a right-click on a map sign in a maker world
 * takes the player to the template the sign stores, standing just above its corner.
 */
package com.ixvitia.minecraft.kowloon_maker;

import java.util.Optional;
import java.util.function.Function;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

/** Takes a player from a tile map sign to its template. */
final class TileMapListener implements Listener {

    private final Function<World, Optional<MakerWorld>> worlds;

    TileMapListener(Function<World, Optional<MakerWorld>> worlds) {
        this.worlds = worlds;
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        var block = event.getClickedBlock();
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || block == null || event.getHand() != EquipmentSlot.HAND) return;
        if (worlds.apply(block.getWorld()).isEmpty()) return;
        TileMap.target(block).ifPresent(origin -> {
            event.setCancelled(true);
            event.getPlayer().teleport(new Location(block.getWorld(), origin.x() + 0.5, origin.y() + 1, origin.z() + 0.5));
        });
    }
}
