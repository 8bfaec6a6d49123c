/*
 * Reads address data stored in an older on-disk layout in one folder. A head file holds the pass
 * number, time, cell size and bottom, and optionally the named lines with their serials, while
 * each cell's values and line serials live in region files of 64 by 64 cells along x and z. The
 * head is read lazily: first only up to the lines, and again in full when the lines or serials are
 * asked for. Region files load on demand into an access-ordered cache bounded by a cell count and
 * a region count, whereas visit streams every region without caching. A missing, foreign or
 * unreadable head makes the record read as never addressed, with pass 0 and no cells.
 */
package com.ixvitia.minecraft.kowloon_core.world;

import com.ixvitia.minecraft.kowloon_core.model.Vec3i;
import com.ixvitia.minecraft.kowloon_core.nbt.CompoundTag;
import com.ixvitia.minecraft.kowloon_core.nbt.NbtIO;
import com.ixvitia.minecraft.kowloon_core.nbt.Tag;
import com.ixvitia.minecraft.kowloon_core.world.addresses.CellList;
import com.ixvitia.minecraft.kowloon_core.world.addresses.Cells;
import com.ixvitia.minecraft.kowloon_core.world.addresses.Earlier;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Reads addresses in the older layout: a {@code lines.nbt} head with the named lines, and the
 * cells in per-region {@code r.X.Z.nbt} files, loaded lazily and cached.
 */
final class LegacyAddressRecord implements Earlier {
    private static final String LINES = "lines.nbt";
    /**
     * The head's format entry must equal this, or the whole record reads as never addressed.
     */
    private static final int FORMAT = 1;
    /** Head entries; once all of them are read, a head-only open can skip the lines. */
    private static final List<String> HEAD = List.of("format", "pass", "time", "size", "bottom");

    private final Path folder;
    private final Logger logger;
    /**
     * Set on the first open attempt, even one that fails, so later plain opens return without
     * touching the file.
     */
    private boolean opened;
    private int pass;
    private int size;
    private int bottom;
    private long time;
    /** Whether the named lines have been read; a plain open reads only the head. */
    private boolean linesRead;
    private List<Earlier.Named> named = List.of();
    /**
     * Highest serial per line key; like named, it stays empty until the lines have been read.
     */
    private Map<String, Integer> highest = Map.of();

    public boolean exists() {
        // Pass stays 0 when the head is missing, in another format or unreadable, so all of these
        // read as not existing.
        return pass() > 0;
    }

    public int pass() {
        // Only the head is needed here, so a first call can stop before the lines list.
        open();
        return pass;
    }

    public long time() {
        open();
        return time;
    }

    public int size() {
        open();
        return size;
    }

    public int bottom() {
        open();
        return bottom;
    }

    /**
     * Forces a full read, going back to the file if an earlier open stopped before the lines.
     */
    @Override
    public List<Earlier.Named> named() {
        open(true);
        return named;
    }

    @Override
    public Map<String, Integer> highest() {
        open(true);
        return highest;
    }

    /** Cells held in the cached regions. */
    public int cellsHeld() {
        // Counts cells in the cached regions only, not in the whole record.
        return held;
    }

    private void open() {
        open(false);
    }

