/*
 * Keeps a kit's block-variant matrix as signs and blocks in the world and turns it back into
 * KitVariants. Signs carry the data in their persistent data containers: row signs hold a block
 * id, and column signs hold the column index plus a weight, except on the free level. Cells are
 * read by their block type alone. read walks rows and columns until the first untagged position,
 * while lay clears any flat or upright copy and lays the matrix anew, with rows drawn from the
 * tiles' block counts. The Places views let one reader serve both the upright stand and the flat
 * copy, and parseWeight and setWeight edit the weights on the standing signs.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.BlockStates;
import com.ixvitia.minecraft.kowloon_core.model.BlockVolume;
import com.ixvitia.minecraft.kowloon_core.model.KitVariants;
import com.ixvitia.minecraft.kowloon_core.model.Tile;
import com.ixvitia.minecraft.kowloon_core.model.TileSettings;
import com.ixvitia.minecraft.kowloon_core.model.Vec3i;
import com.ixvitia.minecraft.kowloon_core.solver.ChunkTiles;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * The Variants row's block-variant matrix, laid in the world: one station per block id with
 * a row sign, one level per column with a weighted column sign, and a cell per row and level
 * holding the replacement block. A flat copy on the drawing floor is read when the upright
 * stand is missing.
 */
final class KitVariantMatrix {
    /**
     * Tag on a row sign holding the row's full block id, such as minecraft:stone; read stops at
     * the first row sign without it.
     */
    static final NamespacedKey ROW = NamespacedKey.fromString("kowloonmaker:matrix_row");

    /**
     * Tag on every column sign, the free level's included, holding its column index; this tag on
     * the column 0 sign is what marks a stand as present.
     */
    static final NamespacedKey COLUMN = NamespacedKey.fromString("kowloonmaker:matrix_column");

    /**
     * Tag holding a column's weight; the free-level sign lacks it, and that is where weights()
     * stops.
     */
    static final NamespacedKey WEIGHT = NamespacedKey.fromString("kowloonmaker:matrix_weight");

    private static final MakerPanels.Row ROW_OF_STATIONS = MakerPanels.Row.VARIANTS;

    /**
     * The cells stand at this z, while the column signs stand one block further, at ROW_Z + 1, on
     * a backing block at ROW_Z.
     */
    static final int ROW_Z = ROW_OF_STATIONS.z();

    /** Plot of the weights sign; the row stations follow it. */
    private static final int WEIGHTS_PLOT = 1;

    /** The y of the as-built level; each further column adds two. */
    static final int LEVEL = 2;

    /** Block placed behind each column sign. */
    private static final Material BACKING = MakerPanels.BASE;

    /** Characters per sign line when a row's name is wrapped. */
    private static final int LINE = 15;

    private KitVariantMatrix() {}

    /**
     * Row ids in sign order plus the matrix; the rows are kept because clear needs the old row
     * count.
     */
    record Read(List<String> rows, KitVariants variants) {}

    /** Where the matrix's signs and cells stand: the {@link #UPRIGHT} stand or the
     *  {@link #FLAT} copy on the drawing floor. */
    private interface Places {

        Block rowSign(World world, int row);

        Block columnSign(World world, int column);

        Block cell(World world, int column, int row);
    }

    /** The main Variants plot. */
    private static final Places UPRIGHT = new Places() {
        @Override
        public Block rowSign(World world, int row) {
            return KitVariantMatrix.rowSign(world, row);
        }

        @Override
        public Block columnSign(World world, int column) {
            return KitVariantMatrix.columnSign(world, column);
        }

        @Override
        public Block cell(World world, int column, int row) {
            return KitVariantMatrix.cell(world, column, row);
        }
    };

