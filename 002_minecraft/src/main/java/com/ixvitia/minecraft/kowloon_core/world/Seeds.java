/*
 * Derives independent seeds from a world seed and any number of parts (a purpose constant,
 * coordinates, a hash). Each part is folded in through a SplitMix64 finalizer, so nearby inputs
 * give unrelated outputs and the same inputs always give the same seed.
 */
package com.ixvitia.minecraft.kowloon_core.world;

/** Seed mixing. */
public final class Seeds {

    private Seeds() {
    }

    /** A seed for {@code seed} and the parts, in order. */
    public static long mix(long seed, long... parts) {
        long h = finish(seed);
        for (long part : parts) h = finish(h ^ finish(part + 0x9E3779B97F4A7C15L));
        return h;
    }

    private static long finish(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }
}
