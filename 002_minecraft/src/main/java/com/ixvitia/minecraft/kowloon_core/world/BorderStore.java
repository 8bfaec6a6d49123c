/*
 * Keeps each generated chunk's four faces, and in a wide world its grid of cells, in maps that are
 * loaded lazily one 32 by 32 chunk region at a time and written back as one NBT file per region.
 * Every read goes through region(), which fills regions and grids together: from the world's own
 * file, from an earlier version's file when carryOver found matching ones, or empty. In memory a
 * tile is a kit index, -1 for none, or a code below -1 for a tile the kit lost; on disk it is a
 * number in the WorldTiles table, and numbered and indexed convert between the two. record marks a
 * region dirty, and save numbers the dirty regions, saves the table, then writes each region.
 * Every public method that touches these maps is synchronized on the store.
 */
package com.ixvitia.minecraft.kowloon_core.world;

import com.ixvitia.minecraft.kowloon_core.model.Connector;
import com.ixvitia.minecraft.kowloon_core.model.Direction;
import com.ixvitia.minecraft.kowloon_core.nbt.CompoundTag;
import com.ixvitia.minecraft.kowloon_core.nbt.NbtIO;
import com.ixvitia.minecraft.kowloon_core.nbt.Tag;
import com.ixvitia.minecraft.kowloon_core.solver.Borders;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

/**
 * The faces of every generated chunk, kept in regions of [REGION] by [REGION] chunks, one file per
 * region. Tiles are saved as their numbers in the world's [WorldTiles] table; a tile whose id the
 * kit no longer has is held as a code below -1.
 */
public final class BorderStore {
    /**
     * Chunks per region side; floorDiv puts chunk -1 in region -1, chunk 31 in region 0 and chunk
     * 32 in region 1.
     */
    private static final int REGION = 32;
    /**
     * Matches names such as r.-1.2.nbt; group 1 is the region's x and group 2 its z.
     */
    private static final Pattern REGION_FILE = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.nbt");
    /** The format of this store's own record. */
    private static final int FORMAT = 1;

    /**
     * Null for a store kept only in memory; every disk path checks it first.
     */
    private final Path folder;
    private final WorldTiles.KitTiles kit;
    /**
     * The world's table lives in the same folder as the regions, and it is null exactly when the
     * folder is.
     */
    private final WorldTiles tiles;
    /** The folder of an earlier version's saved tiles, and the fingerprint they're carried over against. */
    private Path legacyFolder;
    /**
     * Non-null only when an earlier version's files can be carried over; readLegacy and chunks
     * look at the legacy folder only then.
     */
    private String legacyPrint;
    /** The world table's number of each kit tile written so far, -1 where there is none yet. */
    private int[] numbers = new int[0];
    private final int layers;
    private final int width;
    private final Logger logger;
    /**
     * Region key to chunk key to faces; a region key that is present means the region has been
     * loaded, even when it came out empty.
     */
    private final Map<Long, Map<Long, Borders>> regions = new HashMap<>();
    /** The cells of every chunk behind the regions in [regions], by chunk, for a wide world. */
    private final Set<Long> dirty = new HashSet<>();
    /**
     * An entry is put here by region() right before the region is read, so grids.get never returns
     * null for a region that has been loaded.
     */
    private final Map<Long, Map<Long, int[]>> grids = new HashMap<>();
    /**
     * Regions whose file is set aside but wouldn't move, kept in memory and never written so that
     * their content isn't clobbered.
     */
    private final Set<Long> unmovable = new HashSet<>();

    /**
     * Defaults to chunks four tiles wide.
     */
    public BorderStore(Path folder, WorldTiles.KitTiles kit, int layers, Logger logger) {
        this(folder, kit, layers, 4, logger);
    }

    /**
     * @param width the tiles of a chunk along each of x and z; the cells of a chunk are a [layers]
     *              by [width] by [width] grid of tiles
     */
    public BorderStore(Path folder, WorldTiles.KitTiles kit, int layers, int width, Logger logger) {
        this.folder = folder;
        this.kit = kit;
        this.tiles = folder == null ? null : new WorldTiles(folder, logger);
        this.layers = layers;
        this.width = width;
        this.logger = logger;
    }