    /** The flat copy on the drawing floor: rows run in +Z from the first row, columns in -X
     *  from the as-built column, row signs one block east of it and column signs one block
     *  north of the first row. */
    private static final Places FLAT = new Places() {
        // Signs, cells and the blocks cleared beside them all share this single y on the drawing
        // floor.
        private static final int Y = 1;

        private static final int FIRST_ROW_Z = 32;

        private static final int AS_BUILT_X = -3;

        @Override
        public Block rowSign(World world, int row) {
            return world.getBlockAt(AS_BUILT_X + 1, Y, FIRST_ROW_Z + row);
        }

        @Override
        public Block columnSign(World world, int column) {
            return world.getBlockAt(AS_BUILT_X - column, Y, FIRST_ROW_Z - 1);
        }

        @Override
        public Block cell(World world, int column, int row) {
            // Example: column 2, row 3 is at (-5, 1, 35); column 0, at x = -3, holds the as-built
            // block.
            return world.getBlockAt(AS_BUILT_X - column, Y, FIRST_ROW_Z + row);
        }
    };

    /** Whether the places hold the as-built column's sign. */
    private static boolean stands(World world, Places places) {
        // Presence is judged by the column 0 sign's COLUMN tag alone; rows and other columns are
        // not checked.
        return KitVariantMatrix.columnOf(places.columnSign(world, 0)).isPresent();
    }

    /** Whether the flat copy stands on the drawing floor. */
    static boolean hasFlat(World world) {
        return stands(world, FLAT);
    }

    /** Reads the matrix from the upright stand, or from the flat copy when only that
     *  stands. */
    static Read read(World world) {
        // The upright stand wins whenever it stands, even when a flat copy also stands. With
        // neither, the upright places are read and give no rows, base 1.0 and no columns.
        Places places = !stands(world, UPRIGHT) && stands(world, FLAT) ? FLAT : UPRIGHT;
        return read(world, places);
    }

    private static Read read(World world, Places places) {
        List<String> rows = new ArrayList<>();
        // Row signs are read in order up to the first position without a ROW tag, so a gap ends
        // the list.
        for (int r = 0; ; r++) {
            Optional<String> row = KitVariantMatrix.rowOf(places.rowSign(world, r));
            if (row.isEmpty()) break;
            rows.add(row.get());
        }
        // A missing weight on the as-built sign falls back to 1.0.
        double base = KitVariantMatrix.weightOf(places.columnSign(world, 0)).orElse(1.0);
        List<KitVariants.Column> columns = new ArrayList<>();
        // Reading goes on while a level has a weight or any cell, so blocks placed at the free
        // level become a new column with weight 1.0.
        for (int c = 1; ; c++) {
            Optional<Double> weight = KitVariantMatrix.weightOf(places.columnSign(world, c));
            Map<String, String> cells = KitVariantMatrix.cells(world, places, rows, c);
            if (weight.isEmpty() && cells.isEmpty()) break;
            // The state-replacement map is left empty here; expand in KitVariantStates is what
            // builds one.
            columns.add(new KitVariants.Column(weight.orElse(1.0), cells, Map.of()));
        }
        // Trailing columns without any cell are dropped.
        while (!columns.isEmpty() && columns.getLast().blocks().isEmpty()) {
            columns.removeLast();
        }
        return new Read(rows, new KitVariants(base, columns));
    }

    /** Lays the standing matrix again, with rows for the given tiles. */
    static Laid rebuild(World world, List<Tile> tiles) {
        // The saved read is both what gets cleared and what gets laid, so cells placed by hand,
        // including at the free level, carry into the new stand.
        Read saved = read(world);
        return lay(world, saved, saved.variants(), tiles);
    }

    /** Lays the given matrix in place of the one standing. */
    static Laid replace(World world, KitVariants matrix, List<Tile> tiles) {
        // The standing matrix is read only so its signs and cells can be cleared.
        return lay(world, read(world), matrix, tiles);
    }

    record Laid(int rows, int columns) {}

