/*
 * Estimates which items a build's biomes could supply as mob drops, using fixed creature lists
 * rather than any spawning rules. A biome listed in ELSEWHERE uses only its own creatures. Any
 * other biome gets the hostile list unless it is peaceful, and gets the farm animals only when the
 * block set holds grass and the biome is not barren. estimate credits each item to the first
 * creature that drops it, in biome order and then list order.
 */
package com.ixvitia.minecraft.kowloon_core.survival;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The mobs a build's biomes could spawn, and the items they drop. */
public final class Mobs {

    /**
     * Private so no instance can be made; every member is static.
     */
    private Mobs() {}

    /** How a mob's drops are obtained. */
    public enum How {
        /**
         * Each constant carries the phrase that says() returns for wording a drop.
         */
        FIGHTING("by fighting"), FARMING("by farming");

        private final String says;

        How(String says) {
            this.says = says;
        }

        public String says() {
            return says;
        }
    }

    /** One thing the build could get: the item and the creature that drops it. */
    public record Drop(String item, String mob, How how) {}

    /**
     * Namespace prefix for every biome and block id here; Kind.of also prepends it to each drop
     * item.
     */
    private static final String M = "minecraft:";

    /** Farm animals only count when the build has grass for them to spawn on. */
    static final String GRASS = M + "grass_block";

    /** The biome assumed when none is given. */
    public static final String DEFAULT_BIOME = M + "plains";

    /**
     * Added for any biome that is neither in PEACEFUL nor in ELSEWHERE.
     */
    private static final List<Kind> DARK = List.of(
            Kind.of("zombie", How.FIGHTING, "rotten_flesh"),
            Kind.of("skeleton", How.FIGHTING, "bone", "arrow"),
            Kind.of("spider", How.FIGHTING, "string", "spider_eye"),
            Kind.of("creeper", How.FIGHTING, "gunpowder"),
            Kind.of("enderman", How.FIGHTING, "ender_pearl"));

    /**
     * Added only when the build has grass and the biome is in neither BARREN nor ELSEWHERE.
     */
    private static final List<Kind> ANIMALS = List.of(
            Kind.of("cow", How.FARMING, "beef", "leather"),
            Kind.of("pig", How.FARMING, "porkchop"),
            Kind.of("sheep", How.FARMING, "mutton", "white_wool"),
            Kind.of("chicken", How.FARMING, "chicken", "feather", "egg"));

    /**
     * Shared by several ELSEWHERE entries.
     */
    private static final Kind ENDERMAN = Kind.of("enderman", How.FIGHTING, "ender_pearl");

    private static final Kind GHAST = Kind.of("ghast", How.FIGHTING, "ghast_tear", "gunpowder");

    /** Biomes where hostile mobs do not spawn. */
    private static final Set<String> PEACEFUL = Set.of(
            M + "mushroom_fields", M + "deep_dark", M + "the_void");

    /** Biomes where farm animals do not spawn, even on grass. */
    private static final Set<String> BARREN = Set.of(
            M + "desert", M + "badlands", M + "eroded_badlands", M + "wooded_badlands",
            M + "ocean", M + "deep_ocean", M + "cold_ocean", M + "deep_cold_ocean",
            M + "frozen_ocean", M + "deep_frozen_ocean", M + "lukewarm_ocean",
            M + "deep_lukewarm_ocean", M + "warm_ocean", M + "river", M + "frozen_river",
            M + "beach", M + "snowy_beach", M + "stony_shore", M + "stony_peaks",
            M + "frozen_peaks", M + "jagged_peaks", M + "ice_spikes", M + "dripstone_caves",
            M + "lush_caves", M + "deep_dark", M + "the_void");

    /** Biomes with their own mobs in place of the usual hostile mobs and farm animals. */
    private static final Map<String, List<Kind>> ELSEWHERE = Map.ofEntries(
            Map.entry(M + "nether_wastes", List.of(
                    Kind.of("zombified piglin", How.FIGHTING, "rotten_flesh", "gold_nugget"),
                    GHAST, Kind.of("magma cube", How.FIGHTING, "magma_cream"))),
            Map.entry(M + "crimson_forest", List.of(
                    Kind.of("hoglin", How.FIGHTING, "porkchop", "leather"),
                    Kind.of("zombified piglin", How.FIGHTING, "rotten_flesh", "gold_nugget"))),
            Map.entry(M + "warped_forest", List.of(ENDERMAN)),
            Map.entry(M + "soul_sand_valley", List.of(
                    Kind.of("skeleton", How.FIGHTING, "bone", "arrow"), GHAST)),
            Map.entry(M + "basalt_deltas", List.of(
                    Kind.of("magma cube", How.FIGHTING, "magma_cream"), GHAST)),
            Map.entry(M + "the_end", List.of(ENDERMAN)),
            Map.entry(M + "end_highlands", List.of(ENDERMAN)),
            Map.entry(M + "end_midlands", List.of(ENDERMAN)),
            Map.entry(M + "end_barrens", List.of(ENDERMAN)),
            Map.entry(M + "small_end_islands", List.of(ENDERMAN)),
            Map.entry(M + "mushroom_fields", List.of(Kind.of("mooshroom", How.FARMING, "beef", "leather"))));

    /** The drops the build's own biomes could give, first mob per item. */
    public static List<Drop> estimate(Collection<String> biomes, Set<String> blocks) {
        // Reach.id strips the blockstate, so "minecraft:grass_block[snowy=true]" also counts as
        // grass.
        boolean grass = blocks.stream().anyMatch(block -> Reach.id(block).equals(GRASS));
        Map<String, Drop> drops = new LinkedHashMap<>();
        // An empty biome collection is read as plains alone. A repeated biome only repeats work,
        // because putIfAbsent ignores the second pass.
        for (String biome : biomes.isEmpty() ? List.of(DEFAULT_BIOME) : biomes) {
            List<Kind> kinds = new ArrayList<>();
            // ELSEWHERE replaces both general lists. mushroom_fields is also in PEACEFUL, but that
            // entry never applies because this check comes first, so it yields only the mooshroom.
            if (ELSEWHERE.containsKey(biome)) {
                kinds.addAll(ELSEWHERE.get(biome));
            } else {
                // deep_dark and the_void are both peaceful and barren, so they yield no drops at
                // all.
                if (!PEACEFUL.contains(biome)) {
                    kinds.addAll(DARK);
                }
                if (grass && !BARREN.contains(biome)) {
                    kinds.addAll(ANIMALS);
                }
            }
            for (Kind kind : kinds) {
                for (String item : kind.drops()) {
                    // The first creature wins each item. For biomes [nether_wastes, plains],
                    // "minecraft:rotten_flesh" is credited to the zombified piglin, not the
                    // zombie.
                    drops.putIfAbsent(item, new Drop(item, kind.mob(), kind.how()));
                }
            }
        }
        // Immutable list in insertion order, one entry per distinct item.
        return List.copyOf(drops.values());
    }

    /** One kind of creature: what it is, how its drops are obtained, what it drops. */
    private record Kind(String mob, How how, List<String> drops) {
        /**
         * Kind.of("skeleton", FIGHTING, "bone", "arrow") stores ["minecraft:bone",
         * "minecraft:arrow"].
         */
        static Kind of(String mob, How how, String... drops) {
            List<String> items = new ArrayList<>();
            for (String drop : drops) {
                items.add(M + drop);
            }
            return new Kind(mob, how, List.copyOf(items));
        }
    }
}
