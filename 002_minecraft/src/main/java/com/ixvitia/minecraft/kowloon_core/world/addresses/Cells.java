/*
 * Packs cell coordinates into one long and back, and orders cells by ground distance from the
 * origin. Lines and Line keep cells packed, step between neighbours with add, and use
 * compareNearest and sortNearest to choose where lines start and which way they run.
 */
package com.ixvitia.minecraft.kowloon_core.world.addresses;

import com.ixvitia.minecraft.kowloon_core.model.Vec3i;

/// A cell packed into a `long`: `x` in the top 26 bits, `z` in the next 26 and the layer in the low 12, each signed.
public final class Cells
{
    private Cells()
    {
    }

    /// The highest layer a cell can hold; the lowest is `-MAX_LAYER - 1`.
    public static final int MAX_LAYER = (1 << 11) - 1;

    /// The highest `x` or `z` a cell can hold; the lowest is `-MAX_ACROSS - 1`.
    public static final int MAX_ACROSS = (1 << 25) - 1;

    private static final int ACROSS_BITS = 26;
    private static final int LAYER_BITS = 12;
    private static final long ACROSS_MASK = (1L << ACROSS_BITS) - 1L;
    private static final long LAYER_MASK = (1L << LAYER_BITS) - 1L;

    public static long pack(int x, int layer, int z)
    {
        // Out-of-range values would be cut by the masks and wrap, so they are rejected; add goes
        // through here too, so a step past the edge throws.
        if (x < -MAX_ACROSS - 1 || x > MAX_ACROSS
                || z < -MAX_ACROSS - 1 || z > MAX_ACROSS
                || layer < -MAX_LAYER - 1 || layer > MAX_LAYER)
            throw new IllegalArgumentException(
                    "A cell at " + x + ", " + layer + ", " + z + " is too far out to address");

        // The widths sum to 64; masking drops each field's sign bits, so layer -1 is stored as
        // 0xFFF and unpacking restores the sign.
        return ((x & ACROSS_MASK) << (ACROSS_BITS + LAYER_BITS))
                | ((z & ACROSS_MASK) << LAYER_BITS)
                | (layer & LAYER_MASK);
    }

    public static long pack(Vec3i cell)
    {
        return pack(cell.x(), cell.y(), cell.z());
    }

    public static int x(long cell)
    {
        // x fills the top bits, so one arithmetic shift of 38 brings it down with its sign.
        return (int) (cell >> (ACROSS_BITS + LAYER_BITS));
    }

    /// Shifted to the top and back with `>>` so the sign is carried down.
    public static int z(long cell)
    {
        return (int) (cell << (64 - ACROSS_BITS - LAYER_BITS) >> (64 - ACROSS_BITS));
    }

    public static int layer(long cell)
    {
        // Shifts of 52 isolate the low 12 bits and sign-extend them, turning 0xFFF back into -1.
        return (int) (cell << (64 - LAYER_BITS) >> (64 - LAYER_BITS));
    }

    public static Vec3i unpack(long cell)
    {
        return new Vec3i(x(cell), layer(cell), z(cell));
    }

    public static long add(long cell, int dx, int dLayer, int dz)
    {
        return pack(x(cell) + dx, layer(cell) + dLayer, z(cell) + dz);
    }

    /// Orders cells by ground distance from the origin, then by layer, then by `x`, then by `z`.
    public static int compareNearest(long a, long b)
    {
        if (a == b)
        {
            return 0;
        }

        var ax = x(a);
        var az = z(a);
        var bx = x(b);
        var bz = z(b);
        // Cells in the same ring tie here: (0, 0) and (-1, -1) both measure 2, so the layer and
        // then x decide, and at equal layer (-1, -1) comes first.
        var c = Long.compare(groundDistance(ax, az), groundDistance(bx, bz));
        if (c == 0)
        {
            c = Integer.compare(layer(a), layer(b));
        }
        if (c == 0)
        {
            c = Integer.compare(ax, bx);
        }
        return c != 0 ? c : Integer.compare(az, bz);
    }

    /// Four times the squared ground distance from the origin to the cell's centre, so it stays whole.
    static long groundDistance(int x, int z)
    {
        // Doubling and adding one measures to the cell's centre at (x + 0.5, z + 0.5) in half-cell
        // units; done in long since 2x + 1 can reach about 2^26 and its square about 2^52.
        var dx = 2L * x + 1L;
        var dz = 2L * z + 1L;
        return dx * dx + dz * dz;
    }

    /// Sorts packed cells in [compareNearest] order without boxing them.
    public static void sortNearest(long[] cells)
    {
        // An empty array gives to = -1, and both loops do nothing.
        sortNearest(cells, 0, cells.length - 1);
    }

    /// Sorts `[from, to]`, both ends included: quicksort with a median-of-three pivot, recursing into the smaller
    /// half, and insertion sort once a span is short.
    private static void sortNearest(long[] a, int from, int to)
    {
        while (to - from > 16)
        {
            var mid = (from + to) >>> 1;
            // These three swaps leave a[from] <= a[mid] <= a[to], so the pivot is their median and
            // the ends stop the inner scans from running off the span.
            if (compareNearest(a[mid], a[from]) < 0)
                swap(a, mid, from);
            if (compareNearest(a[to], a[from]) < 0)
                swap(a, to, from);
            if (compareNearest(a[to], a[mid]) < 0)
                swap(a, to, mid);

            var pivot = a[mid];
            var i = from;
            var j = to;
            // The scans stop on values equal to the pivot, so runs of equal cells are split across
            // both halves.
            while (i <= j)
            {
                while (compareNearest(a[i], pivot) < 0) i++;
                while (compareNearest(a[j], pivot) > 0) j--;
                if (i <= j)
                    swap(a, i++, j--);
            }

            /// The smaller half is recursed into and the larger looped over, which keeps the stack shallow.
            if (j - from < to - i)
            {
                sortNearest(a, from, j);
                from = i;
            }
            else
            {
                sortNearest(a, i, to);
                to = j;
            }
        }

        // Finishes any span of 17 or fewer cells, including a whole array that short.
        for (var i = from + 1; i <= to; i++)
        {
            var value = a[i];
            var j = i - 1;
            while (j >= from && compareNearest(a[j], value) > 0)
                a[j + 1] = a[j--];
            a[j + 1] = value;
        }
    }

    private static void swap(long[] a, int i, int j)
    {
        var kept = a[i];
        a[i] = a[j];
        a[j] = kept;
    }
}