    /**
     * Both old stands are cleared before anything is laid, so a flat copy never outlives a lay and
     * a smaller matrix leaves no stale signs or cells behind.
     */
    private static Laid lay(World world, Read old, KitVariants matrix, List<Tile> tiles) {
        clearFlat(world);
        clear(world, old);
        List<Row> rows = rows(tiles, matrix);
        int columns = matrix.columns().size();
        MakerPanels.label(world, ROW_OF_STATIONS);
        // The floor length covers the weights plot, one station per row, and one plot more.
        MakerPanels.floor(world, ROW_OF_STATIONS, 1 + rows.size() + 1);
        MakerPanels.Plot weightsAt = new MakerPanels.Plot(ROW_OF_STATIONS, WEIGHTS_PLOT);
        MakerPanels.base(world, weightsAt);
        TileMap.wallSign(at(world, weightsAt.sign()), List.of(
                "Weights", "Right-click a", "level's sign", "to set its"), data -> {});
        // Index 0 is the as-built weight, so weights.get(c) is the weight of column c.
        List<Double> weights = new ArrayList<>(List.of(matrix.base()));
        for (KitVariants.Column column : matrix.columns()) weights.add(column.weight());
        weightedSigns(world, weights);
        // The free level sits one above the last variant. Its sign has a COLUMN tag but no WEIGHT,
        // so weights() and the shares skip it, while read picks up any blocks placed at its
        // height.
        columnSign(world, columns + 1, List.of(
                "Free level", "Place a block", "at this height", "for a variant"), null);
        for (int r = 0; r < rows.size(); r++) {
            Row row = rows.get(r);
            MakerPanels.base(world, station(r));
            TileMap.wallSign(rowSign(world, r), rowLines(row),
                    data -> data.set(ROW, PersistentDataType.STRING, row.id()));
            // An id that matches no block material still gets a row sign, but no as-built cell.
            Material head = Material.matchMaterial(row.id());
            if (head != null && head.isBlock() && showsAsBuilt(head)) {
                // Physics is off, so placed blocks stay exactly where they are put and cause no
                // neighbour updates.
                cell(world, 0, r).setType(head, false);
            }
            for (int c = 1; c <= columns; c++) {
                // A cell id that matches no block is left unplaced, so reading the stand back
                // leaves it out of that column.
                String cell = matrix.columns().get(c - 1).blocks().get(row.id());
                Material material = cell == null ? null : Material.matchMaterial(cell);
                if (material != null && material.isBlock()) {
                    cell(world, c, r).setType(material, false);
                }
            }
        }
        return new Laid(rows.size(), columns);
    }

    private static Block at(World world, Vec3i p) {
        return world.getBlockAt(p.x(), p.y(), p.z());
    }

    /**
     * Plot 1 holds the weights sign, so row r stands at plot r + 2.
     */
    private static MakerPanels.Plot station(int row) {
        return new MakerPanels.Plot(ROW_OF_STATIONS, 2 + row);
    }

    /** Column levels: 0 (as built) at y=2, each further column two up. */
    private static int levelY(int column) {
        // Example: column 3 is at y = 2 + 3 * 2 = 8.
        return LEVEL + column * 2;
    }

    private record Row(String id, boolean used) {}

