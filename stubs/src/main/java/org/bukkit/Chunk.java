/* Stand-in for the Paper server API: one 16-wide column of a World, with its blocks and biomes. */
package org.bukkit;

import org.bukkit.block.Biome;
import org.bukkit.block.data.BlockData;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.LimitedRegion;

public class Chunk {
    private final World world;
    private final int x, z;
    private final BlockData[] blocks;
    private final Biome[] biomes;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
        int height = world.getMaxHeight() - world.getMinHeight();
        blocks = new BlockData[16 * 16 * height];
        biomes = new Biome[4 * 4 * (height / 4)];
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getZ() { return z; }
    /**
     * Every chunk counts as loaded here and load does nothing, unlike Paper, where these follow
     * the server's real load state.
     */
    public boolean load() { return true; }
    public boolean isLoaded() { return true; }

    private int index(int lx, int y, int lz) { return ((y - world.getMinHeight()) * 16 + lz) * 16 + lx; }

    BlockData get(int lx, int y, int lz) {
        BlockData data = blocks[index(lx, y, lz)];
        return data == null ? standin.BlockDataImpl.AIR : data;
    }

    void set(int lx, int y, int lz, BlockData data) { blocks[index(lx, y, lz)] = data; }

    private int biomeIndex(int lx, int y, int lz) { return (((y - world.getMinHeight()) >> 2) * 4 + (lz >> 2)) * 4 + (lx >> 2); }

    Biome biome(int lx, int y, int lz) {
        int i = biomeIndex(lx, y, lz);
        Biome biome = biomes[i];
        if (biome == null) {
            biome = world.getBiomeProvider() == null ? Biome.PLAINS
                    : world.getBiomeProvider().getBiome(world, x * 16 + lx, y, z * 16 + lz);
            biomes[i] = biome == null ? Biome.PLAINS : biome;
        }
        return biomes[i];
    }

    void setBiome(int lx, int y, int lz, Biome biome) { biomes[biomeIndex(lx, y, lz)] = biome; }

    /** Runs the world's generator over this chunk. */
    void generate() {
        ChunkGenerator generator = world.getGenerator();
        if (generator == null) return;
        var data = new ChunkGenerator.ChunkData() {
            public void setBlock(int lx, int y, int lz, BlockData d) {
                if (y >= world.getMinHeight() && y < world.getMaxHeight() && lx >= 0 && lx < 16 && lz >= 0 && lz < 16)
                    set(lx, y, lz, d);
            }
            public void setBlock(int lx, int y, int lz, Material m) { setBlock(lx, y, lz, m.createBlockData()); }
            public BlockData getBlockData(int lx, int y, int lz) { return get(lx, y, lz); }
            public Material getType(int lx, int y, int lz) { return get(lx, y, lz).getMaterial(); }
            public int getMinHeight() { return world.getMinHeight(); }
            public int getMaxHeight() { return world.getMaxHeight(); }
            public Biome getBiome(int lx, int y, int lz) { return biome(lx, y, lz); }
        };
        generator.generateNoise(world, world.random(x, z), x, z, data);
        generator.generateSurface(world, world.random(x, z), x, z, data);
        generator.generateBedrock(world, world.random(x, z), x, z, data);
        generator.generateCaves(world, world.random(x, z), x, z, data);
        LimitedRegion region = new LimitedRegion(world, x, z);
        for (var populator : generator.getDefaultPopulators(world))
            populator.populate(world, world.random(x, z), x, z, region);
    }

    /**
     * The three flags are ignored and only blocks are copied, so this snapshot has no biomes or
     * heights, unlike Paper's.
     */
    public ChunkSnapshot getChunkSnapshot(boolean maxBlockY, boolean biome, boolean temperature) {
        return new ChunkSnapshot(blocks.clone(), world.getMinHeight());
    }
}
