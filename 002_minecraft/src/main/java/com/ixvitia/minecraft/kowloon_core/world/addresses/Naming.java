/*
 * Gives each address line a per-key serial and, where the kit lists names for its key, a name.
 * kept() matches each line to at most one earlier line of its key by shared cells, producing the
 * array the constructor takes, and oriented() flips matched lines to run the earlier line's way.
 * The constructor copies serials and names from those matches, numbers the remaining lines above
 * each key's highest serial, and draws the remaining names by a seeded walk through rounds. Lines
 * of centered keys are grouped into lanes by namedFrom. serials, name(), lanes(), taken(), reused
 * and highest expose the result.
 */
package com.ixvitia.minecraft.kowloon_core.world.addresses;

import com.ixvitia.minecraft.kowloon_core.model.AddressMarks;
import com.ixvitia.minecraft.kowloon_core.model.Direction;
import com.ixvitia.minecraft.kowloon_core.model.Kit;
import com.ixvitia.minecraft.kowloon_core.model.Vec3i;
import com.ixvitia.minecraft.kowloon_core.world.Seeds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The serials and names of address lines.
 *
 * <p>Lines that continue an earlier named line keep its serial and name. New
 * serials are one past the highest serial of their key. Other lines draw names
 * from the kit's lists for their key, spelled {@code "Name"} in the first round
 * and {@code "Name 2"}, {@code "Name 3"}, and so on in later rounds; a new round
 * opens only once every name of the current one is used. Lines of centered keys
 * that share a lane share one name.
 */
final class Naming {

    private static final long NAMING = 0x6E616D696E67L;

    /**
     * Per line index, the line's serial. It stays 0 until assigned, and the naming loop treats 0
     * as "needs a new serial".
     */
    final int[] serials;
    /**
     * Per line, an index into kit.names(key), or -1. Together with nameRound it spells the name.
     */
    private final int[] nameChoice;
    private final int[] nameRound;
    /**
     * Names kept verbatim because the kit's list for the key lacks them, keyed by line index.
     * name() checks these first.
     */
    private final Map<Integer, String> own = new HashMap<>();
    /**
     * Per key, the first list index of each kit name. It is built lazily by keep.
     */
    private final Map<String, Map<String, Integer>> places = new HashMap<>();
    private final Kit kit;
    private final List<Line> lines;
    /**
     * Per key, how many names choose drew in round 2 or later.
     */
    final Map<String, Integer> reused = new TreeMap<>();
    /**
     * Per key, the highest serial so far. A new serial is one more than this.
     */
    final Map<String, Integer> highest = new TreeMap<>();
    /**
     * Per key, the round choose draws from. It only moves upward.
     */
    private final Map<String, Integer> open = new HashMap<>();
    /**
     * Per key, every spelled name already taken. It is shared by keep, choose and the lane logic,
     * so a name is handed out only once per key.
     */
    private final Map<String, Set<String>> usedNames = new HashMap<>();
    private final Map<String, Earlier.Taken> before = new HashMap<>();
    /**
     * Lane key from sharing() to the index of the line whose name the lane uses.
     */
    private final Map<String, Integer> lanes = new LinkedHashMap<>();

    /**
     * Names every line. {@code kept} gives, per line, the index into
     * {@code named} of the earlier line it continues, or {@code -1};
     * {@code earlier} supplies the highest serials used so far. When
     * {@code live}, names already taken in {@code earlier} stay taken and
     * lanes keep the names {@code earlier} gave them.
     */
    Naming(Kit kit, List<Line> lines, long seed, Earlier earlier, List<Earlier.Named> named, int[] kept) {
        this(kit, lines, seed, earlier, named, kept, false);
    }

