/*
 * Solves one square region of the map with a grid solver that covers the region plus a two-cell
 * margin on every side. Units already saved in the BorderStore within that window are pinned, or
 * excluded with their faces passed on to neighbours, so the new result has to agree with them.
 * After the solve, each unit of the region that is still unsaved is copied out and recorded in the
 * store as its full cells plus its four side faces. The store is the only state shared between
 * calls. The gated overload checks for a whole region before it takes the gate, and the solve
 * checks again once the gate is held.
 */
package com.ixvitia.minecraft.kowloon_core.world;

import com.ixvitia.minecraft.kowloon_core.model.Direction;
import com.ixvitia.minecraft.kowloon_core.model.Vec3i;
import com.ixvitia.minecraft.kowloon_core.solver.Borders;
import com.ixvitia.minecraft.kowloon_core.solver.ChunkTiles;
import com.ixvitia.minecraft.kowloon_core.solver.CompiledKit;
import com.ixvitia.minecraft.kowloon_core.solver.GridSolver;

import java.util.Random;

/**
 * The region solver. A region is a square of map cells, cut into units of the store's width.
 *
 * <p>A solve covers the region plus a margin on every side. Saved units within reach are held in
 * the grid, and every unit of the region not yet saved is recorded from the result.
 */
public final class TileRegions {

    /** Units recorded, void cells among them, and the solver's backtracks. */
    public record Solved(int units, int voids, int backtracks) {}

    /** Cells along one side of a region. */
    public static final int CELLS = 16;

    /** Border cells read on every side of a region. */
    public static final int MARGIN = 2;

    /**
     * Cached once so that hold can walk every direction without building a new array on each call.
     */
    private static final Direction[] DIRS = Direction.values();

    private TileRegions() {}

    /** The region a map cell lies in. */
    public static int regionOf(int cell) {
        // floorDiv rounds toward negative infinity, so cell -1 falls in region -1, not region 0,
        // and cells 0..15 fall in region 0.
        return Math.floorDiv(cell, CELLS);
    }

    /** The region a solved unit lies in. */
    public static int regionOfUnit(int unit, int width) {
        // unit * width is the unit's first map cell; for example, width 4 and unit 5 give cell 20,
        // which lies in region 1.
        return Math.floorDiv(unit * width, CELLS);
    }

    /**
     * Whether every unit of a region is already saved. Such a region is never solved again.
     */
    public static boolean whole(BorderStore store, int regionX, int regionZ) {
        int width = store.width();
        // Integer division gives the units along one side; width 4 gives 4, so the loops below
        // check a 4 by 4 block of units.
        int units = CELLS / width;
        for (int ux = regionX * units; ux < (regionX + 1) * units; ux++) {
            for (int uz = regionZ * units; uz < (regionZ + 1) * units; uz++) {
                // A null saved face set marks a unit as unsaved, and the loop returns false at the
                // first such unit.
                if (store.savedFaces(ux, uz) == null) return false;
            }
        }
        return true;
    }

    /** Solves a region while holding the gate for it. */
    public static Solved solve(CompiledKit kit, long seed, int minY, int maxY, int regionX, int regionZ, BorderStore store, ChunkGate gate) {
        return solve(kit, seed, minY, maxY, regionX, regionZ, store, gate, null);
    }

    /** Solves a region while holding the gate for it, running {@code whenSolved} before the gate is released if any unit was recorded. */
    public static Solved solve(CompiledKit kit, long seed, int minY, int maxY, int regionX, int regionZ, BorderStore store, ChunkGate gate, Runnable whenSolved) {
        // This check runs before the gate is acquired, so a region that is already whole never
        // waits on the gate. The inner solve checks again while the gate is held.
        if (whole(store, regionX, regionZ)) return new Solved(0, 0, 0);
        gate.acquire(regionX, regionZ);
        try {
            Solved solved = solve(kit, seed, minY, maxY, regionX, regionZ, store, 0);
            // This runs inside the try, so it finishes before the gate is released, and it is
            // skipped when no unit was recorded.
            if (solved.units() > 0 && whenSolved != null) whenSolved.run();
            return solved;
        } finally {
            // The gate is released in finally, so it is freed even when the solve or the callback
            // throws.
            gate.release(regionX, regionZ);
        }
    }

    /**
     * No gate is taken and no offset is applied.
     */
    public static Solved solve(CompiledKit kit, long seed, int minY, int maxY, int regionX, int regionZ, BorderStore store) {
        return solve(kit, seed, minY, maxY, regionX, regionZ, store, 0);
    }

