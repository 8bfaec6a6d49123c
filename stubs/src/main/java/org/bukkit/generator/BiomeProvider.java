/* Stand-in for the Paper server API: the biome at each position of a world. */
package org.bukkit.generator;

import org.bukkit.block.Biome;

import java.util.List;

public abstract class BiomeProvider {
    public abstract Biome getBiome(WorldInfo info, int x, int y, int z);
    public abstract List<Biome> getBiomes(WorldInfo info);
}
