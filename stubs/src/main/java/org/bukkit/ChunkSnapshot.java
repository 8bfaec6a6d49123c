/* Stand-in for the Paper server API: a copy of a chunk's blocks. */
package org.bukkit;

import org.bukkit.block.data.BlockData;

public class ChunkSnapshot {
    private final BlockData[] blocks;
    private final int minHeight;

    ChunkSnapshot(BlockData[] blocks, int minHeight) { this.blocks = blocks; this.minHeight = minHeight; }

    public BlockData getBlockData(int lx, int y, int lz) {
        BlockData data = blocks[((y - minHeight) * 16 + lz) * 16 + lx];
        return data == null ? standin.BlockDataImpl.AIR : data;
    }

    public Material getBlockType(int lx, int y, int lz) { return getBlockData(lx, y, lz).getMaterial(); }
}