    /**
     * A store that keeps its faces in memory and never touches the disk.
     */
    public static BorderStore inMemory(int layers, int width) {
        return new BorderStore(null, null, layers, width, null);
    }

    /**
     * The column of the kit's matrix the world uses: the one it kept if that is still within
     * [columns], otherwise [chosen], which is then kept.
     */
    public synchronized MatrixColumn matrixColumn(int columns, int chosen) {
        // -1 when no column has been kept yet.
        int kept = tiles == null ? memoryColumn : tiles.column();
        // The kept column is accepted from 0 up to columns, columns itself excluded.
        if (kept >= 0 && kept < columns) {
            return new MatrixColumn(kept, -1);
        }
        if (tiles == null) {
            memoryColumn = chosen;
        } else {
            tiles.setColumn(chosen);
            // A failed save is only logged; the choice then holds for this run, and the next load
            // picks a column again.
            try {
                tiles.save();
            } catch (IOException e) {
                logger.log(Level.WARNING, "Could not save in " + folder
                        + " which column of its kit's matrix the world uses; it'll be chosen again", e);
            }
        }
        // was carries the dropped column, which is -1 when none had been kept.
        return new MatrixColumn(chosen, kept);
    }

    /**
     * The column the world uses, and the column kept before when that one was dropped (-1 when the
     * kept one is used).
     */
    public record MatrixColumn(int column, int was) {
    }

    /**
     * The column an in-memory store uses, -1 until matrixColumn picks one.
     */
    private int memoryColumn = -1;

    /**
     * How many region files of an earlier version can be carried over, and how many are left.
     */
    public record Carried(int regions, int left) {
        public static final Carried NOTHING = new Carried(0, 0);
    }

