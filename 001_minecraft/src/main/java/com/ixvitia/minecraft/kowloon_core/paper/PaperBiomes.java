/*
 * Turns a kit's biome set into server biomes and wraps them in Bukkit biome providers. resolve
 * looks up each kit biome's game id through the given lookup, putting the plains lookup in place
 * of any miss and logging a warning. The two providers, regions and first, don't resolve when they
 * are built: each calls resolve on the first biome query and caches the result behind
 * double-checked locking on a volatile field, so the lookup runs once per provider. regions also
 * keeps one BiomeRegions per world seed to decide which kit biome lies at a position.
 */
package com.ixvitia.minecraft.kowloon_core.paper;

import com.ixvitia.minecraft.kowloon_core.model.KitBiomes;
import com.ixvitia.minecraft.kowloon_core.world.BiomeRegions;

import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.logging.Logger;

import org.bukkit.NamespacedKey;
import org.bukkit.block.Biome;
import org.bukkit.generator.BiomeProvider;
import org.bukkit.generator.WorldInfo;

/**
 * Resolves a {@link KitBiomes} set against the running server's biome registry, and makes
 * biome providers from it. A game biome the server doesn't have falls back to
 * {@code minecraft:plains}.
 */
public final class PaperBiomes {
    private PaperBiomes() {}

    /**
     * The biome a Minecraft id names, if the running server has it.
     */
    public static Biome find(String id) {
        // NamespacedKey.fromString gives null for text that isn't a valid key, so a malformed id
        // comes back as null instead of throwing.
        NamespacedKey key = NamespacedKey.fromString(id);
        return key == null ? null : RegistryAccess.registryAccess().getRegistry(RegistryKey.BIOME).get(key);
    }

    /**
     * The kit's biomes, keyed by the kit's names, with a game biome the server lacks replaced
     * by plains and logged.
     */
    public static Map<String, Biome> resolve(
            KitBiomes biomes, String kit, Function<String, Biome> find, Logger logger) {
        Map<String, Biome> resolved = new LinkedHashMap<>();
        // Looked up once before the loop, and shared by every kit biome whose game biome is
        // missing.
        Biome plains = find.apply("minecraft:plains");
        for (KitBiomes.Biome biome : biomes.all()) {
            Biome game = find.apply(biome.biome());
            if (game == null) {
                logger.warning("Kit '" + kit + "': its biome '" + biome.name() + "' uses "
                        + biome.biome() + ", which this server doesn't have. It's minecraft:plains"
                        + " until it does.");
                game = plains;
            }
            // The LinkedHashMap keeps the kit's order, so the first value belongs to the kit's
            // first biome, which first relies on. A repeated name overwrites the earlier value but
            // keeps its position.
            resolved.put(biome.name(), game);
        }
        return resolved;
    }

    /** The bands over the whole world, one {@link BiomeRegions} per seed the world makes. */
    public static BiomeProvider regions(
            KitBiomes biomes, String kit, Function<String, Biome> find, Logger logger) {
        return new BiomeProvider() {
            // Set once by game() and read without a lock after that; volatile makes the finished
            // map visible to every thread.
            private volatile Map<String, Biome> game;
            private final Map<Long, BiomeRegions> bySeed = new ConcurrentHashMap<>();

            private Map<String, Biome> game() {
                // The field is read once into a local, so the fast path costs one volatile read.
                Map<String, Biome> known = game;
                if (known == null) {
                    synchronized (this) {
                        // Checked again under the lock, so two threads racing on the first query
                        // still call resolve only once.
                        if (game == null) game = resolve(biomes, kit, find, logger);
                        known = game;
                    }
                }
                return known;
            }

            @Override
            public Biome getBiome(WorldInfo info, int x, int y, int z) {
                // BiomeRegions picks the kit biome name at the position, and the resolved map
                // turns that name into a server biome. Worlds with different seeds get their own
                // BiomeRegions.
                return game().get(bySeed
                        .computeIfAbsent(info.getSeed(), seed -> new BiomeRegions(biomes, seed))
                        .biome(x, y, z).name());
            }

            @Override
            public List<Biome> getBiomes(WorldInfo info) {
                // The set drops repeats where several kit biomes share a game biome or all fell
                // back to plains, keeping first-seen order.
                return new ArrayList<>(new LinkedHashSet<>(game().values()));
            }
        };
    }

    /**
     * The kit's first biome everywhere.
     */
    public static BiomeProvider first(
            KitBiomes biomes, String kit, Function<String, Biome> find, Logger logger) {
        return new BiomeProvider() {
            private volatile Biome only;

            private Biome only() {
                Biome known = only;
                if (known == null) {
                    synchronized (this) {
                        // Takes the kit's first biome from the ordered map; on an empty map next()
                        // throws NoSuchElementException.
                        if (only == null) only = resolve(biomes, kit, find, logger)
                                .values().iterator().next();
                        known = only;
                    }
                }
                return known;
            }

            @Override
            public Biome getBiome(WorldInfo info, int x, int y, int z) {
                return only();
            }

            @Override
            public List<Biome> getBiomes(WorldInfo info) {
                return List.of(only());
            }
        };
    }
}
