/*
 * Compiles a kit's block filters at one seed and applies them to block states. Each filter in turn
 * replaces a state it lists with one of its options wherever its noise passes a threshold set by
 * the filter's strength. The filters are split at plain: unconditioned ones run through apply, and
 * where-conditioned ones through grow, which reads neighbouring states through an Around and can
 * orient the result through a Facing. Biome gates test either one fixed biome or BiomeRegions
 * built from the seed, and Columns caches per-column lookups for one square of columns.
 */
package com.ixvitia.minecraft.kowloon_core.world;

import com.ixvitia.minecraft.kowloon_core.model.Direction;
import com.ixvitia.minecraft.kowloon_core.model.KitBiomes;
import com.ixvitia.minecraft.kowloon_core.model.KitFilters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * The kit's filters compiled at one seed, applied to block states.
 *
 * <p>A filter remaps blocks in its {@code from} set to one of its {@code to} states where its
 * noise field ({@link Noise}) is strong enough, gated by a height band relative to sea level, by
 * biome, and optionally by where-conditions on the neighbouring blocks.
 */
public final class Filters {
    /** A where-condition, parsed: any non-air block, or a set of block ids. */
    private record Part(Set<String> ids, boolean any) {
        static Part of(List<String> blocks) {
            // An empty list means the condition wasn't asked, so it becomes null. Only the exact
            // list ["any"] matches any non-air block; an "any" inside a longer list is treated as
            // an ordinary id.
            return blocks.isEmpty() ? null : new Part(Set.copyOf(blocks), blocks.equals(List.of("any")));
        }

        boolean met(String state) {
            // A null neighbour never satisfies a condition.
            if (state == null) return false;
            String id = KitFilters.id(state);
            return any ? !id.equals("minecraft:air") : ids.contains(id);
        }
    }

    /** The block states around a position, for the where-conditions. */
    public interface Around {
        String at(int x, int y, int z);
    }

    /** Orients a replaced state given the sides its where-conditions matched and a per-position hash. */
    public interface Facing {
        String faced(String state, int sides, long hash);
    }

    /** The bit for a direction in a sides mask. */
    public static int side(Direction dir) {
        // Each direction owns its own bit, so one mask can hold several matched sides at once.
        return 1 << dir.ordinal();
    }

    /**
     * Sets the orienter in place and returns this same instance. Until it is set,
     * where-conditioned replacements keep their states exactly as listed.
     */
    public Filters withFacing(Facing facing) {
        this.facing = facing;
        return this;
    }

    private Facing facing;
    /**
     * Also mixed into pick, so the orientation hashes differ between seeds.
     */
    private final long seed;

    /** A hash of the seed and the position. */
    private long pick(int x, int y, int z) {
        // Depends only on the seed and the position, so the same block always gets the same hash.
        long h = seed ^ x * -7046029254386353131L;
        h ^= y * -4417276706812531889L;
        h ^= z * 1609587929392839161L;
        h = (h ^ (h >>> 31)) * 0xbf58476d1ce4e5b9L;
        return h ^ (h >>> 29);
    }

    /** Per-column caches of biome lookups and two-dimensional noise levels over a square of columns. */
    public final class Columns {
        /**
         * The square's corner and side length; columns outside the square bypass both caches.
         */
        private final int ox, oz, across;
        /** Biome lookups per column; null when there are no regions or they are deep. */
        private final BiomeRegions.At[] at;
        /** Noise levels per filter and column, NaN until computed. */
        private final double[][] levels;

        private Columns(int ox, int oz, int across) {
            this.ox = ox;
            this.oz = oz;
            this.across = across;
            // The cache is keyed by column alone and reuses one y's lookup for every y in that
            // column, so deep regions get no cache and are looked up at each position.
            this.at = regions == null || regions.deep() ? null : new BiomeRegions.At[across * across];
            // One slot per applied filter, indexed as in filters; each filter's array is allocated
            // on first use.
            this.levels = new double[Filters.this.filters.size()][];
        }

