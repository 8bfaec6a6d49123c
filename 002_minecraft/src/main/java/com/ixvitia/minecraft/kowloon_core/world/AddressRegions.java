/*
 * Recomputes the addresses of the lines and members that reach one region and writes any
 * differences into the address record. The scan covers the region's 16 by 16 columns, a one-cell
 * ring around them, and every layer. Line cells inside or facing into the region seed a "core" for
 * each line mark. Member cells seed a set of candidates. The loop in address then gathers the
 * lines through the core, the candidates and the owner cells, and matches them against recorded
 * lines through Recalled. Addresses.live computes the addresses, and the core grows and the round
 * repeats until matching is certain and every membership agrees with the record. save then writes
 * the line records, the cell line lists, the member links, the taken names and the lane names in
 * one update.
 */
package com.ixvitia.minecraft.kowloon_core.world;

import com.ixvitia.minecraft.kowloon_core.model.AddressMarks;
import com.ixvitia.minecraft.kowloon_core.model.Connector;
import com.ixvitia.minecraft.kowloon_core.model.Direction;
import com.ixvitia.minecraft.kowloon_core.model.Kit;
import com.ixvitia.minecraft.kowloon_core.model.Vec3i;
import com.ixvitia.minecraft.kowloon_core.world.addresses.Addresses;
import com.ixvitia.minecraft.kowloon_core.world.addresses.CellSource;
import com.ixvitia.minecraft.kowloon_core.world.addresses.Cells;
import com.ixvitia.minecraft.kowloon_core.world.addresses.Earlier;
import com.ixvitia.minecraft.kowloon_core.world.addresses.Line;
import com.ixvitia.minecraft.kowloon_core.world.addresses.Lines;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

/**
 * Updates a region's address record in place from the lines and members that
 * run through and around that region.
 */
public final class AddressRegions {

    /** The order the faces are read in. */
    private static final Direction[] FACES = Direction.values();

    /** How many lines and cells were written, and whether any recorded address changed. */
    public record Result(int lines, int cells, boolean changed) {

        /** A pass that found nothing to change. */
        static final Result NOTHING = new Result(0, 0, false);
    }

    /**
     * Only static methods are offered, so no instance is made.
     */
    private AddressRegions() { }

    /**
     * The line and member marks of each tile, computed once for the kit's
     * tiles and on demand for the others.
     */
    private static final class Marks {

        /**
         * The position in this list is the line mark index used throughout: the first index of
         * lineBits, and the index into core, owners and Recalled.unsure.
         */
        final List<AddressMarks.Line> lines;
        /**
         * memberAt stores positions in this list, so -1 there means no mark.
         */
        final List<AddressMarks.Member> members;
        private final Kit kit;
        private final CellSource tiles;
        /**
         * Indexed [line mark][kit tile], each entry a face bitmask as built by lineBitsOf.
         */
        private final int[][] lineBits;
        /**
         * Indexed [kit tile][face ordinal], each entry a member position or -1.
         */
        private final int[][] memberAt;
        /**
         * Caches for tile numbers below -1, which have no slot in the arrays. These are computed
         * from the source's own placed and built connectors the first time each number is asked
         * for.
         */
        private final Map<Integer, int[]> goneLines = new HashMap<>();
        private final Map<Integer, int[]> goneMembers = new HashMap<>();

        Marks(Kit kit, CellSource tiles) {
            this.kit = kit;
            this.tiles = tiles;
            this.lines = kit.addresses().lines();
            this.members = kit.addresses().members();
            this.lineBits = new int[lines.size()][kit.size()];
            this.memberAt = new int[kit.size()][];
            for (int tile = 0; tile < kit.size(); tile++) {
                // The loop variable changes, so a separate local is needed for the lambdas to
                // capture.
                int tileHere = tile;
                memberAt[tile] = membersOf(f -> kit.tiles().get(tileHere).connector(f),
                        f -> kit.builtConnector(tileHere, f));
                int[] bits = lineBitsOf(f -> kit.tiles().get(tileHere).connector(f),
                        f -> kit.builtConnector(tileHere, f));
                // Copies the per-tile result into the per-mark layout that lineBits reads.
                for (int l = 0; l < lines.size(); l++) {
                    lineBits[l][tile] = bits[l];
                }
            }
        }

