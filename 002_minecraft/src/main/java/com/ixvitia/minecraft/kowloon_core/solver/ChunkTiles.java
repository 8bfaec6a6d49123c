/*
 * Fills one chunk with tiles. solver() builds a GridSolver of n by layers by n cells, narrows the
 * bottom and top layers to the kit's ground and ceiling masks, applies range and biome masks and
 * weights, and restricts edge cells by the neighbours' Borders. collapse solves and places each
 * chosen cell, solve only solves, and both return the chosen cells and this chunk's own edge
 * tiles. The build methods place tiles already chosen, whole or clipped to one 16-block chunk,
 * through optional Sinks that may wrap the sink and write air into empty cells. The with methods
 * set fields that later solves and builds read.
 */
package com.ixvitia.minecraft.kowloon_core.solver;

import com.ixvitia.minecraft.kowloon_core.model.BlockVolume;
import com.ixvitia.minecraft.kowloon_core.model.Connector;
import com.ixvitia.minecraft.kowloon_core.model.Direction;
import com.ixvitia.minecraft.kowloon_core.model.SeaLevel;
import com.ixvitia.minecraft.kowloon_core.model.Vec3i;
import com.ixvitia.minecraft.kowloon_core.nbt.CompoundTag;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Solves one chunk of tiles with a {@link GridSolver} over whole columns, seeded from the
 * kit's ground, ceiling and ranged limits and from the borders of its neighbours, and
 * places the result.
 */
public final class ChunkTiles {

    public static final int DEFAULT_BUDGET = 64;

    private final CompiledKit kit;
    private final Random random;
    private final int minX;
    private final int minY;
    private final int minZ;
    private final int layers;
    private final int size;
    /** Cells per chunk along x and z. */
    private final int n;
    private Borders borders;
    private OutsideFaces outside;
    private Contents contents;
    private Biomes biomes;
    private Sinks sinks;
    /**
     * Added only to the x at which distance is measured; placement and biome sampling keep minX.
     */
    private int east;
    private int budget = DEFAULT_BUDGET;

    public interface Contents { BlockVolume of(int turn, int cellX, int cellY, int cellZ); }

    /** Wraps the sink a cell is placed through, and says which heights are written as air
     *  where a cell is empty. */
    public interface Sinks { BlockSink of(int turn, BlockVolume content, int cellX, int cellY, int cellZ, BlockSink inner); boolean emptyAir(int worldY); }

    /**
     * Does nothing without Sinks. Otherwise it writes air only at world heights that emptyAir
     * accepts, through a sink wrapped once, lazily, with turn -1 and no content. minX and minZ
     * here are a chunk origin and shadow the fields; whole ignores them and fills every column.
     */
    private void emptyCell(int cellX, int cellY, int cellZ, int minX, int minZ, boolean whole, BlockSink builds) {
        if (sinks == null) return;
        BlockSink out = null;
        for (int y = 0; y < size; y++) if (sinks.emptyAir(cellY + y)) {
            if (out == null) out = sinks.of(-1, null, cellX, cellY, cellZ, builds);
            for (int x = whole ? 0 : Math.max(0, minX - cellX); x < (whole ? size : Math.min(size, minX + 16 - cellX)); x++)
                for (int z = whole ? 0 : Math.max(0, minZ - cellZ); z < (whole ? size : Math.min(size, minZ + 16 - cellZ)); z++)
                    out.setBlock(cellX + x, cellY + y, cellZ + z, "minecraft:air");
        }
    }

    /** Shifts the x the distance limits are measured at by this many blocks. */
    public ChunkTiles withOffset(int east) { this.east = east; return this; }

    /** Passed on to {@link GridSolver#withBudget}. */
    public ChunkTiles withBudget(int budget) { this.budget = budget; return this; }

    /** Where each tile's content comes from; the kit's own content when unset. */
    public ChunkTiles withContents(Contents contents) { this.contents = contents; return this; }

    /** Where biomes are sampled for biome-weighted kits. */
    public ChunkTiles withBiomes(Biomes biomes) { this.biomes = biomes; return this; }

