/*
 * Records which quarter-turn rotations a tile is scanned with, as a four-bit mask that the compact
 * constructor forces to include bit 0, meaning as built. Instances come from quarter-turn indexes,
 * rotation counts, raw bits, comma-separated degree text or a list of numbers. parse is the main
 * text reader, and ofDegrees builds text and hands it to parse. Instances read back as quarter
 * turns, degrees or text, and text() produces the shape that parse reads.
 */
package com.ixvitia.minecraft.kowloon_core.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Which turns a tile is scanned with: a set of quarter turns held in four
 * bits (lowest bit = as built), always including as built.
 *
 * @param bits The turns, one bit per quarter turn from 0 (as built); bit 0 is
 *             always set and no bit above 3 may be.
 */
public record Turns(int bits) {

    /**
     * The bit of the as-built turn.
     */
    private static final int ROOT = 0;

    /**
     * As built, and nothing else.
     */
    public static final Turns AS_BUILT = new Turns(1 << ROOT);
    /**
     * As built and halfway round.
     */
    public static final Turns HALFWAY = new Turns(1 << ROOT | 1 << ROOT + 2);
    /**
     * Scanned all four ways.
     */
    public static final Turns ALL = new Turns(0b1111);

    /**
     * How rotations are written, for error messages.
     */
    public static final String HOW = "Rotations are 0 and any of 90, 180 and 270, joined by commas, "
            + "such as 0,90; or 1, 2 or 4.";

    /**
     * For example 0b0101 is as built plus a half turn; 0b0010 lacks as built and 0b10001 sets a
     * fifth bit, so both throw.
     */
    public Turns {

        // As built is always among the turns.
        if ((bits & 1 << ROOT) == 0 || (bits & ~0xF) != 0)
            throw new IllegalArgumentException(
                    "turns are as built and any of 3 others, not bits " + Integer.toBinaryString(bits)
            );

    }

    /**
     * The turns a set of quarter turns makes, always with as built added.
     *
     * @throws IllegalArgumentException A quarter turn is outside 0 to 3.
     */
    public static Turns of(final int... quarterTurns) {
        // Starting from as built means of() with no arguments gives AS_BUILT, and of(2) gives
        // 0b0101; repeats are harmless.
        var bits = 1 << ROOT;
        for (final int turn : quarterTurns) {
            if (turn < 0 || turn > 3)
                throw new IllegalArgumentException("a turn is 0 to 3 quarter turns, not " + turn);
            bits |= 1 << turn;
        }
        return new Turns(bits);
    }

    /**
     * The turns for a count of rotations: 1, 2 or 4. Anything else is empty.
     */
    public static Optional<Turns> ofCount(final int count) {
        // No count maps to three turns, so 3, like 0 or 5, is empty.
        return switch (count) {
            case 1 -> Optional.of(AS_BUILT);
            case 2 -> Optional.of(HALFWAY);
            case 4 -> Optional.of(ALL);
            default -> Optional.empty();
        };
    }

    /**
     * The turns behind these bits — empty when they lack as built or have a
     * bit above the four.
     *
     * @param bits The turns, one bit per quarter turn from 0 (as built).
     */
    public static Optional<Turns> ofBits(final int bits) {
        // Same rule as the constructor, but reported as an empty Optional instead of an exception.
        return (bits & 1 << ROOT) != 0 && (bits & ~0xF) == 0 ? Optional.of(new Turns(bits)) : Optional.empty();
    }

    /**
     * The turns named as text: 0 and any of 90, 180 and 270, joined by commas
     * and as many spaces, in {@link #HOW}'s shape — or the counts 1, 2 and 4.
     * Empty on anything else: repeats, empty parts, other numbers, words.
     */
    public static Optional<Turns> parse(final String text) {
        final var trimmed = text == null ? "" : text.trim();
        // Counts are matched before any splitting, so "1", "2" and "4" never reach the degree
        // reader, while "0" alone goes on to it and gives AS_BUILT.
        return switch (trimmed) {

            // Counts are understood too.
            case "1" -> Optional.of(AS_BUILT);
            case "2" -> Optional.of(HALFWAY);
            case "4" -> Optional.of(ALL);
            default -> {
                var bits = 0;
                // The -1 limit keeps trailing empty parts, so "0,90," fails on its empty last
                // part. "0, 180" gives 0b0101.
                for (final var each : trimmed.split(",", -1)) {
                    final int bit = switch (each.trim()) {
                        case "0" -> 1 << ROOT;
                        case "90" -> 1 << ROOT + 1;
                        case "180" -> 1 << ROOT + 2;
                        case "270" -> 1 << ROOT + 3;
                        default -> 0;
                    };

                    // Unnamed, unknown or repeated, all say no.
                    if (bit == 0 || (bits & bit) != 0) yield Optional.empty();
                    bits |= bit;
                }
                // A list without 0, such as "90", has no as-built bit and ofBits returns empty.
                yield ofBits(bits);
            }

        };
    }

    /**
     * The turns for a list of rotation degrees. Empty where an entry is not a
     * whole number or the list names no valid turns.
     */
    public static Optional<Turns> ofDegrees(final List<?> degrees) {
        var text = new StringBuilder();
        for (final var each : degrees) {
            // 90.0 is accepted as 90; 90.5, a string or null makes the whole list empty. An empty
            // list builds empty text, which parse rejects.
            if (each instanceof final Number n && n.doubleValue() == n.intValue())
                text.append(text.isEmpty() ? "" : ",").append(n.intValue());
            else return Optional.empty();
        }

        // A single entry is only ever 0: a lone number is not read as a count.
        if (degrees.size() == 1) return text.toString().equals("0") ? Optional.of(AS_BUILT) : Optional.empty();
        return parse(text.toString());
    }

    /**
     * Whether the tile is scanned this turn far: {@code quarterTurn} 0 to 3.
     * A quarter turn outside that is never scanned.
     */
    public boolean has(final int quarterTurn) {
        // Negative or large arguments return false instead of shifting by a wrapped amount.
        return quarterTurn >= 0 && quarterTurn <= 3 && (bits & 1 << quarterTurn) != 0;
    }

    /**
     * How many turns are scanned.
     */
    public int count() {
        return Integer.bitCount(bits);
    }

    /**
     * The scanned quarter turns, ascending: 0 is as built.
     */
    public int[] quarterTurns() {
        // The array is sized by the bit count and filled in ascending order, so HALFWAY gives [0,
        // 2].
        final var out = new int[count()];
        var next = 0;
        for (var turn = 0; turn < 4; turn++)
            if (has(turn)) out[next++] = turn;
        return out;
    }

    /**
     * The scanned rotations, ascending, in degrees: 0, 90, 180 and 270.
     */
    public List<Integer> degrees() {
        final List<Integer> out = new ArrayList<>();
        for (final int turn : quarterTurns()) out.add(turn * 90);
        return List.copyOf(out);
    }

    /**
     * The scanned rotations as a comma separated list: "0,90".
     */
    public String text() {
        // HALFWAY gives "0,180", which parse reads back to the same turns; this is the "r" value
        // in tile metadata.
        final var out = new StringBuilder();
        for (final int each : degrees()) out.append(out.isEmpty() ? "" : ",").append(each);
        return out.toString();
    }

}
