/*
 * Keeps a world's addresses on disk as NBT in two kinds of file. A head file holds the format,
 * pass, time, size, bottom, per-key serials, taken names and the next rank. One file per 16-by-16
 * region of cells holds that region's lines, cells and lane names. Public reads first call open(),
 * which reads the head once, finishes or discards an interrupted commit and hands a format 1 store
 * to LegacyAddressRecord; later reads load whole regions into an access-ordered cache bounded by
 * cell and region counts, or only a region's lines into a smaller cache. Lines are addressed by
 * Ref, and a replaced line leaves a pointer that lookups follow. write() rebuilds the whole folder
 * beside the old one and swaps it in, while Update gathers per-region working copies that commit()
 * writes as .new files, lists in saving.txt and then moves into place; every public method of the
 * store is synchronized, and Update's methods lock the store too.
 */
package com.ixvitia.minecraft.kowloon_core.world;

import com.ixvitia.minecraft.kowloon_core.model.Vec3i;
import com.ixvitia.minecraft.kowloon_core.nbt.CompoundTag;
import com.ixvitia.minecraft.kowloon_core.nbt.NbtIO;
import com.ixvitia.minecraft.kowloon_core.nbt.Tag;
import com.ixvitia.minecraft.kowloon_core.world.addresses.Addresses;
import com.ixvitia.minecraft.kowloon_core.world.addresses.CellList;
import com.ixvitia.minecraft.kowloon_core.world.addresses.Cells;
import com.ixvitia.minecraft.kowloon_core.world.addresses.Earlier;
import com.ixvitia.minecraft.kowloon_core.world.addresses.Line;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Kowloon's addresses, kept in a world's folder as one file per square region of cells plus a
 * head file. Regions are read only when they are looked at, and only so many are held at once.
 */
public final class AddressStore implements Earlier {

    /** The folder the addresses are kept in. */
    public static final String FOLDER = "kowloon-addresses";

    /** The cells a region spans on each side. */
    public static final int REGION = 16;

    /** Most cells read into memory at once. */
    public static final int CELLS_HELD = 500_000;

    /** Most regions held at once, empty ones included. */
    private static final int REGIONS_HELD = 1024;

    //Most line answers kept in recent before it is emptied.
    private static final int LINES_HELD = 16_384;

    /** Most regions whose lines alone are kept. */
    private static final int LINE_REGIONS_HELD = 24;

    /** The only format this writes. */
    public static final int FORMAT = 2;

    /**
     * Name of the head file; commit lists it in SAVING alongside the region files, so it is
     * swapped in together with them.
     */
    private static final String LINES = "lines.nbt";

    /**
     * Lists the files a commit has written with {@link #NEW} appended, so an interrupted commit
     * can be finished the next time the store is opened.
     */
    static final String SAVING = "saving.txt";

    /**
     * Suffix of files written by a commit but not yet moved into place; recover() deletes any that
     * SAVING does not list.
     */
    static final String NEW = ".new";

    /**
     * The head entries head() needs before it may stop at a "lines" list instead of reading past
     * it.
     */
    private static final List<String> HEAD =
            List.of("format", "pass", "time", "size", "bottom");

    /**
     * Matches the names regionFile() builds, with group 1 the region x and group 2 the region z,
     * both possibly negative: "r.-1.3.nbt" gives rx -1 and rz 3.
     */
    private static final Pattern REGION_FILE =
            Pattern.compile("r\\.(-?\\d+)\\.(-?\\d+)\\.nbt");

    /** Where a line is stored: its region and its index there. */
    public record Ref(int rx, int rz, int index) {
    }

    /** A membership of a line under a key, with its number if it has one. */
    public record Link(String key, Ref line, String number) {
    }

    /** What a line remembers about itself. */
    public record Recorded(String key, int serial, String name, boolean loop, boolean settled,
            List<Vec3i> cells, List<Link> links) {

        /**
         * List.copyOf leaves links as an unmodifiable list and rejects null elements, so a
         * Recorded never holds a null link.
         */
        public Recorded {
            cells = CellList.copyOf(cells);
            links = List.copyOf(links);
        }
    }

    /**
     * A line as kept in a region file. When into is set the entry is only a pointer, and its key
     * is null, its serial and rank are 0 and its cells and links are empty. Rank sets the line's
     * place in named().
     */
    private record StoredLine(String key, int serial, String name, boolean loop, boolean settled,
            int rank, CellList cells, List<Link> links, Ref into) {
    }

    /**
     * The refs of the lines at one cell, as stored and not yet followed through pointers, and the
     * cell's links.
     */
    private record StoredCell(List<Ref> lines, List<Link> links) {
    }

    /**
     * A region's lines are indexed by Ref.index, its cells are keyed by position, and its lanes
     * are keyed by the string lane() builds. EMPTY stands for a missing or unreadable file and is
     * shared and immutable.
     */
    private record Region(List<StoredLine> lines, Map<Vec3i, StoredCell> cells,
            Map<String, String> lanes) {

        static final Region EMPTY = new Region(List.of(), Map.of(), Map.of());
    }

    /**
     * Builds the key a lane is stored under: key "road", from (1,2,3) and along 4 give "road 1,2,3
     * 4".
     */
    private static String lane(String key, Vec3i from, int along) {
        return key + " " + from.x() + "," + from.y() + "," + from.z() + " " + along;
    }

    /**
     * Packs two ints into one long, with a in the high 32 bits and b's bits in the low 32. (int)
     * (k >> 32) gives a back and (int) k gives b; for example (-1, 2) packs to 0xFFFFFFFF00000002.
     */
    private static long key(int a, int b) {
        return (long) a << 32 ^ (b & 0xFFFF_FFFFL);
    }

    /**
     * floorDiv rounds toward negative infinity, so cells 0..15 fall in region 0, cell 16 in region
     * 1, and cell -1 in region -1 rather than 0.
     */
    private static int regionOf(int cell) {
        return Math.floorDiv(cell, REGION);
    }

    private static String regionFile(int rx, int rz) {
        return "r." + rx + "." + rz + ".nbt";
    }

    /**
     * The live folder, then the folder write() builds into and the folder it moves the live one to
     * while swapping.
     */
    private final Path folder;
    private final Path temp;
    private final Path old;
    private final Logger logger;
    /**
     * Cap on the cells held by whole cached regions; region() evicts once held exceeds it.
     */
    private final int most;

    //Read from the head file the first time anything is asked, and again after a write.
    private boolean opened;
    /**
     * 0 means no readable addresses, 1 means the legacy record answers, and FORMAT means the
     * fields below were read from the head.
     */
    private int format;
    private int pass;
    private int size;
    private int bottom;
    private long time;
    /**
     * Per-key highest serial and taken names from the head; an Update copies these when it is
     * created and commit replaces them.
     */
    private Map<String, Integer> highest = Map.of();
    private Map<String, Earlier.Taken> taken = Map.of();
    /**
     * Rank the next added line receives; write() sets it to the number of lines written, so later
     * additions rank after every written line.
     */
    private int nextRank;

    /** A format 1 store, read through the older record. */
    private LegacyAddressRecord legacy;

    /**
     * Access-ordered, so iteration starts at the least recently used region, which is where
     * region() evicts from; held is the sum of the cell counts of the regions kept here.
     */
    private final LinkedHashMap<Long, Region> regions = new LinkedHashMap<>(16, 0.75F, true);
    private int held;

