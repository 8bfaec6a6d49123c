/*
 * Picks which variant of a kit to build from a seed and applies the chosen column's state swaps.
 * choose turns the seed into a roll across the base weight and all column weights, returning 0 for
 * the base or a 1-based column number, and Column.applied rewrites a built volume with that
 * column's states map. pinned fixes the draw to one number while keeping every column, and stamp
 * gives a text of the weights and swaps.
 */
package com.ixvitia.minecraft.kowloon_core.model;

import com.ixvitia.minecraft.kowloon_core.world.Seeds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/// Weighted variants of a kit: a base weight for building it as it is, and columns that each swap some
/// block states for others.
///
/// Weights are relative; a kit with no columns builds as it is.
public record KitVariants(double base, List<Column> columns) {
    /// A column: its weight, its blocks, and the state swaps it applies to a build.
    public record Column(double weight, Map<String, String> blocks, Map<String, String> states) {
        /**
         * Written out instead of compact so the maps are copied into TreeMaps before the fields
         * are set: keys come out sorted, so stamp's text doesn't depend on the caller's map order,
         * and the stored maps can't be changed.
         */
        public Column(double weight, Map<String, String> blocks, Map<String, String> states) {
            if (weight < 0 || Double.isNaN(weight) || Double.isInfinite(weight))
                throw new IllegalArgumentException("A column's weight must be 0 or more, got " + weight);
            this.weight = weight;
            states = Collections.unmodifiableMap(new TreeMap<>(states));
            blocks = Collections.unmodifiableMap(new TreeMap<>(blocks));
            this.blocks = blocks;
            this.states = states;
        }

        /// The build with this column's swaps applied, or the build itself where nothing is swapped. A
        /// state the column has no swap for stays as it is.
        public BlockVolume applied(BlockVolume built) {
            // The copy is made only at the first swapped cell, so a build with no matching states
            // is returned as the same object without copying.
            BlockVolume out = null;
            for (int x = 0; x < built.width(); x++)
                for (int y = 0; y < built.height(); y++)
                    for (int z = 0; z < built.length(); z++) {
                        String state = built.get(x, y, z);
                        // Looked up by the whole state string, properties included; it reads from
                        // built, not out, so swaps don't chain: with A to B and B to C, an A cell
                        // becomes B.
                        String replacement = state == null ? null : states.get(state);
                        if (replacement == null) continue;
                        if (out == null) out = built.copy();
                        out.set(x, y, z, replacement);
                    }
            return out == null ? built : out;
        }
    }

    /// The base weight must be 0 or more and finite.
    public KitVariants {
        if (base < 0 || Double.isNaN(base) || Double.isInfinite(base))
            throw new IllegalArgumentException("A weight must be 0 or more, got " + base);
        columns = List.copyOf(columns);
    }

    /// A kit with no columns to draw from.
    public static final KitVariants NONE = new KitVariants(1, List.of());

    /// The salt the column is drawn under.
    private static final long CHOOSING = 33321191274016372L;

    /// Whether this kit has any columns.
    public boolean any() {
        return !columns.isEmpty();
    }

    /// A weighted draw of a column: the same seed names the same column, and the base's share returns 0.
    /// Columns are numbered from 1.
    public int choose(long seed) {
        double total = base;
        for (Column column : columns) total += column.weight();
        if (columns.isEmpty() || total <= 0) return 0;
        // The top 53 bits of the mixed seed, scaled by 2^-53, give a fraction in [0, 1), which is
        // then spread over the total weight.
        double roll = (Seeds.mix(seed, CHOOSING) >>> 11) * 0x1.0p-53 * total;
        // Example: base 1 and columns weighing 1 and 2 give a total of 4; a roll of 2.5 drops to
        // 1.5, passes column 1 with 0.5 left, and ends in column 2 at -1.5, so 2 is returned.
        roll -= base;
        if (roll < 0) return 0;
        int chosen = 0;
        for (int i = 0; i < columns.size(); i++) {
            double weight = columns.get(i).weight();
            if (weight <= 0) continue; // a weightless column is never drawn
            chosen = i + 1;
            roll -= weight;
            if (roll < 0) return chosen;
        }
        return chosen; // rounding left some roll over; the last weighted column takes it
    }

    /// The kit narrowed to one column at full weight, or to the base alone for 0.
    public KitVariants pinned(int number) {
        if (number < 0 || number > columns.size())
            throw new IllegalArgumentException("No column " + number + " of " + columns.size());
        List<Column> only = new ArrayList<>();
        for (int i = 0; i < columns.size(); i++) {
            Column column = columns.get(i);
            // Every column is kept so numbers stay the same, but only the pinned one has weight;
            // with base 0 and a total of 1, choose then always returns number, and for 0 the base
            // of 1 takes the whole roll.
            only.add(new Column(i + 1 == number ? 1 : 0, column.blocks(), column.states()));
        }
        return new KitVariants(number == 0 ? 1 : 0, only);
    }

    /// A text of the weights and swaps, which changes whenever they do.
    public String stamp() {
        StringBuilder out = new StringBuilder("base=").append(base);
        for (Column column : columns)
            out.append(";weight=").append(column.weight()).append(",states=").append(column.states());
        return out.toString();
    }
}
