/*
 * Holds, for a chunk's four edges, the tile chosen in each edge cell of each layer, so a
 * neighbouring chunk can be solved to match; arrays compare by content, so equal tiles make equal
 * borders.
 */
package com.ixvitia.minecraft.kowloon_core.solver;

import java.util.Arrays;

/**
 * What one chunk hands its neighbours at the chunk boundary: the tile facing outwards on
 * every border, by layer and the border's own members. Tiles only mean something to a kit,
 * so these are only comparable between solves made with the same kit.
 *
 * {@code -1} is no tile. Arrays are {@code layers * width}, indexed {@code layer * width + i}.
 * The width is 4 unless given.
 */
public record Borders(int[] north, int[] south, int[] west, int[] east) {

    public static Borders none(int layers) { return none(layers, 4); }

    /** No borders at all, but as wide as the chunks it makes borders for. */
    public static Borders none(int layers, int width) {
        return new Borders(empty(layers, width), empty(layers, width), empty(layers, width), empty(layers, width));
    }

    static int[] empty(int layers, int width) {
        // All entries start at -1, meaning no tile; a negative layers * width throws
        // NegativeArraySizeException.
        int[] a = new int[layers * width];
        Arrays.fill(a, -1);
        return a;
    }

    /** Whether any face has a tile on it. */
    public boolean any() {
        for (int[] face : new int[][]{north, south, west, east})
            for (int t : face) if (t >= 0) return true;
        return false;
    }

    @Override public boolean equals(Object o) {
        return o instanceof Borders b && Arrays.equals(north, b.north) && Arrays.equals(south, b.south)
                && Arrays.equals(west, b.west) && Arrays.equals(east, b.east);
    }

    @Override public int hashCode() {
        // Combines the four content hashes in field order with base 31, matching equals.
        return Arrays.hashCode(north) * 31 * 31 * 31 + Arrays.hashCode(south) * 31 * 31
                + Arrays.hashCode(west) * 31 + Arrays.hashCode(east);
    }

    /**
     * Shows only whether any face holds a tile, never the tiles themselves.
     */
    @Override public String toString() { return "Borders[" + (any() ? "…" : "none") + "]"; }

}
