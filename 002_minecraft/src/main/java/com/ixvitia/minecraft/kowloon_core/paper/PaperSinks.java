/*
 * Bridges the solver's BlockSink to Bukkit in three ways. The world sink writes each block and
 * block entity into a loaded world as soon as it arrives. ChunkDataSink writes blocks into a chunk
 * under generation, since ChunkData takes only block data, and, like DataOnlySink, keeps an
 * ordered list of block entities and liquids. That list is later handed to applyPending once a
 * LimitedRegion is available. read goes the other way and copies a box of the world into a
 * BlockVolume.
 */
package com.ixvitia.minecraft.kowloon_core.paper;

import com.ixvitia.minecraft.kowloon_core.model.BlockStates;
import com.ixvitia.minecraft.kowloon_core.model.BlockVolume;
import com.ixvitia.minecraft.kowloon_core.model.Vec3i;
import com.ixvitia.minecraft.kowloon_core.nbt.CompoundTag;
import com.ixvitia.minecraft.kowloon_core.solver.BlockSink;

import java.util.ArrayList;
import java.util.List;

/** Block sinks over Bukkit: a live world, or a chunk being generated. */
public final class PaperSinks {
    private PaperSinks() {
    }

    /**
     * Writes straight into a live world, without loot.
     */
    public static BlockSink world(org.bukkit.World world, PaperBlocks blocks) {
        return world(world, blocks, null, 0L);
    }

    /**
     * Writes straight into a live world: blocks by their state, block entities
     * afterwards, with loot seeded from {@code seed} and the block's position.
     */
    public static BlockSink world(
            org.bukkit.World world, PaperBlocks blocks, PaperBlockEntities.LootGiver loot, long seed) {
        return new BlockSink() {
            @Override
            public void setBlock(int x, int y, int z, String state) {
                // applyPhysics is false, so neighbouring blocks get no update as each block lands;
                // liquids are set going separately through wakeLiquid.
                world.getBlockAt(x, y, z).setBlockData(blocks.data(state), false);
            }

            @Override
            public void setBlockEntity(int x, int y, int z, CompoundTag data) {
                var block = world.getBlockAt(x, y, z);
                var state = block.getState();
                // No block entity yet: place the block again so that one is created.
                if (!(state instanceof org.bukkit.block.TileState)) {
                    var placed = block.getBlockData();
                    // setType resets the block to its material's default data, so the next line
                    // puts back the properties, such as facing, read just before.
                    block.setType(placed.getMaterial(), false);
                    block.setBlockData(placed, false);
                    // Read again, because the earlier state was taken before the block entity
                    // existed.
                    state = block.getState();
                }
                // The loot seed combines the base seed with x, y and z. The state is written back
                // only when apply reports a change; update(true, false) forces the write even if
                // the type changed and applies no physics.
                if (PaperBlockEntities.apply(state, data, loot,
                        PaperBlockEntities.lootSeed(seed, x, y, z))) {
                    state.update(true, false);
                }
            }

            @Override
            public void wakeLiquid(int x, int y, int z) {
                world.getBlockAt(x, y, z).fluidTick();
            }
        };
    }

    /**
     * Writes into a chunk being generated. Coordinates are world coordinates;
     * block entities and liquids are collected for {@link #applyPending}.
     */
    public static final class ChunkDataSink implements BlockSink {
        private final org.bukkit.generator.ChunkGenerator.ChunkData chunk;
        private final PaperBlocks blocks;
        private final int originX;
        private final int originZ;
        /**
         * Filled in write order and returned as the live list by pending(), so a caller holding it
         * sees later writes too.
         */
        private final List<PendingBlockEntity> pending = new ArrayList<>();

        public ChunkDataSink(
                org.bukkit.generator.ChunkGenerator.ChunkData chunk, PaperBlocks blocks, int chunkX, int chunkZ) {
            this.chunk = chunk;
            this.blocks = blocks;
            // Shifting by 4 multiplies by 16 and keeps the sign, so chunk 3 starts at x 48 and
            // chunk -2 at x -32. setBlock subtracts these origins because ChunkData takes
            // chunk-local x and z: world x 50 in chunk 3 becomes 2. y passes through unchanged.
            originX = chunkX << 4;
            originZ = chunkZ << 4;
        }

