/*
 * Turns connector-panel actions into pure functions over MakerMarks: each call takes the current
 * marks and returns new lists or a refusal, and never edits the lists it is given. A station
 * becomes a Patch, its blocks seen from four sides. shown decides which stored mark a patch
 * displays, and form, left, right and olderNote all read through it, so its order of checks
 * governs every view. set rebuilds the mark lists for one patch and checks the form field by
 * field; moved carries marks across a block replacement, including a turned mark on the patch's
 * mirror image.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.AddressMarks;
import com.ixvitia.minecraft.kowloon_core.model.Connector;
import com.ixvitia.minecraft.kowloon_core.model.Direction;
import com.ixvitia.minecraft.kowloon_core.model.StateRotator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What the connector panel does with a role box and its Set, reduced to a pure transform over
 * {@link MakerMarks}: which form a station shows, whether the entered form can be kept, and the
 * mark set that results.
 *
 * <p>A mark keys on a station's blocks. An older mark, stored without its turned sides, still
 * shows, reads and clears wherever its blocks stand on a patch.
 */
final class ConnectorMarkEdit {
    /** The roles a form can carry. */
    static final String NONE = "none";

    static final String LINE = "line";
    static final String MEMBER = "member";

    /** Whether a line form is cut at the center lines or whole. */
    static final String CUT = "cut";

    static final String WHOLE = "whole";

    /** How a valid key is described to the player. */
    private static final String KEY_RULE = "use 1 to 16 of a-z, 0-9 and _, starting with a letter";

    /**
     * A role box's whole state: the role, and each field as text — counting and sides as their
     * keys, cutting as {@link #CUT}/{@link #WHOLE}, numbers as entered.
     */
    record Form(String role, String key, String of, String count, String first, String step, String pad,
            String sides, String cut) {
        /** What the box shows when nothing is marked: no role, and the default numbers. */
        static final Form EMPTY = new Form(NONE, "", "", AddressMarks.Count.ORDER.key(), "1", "1", "0",
                AddressMarks.Sides.TOGETHER.key(), WHOLE);

        /** A form that is not cut. */
        Form(String role, String key, String of, String count, String first, String step, String pad,
                String sides) {
            // A member's form has no cut, so form() builds members with this constructor and they
            // read back as WHOLE.
            this(role, key, of, count, first, step, pad, sides, WHOLE);
        }

        /** A whole line's form with the given key. */
        static Form line(String key) {
            return line(key, false);
        }

        /** A line's form with the given key, cut at the center lines or whole. */
        static Form line(String key, boolean cut) {
            // Same defaults as EMPTY apart from the role, the key and the cut, so switching a box
            // to a line leaves its member fields at their starting values.
            return new Form(LINE, key, "", AddressMarks.Count.ORDER.key(), "1", "1", "0",
                    AddressMarks.Sides.TOGETHER.key(), cut ? CUT : WHOLE);
        }
    }

    /** A check's result: a reason saving is refused, or the marks it produced and what to say. */
    record Result(String refusal, MakerMarks marks, String message) {
        /**
         * A refusal carries no marks and no message; callers tell success from refusal by whether
         * refusal is null.
         */
        static Result no(String why) {
            return new Result(why, null, null);
        }
    }

    private ConnectorMarkEdit() {}

    /**
     * A connector's blocks as seen from each side: all four equal for a uniform patch, distinct
     * otherwise.
     */
    record Patch(List<String> north, List<String> east, List<String> south, List<String> west) {
        /** A station's patch, turned to each side; glass and bedrock stay plain. */
        static Patch of(List<String> station, StateRotator rotator) {
            // Glass and bedrock are never rotated, so their patch is uniform and turned() gives
            // null.
            if (!markable(station)) {
                return plain(station);
            }
            // The station is treated as the north-facing connector, and the rotator supplies its
            // forms facing the other directions; the map is read by Direction.
            var forms = Patches.forms(new Connector(station), Direction.NORTH, rotator);
            // North keeps the station list itself rather than the rotated NORTH form, so lookups
            // that key on patch.north() compare against exactly the station's blocks.
            return new Patch(station, forms.get(Direction.EAST).blocks(),
                    forms.get(Direction.SOUTH).blocks(), forms.get(Direction.WEST).blocks());
        }

        /** A station with the same blocks on every side. */
        static Patch plain(List<String> station) {
            return new Patch(station, station, station, station);
        }

        /**
         * A patch is uniform when rotation changes nothing, for example a connector whose blocks
         * read the same from every side; only then may a mark be stored without turned sides.
         */
        boolean uniform() {
            return east.equals(north) && south.equals(north) && west.equals(north);
        }