    /**
     * Solves a region with its ranges shifted {@code east}.
     */
    public static Solved solve(CompiledKit kit, long seed, int minY, int maxY, int regionX, int regionZ, BorderStore store, int east) {
        // The south offset is zero, and biome sampling does not move with the eastward shift.
        return solve(kit, seed, minY, maxY, regionX, regionZ, store, new Moved(east, 0, false));
    }

    /** Offsets applied to range positions, and whether biome positions shift with them. */
    public record Moved(int east, int south, boolean biomes) {
        /** No offset. */
        public static final Moved NOWHERE = new Moved(0, 0, false);
    }

    /**
     * Solves the units of a region not yet saved, holding saved units within the margin.
     */
    public static Solved solve(CompiledKit kit, long seed, int minY, int maxY, int regionX, int regionZ, BorderStore store, Moved moved) {
        int east = moved.east();
        int size = kit.cellSize();
        // Integer division drops any partial layer; for example, minY -64, maxY 319 and cell size
        // 8 give 384 / 8 = 48 layers.
        int layers = (maxY - minY + 1) / size;
        int width = store.width();
        int units = CELLS / width;
        // An empty kit, no whole layer, or a fully saved region returns zero counts without
        // building a grid.
        if (kit.size() == 0 || layers <= 0 || whole(store, regionX, regionZ)) return new Solved(0, 0, 0);

        // The grid is 20 cells across; for regionX 1, minCellX is 14, so grid x 0..19 covers map
        // cells 14..33.
        int across = CELLS + 2 * MARGIN;
        int minCellX = regionX * CELLS - MARGIN;
        int minCellZ = regionZ * CELLS - MARGIN;
        // The random source is seeded from the world seed mixed with the region coordinates, and
        // the budget scales with across * across * layers cells.
        GridSolver grid = new GridSolver(kit, new Random(Seeds.mix(seed, regionX, regionZ)), across, layers, across)
                .withBudget(GridSolver.budgetFor(across * across * layers));
        // ground is a bit set packed into longs, and the bottom layer is restricted only when at
        // least one bit is set.
        if (any(kit.ground())) {
            for (int x = 0; x < across; x++)
                for (int z = 0; z < across; z++) grid.restrict(grid.index(x, 0, z), kit.ground());
        }
        // The ceiling set is applied to the top layer, layers - 1, under the same rule.
        if (any(kit.ceiling())) {
            for (int x = 0; x < across; x++)
                for (int z = 0; z < across; z++)
                    grid.restrict(grid.index(x, layers - 1, z), kit.ceiling());
        }
        ChunkTiles.Biomes biomes = null;
        if (kit.weightedByBiome() && kit.kit().biomes().any()) {
            BiomeRegions regions = new BiomeRegions(kit.kit().biomes(), seed);
            // Positions arrive as doubles and are floored to block coordinates before the biome
            // name is looked up.
            biomes = (px, py, pz) -> regions.biome((int) Math.floor(px), (int) Math.floor(py), (int) Math.floor(pz)).name();
        }
        // Range positions are in blocks (cell * size) and always carry the east and south offsets.
        // The biome origin carries them only when moved.biomes() is true, so ranges can shift
        // while biome sampling stays in place.
        if (kit.ranged() || biomes != null)
            ChunkTiles.restrictToRanges(grid, kit, across, across, layers, (double) minCellX * size + east, minY, (double) minCellZ * size + moved.south(), biomes, (double) minCellX * size + (moved.biomes() ? east : 0), (double) minCellZ * size + (moved.biomes() ? moved.south() : 0));

        // These are the units that overlap the margin window; with width 4 and minCellX 14, the
        // units run from 3 to floorDiv(33, 4) = 8.
        int firstUnitX = Math.floorDiv(minCellX, width);
        int firstUnitZ = Math.floorDiv(minCellZ, width);
        int lastUnitX = Math.floorDiv(minCellX + across - 1, width);
        int lastUnitZ = Math.floorDiv(minCellZ + across - 1, width);
        for (int ux = firstUnitX; ux <= lastUnitX; ux++) {
            for (int uz = firstUnitZ; uz <= lastUnitZ; uz++) {
                Borders faces = store.savedFaces(ux, uz);
                // Unsaved units are left for the solver to choose freely.
                if (faces == null) continue;
                // When no cells are stored, only the face cells are known: onFace supplies them
                // and returns -1 for the interior.
                int[] cells = store.savedCells(ux, uz);
                for (int x = 0; x < width; x++) {
                    for (int z = 0; z < width; z++) {
                        int gx = ux * width + x - minCellX;
                        int gz = uz * width + z - minCellZ;
                        // Units on the window edge are only partly inside; unit 3 covers cells
                        // 12..15, so cells 12 and 13 (gx -2 and -1) are skipped.
                        if (gx < 0 || gx >= across || gz < 0 || gz >= across) continue;
                        for (int layer = 0; layer < layers; layer++) {
                            // Cells are laid out as (layer * width + z) * width + x, the same
                            // order in which they are written when recorded below.
                            hold(kit, grid, store, gx, layer, gz, cells != null ? cells[(layer * width + z) * width + x] : onFace(faces, width, x, layer, z));
                        }
                    }
                }
            }
        }
        GridSolver.Result result = grid.solve();
        int recorded = 0;
        int voids = 0;
        // Only the region's own units are recorded; margin cells are solved only to keep the edges
        // consistent and are then dropped.
        for (int ux = regionX * units; ux < (regionX + 1) * units; ux++) {
            for (int uz = regionZ * units; uz < (regionZ + 1) * units; uz++) {
                // Units saved before this solve are kept and never overwritten.
                if (store.savedFaces(ux, uz) != null) continue;
                int[] cells = new int[layers * width * width];
                for (int layer = 0; layer < layers; layer++) {
                    for (int z = 0; z < width; z++) {
                        for (int x = 0; x < width; x++) {
                            // The map cell is shifted into grid space; for example, regionX 1,
                            // width 4, ux 4 and x 0 give 16 - 14 = gx 2, the first cell inside the
                            // margin.
                            int tile = result.chosen()[grid.index(ux * width + x - minCellX, layer, uz * width + z - minCellZ)];
                            cells[(layer * width + z) * width + x] = tile;
                            // A negative chosen tile counts as a void cell, and it is still stored
                            // as-is.
                            if (tile < 0) voids++;
                        }
                    }
                }
                store.record(ux, uz, faces(cells, layers, width), cells);
                recorded++;
            }
        }
        return new Solved(recorded, voids, result.backtracks());
    }

