/*
 * Declares what a world backend offers: per-world game mode and difficulty, knowledge of world
 * names, and create, load, unload and delete, each reported as an Outcome. The difficulty and
 * unloaded members have defaults that hold nothing, so a backend overrides them only when it
 * tracks those.
 */
package com.ixvitia.minecraft.kowloon_core.paper.worlds;

import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;

import org.bukkit.Difficulty;
import org.bukkit.GameMode;
import org.bukkit.World;

/**
 * One way to manage worlds, such as through Multiverse-Core.
 */
public interface WorldManager {

  /**
   * A world operation's outcome. A non-{@code done} outcome names why in {@code why}.
   */
  record Outcome(boolean done, String why) {
    /**
     * The one shared success value; its why is null, so callers read why only when done is false.
     */
    public static final Outcome DONE = new Outcome(true, null);

    public static Outcome failed(String why) {
      return new Outcome(false, why);
    }
  }

  /**
   * Short name for commands and messages.
   */
  String name();

  /**
   * The game mode a world starts its players in, or empty for a world this manager holds no
   * game mode for.
   */
  Optional<GameMode> gameMode(World world);

  /**
   * Gives a world its game mode, {@code true} when it took.
   */
  boolean setGameMode(World world, GameMode gameMode);

  /**
   * What difficulty a world's players arrive in, or empty when this manager holds none. Empty by
   * default.
   */
  default Optional<Difficulty> difficulty(World world) {
    return Optional.empty();
  }

  /**
   * Sets {@code world}'s difficulty, {@code true} when it took. By default nothing is set.
   */
  default boolean setDifficulty(World world, Difficulty difficulty) {
    // Returning false tells callers the difficulty was not applied, so a manager without
    // difficulties reports every set as not taken.
    return false;
  }

  /**
   * Whether this manager knows the world by name.
   */
  boolean knows(String world);

  /**
   * Known worlds that are not currently loaded, keyed by world name. Empty by default.
   */
  default Map<String, String> unloaded() {
    return Map.of();
  }

  Outcome create(String world, String generator, OptionalLong seed);

  Outcome load(String world);

  Outcome unload(String world);

  Outcome delete(String world);
}