        /** The member mark on each face, -1 for none. */
        private int[] membersOf(Function<Direction, Connector> placed, Function<Direction, Connector> built) {
            int[] found = new int[FACES.length];
            for (Direction face : FACES) {
                AddressMarks.Member mark = kit.addresses()
                        .member(placed.apply(face), built.apply(face), face).orElse(null);
                // The position comes from indexOf, so a returned mark that equals no list entry
                // also gives -1.
                found[face.ordinal()] = mark == null ? -1 : members.indexOf(mark);
            }
            return found;
        }

        /** For each line mark, the faces it is on, one bit per face. */
        private int[] lineBitsOf(Function<Direction, Connector> placed, Function<Direction, Connector> built) {
            int[] bits = new int[lines.size()];
            for (int l = 0; l < lines.size(); l++) {
                for (Direction face : FACES) {
                    if (lines.get(l).on(placed.apply(face), built.apply(face), face)) {
                        // For example, a line mark on the faces with ordinals 0 and 2 gives 0b101,
                        // which is 5.
                        bits[l] |= 1 << face.ordinal();
                    }
                }
            }
            return bits;
        }

        /** The tile on a cell, -1 for none. */
        int tile(long cell) {
            // The source gives -1 for no tile, 0 or more for a kit tile, and other negative
            // numbers for tiles outside the kit's arrays.
            return tiles.tile(Cells.x(cell), Cells.layer(cell), Cells.z(cell));
        }

        /** The member marks on each face of a cell, or null where there is no tile. */
        int[] members(long cell) {
            int tile = tile(cell);
            if (tile == -1) {
                return null;
            }
            // A negative number here is below -1, so the member marks come from the cache, filled
            // on first use.
            return tile >= 0 ? memberAt[tile]
                    : goneMembers.computeIfAbsent(tile,
                            t -> membersOf(tiles.placed(t)::get, tiles.built(t)::get));
        }

        /** Whether any face of the cell carries a member mark. */
        boolean anyMember(long cell) {
            // A null result means no tile, which counts as no member.
            int[] at = members(cell);
            if (at != null) {
                for (int mark : at) {
                    if (mark >= 0) {
                        return true;
                    }
                }
            }
            return false;
        }

        /** The faces the line mark is on at the cell, 0 for none. */
        int lineBits(int mark, long cell) {
            int tile = tile(cell);
            if (tile == -1) {
                return 0;
            }
            // Kit tiles read the precomputed table; other tiles compute all marks' bits once,
            // cache them, and pick this mark.
            return tile >= 0 ? lineBits[mark][tile]
                    : goneLines.computeIfAbsent(tile,
                            t -> lineBitsOf(tiles.placed(t)::get, tiles.built(t)::get))[mark];
        }

        /** The index of the line mark with this key, -1 for none. */
        int lineMark(String key) {
            // A linear scan in list order, so the first mark with the key wins. An unknown key
            // gives -1.
            for (int l = 0; l < lines.size(); l++) {
                if (lines.get(l).key().equals(key)) {
                    return l;
                }
            }
            return -1;
        }
    }

    /**
     * The recorded lines that the given lines pass through, offered to the
     * addressing as what was named earlier.
     */
    private static final class Recalled implements Earlier {

        private final AddressStore record;
        /** The recorded lines met, in the order first met. */
        final List<AddressStore.Ref> refs = new ArrayList<>();
        /** Their names, as handed to the addressing. */
        final List<Earlier.Named> named = new ArrayList<>();
        /** Each met line as recorded. */
        final List<AddressStore.Recorded> recorded = new ArrayList<>();
        /** For each met line, the indexes of the given lines that run with it. */
        final List<List<Integer>> runsWith = new ArrayList<>();
        /** Per line mark, cells where a match could not be told apart. */
        final List<Set<Long>> unsure = new ArrayList<>();

