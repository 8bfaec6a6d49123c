/* Stand-in for the Paper server API: work done on a chunk after its blocks are made. */
package org.bukkit.generator;

import java.util.Random;

public abstract class BlockPopulator {
    public void populate(WorldInfo info, Random random, int chunkX, int chunkZ, LimitedRegion region) { }
}
