/*
 * Sources implement tile and forEach; the built, placed and generated defaults fit a source whose
 * tiles are all the kit's. Lines asks built and placed only for negative tile ids, and asks
 * generated when a line stops at a neighbour without the mark, to tell a real end from one open
 * into ungenerated ground.
 */
package com.ixvitia.minecraft.kowloon_core.world.addresses;

import com.ixvitia.minecraft.kowloon_core.model.Connector;
import com.ixvitia.minecraft.kowloon_core.model.Direction;

import java.util.Map;

/// The tiles an address trace reads: which tile is at a cell and, for tiles that are not the kit's, their faces.
public interface CellSource
{
    /// No tile at the cell.
    int NONE = -1;

    /// The tile at a cell, or [NONE].
    int tile(int x, int layer, int z);

    /// The built connectors of a tile that is not the kit's. A source whose tiles are all the kit's has none.
    default Map<Direction, Connector> built(int tile)
    {
        // A source that hands out negative tile ids must override this, or tracing fails here.
        throw new IllegalArgumentException("No tile " + tile + ": these tiles are all the kit's");
    }

    /// The connectors a tile that is not the kit's was placed with; the built ones unless the source says otherwise.
    default Map<Direction, Connector> placed(int tile)
    {
        return built(tile);
    }

    /// Whether the column at a cell has been generated; `true` unless the source says otherwise.
    default boolean generated(int x, int layer, int z)
    {
        return true;
    }

    /// Visits every cell that has a tile.
    void forEach(Visitor visitor);

    @FunctionalInterface
    interface Visitor
    {
        void cell(int x, int layer, int z, int tile);
    }
}