        /** Matches each given line against the recorded lines on its cells. */
        Recalled(AddressStore record, List<Line> lines, Marks marks) {
            // One unsure set per line mark keeps the indexes in step with the core list in
            // address.
            this.record = record;
            for (int l = 0; l < marks.lines.size(); l++) {
                unsure.add(new HashSet<>());
            }
            // place maps a met recorded line to its index in refs, recorded, named and runsWith.
            // read caches recorded lines across cells, though HashMap.computeIfAbsent stores no
            // null, so a ref with no record is looked up again each time.
            Map<AddressStore.Ref, Integer> place = new HashMap<>();
            Map<AddressStore.Ref, AddressStore.Recorded> read = new HashMap<>();
            for (int lineNo = 0; lineNo < lines.size(); lineNo++) {
                Line line = lines.get(lineNo);
                int mark = marks.lineMark(line.key());
                for (int i = 0; i < line.length(); i++) {
                    Vec3i cell = line.cells().get(i);
                    for (AddressStore.Ref ref : record.linesOf(cell)) {
                        AddressStore.Recorded was = read.computeIfAbsent(ref, record::recorded);
                        // Only recorded lines of the same kind can match.
                        if (was == null || !was.key().equals(line.key())) {
                            continue;
                        }
                        // A recorded line of several cells must share a neighbour
                        // of this cell; otherwise a cell where paths branch is unsure.
                        if (was.cells().size() > 1 && line.length() > 1) {
                            if (!together(was.cells(), line, i)) {
                                continue;
                            }
                        } else if (Lines.pathsThrough(marks.lineBits(mark, line.cell(i))) > 1) {
                            unsure.get(mark).add(line.cell(i));
                        }
                        // The first meeting with a recorded line gives it the next index in all
                        // four parallel lists.
                        Integer at = place.get(ref);
                        if (at == null) {
                            at = refs.size();
                            place.put(ref, at);
                            refs.add(ref);
                            recorded.add(was);
                            named.add(new Earlier.Named(was.key(), was.serial(), was.name(),
                                    was.cells(), was.settled()));
                            runsWith.add(new ArrayList<>(1));
                        }
                        // A given line meets a recorded line on many cells, but each given line is
                        // listed once per recorded line.
                        if (!runsWith.get(at).contains(lineNo)) {
                            runsWith.get(at).add(lineNo);
                        }
                    }
                }
            }
        }

