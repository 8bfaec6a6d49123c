/* Stand-in for the Paper server API: makes a world's chunks. The stand-in world calls the noise, surface,
 * bedrock and caves steps, then the populators. */
package org.bukkit.generator;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.data.BlockData;

import java.util.List;
import java.util.Random;

public abstract class ChunkGenerator {
    public interface ChunkData {
        void setBlock(int x, int y, int z, BlockData data);
        void setBlock(int x, int y, int z, Material material);
        BlockData getBlockData(int x, int y, int z);
        Material getType(int x, int y, int z);
        int getMinHeight();
        int getMaxHeight();
        Biome getBiome(int x, int y, int z);
    }

    public void generateNoise(WorldInfo info, Random random, int chunkX, int chunkZ, ChunkData chunk) { }
    public void generateSurface(WorldInfo info, Random random, int chunkX, int chunkZ, ChunkData chunk) { }
    public void generateBedrock(WorldInfo info, Random random, int chunkX, int chunkZ, ChunkData chunk) { }
    public void generateCaves(WorldInfo info, Random random, int chunkX, int chunkZ, ChunkData chunk) { }
    public BiomeProvider getDefaultBiomeProvider(WorldInfo info) { return null; }
    /**
     * Gives an immutable empty list, so adding to it throws; Paper's default returns a new
     * ArrayList.
     */
    public List<BlockPopulator> getDefaultPopulators(World world) { return List.of(); }
    public boolean shouldGenerateNoise() { return false; }
    public boolean shouldGenerateSurface() { return false; }
    public boolean shouldGenerateCaves() { return false; }
    public boolean shouldGenerateDecorations() { return false; }
    public boolean shouldGenerateMobs() { return false; }
    public boolean shouldGenerateStructures() { return false; }
}
