/*
 * Holds one traced line as an immutable record whose cells are always a CellList, so cell reads
 * the packed long without unpacking. Lines builds these and reverses non-loop lines so they start
 * at their nearer end.
 */
package com.ixvitia.minecraft.kowloon_core.world.addresses;

import com.ixvitia.minecraft.kowloon_core.model.Vec3i;

import java.util.Comparator;
import java.util.List;

/// A run of cells along one kind of address mark. `startOpen` and `endOpen` are [REAL] where that end really stops,
/// or the face the line runs out through into ground not yet generated.
public record Line(String key, List<Vec3i> cells, boolean loop, int startOpen, int endOpen)
{
    /// An end that really stops.
    public static final int REAL = -1;

    public Line(String key, List<Vec3i> cells, boolean loop)
    {
        this(key, cells, loop, REAL, REAL);
    }

    public Line
    {
        // copyOf passes a CellList through unchanged and packs any other list, which throws for a
        // cell too far out to pack.
        cells = CellList.copyOf(cells);
        if (cells.isEmpty())
        {
            // A line never has zero cells, so start, end and cell(0) always exist.
            throw new IllegalArgumentException("A line has at least one cell");
        }
    }

    /// The same line the other way round; the open ends swap.
    public Line reversed()
    {
        var turned = new long[length()];
        for (var c = 0; c < turned.length; c++)
        {
            // Copied as packed longs, with no unpacking.
            turned[c] = cell(turned.length - 1 - c);
        }

        return new Line(key, CellList.of(turned), loop, endOpen, startOpen);
    }

    /// Orders cells like [Cells.compareNearest].
    public static final Comparator<Vec3i> NEAREST =
            Comparator.comparingLong((Vec3i cell) -> Cells.groundDistance(cell.x(), cell.z()))
            .thenComparingInt(Vec3i::y)
            .thenComparingInt(Vec3i::x)
            .thenComparingInt(Vec3i::z);

    /// The packed cell at `index`.
    public long cell(int index)
    {
        // The cast holds because the compact constructor always stores a CellList.
        return ((CellList) cells).packed(index);
    }

    public Vec3i start()
    {
        return cells.getFirst();
    }

    public Vec3i end()
    {
        return cells.getLast();
    }

    public int length()
    {
        return cells.size();
    }
}