        /** The other three sides a mark stores beside its connector; {@code null} for a uniform patch. */
        AddressMarks.Turned turned() {
            return uniform() ? null : new AddressMarks.Turned(
                    new Connector(east), new Connector(south), new Connector(west));
        }

        /** Whether any of the patch's sides is the given blocks. */
        boolean has(List<String> blocks) {
            return north.equals(blocks) || east.equals(blocks) || south.equals(blocks)
                    || west.equals(blocks);
        }
    }

    /**
     * What a saved mark shows as on one patch: the line or the member, whether it is an older mark,
     * and whether it is a line seen from its mirror image.
     */
    record Shown(AddressMarks.Line line, AddressMarks.Member member, boolean older, boolean mirror) {
        static final Shown NONE = new Shown(null, null, false, false);

        /**
         * True for a mirror result too, since it carries its line; callers that must ignore
         * mirrors check mirror() first.
         */
        boolean any() {
            return line != null || member != null;
        }
    }

    /**
     * What shows as marked on a patch: a mark on its north side first, then an older mark on any of
     * its sides, then a turned line whose south side is this patch.
     */
    static Shown shown(MakerMarks marks, Patch patch) {
        // Lines are searched before members, so if a line and a member both key on these blocks,
        // the line is what shows.
        for (var l : marks.lines()) {
            if (l.connector().blocks().equals(patch.north())) {
                // A mark found on north counts as older only when it has no turned sides but the
                // patch is not uniform; on a uniform patch a mark without turned sides is the
                // normal form.
                return new Shown(l, null, l.turned() == null && !patch.uniform(), false);
            }
        }
        for (var m : marks.members()) {
            if (m.connector().blocks().equals(patch.north())) {
                return new Shown(null, m, m.turned() == null && !patch.uniform(), false);
            }
        }
        // An older mark on any side of the patch.
        for (var l : marks.lines()) {
            // Only marks stored without turned sides match on any side; a turned mark matches only
            // through its own north connector above or through the mirror check below.
            if (l.turned() == null && patch.has(l.connector().blocks())) {
                return new Shown(l, null, true, false);
            }
        }
        for (var m : marks.members()) {
            if (m.turned() == null && patch.has(m.connector().blocks())) {
                return new Shown(null, m, true, false);
            }
        }
        // A turned line seen from its mirror image.
        for (var l : marks.lines()) {
            // Only lines are looked for as mirrors; a turned member's south side never matches
            // here, so a member's mirror image shows nothing.
            if (l.turned() != null && l.turned().south().blocks().equals(patch.north())) {
                return new Shown(l, null, false, true);
            }
        }
        return Shown.NONE;
    }

    /** What an older mark says of itself, for the connector box; {@code null} for any other mark. */
    static String olderNote(MakerMarks marks, Patch patch) {
        // Reuses shown, so the note appears exactly when the sign would say "Older mark".
        var shown = shown(marks, patch);
        if (!shown.older()) {
            return null;
        }
        // One of line or member is always set when older is true, since shown never sets older on
        // NONE.
        var key = shown.line() != null ? shown.line().key() : shown.member().key();
        return "'" + key + "' is an older mark: it's on these blocks in this order wherever they"
                + " are, which can be this connector on one side and its mirror image on another."
                + " It still works as it did. Save it here to put it on this connector alone, on"
                + " every side.";
    }

    /** Whether a connector can carry a mark: glass and bedrock can't. */
    static boolean markable(List<String> station) {
        // Compares the whole block list, so a station that merely contains glass or bedrock blocks
        // can still be marked.
        return !station.equals(Connector.GLASS.blocks()) && !station.equals(Connector.BEDROCK.blocks());
    }

    /** What the box shows at a station: the mark it holds with the whole form, or empty. */
    static Form form(MakerMarks marks, List<String> station) {
        return form(marks, Patch.plain(station));
    }

    /** What the box shows at a patch: the mark it holds with the whole form, or empty. */
    static Form form(MakerMarks marks, Patch patch) {
        var shown = shown(marks, patch);
        // A mirror image's line belongs to another connector, so the box shows empty here rather
        // than offering to edit that line's mark.
        if (shown.mirror()) {
            return Form.EMPTY;
        }
        if (shown.line() != null) {
            // The stored center flag is what the form calls cut.
            return Form.line(shown.line().key(), shown.line().center());
        }
        var m = shown.member();
        return m == null ? Form.EMPTY : new Form(MEMBER, m.key(), m.of(), m.count().key(),
                Integer.toString(m.first()), Integer.toString(m.step()), Integer.toString(m.pad()),
                m.sides().key());
    }