    /**
     * Looks for an earlier version's saved tiles in [legacy], once, and carries over those stamped
     * with [fingerprint] and this store's layer count when the world's table is still empty.
     */
    public synchronized Carried carryOver(Path legacy, String fingerprint) {
        if (folder == null) {
            return Carried.NOTHING;
        }
        // Set before the early return, because readLegacy and chunks need the folder on every run,
        // not just the first.
        legacyFolder = legacy;
        if (tiles.legacy() != null) {
            // Already looked for; an empty fingerprint means nothing was carried over.
            legacyPrint = tiles.legacy().isEmpty() ? null : tiles.legacy();
            return Carried.NOTHING;
        }
        int usable = 0;
        int left = 0;
        // A missing folder leaves both counts at zero, but that is still noted below.
        if (Files.isDirectory(legacy)) {
            try (Stream<Path> listed = Files.list(legacy)) {
                // Only files named like regions are weighed; each one counts as usable when its
                // header carries the fingerprint and this store's layer count.
                for (Path file : listed.filter(f -> REGION_FILE.matcher(f.getFileName().toString()).matches()).toList()) {
                    if (legacyHeader(file, fingerprint)) {
                        usable++;
                    } else {
                        left++;
                    }
                }
            } catch (IOException e) {
                logger.log(Level.WARNING, "Could not list the saved tiles of an earlier version in "
                        + legacy + "; they'll be looked for again", e);
                return Carried.NOTHING;
            }
        }
        if (usable > 0 && tiles.size() > 0) {
            // A table that already holds tiles can't take on the earlier version's numbers.
            left += usable;
            usable = 0;
        }
        if (usable > 0) {
            // Seeds the empty table with the kit in order, so each tile's table number equals its
            // kit index; add returning any other number is treated as two kit tiles sharing an id.
            for (int tile = 0; tile < kit.size(); tile++) {
                if (tiles.add(kit.entry(tile)) != tile) {
                    throw new IllegalStateException("Two tiles of the kit share the id " + kit.entry(tile).id());
                }
            }
            legacyPrint = fingerprint;
        }
        // Noted even when nothing was carried over, so that the files aren't looked for again.
        tiles.setLegacy(usable > 0 ? fingerprint : "");
        try {
            tiles.save();
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not note in " + folder
                    + " that an earlier version's saved tiles were looked for; they'll be looked for again", e);
        }
        // For example, 5 matching files and 2 others against a table that already holds tiles give
        // Carried(0, 7).
        return new Carried(usable, left);
    }

    /**
     * Whether a file of an earlier version opens with the given fingerprint and this store's layer
     * count, read from the start of its root compound.
     */
    private boolean legacyHeader(Path file, String fingerprint) {
        // Reads the raw NBT stream by hand, so only the first entries are read and not the whole
        // file.
        try (DataInputStream in = new DataInputStream(
                new GZIPInputStream(new BufferedInputStream(Files.newInputStream(file))))) {
            // Tag type 10 is an NBT compound; the root has to be one.
            if (in.readByte() != 10) {
                return false;
            }
            // Skips the root compound's name.
            in.readUTF();
            String stamped = null;
            Integer height = null;
            // The fingerprint and layer count have to be the first two entries, in either order;
            // any other entry first, or the end tag, rejects the file.
            while (stamped == null || height == null) {
                byte type = in.readByte();
                // An end tag (type 0) has no name, so the null name falls through to the rejecting
                // branch.
                String name = type == 0 ? null : in.readUTF();
                // Type 8 is an NBT string and type 3 an NBT int.
                if (type == 8 && "fingerprint".equals(name)) {
                    stamped = in.readUTF();
                } else if (type == 3 && "layers".equals(name)) {
                    height = in.readInt();
                } else {
                    return false;
                }
            }
            return fingerprint.equals(stamped) && height == layers;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Reads a region from an earlier version's files, or null when there is none to carry over.
     * The file is left as it was either way.
     */
    private Map<Long, Borders> readLegacy(int rx, int rz, Map<Long, int[]> grid) {
        if (legacyPrint == null) {
            return null;
        }
        Path file = legacyFolder.resolve("r." + rx + "." + rz + ".nbt");
        if (!Files.isRegularFile(file)) {
            return null;
        }
        // The header is checked again because this file may differ from the one counted by
        // carryOver.
        if (!legacyHeader(file, legacyPrint)) {
            return null;
        }
        try {
            CompoundTag root = NbtIO.read(Files.readAllBytes(file)).tag();
            Map<Long, Borders> chunks = new HashMap<>();
            // Caches table number to tile within one region, so each number is looked up in the
            // kit only once.
            Map<Integer, Integer> known = new HashMap<>();
            Map<Long, int[]> cells = new HashMap<>();
            for (Map.Entry<String, Tag> e : root.getCompound("chunks").entries().entrySet()) {
                String[] xz = e.getKey().split(",");
                CompoundTag c = (CompoundTag) e.getValue();
                Borders b = new Borders(indexed(c.getIntArray("north"), known),
                        indexed(c.getIntArray("south"), known),
                        indexed(c.getIntArray("west"), known),
                        indexed(c.getIntArray("east"), known));
                for (int[] face : new int[][]{b.north(), b.south(), b.west(), b.east()}) {
                    // One face of the wrong length rejects the whole legacy region, which then
                    // reads as empty while its file stays where it is.
                    if (face.length != layers * width) {
                        return null;
                    }
                }
                // Chunk entries are keyed "x,z" in absolute chunk coordinates.
                long chunk = key(Integer.parseInt(xz[0]), Integer.parseInt(xz[1]));
                chunks.put(chunk, b);
                if (width > 1 && c.contains("cells")) {
                    cells.put(chunk, indexed(c.getIntArray("cells"), known));
                }
            }
            // Cells reach the shared grid only after every chunk has passed, so a rejected region
            // leaves the grid empty.
            grid.putAll(cells);
            return chunks;
        } catch (IOException | RuntimeException e) {
            logger.log(Level.WARNING, "Could not read an earlier version's saved tiles in " + file + "; the file is left as it was", e);
            return null;
        }
    }

    /**
     * The code a tile the kit no longer has is held under: its number in the world's table, moved
     * below -1.
     */
    private static int code(int number) {
        // Table number 0 becomes -2 and 5 becomes -7, which keeps -1 free for "no tile"; the same
        // formula turns a code back into its number.
        return -2 - number;
    }

    private static boolean isCode(int tile) {
        return tile < -1;
    }

    /**
     * Whether a tile is one the kit no longer has.
     */
    public static boolean retired(int tile) {
        return isCode(tile);
    }

    /**
     * The entry of a tile, from the world's table for a retired one; null for no tile.
     */
    public synchronized WorldTiles.Entry entry(int tile) {
        if (tile == -1) {
            return null;
        }
        if (isCode(tile)) {
            if (tiles == null) {
                throw new IllegalArgumentException(
                        "A store in memory holds no tiles of another kit");
            }
            // Undoes code: -7 gives table number 5.
            return tiles.entry(-2 - tile);
        }
        if (kit == null) {
            throw new IllegalStateException(
                    "A store in memory wasn't given a kit to name its tiles by");
        }
        return kit.entry(tile);
    }

    /**
     * The tiles with every retired one read as none; the same array when there is none.
     */
    private static int[] seen(int[] tiles) {
        for (int i = 0; i < tiles.length; i++) {
            if (!isCode(tiles[i])) {
                continue;
            }
            int[] out = tiles.clone();
            for (int j = i; j < out.length; j++) {
                if (isCode(out[j])) {
                    out[j] = -1;
                }
            }
            return out;
        }
        return tiles;
    }

    private static Borders seen(Borders faces) {
        return faces == null ? null : new Borders(seen(faces.north()), seen(faces.south()),
                seen(faces.west()), seen(faces.east()));
    }

    /**
     * Tiles as numbers in the world's table, adding kit tiles to it as they're first written.
     */
    private int[] numbered(int[] inMemory) {
        // A kit tile gets its table number from tiles.add the first time it is written, and that
        // number is cached in numbers; the table needs a folder, which save guarantees before
        // calling this.
        int[] out = new int[inMemory.length];
        for (int i = 0; i < out.length; i++) {
            int tile = inMemory[i];
            // No tile stays -1; a retired tile goes back to its number.
            if (tile < 0) {
                // code is its own inverse, so -7 goes back to table number 5.
                out[i] = tile == -1 ? -1 : code(tile);
                continue;
            }
            if (tile >= numbers.length) {
                int from = numbers.length;
                // Grows to at least tile + 1 and otherwise doubles; an empty array and tile 3 give
                // length 4.
                numbers = Arrays.copyOf(numbers, Math.max(tile + 1, from * 2));
                // Newly added slots mean "not numbered yet".
                Arrays.fill(numbers, from, numbers.length, -1);
            }
            if (numbers[tile] < 0) {
                numbers[tile] = tiles.add(kit.entry(tile));
            }
            out[i] = numbers[tile];
        }
        return out;
    }

    /**
     * Numbers of the world's table back as kit tiles, those the kit no longer has as codes.
     */
    private int[] indexed(int[] saved, Map<Integer, Integer> known) {
        int[] out = new int[saved.length];
        for (int i = 0; i < out.length; i++) {
            int number = saved[i];
            // Any negative saved number reads as no tile.
            if (number < 0) {
                out[i] = -1;
                continue;
            }
            // This throws for a number the table doesn't hold; read catches it and sets the file
            // aside as unreadable.
            if (number >= tiles.size()) {
                throw new IllegalStateException("tile " + number
                        + " isn't in the world's table of " + tiles.size());
            }
            Integer tile = known.get(number);
            if (tile == null) {
                // Matched by id against the current kit, so a kit whose order changed still maps
                // each tile correctly, and a tile it dropped becomes code(number).
                int index = kit.indexOf(tiles.entry(number).id());
                tile = index >= 0 ? index : code(number);
                known.put(number, tile);
            }
            out[i] = tile;
        }
        return out;
    }

    public int width() {
        return width;
    }

    public int layers() {
        return layers;
    }

    /**
     * Packs a into the high 32 bits and b into the low 32 bits, so key(1, -1) is 0x1_FFFFFFFF;
     * callers decode it with >> 32 and an int cast.
     */
    private static long key(int a, int b) {
        return ((long) a << 32) ^ (b & 0xFFFFFFFFL);
    }

    /**
     * Replaces any faces the chunk already had; loading the region first keeps saved chunks from
     * being lost on the next write.
     */
    public synchronized void record(int cx, int cz, Borders faces) {
        int rx = Math.floorDiv(cx, REGION);
        int rz = Math.floorDiv(cz, REGION);
        region(rx, rz).put(key(cx, cz), faces);
        dirty.add(key(rx, rz));
    }

    /**
     * Records a chunk of a wide world: its faces and its cells.
     */
    public synchronized void record(int cx, int cz, Borders faces, int[] cells) {
        record(cx, cz, faces);
        // The record call above has already loaded the region, so its grid entry exists.
        grids.get(key(Math.floorDiv(cx, REGION), Math.floorDiv(cz, REGION)))
                .put(key(cx, cz), cells);
    }

    /**
     * The [layers] tiles of a cell's column, -1 where a layer has none or a retired one; null when
     * the chunk has none saved.
     */
    public synchronized int[] column(int cellX, int cellZ) {
        // Cell to chunk with floorDiv: at width 4, cell -1 lies in chunk -1 at local x 3.
        int cx = Math.floorDiv(cellX, width);
        int cz = Math.floorDiv(cellZ, width);
        // With width 1 a chunk is one cell, and its north face holds that cell's layers tiles.
        if (width == 1) {
            Borders faces = faces(cx, cz);
            return faces == null ? null : faces.north();
        }
        int rx = Math.floorDiv(cx, REGION);
        int rz = Math.floorDiv(cz, REGION);
        // Loaded only so that the region's grid entry exists.
        region(rx, rz);
        int[] grid = grids.get(key(rx, rz)).get(key(cx, cz));
        if (grid == null) {
            return null;
        }
        int x = Math.floorMod(cellX, width);
        int z = Math.floorMod(cellZ, width);
        int[] column = new int[layers];
        for (int layer = 0; layer < layers; layer++) {
            // Cells run layer-major, then z, then x: at width 4, layer 1, z 2, x 3 sits at
            // (1*4+2)*4+3 = 27; max turns codes into -1.
            column[layer] = Math.max(-1, grid[(layer * width + z) * width + x]);
        }
        return column;
    }

    /**
     * The saved cells of a chunk, layer by layer in z, then x, with retired tiles read as none.
     *
     * @return the cells, or null when none were saved
     */
    public synchronized int[] cells(int cx, int cz) {
        if (width == 1) {
            Borders faces = faces(cx, cz);
            return faces == null ? null : faces.north().clone();
        }
        int rx = Math.floorDiv(cx, REGION);
        int rz = Math.floorDiv(cz, REGION);
        region(rx, rz);
        int[] grid = grids.get(key(rx, rz)).get(key(cx, cz));
        // Cloned first because seen hands back the same array when it finds no code.
        return grid == null ? null : seen(grid.clone());
    }

    /**
     * Whether a chunk has its cells saved.
     */
    public synchronized boolean hasCells(int cx, int cz) {
        int rx = Math.floorDiv(cx, REGION);
        int rz = Math.floorDiv(cz, REGION);
        Borders faces = region(rx, rz).get(key(cx, cz));
        // A narrow world has no grid, so its faces stand in for its cells.
        return width == 1 ? faces != null
                : grids.get(key(rx, rz)).containsKey(key(cx, cz));
    }

    /**
     * The saved tile of one of a cell's layers, -1 for none or a retired one.
     */
    public synchronized int tile(int cellX, int layer, int cellZ) {
        return Math.max(-1, savedTile(cellX, layer, cellZ));
    }

    /**
     * The saved tile of one of a cell's layers, a retired one as its code; -1 for none.
     */
    public synchronized int savedTile(int cellX, int layer, int cellZ) {
        // A layer out of range reads as none rather than indexing out of bounds.
        if (layer < 0 || layer >= layers) {
            return -1;
        }
        int cx = Math.floorDiv(cellX, width);
        int cz = Math.floorDiv(cellZ, width);
        int rx = Math.floorDiv(cx, REGION);
        int rz = Math.floorDiv(cz, REGION);
        if (width == 1) {
            Borders faces = region(rx, rz).get(key(cx, cz));
            // At width 1 the north face is the chunk's column of layers.
            return faces == null ? -1 : faces.north()[layer];
        }
        region(rx, rz);
        int[] grid = grids.get(key(rx, rz)).get(key(cx, cz));
        return grid == null ? -1
                : grid[(layer * width + Math.floorMod(cellZ, width)) * width + Math.floorMod(cellX, width)];
    }

    /**
     * The cells of a chunk as saved, retired tiles as their codes; null when none were saved.
     */
    public synchronized int[] savedCells(int cx, int cz) {
        int rx = Math.floorDiv(cx, REGION);
        int rz = Math.floorDiv(cz, REGION);
        if (width == 1) {
            Borders faces = region(rx, rz).get(key(cx, cz));
            return faces == null ? null : faces.north().clone();
        }
        region(rx, rz);
        int[] grid = grids.get(key(rx, rz)).get(key(cx, cz));
        return grid == null ? null : grid.clone();
    }

    /**
     * The faces of a chunk with retired tiles read as none, or null when it has none saved.
     */
    public synchronized Borders faces(int cx, int cz) {
        return seen(region(Math.floorDiv(cx, REGION), Math.floorDiv(cz, REGION))
                .get(key(cx, cz)));
    }

    /**
     * The faces of a chunk's four neighbours that touch it, those of [Borders#none] where a
     * neighbour has none saved.
     */
    public synchronized Borders neighbors(int cx, int cz) {
        // Each side takes the face the neighbour turns toward this chunk; the chunk at cz - 1
        // supplies its south face as this chunk's north.
        Borders none = Borders.none(layers, width);
        Borders north = faces(cx, cz - 1);
        Borders south = faces(cx, cz + 1);
        Borders west = faces(cx - 1, cz);
        Borders east = faces(cx + 1, cz);
        return new Borders(
                north != null ? north.south() : none.north(),
                south != null ? south.north() : none.south(),
                west != null ? west.east() : none.west(),
                east != null ? east.west() : none.east());
    }

    /**
     * As {@link #neighbors}, with retired tiles kept as their codes.
     */
    public synchronized Borders savedNeighbors(int cx, int cz) {
        Borders none = Borders.none(layers, width);
        Borders north = saved(cx, cz - 1);
        Borders south = saved(cx, cz + 1);
        Borders west = saved(cx - 1, cz);
        Borders east = saved(cx + 1, cz);
        return new Borders(
                north != null ? north.south() : none.north(),
                south != null ? south.north() : none.south(),
                west != null ? west.east() : none.west(),
                east != null ? east.west() : none.east());
    }

    /**
     * The faces of a chunk as saved, retired tiles as their codes.
     */
    public synchronized Borders savedFaces(int cx, int cz) {
        return saved(cx, cz);
    }

    /**
     * Hands back the stored Borders itself, with codes kept and nothing copied.
     */
    private Borders saved(int cx, int cz) {
        return region(Math.floorDiv(cx, REGION), Math.floorDiv(cz, REGION)).get(key(cx, cz));
    }

    /**
     * What a tile puts out facing a direction.
     */
    public synchronized Connector face(int tile, Direction face) {
        // A retired tile's faces come from the world's table through entry.
        return entry(tile).faces().get(face);
    }

    /**
     * Every chunk with saved faces by x and then z, reading in the regions on the disk first.
     */
    public synchronized List<int[]> chunks() {
        // Loads every region file in the world's folder, so regions holds all saved chunks; read
        // moves any unreadable file aside along the way.
        if (folder != null && Files.isDirectory(folder)) {
            try (Stream<Path> files = Files.list(folder)) {
                for (Path file : files.toList()) {
                    Matcher m = REGION_FILE.matcher(file.getFileName().toString());
                    if (m.matches()) {
                        region(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
                    }
                }
            } catch (IOException e) {
                logger.log(Level.WARNING, "Could not list Kowloon border regions in " + folder, e);
            }
        }
        // an earlier version's saved tiles, beyond those the world's own files speak for
        if (legacyPrint != null && Files.isDirectory(legacyFolder)) {
            try (Stream<Path> files = Files.list(legacyFolder)) {
                for (Path file : files.toList()) {
                    Matcher m = REGION_FILE.matcher(file.getFileName().toString());
                    if (m.matches()) {
                        region(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
                    }
                }
            } catch (IOException e) {
                logger.log(Level.WARNING, "Could not list an earlier version's saved tiles in "
                        + legacyFolder, e);
            }
        }
        List<int[]> chunks = new ArrayList<>();
        // The map's order is unspecified, hence the sort below.
        for (Map<Long, Borders> region : regions.values()) {
            for (long chunk : region.keySet()) {
                // Decodes the key: the high half is cx and the low half is cz.
                chunks.add(new int[]{(int) (chunk >> 32), (int) chunk});
            }
        }
        chunks.sort(Comparator.comparingInt((int[] c) -> c[0]).thenComparingInt(c -> c[1]));
        return chunks;
    }

    /**
     * Writes back every region holding changes, after the table of tiles their numbers refer to.
     * Regions whose file couldn't be moved aside are never written.
     */
    public synchronized void save() {
        if (folder == null) {
            return;
        }
        // Numbering the regions first adds their tiles to the table before it is saved.
        Map<Long, CompoundTag> roots = new HashMap<>();
        for (long r : dirty) {
            // Regions whose file wouldn't move are never built, so they stay dirty and are never
            // written.
            if (!unmovable.contains(r)) {
                roots.put(r, root(regions.get(r), grids.get(r)));
            }
        }
        try {
            // Saved before any region is written, so every number a region file uses is in the
            // table on disk.
            tiles.save();
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save the table of tiles in " + folder
                    + "; no saved tiles were written", e);
            return;
        }
        // Iterates over a copy and removes a region from dirty only after its write succeeds; a
        // failed region is written again on the next save.
        for (long r : Set.copyOf(roots.keySet())) {
            int rx = (int) (r >> 32);
            int rz = (int) r;
            try {
                write(rx, rz, roots.get(r));
                dirty.remove(r);
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Could not save Kowloon border region "
                        + rx + "," + rz + " in " + folder, e);
            }
        }
    }

    private Map<Long, Borders> region(int rx, int rz) {
        // Loads each region at most once; the grid entry is made before read runs, so read and
        // readLegacy can fill it.
        return regions.computeIfAbsent(key(rx, rz), k -> {
            grids.put(k, new HashMap<>());
            return read(rx, rz, grids.get(k));
        });
    }

    private Path file(int rx, int rz) {
        return folder.resolve("r." + rx + "." + rz + ".nbt");
    }

    private Map<Long, Borders> read(int rx, int rz, Map<Long, int[]> grid) {
        Map<Long, Borders> chunks = new HashMap<>();
        if (folder == null) {
            return chunks;
        }
        Path file = file(rx, rz);
        // With no file of its own, the region may come from an earlier version, but only when
        // carryOver set legacyPrint.
        if (!Files.isRegularFile(file)) {
            Map<Long, Borders> earlier = readLegacy(rx, rz, grid);
            return earlier == null ? chunks : earlier;
        }
        try {
            CompoundTag root = NbtIO.read(Files.readAllBytes(file)).tag();
            // Format and layer count are checked before any chunk is read; a mismatch sets the
            // file aside and the region reads empty.
            if (root.getInt("format") != FORMAT) {
                return aside(rx, rz, file, "is in a format this version doesn't read", null);
            }
            if (root.getInt("layers") != layers) {
                return aside(rx, rz, file, "was saved for a world of another height", null);
            }
            CompoundTag stored = root.getCompound("chunks");
            Map<Integer, Integer> known = new HashMap<>(); // table numbers already looked up in the kit
            Map<Long, int[]> cells = new HashMap<>();
            for (Map.Entry<String, Tag> e : stored.entries().entrySet()) {
                String[] xz = e.getKey().split(",");
                CompoundTag c = (CompoundTag) e.getValue();
                Borders b = new Borders(indexed(c.getIntArray("north"), known),
                        indexed(c.getIntArray("south"), known),
                        indexed(c.getIntArray("west"), known),
                        indexed(c.getIntArray("east"), known));
                for (int[] face : new int[][]{b.north(), b.south(), b.west(), b.east()}) {
                    if (face.length != layers * width) {
                        return aside(rx, rz, file, "was saved for tiles of another size", null);
                    }
                }
                long chunk = key(Integer.parseInt(xz[0]), Integer.parseInt(xz[1]));
                chunks.put(chunk, b);
                if (width > 1 && c.contains("cells")) {
                    cells.put(chunk, indexed(c.getIntArray("cells"), known));
                }
            }
            grid.putAll(cells);
        } catch (IOException | RuntimeException e) {
            // Catches any failure while reading, including a bad number, a wrong tag type or a key
            // that isn't two integers.
            return aside(rx, rz, file, "can't be read", e);
        }
        return chunks;
    }

    /**
     * Moves a region's file out of the way unchanged and reads the region as empty. A file that
     * won't move keeps its region from ever being written, so that its content isn't clobbered.
     */
    private Map<Long, Borders> aside(int rx, int rz, Path file, String why, Exception cause) {
        Path aside = WorldTiles.aside(file);
        try {
            // An atomic move, so the file ends up wholly in one place or the other.
            Files.move(file, aside, StandardCopyOption.ATOMIC_MOVE);
            logger.log(Level.WARNING, "Kowloon's saved tiles in " + file + " " + why + ". The file has been moved to "
                    + aside.getFileName() + ", unchanged; new chunks there won't be matched against chunks generated before.", cause);
        } catch (IOException e) {
            // Marks the region so that save skips it and the unreadable file is never overwritten.
            unmovable.add(key(rx, rz));
            if (cause != null) {
                e.addSuppressed(cause);
            }
            logger.log(Level.SEVERE, "Kowloon's saved tiles in " + file + " " + why
                    + ", and the file couldn't be moved aside. Chunks generated there won't have their tiles saved, so that it isn't overwritten.", e);
        }
        return new HashMap<>();
    }

    /**
     * numbered adds tiles to the table as it goes, which is why save builds every root before
     * saving the table.
     */
    private CompoundTag root(Map<Long, Borders> chunks, Map<Long, int[]> grid) {
        CompoundTag stored = new CompoundTag();
        for (Map.Entry<Long, Borders> e : chunks.entrySet()) {
            int cx = (int) (e.getKey() >> 32);
            // The int cast keeps the low 32 bits, which hold cz.
            int cz = (int) (long) e.getKey();
            Borders b = e.getValue();
            CompoundTag chunk = new CompoundTag()
                    .put("north", new Tag.IntArrayTag(numbered(b.north())))
                    .put("south", new Tag.IntArrayTag(numbered(b.south())))
                    .put("west", new Tag.IntArrayTag(numbered(b.west())))
                    .put("east", new Tag.IntArrayTag(numbered(b.east())));
            int[] cells = grid.get(e.getKey());
            if (cells != null) {
                chunk.put("cells", new Tag.IntArrayTag(numbered(cells)));
            }
            stored.put(cx + "," + cz, chunk);
        }
        return new CompoundTag().putInt("format", FORMAT).putInt("layers", layers).put("chunks", stored);
    }

    private void write(int rx, int rz, CompoundTag root) throws IOException {
        Files.createDirectories(folder);
        Path file = file(rx, rz);
        // Writes to a temporary file and moves it over the old one atomically, so a failed write
        // leaves either the old file or the new one whole.
        Path temp = folder.resolve(file.getFileName() + ".tmp");
        Files.write(temp, NbtIO.write("", root, true));
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
