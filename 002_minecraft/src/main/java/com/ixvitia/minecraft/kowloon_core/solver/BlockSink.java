/*
 * Receives a tile solve's output, block states and block entity tags at world coordinates, and
 * tells water and lava from blocks merely named after them.
 */
package com.ixvitia.minecraft.kowloon_core.solver;

import com.ixvitia.minecraft.kowloon_core.nbt.CompoundTag;

/**
 * Where {@link ChunkTiles} puts the world: one block at a time, plus a tile's block
 * entities.
 */
public interface BlockSink {

    void setBlock(int x, int y, int z, String state);

    void setBlockEntity(int x, int y, int z, CompoundTag tag);

    /** Does nothing unless the sink overrides it. */
    default void wakeLiquid(int x, int y, int z) {}

    /**
     * Whether {@code state} is water or lava itself, not a block whose name merely begins
     * with {@code water_} or {@code lava_}.
     */
    static boolean isLiquid(String state) {
        // Example: "minecraft:water" passes but "minecraft:water_cauldron" does not; a null state
        // throws.
        return (state.startsWith("minecraft:water") && !state.startsWith("minecraft:water_"))
                || (state.startsWith("minecraft:lava") && !state.startsWith("minecraft:lava_"));
    }

}