    Naming(Kit kit, List<Line> lines, long seed, Earlier earlier, List<Earlier.Named> named, int[] kept, boolean live) {
        int n = lines.size();
        this.kit = kit;
        this.lines = lines;
        this.serials = new int[n];
        this.nameChoice = new int[n];
        this.nameRound = new int[n];

        Arrays.fill(this.nameChoice, -1); // -1: the line has no kit name yet
        Set<String> centered = new HashSet<>();
        // The keys whose marks are centered. Only lines of these keys are grouped into lanes.
        for (AddressMarks.Line mark : kit.addresses().lines()) {

            if (mark.center()) {
                centered.add(mark.key());
            }
        }
        // Keep the serials and names of the earlier lines each line continues.
        Map<String, Set<Integer>> usedSerials = new HashMap<>();
        // With kept null, no line continues an earlier one and every serial and name is new.
        for (int i = 0; kept != null && i < n; i++) {

            if (kept[i] < 0) {
                continue;
            }

            Earlier.Named was = named.get(kept[i]);
            String key = lines.get(i).key();

            // A serial is kept by only one line per key
            if (usedSerials.computeIfAbsent(key, k -> new HashSet<>()).add(was.serial())) {
                this.serials[i] = was.serial();
            }
            // No name is kept for keys without kit names. The add runs before the centered check,
            // so on centered keys a repeated name is still recorded as used while being kept again.
            if (was.name() != null && !kit.names(key).isEmpty()
                    && (usedNames.computeIfAbsent(key, k -> new HashSet<>()).add(was.name()) || centered.contains(key))) {
                // A name is kept once per key, except on centered keys where
                // lines of one lane share it
                keep(i, key, was.name());
            }
        }
        // Earlier highest serials are a floor for new ones
        if (earlier != null) {
            this.highest.putAll(earlier.highest());
        }
        /*
         * When live, the names taken earlier stay taken and their open rounds
         * carry over, so they are not drawn again.
         */
        if (live && earlier != null) {

            for (Map.Entry<String, Earlier.Taken> taken : earlier.taken().entrySet()) {

                if (kit.names(taken.getKey()).isEmpty()) {
                    continue;
                }
                this.usedNames.computeIfAbsent(taken.getKey(), k -> new HashSet<>())
                        .addAll(taken.getValue().names());

                // Taking the max means a carried-over round never lowers a round already open.
                this.open.merge(taken.getKey(), taken.getValue().open(), Math::max);
                // Reported again by taken()
                this.before.put(taken.getKey(), taken.getValue());

            }
        }

        for (Map.Entry<String, Set<Integer>> used : usedSerials.entrySet()) {

            for (int serial : used.getValue()) {
                // Kept serials also raise the floor. With an earlier highest of 5 and a kept
                // serial of 7, highest becomes 7 and the next new serial is 8.
                this.highest.merge(used.getKey(), serial, Math::max);
            }
        }
        /*
         * Lines of centered keys are grouped by the lane they share; the first
         * line of a lane that already has a name names the lane.
         */
        Map<String, Integer> namedFrom = new HashMap<>();
        String[] shares = new String[n];

        // This first pass only registers lines that already hold a name from keep. So kept names
        // claim their lanes before any name is drawn, and putIfAbsent lets the lowest such index
        // win.
        for (int i = 0; i < n; i++) {

            if (centered.contains(lines.get(i).key())) {

                shares[i] = sharing(lines.get(i));

                if (shares[i] != null && (this.nameChoice[i] >= 0 || this.own.containsKey(i))) {
                    namedFrom.putIfAbsent(shares[i], i);
                }
            }

        }

        for (int i = 0; i < n; i++) {

            String key = lines.get(i).key();

            if (this.serials[i] == 0) {
                // merge with Integer::sum increments highest and returns the new value. A key not
                // yet seen starts at serial 1.
                this.serials[i] = this.highest.merge(key, 1, Integer::sum);
            }

            List<String> choices = kit.names(key);

            // Lines that already have a name are skipped, as are keys with no kit names, which
            // stay unnamed.
            if (this.nameChoice[i] >= 0 || this.own.containsKey(i) || choices.isEmpty()) {
                continue;
            }
            // A line in an already named lane takes that lane's name
            Integer same = shares[i] == null ? null : namedFrom.get(shares[i]);

            if (same != null) {
                // Copying the choice and round, or the own text, gives every line of a lane the
                // same spelled name without marking it used a second time.
                this.nameChoice[i] = this.nameChoice[same];
                this.nameRound[i] = this.nameRound[same];

                if (this.own.containsKey(same)) {
                    this.own.put(i, this.own.get(same));
                }
            } else {
                // Only when live, and only for lines in a lane, is the earlier name of that lane
                // looked up by its cell and axis.
                long[] lane = live && earlier != null && shares[i] != null ? namedFrom(lines.get(i)) : null;
                String given = lane == null ? null : earlier.laneName(key, Cells.unpack(lane[0]), (int) lane[1]);

                if (given != null) {
                    // The lane keeps the name it had earlier
                    this.usedNames.computeIfAbsent(key, k -> new HashSet<>()).add(given);
                    keep(i, key, given);
                    namedFrom.put(shares[i], i);
                } else {
                    // Draw a name, seeded by the lane's cell on centered keys
                    // and by the line's start otherwise
                    long[] from = centered.contains(key) ? namedFrom(lines.get(i)) : null;
                    // Seeding a lane by its cell rather than the drawing line's start keeps the
                    // draw from depending on which line of the lane comes first.
                    Vec3i start = from == null ? lines.get(i).start() : Cells.unpack(from[0]);

                    choose(i, choices, this.usedNames.computeIfAbsent(key, k -> new HashSet<>()),
                            Seeds.mix(seed, NAMING, key.hashCode(), start.x(), start.y(), start.z()), key);

                    if (shares[i] != null) {
                        namedFrom.put(shares[i], i);
                    }
                }
            }
        }

        // Each lane named in either pass is recorded once, with the line that named it.
        this.lanes.putAll(namedFrom);
    }

