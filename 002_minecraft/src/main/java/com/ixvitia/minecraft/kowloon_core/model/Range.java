/*
 * Reads, checks and evaluates numeric ranges for heights from sea level and for distances. parse
 * turns text into a Parsed holding a Range or an error message, applying limits chosen by Kind,
 * while the compact constructor enforces only the rules every Range must keep. multiplier weights
 * a value by how far it lies past an end, and text writes the range back in the form parse reads.
 */
package com.ixvitia.minecraft.kowloon_core.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/// A span of numbers with both ends included, either of them open, and an optional fade past its ends -
/// linear, or S-curved when smooth. Written <from>..<to>, with ~<fade> after it and an s for a smooth fade.
public record Range(Integer from, Integer to, int fade, boolean smooth) {
    /// How far from sea level a height can be.
    public static final int MAX_HEIGHT = 4096;

    /// The largest a distance can be.
    public static final int MAX_DISTANCE = 30_000_000;

    /// How a range is written.
    public static final String HOW = "A range is written <from>..<to>, with ~<fade> after it for a fade (and an s after that for a smooth one), and an end left out for an open one: 0..0, ..-1, 1.., 0..500~200, 0..500~200s.";

    /// What a range measures: a height from sea level, or a distance.
    public enum Kind {
        /**
         * least is the lowest end parse accepts for the kind; backwards is its message when from
         * is beyond to.
         */
        HEIGHT(-MAX_HEIGHT, "The lowest layer is above the highest."),
        DISTANCE(0, "The near end is beyond the far end.");

        private final int least;
        private final String backwards;

        Kind(int least, String backwards) {
            this.least = least;
            this.backwards = backwards;
        }
    }

    /**
     * Ends and fade take at most 9 digits, so Integer.parseInt can't overflow; the fade has no
     * sign, and 's' may only follow a fade.
     */
    private static final Pattern TEXT = Pattern.compile("(-?\\d{1,9})?\\.\\.(-?\\d{1,9})?(?:~(\\d{1,9})(s)?)?");

    /// A range has at least one end, in order, and only a fade can be smooth.
    public Range {
        if (from == null && to == null) throw new IllegalArgumentException("A range has at least one end");
        if (from != null && to != null && from > to) throw new IllegalArgumentException("A range's first end is beyond its second");
        if (fade < 0) throw new IllegalArgumentException("A fade can't be below 0");
        if (smooth && fade == 0) throw new IllegalArgumentException("Only a fade can be smooth");
    }

    /**
     * ok() is true for blank text too, where range is null, so a caller must check range before
     * using it.
     */
    public record Parsed(Range range, String error) {
        public boolean ok() {
            return error == null;
        }
    }

    /// A range whose fade, if any, is linear.
    public Range(Integer from, Integer to, int fade) {
        this(from, to, fade, false);
    }

    /// A range read from text, or the reason it can't be; blank text gives neither.
    public static Parsed parse(String text, Kind kind) {
        String written = text == null ? "" : text.trim();
        if (written.isEmpty()) return new Parsed(null, null);
        Matcher m = TEXT.matcher(written);
        if (!m.matches())
            return new Parsed(null, HOW);
        // Groups 1 and 2 are the ends, 3 the fade digits, 4 the smooth marker.
        Integer from = m.group(1) == null ? null : Integer.parseInt(m.group(1));
        Integer to = m.group(2) == null ? null : Integer.parseInt(m.group(2));
        int fade = m.group(3) == null ? 0 : Integer.parseInt(m.group(3));
        if (from == null && to == null)
            return new Parsed(null, "A range needs at least one end. " + HOW);
        int most = kind == Kind.HEIGHT ? MAX_HEIGHT : MAX_DISTANCE;
        // Heights run from -4096 to 4096 and distances from 0 to 30,000,000; a height below -4096
        // gets the same message as one above 4096.
        for (Integer end : new Integer[]{from, to})
            if (end != null && end < kind.least)
                return new Parsed(null, kind == Kind.HEIGHT
                        ? "A height can't be more than " + MAX_HEIGHT + " tiles from sea level."
                        : "A distance can't be below 0.");
            else if (end != null && end > most)
                return new Parsed(null, kind == Kind.HEIGHT
                        ? "A height can't be more than " + MAX_HEIGHT + " tiles from sea level."
                        : "A distance can't be more than " + MAX_DISTANCE + " blocks.");
        // Text may not give ~0, though the constructor allows a fade of 0 for a range with no
        // fade.
        if (m.group(3) != null && (fade < 1 || fade > MAX_DISTANCE))
            return new Parsed(null, "A fade is a whole number, 1 or more.");
        if (from != null && to != null && from > to) return new Parsed(null, kind.backwards);
        // A distance left open at its near end starts at 0.
        if (kind == Kind.DISTANCE && from == null) from = 0;
        return new Parsed(new Range(from, to, fade, m.group(4) != null), null);
    }

    /// The range written as text, the way parse reads it.
    public String text() {
        return (from == null ? "" : from) + ".." + (to == null ? "" : to)
                + (fade > 0 ? "~" + fade + (smooth ? "s" : "") : "");
    }

    /// 1 inside the range, 0 beyond its fade, and in between across the fade.
    public double multiplier(double value) {
        // past is how far value lies beyond the end it breaks, or 0 inside; an open end is never
        // broken.
        double past = from != null && value < from ? from - value : to != null && value > to ? value - to : 0;
        if (past <= 0) return 1;
        // Also covers a fade of 0, where any value outside returns 0 before the division.
        if (past >= fade) return 0;
        double t = past / fade;
        // Example for 0..500~200 at 550: t is 0.25, giving 0.75 linear or 0.84375 smooth; at 600
        // both give 0.5.
        return smooth ? 1 - t * t * (3 - 2 * t) : 1 - t;
    }

    @Override
    public String toString() {
        return text();
    }
}