        private int index(int x, int z) {
            int dx = x - ox, dz = z - oz;
            // Example: with across 16 and corner (32, 48), column (35, 50) is index 3 * 16 + 2 =
            // 50.
            return dx < 0 || dz < 0 || dx >= across || dz >= across ? -1 : dx * across + dz;
        }

        private BiomeRegions.At at(int x, int y, int z) {
            int i = at == null ? -1 : index(x, z);
            // Only reached with regions present: run calls this only for biome-gated filters
            // without a fixed biome, which is exactly when the constructor builds regions.
            if (i < 0) return regions.at(x, y, z);
            return (at[i] != null) ? at[i] : (at[i] = regions.at(x, y, z));
        }

        /**
         * {@link Noise#level}, cached per column for two-dimensional filters at columns inside
         * the square.
         */
        private double level(int filter, Applied applied, int x, int y, int z) {
            // Three-dimensional noise varies with y, so only flat filters are cached.
            int i = applied.flat() ? index(x, z) : -1;
            if (i < 0) return applied.noise().level(x, y, z, applied.scale());
            if (levels[filter] == null) {
                levels[filter] = new double[across * across];
                // NaN marks a slot that hasn't been computed yet.
                Arrays.fill(levels[filter], Double.NaN);
            }
            double v = levels[filter][i];
            return Double.isNaN(v) ? (levels[filter][i] = applied.noise().level(x, y, z, applied.scale())) : v;
        }
    }

    public Columns columns(int ox, int oz, int across) {
        return new Columns(ox, oz, across);
    }

    /** The filters that apply, unconditioned ones first. */
    private final List<Applied> filters = new ArrayList<>();
    /** Index where the unconditioned filters end and the where-conditioned ones begin. */
    private final int plain;

    /** Names of all the kit's filters, ready or not, unconditioned ones first. */
    private final List<String> names = new ArrayList<>();
    /** Parallel to {@link #filters}: each applied filter's position in {@link #names}. */
    private final List<Integer> named = new ArrayList<>();
    /**
     * Null when no ready filter is biome-gated or when a fixed biome is used.
     */
    private final BiomeRegions regions;
    /**
     * The fixed biome name given to throughout, or null when biomes come from regions.
     */
    private final String throughout;
    /**
     * True when any ready filter applies to air, which lets onAir(int) answer false without a
     * scan.
     */
    private final boolean onAir;

    /** One filter, compiled and ready to apply. */
    private record Applied(
            Set<String> from,
            String[] to,
            Noise noise,
            int scale,
            double amount,
            Set<String> biomes,
            int lowest, /* absolute world y */
            int highest,
            int fade,
            boolean onAir,
            boolean flat,
            /** The where-conditions; null when not asked. */
            Part on,
            Part under,
            Part beside) {}

    /**
     * @param seed the seed the filters' noise is built from
     * @param seaLevel the level the filters' height bands are relative to
     */
    public Filters(KitFilters filters, KitBiomes biomes, long seed, int seaLevel) {
        // The public form looks biomes up through regions, with no fixed biome.
        this(filters, biomes, seed, seaLevel, null);
    }