    private static boolean any(long[] tiles) {
        // A set counts as non-empty as soon as any 64-bit word is nonzero.
        for (long word : tiles) if (word != 0) return true;
        return false;
    }

    /** Holds a saved cell to its tile, or excludes it; a retired cell also restricts its neighbours by its stored faces. */
    private static void hold(CompiledKit kit, GridSolver grid, BorderStore store, int x, int layer, int z, int tile) {
        // A non-negative tile is held; a negative one is excluded from the grid.
        int cell = grid.index(x, layer, z);
        if (tile >= 0) {
            grid.hold(cell, tile);
            return;
        }
        grid.exclude(cell);
        // Only retired markers go on to constrain neighbours; any other negative value just stays
        // excluded.
        if (!BorderStore.retired(tile)) return;
        for (Direction dir : DIRS) {
            Vec3i step = dir.offset();
            int nx = x + step.x();
            int ny = layer + step.y();
            int nz = z + step.z();
            // Neighbours outside the grid are skipped, using extents recovered from the grid
            // itself.
            if (nx < 0 || nx >= across(grid) || nz < 0 || nz >= across(grid) || ny < 0 || ny >= layers(grid)) continue;
            grid.restrictByFace(grid.index(nx, ny, nz), dir, store.face(tile, dir));
        }
    }

    private static int across(GridSolver grid) {
        // The x coordinate of the last cell index, plus one, gives the grid's x extent.
        return grid.x(grid.cells() - 1) + 1;
    }

    private static int layers(GridSolver grid) {
        // The y extent, meaning the number of layers, is read the same way.
        return grid.y(grid.cells() - 1) + 1;
    }

    /** The solved kind of a cell lying on a saved face of a unit, or -1 inside it. */
    private static int onFace(Borders faces, int width, int x, int layer, int z) {
        // North and south are checked first, so corner cells take their value from those faces.
        // Face arrays are indexed as layer * width plus the position along the face.
        if (z == 0) return faces.north()[layer * width + x];
        if (z == width - 1) return faces.south()[layer * width + x];
        if (x == 0) return faces.west()[layer * width + z];
        if (x == width - 1) return faces.east()[layer * width + z];
        return -1;
    }

    /** The four side faces of a unit's solved cells. */
    private static Borders faces(int[] cells, int layers, int width) {
        // Each face holds one row of width cells for every layer.
        int[] north = new int[layers * width];
        int[] south = new int[layers * width];
        int[] west = new int[layers * width];
        int[] east = new int[layers * width];
        int last = width - 1;
        for (int layer = 0; layer < layers; layer++) {
            for (int i = 0; i < width; i++) {
                int at = layer * width + i;
                // North is the z = 0 row, south is z = width - 1, west is the x = 0 column and
                // east is x = width - 1.
                north[at] = cells[(layer * width + 0) * width + i];
                south[at] = cells[(layer * width + last) * width + i];
                west[at] = cells[(layer * width + i) * width + 0];
                east[at] = cells[(layer * width + i) * width + last];
            }
        }
        return new Borders(north, south, west, east);
    }
}
