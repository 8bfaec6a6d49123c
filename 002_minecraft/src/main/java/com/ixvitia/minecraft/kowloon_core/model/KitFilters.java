/*
 * Holds a kit's ordered list of block-swap filters and checks each one as it is built. A Filter's
 * compact constructor copies its lists, then runs the static *Problem checks in a fixed order and
 * throws IllegalArgumentException with the first message found. The with* methods rebuild through
 * that constructor, so every edited copy is checked again. Where carries the on, under and beside
 * conditions, checks them with partProblem, and met tests one block state against one of them. The
 * KitFilters constructor adds the rule that no two filter names are the same.
 */
package com.ixvitia.minecraft.kowloon_core.model;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/// The filters of a kit: named swaps from some blocks to a chain of block states, shaped by noise
/// settings, biomes, a height range and conditions on the blocks around them.
///
/// Every filter is checked as it is made, so a kit only ever holds filters that make sense, and no two
/// of them share a name.
public record KitFilters(List<Filter> filters) {

    /// A kit that filters nothing.
    public static final KitFilters NONE = new KitFilters(List.of());

    /// The smallest scale a filter's noise can work at, in blocks.
    public static final int MIN_SCALE = 2;

    /// The largest scale a filter's noise can work at, in blocks.
    public static final int MAX_SCALE = 512;

    /// A new filter's scale.
    public static final int DEFAULT_SCALE = 24;

    /// A new filter's amount.
    public static final double DEFAULT_AMOUNT = 0.5;

    /// A new filter's fade, in blocks.
    public static final int DEFAULT_FADE = 32;

    /// The longest fade a filter can have, in blocks.
    public static final int MAX_FADE = 4096;

    /// A new filter's octaves.
    public static final int DEFAULT_OCTAVES = 2;

    /// The fewest octaves a filter can have.
    public static final int MIN_OCTAVES = 1;

    /// The most octaves a filter can have.
    public static final int MAX_OCTAVES = 4;

    /// A new filter's dimensions.
    public static final int DEFAULT_DIMENSIONS = 3;

    /**
     * Immutable filter; height may be null for no height limit, and where is never null after
     * construction because a null one becomes Where.NONE.
     */
    public record Filter(String name, List<String> from, List<String> to,
                         int scale, double amount, List<String> biomes, Range height, int fade, int octaves,
                         int dimensions, Where where) {
        /// A filter with no conditions on its surroundings.
        public Filter(String name, List<String> from, List<String> to, int scale, double amount,
                      List<String> biomes, Range height, int fade, int octaves, int dimensions) {
            this(name, from, to, scale, amount, biomes, height, fade, octaves, dimensions, Where.NONE);
        }

        /// Checks every part of the filter, and throws with the first problem found.
        public Filter {
            where = where == null ? Where.NONE : where;
            // List.copyOf throws NullPointerException on a null list or a null element, so such
            // input fails here before the *Problem checks run, and later changes to the caller's
            // lists don't reach the record.
            from = List.copyOf(from);
            to = List.copyOf(to);
            biomes = List.copyOf(biomes);
            // Each later step runs its check only while problem is still null, so the message
            // thrown is the first failure in this order: name, each from id, each to state, scale,
            // amount, fade, octaves, dimensions, height fade, repeated from id.
            String problem = nameProblem(name);
            for (String id : from) problem = problem == null ? fromProblem(id) : problem;
            for (String state : to) problem = problem == null ? toProblem(state) : problem;
            problem = problem == null ? scaleProblem(scale) : problem;
            problem = problem == null ? amountProblem(amount) : problem;
            problem = problem == null ? fadeProblem(fade) : problem;
            problem = problem == null ? octavesProblem(octaves) : problem;
            problem = problem == null ? dimensionsProblem(dimensions) : problem;
            // A height Range may carry a fade in general, but a filter accepts only a hard-edged
            // one; a null height passes.
            problem = problem == null && height != null && height.fade() != 0
                    ? "A filter's heights don't fade; use a second filter for a soft edge." : problem;
            // Comparing the set size with the list size catches repeats: minecraft:stone listed
            // twice gives a set of 1 against a list of 2.
            problem = problem == null && new HashSet<>(from).size() != from.size()
                    ? "The filter '" + name + "' names a block it works on twice." : problem;
            if (problem != null) throw new IllegalArgumentException(problem);
        }

        /// A filter with nothing in it yet, on the default settings.
        public static Filter named(String name) {
            // Empty from and to lists pass because the per-element checks loop zero times, and the
            // null height means no height limit.
            return new Filter(name, List.of(), List.of(), DEFAULT_SCALE, DEFAULT_AMOUNT, List.of(), null,
                    DEFAULT_FADE, DEFAULT_OCTAVES, DEFAULT_DIMENSIONS);
        }

        /// A filter is ready when it names both blocks to work on and states to turn them into.
        public boolean ready() {
            return !from.isEmpty() && !to.isEmpty();
        }

        /// Whether the filter works on air.
        public boolean onAir() {
            // Matches only the exact id minecraft:air; from holds plain ids that the ID pattern
            // keeps free of properties, so no id() stripping is needed.
            return from.contains(AIR);
        }

        /**
         * Each with* method rebuilds the whole record through the canonical constructor, so a bad
         * value throws IllegalArgumentException and the original filter stays as it was.
         */
        public Filter withFrom(List<String> from) { return new Filter(name, from, to, scale, amount, biomes, height, fade, octaves, dimensions, where); }
        public Filter withTo(List<String> to) { return new Filter(name, from, to, scale, amount, biomes, height, fade, octaves, dimensions, where); }
        public Filter withScale(int scale) { return new Filter(name, from, to, scale, amount, biomes, height, fade, octaves, dimensions, where); }
        public Filter withAmount(double amount) { return new Filter(name, from, to, scale, amount, biomes, height, fade, octaves, dimensions, where); }
        public Filter withBiomes(List<String> biomes) { return new Filter(name, from, to, scale, amount, biomes, height, fade, octaves, dimensions, where); }
        public Filter withHeight(Range height) { return new Filter(name, from, to, scale, amount, biomes, height, fade, octaves, dimensions, where); }
        public Filter withFade(int fade) { return new Filter(name, from, to, scale, amount, biomes, height, fade, octaves, dimensions, where); }
        public Filter withOctaves(int octaves) { return new Filter(name, from, to, scale, amount, biomes, height, fade, octaves, dimensions, where); }
        public Filter withDimensions(int dimensions) { return new Filter(name, from, to, scale, amount, biomes, height, fade, octaves, dimensions, where); }
        public Filter withWhere(Where where) { return new Filter(name, from, to, scale, amount, biomes, height, fade, octaves, dimensions, where); }

        /// Whether the filter has any condition on the blocks around it.
        public boolean conditioned() {
            return where.any();
        }
    }

