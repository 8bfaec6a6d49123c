/*
 * Wraps the sink that each tile writes into so that placed blocks pass through the kit's filters.
 * A spawn tile's arrival spot and every tile's block entity positions keep their original states.
 * sinks builds one wrapper per tile write, each with its own column cache over a cell-sized square
 * at the tile origin. setBlock then decides for each block whether to filter it or pass it
 * through, and tells a Kept target about the blocks it left alone; block entities and liquid wakes
 * pass straight on.
 */
package com.ixvitia.minecraft.kowloon_core.world;

import com.ixvitia.minecraft.kowloon_core.model.BlockVolume;
import com.ixvitia.minecraft.kowloon_core.model.TileGeometry;
import com.ixvitia.minecraft.kowloon_core.model.Vec3i;
import com.ixvitia.minecraft.kowloon_core.nbt.CompoundTag;
import com.ixvitia.minecraft.kowloon_core.solver.BlockSink;
import com.ixvitia.minecraft.kowloon_core.solver.ChunkTiles;
import com.ixvitia.minecraft.kowloon_core.solver.CompiledKit;

import java.util.Set;

/**
 * A sink that runs every block through the filters before passing it on, except block entity
 * positions and a spawn tile's arrival spot.
 */
public final class FilteredSink implements BlockSink {
    /** A sink that is told which positions were written unfiltered. */
    public interface Kept {
        /**
         * Receives world coordinates, the same ones passed to setBlock.
         */
        void keep(int x, int y, int z);
    }

    private final BlockSink to;
    private final Filters filters;
    private final int ox, oy, oz;
    /**
     * Holds block entity positions relative to the tile origin, the frame that setBlock converts
     * positions into before the lookup.
     */
    private final Set<Vec3i> holding;
    /**
     * In world coordinates; null when the tile has no arrival spot to keep.
     */
    private final Vec3i spot;
    private final Filters.Columns columns;

    private FilteredSink(BlockSink to, Filters filters, int ox, int oy, int oz, int size, Set<Vec3i> holding, Vec3i spot) {
        this.to = to;
        this.filters = filters;
        this.ox = ox;
        this.oy = oy;
        this.oz = oz;
        this.holding = holding;
        this.spot = spot;
        // One cache per sink, spanning size by size columns from (ox, oz), so biome and flat noise
        // lookups are shared by all the blocks this tile writes.
        this.columns = filters.columns(ox, oz, size);
    }

    /**
     * The sinks that filter what each tile writes, or null when there are no filters.
     */
    public static ChunkTiles.Sinks sinks(CompiledKit kit, Filters filters) {
        if (!filters.any()) return null;
        return new ChunkTiles.Sinks() {
            @Override
            public BlockSink of(int tile, BlockVolume content, int ox, int oy, int oz, BlockSink sink) {
                // A negative tile index gets no spot and no kept positions, so every block it
                // writes is filtered.
                if (tile < 0) return new FilteredSink(sink, filters, ox, oy, oz, kit.cellSize(), Set.of(), null);
                // spawn tiles keep their arrival spot unfiltered, and every tile its block entities
                Vec3i spot = kit.tile(tile).spawn() ? arrival(kit, tile, content, ox, oy, oz) : null;
                return new FilteredSink(
                        sink, filters, ox, oy, oz, kit.cellSize(), content.blockEntities().keySet(), spot);
            }

            @Override
            public boolean emptyAir(int y) {
                // Answers from the height bands of the filters that apply to air.
                return filters.onAir(y);
            }
        };
    }

    /**
     * Where a spawn tile's arrival spot is, in world coordinates, found over the tile's content
     * placed at the given origin. Markers, and everything outside the content, read as air.
     */
    static Vec3i arrival(CompiledKit kit, int tile, BlockVolume content, int ox, int oy, int oz) {
        // The content is treated as a cube whose side is its width.
        int size = content.width();
        TileSpots.StateAt states = (x, y, z) -> {
            // Translates world coordinates into the content's local frame.
            int lx = x - ox, ly = y - oy, lz = z - oz;
            if (lx < 0 || ly < 0 || lz < 0 || lx >= size || ly >= size || lz >= size) return "minecraft:air";
            String state = content.get(lx, ly, lz);
            return ChunkTiles.isMarker(state) ? "minecraft:air" : state;
        };
        // A tile without a spawn marker passes null as the marker.
        return TileSpots.find(size, TileGeometry.spawnMarker(kit.tile(tile)).orElse(null),
                new Vec3i(ox, oy, oz), states, TileSpots.TILE_CHECK);
    }

    @Override
    public void setBlock(int x, int y, int z, String state) {
        // the arrival spot with the blocks above and below it, and block entity positions, pass
        // through unfiltered; everything else goes through the filters
        boolean arrival = spot != null && x == spot.x() && z == spot.z() && y >= spot.y() - 1 && y <= spot.y() + 1;
        // The isEmpty check avoids building a Vec3i for every block of a tile that has no block
        // entities. The position is made tile-local so it matches holding.
        if (arrival || (!holding.isEmpty() && holding.contains(new Vec3i(x - ox, y - oy, z - oz)))) {
            // A Kept target is told before the block is written.
            if (to instanceof Kept kept) kept.keep(x, y, z);
            to.setBlock(x, y, z, state);
        } else {
            to.setBlock(x, y, z, filters.apply(state, x, y, z, columns));
        }
    }

    @Override
    public void setBlockEntity(int x, int y, int z, CompoundTag data) {
        to.setBlockEntity(x, y, z, data);
    }

    @Override
    public void wakeLiquid(int x, int y, int z) {
        to.wakeLiquid(x, y, z);
    }
}
