/*
 * Puts players into creative mode while they are in a world that makerWorld accepts, and gives
 * back their earlier mode when they leave. Teleport and world-change events fill a per-player map
 * of saved modes. A teleport into a maker world stores the mode held just before the move, and the
 * later world-change event stores one only if none is there yet. A player who logs out gets theirs
 * back at once, since the map does not outlast a restart. Mode changes are passed to nextTick, and
 * spectators are never put into creative.
 */
package com.ixvitia.minecraft.kowloon_maker;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * While a player is in a maker world they play in creative. Leaving puts them back in the game
 * mode they had before they came.
 *
 * <p>Spectator players are left alone.
 */
final class CreativeWhileAuthoring implements Listener {

    private final Predicate<World> makerWorld;
    private final Consumer<Runnable> nextTick;
    /**
     * Mode each player had before entering a maker world, keyed by player id; an entry is removed
     * when it is given back on leaving.
     */
    private final Map<UUID, GameMode> before = new HashMap<>();

    CreativeWhileAuthoring(Predicate<World> makerWorld, Consumer<Runnable> nextTick) {
        this.makerWorld = makerWorld;
        this.nextTick = nextTick;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        if (makerWorld.test(event.getPlayer().getWorld())) {
            arrived(event.getPlayer(), false);
        }
    }

    /** Logging out gives the earlier mode back now, so the server saves the player in it. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        GameMode was = before.remove(event.getPlayer().getUniqueId());
        if (was != null) {
            event.getPlayer().setGameMode(was);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        if (event.getTo() == null
                || event.getTo().getWorld() == null
                || event.getFrom().getWorld() == null) {
            return;
        }
        // Only a move from outside into a maker world is recorded. put overwrites any older entry,
        // and a spectator's entry is dropped so that leaving gives nothing back.
        if (!makerWorld.test(event.getFrom().getWorld()) && makerWorld.test(event.getTo().getWorld())) {
            Player player = event.getPlayer();
            if (player.getGameMode() == GameMode.SPECTATOR) {
                before.remove(player.getUniqueId());
            } else {
                before.put(player.getUniqueId(), player.getGameMode());
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChangedWorld(PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();
        boolean from = makerWorld.test(event.getFrom());
        boolean to = makerWorld.test(player.getWorld());
        // Going between two maker worlds counts as arriving with true, so the mode saved on first
        // entry is kept.
        if (to) {
            arrived(player, from);
        } else if (from) {
            left(player);
        }
    }

    /** Remember their game mode unless they came from a maker world, then give them creative on the next tick. */
    private void arrived(Player player, boolean fromMakerWorld) {
        if (player.getGameMode() == GameMode.SPECTATOR) {
            return;
        }
        // putIfAbsent keeps the mode onTeleport already stored for this same trip.
        if (!fromMakerWorld) {
            before.putIfAbsent(player.getUniqueId(), player.getGameMode());
        }
        // The deferred task checks again, because by the next tick the player may have gone
        // offline, left, or become a spectator.
        nextTick.accept(() -> {
            if (player.isOnline()
                    && makerWorld.test(player.getWorld())
                    && player.getGameMode() != GameMode.SPECTATOR) {
                player.setGameMode(GameMode.CREATIVE);
            }
        });
    }

    private void left(Player player) {
        GameMode was = before.remove(player.getUniqueId());
        if (was == null) {
            return;
        }
        // The mode is given back only if the player is still outside every maker world by then;
        // the stored entry is already gone either way.
        nextTick.accept(() -> {
            if (player.isOnline() && !makerWorld.test(player.getWorld())) {
                player.setGameMode(was);
            }
        });
    }
}