    /** Block ids used in the tiles (most used first, then by id) that have a cell or can be
     *  replaced, followed by the ids with cells that the tiles don't use (by id). */
    private static List<Row> rows(List<Tile> tiles, KitVariants matrix) {
        Map<String, Integer> uses = new HashMap<>();
        for (Tile tile : tiles) {
            BlockVolume content = tile.content();
            for (int x = 0; x < content.width(); x++) {
                for (int y = 0; y < content.height(); y++) {
                    for (int z = 0; z < content.length(); z++) {
                        // Every position is counted, air included, so an id's count is its block
                        // total across all tiles.
                        uses.merge(BlockStates.blockId(content.get(x, y, z)), 1, Integer::sum);
                    }
                }
            }
        }
        Set<String> withCells = new LinkedHashSet<>();
        for (KitVariants.Column column : matrix.columns()) {
            // The set joins the cell ids of all columns with each id kept once.
            withCells.addAll(new TreeMap<>(column.blocks()).keySet());
        }
        List<Row> rows = new ArrayList<>();
        // Example: uses stone 10, dirt 10, air 30, chest 2, plus a cell for glass, give rows dirt
        // then stone (ties broken by id), then glass marked unused. Air and the data-holding chest
        // are left out unless a column has a cell for them.
        uses.entrySet().stream()
                .filter(use -> withCells.contains(use.getKey()) || replaceable(use.getKey()))
                .sorted(Map.Entry.<String, Integer>comparingByValue(Comparator.<Integer>reverseOrder())
                        .thenComparing(Map.Entry.comparingByKey()))
                .forEach(use -> rows.add(new Row(use.getKey(), true)));
        withCells.stream().filter(id -> !uses.containsKey(id))
                .sorted()
                .forEach(id -> rows.add(new Row(id, false)));
        return rows;
    }

    /** Whether a block id may get a row: not air, not a marker, and holding no data. */
    private static boolean replaceable(String id) {
        if (id.equals("minecraft:air") || ChunkTiles.isMarker(id)) return false;
        // An id the server cannot turn into block data, by either exception, is treated as not
        // replaceable instead of failing the lay.
        try {
            return !KitVariantStates.SERVER.holdsData(id);
        } catch (IllegalArgumentException | IllegalStateException unresolvable) {
            return false;
        }
    }

    /** Whether a row's own block is shown in the as-built column: not air, water or lava,
     *  and replaceable. */
    private static boolean showsAsBuilt(Material block) {
        return !block.isAir()
                && block != Material.WATER && block != Material.LAVA
                && replaceable(block.getKey().toString());
    }

    /** The row id to placed block map of one column; empty cells are left out. */
    private static Map<String, String> cells(World world, Places places, List<String> rows, int column) {
        // A TreeMap keeps the cells sorted by row id.
        Map<String, String> cells = new TreeMap<>();
        for (int r = 0; r < rows.size(); r++) {
            Material placed = places.cell(world, column, r).getType();
            // Only the block type is read, so any properties of the placed block, such as its
            // facing, are not kept.
            if (!placed.isAir()) cells.put(rows.get(r), placed.getKey().toString());
        }
        return cells;
    }

    /** Clears the upright stand, if it stands: the weights plot and every old row's station,
     *  up past the highest level. */
    private static void clear(World world, Read old) {
        // Nothing is cleared unless a tagged sign stands at column 0.
        if (!isSign(columnSign(world, 0))) return;
        // The height comes from the larger of the signs found and the old column count plus the
        // free level. Example: two variant columns give max(3, 3) = 3, so y runs from 1 to
        // levelY(3) + 1 = 9.
        int columns = Math.max(signedColumns(world), old.variants().columns().size() + 1);
        MakerPanels.Plot weightsAt = new MakerPanels.Plot(ROW_OF_STATIONS, WEIGHTS_PLOT);
        for (int x = weightsAt.x(); x < weightsAt.x() + 2; x++) {
            for (int y = 1; y <= levelY(columns) + 1; y++) {
                world.getBlockAt(x, y, ROW_Z + 1).setType(Material.AIR, false);
                world.getBlockAt(x, y, ROW_Z).setType(Material.AIR, false);
            }
        }
        for (int r = 0; r < old.rows().size(); r++) {
            MakerPanels.Plot station = station(r);
            for (int x = station.x(); x < station.x() + 2; x++) {
                // In the sign line at each station only y = 1 is cleared; the full height is
                // cleared in the cell line at ROW_Z.
                world.getBlockAt(x, 1, ROW_Z + 1).setType(Material.AIR, false);
                for (int y = 1; y <= levelY(columns) + 1; y++) {
                    world.getBlockAt(x, y, ROW_Z).setType(Material.AIR, false);
                }
            }
        }
    }