    private Filters(KitFilters filters, KitBiomes biomes, long seed, int seaLevel, String throughout) {
        this.seed = seed;
        boolean anyOnAir = false;
        boolean biomed = false;
        int plain = 0;
        // two passes: the unconditioned filters first, then the where-conditioned ones
        for (boolean grow : new boolean[] {false, true}) {
            for (var f : filters.filters()) {
                // Each pass takes the filters whose conditioned flag matches it, so the
                // unconditioned ones land before index plain.
                if (f.conditioned() != grow) continue;
                names.add(f.name());
                // filters that aren't ready are named but never applied
                if (!f.ready()) continue;
                // Records where this filter's name sits, so the counts in run are indexed by names
                // rather than by filters.
                named.add(names.size() - 1);
                // A missing bound leaves that side of the band open. Example: sea level 63 with a
                // height from -10 to 20 gives a band of 53 to 83.
                int lowest = (f.height() == null || f.height().from() == null)
                        ? Integer.MIN_VALUE
                        : seaLevel + f.height().from();
                int highest = (f.height() == null || f.height().to() == null)
                        ? Integer.MAX_VALUE
                        : seaLevel + f.height().to();
                // flat is set only for two-dimensional noise, the only kind that Columns caches.
                this.filters.add(new Applied(
                        Set.copyOf(f.from()),
                        f.to().toArray(new String[0]),
                        new Noise(seed, f.name(), f.octaves(), f.dimensions()),
                        f.scale(),
                        f.amount(),
                        f.biomes().isEmpty() ? null : Set.copyOf(f.biomes()),
                        lowest,
                        highest,
                        f.fade(),
                        f.onAir(),
                        f.dimensions() == 2,
                        Part.of(f.where().on()),
                        Part.of(f.where().under()),
                        Part.of(f.where().beside())));
                // Only ready filters get this far, so a filter that isn't ready never turns on air
                // handling or biome regions.
                anyOnAir |= f.onAir();
                biomed |= !f.biomes().isEmpty();
            }
            if (!grow) plain = this.filters.size(); // the unconditioned filters end here
        }
        this.plain = plain;
        this.onAir = anyOnAir;
        this.throughout = throughout;
        // biome regions are only built when a filter asks for biomes and no fixed biome is given
        this.regions = (!biomed || throughout != null) ? null : new BiomeRegions(biomes, seed);
    }

    /**
     * The filters for a surface of one fixed biome ({@code "default"} when null): biome-gated
     * filters test that biome, and no biome regions are built.
     */
    public static Filters throughout(KitFilters filters, long seed, int seaLevel, String biome) {
        // KitBiomes.NONE is never read here, because a non-null throughout stops regions from
        // being built.
        return new Filters(filters, KitBiomes.NONE, seed, seaLevel, biome == null ? "default" : biome);
    }

    /** Whether any filter applies at all. */
    public boolean any() {
        return !filters.isEmpty();
    }

    /** Whether there are any where-conditioned filters. */
    public boolean grows() {
        return plain < filters.size();
    }

    /** Whether any where-conditioned filter's height band holds {@code y}. */
    public boolean grows(int y) {
        // Only the where-conditioned filters, from plain onward, are checked.
        for (int i = plain; i < filters.size(); i++) {
            if (y >= filters.get(i).lowest() && y <= filters.get(i).highest()) return true;
        }
        return false;
    }

    /** Whether any filter that applies to air has a height band holding {@code y}. */
    public boolean onAir(int y) {
        if (!onAir) return false;
        for (var f : filters) {
            if (f.onAir() && y >= f.lowest() && y <= f.highest()) return true;
        }
        return false;
    }

    /** Names of all the kit's filters, unconditioned ones first. */
    public List<String> names() {
        return List.copyOf(names);
    }

    /**
     * The block state after the unconditioned filters, applied in order: each filter whose
     * {@code from} holds the current state and whose noise reaches past its threshold replaces it
     * with one of its {@code to} options, picked by how far the noise reaches.
     */
    public String apply(String state, int x, int y, int z) {
        return apply(state, x, y, z, null, null);
    }

    /** {@link #apply(String, int, int, int)}, using the column caches of {@code columns} when given. */
    public String apply(String state, int x, int y, int z, Columns columns) {
        return apply(state, x, y, z, columns, null);
    }

    /** Also counts each change in {@code applied}, indexed by the filter's position in {@link #names}. */
    public String apply(String state, int x, int y, int z, Columns columns, long[] applied) {
        // No Around is passed, so sides stays 0 and no Facing is ever applied here.
        return run(0, plain, state, x, y, z, null, columns, applied);
    }

    /**
     * The block state after the where-conditioned filters, reading the neighbours through
     * {@code grown}; the state unchanged when there are none.
     */
    public String grow(String state, int x, int y, int z, Around grown, Columns columns, long[] applied) {
        // Returns early when no filter is conditioned.
        if (plain == filters.size()) return state;
        return run(plain, filters.size(), state, x, y, z, grown, columns, applied);
    }

