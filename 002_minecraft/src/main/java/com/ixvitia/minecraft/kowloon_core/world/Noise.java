/*
 * Produces deterministic gradient noise. The name is hashed and mixed with the seed into one seed
 * per octave; each octave blends hashed corner gradients on an integer lattice, and the octaves
 * are summed with halving weights. The weighted sum then passes through a rank table that maps it
 * to roughly the fraction of sampled sums below it. Each table is built once per octave count and
 * dimensionality, from 262144 sample points with fixed seeds, and every field of that shape shares
 * it. A two-dimensional field samples the three-dimensional noise on a fixed y plane.
 */
package com.ixvitia.minecraft.kowloon_core.world;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Smooth, seeded noise, the same for the same seed and name on any machine. Values lie in
 * [0, 1] and are ranked against a sampled distribution so that they spread roughly uniformly.
 */
public final class Noise {

    public static final int MIN_OCTAVES = 1;
    public static final int MAX_OCTAVES = 4;

    /** Base added to the octave index when deriving each octave's seed. */
    private static final long FIELD = 121424789595393L;
    /** Height at which a two-dimensional field is sampled. */
    private static final double FLAT_AT = 0.5;

    private final long[] octaves;
    /**
     * When set, y is ignored and FLAT_AT is sampled instead, without scaling per octave, so every
     * octave sits halfway between two lattice layers.
     */
    private final boolean flat;

    /** Rank table mapping raw sums onto [0, 1]; see {@link #ranked}. */
    private final double[] ranked;
    public static final int DEFAULT_OCTAVES = 2;

    /**
     * Number of interpolation points in each rank table, and also the lattice extent along each
     * axis over which the table's sample points are drawn.
     */
    private static final int RANKS = 4096;

    /**
     * Per-axis multipliers that spread lattice coordinates before the corner hash.
     */
    private static final long MIX_X = -7046029254386353131L;
    private static final long MIX_Y = -4417276706812531889L;
    private static final long MIX_Z = 1609587929392839161L;

    /** A three-dimensional field by seed and name with the default octave count. */
    public Noise(long seed, String name) {
        this(seed, name, DEFAULT_OCTAVES, 3);
    }

    /**
     * A field by seed and name, with an octave count of 1 to 4 and 2 or 3 dimensions.
     */
    public Noise(long seed, String name, int octaves, int dimensions) {
        if (octaves < MIN_OCTAVES || octaves > MAX_OCTAVES) {
            throw new IllegalArgumentException(
                    "A field has 1 to 4 octaves (got " + octaves + ")");
        }
        if (dimensions != 2 && dimensions != 3) {
            throw new IllegalArgumentException(
                    "A field has 2 or 3 dimensions (got " + dimensions + ")");
        }
        // FNV-1a hash of the name.
        long named = 0xcbf29ce484222325L;
        for (byte b : name.getBytes(StandardCharsets.UTF_8)) {
            named = (named ^ (b & 0xFF)) * 0x100000001b3L;
        }
        this.octaves = new long[octaves];
        for (int i = 0; i < octaves; i++) {
            // Each octave's seed combines the field seed, FIELD plus the octave index, and the
            // name hash.
            this.octaves[i] = Seeds.mix(seed, FIELD + i, named);
        }
        flat = dimensions == 2;
        // The rank table depends only on the octave count and dimensionality, never on the seed or
        // name.
        ranked = ranked(octaves, dimensions);
    }

    /**
     * The value in [0, 1] at a point, on a lattice spaced half of {@code scale}.
     */
    public double level(double x, double y, double z, double scale) {
        // With scale 32, cell is 16, so a point at x = 40 sits at lattice coordinate 2.5.
        double cell = scale / 2.0;
        return rank(ranked, raw(octaves, x / cell, flat ? FLAT_AT : y / cell, z / cell, flat));
    }

    /** Each octave halves the amplitude and doubles the frequency. */
    private static double raw(long[] octaves, double x, double y, double z, boolean flat) {
        double sum = 0;
        double weights = 0;
        double weight = 1;
        double detail = 1;
        for (long octave : octaves) {
            sum += weight * gradient(octave, x * detail, flat ? y : y * detail, z * detail);
            weights += weight;
            weight /= 2;
            detail *= 2;
        }
        // Dividing by the total weight keeps the sum in a single octave's range; with two octaves,
        // weights is 1 + 0.5 = 1.5.
        return sum / weights;
    }

    /**
     * One octave of gradient noise: hashed corner gradients blended with a quintic fade.
     */
    private static double gradient(long seed, double x, double y, double z) {
        double fx = Math.floor(x), fy = Math.floor(y), fz = Math.floor(z);
        // Offsets inside the lattice cell lie in [0, 1) on each axis.
        double dx = x - fx, dy = y - fy, dz = z - fz;

        double tx = ease(dx), ty = ease(dy), tz = ease(dz);

        // Only the x terms carry the seed, but every corner hash XORs in one of them, so every
        // corner depends on the seed.
        long x0 = seed ^ ((long) fx * MIX_X);
        long x1 = seed ^ (((long) fx + 1) * MIX_X);
        long y0 = ((long) fy * MIX_Y);
        long y1 = y0 + MIX_Y;
        long z0 = ((long) fz * MIX_Z);
        long z1 = z0 + MIX_Z;

        double c00 = lerp(corner(x0 ^ y0 ^ z0, dx, dy, dz),
                corner(x1 ^ y0 ^ z0, dx - 1, dy, dz), tx);
        double c10 = lerp(corner(x0 ^ y0 ^ z1, dx, dy, dz - 1),
                corner(x1 ^ y0 ^ z1, dx - 1, dy, dz - 1), tx);
        double c01 = lerp(corner(x0 ^ y1 ^ z0, dx, dy - 1, dz),
                corner(x1 ^ y1 ^ z0, dx - 1, dy - 1, dz), tx);
        double c11 = lerp(corner(x0 ^ y1 ^ z1, dx, dy - 1, dz - 1),
                corner(x1 ^ y1 ^ z1, dx - 1, dy - 1, dz - 1), tx);

        // Blends along x first, then z, then y.
        return lerp(lerp(c00, c10, tz), lerp(c01, c11, tz), ty);
    }