    /** A named lane.
     *
     * @param key    the lane's line key
     * @param from   the cell the lane is named from
     * @param along  the lane's axis: 0 along x, 2 along z
     * @param name   the lane's name
     */
    record Lane(String key, Vec3i from, int along, String name) { }

    /** The named lanes, one per lane that got a name. */
    List<Lane> lanes() {
        // Each lane's cell and axis are recomputed from its naming line, and lanes whose line
        // yields no cell or name are left out.
        List<Lane> out = new ArrayList<>();

        for (int line : this.lanes.values()) {

            long[] from = namedFrom(this.lines.get(line));
            String name = name(line);

            if (from == null || name == null) {
                continue;
            }

            out.add(new Lane(this.lines.get(line).key(), Cells.unpack(from[0]), (int) from[1], name));
        }

        return out;
    }

    /**
     * The packed cell and axis (0 along x, 2 along z) a line's lane is named
     * from, or {@code null} when it has none.
     */
    static long[] namedFrom(Line line) {
        // The lane is identified by a packed cell and an axis. Without an open start, the axis
        // comes from the first step. For example, start (3, L, 5) and next (4, L, 5) give {start,
        // 0}. A one-cell line or a first step that changes layer gives null.
        long start = line.cell(0);

        if (line.startOpen() == Line.REAL) { // no open start: the first step gives the axis

            if (line.length() < 2) {
                return null;
            }

            long next = line.cell(1);

            if (Cells.layer(next) != Cells.layer(start)) {
                return null;
            }

            return new long[]{start, Cells.x(next) != Cells.x(start) ? 0 : 2};
        }

        Vec3i back = Direction.values()[line.startOpen()].offset();
        int x = Cells.x(start), z = Cells.z(start);

        // Relational operators bind tighter than ==, so this reads (x >= 0) == (back.x < 0). It
        // holds when the open side faces the x = 0 / -1 boundary. The lane cell then snaps x to 0
        // or -1 and keeps z. For example, x = 5 with back.x = -1 gives the cell at x = 0, axis 0.
        if (back.x() != 0 && x >= 0 == back.x() < 0) {
            return new long[]{Cells.pack(x >= 0 ? 0 : -1, Cells.layer(start), z), 0};
        }

        // The same test on z, snapping z to 0 or -1 and keeping x, with axis 2.
        if (back.z() != 0 && z >= 0 == back.z() < 0) {
            return new long[]{Cells.pack(x, Cells.layer(start), z >= 0 ? 0 : -1), 2};
        }

        return null;
    }

