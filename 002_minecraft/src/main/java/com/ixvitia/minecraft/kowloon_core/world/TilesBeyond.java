/*
 * Answers block-state queries at map positions by mapping each position to a tile cell, reading
 * that cell's placed tile and content once, and caching them. States are then run through the
 * filters, except inside a spawn tile's arrival column and at block entities. Empty cells read as
 * filtered air, and positions outside minY..maxY read as null.
 */
package com.ixvitia.minecraft.kowloon_core.world;

import com.ixvitia.minecraft.kowloon_core.model.BlockVolume;
import com.ixvitia.minecraft.kowloon_core.model.Vec3i;
import com.ixvitia.minecraft.kowloon_core.solver.ChunkTiles;
import com.ixvitia.minecraft.kowloon_core.solver.CompiledKit;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the block states of placed tiles cell by cell, passing them through the filters. Each
 * cell's tile and content are read once and kept.
 */
public final class TilesBeyond implements Filters.Around {

    /** The tile placed at a cell, negative for none. */
    public interface Placed {
        int tile(int x, int y, int z);
    }

    private final CompiledKit kit;
    private final Filters filters;
    private final Placed placed;
    private final ChunkTiles.Contents contents;
    private final int size;
    private final int minY;
    private final int maxY;

    /** A cell's tile, its content and its arrival spot, read at most once. */
    private record Cell(int tile, BlockVolume content, Vec3i spot) {}

    /**
     * The cache is keyed by cell coordinates (x, layer, z) and grows for as long as this object
     * lives.
     */
    private final Map<Vec3i, Cell> cells = new HashMap<>();

    public TilesBeyond(CompiledKit kit, Filters filters, Placed placed, ChunkTiles.Contents contents, int minY, int maxY) {
        this.kit = kit;
        this.filters = filters;
        this.placed = placed;
        this.contents = contents;
        this.size = kit.cellSize();
        this.minY = minY;
        this.maxY = maxY;
    }

    @Override
    public String at(int x, int y, int z) {
        // Heights outside the vertical range have no state and return null.
        if (y < minY || y > maxY) return null;
        int cx = Math.floorDiv(x, size);
        // y is at least minY here, so plain division is enough; x and z use floorDiv so negative
        // coordinates land in the right cell.
        int layer = (y - minY) / size;
        int cz = Math.floorDiv(z, size);
        Cell cell = cells.computeIfAbsent(new Vec3i(cx, layer, cz), this::cell);
        // A cell with no tile reads as air, still passed through the filters.
        if (cell.tile < 0) return filters.apply("minecraft:air", x, y, z);
        int ox = cx * size;
        int oy = minY + layer * size;
        int oz = cz * size;
        String state = cell.content.get(x - ox, y - oy, z - oz);
        // Marker blocks read as air.
        if (ChunkTiles.isMarker(state)) state = "minecraft:air";
        Vec3i spot = cell.spot;
        // The arrival column and block entities are left unfiltered.
        boolean arrival = spot != null && x == spot.x() && z == spot.z() && y >= spot.y() - 1 && y <= spot.y() + 1;
        // Positions holding a block entity are returned unfiltered, judged by their offset inside
        // the tile.
        if (!arrival && !cell.content.blockEntities().containsKey(new Vec3i(x - ox, y - oy, z - oz)))
            return filters.apply(state, x, y, z);
        return state;
    }

    private Cell cell(Vec3i at) {
        int tile = placed.tile(at.x(), at.y(), at.z());
        // No tile means no content and no spot, so the cell is cached as empty.
        if (tile < 0) return new Cell(-1, null, null);
        int ox = at.x() * size;
        int oy = minY + at.y() * size;
        int oz = at.z() * size;
        // Without a contents source the kit's own tile content is used; otherwise content is
        // produced for this tile at the cell's block origin.
        BlockVolume content = contents == null ? kit.tile(tile).content() : contents.of(tile, ox, oy, oz);
        // Only spawn tiles get an arrival spot, computed from the same content that was just read.
        return new Cell(tile, content, kit.tile(tile).spawn() ? FilteredSink.arrival(kit, tile, content, ox, oy, oz) : null);
    }
}