    /// Conditions on a filter's blocks: what they stand on, what they are under, and what they are beside,
    /// each a list of block ids or just 'any'.
    public record Where(List<String> on, List<String> under, List<String> beside) {
        public Where {
            on = List.copyOf(on);
            under = List.copyOf(under);
            beside = List.copyOf(beside);
            // Reports the first failing part in the order on, under, beside; an empty list passes
            // every check.
            String problem = partProblem("on", on) != null
                    ? partProblem("on", on)
                    : partProblem("under", under) != null
                    ? partProblem("under", under)
                    : partProblem("beside", beside);
            if (problem != null) throw new IllegalArgumentException(problem);
        }

        /**
         * The empty condition set, used when a filter gives none; any() is false for it.
         */
        public static final Where NONE = new Where(List.of(), List.of(), List.of());

        public static final List<String> PARTS = List.of("on", "under", "beside");

        /// Whether any of the three conditions names something.
        public boolean any() {
            return !on.isEmpty() || !under.isEmpty() || !beside.isEmpty();
        }

        /**
         * name must be one of PARTS; anything else throws rather than returning an empty list.
         */
        public List<String> part(String name) {
            return switch (name) {
                case "on" -> on;
                case "under" -> under;
                case "beside" -> beside;
                default -> throw new IllegalArgumentException(
                        "A condition is on, under or beside (got '" + name + "').");
            };
        }

        /**
         * Builds a new Where with one part replaced, so the new list goes through the same checks
         * as in the constructor.
         */
        public Where with(String name, List<String> blocks) {
            return switch (name) {
                case "on" -> new Where(blocks, under, beside);
                case "under" -> new Where(on, blocks, beside);
                case "beside" -> new Where(on, under, blocks);
                default -> throw new IllegalArgumentException(
                        "A condition is on, under or beside (got '" + name + "').");
            };
        }

        /// Whether a block state meets one condition: its id is listed, or the condition is 'any' and the
        /// block isn't air.
        public static boolean met(List<String> part, String state) {
            if (state == null) return false;
            String id = id(state);
            // 'any' counts only when it is the sole entry, which partProblem enforces; for example
            // [any] rejects minecraft:air, while [minecraft:oak_log] accepts
            // minecraft:oak_log[axis=y] because id strips the properties first.
            return part.size() == 1 && part.getFirst().equals(ANY)
                    ? !id.equals(AIR) : part.contains(id);
        }