    /** The key lines of one lane share, or {@code null} when the line has no lane. */
    private static String sharing(Line line) {
        long[] from = namedFrom(line);

        // Joins key, packed cell and axis into one string, for example "K 123 0", so lines of one
        // lane compare equal as map keys.
        return from == null ? null : line.key() + " " + from[0] + " " + from[1];
    }

    /**
     * The names taken per key from its first open round on, together with
     * that round.
     */
    Map<String, Earlier.Taken> taken() {
        Map<String, Earlier.Taken> out = new TreeMap<>();

        for (Map.Entry<String, Set<String>> used : this.usedNames.entrySet()) {

            String key = used.getKey();
            // first is the key's open round. Names from earlier rounds are left out because choose
            // no longer draws from those rounds.
            int first = this.open.getOrDefault(key, 1);

            Set<String> late = new TreeSet<>();
            // Names carried over from earlier
            Earlier.Taken was = this.before.get(key);

            if (was != null) {

                // Carried-over names are filtered by round(). Text the kit does not know gets
                // MAX_VALUE, so it always passes the filter.
                for (String name : was.names()) {

                    if (round(key, name) >= first) {
                        late.add(name);
                    }
                }
            }

            for (int i = 0; i < this.lines.size(); i++) {

                if (!this.lines.get(i).key().equals(key)) {
                    continue;
                }
                // Own texts are added whatever their round. The TreeSet sorts the names and drops
                // duplicates, such as the shared name of a lane.
                if (this.own.containsKey(i)) {
                    late.add(this.own.get(i));
                } else if (this.nameChoice[i] >= 0 && this.nameRound[i] >= first) {
                    late.add(name(i));
                }
            }

            out.put(key, new Earlier.Taken(first, new ArrayList<>(late)));
        }

        return out;
    }

    /** The round a name belongs to: 1 for a plain kit name, its number for a
     * numbered kit name, and MAX_VALUE for a name the kit does not have. */
    private int round(String key, String name) {

        if (this.kit.names(key).contains(name)) {
            return 1;
        }

        int space = name.lastIndexOf(' ');

        // The regex rejects forms such as "Jade 0" or "Jade 01" and allows at most nine digits, so
        // parseInt cannot overflow. "Jade 3" gives 3 when "Jade" is listed.
        if (space > 0 && name.substring(space + 1).matches("[1-9][0-9]{0,8}")
                && this.kit.names(key).contains(name.substring(0, space))) {
            return Integer.parseInt(name.substring(space + 1));
        }

        return Integer.MAX_VALUE;
    }

    /** The name of a line, or {@code null} when it has none. */
    String name(int line) {
        String kept = this.own.get(line);

        if (kept == null && this.nameChoice[line] >= 0) {
            return spelled(this.kit.names(this.lines.get(line).key()).get(this.nameChoice[line]), this.nameRound[line]);
        }

        return kept;
    }

    private static String spelled(String name, int round) {
        // Round 1 is the bare name. Round 3 of "Jade" is "Jade 3".
        return round == 1 ? name : name + " " + round;
    }

    /** Gives line {@code line} the first unused name, walking {@code choices}
     * from a seeded position, in the key's open round; when all are used, the
     * next round opens. */
    private void choose(int line, List<String> choices, Set<String> used, long mixed, String key) {
        // floorMod keeps the start non-negative for a negative seed. With 5 choices and mixed =
        // -7, from = 3 and the walk visits 3, 4, 0, 1, 2. The caller must pass a non-empty list,
        // because size 0 would divide by zero.
        int from = (int) Math.floorMod(mixed, (long) choices.size());
        int round = this.open.getOrDefault(key, 1);

        while (true) {
            // The round is stored before the walk, so later lines of the key start in the newest
            // round that had to open.
            this.open.put(key, round);

            for (int i = 0; i < choices.size(); i++) {
                int choice = (from + i) % choices.size();

                if (used.add(spelled(choices.get(choice), round))) {

                    if (round > 1) {
                        this.reused.merge(key, 1, Integer::sum);
                    }

                    this.nameChoice[line] = choice;
                    this.nameRound[line] = round;

                    return;
                }
            }

            round++;
        }
    }