    /**
     * Reads the head of {@code lines.nbt}, and with {@code lines} the named lines and serials too.
     * An unreadable or foreign file reads as never addressed.
     */
    private void open(boolean lines) {
        // Once opened, returns early if the lines are already in, if only the head is wanted, or
        // if nothing is addressed; so pass() followed by named() reads the file twice, the second
        // time for the lines.
        if (opened && (linesRead || !lines || pass == 0)) {
            return;
        }
        // Only the first open logs the format warning, so a later full open does not repeat it.
        boolean first = !opened;
        opened = true;
        try {
            Path file = folder.resolve(LINES);
            if (!Files.isRegularFile(file)) {
                return;
            }
            CompoundTag root = new CompoundTag();
            List<Earlier.Named> found = new ArrayList<>();
            // One identity per distinct key, however many lines carry it.
            Map<String, String> keys = new HashMap<>();
            // Cleared when the reader stops before the lines; named and highest then keep their
            // earlier values.
            boolean all = true;
            try (NbtIO.Reader in = new NbtIO.Reader(Files.newInputStream(file))) {
                for (String entry = in.next(); entry != null; entry = in.next()) {
                    // 9 is the NBT list tag.
                    if (entry.equals("lines") && in.type() == 9) {
                        // Head complete and lines not wanted: stop before the list.
                        if (!lines && HEAD.stream().allMatch(root.entries()::containsKey)) {
                            // The list is skipped only when every head entry was seen before it;
                            // if lines comes before some of them, it is read anyway.
                            all = false;
                            break;
                        }
                        for (int left = in.list(); left > 0; left--) {
                            CompoundTag line = (CompoundTag) in.element();
                            int[] flat = line.getIntArray("cells");
                            // The ints are flat x, y, z triples; one or two trailing ints are
                            // dropped by the division, so 7 ints give 2 cells.
                            long[] cells = new long[flat.length / 3];
                            for (int i = 0; i < cells.length; i++) {
                                cells[i] = Cells.pack(
                                        flat[3 * i], flat[3 * i + 1], flat[3 * i + 2]);
                            }
                            String key = line.getString("key");
                            found.add(new Earlier.Named(keys.computeIfAbsent(key, k -> k),
                                    line.getInt("serial"),
                                    line.findString("name").orElse(null),
                                    CellList.of(cells)));
                        }
                    } else {
                        // Every other top-level entry, serials included, is held here for the
                        // format check and serial merge below.
                        root.put(entry, in.value());
                    }
                }
            }
            // The format is checked only after the whole stream has been read.
            if (root.getInt("format") != FORMAT) {
                if (first) {
                    logger.warning("Kowloon addresses in " + folder + " are in a format this"
                            + " version doesn't read; the world reads as never addressed.");
                }
                return;
            }
            int number = root.getInt("pass");
            int cell = root.getInt("size");
            int lowest = root.getInt("bottom");
            long when = root.getLong("time");
            if (all) {
                // Highest serial per key, from the lines and from the stored serials.
                Map<String, Integer> most = new HashMap<>();
                for (Earlier.Named line : found) {
                    // Example: lines of key a with serials 3 and 5, plus a stored serial a = 7,
                    // give a highest of 7.
                    most.merge(line.key(), line.serial(), Math::max);
                }
                for (Map.Entry<String, Tag> e : root.findCompound("serials")
                        .map(CompoundTag::entries).orElse(Map.of()).entrySet()) {
                    // Stored serials that are not int tags are skipped.
                    if (e.getValue() instanceof Tag.IntTag given) {
                        most.merge(e.getKey(), given.value(), Math::max);
                    }
                }
                this.named = List.copyOf(found);
                this.highest = Map.copyOf(most);
                this.linesRead = true;
            }
            // These fields change only after every read and check has passed.
            this.time = when;
            this.size = cell;
            this.bottom = lowest;
            this.pass = number;
        } catch (IOException | RuntimeException e) {
            // Unreadable is read as never addressed.
            this.pass = 0;
            // The cached regions are cleared along with the lines, so no cached cell outlives the
            // reset.
            this.named = List.of();
            this.highest = Map.of();
            dropRegions();
            logger.log(Level.WARNING, "Ignoring unreadable Kowloon addresses in " + folder, e);
        }
    }

    private void dropRegions() {
        regions.clear();
        // held must always equal the total size of the cached regions, so both are reset together.
        held = 0;
    }

    /** A cell's values and line serials; equal entries within a region share one object. */
    private record Entry(Map<String, String> values, List<Integer> lines) {}

    /** Side of a region, in cells along x and z. */
    static final int REGION = 64;
    /** Most regions kept cached. */
    private static final int REGIONS_HELD = 64;
    static final int CELLS_HELD = 500_000;

    /** Cached regions in access order, eldest first. */
    private final LinkedHashMap<Long, Map<Vec3i, Entry>> regions =
            new LinkedHashMap<>(16, 0.75f, true);
    /** Most cached cells before the eldest regions are dropped. */
    private final int most;
    /**
     * Sum of the sizes of the cached region maps; region and dropRegions keep it in step.
     */
    private int held;

    LegacyAddressRecord(Path folder, Logger logger, int most) {
        this.folder = folder;
        this.logger = logger;
        this.most = most;
    }

    private static long key(int rx, int rz) {
        // rx fills the high 32 bits and rz the low 32; masking rz keeps its sign bits out of rx's
        // half, so rx = 1, rz = -1 gives 0x00000001FFFFFFFF.
        return ((long) rx << 32) ^ (rz & 0xFFFFFFFFL);
    }

    /**
     * Receives each cell parsed by read, so region can cache it while visit forwards it.
     */
    @FunctionalInterface
    private interface Cell {
        void read(Vec3i cell, Entry entry);
    }

