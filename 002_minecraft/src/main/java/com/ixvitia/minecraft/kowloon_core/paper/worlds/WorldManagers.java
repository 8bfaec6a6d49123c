/*
 * Supplies the list of usable world managers, which holds at most the Multiverse-backed one. The
 * first call that finds the plugin enabled builds the manager from the plugin's class loader and
 * caches it. A reflection or linkage failure instead sets a flag that makes every later call
 * return an empty list.
 */
package com.ixvitia.minecraft.kowloon_core.paper.worlds;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * The world managers available: Multiverse-Core, reached by reflection, when it is enabled and
 * its API can be used.
 *
 * <p>The manager is made once. A Multiverse-Core whose API can't be worked with is warned about
 * once and not tried again.
 */
public final class WorldManagers implements Supplier<List<WorldManager>> {

  /**
   * An enabled plugin's class loader and version.
   */
  public record Installed(ClassLoader classes, String version) {}

  private final Function<String, Optional<Installed>> enabled;
  private final String api;
  private final Logger logger;
  private WorldManager multiverse;
  /**
   * Set once and never cleared, so after one failed build the plugin is not looked up again for
   * the life of this object.
   */
  private boolean unusable;

  public WorldManagers(Function<String, Optional<Installed>> enabled, Logger logger) {
    this(enabled, "org.mvplugins.multiverse.core.MultiverseCoreApi", logger);
  }

  /**
   * Takes the name of the Multiverse API class to reach for.
   */
  WorldManagers(Function<String, Optional<Installed>> enabled, String api, Logger logger) {
    this.enabled = enabled;
    this.api = api;
    this.logger = logger;
  }

  @Override
  public List<WorldManager> get() {
    if (unusable) {
      return List.of();
    }
    // While the plugin is not enabled nothing is cached, so each call looks it up again and picks
    // it up once it is enabled.
    if (multiverse == null) {
      Optional<Installed> plugin = enabled.apply("Multiverse-Core");
      if (plugin.isEmpty()) {
        return List.of();
      }
      try {
        multiverse = new MultiverseManager(plugin.get().classes(), api);
      } catch (ReflectiveOperationException | LinkageError e) {
        // The plugin is there but its API can't be used; don't try again.
        unusable = true;
        logger.warning(
            "Multiverse-Core "
                + plugin.get().version()
                + " isn't a version that can be worked with ("
                + e
                + "), so worlds are looked after without it,"
                + " and maker worlds keep the game mode it holds for them."
                + " To have players arrive in creative, run: /mv modify <world> set gamemode creative");
        return List.of();
      }
    }
    return List.of(multiverse);
  }
}
