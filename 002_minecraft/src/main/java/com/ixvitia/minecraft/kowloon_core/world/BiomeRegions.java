/*
 * Assigns a kit biome to a block by sampling a seeded noise level and choosing the band that
 * contains it. biome returns only the band's biome. at also estimates the distance in blocks to
 * the nearest band boundary by dividing the level gap by the steepest level change toward
 * neighbouring blocks. A kit with a single band never samples the noise.
 */
package com.ixvitia.minecraft.kowloon_core.world;

import com.ixvitia.minecraft.kowloon_core.model.KitBiomes;

import java.util.List;

/**
 * A kit biome field: a noise level per position, split into bands, each of which paints its
 * biome. With three dimensions the level also varies with height.
 */
public final class BiomeRegions {

    /** Stream tag under the world seed for the biome field. */
    private static final String FIELD = "biomes";

    /** One position's answer: its biome and how far the boundary lies, in blocks. */
    public record At(KitBiomes.Biome biome, double edge) {}

    private final List<KitBiomes.Band> bands;
    private final Noise noise;
    private final int size;
    private final boolean deep;

    public BiomeRegions(KitBiomes biomes, long seed) {
        this.bands = biomes.bands();
        this.size = biomes.size();
        this.deep = biomes.dimensions() == 3;
        // The field draws its own stream from the seed under the "biomes" tag, so it differs from
        // other fields that use the same seed.
        this.noise = new Noise(seed, FIELD, biomes.octaves(), biomes.dimensions());
    }

    /** Whether biomes vary with height: a 3-D field with more than one band. */
    public boolean deep() {
        // A 3-D field with only one band still returns false, since its biome never changes.
        return deep && bands.size() > 1;
    }

    /** The biome at a block. */
    public KitBiomes.Biome biome(int x, int y, int z) {
        if (bands.size() == 1) return bands.getFirst().biome();
        return bands.get(band(noise.level(x, y, z, size))).biome();
    }

    /** The block's biome and how far it lies from its nearest boundary (unbounded at the ends). */
    public At at(int x, int y, int z) {
        if (bands.size() == 1)
            return new At(bands.getFirst().biome(), Double.POSITIVE_INFINITY);
        double level = noise.level(x, y, z, size);
        int in = band(level);
        KitBiomes.Band band = bands.get(in);
        // Gives the level gap to the band's limits. The first band has no lower boundary and the
        // last has no upper one. For example, if band 1 spans 0.4 to 0.7, a level of 0.5 gives
        // 0.1.
        double toEdge = Math.min(
                in == 0 ? Double.MAX_VALUE : level - band.from(),
                in == bands.size() - 1 ? Double.MAX_VALUE : band.to() - level);
        // The steepest level change per block estimates how far the band boundary lies.
        double dx = step(level, noise.level(x + 1, y, z, size), noise.level(x - 1, y, z, size));
        double dz = step(level, noise.level(x, y, z + 1, size), noise.level(x, y, z - 1, size));
        // A 2-D field ignores height, so y adds nothing to the slope.
        double dy = deep
                ? step(level, noise.level(x, y + 1, z, size), noise.level(x, y - 1, z, size))
                : 0.0;
        double slope = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A gap of 0.1 over a slope of 0.02 per block gives 5 blocks. The 1e-9 floor avoids
        // division by zero on flat noise, and the result is capped at 2 * size, which also caps
        // the end bands.
        double distance = Math.max(0.0, Math.min(2.0 * size, toEdge / Math.max(slope, 1e-9)));
        return new At(band.biome(), distance);
    }

    /**
     * Takes the larger change toward either neighbour, so a step to one side alone still
     * registers.
     */
    private static double step(double centre, double a, double b) {
        return Math.max(Math.abs(a - centre), Math.abs(b - centre));
    }

    /**
     * Returns the highest-index band whose from is at or below the level. A level below band 1's
     * from falls into band 0, whatever band 0's own from is.
     */
    private int band(double level) {
        for (int i = bands.size() - 1; i > 0; i--)
            if (level >= bands.get(i).from()) return i;
        return 0;
    }
}
