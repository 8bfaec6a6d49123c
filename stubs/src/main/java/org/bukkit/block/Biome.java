/* Stand-in for the Paper server API: a biome, known by key. The vanilla biomes are registered. */
package org.bukkit.block;

import org.bukkit.NamespacedKey;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Biome {
    private static final Map<NamespacedKey, Biome> KNOWN = new LinkedHashMap<>();
    static {
        // Only these vanilla ids are registered, so a data-pack biome's key gives null from get,
        // where Paper's biome registry also holds data-pack biomes.
        for (String id : ("plains sunflower_plains snowy_plains ice_spikes desert swamp mangrove_swamp forest "
                + "flower_forest birch_forest dark_forest old_growth_birch_forest old_growth_pine_taiga "
                + "old_growth_spruce_taiga taiga snowy_taiga savanna savanna_plateau windswept_hills "
                + "windswept_gravelly_hills windswept_forest windswept_savanna jungle sparse_jungle bamboo_jungle "
                + "badlands eroded_badlands wooded_badlands meadow cherry_grove grove snowy_slopes frozen_peaks "
                + "jagged_peaks stony_peaks river frozen_river beach snowy_beach stony_shore warm_ocean "
                + "lukewarm_ocean deep_lukewarm_ocean ocean deep_ocean cold_ocean deep_cold_ocean frozen_ocean "
                + "deep_frozen_ocean mushroom_fields dripstone_caves lush_caves deep_dark pale_garden "
                + "nether_wastes warped_forest crimson_forest soul_sand_valley basalt_deltas the_end end_highlands "
                + "end_midlands small_end_islands end_barrens the_void").split(" "))
            KNOWN.put(NamespacedKey.minecraft(id), new Biome(NamespacedKey.minecraft(id)));
    }
    public static final Biome PLAINS = KNOWN.get(NamespacedKey.minecraft("plains"));

    private final NamespacedKey key;

    private Biome(NamespacedKey key) { this.key = key; }

    /** The registered biome with this key, or null. */
    public static Biome get(NamespacedKey key) { return KNOWN.get(key); }

    public NamespacedKey getKey() { return key; }
    @Override public String toString() { return key.asString(); }
}