    public ChunkTiles(CompiledKit kit, Random random, int minX, int minY, int minZ, int maxY) {
        this.kit = kit;
        this.random = random;
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        // n below follows from this: size 4 gives 4 cells per axis, while size 5 gives 3, covering
        // 15 of the chunk's 16 blocks.
        this.size = kit.cellSize();
        // A cell wider than a chunk still gets one column.
        this.n = size > 16 ? 1 : 16 / size;
        // maxY is inclusive and only whole cells count, so a partial top cell is dropped; the
        // result is 0 or negative when maxY is under minY.
        this.layers = (maxY - minY + 1) / size;
        // Default borders are all -1 and sized to n, so solver() can read them without checks;
        // Math.max keeps the array length from going negative.
        this.borders = Borders.none(Math.max(layers, 0), n);
    }

    /** What every neighbour of this chunk hands over, as kept from solving them. */
    public ChunkTiles withBorders(Borders borders) { this.borders = borders; return this; }

    /** The borders, plus how negative border entries other than {@code -1} become faces. */
    public ChunkTiles withBorders(Borders borders, OutsideFaces outside) { this.borders = borders; this.outside = outside; return this; }

    /** Sinks every cell is placed through when building. */
    public ChunkTiles withSinks(Sinks sinks) { this.sinks = sinks; return this; }

    /** The sink a cell is placed through: {@code inner} itself unless {@link Sinks} are set. */
    private BlockSink through(int turn, BlockVolume content, int cellX, int cellY, int cellZ, BlockSink inner) {
        return sinks == null ? inner : sinks.of(turn, content, cellX, cellY, cellZ, inner);
    }

    @FunctionalInterface
    public interface Biomes {
        String at(double blockX, double blockY, double blockZ);
    }

    /**
     * Restricts each cell of {@code grid} to the tiles the kit's height and distance limits
     * allow there, and weights them by those limits where they fade.
     */
    public static void restrictToRanges(GridSolver grid, CompiledKit kit, int nx, int nz, int layers, double minX, int minY, double minZ) {
        restrictToRanges(grid, kit, nx, nz, layers, minX, minY, minZ, null, minX, minZ);
    }

    /** As above, and with {@code biomes} sampled at each cell's centre from
     *  {@code blockX, blockZ} for a kit weighted by biome. */
    public static void restrictToRanges(GridSolver grid, CompiledKit kit, int nx, int nz, int layers, double minX, int minY, double minZ,
                                        Biomes biomes, double blockX, double blockZ) {
        int size = kit.cellSize();
        // The layer the world's sea level falls in; each cell's height is its layer less this.
        int zero = SeaLevel.layer(minY, layers * size, size, kit.seaLevel());
        int words = kit.words();
        // Distance is measured at the centre of each column.
        double[] distance = new double[nx * nz];
        // One distance per column, measured from the vertical axis through world x = 0, z = 0, so
        // every layer of a column shares it. For example, size 4 at minX 0, minZ 0 puts column
        // (0,0)'s centre at (2, 2), about 2.83 away.
        for (int gz = 0; gz < nz; gz++) for (int gx = 0; gx < nx; gx++)
            distance[gz * nx + gx] = Math.hypot(minX + gx * size + size / 2.0, minZ + gz * size + size / 2.0);
        String[] biome = null;
        if (biomes != null && kit.weightedByBiome()) {
            // Sampled once, at the centre of each cell.
            biome = new String[layers * nx * nz];
            for (int layer = 0; layer < layers; layer++)
                for (int gz = 0; gz < nz; gz++) for (int gx = 0; gx < nx; gx++)
                    biome[(layer * nz + gz) * nx + gx] = biomes.at(blockX + gx * size + size / 2.0, minY + layer * size + size / 2.0, blockZ + gz * size + size / 2.0);
        }
        // Set once any tile in any cell gets a multiplier strictly between 0 and 1; only then do
        // ranges need cell weights.
        boolean fading = false;

        boolean ranged = kit.ranged();
        // Leaving tiles out by biome needs sampled biomes, so with no Biomes source no tile is
        // left out.
        boolean leavingOut = biome != null && kit.leavesOut();
        // Only worth the mask work when there is something to keep out.
        if (ranged || leavingOut) {
            long[] mask = new long[words];
            for (int layer = 0; layer < layers; layer++) {
                for (int gz = 0; gz < nz; gz++) {
                    for (int gx = 0; gx < nx; gx++) {
                        String here = leavingOut ? biome[(layer * nz + gz) * nx + gx] : null;
                        // One mask serves every cell and is cleared first; tile t sets bit t & 63
                        // of word t >>> 6, so tile 70 sets bit 6 of word 1.
                        Arrays.fill(mask, 0);
                        for (int t = 0; t < kit.size(); t++) {
                            if (leavingOut && kit.leftOutOf(t, here)) continue;
                            // A multiplier of 0 rules the tile out; one between 0 and 1 only
                            // weights it down below.
                            double m = ranged ? kit.multiplier(t, layer - zero, distance[gz * nx + gx]) : 1.0;
                            // Without ranges m is 1, so each tile not left out by biome stays
                            // allowed.
                            if (m > 0) mask[t >>> 6] |= 1L << (t & 63);
                            fading |= m > 0 && m < 1;
                        }
                        grid.restrict(grid.index(gx, layer, gz), mask);
                    }
                }
            }
        }
        // Weights are only needed where a limit fades or biomes weigh tiles.
        if (!fading && biome == null) return;
        // A final copy, since the anonymous class below may capture only effectively final locals
        // and biome is reassigned above.
        String[] in = biome;
        grid.withCellWeights(new GridSolver.CellWeights() {
            @Override public double multiplier(int cell, int tile) {
                // Recomputed on each call from the cell's layer and column, by the same formula as
                // the masks above.
                return ranged ? kit.multiplier(tile, grid.y(cell) - zero, distance[grid.z(cell) * nx + grid.x(cell)]) : 1;
            }
            @Override public double weight(int cell, int tile, double usual) {
                // With biomes, the kit's biome weight replaces the usual weight instead of scaling
                // it; the range multiplier then scales whichever weight is used.
                double weight = in == null ? usual : kit.weightIn(tile, in[(grid.y(cell) * nz + grid.z(cell)) * nx + grid.x(cell)]);
                return weight * multiplier(cell, tile);
            }
        });
    }

