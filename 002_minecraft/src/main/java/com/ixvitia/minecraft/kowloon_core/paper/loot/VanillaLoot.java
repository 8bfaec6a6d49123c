/*
 * Gives marked containers a vanilla loot table while structures are written. give looks the key up
 * through the tables function and caches each answer, including the absence of a table, so each
 * key is resolved and logged once per instance. It then sets the table with the given seed through
 * Setter.
 */
package com.ixvitia.minecraft.kowloon_core.paper.loot;

import com.ixvitia.minecraft.kowloon_core.paper.PaperBlockEntities;

/**
 * Gives marked containers a vanilla loot table of the marked key. Each key is
 * looked up once; when there is no such table, the container keeps the items
 * built in it.
 */
public final class VanillaLoot implements PaperBlockEntities.LootGiver {
    /** Sets a container's loot table; replaceable in tests. */
    @FunctionalInterface
    interface Setter {
        void set(org.bukkit.loot.Lootable chest, org.bukkit.loot.LootTable table, long seed);
    }

    private final java.util.function.Function<String, org.bukkit.loot.LootTable> tables;
    private final Setter setter;
    private final java.util.logging.Logger logger;
    private final String world;
    /**
     * Empty results are cached too, so a key with no table isn't looked up again by this instance.
     */
    private final java.util.Map<String, java.util.Optional<org.bukkit.loot.LootTable>> found =
            new java.util.concurrent.ConcurrentHashMap<>();

    public VanillaLoot(
            java.util.function.Function<String, org.bukkit.loot.LootTable> tables,
            java.util.logging.Logger logger,
            String world) {
        this(tables, logger, world, org.bukkit.loot.Lootable::setLootTable);
    }

    VanillaLoot(
            java.util.function.Function<String, org.bukkit.loot.LootTable> tables,
            java.util.logging.Logger logger,
            String world,
            Setter setter) {
        this.setter = setter;
        this.tables = tables;
        this.logger = logger;
        this.world = world;
    }

    private java.util.Optional<org.bukkit.loot.LootTable> table(String key) {
        // On a ConcurrentHashMap, computeIfAbsent runs this lookup at most once per key, even when
        // several threads ask at once.
        return found.computeIfAbsent(key, asked -> {
            java.util.Optional<org.bukkit.loot.LootTable> table;
            try {
                table = java.util.Optional.ofNullable(tables.apply(asked));
            } catch (RuntimeException e) {
                table = java.util.Optional.empty();
            }
            // Logged once per key, since the lookup is cached.
            logger.info("World '" + world + "': " + (table.isPresent()
                    ? "containers marked for the loot table " + asked
                            + " are generated with it."
                    : "there's no loot table " + asked
                            + ", so containers marked for it hold the items built in them."
                            + " A datapack can supply it; containers already generated keep"
                            + " what they have."));
            return table;
        });
    }

    @Override
    public boolean give(org.bukkit.block.TileState chest, String key, long seed) {
        // Only a Lootable block entity can take a table; any other reports false and keeps its
        // items.
        if (chest instanceof org.bukkit.loot.Lootable loot) {
            var table = table(key);
            if (table.isEmpty()) {
                return false;
            }
            // The seed is passed on as given, so the caller's per-position seed decides the roll.
            setter.set(loot, table.get(), seed);
            return true;
        }
        return false;
    }
}
