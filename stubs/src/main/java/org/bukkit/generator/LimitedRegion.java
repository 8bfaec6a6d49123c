/* Stand-in for the Paper server API: the chunk a populator may change. */
package org.bukkit.generator;

import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

public class LimitedRegion {
    private final World world;
    private final int chunkX, chunkZ;

    public LimitedRegion(World world, int chunkX, int chunkZ) { this.world = world; this.chunkX = chunkX; this.chunkZ = chunkZ; }

    public boolean isInRegion(int x, int y, int z) {
        return x >> 4 == chunkX && z >> 4 == chunkZ && y >= world.getMinHeight() && y < world.getMaxHeight();
    }

    /**
     * Reads and writes any world position; Paper throws outside the region.
     */
    public BlockData getBlockData(int x, int y, int z) { return world.getBlockData(x, y, z); }
    public void setBlockData(int x, int y, int z, BlockData data) { world.setBlockData(x, y, z, data); }
    public BlockState getBlockState(int x, int y, int z) { return world.getBlockAt(x, y, z).getState(); }
    public void scheduleFluidUpdate(int x, int y, int z) { }
}