    /** Restricts a border cell by its neighbour: a tile, or an outside face for other
     *  negatives than {@code -1} when {@link OutsideFaces} are set. */
    private void restrictBy(GridSolver grid, int cell, Direction toCell, int neighbor) {
        // Only negatives other than -1 become outside faces, and only with OutsideFaces set; every
        // other value, -1 included, goes to the grid's tile restriction as it is.
        if (neighbor < 0 && neighbor != -1 && outside != null) grid.restrictByFace(cell, toCell, outside.face(neighbor, toCell));
        else grid.restrictBy(cell, toCell, neighbor);
    }

    /** The connector facing a border cell for a negative border entry. */
    @FunctionalInterface
    public interface OutsideFaces { Connector face(int axis, Direction side); }

    /** The tiles a solved chunk shows on each of its four borders. */
    private Borders faces(GridSolver grid, int[] chosen) {
        // North is row z = 0 and south is z = n - 1, walked along x; west is column x = 0 and east
        // is x = n - 1, walked along z. Entries sit at layer * n + i, the layout solver() reads
        // neighbours' borders in.
        int[] north = Borders.empty(layers, n), south = Borders.empty(layers, n);
        int[] west = Borders.empty(layers, n), east = Borders.empty(layers, n);
        int last = n - 1;
        for (int layer = 0; layer < layers; layer++)
            for (int i = 0; i < n; i++) {
                int at = layer * n + i;
                north[at] = chosen[grid.index(i, layer, 0)];
                south[at] = chosen[grid.index(i, layer, last)];
                west[at] = chosen[grid.index(0, layer, i)];
                east[at] = chosen[grid.index(last, layer, i)];
            }
        return new Borders(north, south, west, east);
    }

    /**
     * cells is laid out by (layer * n + z) * n + x; voids, backtracks and decisions come from the
     * grid solve itself.
     */
    public record Result(Borders faces, int[] cells, List<Vec3i> voids, int backtracks, int decisions) {}

    /** Solves the chunk and places every chosen cell whole. */
    public Result collapse(BlockSink sink) {
        Solved solved = solved();
        // An empty kit or no layers places nothing and yields an all -1 result of the same shape.
        if (solved == null) return empty();
        int[] chosen = solved.result().chosen();
        for (int c = 0; c < chosen.length; c++) {
            // Cells the solver left unchosen are skipped, not written as air as build does.
            if (chosen[c] < 0) continue;
            GridSolver grid = solved.grid();
            int x = minX + grid.x(c) * size, y = minY + grid.y(c) * size, z = minZ + grid.z(c) * size;
            // Places straight into sink, without wrapping it in Sinks as build does.
            place(content(chosen[c], x, y, z), size, x, y, z, sink);
        }
        return result(solved);
    }

