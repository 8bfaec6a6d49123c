/*
 * The generator of a maker world, named KowloonMaker:<tileset>:<size>. It lays out the grid the
 * maker's classes work on: empty air, with a glass post at the low corner of every cell of the
 * tile set (negative x and z) and of the workbench (x from 16, negative z), on every layer. Its
 * biomes spread the tileset's biome map over the world, or are plains while it has none;
 * MakerBiomes hands it a changed map.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.KitBiomes;
import com.ixvitia.minecraft.kowloon_core.paper.PaperBiomes;

import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.function.Function;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.block.Biome;
import org.bukkit.generator.BiomeProvider;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;

/** Makes a maker world's empty grid. */
final class MakerChunkGenerator extends ChunkGenerator {

    private final Optional<MakerWorld> world;
    private final Function<String, Biome> resolver;
    private final Logger log;
    private volatile BiomeProvider biomes;

    MakerChunkGenerator(Optional<MakerWorld> world, KitBiomes biomes, Function<String, Biome> resolver, Logger log) {
        this.world = world;
        this.resolver = resolver;
        this.log = log;
        biomes(biomes);
    }

    /** The tileset and tile size the world authors; empty when its generator id named none. */
    Optional<MakerWorld> world() {
        return world;
    }

    /** Spreads this biome map over the world from now on. */
    void biomes(KitBiomes given) {
        var kit = world.map(MakerWorld::tileset).orElse("");
        biomes = given.named().isEmpty() ? null : PaperBiomes.regions(given, kit, resolver, log);
    }

    @Override
    public void generateNoise(WorldInfo info, Random random, int chunkX, int chunkZ, ChunkData chunk) {
        if (world.isEmpty()) return;
        var grid = world.get().grid();
        for (int y = 0; y < chunk.getMaxHeight(); y += grid.cell()) {
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    if (grid.isPost(chunkX * 16 + x, y, chunkZ * 16 + z)) chunk.setBlock(x, y, z, Material.GLASS);
                }
            }
        }
    }

    @Override
    public BiomeProvider getDefaultBiomeProvider(WorldInfo info) {
        return new BiomeProvider() {
            @Override
            public Biome getBiome(WorldInfo info, int x, int y, int z) {
                var spread = biomes;
                return spread == null ? resolver.apply("minecraft:plains") : spread.getBiome(info, x, y, z);
            }

            @Override
            public List<Biome> getBiomes(WorldInfo info) {
                var spread = biomes;
                return spread == null ? List.of(resolver.apply("minecraft:plains")) : spread.getBiomes(info);
            }
        };
    }
}
