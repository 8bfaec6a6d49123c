/*
 * Builds a color source for the top-down renderer from snapshots of the chunks under a square.
 * color maps each sampled block to an ARGB value. The snapshots are taken up front in snapshot, so
 * later argb and id calls read from them and not from the live world.
 */
package com.ixvitia.minecraft.kowloon_core.paper;

import com.ixvitia.minecraft.kowloon_core.render.Renderer;

/**
 * Colors for the top-down plan read straight off a world, from the blocks' map
 * colors.
 */
public final class WorldColors {
    private static final int UNCOLORED = 0xFFC0C0C0;
    private static final int GLASS = 0xFFBFE6FF;

    private WorldColors() {
    }

    /**
     * Samples a square of the world; its chunks are snapshotted once.
     */
    public static Renderer.ColorSource snapshot(
            org.bukkit.World world, int minX, int minZ, int size) {
        // Keyed by chunk coordinates packed by key. The loops cover every chunk the square
        // touches: minX -5 with size 20 spans x -5 to 14, so chunks -1 and 0. Snapshots skip
        // height map and biome data, which nothing here reads.
        var chunks = new java.util.HashMap<Long, org.bukkit.ChunkSnapshot>();
        for (int cx = Math.floorDiv(minX, 16); cx <= Math.floorDiv(minX + size - 1, 16); cx++) {
            for (int cz = Math.floorDiv(minZ, 16); cz <= Math.floorDiv(minZ + size - 1, 16); cz++) {
                chunks.put(key(cx, cz), world.getChunkAt(cx, cz).getChunkSnapshot(false, false, false));
            }
        }
        int minY = world.getMinHeight();
        // getMaxHeight is exclusive, so maxY is the highest block.
        int maxY = world.getMaxHeight() - 1;
        return new Renderer.ColorSource() {
            @Override
            public int minX() {
                return minX;
            }

            @Override
            public int minZ() {
                return minZ;
            }

            @Override
            public int size() {
                return size;
            }

            @Override
            public int minY() {
                return minY;
            }

            @Override
            public int maxY() {
                return maxY;
            }

            @Override
            public int argb(int x, int y, int z) {
                // x and z must lie inside the sampled square. floorDiv and floorMod split negative
                // coordinates correctly: x -1 is chunk -1, column 15.
                return color(chunks.get(key(Math.floorDiv(x, 16), Math.floorDiv(z, 16)))
                        .getBlockData(Math.floorMod(x, 16), y, Math.floorMod(z, 16)));
            }

            @Override
            public String id(int x, int y, int z) {
                return chunks.get(key(Math.floorDiv(x, 16), Math.floorDiv(z, 16)))
                        .getBlockData(Math.floorMod(x, 16), y, Math.floorMod(z, 16))
                        .getMaterial().getKey().toString();
            }
        };
    }

    /**
     * ARGB of a block: transparent for air, a fixed color for glass, otherwise
     * its map color, or a gray default when that is zero.
     */
    public static int color(org.bukkit.block.data.BlockData data) {
        var type = data.getMaterial();
        if (type.isAir()) {
            return 0;
        }
        if (type == org.bukkit.Material.GLASS
                || type.name().endsWith("_GLASS")
                || type.name().endsWith("_GLASS_PANE")) {
            return GLASS;
        }
        int rgb = data.getMapColor().asRGB();
        // A map color of 0x7F3FB2 becomes the opaque 0xFF7F3FB2, while air gives 0, which is fully
        // transparent.
        return rgb == 0 ? UNCOLORED : 0xFF000000 | rgb;
    }

    private static long key(int cx, int cz) {
        // cx fills the high 32 bits, and cz, masked so its sign doesn't spread, fills the low 32;
        // cx -1 and cz 2 give 0xFFFFFFFF00000002.
        return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL);
    }
}
