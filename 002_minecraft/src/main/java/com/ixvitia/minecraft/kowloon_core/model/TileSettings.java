/*
 * Holds one tile's placement settings as an immutable record. The compact constructor copies and
 * sorts the biome collections and strips any weight override for a barred biome, and every
 * with-method rebuilds through it, so that rule holds after each change. Raw user input goes
 * through validate, which gathers every error at once. Stored settings go out through toMetadata
 * and come back through fromMetadata, which drops bad parts instead of failing. weightIn resolves
 * the weight that counts in a biome, and labelLines wraps the name for a four-line sign.
 */
package com.ixvitia.minecraft.kowloon_core.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * The settings of a tile: its name, weight, turns, spawn flag, filler kit,
 * height and distance ranges, per-biome weights, barred biomes and script.
 * A record, so every instance is immutable: "change" means the copy-style
 * {@code with…} methods that hand back a fresh one.
 *
 * @param turns        The turns the tile is scanned with.
 * @param spawn        Whether the tile is marked as a spawn tile.
 * @param fill         The filler kit's name, or {@code null} for none.
 * @param height       The heights the tile may be placed at, or {@code null}
 *                     for any.
 * @param distance     The distances the tile may be placed at, or
 *                     {@code null} for any.
 * @param biomeWeights Overrides of {@code weight} in a named biome, sorted by
 *                     biome name.
 * @param script       The script's name, or {@code null} for none.
 * @param leftOutOf    Biomes this tile is barred from entirely: sorted, and
 *                     disjoint from {@code biomeWeights} — a biome is barred
 *                     or weighted, never both.
 */