        public static String partProblem(String name, List<String> blocks) {
            // 'any' must stand alone: [any] passes, [any, minecraft:stone] fails.
            if (blocks.contains(ANY))
                return blocks.size() == 1
                        ? null : "A filter's '" + name + "' is blocks or 'any', not both.";
            // Entries are plain namespaced ids with no properties; a null entry is reported too.
            for (String id : blocks)
                if (id == null || !ID.matcher(id).matches())
                    return "A filter's '" + name + "' names blocks by their ids, such as "
                            + "minecraft:stone_bricks, or is 'any' (got '" + id + "').";
            return new HashSet<>(blocks).size() == blocks.size() ? null
                    : "A filter's '" + name + "' names a block twice.";
        }
    }

    /// Filters kept in order, no two with the same name.
    public KitFilters {
        // Copying keeps the filters in the order given; a null filter makes List.copyOf throw.
        filters = List.copyOf(filters);
        Set<String> names = new HashSet<>();
        // Set.add returns false on a repeat, so the first name seen twice throws; names are
        // compared exactly, case included.
        for (Filter filter : filters)
            if (!names.add(filter.name()))
                throw new IllegalArgumentException("Two filters are named '" + filter.name() + "'.");
    }

    /// Whether the kit has any filter.
    public boolean any() {
        return !filters.isEmpty();
    }

    public static final String AIR = "minecraft:air";

    /// The token a condition uses to accept any block but air.
    public static final String ANY = "any";

    /**
     * Letters in either case, digits, '_' and '-', 1 to 32 characters, matched against the whole
     * name.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_-]{1,32}");

    /**
     * A namespaced id such as minecraft:stone_bricks: lowercase namespace, a colon, and a path
     * that may hold '/'; no properties.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    /**
     * An ID optionally followed by a bracketed property list; property text is limited to
     * lowercase letters, digits, '_', '=' and ','.
     */
    private static final Pattern STATE = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+(\\[[a-z0-9_=,]*])?");

    /// The id of a block state - its name, the property list cut off.
    public static String id(String state) {
        // Cuts at the first '[': minecraft:oak_leaves[persistent=true] gives minecraft:oak_leaves,
        // and a state with no '[' comes back unchanged.
        int properties = state.indexOf('[');
        return properties < 0 ? state : state.substring(0, properties);
    }

    /// What is wrong with a filter's name, or null.
    public static String nameProblem(String name) {
        return name != null && NAME.matcher(name).matches()
                ? null : "A filter's name is 1 to 32 letters, digits, '_' or '-'"
                + (name == null ? "." : " (got '" + name + "').");
    }

    /// What is wrong with a block a filter works on, or null: it must be a block id.
    public static String fromProblem(String id) {
        return id != null && ID.matcher(id).matches()
                ? null : "A filter works on blocks by their ids, such as "
                + "minecraft:stone_bricks, whatever their states (got '" + id + "').";
    }

    /// What is wrong with a step of a filter's chain, or null: it must be a block state.
    public static String toProblem(String state) {
        return state != null && STATE.matcher(state).matches()
                ? null : "A step of a filter's chain is a block state, such as "
                + "minecraft:oak_leaves[persistent=true] (got '" + state + "').";
    }

    /// What is wrong with a scale, or null.
    public static String scaleProblem(int scale) {
        return scale >= MIN_SCALE && scale <= MAX_SCALE
                ? null : "A scale is from " + MIN_SCALE + " to " + MAX_SCALE
                + " blocks (got " + scale + ").";
    }

    /// What is wrong with an amount, or null: it is a share from 0 to 1.
    public static String amountProblem(double amount) {
        // NaN fails both comparisons, so it is reported as a problem.
        return amount >= 0 && amount <= 1
                ? null : "An amount is from 0 to 1 (got " + amount + ").";
    }

    /// What is wrong with a fade, or null.
    public static String fadeProblem(int fade) {
        return fade >= 0 && fade <= MAX_FADE
                ? null : "A fade is from 0 to " + MAX_FADE + " blocks (got " + fade + ").";
    }

    /// What is wrong with a count of octaves, or null.
    public static String octavesProblem(int octaves) {
        return octaves >= MIN_OCTAVES && octaves <= MAX_OCTAVES
                ? null : "Octaves are from 1 to " + MAX_OCTAVES + " (got " + octaves + ").";
    }

    /// What is wrong with a count of dimensions, or null: it is 2 or 3.
    public static String dimensionsProblem(int dimensions) {
        return dimensions == 2 || dimensions == 3
                ? null : "Dimensions are 2 or 3 (got " + dimensions + ").";
    }
}