    /**
     * Gradient per four-bit hash: the twelve cube-edge directions, four of them twice.
     */
    private static final double[] TOWARD_X = new double[16];
    private static final double[] TOWARD_Y = new double[16];
    private static final double[] TOWARD_Z = new double[16];

    static {
        for (int d = 0; d < 16; d++) {
            // Indices 0 to 3 pair x with y, 4 to 7 pair x with z, 8 to 11 pair y with z, and 12 to
            // 15 repeat four of these, while the low two bits pick the signs; d = 12 gives (1, 1,
            // 0), the same as d = 0.
            double[] u = d < 8 ? new double[]{1, 0, 0} : new double[]{0, 1, 0};
            double[] v = d < 4 ? new double[]{0, 1, 0}
                    : d == 12 || d == 14 ? new double[]{1, 0, 0} : new double[]{0, 0, 1};
            int su = (d & 1) == 0 ? 1 : -1;
            int sv = (d & 2) == 0 ? 1 : -1;
            TOWARD_X[d] = su * u[0] + sv * v[0];
            TOWARD_Y[d] = su * u[1] + sv * v[1];
            TOWARD_Z[d] = su * u[2] + sv * v[2];
        }
    }

    private static double corner(long h, double dx, double dy, double dz) {
        // Scrambles the combined corner hash before its low four bits choose a gradient, whose dot
        // product with the offset from that corner is the result.
        h = (h ^ (h >>> 30)) * 0xbf58476d1ce4e5b9L;
        h = (h ^ (h >>> 27)) * 0x94d049bb133111ebL;
        int d = (int) ((h ^ (h >>> 31)) & 0xF);
        return TOWARD_X[d] * dx + TOWARD_Y[d] * dy + TOWARD_Z[d] * dz;
    }

    private static double ease(double t) {
        // Computes 6t^5 - 15t^4 + 10t^3, which runs from 0 at t = 0 to 1 at t = 1 with zero first
        // and second derivatives at both ends, so the noise stays smooth across lattice cells.
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    private static double rank(double[] ranked, double raw) {
        double lowest = ranked[RANKS];
        double width = ranked[RANKS + 1];
        // Example: with lowest -0.5, width 0.00025 and raw 0, at is 2000, and the result
        // interpolates between entries 2000 and 2001.
        double at = (raw - lowest) / width;
        if (at <= 0) {
            return 0;
        }
        // Sums at or past the top entry clamp to 1, and those at or below the lowest sample clamp
        // to 0.
        if (at >= RANKS - 1) {
            return 1;
        }
        int below = (int) at;
        return ranked[below] + (ranked[below + 1] - ranked[below]) * (at - below);
    }

    /**
     * Builds, once per octave count and dimensionality, a table of the fraction of sampled raw
     * sums below each of {@link #RANKS} evenly spaced raw values, followed by the lowest sample
     * and the step width.
     */
    private static double[] ranked(int octaves, int dimensions) {
        // Locks the shared cache so that concurrent constructors build each table only once.
        synchronized (RANKED) {
            // Indexed by octave count 1 to 4 and dimensions 2 or 3; the lower slots are never
            // filled.
            if (RANKED[octaves][dimensions] != null) {
                return RANKED[octaves][dimensions];
            }
            int samples = 256 * 1024;
            double[] values = new double[samples];
            long[] seeds = new long[octaves];
            for (int i = 0; i < octaves; i++) {
                // Fixed seeds rather than the field's own, so every field of the same shape gets
                // an identical table.
                seeds[i] = Seeds.mix(0, FIELD + i);
            }
            long place = 0x5DEECE66DL;
            boolean flat = dimensions == 2;
            for (int i = 0; i < samples; i++) {
                double[] at = new double[3];
                for (int axis = 0; axis < 3; axis++) {
                    // One 64-bit linear congruential step; the top 53 bits become a double in [0,
                    // 1), which is scaled to [0, RANKS) lattice units.
                    place = place * 6364136223846793005L + 1442695040888963407L;
                    at[axis] = (place >>> 11) * 0x1.0p-53 * RANKS;
                }
                values[i] = raw(seeds, at[0], flat ? FLAT_AT : at[1], at[2], flat);
            }
            Arrays.sort(values);
            double lowest = values[0];
            double width = (values[samples - 1] - lowest) / (RANKS - 1);
            double[] kept = new double[RANKS + 2];
            int below = 0;
            for (int i = 0; i < RANKS; i++) {
                double raw = lowest + i * width;
                // The values are sorted, so the count of samples strictly below each step only
                // moves forward across the whole loop.
                while (below < samples && values[below] < raw) {
                    below++;
                }
                kept[i] = (double) below / samples;
            }
            // The highest sample is not strictly below the top step, so the last entry is forced
            // to 1.
            kept[RANKS - 1] = 1.0;
            kept[RANKS] = lowest;
            kept[RANKS + 1] = width;
            return RANKED[octaves][dimensions] = kept;
        }
    }

    /** Rank tables by octave count and dimensionality, built at first use. */
    private static final double[][][] RANKED =
            new double[MAX_OCTAVES + 1][4][];
}
