/*
 * Makes sure each maker world ends up in creative in whichever world managers know it. It checks
 * when a world loads, when a player teleports into a world and when a player joins in one. The
 * first success sets a byte flag in the world's persistent data, and every later call returns
 * early on that flag, so a manager's own later change is left alone. Until some manager holds the
 * world as creative, the flag stays unset and each of these events tries again.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.paper.worlds.WorldManager;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.persistence.PersistentDataType;

/**
 * Sets a maker world's game mode to creative in the world managers, once per world, so players arriving
 * there can build. Once set, a later change made in a manager stays.
 */
final class ManagedGameMode implements Listener {

    /** Set on a world once a manager holds it as creative. */
    static final NamespacedKey DONE = NamespacedKey.fromString("kowloonmaker:manager_game_mode");

    private final Predicate<World> makerWorld;
    private final Supplier<List<WorldManager>> managers;
    private final Consumer<Runnable> nextTick;
    private final Logger logger;

    /**
     * @param nextTick defers a job to the tick after the one it is asked in.
     */
    ManagedGameMode(Predicate<World> makerWorld, Supplier<List<WorldManager>> managers, Consumer<Runnable> nextTick,
            Logger logger) {
        this.makerWorld = makerWorld;
        this.managers = managers;
        this.nextTick = nextTick;
        this.logger = logger;
    }

    @EventHandler
    public void onLoad(WorldLoadEvent event) {
        // Applied on the next tick rather than inside the load event.
        World world = event.getWorld();
        nextTick.accept(() -> apply(world));
    }

    /** A player teleporting into a world. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onTeleport(PlayerTeleportEvent event) {
        // The teleport and join handlers run at LOWEST priority, ahead of listeners at higher
        // priorities. A teleport without a destination world is ignored.
        if (event.getTo() == null || event.getTo().getWorld() == null) {
            return;
        }
        apply(event.getTo().getWorld());
    }

    /** A player joining the server in a world. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        apply(event.getPlayer().getWorld());
    }

    /**
     * Sets a maker world not yet marked done to creative in every manager that knows it; whether any
     * manager now holds it as creative.
     */
    boolean apply(World world) {
        // The flag check keeps a world that has been handled once from being changed again.
        if (!makerWorld.test(world) || world.getPersistentDataContainer().has(DONE, PersistentDataType.BYTE)) {
            return false;
        }
        boolean told = false;
        // The supplier is asked again on each call, so each attempt uses whatever managers it
        // supplies at that moment.
        for (WorldManager manager : managers.get()) {
            Optional<GameMode> held = manager.gameMode(world);
            if (held.isEmpty()) {
                continue;
            }
            // setGameMode is only called where the manager holds another mode. A world already in
            // creative counts as held without a change, and a failed set leaves told as it was.
            if (held.get() == GameMode.CREATIVE || manager.setGameMode(world, GameMode.CREATIVE)) {
                told = true;
                // Only an actual change is logged.
                if (held.get() != GameMode.CREATIVE) {
                    logger.info("Set the game mode of the maker world '" + world.getName() + "' to creative in "
                            + manager.name()
                            + ", so players arriving there can build. This is done once; change it there and it stays changed.");
                }
            }
        }
        // If no manager knows the world, or every set fails, the flag stays off and the next event
        // retries.
        if (told) {
            world.getPersistentDataContainer().set(DONE, PersistentDataType.BYTE, (byte) 1);
        }
        return told;
    }
}
