/*
 * Writes a solved tile preview at a fixed world point and spreads the writing over several ticks.
 * The `solve` overloads fill in no fill kits and an `east` of 0 when these are not given, then
 * build a `PreviewTiles` at `origin(minY)`. `box` gives the cuboid that such a solve covers. A
 * `Job` takes the solved preview, that target box and an optional previous box. Each `step` call
 * then moves a phase counter through clearing, blocks, block entities and liquid waking, and
 * resets a shared cursor at each phase change.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.TileGeometry;
import com.ixvitia.minecraft.kowloon_core.model.Vec3i;
import com.ixvitia.minecraft.kowloon_core.solver.BlockSink;
import com.ixvitia.minecraft.kowloon_core.solver.CompiledKit;
import com.ixvitia.minecraft.kowloon_core.world.FillKits;
import com.ixvitia.minecraft.kowloon_core.world.PreviewTiles;
import com.ixvitia.minecraft.kowloon_core.world.TileBlock;

import java.util.ArrayList;
import java.util.List;

/** A tile preview: it sits at a fixed point of the world and is applied to the world
 *  across ticks with a {@link Job}. */
final class TilePreview {
    /** X and Z of the preview's origin. */
    static final int ORIGIN_XZ = 16;
    static final int MIN_TILES = 2;
    static final int DEFAULT_TILES = 4;
    /** Blocks applied per tick while a preview spreads over ticks. */
    static final int BUDGET = 65_536;

    /** An axis-aligned cuboid, both corners inclusive. */
    record Box(Vec3i min, Vec3i max) {
        boolean contains(int x, int y, int z) {
            return x >= min.x() && x <= max.x() && y >= min.y() && y <= max.y()
                    && z >= min.z() && z <= max.z();
        }

        long volume() {
            // The cast to long comes before the multiplication, so the product cannot overflow
            // int: a 1000 by 3000 by 1000 box holds 3,000,000,000 cells, which is past the int
            // range.
            return (long) (max.x() - min.x() + 1) * (max.y() - min.y() + 1)
                    * (max.z() - min.z() + 1);
        }
    }

    private TilePreview() {}

    /** The fixed point the preview sits at. */
    static Vec3i origin(int minY) {
        return new Vec3i(ORIGIN_XZ, minY, ORIGIN_XZ);
    }

    /** How many tiles wide a side of {@code size} can go ({@link TileBlock#width}). */
    static int maxTiles(int size) {
        return TileBlock.width(size);
    }

    /** The cuboid a solved preview occupies; its height is the span from {@code minY} to
     * {@code maxY} rounded down to whole cells. */
    static Box box(int tiles, int size, int minY, int maxY) {
        Vec3i o = origin(minY);
        // The side length in blocks is the product of three counts, so with 2 regions, 3 per
        // region and size 8 the side is 48, and max x is 16 + 47 = 63.
        int side = TileBlock.regions(size, tiles) * TileBlock.perRegion(size) * size;
        // Integer division drops any partial cell at the top: with minY -64, maxY 319 and size 10,
        // the span of 384 becomes 380, so max y is 315.
        return new Box(o, new Vec3i(o.x() + side - 1,
                o.y() + (maxY - minY + 1) / size * size - 1,
                o.z() + side - 1));
    }

    /** A solve without fill kits. */
    static PreviewTiles solve(CompiledKit kit, int tiles, long seed, int minY, int maxY) {
        // Delegates with `FillKits.NONE`, which in turn delegates with an `east` of 0.
        return solve(kit, tiles, seed, minY, maxY, FillKits.NONE);
    }

    /** A solve with the given fill kits. */
    static PreviewTiles solve(CompiledKit kit, int tiles, long seed, int minY, int maxY,
                              FillKits fills) {
        return solve(kit, tiles, seed, minY, maxY, fills, 0);
    }

    /** A solve with the given fill kits and {@code east} value. */
    static PreviewTiles solve(CompiledKit kit, int tiles, long seed, int minY, int maxY,
                              FillKits fills, int east) {
        return new PreviewTiles(kit, tiles, seed, origin(minY), maxY, fills, east);
    }

    /** A solve with an explicit {@code place}. */
    static PreviewTiles solve(CompiledKit kit, int tiles, long seed, int minY, int maxY,
                              FillKits fills, int east, PreviewTiles.Place place) {
        return new PreviewTiles(kit, tiles, seed, origin(minY), maxY, fills, east, place);
    }

