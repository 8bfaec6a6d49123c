/*
 * Turns placement counts or template weights into each template's share of cells, and turns a
 * share into a phrase. ofTrial solves the kit in memory and hands its counts to ofPreview;
 * ofWeights estimates from weights when nothing has been solved. of and said then read the stored
 * shares, and the two flags pick the wording for a zero share.
 */
package com.ixvitia.minecraft.kowloon_core.survival;

import com.ixvitia.minecraft.kowloon_core.model.Kit;
import com.ixvitia.minecraft.kowloon_core.model.Tile;
import com.ixvitia.minecraft.kowloon_core.solver.CompiledKit;
import com.ixvitia.minecraft.kowloon_core.world.BorderStore;
import com.ixvitia.minecraft.kowloon_core.world.TileBlock;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;

/**
 * How common each template came out, as a share of cells, and how to put that in words.
 */
public record Commonness(Map<String, Double> share, boolean fromPreview, boolean fromTrial) {

    /** Seeds the trial solve counts over. */
    public static final int TRIAL_SEEDS = 2;
    /** Width handed to {@link TileBlock#regions} for the trial solve. */
    public static final int TRIAL_WIDTH = 12;
    /**
     * The trial spans heights from TRIAL_BOTTOM to TRIAL_TOP inclusive, 384 layers of blocks.
     */
    public static final int TRIAL_BOTTOM = -64;
    public static final int TRIAL_TOP = 319;

    public Commonness(Map<String, Double> share, boolean fromPreview) {
        this(share, fromPreview, false);
    }

    /**
     * Solves the kit in memory over a few seeds and counts what it placed.
     */
    public static Commonness ofTrial(Kit kit) {
        CompiledKit compiled = new CompiledKit(kit);
        int size = kit.cellSize();
        int perRegion = TileBlock.perRegion(size);
        int regions = TileBlock.regions(size, TRIAL_WIDTH);
        // Whole cell layers that fit the span: with a cell size of 8, 384 / 8 gives 48; any
        // remainder is dropped.
        int layers = (TRIAL_TOP - TRIAL_BOTTOM + 1) / size;
        Map<String, Integer> placed = new LinkedHashMap<>();
        int cells = 0;

        for (long seed = 0; seed < TRIAL_SEEDS; seed++) {
            BorderStore store = BorderStore.inMemory(layers, perRegion);
            TileBlock.solve(compiled, seed, TRIAL_BOTTOM, TRIAL_TOP, regions, store);

            for (int[] region : TileBlock.order(regions)) {
                for (int x = 0; x < perRegion; x++) {
                    for (int z = 0; z < perRegion; z++) {
                        for (int tile : store.column(region[0] * perRegion + x,
                                                     region[1] * perRegion + z)) {
                            // Every entry of a column counts as a cell, but only non-negative tile
                            // indices are credited, so the rest still lower every share.
                            cells++;
                            if (tile >= 0) {
                                // Counts are keyed by tile name and summed over both seeds.
                                placed.merge(kit.tiles().get(tile).name(), 1, Integer::sum);
                            }
                        }
                    }
                }
            }
        }

        Commonness counted = ofPreview(placed, cells);
        // ofPreview marks its result as a preview, so the shares are rewrapped with the trial flag
        // instead.
        return new Commonness(counted.share(), false, true);
    }

    /** Counted straight from a finished preview's placements. */
    public static Commonness ofPreview(Map<String, Integer> placed, int cells) {
        Map<String, Double> share = new LinkedHashMap<>();
        placed.forEach((template, count) ->
                share.put(template, cells <= 0 ? 0 : (double) count / cells));
        return new Commonness(share, true);
    }

    /**
     * Each template's share of the kit's total weight, for when nothing has been solved.
     */
    public static Commonness ofWeights(Kit kit) {
        Map<String, Double> weight = new LinkedHashMap<>();
        double all = 0;
        for (Tile tile : kit.tiles()) {
            // Only each tile's main weight is summed here, grouped by name; its other weights are
            // ignored.
            weight.merge(tile.name(), tile.weight(), Double::sum);
            all += tile.weight();
        }
        double total = all;
        Map<String, Double> share = new LinkedHashMap<>();
        weight.forEach((template, weightSum) ->
                share.put(template, total <= 0 ? 0 : weightSum / total));
        return new Commonness(share, false);
    }

    /** Summed share of these templates, capped at one. */
    public double of(Collection<String> templates) {
        double sum = 0;
        // Duplicate names are dropped first so a template listed twice is counted once; names with
        // no share add 0.
        for (String template : new LinkedHashSet<>(templates)) {
            sum += share.getOrDefault(template, 0.0);
        }
        return Math.min(1.0, sum);
    }

    public String said(Collection<String> templates) {
        double share = of(templates);

        // A zero share is worded by where the shares came from, checking the preview flag before
        // the trial flag.
        if (share <= 0)
            return fromPreview ? "in no cell of the last preview"
                                : fromTrial ? "in no cell of a trial solve at the middle"
                                             : "only as a last resort, where nothing else fits";

        if (share >= 0.75)
            return "most cells";

        // Shares just under the cut above would otherwise round to "1 cell in 1".
        long in = Math.max(2, Math.round(1.0 / share));
        // The count is 1 / share rounded: a share of 0.004 gives 250, and 0.0001 gives 10000,
        // printed as 10,000 under Locale.ROOT grouping.
        return "about 1 cell in " + String.format(Locale.ROOT, "%,d", in);
    }
}