    private static int met(Applied f, Around a, int x, int y, int z) {
        // Builds a mask of the sides whose neighbour satisfied a condition, or returns -1 as soon
        // as a required condition fails.
        int sides = 0;
        if (f.on() != null) {
            // on tests the block below, and under tests the block above.
            if (!f.on().met(a.at(x, y - 1, z))) return -1;
            sides |= side(Direction.DOWN);
        }
        if (f.under() != null) {
            if (!f.under().met(a.at(x, y + 1, z))) return -1;
            sides |= side(Direction.UP);
        }
        if (f.beside() != null) {
            // beside passes when at least one of the four horizontal neighbours matches, and every
            // matching side is recorded.
            int beside = 0;
            if (f.beside().met(a.at(x, y, z - 1))) beside |= side(Direction.NORTH);
            if (f.beside().met(a.at(x, y, z + 1))) beside |= side(Direction.SOUTH);
            if (f.beside().met(a.at(x + 1, y, z))) beside |= side(Direction.EAST);
            if (f.beside().met(a.at(x - 1, y, z))) beside |= side(Direction.WEST);
            if (beside == 0) return -1;
            sides |= beside;
        }
        // Can be 0 when the filter asks no where-condition, and then no orientation is applied.
        return sides;
    }

    private String run(int from, int to, String state, int x, int y, int z, Around a, Columns columns, long[] applied) {
        // at and id are computed lazily and shared across the filters at this position. at is
        // looked up at most once because the position doesn't change, while id is read again after
        // each replacement.
        BiomeRegions.At at = null;
        String id = null;
        for (int i = from; i < to; i++) {
            var f = filters.get(i);
            // The height band is tested first, before any lookup.
            if (y < f.lowest() || y > f.highest()) continue;
            if (id == null) id = KitFilters.id(state);
            if (!f.from().contains(id)) continue;
            // a where-condition fails only when it was asked and the neighbours deny it
            int sides = (a == null) ? 0 : met(f, a, x, y, z);
            if (sides < 0) continue;
            double amount = f.amount();
            if (f.biomes() != null) {
                // With a fixed biome only membership counts, and there is no edge to fade from.
                if (throughout != null) {
                    if (!f.biomes().contains(throughout)) continue;
                } else {
                    at = (at != null) ? at : (columns != null ? columns.at(x, y, z) : regions.at(x, y, z));
                    if (!f.biomes().contains(at.biome().name())) continue;
                    // the strength fades in over the filter's fade distance from the biome's edge
                    if (f.fade() > 0) amount *= Math.clamp(at.edge() / f.fade(), 0.0, 1.0);
                }
            }
            // Also guards the division by amount below.
            if (amount <= 0.0) continue;
            // The column cache is indexed by i, the filter's position in filters.
            double noise = columns != null ? columns.level(i, f, x, y, z) : f.noise().level(x, y, z, f.scale());
            // A stronger filter lowers the threshold: amount 1 sets it to 0.
            double threshold = 1.0 - amount;
            if (noise < threshold) continue;
            // how far the noise reaches past the threshold picks one of the filter's options
            int steps = f.to().length;
            // Example: amount 0.4 gives threshold 0.6. With three options, noise 0.75 picks (0.15
            // / 0.4) * 3 = 1.125, so option 1; noise of 1.0 or more reaches 3 and is clamped to
            // the last option.
            String becomes = f.to()[Math.min(steps - 1, (int) ((noise - threshold) / amount * steps))];
            // Orientation applies only when some neighbour matched. It uses the position hash, so
            // it varies from block to block but repeatably.
            if (sides != 0 && facing != null) becomes = facing.faced(becomes, sides, pick(x, y, z));
            // Counts only real changes, at the filter's index among all names.
            if (applied != null && !becomes.equals(state)) applied[named.get(i)]++;
            state = becomes;
            // The next filter must re-read the id of the replaced state.
            id = null;
        }
        return state;
    }
}