    /** The same solve as {@link #collapse}, placing nothing. */
    public Result solve() {
        Solved solved = solved();
        return solved == null ? empty() : result(solved);
    }

    /**
     * Builds one chunk's share of a column of tiles, one per layer, standing at this
     * solver's origin; negative entries are empty cells.
     */
    public void build(int[] column, int chunkX, int chunkZ, BlockSink sink) {
        // Shifting by 4 turns chunk coordinates into block coordinates, so chunkX -1 gives originX
        // -16. Every layer stands at this solver's minX and minZ, clipped to that chunk.
        int originX = chunkX << 4, originZ = chunkZ << 4;
        for (int layer = 0; layer < column.length; layer++) {
            int y = minY + layer * size;
            if (column[layer] < 0) emptyCell(minX, y, minZ, originX, originZ, false, sink);
            else { BlockVolume content = content(column[layer], minX, y, minZ);
                placePart(content, size, minX, y, minZ, originX, originZ, through(column[layer], content, minX, y, minZ, sink)); }
        }
    }

    /**
     * Builds every cell of a solved chunk whole, laid out as {@link Result#cells}; negative
     * entries are empty cells.
     */
    public void build(int[] cells, BlockSink sink) {
        for (int layer = 0; layer < layers; layer++)
            for (int z = 0; z < n; z++)
                for (int x = 0; x < n; x++) {
                    // Reads the layout Result.cells uses, so a result's cells can be rebuilt here.
                    int tile = cells[(layer * n + z) * n + x];
                    int cellX = minX + x * size, cellY = minY + layer * size, cellZ = minZ + z * size;
                    // whole is true, so the 0, 0 origin passed here is unused.
                    if (tile < 0) emptyCell(cellX, cellY, cellZ, 0, 0, true, sink);
                    else { BlockVolume content = content(tile, cellX, cellY, cellZ);
                        place(content, size, cellX, cellY, cellZ, through(tile, content, cellX, cellY, cellZ, sink)); }
                }
    }

    private record Solved(GridSolver grid, GridSolver.Result result) {}

    /** {@code null} when the kit is empty or there are no layers. */
    private Solved solved() {
        if (kit.size() == 0 || layers <= 0) return null;
        GridSolver grid = solver();
        return new Solved(grid, grid.solve());
    }

    private Result empty() {
        // No tiles, but the same cell grid again.
        int[] none = new int[Math.max(layers, 0) * n * n];
        Arrays.fill(none, -1);
        return new Result(Borders.none(Math.max(layers, 0), n), none, List.of(), 0, 0);
    }

    private Result result(Solved s) {
        return new Result(faces(s.grid(), s.result().chosen()), cells(s.grid(), s.result().chosen()), s.result().voids(), s.result().backtracks(), s.result().decisions());
    }

    private BlockVolume content(int turn, int cellX, int cellY, int cellZ) {
        return contents == null ? kit.tile(turn).content() : contents.of(turn, cellX, cellY, cellZ);
    }

    /** The grid for this chunk, restricted by ground, ceiling, ranges and borders. */
    private GridSolver solver() {
        // Grid axes are n along x, layers along y and n along z, matching the index(x, layer, z)
        // calls below.
        GridSolver grid = new GridSolver(kit, random, n, layers, n)
                .withBudget(budget);
        // Ground narrows layer 0 and ceiling narrows the top layer; with one layer both narrow the
        // same cells, and an empty mask leaves them as they are.
        restrictLayer(grid, 0, kit.ground());
        restrictLayer(grid, layers - 1, kit.ceiling());
        // Skips the call entirely when neither ranges nor biome weights apply.
        if (kit.ranged() || (biomes != null && kit.weightedByBiome())) restrictToRanges(grid);
        int last = n - 1;
        for (int layer = 0; layer < layers; layer++)
            for (int i = 0; i < n; i++) {
                int at = layer * n + i;
                // toCell is the way from the neighbour into the cell: the chunk's north neighbour
                // reaches a z = 0 cell going SOUTH, and its west neighbour reaches an x = 0 cell
                // going EAST.
                restrictBy(grid, grid.index(i, layer, 0), Direction.SOUTH, borders.north()[at]);
                restrictBy(grid, grid.index(i, layer, last), Direction.NORTH, borders.south()[at]);
                restrictBy(grid, grid.index(0, layer, i), Direction.EAST, borders.west()[at]);
                restrictBy(grid, grid.index(last, layer, i), Direction.WEST, borders.east()[at]);
            }
        return grid;
    }

