/*
 * Describes a kit's biomes as named biomes holding stops on [0, 1), together with the noise
 * settings region size, octaves and dimensions. The canonical constructors validate everything:
 * each Biome checks its name, game biome and stops, and rounds and sorts its stops. KitBiomes then
 * checks the settings, unique names, the reserved default name and that no stop is shared. bands()
 * sorts all stops into stretches, share() sums a biome's stretches, and fromShares goes the other
 * way, turning relative shares into one stop per biome. Every with-method builds a new instance,
 * so the same checks run again.
 */
package com.ixvitia.minecraft.kowloon_core.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * The biomes a kit's world is drawn from, and the noise settings used with
 * them.
 *
 * <p>A biome claims one or more stops — points in {@code [0, 1)} — and each
 * stretch from a stop to the next stop of another biome is held by that
 * biome ({@link #bands()}). Stops are held to six decimal places, and no two
 * biomes may share one.
 */
public record KitBiomes(List<Biome> named, int size, int octaves, int dimensions) {
    /** The name of the one biome a kit with no biomes has; no named biome
     *  may take it. */
    public static final String DEFAULT = "default";

    /** The game biome of the {@link #DEFAULT} biome. */
    public static final String PLAINS = "minecraft:plains";

    /** The default edge of a region, in blocks. */
    public static final int DEFAULT_SIZE = 384;

    /** The smallest region edge. */
    public static final int MIN_SIZE = 64;

    /** The largest region edge. */
    public static final int MAX_SIZE = 4096;

    /** The noise's octaves by default. */
    public static final int DEFAULT_OCTAVES = 2;

    /** The fewest octaves. */
    public static final int MIN_OCTAVES = 1;

    /** The most octaves. */
    public static final int MAX_OCTAVES = 4;

    /** The dimensions by default. */
    public static final int DEFAULT_DIMENSIONS = 2;

    /** No biomes: one default biome covers the whole map. */
    public static final KitBiomes NONE = new KitBiomes(List.of(), DEFAULT_SIZE);
    /**
     * A biome name is 1 to 32 ASCII letters, digits, underscores or hyphens.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_-]{1,32}");
    /**
     * A game biome needs a namespace and a path joined by one colon, both lower-case, and the path
     * may contain '/'.
     */
    private static final Pattern GAME_BIOME = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    /** The steps per unit a stop is held to. */
    private static final double PLACES = 1_000_000;
    private static final String TAKEN = "'" + DEFAULT + "' is what a kit with no biomes has; name the biome something else.";

    /** One named biome: the game biome it uses and the stops it holds, each a
     *  point in {@code [0, 1)}. */
    public record Biome(String name, String biome, List<Double> at) {
        /** Checks the name, game biome and stops, and keeps the stops
         *  rounded and sorted. */
        public Biome {
            // Uses wrong rather than problem, so a Biome may be named default; that is how ONLY is
            // built. KitBiomes rejects the name among named biomes.
            var problem = wrong(name, biome);
            if (problem != null) throw new IllegalArgumentException(problem);
            var sorted = new ArrayList<Double>();
            for (var position : at) {
                problem = stopProblem(position);
                if (problem != null) throw new IllegalArgumentException("The biome '" + name + "' has a stop that can't be used. " + problem);
                // Stops are rounded to six decimal places, so stops that
                // round alike count as one.
                var kept = place(position);
                if (sorted.contains(kept)) throw new IllegalArgumentException("The biome '" + name + "' has two stops at " + percent(kept) + ".");
                sorted.add(kept);
            }
            // A null comparator sorts the stops in ascending natural order.
            sorted.sort(null);
            at = List.copyOf(sorted);
        }

        public Biome(String name, String biome, double... at) {
            this(name, biome, Arrays.stream(at).boxed().toList());
        }

        public Biome withStops(List<Double> stops) {
            return new Biome(name, biome, stops);
        }
    }

    /** One stretch of the map, with the biome holding it. */
    public record Band(double from, double to, Biome biome) {
        public double width() { return to - from; }
    }

    /** A biome as a share of the map. */
    public record Shared(String name, String biome, double share) {}

    public KitBiomes(List<Biome> named, int size) {
        this(named, size, DEFAULT_OCTAVES, DEFAULT_DIMENSIONS);
    }

    public KitBiomes {
        // Only the first failing setting is reported, checked in the order size, octaves,
        // dimensions.
        named = List.copyOf(named);
        var problem = sizeProblem(size);
        if (problem == null) problem = octavesProblem(octaves);
        if (problem == null) problem = dimensionsProblem(dimensions);
        if (problem != null) throw new IllegalArgumentException(problem);
        // Names must be unique, and no two biomes may share a stop.
        var names = new HashSet<String>();
        // Holds every stop across all biomes. Stops were rounded by Biome, so equal positions
        // compare exactly.
        var stops = new TreeMap<Double, String>();
        for (var biome : named) {
            if (biome.name().equals(DEFAULT)) throw new IllegalArgumentException(TAKEN);
            if (!names.add(biome.name())) throw new IllegalArgumentException("Two biomes are named '" + biome.name() + "'.");
            for (var position : biome.at()) {
                var there = stops.put(position, biome.name());
                if (there != null) throw new IllegalArgumentException("'" + there + "' and '" + biome.name() + "' both have a stop at " + percent(position) + ".");
            }
        }
    }

    /** What is wrong with a biome's name and game biome, {@code null} when
     *  nothing is; the name {@link #DEFAULT} is taken. */
    public static String problem(String name, String biome) {
        if (DEFAULT.equals(name)) return TAKEN;
        return wrong(name, biome);
    }

    private static String wrong(String name, String biome) {
        if (name == null || !NAME.matcher(name).matches()) return "A biome's name is 1 to 32 letters, digits, '_' or '-'" + (name == null ? "." : " (got '" + name + "').");
        if (biome == null || !GAME_BIOME.matcher(biome).matches()) return "The biome '" + name + "' needs one of the game's biomes, such as " + PLAINS + (biome == null ? "." : " (got '" + biome + "').");
        return null;
    }

    /** Where a stop may stand: from 0 up to, but not at, 1. */
    public static String stopProblem(double position) {
        // Negative positions and NaN fail the first test. 0.9999996 rounds to 1.0 and is rejected,
        // while 0.9999994 rounds to 0.999999 and passes.
        return position >= 0 && place(position) < 1
            ? null
            : "A stop is from 0% up to, but not at, 100% (got " + percent(position) + ").";
    }

    /** What a region's edge may be. */
    public static String sizeProblem(int size) {
        return size < MIN_SIZE || size > MAX_SIZE
            ? "A region's size is from " + MIN_SIZE + " to " + MAX_SIZE + " blocks (got " + size + ")."
            : null;
    }

    /** What the noise's octaves may be. */
    public static String octavesProblem(int octaves) {
        return octaves < MIN_OCTAVES || octaves > MAX_OCTAVES
            ? "Octaves are from " + MIN_OCTAVES + " to " + MAX_OCTAVES + " (got " + octaves + ")."
            : null;
    }

    /** What the dimensions may be: 2 or 3. */
    public static String dimensionsProblem(int dimensions) {
        return dimensions == 2 || dimensions == 3
            ? null
            : "Dimensions are 2 or 3 (got " + dimensions + ").";
    }

    /** A stop rounded to six decimal places. */
    private static double place(double position) {
        // For example, 0.3333333 becomes 333333 steps, giving 0.333333.
        return Math.round(position * PLACES) / PLACES;
    }

    /** A share of the map, as a percentage with up to four decimals. */
    public static String percent(double part) {
        // Rounds to four decimals of a percent: 0.5 gives 50.0, printed as 50%, and 0.123456 gives
        // 12.3456%.
        var percent = Math.round(part * 100 * 10_000) / 10_000.0;
        return (percent == Math.rint(percent) ? String.valueOf((long) percent) : String.valueOf(percent)) + "%";
    }

    /** Shares to stops: each biome starts where the ones before it ended. */
    public static List<Biome> fromShares(List<Shared> shared) {
        var total = 0.0;
        var before = 0.0;
        for (var biome : shared) {
            // The negated test also rejects NaN, and the infinity test keeps the total finite.
            if (!(biome.share() > 0) || Double.isInfinite(biome.share()))
                throw new IllegalArgumentException("The biome '" + biome.name() + "' needs a share above 0 (got " + biome.share() + ").");
            total += biome.share();
        }
        var placed = new ArrayList<Biome>();
        for (var biome : shared) {
            // Shares 1, 1 and 2 give a total of 4 and stops 0, 0.25 and 0.5. bands() then yields
            // widths of 0.25, 0.25 and 0.5, matching the shares. Names are not checked for
            // duplicates here, only when the list reaches KitBiomes.
            placed.add(new Biome(biome.name(), biome.biome(), before / total));
            before += biome.share();
        }
        return placed;
    }

    /** Whether any biome is named: with none, {@link #all} gives the one
     *  {@link #DEFAULT} biome. */
    public boolean any() { return !named.isEmpty(); }

    /** The named biomes, or the default biome when none is named. */
    public List<Biome> all() { return named.isEmpty() ? List.of(ONLY) : named; }

    private static final Biome ONLY = new Biome(DEFAULT, PLAINS, 0);

    /** The bands of the map in order: the first starts at 0, and each runs up
     *  to the next stop of another biome; the last ends at 1. */
    public List<Band> bands() {
        var stops = new TreeMap<Double, Biome>();
        // Stops are unique across biomes, so no put overwrites another biome's stop.
        for (var biome : named) for (var position : biome.at()) stops.put(position, biome);
        if (stops.isEmpty()) return List.of(new Band(0.0, 1.0, ONLY));
        // Consecutive stops of the same biome make one band.
        var bands = new ArrayList<Band>();
        var from = 0.0;
        // The first band starts at 0 even when the lowest stop is above it, and is held by the
        // biome of that lowest stop.
        var running = stops.firstEntry().getValue();
        for (var stop : stops.entrySet()) {
            // Compares by reference, which works because every value is one of the Biome objects
            // in named. For example, A at 0.2 and 0.5 with B at 0.4 gives bands A from 0 to 0.4, B
            // from 0.4 to 0.5, and A from 0.5 to 1.
            if (stop.getValue() == running) continue;
            bands.add(new Band(from, stop.getKey(), running));
            from = stop.getKey();
            running = stop.getValue();
        }
        bands.add(new Band(from, 1.0, running));
        return bands;
    }

    /** The total width of the bands the named biome holds. */
    public double share(String name) {
        // With the bands above, share of A is 0.4 + 0.1 + 0.4 = 0.9 less B's 0.1 overlap, i.e. 0.4
        // + 0.5 = 0.9; an unknown name gives 0.
        return bands().stream().filter(band -> band.biome().name().equals(name)).mapToDouble(Band::width).sum();
    }

    /** Halfway between the last stop and 1; 0 when there are no stops. */
    public double nextStop() {
        var last = -1.0;
        for (var biome : named) for (var position : biome.at()) last = Math.max(last, position);
        // For example, a last stop of 0.5 gives 0.75, rounded like any stop.
        return last < 0 ? 0.0 : place((last + 1.0) / 2.0);
    }

    /** These biomes with a new region size. */
    public KitBiomes withSize(int size) {
        // Goes through the canonical constructor, so the new size is range-checked and the biomes
        // are checked again.
        return new KitBiomes(named, size, octaves, dimensions);
    }

    /** These biomes with a new octave count: see {@link #octaves}. */
    public KitBiomes withOctaves(int octaves) {
        return new KitBiomes(named, size, octaves, dimensions);
    }

    /** These biomes with a new dimension count: see {@link #dimensions}. */
    public KitBiomes withDimensions(int dimensions) {
        return new KitBiomes(named, size, octaves, dimensions);
    }

    /** These settings with this list of named biomes. */
    public KitBiomes withNamed(List<Biome> named) {
        // The new list gets the same name, default-name and shared-stop checks as any other.
        return new KitBiomes(named, size, octaves, dimensions);
    }
}