    /** Clears the {@link #FLAT} copy, if it stands: the column signs and the block behind
     *  each, then each row's sign, the block beside it, and its cells with the block above
     *  each. */
    private static void clearFlat(World world) {
        // Both counts stop at the first position without its tag.
        if (!hasFlat(world)) return;
        int rows = 0;
        int columns = 0;
        while (KitVariantMatrix.rowOf(FLAT.rowSign(world, rows)).isPresent()) rows++;
        while (KitVariantMatrix.columnOf(FLAT.columnSign(world, columns)).isPresent()) columns++;
        // The loop goes one past the last tagged column, so that position and the block behind it
        // are cleared too.
        for (int c = 0; c <= columns; c++) {
            Block sign = FLAT.columnSign(world, c);
            sign.setType(Material.AIR, false);
            // The block behind a flat column sign is one step in -Z.
            sign.getRelative(0, 0, -1).setType(Material.AIR, false);
        }
        for (int r = 0; r < rows; r++) {
            Block sign = FLAT.rowSign(world, r);
            sign.setType(Material.AIR, false);
            // The block beside a flat row sign is one step in +X.
            sign.getRelative(1, 0, 0).setType(Material.AIR, false);
            for (int c = 0; c <= columns; c++) {
                Block cell = FLAT.cell(world, c, r);
                cell.getRelative(0, 1, 0).setType(Material.AIR, false);
                cell.setType(Material.AIR, false);
            }
        }
    }

    private static int signedColumns(World world) {
        int c = 0;
        while (isSign(columnSign(world, c + 1))) c++;
        return c;
    }

    private static boolean isSign(Block block) {
        return KitVariantMatrix.columnOf(block).isPresent();
    }

    /** Lays a column sign on its backing block, tagged with its column and, if given, its
     *  weight. */
    private static void columnSign(World world, int column, List<String> lines, Double weight) {
        Block sign = columnSign(world, column);
        // The backing goes at ROW_Z, directly behind the south-facing sign at ROW_Z + 1.
        world.getBlockAt(sign.getX(), sign.getY(), ROW_Z).setType(BACKING, false);
        TileMap.wallSign(sign, BlockFace.SOUTH, lines, data -> {
            data.set(COLUMN, PersistentDataType.INTEGER, column);
            // A sign laid without a weight reads as a free level, because weightOf is empty for
            // it.
            if (weight != null) data.set(WEIGHT, PersistentDataType.DOUBLE, weight);
        });
    }

    /** Writes the sign of every weighted column with its name, weight and share of the
     *  total. */
    private static void weightedSigns(World world, List<Double> weights) {
        // Example: weights 1, 1 and 2 total 4, so the signs read 25%, 25% and 50% of seeds.
        double total = weights.stream().mapToDouble(Double::doubleValue).sum();
        for (int c = 0; c < weights.size(); c++) {
            double weight = weights.get(c);
            columnSign(world, c, List.of(columnName(c),
                    "Weight " + TileSettings.formatWeight(weight),
                    shareLine(weight, total)), weight);
        }
    }

    /** The column's name; column 0 is the as-built one. */
    static String columnName(int column) {
        return column == 0 ? "As built" : "Variant " + column;
    }

    /** The weights on the column signs, from column 0 up to the first sign without one. */
    private static List<Double> weights(World world) {
        List<Double> weights = new ArrayList<>();
        for (int c = 0; ; c++) {
            // Stops at the free level or at any position without a weighted sign, so a column
            // above a gap is not counted.
            Optional<Double> weight = weightOf(columnSign(world, c));
            if (weight.isEmpty()) return weights;
            weights.add(weight.get());
        }
    }

    /** A typed weight: the value, or the reason it was refused. */
    record WeightInput(double weight, String problem) {}

