/*
 * Wraps another block sink for one 16-by-16 square of columns between minY and maxY. Every write
 * goes straight through, and writes inside the square also record the latest state of each cell.
 * Block entities and keep calls mark cells that growth must leave alone. After the writes, finish
 * visits every unmarked cell, asks the filters for a grown state and writes any change to the
 * wrapped sink. During growth, neighbour lookups read the recorded states inside the square and
 * the supplied Around for cells outside it.
 */
package com.ixvitia.minecraft.kowloon_core.world;

import com.ixvitia.minecraft.kowloon_core.nbt.CompoundTag;
import com.ixvitia.minecraft.kowloon_core.solver.BlockSink;

import java.util.BitSet;

/**
 * Passes writes for one square of columns through to another sink, remembering the last state
 * written to each cell, and afterwards lets the growth filters replace the cells that were not
 * kept.
 */
public final class GrowthPass implements BlockSink, FilteredSink.Kept {

    /** Side of the square this pass covers. */
    public static final int ACROSS = 16;

    private final BlockSink to;
    private final Filters filters;
    private final int x0;
    private final int z0;
    private final int minY;
    private final int maxY;
    private final int height;
    /**
     * Answers neighbour lookups for cells outside the square while finish runs.
     */
    private final Filters.Around beyond;
    /** Last written state per cell inside the square; {@code null} until first written. */
    private final String[] left;
    /** Cells that growth leaves alone: block entities and explicit keeps. */
    private final BitSet kept;
    /** Column data for the square, fetched once. */
    private final Filters.Columns columns;

    public GrowthPass(BlockSink to, Filters filters, int x0, int z0, int minY, int maxY,
                      Filters.Around beyond) {
        this.to = to;
        this.filters = filters;
        this.x0 = x0;
        this.z0 = z0;
        this.minY = minY;
        this.maxY = maxY;
        this.height = maxY - minY + 1;
        this.beyond = beyond;
        // One slot per cell of the square over the whole height; with minY 0 and maxY 255 that is
        // 16 * 16 * 256 = 65536 slots.
        this.left = new String[ACROSS * ACROSS * height];
        this.kept = new BitSet(left.length);
        this.columns = filters.columns(x0, z0, ACROSS);
    }

    private int index(int x, int y, int z) {
        // Layer by y, then row by z, then x: with x0 = 32, z0 = 16 and minY = 0, the cell (33, 2,
        // 17) lands at (2 * 16 + 1) * 16 + 1 = 529. Callers must check the bounds first, because
        // cells outside the square or height have no slot.
        return ((y - minY) * ACROSS + (z - z0)) * ACROSS + (x - x0);
    }

    private boolean inside(int x, int z) {
        return x >= x0 && x < x0 + ACROSS && z >= z0 && z < z0 + ACROSS;
    }

    @Override
    public void setBlock(int x, int y, int z, String state) {
        // Writes outside the square or height are forwarded but not recorded.
        if (inside(x, z) && y >= minY && y <= maxY) {
            left[index(x, y, z)] = state;
        }
        to.setBlock(x, y, z, state);
    }

    @Override
    public void setBlockEntity(int x, int y, int z, CompoundTag data) {
        if (inside(x, z) && y >= minY && y <= maxY) {
            // A block entity marks its cell as kept, so finish never replaces it, whatever state
            // was written there.
            kept.set(index(x, y, z));
        }
        to.setBlockEntity(x, y, z, data);
    }

    @Override
    public void wakeLiquid(int x, int y, int z) {
        to.wakeLiquid(x, y, z);
    }

    @Override
    public void keep(int x, int y, int z) {
        // Only marks the cell; unlike the other methods, nothing reaches the wrapped sink.
        if (inside(x, z) && y >= minY && y <= maxY) {
            kept.set(index(x, y, z));
        }
    }

    private String around(int x, int y, int z) {
        // Above or below the range there is no neighbour, shown by null, even for columns outside
        // the square.
        if (y < minY || y > maxY) {
            return null;
        }
        if (inside(x, z)) {
            String state = left[index(x, y, z)];
            return state == null ? "minecraft:air" : state;
        }
        return beyond.at(x, y, z);
    }

    /** Applies the growth filters to every cell not kept. Returns the replacements written. */
    public int finish(long[] counts) {
        // With no growth filters, no cell is visited and 0 is returned.
        if (!filters.grows()) {
            return 0;
        }
        Filters.Around around = this::around;
        int changed = 0;
        for (int y = minY; y <= maxY; y++) {
            if (!filters.grows(y)) {
                continue;
            }
            for (int z = z0; z < z0 + ACROSS; z++) {
                for (int x = x0; x < x0 + ACROSS; x++) {
                    int index = index(x, y, z);
                    if (kept.get(index)) {
                        continue;
                    }
                    String state = left[index] == null ? "minecraft:air" : left[index];
                    String grown = filters.grow(state, x, y, z, around, columns, counts);
                    if (!grown.equals(state)) {
                        // Replacements go straight to the wrapped sink rather than through
                        // setBlock, so left keeps the states from before growth, and each cell's
                        // neighbours are judged on those states whatever the visiting order.
                        to.setBlock(x, y, z, grown);
                        changed++;
                    }
                }
            }
        }
        return changed;
    }
}