    /** What saving the box does to the marks of a station. */
    static Result set(MakerMarks marks, List<String> station, Form form) {
        return set(marks, Patch.plain(station), form);
    }

    /**
     * What saving the box does to the marks of a patch: the patch's old marks are taken off, and the
     * form's mark, if it has one and it can be kept, is put on the patch's connector.
     */
    static Result set(MakerMarks marks, Patch patch, Form form) {
        // A mark is always stored on the patch's north blocks, with the other three sides as its
        // turned connectors.
        var station = patch.north();
        if (!markable(station)) {
            return Result.no("Glass and bedrock can't be marked.");
        }
        var connector = new Connector(station);

        // The kept marks, then the one this patch gets instead.
        var lines = new ArrayList<>(marks.lines());
        var members = new ArrayList<>(marks.members());
        // Removes the mark keyed on this station and any older mark standing on any of its sides.
        // The non-short-circuit | makes both removeIf calls run; with || a removed line would
        // leave this patch's member in place.
        var had = lines.removeIf(l -> l.connector().blocks().equals(station)
                || l.turned() == null && patch.has(l.connector().blocks()))
                | members.removeIf(m -> m.connector().blocks().equals(station)
                || m.turned() == null && patch.has(m.connector().blocks()));

        // A null role is read as clearing the mark.
        var role = form.role() == null ? NONE : form.role();
        if (role.equals(NONE)) {
            // Clearing only takes marks off, so it can't be refused; the trailing note may list
            // members left without their line by this clear.
            return new Result(null, new MakerMarks(lines, members),
                    had ? "Mark cleared." + unmarked(lines, members) : "This connector has no mark.");
        }
        if (!role.equals(LINE) && !role.equals(MEMBER)) {
            return Result.no("Choose line, member or no mark.");
        }

        // The key is trimmed before it is checked, stored or shown in a message.
        var key = text(form.key());
        if (!AddressMarks.isValidKey(key)) {
            return Result.no("'" + key + "' can't be a key: " + KEY_RULE + ".");
        }
        // Checked against the lists after this patch's own marks were removed, so saving the same
        // key on the same patch again passes, while a key held by any other connector is refused.
        if (lines.stream().anyMatch(l -> l.key().equals(key))
                || members.stream().anyMatch(m -> m.key().equals(key))) {
            return Result.no("Another connector is already marked '" + key + "'. A key belongs to one"
                    + " connector.");
        }

        // An AddressMarks.MarkError raised by any step in this block becomes a refusal carrying
        // its message.
        try {
            if (role.equals(LINE)) {
                // Any cut text but exactly CUT, null included, makes a whole line.
                var cut = CUT.equals(form.cut());
                lines.add(new AddressMarks.Line(key, connector, cut, patch.turned()));
                // Checks that the marks still save with the new line.
                new MakerMarks(lines, members).saved();
                return new Result(null, new MakerMarks(lines, members),
                        "Marked as the line '" + key + "'"
                        + (cut ? ", cut at the center lines" : "") + ". Signs can show {" + key
                        + "} and {" + key + "#}." + unmarked(lines, members));
            }

            // The member's line key is trimmed and checked with the same key rule as the member's
            // own key.
            var of = text(form.of());
            if (!AddressMarks.isValidKey(of)) {
                return Result.no("'" + of + "' can't be the key of a line: " + KEY_RULE + ".");
            }
            if (of.equals(key)) {
                return Result.no("A member can't belong to itself; give the key of a line.");
            }
            // form.count() is compared untrimmed to each Count key; an unmatched or null entry
            // leaves count null and is refused below.
            AddressMarks.Count count = null;
            for (var c : AddressMarks.Count.values()) {
                if (c.key().equals(form.count())) {
                    count = c;
                }
            }
            AddressMarks.Sides sides = null;
            for (var s : AddressMarks.Sides.values()) {
                if (s.key().equals(form.sides())) {
                    sides = s;
                }
            }
            if (count == null) {
                return Result.no("Choose whether it counts by order, by distance or from the center.");
            }
            if (sides == null) {
                return Result.no("Choose whether the two sides share numbers or take odd and even.");
            }
            // Each number is parsed from trimmed text; null, blank or non-numeric text gives null,
            // and each field is refused in turn: first, then step, then pad.
            var first = number(form.first());
            var step = number(form.step());
            var pad = number(form.pad());
            if (first == null) {
                return Result.no("First must be a whole number (got '" + text(form.first()) + "').");
            }
            if (step == null) {
                return Result.no("Step must be a whole number (got '" + text(form.step()) + "').");
            }
            if (pad == null) {
                return Result.no("Pad must be a whole number from 0 to 9 (got '" + text(form.pad()) + "').");
            }
            // Stored on the north connector with the patch's turned sides, null for a uniform
            // patch, just as a line is.
            members.add(new AddressMarks.Member(key, connector, of, count, first, step, pad, sides,
                    patch.turned()));
            return new Result(null, new MakerMarks(lines, members),
                    "Marked as the member '" + key + "' of '" + of + "'. Signs can show {" + key + "}."
                    + unmarked(lines, members));
        } catch (AddressMarks.MarkError e) {
            return Result.no(e.getMessage() + ".");
        }
    }