    /** Parses a typed weight for the sign at {@code column}: a number from 0 to 1000 that
     *  doesn't leave every column at 0. */
    static WeightInput parseWeight(World world, int column, String text) {
        double weight;
        try {
            // BigDecimal rejects forms that Double.parseDouble takes, such as NaN and Infinity, so
            // only decimal numbers reach the range check.
            weight = new BigDecimal(text.trim()).doubleValue();
        } catch (NumberFormatException e) {
            return new WeightInput(0, "'" + text.trim() + "' isn't a number.");
        }
        if (weight < 0 || weight > 1000) return new WeightInput(0, "A weight must be from 0 to "
                + TileSettings.formatWeight(1000) + ".");
        List<Double> weights = weights(world);
        // The new weight replaces the column's current one before the all-zero check. Example:
        // weights 0 and 3, with column 1 set to 0, become 0 and 0 and are refused. A column past
        // the weighted signs is not substituted, so only the standing weights are checked.
        if (column < weights.size()) weights.set(column, weight);
        if (weights.stream().allMatch(w -> w == 0)) return new WeightInput(0,
                "At least one variant needs a weight above 0.");
        return new WeightInput(weight, null);
    }

    /** Sets one column's weight and rewrites every weighted sign, so the shares add up. */
    static void setWeight(World world, int column, double weight) {
        List<Double> weights = weights(world);
        // column must be below the number of weighted signs, or List.set throws.
        weights.set(column, weight);
        weightedSigns(world, weights);
    }

    static Optional<String> rowOf(Block block) {
        // A sign without the tag maps to null, which Optional.map turns into empty, the same
        // result as for a block that is not a sign.
        return data(block).map(data -> data.get(ROW, PersistentDataType.STRING));
    }

    static Optional<Integer> columnOf(Block block) {
        return data(block).map(data -> data.get(COLUMN, PersistentDataType.INTEGER));
    }

    static Optional<Double> weightOf(Block block) {
        return data(block).map(data -> data.get(WEIGHT, PersistentDataType.DOUBLE));
    }

    private static Optional<PersistentDataContainer> data(Block block) {
        return block.getState() instanceof Sign sign
                ? Optional.of(sign.getPersistentDataContainer())
                : Optional.empty();
    }

    static Block columnSign(World world, int column) {
        // All column signs share the weights plot's x and stand at ROW_Z + 1, one level per
        // column.
        return world.getBlockAt(new MakerPanels.Plot(ROW_OF_STATIONS, WEIGHTS_PLOT).x(),
                levelY(column), ROW_Z + 1);
    }

    static Block rowSign(World world, int row) {
        return at(world, station(row).sign());
    }

    static Block cell(World world, int column, int row) {
        return world.getBlockAt(station(row).x(), levelY(column), ROW_Z);
    }

    /** The sign line giving a weight's rounded percentage of the total; 0% when the total
     *  isn't above 0. */
    private static String shareLine(double weight, double total) {
        double share = total <= 0 ? 0 : weight / total * 100;
        // Math.round rounds half up, so three equal weights each read 33% and the shown shares
        // need not add to 100.
        return Math.round(share) + "% of seeds";
    }

    private static List<String> rowLines(Row row) {
        // The namespace is cut off, so minecraft:oak_planks becomes oak_planks; an id without a
        // colon is kept whole because indexOf gives -1.
        String name = row.id().substring(row.id().indexOf(':') + 1);
        List<String> lines = new ArrayList<>();
        // At most three lines of 15 characters are kept, so a 20-character name splits 15 + 5,
        // names past 45 characters are cut, and a fourth line stays free for UNUSED.
        for (int at = 0; at < name.length() && lines.size() < 3; at += LINE) {
            lines.add(name.substring(at, Math.min(name.length(), at + LINE)));
        }
        if (!row.used()) lines.add("UNUSED");
        return lines;
    }
}