        @Override
        public void setBlock(int x, int y, int z, String state) {
            chunk.setBlock(x - originX, y, z - originZ, blocks.data(state));
            // A liquid is recorded without data so it gets a fluid update later.
            if (BlockSink.isLiquid(state)) {
                pending.add(new PendingBlockEntity(x, y, z, null));
            }
        }

        @Override
        public void setBlockEntity(int x, int y, int z, CompoundTag data) {
            // Only recorded here; the block itself arrives through setBlock, and its entity data
            // is written later by applyPending.
            pending.add(new PendingBlockEntity(x, y, z, data));
        }

        /** The block entities and liquids recorded, in the order they were written. */
        public List<PendingBlockEntity> pending() {
            return pending;
        }
    }

    /**
     * Collects block entities and placed liquids without writing any block.
     */
    public static final class DataOnlySink implements BlockSink {
        private final List<PendingBlockEntity> pending = new ArrayList<>();

        @Override
        public void setBlock(int x, int y, int z, String state) {
            // Any non-liquid state is dropped, so nothing but the list is produced; liquids use
            // the same null-data entry as in ChunkDataSink.
            if (BlockSink.isLiquid(state)) {
                pending.add(new PendingBlockEntity(x, y, z, null));
            }
        }

        @Override
        public void setBlockEntity(int x, int y, int z, CompoundTag data) {
            pending.add(new PendingBlockEntity(x, y, z, data));
        }

        /** The block entities and liquids recorded, in the order they were written. */
        public List<PendingBlockEntity> pending() {
            return pending;
        }
    }

    /**
     * Writes what generation collected into the region, without loot. Returns the
     * number of block entities written.
     */
    public static int applyPending(
            org.bukkit.generator.LimitedRegion region, List<PendingBlockEntity> pending) {
        return applyPending(region, pending, null, 0L);
    }

    /**
     * Writes what generation collected into the region: liquids get a fluid update,
     * block entities their data. Returns the number of block entities written.
     */
    public static int applyPending(
            org.bukkit.generator.LimitedRegion region, List<PendingBlockEntity> pending,
            PaperBlockEntities.LootGiver loot, long worldSeed) {
        int applied = 0;
        for (var p : pending) {
            // Entries outside the region are skipped and are not counted.
            if (!region.isInRegion(p.x(), p.y(), p.z())) {
                continue;
            }
            if (p.data() == null) {
                // A liquid with nothing of its own to write: only tick it.
                region.scheduleFluidUpdate(p.x(), p.y(), p.z());
                continue;
            }
            var state = region.getBlockState(p.x(), p.y(), p.z());
            // The count grows only when apply changed the state and update then succeeded. With
            // three entries (one liquid, one outside the region, and one chest whose data
            // applies), the result is 1.
            if (PaperBlockEntities.apply(state, p.data(), loot,
                    PaperBlockEntities.lootSeed(worldSeed, p.x(), p.y(), p.z()))
                    && state.update(true, false)) {
                applied++;
            }
        }
        return applied;
    }

    /** One block entity, or a liquid when {@code data} is null, by world coordinates. */
    public record PendingBlockEntity(int x, int y, int z, CompoundTag data) {
    }

    /**
     * Reads a region into a volume: every block's state id plus the block entity
     * data of each non-air block.
     */
    public static BlockVolume read(org.bukkit.World world, Vec3i min, int width, int height, int length) {
        // Volume coordinates are offsets from min: world (min.x()+2, min.y(), min.z()+5) lands at
        // (2, 0, 5), and block entity positions use the same offsets.
        var volume = new BlockVolume(width, height, length);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                for (int z = 0; z < length; z++) {
                    var block = world.getBlockAt(min.x() + x, min.y() + y, min.z() + z);
                    var read = PaperBlocks.stateOf(block.getBlockData());
                    // Structure blocks are stored without their properties.
                    var stored = BlockStates.blockId(read).equals("minecraft:structure_block")
                            ? "minecraft:structure_block"
                            : read;
                    volume.set(x, y, z, stored);
                    // Air holds no block entity, so its state isn't fetched; getState(false) reads
                    // it without taking a snapshot.
                    if (!block.getType().isAir()) {
                        var data = PaperBlockEntities.read(block.getState(false));
                        // Null means the block has nothing to store, so no entry is made.
                        if (data != null) {
                            volume.setBlockEntity(new Vec3i(x, y, z), data);
                        }
                    }
                }
            }
        }
        return volume;
    }
}
