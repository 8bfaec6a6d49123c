/*
 * Adapts an array of packed cells into a read-only List of Vec3i, so Line can keep cells as longs
 * while callers still see Vec3i; each get unpacks a new Vec3i. The mutators are AbstractList's,
 * which throw UnsupportedOperationException.
 */
package com.ixvitia.minecraft.kowloon_core.world.addresses;

import com.ixvitia.minecraft.kowloon_core.model.Vec3i;

import java.util.AbstractList;
import java.util.List;
import java.util.RandomAccess;

/// A read-only list of cells kept packed as `long` values (see [Cells]) and unpacked on access.
public final class CellList extends AbstractList<Vec3i> implements RandomAccess
{
    private final long[] cells;

    private CellList(long[] cells)
    {
        this.cells = cells;
    }

    /// Wraps `cells` without copying it.
    public static CellList of(long[] cells)
    {
        // Later writes to the array show through the list.
        return new CellList(cells);
    }

    public static CellList copyOf(List<Vec3i> cells)
    {
        if (cells instanceof CellList already)
        {
            // Already packed, so it is shared rather than packed again.
            return already;
        }

        var packed = new long[cells.size()];
        for (var i = 0; i < packed.length; i++)
        {
            packed[i] = Cells.pack(cells.get(i));
        }

        return new CellList(packed);
    }

    public int size()
    {
        return cells.length;
    }

    public Vec3i get(int index)
    {
        return Cells.unpack(cells[index]);
    }

    /// The packed cell at `index`.
    public long packed(int index)
    {
        return cells[index];
    }
}