        /** Whether the recorded cells put a neighbour of the line's cell next to it. */
        private static boolean together(List<Vec3i> was, Line line, int i) {
            Vec3i cell = line.cells().get(i);
            int n = line.length();
            // The neighbours before and after the cell wrap around only on a loop. At an open end
            // they are null, and equals(null) is false, so that side matches nothing.
            Vec3i before = i > 0 ? line.cells().get(i - 1) : line.loop() ? line.cells().get(n - 1) : null;
            Vec3i after = i < n - 1 ? line.cells().get(i + 1) : line.loop() ? line.cells().get(0) : null;
            for (int w = 0; w < was.size(); w++) {
                if (was.get(w).equals(cell)) {
                    // The recorded list is read circularly, so its first and last cells count as
                    // neighbours of each other.
                    Vec3i a = was.get(Math.floorMod(w - 1, was.size()));
                    Vec3i b = was.get(Math.floorMod(w + 1, was.size()));
                    // With two recorded cells both wrap indexes land on the other cell. The guards
                    // count it only once: for [A, B] at w = 0, a is skipped and b = B is checked.
                    if ((w > 0 || was.size() > 2)
                            && (a.equals(before) || a.equals(after))) {
                        return true;
                    }
                    if ((w < was.size() - 1 || was.size() > 2)
                            && (b.equals(before) || b.equals(after))) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public List<Earlier.Named> named() {
            return named;
        }

        @Override
        public Map<String, Integer> highest() {
            // The counters, taken names and lane names come straight from the record.
            return record.highest();
        }

        @Override
        public Map<String, Earlier.Taken> taken() {
            return record.taken();
        }

        @Override
        public String laneName(String key, Vec3i from, int along) {
            return record.laneName(key, from, along);
        }

        // No cells or cell values are recalled here.

        @Override
        public Set<Vec3i> cells() {
            return Set.of();
        }

        @Override
        public Map<String, String> values(Vec3i cell) {
            return Map.of();
        }
    }

    private static long step(long cell, Direction face) {
        // The packed cell moves by the face's offset on all three axes.
        Vec3i by = face.offset();
        return Cells.add(cell, by.x(), by.y(), by.z());
    }

    private static AddressStore.Link link(List<AddressStore.Link> links, String key) {
        // Returns the first link with the key, or null when none has it.
        for (AddressStore.Link link : links) {
            if (link.key().equals(key)) {
                return link;
            }
        }
        return null;
    }

    /**
     * Updates the address record for the region at (rx, rz), returning what
     * was written.
     */
    public static Result address(Kit kit, CellSource tiles, int layers, long seed,
            AddressStore record, int rx, int rz, int size, int bottom) throws IOException {
        // A kit with no address marks has nothing to record.
        if (!kit.addresses().any()) {
            return Result.NOTHING;
        }
        // A record in format 1 cannot be updated in place, so the caller must run a full pass
        // first.
        if (record.format() == 1) {
            throw new IllegalStateException("The world's addresses are in format 1:"
                    + " run a pass to replace them");
        }
        Marks marks = new Marks(kit, tiles);
        int lineMarks = marks.lines.size();
        // Per line mark, cells whose lines are addressed anew.
        List<Set<Long>> core = new ArrayList<>();
        // One core set per line mark, indexed like marks.lines.
        for (int l = 0; l < lineMarks; l++) {
            core.add(new HashSet<>());
        }
        // Cells in and around the region that carry a member mark.
        Set<Long> touched = new HashSet<>();
        // The region spans 16 columns from rx * 16 and rz * 16. The scan runs one column further
        // on each side, 18 by 18 in all, so ring lines that enter the region are caught.
        int x0 = rx * AddressStore.REGION;
        int z0 = rz * AddressStore.REGION;
        boolean any = false;
        for (int x = x0 - 1; x <= x0 + AddressStore.REGION; x++) {
            for (int z = z0 - 1; z <= z0 + AddressStore.REGION; z++) {
                // Only columns from x0 to x0 + 15 and from z0 to z0 + 15 are inside. The ring
                // columns are outside.
                boolean inside = x >= x0 && x < x0 + AddressStore.REGION && z >= z0 && z < z0 + AddressStore.REGION;
                for (int layer = 0; layer < layers; layer++) {
                    long cell = Cells.pack(x, layer, z);
                    // Cells with no tile carry no marks.
                    if (marks.tile(cell) == -1) {
                        continue;
                    }
                    // Ring cells are included, so members just outside the region are checked too.
                    if (marks.anyMember(cell)) {
                        touched.add(cell);
                    }
                    for (int l = 0; l < lineMarks; l++) {
                        int bits = marks.lineBits(l, cell);
                        if (bits != 0) {
                            // A ring cell is core for a mark only if one of the mark's faces
                            // points level into the region. For example, x = x0 - 1 with a face
                            // offset of (1, 0, 0) gives nx = x0, which is inside. Faces with a
                            // vertical offset never count.
                            boolean into = inside;
                            for (Direction face : FACES) {
                                if (!into && (bits & (1 << face.ordinal())) != 0) {
                                    Vec3i to = face.offset();
                                    int nx = x + to.x();
                                    int nz = z + to.z();
                                    into = to.y() == 0 && nx >= x0 && nx < x0 + AddressStore.REGION
                                            && nz >= z0 && nz < z0 + AddressStore.REGION;
                                }
                            }
                            if (into) {
                                core.get(l).add(cell);
                                any = true;
                            }
                        }
                    }
                    // A member cell alone is enough reason to go on, even with no core line.
                    any |= marks.anyMember(cell);
                }
            }
        }
        // With neither core lines nor members, nothing in the region can change the record.
        if (!any) {
            return Result.NOTHING;
        }
        // Each round rebuilds candidates, owners and lines from the core. The core only grows, and
        // only by cells of found or recorded lines, so a round that adds nothing ends the loop.
        while (true) {
            // Member cells on or beside the core lines.
            Set<Long> candidates = new HashSet<>(touched);
            for (int l = 0; l < lineMarks; l++) {
                // Lines.through follows each line of this mark from the core cells. Members on the
                // line or one step off it may belong to it.
                for (Line line : Lines.through(kit, tiles, marks.lines.get(l), longs(core.get(l)))) {
                    for (int i = 0; i < line.length(); i++) {
                        long cell = line.cell(i);
                        if (marks.anyMember(cell)) {
                            candidates.add(cell);
                        }
                        for (Direction face : FACES) {
                            if (marks.anyMember(step(cell, face))) {
                                candidates.add(step(cell, face));
                            }
                        }
                    }
                }
            }
            // Lines through the candidates themselves, whose members join the candidates.
            List<Set<Long>> owners = new ArrayList<>();
            // Owners are candidate cells that carry this line mark themselves. Members on their
            // lines join the candidates, and later marks see the grown set.
            for (int l = 0; l < lineMarks; l++) {
                Set<Long> seeds = new HashSet<>();
                for (long cell : candidates) {
                    if (marks.lineBits(l, cell) != 0) {
                        seeds.add(cell);
                    }
                }
                owners.add(seeds);
                for (Line line : Lines.through(kit, tiles, marks.lines.get(l), longs(seeds))) {
                    for (int i = 0; i < line.length(); i++) {
                        if (marks.anyMember(line.cell(i))) {
                            candidates.add(line.cell(i));
                        }
                    }
                }
            }
            List<Line> lines = new ArrayList<>();
            for (int l = 0; l < lineMarks; l++) {
                // The lines to address start from the core and owner cells of this mark.
                Set<Long> seeds = new HashSet<>(core.get(l));
                seeds.addAll(owners.get(l));
                String key = marks.lines.get(l).key();
                for (long cell : candidates) {
                    int[] at = marks.members(cell);
                    for (Direction face : FACES) {
                        // Every candidate passed anyMember, so at is not null here.
                        int mark = at[face.ordinal()];
                        // A member of this line's kind whose neighbour across the face carries the
                        // line seeds that neighbour, so the line it attaches to is gathered even
                        // when no core reaches it.
                        if (mark >= 0 && marks.members.get(mark).of().equals(key)
                                && marks.lineBits(l, step(cell, face)) != 0) {
                            seeds.add(step(cell, face));
                        }
                    }
                }
                lines.addAll(Lines.through(kit, tiles, marks.lines.get(l), longs(seeds)));
            }
            // Recalled matches these lines against the record. Its unsure cells are branch cells
            // where a match could be wrong.
            Recalled recalled = new Recalled(record, lines, marks);
            boolean unsure = false;
            for (int l = 0; l < lineMarks; l++) {
                // addAll returns true only when it adds a cell, so only new unsure cells force
                // another round.
                unsure |= core.get(l).addAll(recalled.unsure.get(l));
            }
            if (unsure) {
                // The core grew; gather the lines again.
                continue;
            }
            // The addressing sees all gathered lines and candidate member cells, with Recalled as
            // the earlier names.
            Addresses found = Addresses.live(kit, tiles, seed, recalled, lines, longs(candidates));
            int n = found.lines().size();
            // A found line is core or owner when any of its cells lies in that mark's core or
            // owner set.
            boolean[] isCore = new boolean[n];
            boolean[] isOwner = new boolean[n];
            Map<AddressStore.Ref, Integer> keeper = new HashMap<>();
            for (int l = 0; l < n; l++) {
                Line line = found.lines().get(l);
                int mark = marks.lineMark(line.key());
                // The scan stops once both flags are set.
                for (int i = 0; i < line.length() && (!isCore[l] || !isOwner[l]); i++) {
                    isCore[l] |= core.get(mark).contains(line.cell(i));
                    isOwner[l] |= owners.get(mark).contains(line.cell(i));
                }
                // keeper maps each recorded line that a found line kept to that found line's
                // index.
                if (found.kept(l) >= 0) {
                    keeper.put(recalled.refs.get(found.kept(l)), l);
                }
            }
            // Grow the core wherever a membership and the record disagree,
            // first for member cells on no line, then for the lines themselves.
            boolean grew = false;
            // Pass 0 handles member cells that lie on no found line and compares them with the
            // cell's recorded links. Pass 1 handles core and owner lines and compares them with
            // their kept record's links.
            for (int pass = 0; pass < 2; pass++) {
                int owning = pass == 0 ? candidates.size() : n;
                // In pass 0 next() runs before the skip, so the iterator stays in step with o.
                Iterator<Long> tilesOwning = candidates.iterator();
                for (int o = 0; o < owning; o++) {
                    List<Addresses.Membership> now;
                    List<AddressStore.Link> was;
                    if (pass == 0) {
                        Vec3i cell = Cells.unpack(tilesOwning.next());
                        // Cells on a found line are covered by that line in pass 1.
                        if (!found.linesAt(cell).isEmpty()) {
                            continue;
                        }
                        now = found.memberships(cell);
                        was = record.linksOf(cell);
                    } else {
                        if (!isCore[o] && !isOwner[o]) {
                            continue;
                        }
                        now = found.memberships(o);
                        // A line that kept no record is compared with no recorded links.
                        was = found.kept(o) >= 0
                                ? recalled.recorded.get(found.kept(o)).links() : List.of();
                    }
                    // Memberships whose recorded link does not point at the kept line.
                    for (Addresses.Membership m : now) {
                        // Memberships to core lines are written as found, so they need no check.
                        if (isCore[m.line()]) {
                            continue;
                        }
                        AddressStore.Link had = link(was, m.key());
                        AddressStore.Ref on = found.kept(m.line()) >= 0
                                ? recalled.refs.get(found.kept(m.line())) : null;
                        // The membership agrees with the record only if its recorded link is
                        // numbered and resolves to the very recorded line its target kept.
                        // Otherwise the target's first cell joins the core.
                        if (had != null && had.number() != null && on != null
                                && record.resolve(had.line()).equals(on)) {
                            continue;
                        }
                        Line line = found.lines().get(m.line());
                        grew |= core.get(marks.lineMark(line.key())).add(line.cell(0));
                    }
                    // Recorded links that no found membership keeps.
                    for (AddressStore.Link had : was) {
                        AddressStore.Ref on = record.resolve(had.line());
                        Addresses.Membership still = null;
                        // When several memberships share the key, the last one is compared.
                        for (Addresses.Membership m : now) {
                            if (m.key().equals(had.key())) {
                                still = m;
                            }
                        }
                        Integer kept = keeper.get(on);
                        // Because && binds before ||, this reads: the membership still targets the
                        // line that kept this record, or that line is core already.
                        if (still != null && kept != null && kept == still.line()
                                || kept != null && isCore[kept]) {
                            continue;
                        }
                        // The recorded line left behind joins the core through its first recorded
                        // cell, so the next round gathers it again.
                        AddressStore.Recorded left = record.recorded(on);
                        if (left != null) {
                            grew |= core.get(marks.lineMark(left.key()))
                                    .add(Cells.pack(left.cells().getFirst()));
                        }
                    }
                }
            }
            // A round with no disagreement is final.
            if (!grew) {
                return save(found, recalled, isCore, isOwner, candidates, record, size, bottom);
            }
        }
    }

    /** The cells as a long array. */
    private static long[] longs(Set<Long> cells) {
        // The order of the cells follows the set's iteration.
        long[] out = new long[cells.size()];
        int i = 0;
        for (long cell : cells) {
            out[i++] = cell;
        }
        return out;
    }

    /**
     * Writes the found addresses of the core and owner lines, their cells and
     * the member cells to the record.
     */
    private static Result save(Addresses found, Recalled recalled, boolean[] isCore,
            boolean[] isOwner, Set<Long> candidates, AddressStore record, int size, int bottom)
            throws IOException {
        // All writes go to one update, which is committed at the end.
        AddressStore.Update update = record.update();
        int n = found.lines().size();
        // ref[l] is the recorded line found line l keeps or is written as. fresh marks lines added
        // now.
        AddressStore.Ref[] ref = new AddressStore.Ref[n];
        boolean[] fresh = new boolean[n];
        Set<AddressStore.Ref> keptRefs = new HashSet<>();
        for (int l = 0; l < n; l++) {
            if (found.kept(l) >= 0) {
                ref[l] = recalled.refs.get(found.kept(l));
                keptRefs.add(ref[l]);
            }
        }
        // A line with nothing recalled is added where it is core, or an owner
        // with members.
        for (int l = 0; l < n; l++) {
            // Because && binds before ||, a new line is added when it is core, or when it is an
            // owner with at least one membership. Other unmatched lines get no record.
            if (ref[l] == null && (isCore[l] || isOwner[l] && !found.memberships(l).isEmpty())) {
                Line line = found.lines().get(l);
                ref[l] = update.add(new AddressStore.Recorded(line.key(), found.serial(l), found.name(l),
                        line.loop(), found.settled(l), line.cells(), List.of()));
                // The mark's serial counter follows the serial given to the new line.
                update.serial(line.key(), found.serial(l));
                fresh[l] = true;
            }
        }
        boolean changed = false;
        int linesWritten = 0;
        int cellsWritten = 0;
        // A recalled line that was not kept is marked gone into the first line
        // it ran with that has an address.
        Set<AddressStore.Ref> gone = new HashSet<>();
        // Only recalled lines that no found line kept can be gone.
        for (int e = 0; e < recalled.refs.size(); e++) {
            AddressStore.Ref was = recalled.refs.get(e);
            if (keptRefs.contains(was)) {
                continue;
            }
            // runsWith keeps the order of the given lines. A recalled line whose lines all lack a
            // ref is left as it is.
            for (int into : recalled.runsWith.get(e)) {
                if (ref[into] != null) {
                    update.gone(was, ref[into]);
                    gone.add(was);
                    changed = true;
                    break;
                }
            }
        }
        Set<AddressStore.Ref> written = new HashSet<>();
        for (int l = 0; l < n; l++) {
            // Only core and owner lines with a ref are rewritten.
            if (ref[l] == null || !isCore[l] && !isOwner[l]) {
                continue;
            }
            // A line that is not fresh got its ref from a kept index, so that index is 0 or more
            // here.
            AddressStore.Recorded was = fresh[l] ? null : recalled.recorded.get(found.kept(l));
            List<AddressStore.Link> links = new ArrayList<>();
            for (Addresses.Membership m : found.memberships(l)) {
                // Every core line has a ref by now, kept or added above.
                if (isCore[m.line()]) {
                    // A core line's membership is written as found.
                    links.add(new AddressStore.Link(m.key(), ref[m.line()], m.number()));
                    continue;
                }
                // Otherwise the recorded link, if any, is kept.
                AddressStore.Link had = was == null ? null : link(was.links(), m.key());
                if (had != null) {
                    links.add(had);
                }
            }
            Line line = found.lines().get(l);
            // Here the line is not fresh, so was is not null.
            AddressStore.Recorded now = !isCore[l] && !fresh[l]
                    // A kept line outside the core keeps its recorded shape;
                    // only its links are updated.
                    ? new AddressStore.Recorded(was.key(), was.serial(), was.name(), was.loop(),
                            was.settled(), was.cells(), links)
                    : new AddressStore.Recorded(line.key(), found.serial(l), found.name(l),
                            line.loop(), found.settled(l), line.cells(), links);
            if (was != null && now.equals(was)) {
                continue; // unchanged
            }
            // New lines and changes to cells alone do not set changed. Only a differing name,
            // serial or links on an existing line do.
            if (was != null) {
                changed |= !Objects.equals(now.name(), was.name())
                        || now.serial() != was.serial()
                        || !now.links().equals(was.links());
            }
            update.set(ref[l], now);
            written.add(ref[l]);
            linesWritten++;
        }
        // The cells of core and new lines get their line lists rewritten:
        // unknown recorded lines stay unless gone, found lines are added.
        Set<AddressStore.Ref> known = new HashSet<>();
        // known holds every recorded line that some found line now stands for.
        for (int l = 0; l < n; l++) {
            if (ref[l] != null) {
                known.add(ref[l]);
            }
        }
        Set<Vec3i> done = new HashSet<>();
        for (int l = 0; l < n; l++) {
            // Only core and fresh lines have their cells rewritten. Owner lines keep their
            // recorded cells.
            if (ref[l] == null || !isCore[l] && !fresh[l]) {
                continue;
            }
            for (Vec3i cell : found.lines().get(l).cells()) {
                // A cell shared by several lines is written once.
                if (!done.add(cell)) {
                    continue; // already written
                }
                List<AddressStore.Ref> had = record.linesOf(cell);
                List<AddressStore.Ref> in = new ArrayList<>();
                for (AddressStore.Ref other : had) {
                    // Recorded lines unknown to this pass stay first, in recorded order, unless
                    // gone. Found lines through the cell follow.
                    if (!known.contains(other) && !gone.contains(other) && !in.contains(other)) {
                        in.add(other);
                    }
                }
                for (int through : found.linesAt(cell)) {
                    if (ref[through] != null && !in.contains(ref[through])) {
                        in.add(ref[through]);
                    }
                }
                // The cell is rewritten when its line list differs, including a reordering, or
                // when it still has links, since a line cell is written with none.
                if (in.equals(had) && record.linksOf(cell).isEmpty()) {
                    continue;
                }
                update.cell(cell, in, List.of());
                cellsWritten++;
            }
        }
        // Member cells on no line get their links rewritten.
        for (long packed : candidates) {
            Vec3i cell = Cells.unpack(packed);
            // Cells on a found line, or already written above, are skipped.
            if (!found.linesAt(cell).isEmpty() || done.contains(cell)) {
                continue;
            }
            List<AddressStore.Link> was = record.linksOf(cell);
            List<AddressStore.Link> links = new ArrayList<>();
            for (Addresses.Membership m : found.memberships(cell)) {
                if (isCore[m.line()]) {
                    links.add(new AddressStore.Link(m.key(), ref[m.line()], m.number()));
                    continue;
                }
                AddressStore.Link had = link(was, m.key());
                if (had != null) {
                    links.add(had);
                }
            }
            if (links.equals(was)) {
                continue;
            }
            // Links written to a cell that had none do not count as a changed address.
            changed |= !was.isEmpty();
            // The cell's recorded line list is written back as it was.
            update.cell(cell, record.linesOf(cell), links);
            cellsWritten++;
        }
        // The taken names and lane names are written as found.
        found.taken().forEach(update::taken);
        // Lane names are written for every lane the addressing reports, even unchanged ones.
        for (Addresses.Lane lane : found.lanes()) {
            update.lane(lane.key(), lane.from(), lane.along(), lane.name());
        }
        // Nothing is written to the record before this commit.
        update.commit(size, bottom);
        return new Result(linesWritten, cellsWritten, changed);
    }
}