    private void restrictToRanges(GridSolver grid) {
        // Distance is measured at minX + east, while biomes are still sampled from the unshifted
        // minX and minZ.
        restrictToRanges(grid, kit, n, n, layers, (double) minX + east, minY, minZ, biomes, minX, minZ);
    }

    /** Restricts every cell of one layer to {@code tiles}, unless that mask is empty. */
    private void restrictLayer(GridSolver grid, int layer, long[] tiles) {
        if (Arrays.stream(tiles).allMatch(word -> word == 0)) return;
        for (int gx = 0; gx < n; gx++) for (int gz = 0; gz < n; gz++)
            grid.restrict(grid.index(gx, layer, gz), tiles);
    }

    /**
     * Whether a block state is a structure block or structure void marker, which is placed
     * as air and keeps no block entity.
     */
    public static boolean isMarker(String state) {
        // A prefix match, so any block state properties after the name still count.
        return state.startsWith("minecraft:structure_block") || state.startsWith("minecraft:structure_void");
    }

    /** Places a whole cell's blocks, then its block entities. */
    static void place(BlockVolume content, int size, int cellX, int cellY, int cellZ, BlockSink sink) {
        // Blocks go first, then block entities; entities standing on a marker are skipped to match
        // the air written there.
        for (int x = 0; x < size; x++)
            for (int y = 0; y < size; y++)
                for (int z = 0; z < size; z++) {
                    String state = content.get(x, y, z);
                    sink.setBlock(cellX + x, cellY + y, cellZ + z, isMarker(state) ? "minecraft:air" : state);
                }
        for (Map.Entry<Vec3i, CompoundTag> e : content.blockEntities().entrySet()) {
            Vec3i p = e.getKey();
            if (isMarker(content.get(p))) continue;
            sink.setBlockEntity(cellX + p.x(), cellY + p.y(), cellZ + p.z(), e.getValue().copy());
        }
    }

    /** Only the share of a cell that lies in the chunk starting at {@code minX, minZ}. */
    private static void placePart(BlockVolume content, int size, int cellX, int cellY, int cellZ, int minX, int minZ, BlockSink sink) {
        // Clipped to the chunk: with cellX 12, size 8 and chunk minX 16, x runs from 4 to 7, which
        // are world blocks 16 to 19.
        for (int x = Math.max(0, minX - cellX); x < Math.min(size, minX + 16 - cellX); x++)
            for (int y = 0; y < size; y++)
                for (int z = Math.max(0, minZ - cellZ); z < Math.min(size, minZ + 16 - cellZ); z++) {
                    String state = content.get(x, y, z);
                    sink.setBlock(cellX + x, cellY + y, cellZ + z, isMarker(state) ? "minecraft:air" : state);
                }
        // Block entities outside the chunk are left to the chunk they stand in.
        for (Map.Entry<Vec3i, CompoundTag> e : content.blockEntities().entrySet()) {
            Vec3i p = e.getKey();
            int x = cellX + p.x(), z = cellZ + p.z();
            // Tested against the half-open range from minX to minX + 16, the same columns the
            // loops above write.
            if (x < minX || x >= minX + 16 || z < minZ || z >= minZ + 16) continue;
            if (isMarker(content.get(p))) continue;
            sink.setBlockEntity(x, cellY + p.y(), z, e.getValue().copy());
        }
    }

    /** The solve as cells, {@code -1} where nothing stands, laid out by
     *  {@code (layer * n + z) * n + x}. */
    private int[] cells(GridSolver grid, int[] chosen) {
        // Fixes a layout independent of GridSolver's own index order, shared with build(int[],
        // BlockSink).
        int[] cells = new int[layers * n * n];
        for (int layer = 0; layer < layers; layer++)
            for (int z = 0; z < n; z++)
                for (int x = 0; x < n; x++)
                    cells[(layer * n + z) * n + x] = chosen[grid.index(x, layer, z)];
        return cells;
    }

}