    /**
     * Gives line {@code line} a kept name: as a kit choice and round when the
     * kit has the name (plain or numbered), otherwise as its own text.
     */
    private void keep(int line, String key, String name) {
        List<String> choices = this.kit.names(key);

        // Built once per key. putIfAbsent keeps the first index when a list repeats a name.
        Map<String, Integer> at = this.places.computeIfAbsent(key, k -> {
            Map<String, Integer> first = new HashMap<>();

            for (int i = 0; i < choices.size(); i++) {
                first.putIfAbsent(choices.get(i), i);
            }
            return first;
        });
        Integer choice = at.get(name);
        int round = 1;

        // A name ending in a round number of 2 or more is read as that round of its base name
        int space = name.lastIndexOf(' ');

        if (choice == null && space > 0) {
            String suffix = name.substring(space + 1);
            // Only numbers 2 and up are read as rounds. "Jade 1" that is not itself listed stays
            // as own text, because round 1 is spelled without a number.
            if (suffix.matches("[1-9][0-9]{0,8}") && Integer.parseInt(suffix) >= 2) {
                choice = at.get(name.substring(0, space));
                round = Integer.parseInt(suffix);
            }
        }

        if (choice == null) {
            this.own.put(line, name); // unknown to this kit's lists: keep the text
        } else {
            this.nameChoice[line] = choice;
            this.nameRound[line] = round;
        }
    }

    /**
     * For every line, the index into {@code earlier} of the earlier line it
     * continues, or {@code -1}. A line takes the earlier line of its key that
     * shares the most cells with it (ties to the lower serial), and each
     * earlier line goes to at most one line. Lines left over may take a free
     * earlier line with exactly their cells.
     */
    static int[] kept(List<Line> lines, List<Earlier.Named> earlier) {
        // total bounds the number of chain entries: one per earlier cell.
        int total = 0;
        for (Earlier.Named line : earlier) {
            total += line.cells().size();
        }

        // Per key, each cell maps to a chain of entries naming the earlier lines holding it
        int[] entryLine = new int[total];
        int[] entryNext = new int[total];
        int entries = 0;
        Map<String, LongIntMap> at = new HashMap<>();

        for (int e = 0; e < earlier.size(); e++) {
            LongIntMap ofKey = at.computeIfAbsent(earlier.get(e).key(), k -> new LongIntMap());
            CellList cells = CellList.copyOf(earlier.get(e).cells());

            for (int i = 0; i < cells.size(); i++) {

                long cell = cells.packed(i);
                int first = ofKey.get(cell, -1);

                // The entries of earlier line e are added consecutively. So if the head entry for
                // this cell already belongs to e, the cell repeats within e and is skipped.
                if (first < 0 || entryLine[first] != e) { // each earlier line once per cell

                    entryLine[entries] = e;
                    entryNext[entries] = first;
                    ofKey.put(cell, entries++);
                }
            }
        }

        int[] kept = new int[lines.size()];
        int[] shared = new int[lines.size()];
        int[] holder = new int[earlier.size()];
        Arrays.fill(holder, -1);

        for (int i = 0; i < lines.size(); i++) {
            kept[i] = -1;
            Line line = lines.get(i);
            LongIntMap ofKey = at.get(line.key());

            if (ofKey == null) {
                continue;
            }

            long[] own = new long[line.length()];

            for (int c = 0; c < own.length; c++) {
                own[c] = line.cell(c);
            }

            // Sorting puts repeated cells side by side, so the check below counts each distinct
            // cell once per earlier line.
            Arrays.sort(own);
            Map<Integer, Integer> counts = new TreeMap<>();

            for (int c = 0; c < own.length; c++) {

                if (c <= 0 || own[c] != own[c - 1]) {

                    for (int entry = ofKey.get(own[c], -1); entry >= 0; entry = entryNext[entry]) {
                        counts.merge(entryLine[entry], 1, Integer::sum);
                    }
                }
            }

            for (Map.Entry<Integer, Integer> count : counts.entrySet()) {
                int e = count.getKey();
                boolean more = kept[i] < 0 || count.getValue() > shared[i]
                        || count.getValue() == shared[i]
                        && earlier.get(e).serial() < earlier.get(kept[i]).serial();

                if (more) {
                    kept[i] = e;
                    shared[i] = count.getValue();
                }
            }
            /*
             * An earlier line already held by another line stays with the one
             * sharing more cells; on a tie the earlier holder keeps it.
             */
            if (kept[i] >= 0) {
                int other = holder[kept[i]];

                if (other >= 0 && shared[i] <= shared[other]) {
                    kept[i] = -1;
                } else {

                    if (other >= 0) {
                        // The displaced line is not matched again in this pass. It can only regain
                        // an earlier line through the exact-cells pass below.
                        kept[other] = -1;
                    }

                    holder[kept[i]] = i;
                }
            }
        }
        /*
         * Lines without an earlier line may take a free one with the same cells,
         * in either direction, lowest serial first.
         */
        for (int i = 0; i < lines.size(); i++) {

            if (kept[i] >= 0) {
                continue;
            }

            Line line = lines.get(i);
            LongIntMap ofKey = at.get(line.key());

            if (ofKey == null) {
                continue;
            }

            int best = -1;

            // An exact match, forwards or backwards, must contain the line's first cell, so only
            // that cell's chain is searched.
            for (int entry = ofKey.get(line.cell(0), -1); entry >= 0; entry = entryNext[entry]) {

                int e = entryLine[entry];

                // holder[e] < 0 means no line holds e yet. Each match updates holder, so two lines
                // cannot take the same earlier line here either.
                if (holder[e] < 0 && sameCells(line, earlier.get(e))
                        && (best < 0 || earlier.get(e).serial() < earlier.get(best).serial())) {
                    best = e;
                }
            }

            if (best >= 0) {
                kept[i] = best;
                holder[best] = i;
            }
        }

        return kept;
    }