public record TileSettings(String name, double weight, Turns turns, boolean spawn, String fill, Range height,
                           Range distance, Map<String, Double> biomeWeights, String script,
                           Set<String> leftOutOf) {

    /**
     * A script's name as it may be stored.
     */
    private static final Pattern SCRIPT = Pattern.compile("[A-Za-z0-9_-]{1,64}");

    public TileSettings {
        // Only turns is checked for null by name; a null leftOutOf or biomeWeights fails one line
        // later when the TreeSet or TreeMap copy is made.
        Objects.requireNonNull(turns, "turns");
        // Copies that are sorted and fixed, and disjoint: a barred biome has
        // no weight to override.
        leftOutOf = Collections.unmodifiableSet(new TreeSet<>(leftOutOf));
        // Barring wins here: weights {desert=2, plains=3} with leftOutOf {desert} keep only
        // {plains=3}. withBiomeWeight removes the biome from leftOutOf first, so there the weight
        // wins instead.
        final var kept = new TreeMap<>(biomeWeights);
        kept.keySet().removeAll(leftOutOf);
        biomeWeights = Collections.unmodifiableMap(kept);
        // A null script passes; any other value must match SCRIPT or construction fails with
        // scriptProblem's text as the message. Name, weight and fill are not checked here.
        if (script != null && scriptProblem(script) != null) throw new IllegalArgumentException(scriptProblem(script));
    }

    /**
     * The same, with the turns counted rather than named: 1, 2 or 4.
     *
     * @param rotations A count of rotations: 1, 2 or 4.
     */
    public TileSettings(
            final String name, final double weight, final int rotations, final boolean spawn, final String fill,
            final Range height, final Range distance, final Map<String, Double> biomeWeights,
            final String script, final Set<String> leftOutOf
    ) {
        // counted throws before delegation for any count other than 1, 2 or 4, such as 3.
        this(name, weight, counted(rotations), spawn, fill, height, distance, biomeWeights, script, leftOutOf);
    }

    /**
     * {@link #TileSettings(String, double, int, boolean, String, Range, Range, Map, String, Set)}
     * without anything barred.
     */
    public TileSettings(
            final String name, final double weight, final int rotations, final boolean spawn, final String fill,
            final Range height, final Range distance, final Map<String, Double> biomeWeights, final String script
    ) {
        this(name, weight, rotations, spawn, fill, height, distance, biomeWeights, script, Set.of());
    }

    /**
     * {@link #TileSettings(String, double, int, boolean, String, Range, Range, Map, String)}
     * without a script.
     */
    public TileSettings(
            final String name, final double weight, final int rotations, final boolean spawn, final String fill,
            final Range height, final Range distance, final Map<String, Double> biomeWeights
    ) {
        this(name, weight, rotations, spawn, fill, height, distance, biomeWeights, null);
    }

    /**
     * {@link #TileSettings(String, double, int, boolean, String, Range, Range, Map)}
     * without biome overrides.
     */
    public TileSettings(
            final String name, final double weight, final int rotations, final boolean spawn, final String fill,
            final Range height, final Range distance
    ) {
        this(name, weight, rotations, spawn, fill, height, distance, Map.of());
    }

    /**
     * {@link #TileSettings(String, double, int, boolean)} not marked as a
     * spawn tile.
     */
    public TileSettings(final String name, final double weight, final int rotations) {
        // Each short constructor fills one more default (false, null, Map.of(), Set.of()) and
        // hands on down the chain to the canonical constructor.
        this(name, weight, rotations, false);
    }

    /**
     * {@link #TileSettings(String, double, int, boolean, String, Range, Range)}
     * without ranges.
     */
    public TileSettings(final String name, final double weight, final int rotations, final boolean spawn, final String fill) {
        this(name, weight, rotations, spawn, fill, null, null);
    }

    /**
     * {@link #TileSettings(String, double, int, boolean, String)} without a
     * filler kit.
     */
    public TileSettings(final String name, final double weight, final int rotations, final boolean spawn) {
        this(name, weight, rotations, spawn, null);
    }

    /**
     * Why a script's name is refused, or {@code null} when it is acceptable.
     */
    public static String scriptProblem(final String name) {
        // "my-script" gives null; "a b" gives the message ending "(got 'a b')."; null gives the
        // message ending with a plain full stop.
        return name != null && SCRIPT.matcher(name).matches()
                ? null
                : "A script's name is 1 to 64 letters, digits, '_' or '-'" + (name == null ? "." : " (got '" + name + "').");
    }

    /**
     * The same, running {@code script}, trimmed. Null or blank means no
     * script.
     */
    public TileSettings withScript(final String script) {
        // The trimmed text is still checked by the constructor, so "  x y " trims to "x y" and
        // throws IllegalArgumentException.
        return new TileSettings(
                name, weight, turns, spawn, fill, height, distance, biomeWeights,
                script == null || script.isBlank() ? null : script.trim(), leftOutOf
        );
    }

    private static Turns counted(final int rotations) {
        // Turns.ofCount already knows the legal counts; this only turns its empty result into an
        // exception that quotes the bad count.
        return Turns.ofCount(rotations).orElseThrow(
                () -> new IllegalArgumentException("a count of rotations is 1, 2 or 4, not " + rotations)
        );
    }

    /**
     * How many turns the tile is scanned with, derived from {@link #turns},
     * so turns and count always agree.
     */
    public int rotations() {

        // There is no separate count field; two turns such as HALFWAY give 2 through the bit
        // count.
        return turns.count();

    }

    /**
     * The same, scanned with other turns.
     */
    public TileSettings withTurns(final Turns turns) {
        // Like every with-method, this runs the canonical constructor again, so the collections
        // are recopied and the script is rechecked.
        return new TileSettings(name, weight, turns, spawn, fill, height, distance, biomeWeights, script, leftOutOf);
    }

    /**
     * The same, filling with {@code kit}, trimmed. Null or blank means no
     * filler kit.
     */
    public TileSettings withFill(final String kit) {
        // Blank kit text such as "  " becomes null, meaning no filler kit, and "kit " is stored as
        // "kit".
        return new TileSettings(
                name, weight, turns, spawn, kit == null || kit.isBlank() ? null : kit.trim(),
                height, distance, biomeWeights, script, leftOutOf
        );
    }

    /**
     * The same, at other heights and distances.
     */
    public TileSettings withRanges(final Range height, final Range distance) {
        return new TileSettings(name, weight, turns, spawn, fill, height, distance, biomeWeights, script, leftOutOf);
    }

    /**
     * The same, weighted as {@code weight} in {@code biome}, or null to drop
     * the override. Also re-allows the biome, if it had been barred: weighing
     * and barring are exclusive ways of mentioning one.
     */
    public TileSettings withBiomeWeight(final String biome, final Double weight) {
        // Adding 0.0 turns -0.0 into 0.0. Record equality tells the two zeros apart, so this keeps
        // equal weights equal.
        final var weights = new TreeMap<>(biomeWeights);
        if (weight == null) weights.remove(biome);
        else weights.put(biome, weight + 0.0);
        // Unbarring here is what stops the constructor from dropping the override that was just
        // put.
        final var out = new TreeSet<>(leftOutOf);
        out.remove(biome);
        // this.weight is needed because the parameter named weight shadows the default weight.
        return new TileSettings(name, this.weight, turns, spawn, fill, height, distance, weights, script, out);
    }

    /**
     * The same, barred from {@code biome} entirely instead of weighted there.
     */
    public TileSettings withNever(final String biome) {
        // The constructor then removes any override for this biome: with {plains=3},
        // withNever("plains") leaves no overrides and bars plains.
        final var out = new TreeSet<>(leftOutOf);
        out.add(biome);
        return withLeftOutOf(out);
    }

    /**
     * The same, with exactly {@code weights} as its biome overrides.
     */
    public TileSettings withBiomeWeights(final Map<String, Double> weights) {
        // Any key in these weights that is also in leftOutOf is dropped by the constructor.
        return new TileSettings(name, weight, turns, spawn, fill, height, distance, weights, script, leftOutOf);
    }

    /**
     * The same, barred from exactly {@code biomes}.
     */
    public TileSettings withLeftOutOf(final Set<String> biomes) {
        // Overrides for the newly barred biomes are dropped for good; unbarring them later does
        // not bring the old weights back.
        return new TileSettings(name, weight, turns, spawn, fill, height, distance, biomeWeights, script, biomes);
    }

    /**
     * The same, with another default weight.
     */
    public TileSettings withWeight(final double weight) {
        return new TileSettings(name, weight, turns, spawn, fill, height, distance, biomeWeights, script, leftOutOf);
    }

    /**
     * The weight that counts in {@code biome}: zero where the biome is barred,
     * the biome's own override where it has one, the default weight
     * everywhere else. With no biome given, the default weight stands.
     */
    public double weightIn(final String biome) {
        // With weight 1, overrides {plains=3} and barred {desert}: desert gives 0, plains gives 3,
        // forest gives 1, and a null biome gives 1.
        if (biome == null) return weight;
        return leftOutOf.contains(biome) ? 0.0 : biomeWeights.getOrDefault(biome, weight);
    }

    /**
     * A name, made safe to paste and display: letters, digits, underscores and
     * spaces, runs of spaces collapsed, trimmed, and never more than
     * {@link #MAX_NAME} characters; an empty result becomes "Unnamed".
     */
    public static String cleanName(final String name) {
        // Every disallowed character becomes a space before runs are collapsed: "Tower #2!!"
        // becomes "Tower  2  ", then "Tower 2 ", then "Tower 2".
        String cleaned = (name == null ? "" : name.replaceAll("[^A-Za-z0-9_ ]", " ").replaceAll("\\s+", " ").trim());
        // Trimming after the cut removes a space left at the end, so the result can be shorter
        // than MAX_NAME.
        if (cleaned.length() > MAX_NAME) cleaned = cleaned.substring(0, MAX_NAME).trim();
        // Input with nothing usable, such as "!!!" or null, becomes DEFAULT_NAME.
        return cleaned.isEmpty() ? DEFAULT_NAME : cleaned;
    }

    /**
     * The settings as a metadata string of {@code key=value} parts joined by
     * semicolons; optional parts are left out when unset.
     */
    public String toMetadata() {
        // DEFAULTS gives "n=Unnamed;w=1;r=0,90,180,270". Unset spawn, fill, ranges and script add
        // nothing, and fromMetadata reads those absences back as the same defaults.
        return "n=" + name + ";w=" + formatWeight(weight) + ";r=" + turns.text()
                + (spawn ? ";s=1" : "") + (fill != null ? ";f=" + fill : "")
                + (height != null ? ";h=" + height.text() : "")
                + (distance != null ? ";d=" + distance.text() : "")
                + biomeMetadata()
                + (script != null ? ";sc=" + script : "");
    }

    /**
     * Overrides and barrings together, sorted by biome, the barrings as
     * "never".
     */
    private String biomeMetadata() {
        // The TreeMap interleaves both kinds of entry in biome order, for example
        // ";b.desert=never;b.plains=3". The constructor keeps the two sets disjoint, so no biome
        // appears twice.
        final var all = new TreeMap<String, String>();
        biomeWeights.forEach((biome, value) -> all.put(biome, formatWeight(value)));
        for (final var biome : leftOutOf) all.put(biome, NEVER);
        final var out = new StringBuilder();
        all.forEach((biome, value) -> out.append(";b.").append(biome).append('=').append(value));
        return out.toString();
    }

    /**
     * Rebuilds a tile's settings from a metadata string. Unknown or
     * malformed parts are ignored, and values that break the same limits
     * {@link #validate} checks are dropped. A missing or invalid field keeps
     * {@link #DEFAULTS}' value.
     */
    public static TileSettings fromMetadata(final String metadata) {
        // These starting values match DEFAULTS, so empty or fully invalid metadata rebuilds the
        // default settings.
        var name = DEFAULT_NAME;
        String fill = null;
        String script = null;
        var weight = DEFAULT_WEIGHT;
        var turns = Turns.ALL;
        var spawn = false;
        Range height = null;
        Range distance = null;
        final var biomeWeights = new TreeMap<String, Double>();
        final var leftOutOf = new TreeSet<String>();
        // Null metadata is read as empty. split drops trailing empty parts, and a part with no '='
        // is skipped below.
        for (final var part : (metadata == null ? "" : metadata).split(";")) {
            final int eq = part.indexOf('=');
            if (eq < 0) continue;
            // The split is at the first '=', so the value may itself contain '='. Both sides are
            // trimmed, so " w = 2 " reads as w=2.
            final var value = part.substring(eq + 1).trim();
            final var key = part.substring(0, eq).trim();

            // A per-biome entry: "b.<biome>" keys. A biome name that cannot
            // be, or a weight out of range, drops that entry alone.
            if (key.startsWith("b.")) {
                final var biome = key.substring(2);
                // The "never" match is exact and case-sensitive: "Never" goes to number parsing,
                // fails, and the entry is dropped.
                if (value.equals(NEVER)) {
                    if (BIOME.matcher(biome).matches()) leftOutOf.add(biome);
                    continue;
                }
                try {
                    // NaN fails both comparisons and "Infinity" exceeds MAX_WEIGHT, so both are
                    // dropped, while "1e2" is kept as 100. If a biome appears both as never and
                    // with a weight, the constructor drops the weight whatever their order.
                    final double parsed = Double.parseDouble(value);
                    if (BIOME.matcher(biome).matches() && parsed >= 0 && parsed <= MAX_WEIGHT)
                        biomeWeights.put(biome, parsed + 0.0);
                } catch (NumberFormatException ignored) {

                    // skip this entry
                }
                continue;
            }

            // A repeated key overwrites the earlier value when the later one is valid; an invalid
            // later value leaves the earlier one in place.
            switch (key) {
                case "n":
                    // The name is matched as stored, not cleaned: one with disallowed characters
                    // keeps the previous name.
                    if (VALID_NAME.matcher(value).matches()) name = value;
                    break;

                case "w":
                    try {
                        final double parsed = Double.parseDouble(value);
                        if (parsed >= 0 && parsed <= MAX_WEIGHT) weight = parsed + 0.0;
                    } catch (final NumberFormatException ignored) {

                        // keep default
                    }
                    break;

                case "r":
                    // Turns.parse reads both degree lists and the counts 1, 2 and 4, so "r=2" and
                    // "r=0,180" give the same turns.
                    turns = Turns.parse(value).orElse(turns);
                    break;

                case "s":
                    // Any value other than "1" sets false, even after an earlier "s=1".
                    spawn = value.equals("1");
                    break;

                case "f":
                    if (FILL.matcher(value).matches()) fill = value;
                    break;

                case "h":
                    height = Range.parse(value, Range.Kind.HEIGHT).range();
                    break;

                case "d":
                    distance = Range.parse(value, Range.Kind.DISTANCE).range();
                    break;

                case "sc":
                    // Matching SCRIPT here means the constructor's script check cannot throw on
                    // stored input.
                    if (SCRIPT.matcher(value).matches()) script = value;
                    break;

                default:
                    break;
            }
        }
        // The constructor makes the final pass, removing any weight override for a biome that was
        // also barred.
        return new TileSettings(name, weight, turns, spawn, fill, height, distance, biomeWeights, script, leftOutOf);
    }

    /**
     * The name broken for the four lines of a sign: greedy word wrap at
     * {@link #LABEL_LINE} characters, with overflow beyond four lines cut and
     * missing lines left empty.
     */
    public List<String> labelLines() {
        final var lines = new ArrayList<String>();
        var rest = name;
        // The loop stops at SIGN_LINES lines, so any text left after four lines is dropped. An
        // empty name skips it and yields four empty lines.
        while (!rest.isEmpty() && lines.size() < SIGN_LINES) {
            if (rest.length() <= LABEL_LINE) {
                lines.add(rest);
                break;
            }
            // For "Walled City Market Hall" the last space at or before index 15 is at 11, giving
            // "Walled City" and then "Market Hall". A space at index 15 itself gives a full
            // 15-character line.
            var cut = rest.lastIndexOf(' ', LABEL_LINE);
            // With no usable space, as in a 19-letter word, the line is cut hard after 15
            // characters and the other 4 start the next line.
            if (cut <= 0) cut = LABEL_LINE; // one token longer than a line
            lines.add(rest.substring(0, cut).trim());
            rest = rest.substring(cut).trim();
        }
        while (lines.size() < SIGN_LINES) lines.add("");
        return lines;
    }

    /**
     * Validates raw input and builds settings: a 1-32 character name, a weight
     * between 0 and {@link #MAX_WEIGHT}, and rotations 0 and any of 90/180/270
     * joined by commas, such as 0,90, or a count of 1, 2 or 4.
     *
     * @param rotationsText The rotation degrees joined by commas, such as 0,90.
     */
    public static Validated validate(final String name, final String weightText, final String rotationsText) {
        return validate(name, weightText, rotationsText, false);
    }

    /**
     * {@link #validate(String, String, String)}, carrying the spawn flag along:
     * the flag plays no part in legality and rides on a valid result as is.
     */
    public static Validated validate(final String name, final String weightText, final String rotationsText, final boolean spawn) {
        final List<String> errors = new ArrayList<>();

        // Only the ends are trimmed; inner runs of spaces stay, unlike cleanName. So "  Tower  "
        // becomes "Tower", while "Tower  2" stays as is.
        final var n = name == null ? "" : name.trim();
        if (!VALID_NAME.matcher(n).matches())
            errors.add("Name must be 1-" + MAX_NAME + " letters, digits, '_' or spaces.");

        // NaN marks unparsable or null text. The negated comparisons below are false for NaN, so
        // "abc" is reported just like "-1" or "1001".
        var weight = Double.NaN;
        try {
            weight = Double.parseDouble(weightText == null ? "" : weightText.trim());
        } catch (final NumberFormatException ignored) {
            // left as NaN, reported below
        }
        // "-0" passes, since -0.0 >= 0 is true; "1000" passes at the limit; "Infinity" fails.
        if (!(weight >= 0) || !(weight <= MAX_WEIGHT))
            errors.add(
                    "Weight must be a number from 0 to " + formatWeight(MAX_WEIGHT) + ", or "
                            + NEVER + " in a biome. 0 makes the tile a last resort."
            );

        // Turns.parse accepts both degree lists and counts, so "0,90" and "4" are both valid here.
        final var turns = Turns.parse(rotationsText).orElse(null);
        if (turns == null)
            errors.add(Turns.HOW);

        // All three checks have run, so every error is reported together. The constructor starts
        // with four turns that withTurns replaces by the parsed ones, and adding 0.0 stores a
        // typed "-0" as 0.0. When there are errors, settings is null.
        return new Validated(
                errors.isEmpty()
                        ? new TileSettings(n, weight + 0.0, 4, spawn).withTurns(turns)
                        : null, List.copyOf(errors)
        );
    }

    /**
     * A weight as it reads back to the user: zero marked as a last resort,
     * the number otherwise.
     */
    public static String describeWeight(final double weight) {
        // The check uses ==, so -0.0 also reads as a last resort; 2.5 reads as "2.5".
        return weight == 0 ? "0 (a last resort)" : formatWeight(weight);
    }

    /**
     * Shortest exact decimal text for a weight: "16", "0.25".
     */
    public static String formatWeight(final double weight) {
        // BigDecimal.valueOf goes through Double.toString, so 0.1 prints as "0.1" rather than its
        // binary expansion. 16.0 prints as "16", and toPlainString keeps 1e-7 as "0.0000001" with
        // no exponent.
        return BigDecimal.valueOf(weight).stripTrailingZeros().toPlainString();
    }

    public static final String DEFAULT_NAME = "Unnamed";
    /**
     * DEFAULTS, just below, is built during class initialization before BIOME, FILL and VALID_NAME
     * are assigned, so the constructor chain it takes must not use them.
     */
    public static final double DEFAULT_WEIGHT = 1.0;
    /**
     * The default settings: scanned with all four rotations.
     */
    public static final TileSettings DEFAULTS = new TileSettings(DEFAULT_NAME, DEFAULT_WEIGHT, 4);
    /**
     * Must agree with the 32 in VALID_NAME, which validate and fromMetadata check names against.
     */
    public static final int MAX_NAME = 32;
    public static final double MAX_WEIGHT = 1000.0;
    /**
     * The metadata value that bars a biome, and the word named in validate's weight error.
     */
    public static final String NEVER = "never";
    public static final int SIGN_LINES = 4;
    private static final int LABEL_LINE = 15; // characters per sign line
    /**
     * A biome name as it goes in metadata: the "b." keys keep only these, so a
     * malformed pasted entry drops out silently.
     */
    private static final Pattern BIOME = Pattern.compile("[A-Za-z0-9_-]{1,32}");
    /**
     * A filler kit name: the "f" key keeps only these.
     */
    private static final Pattern FILL = Pattern.compile("[A-Za-z0-9_-]{1,64}");
    /**
     * What a tile's name may be: letters, digits, underscores and spaces, 1 to
     * 32 of them.
     */
    private static final Pattern VALID_NAME = Pattern.compile("[A-Za-z0-9_ ]{1,32}");

    /**
     * The outcome of {@link #validate}: the settings when everything is
     * legal, the human-readable errors otherwise.
     */
    public record Validated(TileSettings settings, List<String> errors) {

        /**
         * Matches settings != null for any result validate returns.
         */
        public boolean ok() {
            return errors.isEmpty();
        }
    }
}
