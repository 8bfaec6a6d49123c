/*
 * Gives each maker world a one-time setup when it loads, then passes every loaded world to a
 * callback. `onLoad` runs `apply` first, so the callback sees a world that has already been set
 * up. `apply` checks the predicate and a persistent byte flag, and writes that flag only after
 * every setting has been applied.
 */
package com.ixvitia.minecraft.kowloon_maker;

import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.Difficulty;
import org.bukkit.GameRule;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.persistence.PersistentDataType;

/** The workshop's one-time world setup: a maker world is frozen at noon, with no weather,
 *  no mob spawning and peaceful difficulty, but only once per world. Every loaded world is
 *  also handed to {@link #loaded}. */
final class WorkshopSettings implements Listener {
    /** Stamped on a world once it has been set up, so the setup runs only once. */
    static final NamespacedKey DONE = NamespacedKey.fromString("kowloonmaker:workshop_settings");

    /** Where the world freezes: Minecraft's noon. */
    static final long NOON = 6_000L;

    /**
     * Decides which worlds get the setup. Worlds that fail it still reach `loaded`.
     */
    private final Predicate<World> makerWorld;
    /** Called for every loaded world. */
    private final Consumer<World> loaded;

    WorkshopSettings(Predicate<World> makerWorld) {
        // The default callback does nothing.
        this(makerWorld, w -> { });
    }

    WorkshopSettings(Predicate<World> makerWorld, Consumer<World> loaded) {
        this.makerWorld = makerWorld;
        this.loaded = loaded;
    }

    @EventHandler
    public void onLoad(WorldLoadEvent event) {
        apply(event.getWorld());
        loaded.accept(event.getWorld());
    }

    /** Whether the world actually needed (and was given) the setup. The persistent flag
     * keeps it one-shot. */
    boolean apply(World world) {
        // Only the presence of the flag as a byte is checked, not its value.
        if (!makerWorld.test(world)
                || world.getPersistentDataContainer().has(DONE, PersistentDataType.BYTE)) {
            return false;
        }
        world.setTime(NOON);
        // With the daylight cycle off, the time set just above stays at noon.
        world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, false);
        world.setStorm(false);
        world.setThundering(false);
        world.setGameRule(GameRule.DO_WEATHER_CYCLE, false);
        world.setGameRule(GameRule.DO_MOB_SPAWNING, false);
        world.setDifficulty(Difficulty.PEACEFUL);
        // The flag is stored in the world's persistent data, so it lasts across restarts and
        // blocks any second setup.
        world.getPersistentDataContainer().set(DONE, PersistentDataType.BYTE, (byte) 1);
        return true;
    }
}