    /**
     * Line lists read without their cells, for entry(). The eldest is dropped once more than
     * LINE_REGIONS_HELD regions are held, and a region already whole in regions is never looked up
     * here.
     */
    private final LinkedHashMap<Long, List<StoredLine>> linesOnly =
            new LinkedHashMap<>(16, 0.75F, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Long, List<StoredLine>> eldest) {
                    return size() > LINE_REGIONS_HELD;
                }
            };

    /**
     * Cache of lineValues results keyed by the ref as asked. It is emptied all at once when full
     * rather than trimmed, and cleared by forget() and commit().
     */
    private final Map<Ref, Map<String, String>> recent = new HashMap<>();

    /**
     * named is built lazily by named() or linesAt(); placeInNamed maps each ref kept as itself to
     * its index in named. forget() and commit() reset both to null.
     */
    private List<Earlier.Named> named;
    private Map<Ref, Integer> placeInNamed;

    /**
     * A store kept in a world's {@code kowloon-addresses} folder.
     *
     * @param worldFolder the world's folder
     * @param logger      where trouble is reported
     */
    public AddressStore(Path worldFolder, Logger logger) {
        // Uses CELLS_HELD as the cap on cells held in memory.
        this(worldFolder, logger, CELLS_HELD);
    }

    /**
     * @param worldFolder the world's folder
     * @param logger      where trouble is reported
     * @param held        most cells read into memory at once
     */
    public AddressStore(Path worldFolder, Logger logger, int held) {
        // The temporary and old folders sit beside the live one, so the moves in write() stay
        // within one parent folder.
        this.folder = worldFolder.resolve(FOLDER);
        this.temp = worldFolder.resolve(FOLDER + ".tmp");
        this.old = worldFolder.resolve(FOLDER + ".old");
        this.logger = logger;
        this.most = held;
    }

    /**
     * Whether any addresses have been written.
     *
     * @return whether some are
     */
    public synchronized boolean exists() {
        // open() leaves format at 0 when no head exists, when it can't be read, or when its format
        // is unknown.
        return format() != 0;
    }

    /**
     * The format the addresses in the world are kept in: {@link #FORMAT}, an earlier format this
     * version still reads, or 0, which means none.
     *
     * @return the format
     */
    public synchronized int format() {
        // Every public reader calls open() first; it does nothing after the first successful or
        // failed call, until write() clears opened.
        open();
        return format;
    }

    /**
     * The pass the addresses were written by.
     *
     * @return the pass of the addresses now written, or 0 if there are none
     */
    public synchronized int pass() {
        open();
        // A format 1 store answers through the legacy record; otherwise the value comes from the
        // head, or stays 0 when there is none.
        return legacy != null ? legacy.pass() : pass;
    }

    /**
     * The time recorded with the addresses.
     *
     * @return the time
     */
    public synchronized long time() {
        open();
        return legacy != null ? legacy.time() : time;
    }

    /**
     * The size recorded with the addresses.
     *
     * @return the size
     */
    public synchronized int size() {
        open();
        return legacy != null ? legacy.size() : size;
    }

    /**
     * The bottom recorded with the addresses.
     *
     * @return the bottom
     */
    public synchronized int bottom() {
        open();
        return legacy != null ? legacy.bottom() : bottom;
    }

    /** What was named the last time around. */
    @Override
    public synchronized List<Earlier.Named> named() {
        // The list is read once from every region file's lines and then reused until forget() or
        // commit() clears it.
        open();
        if (legacy != null) {
            return legacy.named();
        }
        if (format == 0) {
            return List.of();
        }
        if (named == null) {
            named = Collections.unmodifiableList(readNamed(null));
        }
        return named;
    }

    /** The highest serial written for each key. */
    @Override
    public synchronized Map<String, Integer> highest() {
        open();
        return legacy != null ? legacy.highest() : highest;
    }

    /** The names taken for each key, and the number still open. */
    @Override
    public synchronized Map<String, Earlier.Taken> taken() {
        open();
        // The legacy record supplies no taken names here, so a format 1 store reports none.
        return legacy != null ? Map.of() : taken;
    }

    /** The name recorded for a lane of a key from a cell along a direction, or null. */
    @Override
    public synchronized String laneName(String key, Vec3i from, int along) {
        // Reads the whole region the lane's start cell falls in, which counts against the held
        // cells.
        open();
        if (legacy != null || format == 0) {
            return null;
        }
        return region(regionOf(from.x()), regionOf(from.z()))
                .lanes().get(lane(key, from, along));
    }

    /**
     * The lines recorded at a cell, each followed to where it is kept now.
     *
     * @param cell the cell
     * @return the lines there
     */
    public synchronized List<Ref> linesOf(Vec3i cell) {
        // Each stored ref goes through resolve(), so a line that became part of another is
        // reported as the line it points to.
        open();
        StoredCell stored = legacy != null ? null : stored(cell);
        if (stored == null) {
            return List.of();
        }
        List<Ref> lines = new ArrayList<>(stored.lines().size());
        for (Ref ref : stored.lines()) {
            lines.add(resolve(ref));
        }
        return lines;
    }

    /** The links recorded at a cell, exactly as recorded. */
    public synchronized List<Link> linksOf(Vec3i cell) {
        open();
        StoredCell stored = legacy != null ? null : stored(cell);
        // Links are returned without following their refs through pointers.
        return stored == null ? List.of() : stored.links();
    }

    /** What a line remembers about itself, or null if there is no such line. */
    public synchronized Recorded recorded(Ref ref) {
        open();
        // The ref is resolved and then read; a missing line, or a chain of pointers that never
        // reaches a line, gives null.
        StoredLine line = legacy == null && format != 0 ? line(resolve(ref)) : null;
        return line == null ? null
                : new Recorded(line.key(), line.serial(), line.name(), line.loop(), line.settled(),
                        line.cells(), line.links());
    }

    /** Follows a stored pointer to the line actually kept there. */
    public synchronized Ref resolve(Ref ref) {
        open();
        if (legacy != null || format == 0) {
            return ref;
        }
        //Gives up after 64 hops, so a cycle of pointers can't hang it.
        for (int hops = 0; hops < 64; hops++) {
            // A ref past the end of its region's lines, or into a region with no file, ends the
            // walk at that ref.
            StoredLine line = entry(ref);
            if (line == null || line.into() == null) {
                return ref;
            }
            ref = line.into();
        }
        // After 64 hops the ref reached is returned even if it is still a pointer.
        return ref;
    }

    /** How many cells have been read into memory. */
    public synchronized int cellsHeld() {
        // Counts only the cells of whole regions held, not the lines kept in linesOnly.
        open();
        return legacy != null ? legacy.cellsHeld() : held;
    }

    /** Every cell stored anywhere. */
    @Override
    public synchronized Set<Vec3i> cells() {
        open();
        if (legacy != null) {
            return legacy.cells();
        }
        //Every region file is read.
        Set<Vec3i> all = new HashSet<>();
        // Each region goes through region(), so reading many files can evict earlier ones while
        // the set is gathered.
        for (Path file : regionFiles()) {
            Matcher m = REGION_FILE.matcher(file.getFileName().toString());
            if (m.matches()) {
                all.addAll(region(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)))
                        .cells().keySet());
            }
        }
        return all;
    }

    /** What is recorded at a cell, first answer for a key first. */
    @Override
    public synchronized Map<String, String> values(Vec3i cell) {
        // Values are gathered in three passes and the first value for a key wins. First come the
        // numbers on the cell's own links, then the values of the lines those links point to, then
        // the values of the cell's own lines. For example, a link ("block", ref, "7") gives
        // block=7 before any line can set block.
        open();
        if (legacy != null) {
            return legacy.values(cell);
        }
        StoredCell stored = stored(cell);
        if (stored == null) {
            return Map.of();
        }
        Map<String, String> values = new LinkedHashMap<>();
        for (Link link : stored.links()) {
            if (link.number() != null) {
                values.putIfAbsent(link.key(), link.number());
            }
        }
        //Then what the linked lines answer, and then the cell's own lines, lowest serial first.
        for (Link link : stored.links()) {
            // lineValues caches by ref, so a line linked from many cells is worked out once.
            lineValues(link.line()).forEach(values::putIfAbsent);
        }
        List<Ref> own = stored.lines();
        // The list is copied before sorting, so the stored list is left unchanged. A ref whose
        // line can't be found sorts last through Integer.MAX_VALUE.
        if (own.size() > 1) {
            own = new ArrayList<>(own);
            own.sort(Comparator.comparingInt(lineRef -> {
                StoredLine line = line(lineRef);
                return line == null ? Integer.MAX_VALUE : line.serial();
            }));
        }
        for (Ref ref : own) {
            lineValues(ref).forEach(values::putIfAbsent);
        }
        return values;
    }

    /**
     * The keys linked at a cell, or through the lines it is linked to, that have no value there
     * yet.
     *
     * @param cell the cell
     * @return the keys
     */
    public synchronized Set<String> waiting(Vec3i cell) {
        // A key waits when some link without a number names it, either at the cell or on a line
        // reached through links or the cell's own lines. The result is a sorted TreeSet.
        open();
        if (legacy != null) {
            return Set.of();
        }
        StoredCell stored = stored(cell);
        if (stored == null) {
            return Set.of();
        }
        Set<String> keys = new TreeSet<>();
        // Shared by every walk from this cell, so a line reached twice, or through a cycle of
        // links, is walked only once.
        Set<Ref> seen = new HashSet<>();
        for (Link link : stored.links()) {
            if (link.number() == null) {
                keys.add(link.key());
            }
            lineWaiting(link.line(), seen, keys);
        }
        //The cell's own lines count as well.
        for (Ref ref : stored.lines()) {
            lineWaiting(ref, seen, keys);
        }
        if (!keys.isEmpty()) {
            //Keys that already have a value here aren't waiting.
            keys.removeAll(values(cell).keySet());
        }
        return keys;
    }

    /**
     * Walks one line's links depth first. seen.add is false for a ref already visited, which stops
     * the walk and keeps cycles from recursing forever.
     */
    private void lineWaiting(Ref ref, Set<Ref> seen, Set<String> keys) {
        StoredLine line = seen.add(ref) ? line(ref) : null;
        if (line == null) {
            return;
        }
        for (Link link : line.links()) {
            if (link.number() == null) {
                keys.add(link.key());
            }
            lineWaiting(link.line(), seen, keys);
        }
    }

    /**
     * The places in {@link #named()} of the lines recorded at a cell.
     *
     * @param cell the cell
     * @return the places
     */
    public synchronized List<Integer> linesAt(Vec3i cell) {
        // Maps each stored ref at the cell to its index in named(). Refs with no place there, such
        // as pointer entries or lines that can't be read, are left out, and the result is
        // unmodifiable.
        open();
        if (legacy != null) {
            return legacy.linesAt(cell);
        }
        StoredCell stored = stored(cell);
        if (stored == null || stored.lines().isEmpty()) {
            return List.of();
        }
        if (placeInNamed == null) {
            //Reads the named lines again to learn where each one is placed.
            Map<Ref, Integer> places = new HashMap<>();
            // Rebuilding named here keeps it and placeInNamed from the same read, so the indexes
            // match the list named() returns.
            named = Collections.unmodifiableList(readNamed(places));
            placeInNamed = places;
        }
        List<Integer> places = new ArrayList<>(stored.lines().size());
        for (Ref ref : stored.lines()) {
            Integer place = placeInNamed.get(ref);
            if (place != null) {
                places.add(place);
            }
        }
        return List.copyOf(places);
    }

    /**
     * Returns null when there are no addresses, and otherwise loads the whole region of the cell.
     */
    private StoredCell stored(Vec3i cell) {
        return format == 0 ? null
                : region(regionOf(cell.x()), regionOf(cell.z())).cells().get(cell);
    }

    /** The line a pointer ends at, or null if there is none. */
    private StoredLine line(Ref ref) {
        // Follows pointers like resolve(), but yields the line itself.
        StoredLine line = entry(ref);
        for (int hops = 0; line != null && line.into() != null && hops < 64; hops++) {
            line = entry(line.into());
        }
        //A chain that never reached a line gives none.
        return line != null && line.into() == null ? line : null;
    }

    /**
     * Looks up the entry at a ref without following pointers. A whole region already held is used
     * first; otherwise only the region's line list is read and cached in linesOnly. A missing or
     * unreadable file caches an empty list, and a ref outside the list gives null.
     */
    private StoredLine entry(Ref ref) {
        long home = key(ref.rx(), ref.rz());
        Region whole = regions.get(home);
        // Checks the whole-region cache first so its lines are not read a second time.
        List<StoredLine> lines = whole != null ? whole.lines() : linesOnly.get(home);
        if (lines == null) {
            //Reads only the region's lines, and keeps them.
            lines = readLines(folder.resolve(regionFile(ref.rx(), ref.rz())), null);
            linesOnly.put(home, lines);
        }
        return ref.index() >= 0 && ref.index() < lines.size() ? lines.get(ref.index()) : null;
    }

    /** What a line answers, kept in {@link #recent}. */
    private Map<String, String> lineValues(Ref ref) {
        // A cached answer is returned by the ref as asked, even if that ref is a pointer.
        Map<String, String> known = recent.get(ref);
        if (known != null) {
            return known;
        }
        StoredLine line = line(ref);
        if (line == null) {
            return Map.of();
        }
        // A line with no links answers only its own name and serial, so the recursive walk is
        // skipped.
        Map<String, String> values = line.links().isEmpty() ? ownValues(line)
                : lineValues(ref, line, new HashSet<>(), line.rank());
        // Once LINES_HELD answers are kept, the whole cache is emptied before the new one is
        // stored.
        if (recent.size() >= LINES_HELD) {
            recent.clear();
        }
        recent.put(ref, values);
        return values;
    }

    /**
     * Key "road", name "Main" and serial 3 give {road=Main, road#=3}; with no name only road#=3 is
     * given.
     */
    private static Map<String, String> ownValues(StoredLine line) {
        //The name under the key, and the serial under the key followed by #.
        Map<String, String> values = new LinkedHashMap<>(4);
        if (line.name() != null) {
            values.put(line.key(), line.name());
        }
        values.put(line.key() + "#", Integer.toString(line.serial()));
        return values;
    }

    /**
     * A line's own values first, then the numbers of its links and the values of the lines it
     * links to. The lines in {@code above} are being answered already and are skipped.
     */
    private Map<String, String> lineValues(Ref ref, StoredLine line, Set<Ref> above, int asked) {
        // The line's own values go first, so its own name beats anything a linked line gives for
        // the same key.
        Map<String, String> values = ownValues(line);
        // above holds the lines on the current path. Removing this ref again on return lets a
        // sibling branch reach the same line by another route.
        above.add(ref);
        for (Link link : line.links()) {
            if (link.number() != null) {
                values.putIfAbsent(link.key(), link.number());
            }
            Ref of = link.line();
            // A link back into the current path is skipped, which ends cycles among lines ranked
            // at or after the one asked.
            if (above.contains(of)) {
                continue;
            }
            // A link to a missing line, or to a chain of pointers that never reaches a line, adds
            // nothing beyond its number.
            StoredLine on = line(of);
            if (on == null) {
                continue;
            }
            //A line ranked before the one asked about is answered as a whole, through the cache.
            (on.rank() < asked ? lineValues(of) : lineValues(of, on, above, asked))
                    .forEach(values::putIfAbsent);
        }
        above.remove(ref);
        return values;
    }

    /**
     * Reads the head once and sets the format. Every field it fills is reset first, so a failed or
     * partial read never leaves values from an earlier store.
     */
    private void open() {
        if (opened) {
            return;
        }
        opened = true;
        format = 0;
        pass = 0;
        legacy = null;
        highest = Map.of();
        taken = Map.of();
        nextRank = 0;
        try {
            //A write that stopped after moving the folder away leaves only the old one.
            if (!Files.exists(folder) && Files.isDirectory(old)) {
                // The atomic move restores the old folder as the live one before anything else is
                // read from it.
                Files.move(old, folder, StandardCopyOption.ATOMIC_MOVE);
            }
            // Runs before the head is read, so a commit that was listed in SAVING but not fully
            // moved is finished, and its new head is the one read.
            recover();
            Path file = folder.resolve(LINES);
            if (!Files.isRegularFile(file)) {
                return;
            }
            CompoundTag head = head(file);
            int found = head.getInt("format");
            // A format 1 head is read through LegacyAddressRecord. If that record reports pass 0,
            // the world reads as never addressed and legacy is dropped.
            if (found == 1) {
                legacy = new LegacyAddressRecord(folder, logger, most);
                format = legacy.pass() > 0 ? 1 : 0;
                if (format == 0) {
                    legacy = null;
                }
                return;
            }
            if (found != FORMAT) {
                logger.warning("Kowloon addresses in " + folder + " are in a format this version"
                        + " doesn't read; the world reads as never addressed.");
                return;
            }
            Map<String, Integer> serials = new HashMap<>();
            // Only int entries are taken as serials; entries of any other type are skipped.
            for (Map.Entry<String, Tag> e : head.findCompound("serials")
                    .map(CompoundTag::entries).orElse(Map.of()).entrySet()) {
                if (e.getValue() instanceof Tag.IntTag given) {
                    serials.put(e.getKey(), given.value());
                }
            }
            Map<String, Earlier.Taken> names = new HashMap<>();
            for (Map.Entry<String, Tag> e : head.findCompound("names")
                    .map(CompoundTag::entries).orElse(Map.of()).entrySet()) {
                // Each names entry must be a compound with "open" and an optional "taken" list of
                // strings. A wrong type throws a ClassCastException, which the catch below turns
                // into an unread store.
                CompoundTag of = (CompoundTag) e.getValue();
                List<String> late = new ArrayList<>();
                if (of.contains("taken")) {
                    for (Tag name : of.getList("taken")) {
                        late.add(((Tag.StringTag) name).value());
                    }
                }
                names.put(e.getKey(), new Earlier.Taken(of.getInt("open"), late));
            }
            time = head.getLong("time");
            size = head.getInt("size");
            bottom = head.getInt("bottom");
            pass = head.getInt("pass");
            //A head without a rank starts at 0.
            nextRank = head.contains("rank") ? head.getInt("rank") : 0;
            highest = Map.copyOf(serials);
            taken = Map.copyOf(names);
            // Set only after every entry was read, so an exception part way through leaves format
            // at 0.
            format = FORMAT;
        } catch (IOException | RuntimeException e) {
            //An addresses store that cannot be read reads as never addressed.
            format = 0;
            pass = 0;
            legacy = null;
            highest = Map.of();
            taken = Map.of();
            logger.log(Level.WARNING, "Ignoring unreadable Kowloon addresses in " + folder, e);
        }
    }

    /**
     * Deletes what was written but never accepted, and accepts whatever a write already listed in
     * {@link #SAVING}.
     */
    private void recover() throws IOException {
        // Without the folder there is nothing to finish or discard.
        if (!Files.isDirectory(folder)) {
            return;
        }
        Path saving = folder.resolve(SAVING);
        if (Files.isRegularFile(saving)) {
            // Each listed file whose .new copy exists replaces the live one atomically. Names
            // already moved have no .new file and are skipped, so running this again after a crash
            // part way through finishes the same commit.
            for (String name : Files.readAllLines(saving)) {
                Path written = folder.resolve(name + NEW);
                if (name.isBlank() || !Files.isRegularFile(written)) {
                    continue;
                }
                Files.move(written, folder.resolve(name), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            }
            // SAVING is deleted only after every listed move, so until then the commit counts as
            // accepted and will be finished.
            Files.delete(saving);
        }
        // Any .new file still present belongs to a commit that never wrote SAVING, and is
        // discarded.
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : files.toList()) {
                if (file.getFileName().toString().endsWith(NEW)) {
                    Files.delete(file);
                }
            }
        }
    }

    /**
     * Reads the head with a streaming reader. Tag type 9 is the NBT list id, so a large "lines"
     * list after the head entries is never loaded.
     */
    private static CompoundTag head(Path file) throws IOException {
        CompoundTag root = new CompoundTag();
        try (NbtIO.Reader in = new NbtIO.Reader(Files.newInputStream(file))) {
            for (String entry = in.next(); entry != null; entry = in.next()) {
                //Stops at the lines once every entry of the head has been read.
                if (entry.equals("lines") && in.type() == 9) {
                    if (HEAD.stream().allMatch(root.entries()::containsKey)) {
                        return root;
                    }
                    //Otherwise skips them.
                    for (int left = in.list(); left > 0; left--) {
                        in.element();
                    }
                    continue;
                }
                root.put(entry, in.value());
            }
        }
        return root;
    }

    /**
     * Drops every cache and zeroes held, so the next read goes back to the files.
     */
    private void forget() {
        regions.clear();
        linesOnly.clear();
        recent.clear();
        held = 0;
        named = null;
        placeInNamed = null;
    }

    /**
     * Listed only for FORMAT, and sorted, so walks over region files run in name order. A listing
     * failure is logged, and whatever was gathered before it is returned.
     */
    private List<Path> regionFiles() {
        if (format != FORMAT) {
            return List.of();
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
        return found;
    }

    /**
     * Returns the cached region or reads it and then evicts from the least recently used end while
     * held exceeds most or more than REGIONS_HELD regions are kept. For example, with most 500,000
     * and held 499,990, reading a region of 50 cells brings held to 500,040 and evicts until it is
     * back under the cap. The region just read is the newest and size() > 1 keeps it, so a single
     * region larger than the cap is still held.
     */
    private Region region(int rx, int rz) {
        Region known = regions.get(key(rx, rz));
        if (known != null) {
            return known;
        }
        Region read = read(folder.resolve(regionFile(rx, rz)));
        regions.put(key(rx, rz), read);
        held += read.cells().size();
        Iterator<Map.Entry<Long, Region>> eldest = regions.entrySet().iterator();
        while (regions.size() > 1 && (held > most || regions.size() > REGIONS_HELD)) {
            held -= eldest.next().getValue().cells().size();
            eldest.remove();
        }
        return read;
    }

    /**
     * Reads a whole region file. A missing file gives the shared EMPTY, and an unreadable one is
     * logged and gives EMPTY too.
     */
    private Region read(Path file) {
        if (!Files.isRegularFile(file)) {
            return Region.EMPTY;
        }
        try {
            CompoundTag root = NbtIO.read(Files.readAllBytes(file)).tag();
            // One sharing map for the whole file, so equal keys, refs and ref lists across lines
            // and cells share one instance.
            Map<Object, Object> same = new HashMap<>();
            List<StoredLine> lines = new ArrayList<>();
            if (root.contains("lines")) {
                for (Tag tag : root.getList("lines")) {
                    lines.add(storedLine((CompoundTag) tag, same));
                }
            }
            Map<Vec3i, StoredCell> cells = root.contains("cells")
                    ? unpack(root.getCompound("cells"), same) : new HashMap<>();
            Map<String, String> lanes = new HashMap<>();
            for (Map.Entry<String, Tag> entry : root.findCompound("lanes")
                    .map(CompoundTag::entries).orElse(Map.of()).entrySet()) {
                lanes.put(entry.getKey(), ((Tag.StringTag) entry.getValue()).value());
            }
            return new Region(lines, cells, lanes);
        } catch (IOException | RuntimeException e) {
            logger.log(Level.WARNING, "Ignoring unreadable Kowloon address region " + file, e);
            return Region.EMPTY;
        }
    }

    /**
     * Builds one entry of a region's line list. A compound with neither key nor into gives a null
     * entry that keeps its index, which is how tag() writes a null line.
     */
    private static StoredLine storedLine(CompoundTag line, Map<Object, Object> same) {
        if (!line.contains("key")) {
            //A line that became part of another keeps only a pointer to it.
            if (!line.contains("into")) {
                return null;
            }
            // The array holds the pointer's rx, rz and index in that order.
            int[] into = line.getIntArray("into");
            return new StoredLine(null, 0, null, false, false, 0, CellList.of(new long[0]),
                    List.of(), new Ref(into[0], into[1], into[2]));
        }
        // Cells are stored as flat x, layer, z triples; integer division drops a trailing partial
        // triple.
        int[] flat = line.getIntArray("cells");
        long[] cells = new long[flat.length / 3];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = Cells.pack(flat[3 * i], flat[3 * i + 1], flat[3 * i + 2]);
        }
        return new StoredLine(once(same, line.getString("key")),
                line.getInt("serial"), line.findString("name").orElse(null),
                line.getInt("loop") != 0, line.getInt("settled") != 0, line.getInt("rank"),
                CellList.of(cells), links(line, same), null);
    }

    /** The lines a file keeps, without reading its cells. */
    private List<StoredLine> readLines(Path file, Map<Object, Object> same) {
        // Reads a region's line list without its cells, by streaming entries and skipping each one
        // until the "lines" list. It stops at "cells", because the files written here put the
        // lines before the cells. A missing file gives an empty list, and an unreadable one is
        // logged and also gives an empty list.
        if (!Files.isRegularFile(file)) {
            return List.of();
        }
        //Equal keys and refs are shared within one read.
        if (same == null) {
            same = new HashMap<>();
        }
        List<StoredLine> lines = new ArrayList<>();
        try (NbtIO.Reader in = new NbtIO.Reader(Files.newInputStream(file))) {
            for (String entry = in.next(); entry != null && !entry.equals("cells");
                    entry = in.next()) {
                if (entry.equals("lines") && in.type() == 9) {
                    for (int left = in.list(); left > 0; left--) {
                        lines.add(storedLine((CompoundTag) in.element(), same));
                    }
                    return lines;
                }
                in.value();
            }
            return lines;
        } catch (IOException | RuntimeException e) {
            logger.log(Level.WARNING, "Ignoring unreadable Kowloon address region " + file, e);
            return List.of();
        }
    }

    /**
     * Builds the packed form a region's cells are written in: flat arrays of positions, of the
     * lines at each cell and of the links at each cell, with keys and numbers listed once.
     */
    private static final class Packed {

        private int[] at = new int[96];
        private int[] lines = new int[128];
        private int[] links = new int[64];
        private int atUsed;
        private int linesUsed;
        private int linksUsed;
        private final Map<String, Integer> keys = new LinkedHashMap<>();
        private final Map<String, Integer> numbers = new LinkedHashMap<>();

        /**
         * Returns the same array if it has room, or a copy grown to twice its length or to exactly
         * what is needed, whichever is larger.
         */
        private static int[] room(int[] in, int used, int more) {
            return used + more <= in.length ? in
                    : Arrays.copyOf(in, Math.max(in.length * 2, used + more));
        }

        /**
         * Reserves room for every line and link of the cell in advance. line() and link() write
         * without checking, so exactly inLines line() calls and memberships link() calls must
         * follow each cell() before the next cell.
         */
        void cell(int x, int layer, int z, int inLines, int memberships) {
            at = room(at, atUsed, 3);
            at[atUsed++] = x;
            at[atUsed++] = layer;
            at[atUsed++] = z;
            lines = room(lines, linesUsed, 1 + 3 * inLines);
            lines[linesUsed++] = inLines;
            links = room(links, linksUsed, 1 + 5 * memberships);
            links[linksUsed++] = memberships;
        }

        void line(int rx, int rz, int place) {
            lines[linesUsed++] = rx;
            lines[linesUsed++] = rz;
            lines[linesUsed++] = place;
        }

        void link(String key, int rx, int rz, int place, String number) {
            // computeIfAbsent gives each new key the next index, 0, 1, 2 and so on, in first-seen
            // order; that order is kept by the LinkedHashMap that tag() writes.
            links[linksUsed++] = keys.computeIfAbsent(key, k -> keys.size());
            links[linksUsed++] = rx;
            links[linksUsed++] = rz;
            links[linksUsed++] = place;
            links[linksUsed++] = number == null ? -1
                    : numbers.computeIfAbsent(number, n -> numbers.size());
        }

        /**
         * The arrays are trimmed to their used length. List element type 8 is the NBT string id.
         */
        CompoundTag tag() {
            return new CompoundTag()
                    .put("at", new Tag.IntArrayTag(Arrays.copyOf(at, atUsed)))
                    .put("lines", new Tag.IntArrayTag(Arrays.copyOf(lines, linesUsed)))
                    .put("links", new Tag.IntArrayTag(Arrays.copyOf(links, linksUsed)))
                    .put("keys", Tag.ListTag.of((byte) 8,
                            keys.keySet().stream().map(Tag.StringTag::new).toList()))
                    .put("numbers", Tag.ListTag.of((byte) 8,
                            numbers.keySet().stream().map(Tag.StringTag::new).toList()));
        }
    }

    /**
     * Reverses Packed. One cell is read per x, layer, z triple, with l and k as cursors that move
     * through the line and link arrays in step. The map is sized so the default 0.75 load factor
     * holds every cell without rehashing.
     */
    private static Map<Vec3i, StoredCell> unpack(CompoundTag packed, Map<Object, Object> same) {
        int[] at = packed.getIntArray("at");
        int[] lines = packed.getIntArray("lines");
        int[] links = packed.getIntArray("links");
        List<Tag> keys = packed.getList("keys");
        List<Tag> numbers = packed.getList("numbers");
        Map<Vec3i, StoredCell> cells = new HashMap<>(at.length / 3 * 4 / 3 + 1);
        int l = 0;
        int k = 0;
        for (int c = 0; c + 2 < at.length; c += 3) {
            int inLines = lines[l++];
            List<Ref> in = inLines == 0 ? List.of() : new ArrayList<>(inLines);
            for (int i = 0; i < inLines; i++, l += 3) {
                in.add(once(same, new Ref(lines[l], lines[l + 1], lines[l + 2])));
            }
            int memberships = links[k++];
            List<Link> of = memberships == 0 ? List.of() : new ArrayList<>(memberships);
            for (int i = 0; i < memberships; i++, k += 5) {
                of.add(new Link(((Tag.StringTag) keys.get(links[k])).value(),
                        once(same, new Ref(links[k + 1], links[k + 2], links[k + 3])),
                        links[k + 4] < 0 ? null
                                : ((Tag.StringTag) numbers.get(links[k + 4])).value()));
            }
            cells.put(new Vec3i(at[c], at[c + 1], at[c + 2]),
                    new StoredCell(once(same, in), once(same, of)));
        }
        return cells;
    }

    /**
     * Reads a line's links from its "links" list of compounds, each with a key, a three-int line
     * ref and an optional number.
     */
    private static List<Link> links(CompoundTag owner, Map<Object, Object> same) {
        if (!owner.contains("links")) {
            return List.of();
        }
        List<Link> links = new ArrayList<>();
        for (Tag tag : owner.getList("links")) {
            CompoundTag link = (CompoundTag) tag;
            int[] line = link.getIntArray("line");
            links.add(new Link(once(same, link.getString("key")),
                    once(same, new Ref(line[0], line[1], line[2])),
                    link.findString("number").orElse(null)));
        }
        return List.copyOf(links);
    }

    /** The instance equal to a value that was seen first, so equal values are shared. */
    @SuppressWarnings("unchecked")
    private static <T> T once(Map<Object, Object> same, T value) {
        Object known = same.putIfAbsent(value, value);
        return known == null ? value : (T) known;
    }

    /**
     * Every line still kept as itself, in the order of its rank. Lines whose rank is missing,
     * taken twice or out of range come after the ranked ones of the same rank.
     */
    private List<Earlier.Named> readNamed(Map<Ref, Integer> places) {
        List<Earlier.Named> byRank = new ArrayList<>();
        List<Ref> refs = places == null ? null : new ArrayList<>();
        List<int[]> loose = new ArrayList<>();
        List<Earlier.Named> looseLines = new ArrayList<>();
        List<Ref> looseRefs = new ArrayList<>();
        Map<Object, Object> same = new HashMap<>();
        for (Path file : regionFiles()) {
            Matcher m = REGION_FILE.matcher(file.getFileName().toString());
            if (!m.matches()) {
                continue;
            }
            int rx = Integer.parseInt(m.group(1));
            int rz = Integer.parseInt(m.group(2));
            List<StoredLine> found = readLines(file, same);
            for (int i = 0; i < found.size(); i++) {
                StoredLine line = found.get(i);
                if (line == null || line.into() != null) {
                    continue;
                }
                Earlier.Named named = new Earlier.Named(line.key(), line.serial(), line.name(),
                        line.cells(), line.settled());
                int rank = line.rank();
                // The upper bound limits how far a stored rank can stretch byRank with empty
                // slots.
                if (rank >= 0 && rank < 50_000_000
                        && (rank >= byRank.size() || byRank.get(rank) == null)) {
                    while (byRank.size() <= rank) {
                        byRank.add(null);
                        if (refs != null) {
                            refs.add(null);
                        }
                    }
                    byRank.set(rank, named);
                    if (refs != null) {
                        refs.set(rank, new Ref(rx, rz, i));
                    }
                } else {
                    loose.add(new int[]{rank, looseLines.size()});
                    looseLines.add(named);
                    looseRefs.add(new Ref(rx, rz, i));
                }
            }
        }
        boolean gaps = byRank.contains(null);
        // With every slot filled and nothing loose, byRank is already in order and each rank is
        // its index.
        if (!gaps && loose.isEmpty()) {
            if (places != null) {
                for (int i = 0; i < refs.size(); i++) {
                    places.put(refs.get(i), i);
                }
            }
            return byRank;
        }
        List<Object[]> all = new ArrayList<>();
        for (int i = 0; i < byRank.size(); i++) {
            if (byRank.get(i) != null) {
                all.add(new Object[]{i, 0, byRank.get(i), refs == null ? null : refs.get(i)});
            }
        }
        for (int[] l : loose) {
            all.add(new Object[]{l[0], 1, looseLines.get(l[1]), looseRefs.get(l[1])});
        }
        // Sorted by rank, with ranked entries before loose ones of the same rank; the sort is
        // stable, so loose lines of equal rank keep file order. For example, byRank [A, -, B] with
        // loose C at rank 2 and D at -1 orders as D, A, B, C.
        all.sort(Comparator.<Object[]>comparingInt(o -> (Integer) o[0])
                .thenComparingInt(o -> (Integer) o[1]));
        List<Earlier.Named> ordered = new ArrayList<>(all.size());
        for (Object[] o : all) {
            if (places != null) {
                // Each ref's place is its index in the ordered list, which differs from its rank
                // once gaps or loose lines exist.
                places.put((Ref) o[3], ordered.size());
            }
            ordered.add((Earlier.Named) o[2]);
        }
        return ordered;
    }

    @Override
    public synchronized void visit(Earlier.Visitor visitor) {
        open();
        if (legacy != null) {
            legacy.visit(visitor);
            return;
        }
        for (Path file : regionFiles()) {
            Matcher m = REGION_FILE.matcher(file.getFileName().toString());
            if (!m.matches()) {
                continue;
            }
            // The cell positions are copied out of the region first, so the visitor walks a fixed
            // snapshot of them while values() reads.
            List<Vec3i> cells = new ArrayList<>(
                    region(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)))
                            .cells().keySet());
            for (Vec3i cell : cells) {
                visitor.cell(cell, values(cell));
            }
        }
    }

    /**
     * Replaces the whole store with a pass's addresses: writes them into a temporary folder,
     * then swaps it in for the folder.
     *
     * @return the pass written
     */
    public synchronized int write(Addresses addresses, int size, int bottom, long time)
            throws IOException {
        // The new pass numbers on from the current one, the legacy record's included; with no
        // store it is 1.
        int next = pass() + 1;
        try {
            fill(temp, addresses, next, size, bottom, time);
            // A leftover old folder from an earlier write is removed so the live folder can be
            // moved onto its name.
            deleteRecursively(old);
            if (Files.exists(folder)) {
                // Between this move and the next, only the old folder exists; open() moves it back
                // if the process stops here.
                Files.move(folder, old, StandardCopyOption.ATOMIC_MOVE);
            }
            Files.move(temp, folder, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | RuntimeException e) {
            try {
                deleteRecursively(temp);
                // On failure the partial temp folder is dropped, and the old folder goes back only
                // if the live one has already been moved away.
                if (!Files.exists(folder) && Files.exists(old)) {
                    Files.move(old, folder, StandardCopyOption.ATOMIC_MOVE);
                }
            } catch (IOException cleanup) {
                e.addSuppressed(cleanup);
            }
            throw e;
        }
        // Caches are dropped and opened is cleared, so the next read reads the new head and
        // regions.
        forget();
        opened = false;
        try {
            // The new store is already in place, so failing to remove the old one is only logged.
            deleteRecursively(old);
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not remove the earlier Kowloon addresses in " + old, e);
        }
        return next;
    }

    private static void fill(Path into, Addresses addresses, int pass, int size, int bottom,
            long time) throws IOException {
        // A temp folder left by an earlier failed write is cleared first.
        deleteRecursively(into);
        Files.createDirectories(into);
        List<Line> lines = addresses.lines();
        int count = lines.size();
        //Each line is kept in the region its start falls in, at the next place there.
        long[] home = new long[count];
        int[] place = new int[count];
        Map<Long, int[]> linesIn = new HashMap<>();
        for (int l = 0; l < count; l++) {
            Vec3i start = lines.get(l).start();
            home[l] = key(regionOf(start.x()), regionOf(start.z()));
            place[l] = linesIn.computeIfAbsent(home[l], k -> new int[1])[0]++;
        }
        // Counts the cells of each region so the offsets below can group them.
        long[] cells = addresses.packedCells();
        Map<Long, int[]> cellsIn = new HashMap<>();
        for (long cell : cells) {
            cellsIn.computeIfAbsent(regionOfCell(cell), k -> new int[1])[0]++;
        }
        // Each lane is stored in the region of its start cell, in one compound per region.
        Map<Long, CompoundTag> lanesIn = new HashMap<>();
        for (Addresses.Lane lane : addresses.lanes()) {
            lanesIn.computeIfAbsent(key(regionOf(lane.from().x()), regionOf(lane.from().z())),
                            k -> new CompoundTag())
                    .putString(lane(lane.key(), lane.from(), lane.along()), lane.name());
        }
        Set<Long> both = new HashSet<>(linesIn.keySet());
        both.addAll(cellsIn.keySet());
        both.addAll(lanesIn.keySet());
        List<Long> regions = new ArrayList<>(both);
        // Sorting the longs orders regions by rx, then by rz's bits read as unsigned.
        regions.sort(null);
        //Orders cells and lines by region, so each region's are one run.
        Map<Long, int[]> nextCell = new HashMap<>();
        Map<Long, int[]> nextLine = new HashMap<>();
        int cellOffset = 0;
        int lineOffset = 0;
        for (long region : regions) {
            nextCell.put(region, new int[]{cellOffset});
            nextLine.put(region, new int[]{lineOffset});
            // A region with no cells or no lines adds 0 through the default one-element array.
            cellOffset += cellsIn.getOrDefault(region, new int[1])[0];
            lineOffset += linesIn.getOrDefault(region, new int[1])[0];
        }
        long[] orderedCells = new long[cells.length];
        for (long cell : cells) {
            orderedCells[nextCell.get(regionOfCell(cell))[0]++] = cell;
        }
        // The unordered array is not needed again and can be reclaimed before the regions are
        // written.
        cells = null;
        int[] orderedLines = new int[count];
        for (int l = 0; l < count; l++) {
            // Lines are scattered in increasing index, the same order place was handed out in, so
            // the i-th line written in a region is the one whose place is i.
            orderedLines[nextLine.get(home[l])[0]++] = l;
        }
        int cellFrom = 0;
        int lineFrom = 0;
        // Walks regions in the same order the offsets were built in, so [cellFrom, cellTo) and
        // [lineFrom, lineTo) are this region's runs.
        for (long region : regions) {
            int cellTo = cellFrom + cellsIn.getOrDefault(region, new int[1])[0];
            int lineTo = lineFrom + linesIn.getOrDefault(region, new int[1])[0];
            Packed storedCells = new Packed();
            for (int i = cellFrom; i < cellTo; i++) {
                long cell = orderedCells[i];
                int[] in = addresses.linesAt(cell);
                List<Addresses.Membership> memberships = addresses.memberships(Cells.unpack(cell));
                storedCells.cell(Cells.x(cell), Cells.layer(cell), Cells.z(cell), in.length,
                        memberships.size());
                for (int through : in) {
                    // The home long splits back into the line's region: the high half is rx and
                    // the low half is rz.
                    storedCells.line((int) (home[through] >> 32), (int) home[through],
                            place[through]);
                }
                for (Addresses.Membership m : memberships) {
                    storedCells.link(m.key(), (int) (home[m.line()] >> 32), (int) home[m.line()],
                            place[m.line()], m.number());
                }
            }
            List<Tag> storedLines = new ArrayList<>(lineTo - lineFrom);
            for (int i = lineFrom; i < lineTo; i++) {
                int index = orderedLines[i];
                Line line = lines.get(index);
                int[] flat = new int[line.length() * 3];
                for (int c = 0; c < line.length(); c++) {
                    long cell = line.cell(c);
                    flat[3 * c] = Cells.x(cell);
                    flat[3 * c + 1] = Cells.layer(cell);
                    flat[3 * c + 2] = Cells.z(cell);
                }
                CompoundTag stored = new CompoundTag().putString("key", line.key())
                        .putInt("serial", addresses.serial(index))
                        .putByte("loop", (byte) (line.loop() ? 1 : 0))
                        .putByte("settled", (byte) (addresses.settled(index) ? 1 : 0))
                        .putInt("rank", index)
                        .put("cells", new Tag.IntArrayTag(flat));
                String name = addresses.name(index);
                if (name != null) {
                    stored.putString("name", name);
                }
                links(stored, addresses.memberships(index), home, place);
                storedLines.add(stored);
            }
            cellFrom = cellTo;
            lineFrom = lineTo;
            // The lines are written first, then lanes and then cells; readLines() stops at "cells"
            // and relies on this order.
            CompoundTag root = new CompoundTag().put("lines", Tag.ListTag.of((byte) 10, storedLines));
            if (lanesIn.containsKey(region)) {
                root.put("lanes", lanesIn.get(region));
            }
            root.put("cells", storedCells.tag());
            Files.write(into.resolve(regionFile((int) (region >> 32), (int) region)),
                    NbtIO.write("", root, true));
        }
        // The head is written last, with count as the next rank.
        Files.write(into.resolve(LINES), NbtIO.write("",
                head(pass, time, size, bottom, addresses.highest(), addresses.taken(), count), true));
    }

    private static CompoundTag head(int pass, long time, int size, int bottom,
            Map<String, Integer> highest, Map<String, Earlier.Taken> taken, int nextRank) {
        CompoundTag serials = new CompoundTag();
        CompoundTag names = new CompoundTag();
        // TreeMaps write serials and names in key order.
        new TreeMap<>(highest).forEach(serials::putInt);
        new TreeMap<>(taken).forEach((key, of) -> names.put(key, new CompoundTag()
                .putInt("open", of.open())
                .put("taken", Tag.ListTag.of((byte) 8,
                        of.names().stream().map(Tag.StringTag::new).toList()))));
        return new CompoundTag().putInt("format", FORMAT).put("serials", serials)
                .put("names", names).putInt("rank", nextRank).putInt("pass", pass)
                .put("time", new Tag.LongTag(time)).putInt("size", size)
                .putInt("bottom", bottom);
    }

    /**
     * Writes a line's region and place as the three ints of a stored ref.
     */
    private static void ref(int[] into, int at, long home, int place) {
        into[at] = (int) (home >> 32);
        into[at + 1] = (int) home;
        into[at + 2] = place;
    }

    /**
     * Writes a line's memberships as links. Each membership's line index is turned into a stored
     * ref through home and place.
     */
    private static void links(CompoundTag owner, List<Addresses.Membership> memberships,
            long[] home, int[] place) {
        if (memberships.isEmpty()) {
            return;
        }
        List<Tag> links = new ArrayList<>(memberships.size());
        for (Addresses.Membership m : memberships) {
            int[] line = new int[3];
            ref(line, 0, home[m.line()], place[m.line()]);
            CompoundTag link = new CompoundTag().putString("key", m.key())
                    .put("line", new Tag.IntArrayTag(line));
            if (m.number() != null) {
                link.putString("number", m.number());
            }
            links.add(link);
        }
        owner.put("links", Tag.ListTag.of((byte) 10, links));
    }

    /**
     * Starts a change to the stored addresses, written by {@link Update#commit}.
     *
     * @return the change
     */
    public synchronized Update update() {
        // A format 1 store can't be updated in place; a store with no addresses starts from empty
        // regions.
        open();
        if (legacy != null) {
            throw new IllegalStateException("Kowloon addresses in " + folder
                    + " are in format 1: run a pass to replace them");
        }
        return new Update();
    }

    /**
     * Mutable copies of one region's lines, cells and lanes. Lanes go into a TreeMap so tag()
     * writes them in key order.
     */
    private static final class Working {

        final List<StoredLine> lines;
        final Map<Vec3i, StoredCell> cells;
        final Map<String, String> lanes;

        Working(Region from) {
            lines = new ArrayList<>(from.lines());
            cells = new HashMap<>(from.cells());
            lanes = new TreeMap<>(from.lanes());
        }
    }

    /** Changes to the stored addresses, kept per region until they are committed. */
    public final class Update {

        /**
         * Working copies per touched region, keyed like regions. serials, names and rank start as
         * copies of the store's values when update() was called, and commit writes them back.
         */
        private final Map<Long, Working> touched = new HashMap<>();
        private final Map<String, Integer> serials = new HashMap<>(highest);
        private final Map<String, Earlier.Taken> names = new HashMap<>(taken);
        private int rank = nextRank;

        private Update() {
        }

        /**
         * The first touch of a region copies the whole cached region if held, otherwise it reads
         * the file directly without caching it or adding to held. Later touches reuse the same
         * copy.
         */
        private Working working(int rx, int rz) {
            return touched.computeIfAbsent(key(rx, rz), k -> {
                Region cached = regions.get(k);
                return new Working(cached != null ? cached
                        : read(folder.resolve(regionFile(rx, rz))));
            });
        }

        /**
         * Builds the stored form of a line with the given rank and no pointer.
         */
        private StoredLine stored(Recorded line, int rank) {
            return new StoredLine(line.key(), line.serial(), line.name(), line.loop(),
                    line.settled(), rank, CellList.copyOf(line.cells()), line.links(), null);
        }

        /** Adds a line to the region its first cell falls in. */
        public Ref add(Recorded line) {
            synchronized (AddressStore.this) {
                // A line with no cells has no first cell, so getFirst() throws.
                Vec3i start = line.cells().getFirst();
                int rx = regionOf(start.x());
                int rz = regionOf(start.z());
                Working home = working(rx, rz);
                home.lines.add(stored(line, rank++));
                // The ref's index is the line's position in its region: a region already holding 3
                // lines gives index 3.
                return new Ref(rx, rz, home.lines.size() - 1);
            }
        }

        /** Replaces a line, keeping its rank. */
        public void set(Ref ref, Recorded line) {
            synchronized (AddressStore.this) {
                Working home = working(ref.rx(), ref.rz());
                // An index past the end counts as no line; a pointer or null entry is rejected as
                // well.
                StoredLine was = ref.index() < home.lines.size()
                        ? home.lines.get(ref.index()) : null;
                if (was == null || was.into() != null) {
                    throw new IllegalArgumentException("No line at " + ref);
                }
                home.lines.set(ref.index(), stored(line, was.rank()));
            }
        }

        /** Replaces a line with a pointer to the line it became part of. */
        public void gone(Ref ref, Ref into) {
            synchronized (AddressStore.this) {
                // Only a direct self pointer is refused here; longer cycles are cut off at read
                // time by the 64-hop limit.
                if (ref.equals(into)) {
                    throw new IllegalArgumentException(
                            "A line can't become part of itself: " + ref);
                }
                Working home = working(ref.rx(), ref.rz());
                // A pointer entry may be pointed elsewhere again; only a missing or null entry is
                // refused.
                if (ref.index() >= home.lines.size() || home.lines.get(ref.index()) == null) {
                    throw new IllegalArgumentException("No line at " + ref);
                }
                home.lines.set(ref.index(), new StoredLine(null, 0, null, false, false, 0,
                        CellList.of(new long[0]), List.of(), into));
            }
        }

        /** Records a cell's lines and links; a cell with neither is removed. */
        public void cell(Vec3i cell, List<Ref> lines, List<Link> links) {
            synchronized (AddressStore.this) {
                Working region = working(regionOf(cell.x()), regionOf(cell.z()));
                // Removing the entry lets a cell that no longer has anything drop out of the
                // region file.
                if (lines.isEmpty() && links.isEmpty()) {
                    region.cells.remove(cell);
                } else {
                    region.cells.put(cell,
                            new StoredCell(List.copyOf(lines), List.copyOf(links)));
                }
            }
        }

        public void lane(String key, Vec3i from, int along, String name) {
            synchronized (AddressStore.this) {
                working(regionOf(from.x()), regionOf(from.z())).lanes
                        .put(AddressStore.lane(key, from, along), name);
            }
        }

        public void serial(String key, int given) {
            synchronized (AddressStore.this) {
                // Keeps the larger serial: a stored 5 and a given 3 leave 5.
                serials.merge(key, given, Math::max);
            }
        }

        public void taken(String key, Earlier.Taken taken) {
            synchronized (AddressStore.this) {
                // Replaces the key's taken names as a whole rather than merging them.
                names.put(key, taken);
            }
        }

        /**
         * Writes the touched regions and the head as new files, lists them in {@link #SAVING},
         * and then moves them into place.
         */
        public void commit(int size, int bottom) throws IOException {
            synchronized (AddressStore.this) {
                Files.createDirectories(folder);
                List<String> saved = new ArrayList<>();
                List<Long> order = new ArrayList<>(touched.keySet());
                order.sort(null);
                for (long region : order) {
                    String name = regionFile((int) (region >> 32), (int) region);
                    // Touched regions are written as .new files in sorted region order, so the
                    // live files are left unchanged until SAVING exists.
                    Files.write(folder.resolve(name + NEW),
                            NbtIO.writeQuickly("", tag(touched.get(region))));
                    saved.add(name);
                }
                Files.write(folder.resolve(LINES + NEW), NbtIO.write("",
                        head(pass, time, size, bottom, serials, names, rank), true));
                saved.add(LINES);
                // With SYNC, SAVING is forced to storage before any move. A crash before it exists
                // leaves only .new files, which open() discards; a crash after leaves a list that
                // open() finishes.
                Files.write(folder.resolve(SAVING), saved, StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE,
                        StandardOpenOption.SYNC);
                // Moves the listed files into place, deletes SAVING and clears any stray .new
                // files.
                recover();
                // The in-memory head is updated directly rather than reread, because the files now
                // match these values.
                format = FORMAT;
                AddressStore.this.size = size;
                AddressStore.this.bottom = bottom;
                highest = Map.copyOf(serials);
                taken = Map.copyOf(names);
                nextRank = rank;
                // Whole regions already cached are replaced by the committed copies and held is
                // adjusted by the change in cell count. Regions not cached are read from the new
                // files on demand. linesOnly is dropped for every touched region so entry()
                // rereads it.
                for (long region : order) {
                    Working now = touched.get(region);
                    linesOnly.remove(region);
                    Region was = regions.get(region);
                    if (was == null) {
                        continue;
                    }
                    held += now.cells.size() - was.cells().size();
                    regions.put(region, new Region(now.lines, now.cells, now.lanes));
                }
                // Cached answers and places in named() may reflect the old lines, so all of them
                // are dropped.
                recent.clear();
                named = null;
                placeInNamed = null;
            }
        }
    }

    /**
     * Builds a region file's tag in the same layout fill() writes: lines, then lanes, then cells.
     */
    private static CompoundTag tag(Working region) {
        List<Tag> lines = new ArrayList<>(region.lines.size());
        for (StoredLine line : region.lines) {
            if (line == null) {
                // A null line is written as an empty compound, so later lines keep their indexes
                // and storedLine() reads it back as null.
                lines.add(new CompoundTag());
                continue;
            }
            if (line.into() != null) {
                // A pointer keeps only its target as rx, rz, index.
                lines.add(new CompoundTag().put("into", new Tag.IntArrayTag(
                        new int[]{line.into().rx(), line.into().rz(), line.into().index()})));
                continue;
            }
            int[] flat = new int[line.cells().size() * 3];
            for (int c = 0; c < line.cells().size(); c++) {
                long cell = line.cells().packed(c);
                flat[3 * c] = Cells.x(cell);
                flat[3 * c + 1] = Cells.layer(cell);
                flat[3 * c + 2] = Cells.z(cell);
            }
            CompoundTag stored = new CompoundTag().putString("key", line.key())
                    .putInt("serial", line.serial())
                    .putByte("loop", (byte) (line.loop() ? 1 : 0))
                    .putByte("settled", (byte) (line.settled() ? 1 : 0))
                    .putInt("rank", line.rank())
                    .put("cells", new Tag.IntArrayTag(flat));
            if (line.name() != null) {
                stored.putString("name", line.name());
            }
            links(stored, line.links());
            lines.add(stored);
        }
        Packed cells = new Packed();
        List<Vec3i> order = new ArrayList<>(region.cells.keySet());
        // Cells are written in x, then z, then y order, so the file's contents don't depend on the
        // map's iteration order.
        order.sort(Comparator.comparingInt(Vec3i::x).thenComparingInt(Vec3i::z)
                .thenComparingInt(Vec3i::y));
        for (Vec3i at : order) {
            StoredCell cell = region.cells.get(at);
            cells.cell(at.x(), at.y(), at.z(), cell.lines().size(), cell.links().size());
            for (Ref ref : cell.lines()) {
                cells.line(ref.rx(), ref.rz(), ref.index());
            }
            for (Link link : cell.links()) {
                cells.link(link.key(), link.line().rx(), link.line().rz(), link.line().index(),
                        link.number());
            }
        }
        CompoundTag root = new CompoundTag().put("lines", Tag.ListTag.of((byte) 10, lines));
        if (!region.lanes.isEmpty()) {
            CompoundTag lanes = new CompoundTag();
            region.lanes.forEach(lanes::putString);
            root.put("lanes", lanes);
        }
        return root.put("cells", cells.tag());
    }

    /**
     * Writes Link records in the same compound form that the membership overload writes, with the
     * ref already given.
     */
    private static void links(CompoundTag owner, List<Link> links) {
        if (links.isEmpty()) {
            return;
        }
        List<Tag> stored = new ArrayList<>(links.size());
        for (Link link : links) {
            CompoundTag one = new CompoundTag().putString("key", link.key())
                    .put("line", new Tag.IntArrayTag(
                            new int[]{link.line().rx(), link.line().rz(), link.line().index()}));
            if (link.number() != null) {
                one.putString("number", link.number());
            }
            stored.add(one);
        }
        owner.put("links", Tag.ListTag.of((byte) 10, stored));
    }

    /**
     * Gives the packed region key of a packed cell.
     */
    private static long regionOfCell(long cell) {
        return key(regionOf(Cells.x(cell)), regionOf(Cells.z(cell)));
    }

    private static void deleteRecursively(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(path)) {
            // Reverse order puts each folder's contents before the folder itself, so every delete
            // finds an empty folder.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(p);
            }
        } catch (UncheckedIOException e) {
            // Files.walk reports errors met while walking as UncheckedIOException; the cause is
            // rethrown as the IOException this method declares.
            throw e.getCause();
        }
    }
}