    /**
     * Names the members whose line no connector is marked as, which a save would leave out; empty
     * when there are none.
     */
    private static String unmarked(List<AddressMarks.Line> lines,
            List<AddressMarks.Member> members) {
        // Builds a fresh MakerMarks and asks what its save drops, so the note reflects exactly
        // these lists. Each dropped member is written as 'key' (of 'line').
        var dangling = new MakerMarks(lines, members).saved().dropped().stream()
                .map(m -> "'" + m.key() + "' (of '" + m.of() + "')")
                .toList();
        // Starts with a space so callers can append it straight after their own sentence; with one
        // dropped member it reads "leave it out", with two or more "leave them out".
        return dangling.isEmpty() ? "" : " No connector is marked as the line for "
                + String.join(", ", dangling) + " yet, so a save would leave "
                + (dangling.size() == 1 ? "it" : "them") + " out.";
    }

    /** The entered text trimmed, or empty for {@code null}. */
    private static String text(String entered) {
        // Trimming here means " 12 " reads as 12 and a field of spaces reads as blank.
        return entered == null ? "" : entered.trim();
    }

    /** A whole number as the fields read it, or {@code null} — null and blank included. */
    private static Integer number(String entered) {
        try {
            // A value beyond int range also throws NumberFormatException and so gives null, like
            // blank or non-numeric text.
            return Integer.parseInt(text(entered));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** What replacing a connector does to the marks: a refusal, or the marks after it. */
    record Moved(String refusal, MakerMarks marks) {}

    /** What replacing one station's blocks with another's does to the marks. */
    static Moved moved(MakerMarks marks, List<String> from, List<String> to) {
        // Plain patches are uniform, so this form never moves a mirror image's mark.
        return moved(marks, Patch.plain(from), Patch.plain(to));
    }

    /** The patch as seen from its south side. */
    private static Patch mirror(Patch patch) {
        // Turning the patch half round: the old south side becomes north and west becomes east, so
        // a lookup on the result's north finds marks keyed on the original's south side.
        return new Patch(patch.south(), patch.west(), patch.north(), patch.east());
    }

    /**
     * What replacing a patch does to the marks: the mark shown on the old patch moves to the new
     * one, and a turned mark on the old patch's mirror image moves to the new patch's mirror image.
     * It is refused when the new patch shows another mark, can't be marked, or the marks would no
     * longer save.
     */
    static Moved moved(MakerMarks marks, Patch from, Patch to) {
        var mine = shown(marks, from);
        // Ignored so a patch that only shows another connector's line from its mirror side moves
        // nothing of its own.
        if (mine.mirror()) {
            // A line seen from its mirror image isn't this patch's own mark.
            mine = Shown.NONE;
        }
        // A turned mark on this patch's mirror image moves with it.
        var onMirror = !from.uniform()
                && marks.lines().stream().anyMatch(l -> l.turned() != null
                        && l.connector().blocks().equals(from.south()))
                || !from.uniform() && marks.members().stream().anyMatch(m -> m.turned() != null
                && m.connector().blocks().equals(from.south()));
        // Nothing to carry, or the new patch has the same north blocks, so the marks are returned
        // unchanged.
        if ((!mine.any() && !onMirror) || from.north().equals(to.north())) {
            return new Moved(null, marks);
        }
        // key is null when only the mirror image's mark moves; the conflict and glass checks below
        // then don't run.
        var key = mine.line() != null ? mine.line().key() : mine.member() != null ? mine.member().key() : null;
        if (key != null) {
            var theirs = shown(marks, to);
            // A mirror on the new patch doesn't block the move, since that line is not the new
            // patch's own mark.
            var other = theirs.mirror() || !theirs.any() ? null
                    : theirs.line() != null ? theirs.line().key() : theirs.member().key();
            // The new patch may already show the same key, for example an older mark matched on
            // one of its sides; that is not a conflict.
            if (other != null && !other.equals(key)) {
                return new Moved("This connector is marked '" + key + "' and the new patch's is"
                        + " marked '" + other + "', so they can't become one. Clear one mark"
                        + " first.", null);
            }
            if (!markable(to.north())) {
                return new Moved("This connector is marked '" + key + "', and glass and"
                        + " bedrock can't be marked. Clear the mark first.", null);
            }
        }
        var toMirror = mirror(to);
        var lines = new ArrayList<AddressMarks.Line>();
        // Each line is either moved onto the new patch, moved onto the new patch's mirror image
        // with that image's turned sides, or kept as it is; the order of the list is kept.
        for (var l : marks.lines()) {
            if (key != null && l.key().equals(key)) {
                lines.add(new AddressMarks.Line(l.key(), new Connector(to.north()), l.center(),
                        to.turned()));
            } else if (!from.uniform() && l.turned() != null
                    && l.connector().blocks().equals(from.south())) {
                lines.add(new AddressMarks.Line(l.key(), new Connector(toMirror.north()), l.center(),
                        toMirror.turned()));
            } else {
                lines.add(l);
            }
        }
        var members = new ArrayList<AddressMarks.Member>();
        // Members follow the same three cases as lines, keeping every counting field and changing
        // only the connector and turned sides.
        for (var m : marks.members()) {
            if (key != null && m.key().equals(key)) {
                members.add(new AddressMarks.Member(m.key(), new Connector(to.north()), m.of(),
                        m.count(), m.first(), m.step(), m.pad(), m.sides(), to.turned()));
            } else if (!from.uniform() && m.turned() != null
                    && m.connector().blocks().equals(from.south())) {
                members.add(new AddressMarks.Member(m.key(), new Connector(toMirror.north()), m.of(),
                        m.count(), m.first(), m.step(), m.pad(), m.sides(), toMirror.turned()));
            } else {
                members.add(m);
            }
        }
        // Refuses the move when the moved marks would no longer save.
        try {
            // Checks the rebuilt marks by saving them; an IllegalArgumentException from this check
            // becomes a refusal and the old marks are left as they were.
            new MakerMarks(lines, members).saved();
            return new Moved(null, new MakerMarks(lines, members));
        } catch (IllegalArgumentException e) {
            return new Moved("The marks can't follow this replacement: " + e.getMessage()
                    + ". Clear a mark first.", null);
        }
    }

    /** The left sign's lines for the mark on a station; empty when it has none. */
    static List<String> left(MakerMarks marks, List<String> station) {
        // Reads a uniform patch, so it can never show the mirror or older cases.
        return left(marks, Patch.plain(station));
    }

    /**
     * Each non-empty result is four lines, one per sign line. Mirror is checked before older, and
     * older before a plain line or member, so an older member is shown as older and not as a
     * member.
     */
    static List<String> left(MakerMarks marks, Patch patch) {
        var shown = shown(marks, patch);
        if (shown.mirror()) {
            // A mirror result always carries a line, because shown only reports mirrors for lines.
            return List.of("Line (mirror)", shown.line().key(), "", "");
        }
        if (shown.older()) {
            return shown.line() != null
                    ? List.of("Older mark", shown.line().key(), "line", "Set it again")
                    : List.of("Older mark", shown.member().key(), "of " + shown.member().of(),
                    "Set it again");
        }
        if (shown.line() != null) {
            return List.of("Address line", shown.line().key(),
                    shown.line().center() ? "cut at center" : "", "");
        }
        var m = shown.member();
        if (m == null) {
            return List.of();
        }
        // A member whose line key no connector is marked with is flagged NO LINE, matching the
        // members unmarked says a save would drop.
        var lined = marks.lines().stream().anyMatch(l -> l.key().equals(m.of()));
        return List.of(lined ? "Address member" : "Member: NO LINE", m.key(),
                "of " + m.of(),
                m.count() == AddressMarks.Count.CENTER ? "from the center" : "by " + m.count().key());
    }

    /** The right sign's lines: how a member counts. Empty unless a member is shown. */
    static List<String> right(MakerMarks marks, List<String> station) {
        return right(marks, Patch.plain(station));
    }

    /**
     * Also fills for an older member, since shown sets member for older marks; a line or mirror
     * gives no member and so an empty sign. A pad of 0 reads as no padding.
     */
    static List<String> right(MakerMarks marks, Patch patch) {
        var m = shown(marks, patch).member();
        return m == null ? List.of() : List.of("first " + m.first(), "step " + m.step(),
                m.pad() == 0 ? "no padding" : "pad to " + m.pad(),
                m.sides() == AddressMarks.Sides.ODD_EVEN ? "odd-even sides" : "sides together");
    }
}