    /** A solved preview being applied to the world across ticks: the previous box is
     * cleared, then blocks, then block entities, then liquids woken once everything is in
     * place. */
    static final class Job {
        private final PreviewTiles rooms;
        private final Box target;
        private final Box previous;
        private final BlockSink sink;
        private final List<PreviewTiles.PlacedBlockEntity> entities;
        /**
         * Counts every cell of the previous box, including cells shared with the target, plus
         * target cells and entities. Liquid wakes are not counted, so `done` can pass `total`.
         */
        private final long total;
        private long done;
        private final List<Vec3i> liquids = new ArrayList<>();
        /**
         * Phase 0 is only entered when `previous` is non-null, because the constructor starts at
         * phase 1 otherwise.
         */
        private int phase; // 0 clear, 1 blocks, 2 entities, 3 liquids, 4 done
        private long cursor;

        Job(PreviewTiles rooms, Box target, Box previous, BlockSink sink) {
            this.rooms = rooms;
            this.target = target;
            this.previous = previous;
            this.sink = sink;
            // Taken once at construction, and indexed by the cursor in phase 2.
            this.entities = new ArrayList<>(rooms.blockEntities());
            this.total = (previous == null ? 0 : previous.volume()) + target.volume()
                    + entities.size();
            if (previous == null) {
                phase = 1;
            }
        }

        /** Applies up to {@code budget} more steps; true once the preview is fully in
         * place and its liquids are awake. */
        boolean step(int budget) {
            int left = budget;
            // Only a real write uses up budget and `done`. A phase change calls `next` and
            // continues without consuming either.
            while (left > 0 && phase < 4) {
                switch (phase) {
                    case 0 -> {
                        if (cursor >= previous.volume()) {
                            next();
                            continue;
                        }
                        Vec3i p = at(previous, cursor++);
                        // Cells that the target also covers are left alone, because phase 1
                        // overwrites them anyway. They still count as a step.
                        if (!target.contains(p.x(), p.y(), p.z())) {
                            sink.setBlock(p.x(), p.y(), p.z(), "minecraft:air");
                        }
                    }
                    case 1 -> {
                        if (cursor >= target.volume()) {
                            next();
                            continue;
                        }
                        Vec3i p = at(target, cursor++);
                        String state = rooms.shownAt(p.x(), p.y(), p.z());
                        sink.setBlock(p.x(), p.y(), p.z(),
                                state == null || TileGeometry.isAir(state) ? "minecraft:air" : state);
                        // Liquid cells are recorded here and woken only in phase 3, after all
                        // blocks and block entities are in place.
                        if (state != null && BlockSink.isLiquid(state)) {
                            liquids.add(p);
                        }
                    }
                    case 2 -> {
                        if (cursor >= entities.size()) {
                            next();
                            continue;
                        }
                        PreviewTiles.PlacedBlockEntity e = entities.get((int) cursor++);
                        sink.setBlockEntity(e.at().x(), e.at().y(), e.at().z(), e.data());
                    }
                    // Reached only in phase 3, because the loop stops at phase 4.
                    default -> {
                        if (cursor >= liquids.size()) {
                            next();
                            continue;
                        }
                        Vec3i p = liquids.get((int) cursor++);
                        sink.wakeLiquid(p.x(), p.y(), p.z());
                    }
                }
                done++;
                left--;
            }
            // True only once `next` has moved past phase 3, so even an empty liquid list needs one
            // call that reaches that phase.
            return phase >= 4;
        }

        private void next() {
            phase++;
            cursor = 0;
        }

        double progress() {
            // Clamped because liquid wakes add to `done` but not to `total`. A total of zero
            // counts as finished and avoids dividing by zero.
            return total == 0 ? 1.0 : Math.min(1.0, (double) done / total);
        }

        PreviewTiles rooms() {
            return rooms;
        }

        Box target() {
            return target;
        }

        /** Cursor index -> the n-th cell of a box, in y-major, z, then x order. */
        private static Vec3i at(Box b, long i) {
            // Example: a box 3 wide in x and 2 long in z gives a layer of 6 cells. Index 7 is then
            // y offset 1 with remainder 1, which is x offset 1 and z offset 0.
            int w = b.max().x() - b.min().x() + 1;
            int l = b.max().z() - b.min().z() + 1;
            long layer = (long) w * l;
            int y = (int) (i / layer);
            long rest = i % layer;
            return new Vec3i(b.min().x() + (int) (rest % w),
                    b.min().y() + y,
                    b.min().z() + (int) (rest / w));
        }
    }
}
