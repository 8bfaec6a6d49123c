/*
 * Maps a kit's biome names to the server's registered biomes and wraps them as world-generator
 * biome providers. `resolve` looks each kit biome's id up through a caller-given resolver and
 * substitutes plains, with a logged warning, for any the server lacks. `regions` lays biomes out
 * through one `BiomeRegions` per world seed, while `first` answers a single biome everywhere. Each
 * provider resolves its names lazily, on the first generator call, under double-checked locking,
 * so the warnings are logged once per provider and not while it is being built.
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
 * <b>Paper</b> only: the kit's biomes as {@link BiomeProvider}s.
 */
public final class PaperBiomes {

    private PaperBiomes() {
    }

    /**
     * The server's biome for a namespaced id.
     *
     * @param id the id, e.g. {@code minecraft:plains}
     * @return the game's biome, or null when the id is malformed or unknown
     */
    public static Biome find(final String id) {
        // `fromString` gives null for a malformed id, and the registry lookup then covers ids that
        // are well-formed but unknown.
        final NamespacedKey key = NamespacedKey.fromString(id);
        return key == null ? null : RegistryAccess.registryAccess().getRegistry(RegistryKey.BIOME).get(key);
    }

    /**
     * Each of the kit's biome names resolved to the game's biome; a biome the
     * server doesn't have becomes {@code minecraft:plains}, with a warning.
     *
     * @param biomes   the kit's biomes
     * @param kit      the kit's name, for the warning
     * @param resolver the game's biome for an id, or null
     * @param log      where the warning goes
     * @return each of the kit's names, resolved, in the kit's order
     */
    public static Map<String, Biome> resolve(final KitBiomes biomes, final String kit, final Function<String, Biome> resolver,
                                             final Logger log) {
        // Insertion order keeps the kit's order; a repeated name overwrites its value but keeps
        // the position of its first appearance.
        final Map<String, Biome> resolved = new LinkedHashMap<>();
        // Plains is looked up once, before the loop, and shared by every name that falls back to
        // it.
        final Biome plains = resolver.apply("minecraft:plains");
        for (final KitBiomes.Biome biome : biomes.all()) {
            Biome found = resolver.apply(biome.biome());
            if (found == null) {
                log.warning("Kit '" + kit + "': its biome '" + biome.name() + "' uses " + biome.biome()
                        + ", which this server doesn't have. It's minecraft:plains until it does.");
                found = plains;
            }
            resolved.put(biome.name(), found);
        }
        return resolved;
    }

    /**
     * A world's biomes drawn from the kit's regions, laid out per world seed.
     * Names are resolved on first use.
     *
     * @param biomes   the kit's biomes
     * @param kit      the kit's name, for warnings
     * @param resolver the game's biome for an id, or null
     * @param log      where warnings go
     * @return the generator's biome provider
     */
    public static BiomeProvider regions(final KitBiomes biomes, final String kit, final Function<String, Biome> resolver,
                                        final Logger log) {
        return new BiomeProvider() {
            // Volatile so that the unlocked read in `game()` sees the map only once it is fully
            // built.
            private volatile Map<String, Biome> game;
            // One region layout per world seed; `computeIfAbsent` builds each layout at most once,
            // and worlds with different seeds each get their own.
            private final Map<Long, BiomeRegions> bySeed = new ConcurrentHashMap<>();

            // The fast path reads the volatile field without locking. The slow path checks again
            // under the lock, so when two threads arrive together `resolve`, and its warnings,
            // still runs only once.
            private Map<String, Biome> game() {
                Map<String, Biome> known = game;
                if (known == null) {
                    synchronized (this) {
                        if (game == null) {
                            game = PaperBiomes.resolve(biomes, kit, resolver, log);
                        }
                        known = game;
                    }
                }
                return known;
            }

            @Override
            public Biome getBiome(final WorldInfo info, final int x, final int y, final int z) {
                // The region layout answers a kit biome name for the position, which is then
                // mapped to the server biome resolved for that name.
                return game().get(bySeed.computeIfAbsent(info.getSeed(), seed -> new BiomeRegions(biomes, seed))
                        .biome(x, y, z).name());
            }

            @Override
            public List<Biome> getBiomes(final WorldInfo info) {
                // The set removes repeats. For example, two kit names that both fell back to
                // plains are listed once, in kit order.
                return new ArrayList<>(new LinkedHashSet<>(game().values()));
            }
        };
    }

    /**
     * The kit's first biome everywhere, resolved on first use.
     *
     * @param biomes   the kit's biomes
     * @param kit      the kit's name, for warnings
     * @param resolver the game's biome for an id, or null
     * @param log      where warnings go
     * @return a provider answering that one biome everywhere
     */
    public static BiomeProvider first(final KitBiomes biomes, final String kit, final Function<String, Biome> resolver,
                                      final Logger log) {
        return new BiomeProvider() {
            // Volatile for the same double-checked read as in `regions`.
            private volatile Biome only;

            private Biome only() {
                Biome known = only;
                if (known == null) {
                    synchronized (this) {
                        if (only == null) {
                            // Resolves every kit biome, so a warning appears for each missing one,
                            // not just the first. The first value in kit order is kept. A kit with
                            // no biomes makes `next()` throw `NoSuchElementException`.
                            only = PaperBiomes.resolve(biomes, kit, resolver, log).values().iterator().next();
                        }
                        known = only;
                    }
                }
                return known;
            }

            @Override
            public Biome getBiome(final WorldInfo info, final int x, final int y, final int z) {
                return only();
            }

            @Override
            public List<Biome> getBiomes(final WorldInfo info) {
                return List.of(only());
            }
        };
    }

}
