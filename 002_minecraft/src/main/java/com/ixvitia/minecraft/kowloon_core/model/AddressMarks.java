/*
 * The address marks of a kit: connectors marked as a line (a street that gets a name and serial)
 * or as a member of a line (a door that gets a number along it). A mark is stored on the
 * connector's north form; a patch that changes when turned also keeps its east, south and west
 * forms in `Turned`, so the mark is known on every side. Keys follow one rule (1 to 16 of a-z, 0-9
 * and _, starting with a letter) and belong to one mark each; a broken rule is a `MarkError`.
 */
package com.ixvitia.minecraft.kowloon_core.model;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/** A kit's line and member marks. */
public record AddressMarks(List<Line> lines, List<Member> members) {

    /** No marks. */
    public static final AddressMarks NONE = new AddressMarks(List.of(), List.of());

    private static final Pattern KEY = Pattern.compile("[a-z][a-z0-9_]{0,15}");

    /** A mark that can't be kept, with the reason as its message. */
    public static final class MarkError extends RuntimeException {
        public MarkError(String message) {
            super(message);
        }
    }

    /** How a member counts along its line. */
    public enum Count {
        ORDER("order"), DISTANCE("distance"), CENTER("center");

        private final String key;

        Count(String key) { this.key = key; }

        public String key() { return key; }
    }

    /** Whether the two sides of a line share numbers or take odd and even. */
    public enum Sides {
        TOGETHER("together"), ODD_EVEN("odd-even");

        private final String key;

        Sides(String key) { this.key = key; }

        public String key() { return key; }
    }

    /** A patch's east, south and west forms beside its north form. */
    public record Turned(Connector east, Connector south, Connector west) {
    }

    /** A connector marked as a line; {@code center} cuts it where it crosses x 0 or z 0. */
    public record Line(String key, Connector connector, boolean center, Turned turned) {
        public Line {
            check(key, connector);
            turned = needed(connector, turned);
        }

        /** Whether this mark is on a face whose placed or built connector is given. */
        public boolean on(Connector placed, Connector built, Direction face) {
            return covers(placed, face) || covers(built, face);
        }

        /** Whether this mark covers a connector met on a face. */
        public boolean covers(Connector met, Direction face) {
            return AddressMarks.covers(connector, turned, met, face);
        }
    }

    /** A connector marked as a member of the line {@code of}, numbered first, first + step, ... */
    public record Member(String key, Connector connector, String of, Count count, int first, int step,
                         int pad, Sides sides, Turned turned) {
        public Member {
            check(key, connector);
            if (!isValidKey(of)) throw new MarkError("'" + of + "' can't be the key of a line");
            if (key.equals(of)) throw new MarkError("'" + key + "' can't belong to itself");
            if (count == null) throw new MarkError("'" + key + "' has no count");
            if (pad < 0 || pad > 9) throw new MarkError("'" + key + "' pads to " + pad + " digits; use 0 to 9");
            if (sides == null) sides = Sides.TOGETHER;
            turned = needed(connector, turned);
        }

        /** Whether this mark is on a face whose placed or built connector is given. */
        public boolean on(Connector placed, Connector built, Direction face) {
            return covers(placed, face) || covers(built, face);
        }

        /** Whether this mark covers a connector met on a face. */
        public boolean covers(Connector met, Direction face) {
            return AddressMarks.covers(connector, turned, met, face);
        }
    }

    public AddressMarks {
        lines = List.copyOf(lines);
        members = List.copyOf(members);
        Set<String> keys = new HashSet<>();
        for (Line line : lines)
            if (!keys.add(line.key())) throw new MarkError("'" + line.key() + "' marks two connectors");
        for (Member member : members)
            if (!keys.add(member.key())) throw new MarkError("'" + member.key() + "' marks two connectors");
    }

    /** Whether any connector is marked. */
    public boolean any() {
        return !lines.isEmpty() || !members.isEmpty();
    }

    /** The first member mark on a face with these placed and built connectors. */
    public Optional<Member> member(Connector placed, Connector built, Direction face) {
        return members.stream().filter(m -> m.on(placed, built, face)).findFirst();
    }

    /** Whether a text can be a mark's key. */
    public static boolean isValidKey(String key) {
        return key != null && KEY.matcher(key).matches();
    }

    /** The turned forms worth keeping: none when every form is the north one. */
    public static Turned needed(Connector connector, Turned turned) {
        if (turned == null) return null;
        return same(turned.east(), connector) && same(turned.south(), connector)
                && same(turned.west(), connector) ? null : turned;
    }

    /** Whether two connectors hold the same blocks; a missing one is the same as nothing. */
    public static boolean same(Connector a, Connector b) {
        return a != null && b != null && a.blocks().equals(b.blocks());
    }

    /** The form of a marked connector on a side face; null on the top and bottom faces. */
    public static Connector form(Connector connector, Turned turned, Direction face) {
        return switch (face) {
            case NORTH -> connector;
            case EAST -> turned.east();
            case SOUTH -> turned.south();
            case WEST -> turned.west();
            case UP, DOWN -> null;
        };
    }

    private static boolean covers(Connector connector, Turned turned, Connector met, Direction face) {
        Connector here = turned == null ? null : form(connector, turned, face);
        return same(here == null ? connector : here, met);
    }

    private static void check(String key, Connector connector) {
        if (!isValidKey(key)) throw new MarkError("'" + key + "' can't be a key");
        if (connector == null) throw new MarkError("'" + key + "' marks no connector");
    }
}
