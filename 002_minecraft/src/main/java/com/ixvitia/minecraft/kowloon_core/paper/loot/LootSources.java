/*
 * Finds the PhatLoots plugin on demand, wraps it as a LootSource and remembers it. A missing
 * plugin isn't remembered, so each get checks again and picks up a plugin enabled later. A plugin
 * whose classes don't fit marks the supplier unusable for good. get is synchronized, so the source
 * is built, and the found line logged, at most once.
 */
package com.ixvitia.minecraft.kowloon_core.paper.loot;

import com.ixvitia.minecraft.kowloon_core.paper.worlds.WorldManagers;

import java.util.Optional;

/**
 * Resolves the loot source at runtime: PhatLoots when it is installed and usable,
 * nothing otherwise.
 */
public final class LootSources implements java.util.function.Supplier<Optional<LootSource>> {
    private final java.util.function.Function<
            String, Optional<WorldManagers.Installed>> enabled;
    private final String inPackage;
    private final java.util.logging.Logger logger;
    /**
     * Built on the first successful get and returned from then on.
     */
    private LootSource phatLoots;
    private boolean unusable;
    private boolean quiet;

    /**
     * Skips the line logged when PhatLoots is found.
     */
    public LootSources quietly() {
        // Has an effect only if called before the first successful get.
        quiet = true;
        return this;
    }

    public LootSources(
            java.util.function.Function<String, Optional<WorldManagers.Installed>> enabled,
            java.util.logging.Logger logger) {
        this(enabled, PhatLootsSource.PACKAGE, logger);
    }

    LootSources(
            java.util.function.Function<String, Optional<WorldManagers.Installed>> enabled,
            String inPackage,
            java.util.logging.Logger logger) {
        this.enabled = enabled;
        this.inPackage = inPackage;
        this.logger = logger;
    }

    @Override
    public synchronized Optional<LootSource> get() {
        if (unusable) {
            return Optional.empty();
        }
        if (phatLoots == null) {
            // Looked up by plugin name; Installed supplies the plugin's class loader and version.
            var plugin = enabled.apply(PhatLootsSource.PLUGIN);
            if (plugin.isEmpty()) {
                return Optional.empty();
            }
            try {
                phatLoots = new PhatLootsSource(plugin.get().classes(), inPackage);
                if (!quiet) {
                    logger.info("PhatLoots " + plugin.get().version() + " found: "
                            + "a container marked with a loot name is looted through it "
                            + "where it has a PhatLoot of that name, and falls back to "
                            + "its vanilla loot table or its built items where it hasn't.");
                }
            } catch (ReflectiveOperationException | LinkageError e) {
                // Sticky: every later call returns empty at once, with no retry and no further
                // warning.
                unusable = true;
                logger.warning("PhatLoots " + plugin.get().version()
                        + " isn't a version that can be worked with (" + e
                        + "), so marked containers open as the game opens them: with "
                        + "their vanilla loot table, or the items built in them.");
                return Optional.empty();
            }
        }
        return Optional.of(phatLoots);
    }
}