    /** Whether the line has the earlier line's cells, forwards or backwards. */
    private static boolean sameCells(Line line, Earlier.Named was) {
        int n = line.length();

        if (was.cells().size() != n) {
            return false;
        }

        CellList cells = CellList.copyOf(was.cells());
        boolean forwards = true, backwards = true;

        // The loop stops early once both directions have failed.
        for (int c = 0; forwards | backwards && c < n; c++) {
            forwards &= line.cell(c) == cells.packed(c);
            backwards &= line.cell(c) == cells.packed(n - 1 - c);
        }

        return forwards || backwards;
    }

    /**
     * The lines, with every kept line that is not a loop reversed when it runs
     * against the earlier line it continues.
     */
    static List<Line> oriented(List<Line> lines, int[] kept, List<Earlier.Named> earlier) {
        List<Line> out = new ArrayList<>(lines.size());

        for (int i = 0; i < lines.size(); i++) {
            Line line = lines.get(i);

            // Loops are never reversed. Other matched lines are flipped when against() finds them
            // running backwards.
            if (kept[i] >= 0 && !line.loop() && against(line, CellList.copyOf(earlier.get(kept[i]).cells()))) {
                line = line.reversed();
            }

            out.add(line);
        }

        return out;
    }

    /**
     * Whether the first of the line's cells found in the earlier line sits
     * later there than the last one found.
     */
    private static boolean against(Line line, CellList was) {
        // Each cell's first position in the earlier line
        LongIntMap at = new LongIntMap(was.size());

        for (int i = 0; i < was.size(); i++) {
            // Only the first position of a repeated cell is kept.
            if (!at.containsKey(was.packed(i))) {
                at.put(was.packed(i), i);
            }
        }

        int first = -1, last = -1;

        for (int c = 0; c < line.length(); c++) {
            int index = at.get(line.cell(c), -1);
            if (index >= 0) {
                if (first < 0) {
                    first = index;
                }

                last = index;
            }
        }

        // For earlier cells A B C D and the line D C B, first is 3 and last is 1, so the line runs
        // against it. A line with one shared cell, or none, gives false.
        return first > last;
    }
}
