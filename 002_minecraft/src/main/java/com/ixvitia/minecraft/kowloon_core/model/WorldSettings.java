/*
 * Holds optional world overrides as an immutable record: difficulty, game mode, game rules,
 * allowed blocks and a fire flag. The compact constructor rejects unknown difficulties and modes,
 * bad rule names or values, and blocks that are not namespaced ids. The static problem methods
 * return the same messages it throws, so callers can check input first and explain a refusal.
 * Changes go through with-methods that rebuild via the constructor, so every check runs again.
 * any() is false only for settings equal to NONE.
 */
package com.ixvitia.minecraft.kowloon_core.model;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Overrides layered over the game's settings. Null fields leave the setting
 * alone. Game rules are stored generically (name → value) so any rule is
 * reachable without an enum of every rule. {@code fireSpreads} defaults to
 * on.
 *
 * @param allowed Which blocks players may break and place.
 */
public record WorldSettings(String difficulty, String gameMode,
                            Map<String, String> rules,
                            Allowed allowed,
                            boolean fireSpreads) {

    /**
     * A block as the registry names one: namespaced, lowercase.
     */
    private static final Pattern ID =
            Pattern.compile("[a-z0-9_.-]{1,64}:[a-z0-9_./-]{1,128}");
    /**
     * The difficulties that may be set.
     */
    public static final List<String> DIFFICULTIES = List.of("peaceful", "easy", "normal", "hard");
    /**
     * Matched case-sensitively, as DIFFICULTIES is: "Creative" is refused.
     */
    public static final List<String> GAME_MODES = List.of("survival", "adventure", "creative", "spectator");
    /**
     * No overrides: every setting left alone, fire spreading.
     */
    public static final WorldSettings NONE = new WorldSettings(null, null, Map.of());

    /**
     * A rule's name: letters, digits, '_', '.' and ':'.
     */
    private static final Pattern RULE = Pattern.compile("[A-Za-z0-9_.:]{1,64}");

    /**
     * {@link #WorldSettings(String, String, Map, Allowed)} with no blocks
     * allowed.
     */
    public WorldSettings(final String difficulty, final String gameMode, final Map<String, String> rules) {
        // Allowed.NONE here, together with the fire default of the next constructor, is what makes
        // NONE report any() as false.
        this(difficulty, gameMode, rules, Allowed.NONE);
    }

    /**
     * {@link #WorldSettings(String, String, Map, Allowed, boolean)} with fire
     * allowed to spread.
     */
    public WorldSettings(final String difficulty, final String gameMode, final Map<String, String> rules, final Allowed allowed) {
        this(difficulty, gameMode, rules, allowed, true);
    }

    /**
     * Null difficulty and game mode pass and mean "leave alone"; rules must not be null, since its
     * entries are iterated.
     */
    public WorldSettings {

        // Enumerated where an enumeration exists.
        if (difficulty != null && !DIFFICULTIES.contains(difficulty))
            throw new IllegalArgumentException(difficultyProblem(difficulty));

        if (gameMode != null && !GAME_MODES.contains(gameMode))
            throw new IllegalArgumentException(gameModeProblem(gameMode));

        // Each rule is checked before the copy; the first bad one throws, in the passed map's
        // iteration order.
        for (final var rule : rules.entrySet()) {
            final var problem = ruleProblem(rule.getKey(), rule.getValue());
            if (problem != null) throw new IllegalArgumentException(problem);
        }

        // Sorted and fixed.
        rules = Collections.unmodifiableMap(new TreeMap<>(rules));

        // Replacing null with Allowed.NONE lets any() and callers use allowed without a null
        // check.
        if (allowed == null) allowed = Allowed.NONE;

    }

    /**
     * Why a block id is refused, or {@code null} when it is a namespaced id,
     * such as minecraft:obsidian.
     */
    public static String idProblem(final String block) {
        // "minecraft:obsidian" passes. "Minecraft:Stone" fails on the capitals, and "stone" fails
        // for lack of a namespace.
        return block != null && ID.matcher(block).matches() ? null
                : "A block is a namespaced id such as minecraft:obsidian (got '" + block + "').";
    }

    /**
     * Why a difficulty is refused, or {@code null} when it is one of
     * {@link #DIFFICULTIES}.
     */
    public static String difficultyProblem(final String difficulty) {
        // Callers must not pass null: contains on a List.of list throws NullPointerException for
        // it, which is why the constructor checks for null first.
        return DIFFICULTIES.contains(difficulty) ? null
                : "A difficulty is one of " + String.join(", ", DIFFICULTIES) + " (got '" + difficulty + "').";
    }

    /**
     * As {@link #difficultyProblem}, for the game mode.
     */
    public static String gameModeProblem(final String gameMode) {
        return GAME_MODES.contains(gameMode) ? null
                : "A game mode is one of " + String.join(", ", GAME_MODES) + " (got '" + gameMode + "').";
    }

    /**
     * Why a game rule is refused, or {@code null}: values are short and on one
     * line.
     */
    public static String ruleProblem(final String name, final String value) {
        // "doFireTick" with "true" passes. A blank value, one over 64 characters or one containing
        // a line break gets the value message; a name with a space gets the name message.
        if (name == null || !RULE.matcher(name).matches())
            return "A game rule's name is 1 to 64 letters, digits, '_', '.' or ':' (got '" + name + "').";
        if (
                value == null || value.isBlank() || value.length() > 64
                        || value.chars().anyMatch(Character::isISOControl)
        )
            return "The game rule '" + name + "' needs a value of 1 to 64 characters on one line.";
        return null;
    }

    /**
     * Whether any override is set at all.
     */
    public boolean any() {
        // Turning fire spreading off counts as an override, since spreading is the default.
        return difficulty != null || gameMode != null || !rules.isEmpty() || allowed.any() || !fireSpreads;
    }

    /**
     * The same, with another difficulty.
     */
    public WorldSettings withDifficulty(final String difficulty) {
        return new WorldSettings(difficulty, gameMode, rules, allowed, fireSpreads);
    }

    /**
     * The same, with another game mode.
     */
    public WorldSettings withGameMode(final String gameMode) {
        return new WorldSettings(difficulty, gameMode, rules, allowed, fireSpreads);
    }

    /**
     * The same, with fire spreading or not.
     */
    public WorldSettings withFireSpreads(final boolean fireSpreads) {
        return new WorldSettings(difficulty, gameMode, rules, allowed, fireSpreads);
    }

    /**
     * The same, with these block allowances.
     */
    public WorldSettings withAllowed(final Allowed allowed) {
        return new WorldSettings(difficulty, gameMode, rules, allowed, fireSpreads);
    }

    /**
     * The same, with this one rule set — or removed, for null.
     */
    public WorldSettings withRule(final String name, final String value) {
        final var next = new TreeMap<>(rules);
        // The constructor checks the new rule, so an invalid name or value throws here instead of
        // being stored.
        if (value == null) next.remove(name);
        else next.put(name, value);
        return new WorldSettings(difficulty, gameMode, next, allowed, fireSpreads);
    }

    /**
     * The blocks players may break and the blocks they may place, each its
     * own list, sorted and without repeats.
     */
    public record Allowed(List<String> breaks, List<String> places) {

        /**
         * Nothing may be broken or placed.
         */
        public static final Allowed NONE = new Allowed(List.of(), List.of());

        public Allowed {

            // Sorted, without repeats, and immutable.
            breaks = List.copyOf(new TreeSet<>(breaks));
            places = List.copyOf(new TreeSet<>(places));

            // Namespaced ids only.
            for (final var block : breaks)
                if (idProblem(block) != null) throw new IllegalArgumentException(idProblem(block));

            for (final var block : places)
                if (idProblem(block) != null) throw new IllegalArgumentException(idProblem(block));

        }

        /**
         * Whether anything at all may be broken or placed.
         */
        public boolean any() {
            // Used by WorldSettings.any(), so allowances alone count as an override.
            return !breaks.isEmpty() || !places.isEmpty();
        }

    }

}