    /** Streams one region file's cells to {@code each}. */
    private static void read(Path file, Cell each) throws IOException {
        // Top-level entries other than a compound named cells are read and discarded to move the
        // stream past them.
        try (NbtIO.Reader in = new NbtIO.Reader(Files.newInputStream(file))) {
            for (String entry = in.next(); entry != null; entry = in.next()) {
                // 10 is the NBT compound tag.
                if (!entry.equals("cells") || in.type() != 10) {
                    in.value();
                    continue;
                }
                in.enter();
                for (String at = in.next(); at != null; at = in.next()) {
                    // Each entry name inside cells is the cell's x,y,z coordinates, separated by
                    // commas.
                    String[] xyz = at.split(",");
                    CompoundTag cell = (CompoundTag) in.value();
                    Map<String, String> values = new LinkedHashMap<>();
                    for (Map.Entry<String, Tag> value : cell.getCompound("values").entries()
                            .entrySet()) {
                        // Every value must be a string tag; any other type throws, and callers
                        // treat that as an unreadable region.
                        values.put(value.getKey(), ((Tag.StringTag) value.getValue()).value());
                    }
                    List<Integer> lines = new ArrayList<>();
                    for (int line : cell.getIntArray("lines")) {
                        lines.add(line);
                    }
                    each.read(new Vec3i(Integer.parseInt(xyz[0]),
                            Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2])),
                            new Entry(Map.copyOf(values), List.copyOf(lines)));
                }
            }
        }
    }

    private Map<Vec3i, Entry> region(int rx, int rz) {
        // A hit also moves the region to the newest end of the access order.
        Map<Vec3i, Entry> known = regions.get(key(rx, rz));
        if (known != null) {
            return known;
        }
        Map<Vec3i, Entry> cells = new HashMap<>();
        Path file = folder.resolve(regionFile(rx, rz));
        if (Files.isRegularFile(file)) {
            try {
                // Equal values and lines share one object across the region's cells.
                Map<Object, Object> same = new HashMap<>();
                read(file, (cell, entry) -> cells.put(cell,
                        new Entry(once(same, entry.values()), once(same, entry.lines()))));
            } catch (IOException | RuntimeException e) {
                logger.log(Level.WARNING, "Ignoring unreadable Kowloon address region " + file,
                        e);
                // A partly read region is discarded entirely rather than kept in part.
                cells.clear();
            }
        }
        // Missing and unreadable regions are cached empty too, so they are not retried until
        // evicted.
        regions.put(key(rx, rz), cells);
        held += cells.size();
        // Drop the eldest regions while over the cell cap or the region cap, keeping the newest.
        Iterator<Map.Entry<Long, Map<Vec3i, Entry>>> eldest =
                regions.entrySet().iterator();
        // The region just added is never evicted, even when it alone exceeds the cap. With most at
        // 500000 and held at 520000 after adding, eldest regions go until held is at most 500000
        // or only one region is left.
        while (regions.size() > 1 && (held > most || regions.size() > REGIONS_HELD)) {
            // The iterator starts at the least recently accessed region.
            held -= eldest.next().getValue().size();
            eldest.remove();
        }
        return cells;
    }

    /** Returns the first equal value seen, so equal values share one object. */
    @SuppressWarnings("unchecked")
    private static <T> T once(Map<Object, Object> same, T value) {
        // putIfAbsent returns the earlier equal value, or null when this one is the first.
        Object known = same.putIfAbsent(value, value);
        return known == null ? value : (T) known;
    }

    private static String regionFile(int rx, int rz) {
        // Builds names of the form REGION_FILE matches, for example r.-1.2.nbt.
        return "r." + rx + "." + rz + ".nbt";
    }

    /**
     * Loads every region file in the folder through the cache, so a full listing can evict regions
     * cached earlier; the returned set is a new set holding every cell key. A listing failure is
     * logged and leaves the set with what was added before it.
     */
    @Override
    public Set<Vec3i> cells() {
        open();
        Set<Vec3i> all = new HashSet<>();
        if (pass == 0) {
            return all;
        }
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : files.toList()) {
                Matcher m =
                        REGION_FILE.matcher(file.getFileName().toString());
                if (m.matches()) {
                    all.addAll(region(Integer.parseInt(m.group(1)),
                            Integer.parseInt(m.group(2))).keySet());
                }
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not list Kowloon addresses in " + folder, e);
        }
        return all;
    }

    @Override
    public Map<String, String> values(Vec3i cell) {
        Entry entry = entry(cell);
        // Unaddressed cells and cells in unreadable regions read as having no values.
        return entry == null ? Map.of() : entry.values();
    }

    public List<Integer> linesAt(Vec3i cell) {
        Entry entry = entry(cell);
        return entry == null ? List.of() : entry.lines();
    }

    private Entry entry(Vec3i cell) {
        open();
        if (pass == 0) {
            return null;
        }
        // floorDiv keeps negative coordinates in the right region: x = -1 falls in region -1, not
        // region 0.
        return region(Math.floorDiv(cell.x(), REGION), Math.floorDiv(cell.z(), REGION))
                .get(cell);
    }

    /**
     * Accepts signed integer region coordinates, matching the names regionFile builds.
     */
    private static final Pattern REGION_FILE = Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.nbt");

    /**
     * Visits region files in sorted path order. Each file is read straight from disk, so memory
     * holds only one region at a time. A region that fails to read is logged and skipped, but the
     * cells read from it before the failure have already reached the visitor.
     */
    @Override
    public void visit(Earlier.Visitor visitor) {
        open();
        if (pass == 0) {
            return;
        }
        List<Path> found = new ArrayList<>();
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : files.sorted().toList()) {
                if (REGION_FILE.matcher(file.getFileName().toString()).matches()) {
                    found.add(file);
                }
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not list Kowloon addresses in " + folder, e);
        }
        for (Path file : found) {
            // One region at a time, streamed without going through the cache.
            try {
                read(file, (cell, entry) -> visitor.cell(cell, entry.values()));
            } catch (IOException | RuntimeException e) {
                logger.log(Level.WARNING,
                        "Ignoring unreadable Kowloon address region " + file, e);
            }
        }
    }
}
