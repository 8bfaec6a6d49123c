/*
 * Serves a BorderStore's saved tiles to address tracing, hiding cells outside a square x/z window
 * and, for a generating source, cells in regions the store does not hold whole. Both tile and
 * forEach pass through inside, so point lookups and full scans agree on which cells exist. The
 * generating check keeps each region found whole in a concurrent set, so that region is not asked
 * about again, while a partial region is asked about on every call. built and placed read the
 * store's entry for a tile id.
 */
package com.ixvitia.minecraft.kowloon_core.world.addresses;

import com.ixvitia.minecraft.kowloon_core.model.Connector;
import com.ixvitia.minecraft.kowloon_core.model.Direction;
import com.ixvitia.minecraft.kowloon_core.world.BorderStore;
import com.ixvitia.minecraft.kowloon_core.world.TileRegions;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/// The tiles saved in a [BorderStore], read as a [CellSource]. Cells with `x` or `z` outside `from` to `to` are
/// left out, and a generating source also leaves out regions the store does not hold whole.
public final class BorderCells implements CellSource
{
    private final BorderStore store;
    private final int from;
    private final int to;
    /**
     * Set only by generating(); when true, inside also rejects cells whose region is not whole.
     */
    private final boolean generating;

    /// Every saved tile.
    public BorderCells(BorderStore store)
    {
        // The widest int bounds, so the window check never rejects a cell.
        this(store, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /// Only the saved tiles with both `x` and `z` within `from` to `to`.
    public BorderCells(BorderStore store, int from, int to)
    {
        this(store, from, to, false);
    }

    private BorderCells(BorderStore store, int from, int to, boolean generating)
    {
        this.store = store;
        this.from = from;
        this.to = to;
        this.generating = generating;
    }

    /// Every saved tile in a region the store holds whole; cells in other regions read as not generated.
    public static BorderCells generating(BorderStore store)
    {
        return new BorderCells(store, Integer.MIN_VALUE, Integer.MAX_VALUE, true);
    }

    public boolean generated(int x, int layer, int z)
    {
        if (!generating)
        {
            // A non-generating source treats every column as generated, like the CellSource
            // default.
            return true;
        }

        var rx = TileRegions.regionOf(x);
        var rz = TileRegions.regionOf(z);
        /// Region `x` in the high 32 bits, region `z` in the low 32.
        var key = ((long) rx << 32) ^ (rz & 0xFFFFFFFFL);
        if (whole.contains(key))
        {
            return true;
        }

        /// Only whole regions are remembered; a partial one is checked again next time.
        if (!TileRegions.whole(store, rx, rz))
        {
            return false;
        }

        // Adding is idempotent, so two threads that find the same region whole at once leave one
        // entry.
        whole.add(key);
        return true;
    }

    /// Regions already found whole.
    private final Set<Long> whole = ConcurrentHashMap.newKeySet();

    private boolean inside(int x, int z)
    {
        // generated ignores the layer, so 0 stands for any layer here.
        return x >= from && x <= to && z >= from && z <= to && (!generating || generated(x, 0, z));
    }

    /// How many chunks the store has.
    public int chunks()
    {
        return store.chunks().size();
    }

    /// How many of the store's chunks have no tiles.
    public int chunksWithoutTiles()
    {
        var without = 0;
        for (var chunk : store.chunks())
        {
            if (store.cells(chunk[0], chunk[1]) == null)
            {
                without++;
            }
        }

        return without;
    }

    public int tile(int x, int layer, int z)
    {
        return inside(x, z) ? store.savedTile(x, layer, z) : NONE;
    }

    public Map<Direction, Connector> built(int tile)
    {
        return store.entry(tile).built();
    }

    public Map<Direction, Connector> placed(int tile)
    {
        return store.entry(tile).faces();
    }

    /// Every saved cell with a tile that is inside this source.
    public void forEach(Visitor visitor)
    {
        var width = store.width();
        var layers = store.layers();
        for (var chunk : store.chunks())
        {
            var cells = store.savedCells(chunk[0], chunk[1]);
            if (cells == null)
            {
                continue;
            }

            for (var layer = 0; layer < layers; layer++)
            for (var z = 0; z < width; z++)
            for (var x = 0; x < width; x++)
            {
                // Chunk cells are laid out layer by layer, then row z, then column x: with width
                // 16, the cell at layer 2, z 3, x 5 is index (2*16+3)*16+5 = 565.
                var tile = cells[(layer * width + z) * width + x];
                // World coordinates are the chunk coordinate times width plus the local offset;
                // chunk -1, width 16, local x 5 gives -11.
                if (tile == NONE || !inside(chunk[0] * width + x, chunk[1] * width + z))
                {
                    continue;
                }

                visitor.cell(chunk[0] * width + x, layer, chunk[1] * width + z, tile);
            }
        }
    }
}
