/*
 * Turns a variant matrix, which maps block ids to replacement ids in each column, into whole
 * state-to-state replacements for the states the tiles hold. Each column's cells are first checked
 * through a Blocks instance, and any refused cell keeps that column unexpanded and adds a message
 * to refused. In the other columns each matching state is mapped onto the replacement's default
 * state, carrying over the properties the replacement takes, and the properties it doesn't take
 * are reported as warnings. SERVER answers these questions from the running server through Bukkit
 * block data.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.BlockStates;
import com.ixvitia.minecraft.kowloon_core.model.BlockVolume;
import com.ixvitia.minecraft.kowloon_core.model.KitVariants;
import com.ixvitia.minecraft.kowloon_core.model.Tile;
import com.ixvitia.minecraft.kowloon_core.solver.ChunkTiles;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.bukkit.Bukkit;
import org.bukkit.block.TileState;

/** Expands a variant matrix into whole block states for the states the tiles hold, refusing
 *  cells that are markers, aren't blocks or hold data. */
final class KitVariantStates {

    private KitVariantStates() {}

    /** The questions the expansion asks about blocks. */
    interface Blocks {

        /** The default state of a block id. */
        String defaultState(String id);

        /** Whether the state is understood as block data. */
        boolean accepts(String state);

        /** Whether the block's state is a tile entity. */
        boolean holdsData(String id);
    }

    /** Answers from the running server. */
    static final Blocks SERVER = new Blocks() {
        @Override
        public String defaultState(String id) {
            // Bukkit.createBlockData throws IllegalArgumentException for an id it cannot parse,
            // which the callers catch.
            return Bukkit.createBlockData(id).getAsString();
        }

        @Override
        public boolean accepts(String state) {
            // Only an IllegalArgumentException from parsing counts as a refusal.
            try {
                Bukkit.createBlockData(state);
                return true;
            } catch (IllegalArgumentException unknown) {
                return false;
            }
        }

        @Override
        public boolean holdsData(String id) {
            // A block whose state is a TileState, such as a chest, holds data beyond its block
            // state.
            return Bukkit.createBlockData(id).createBlockState() instanceof TileState;
        }
    };

    record Result(KitVariants variants, List<String> refused, List<String> warnings) {}

    /** Expands each column over the states in the tiles: every state whose block has a cell
     *  is mapped to the cell block's default state with the properties it takes; properties
     *  it doesn't take are warned about. A column with a refused cell is kept as it is. */
    static Result expand(List<Tile> tiles, KitVariants matrix, Blocks blocks) {
        Set<String> states = states(tiles);
        List<String> refused = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        // Default states are cached by target id across all columns, so each target is asked for
        // only once.
        Map<String, String> defaults = new HashMap<>();
        List<KitVariants.Column> columns = new ArrayList<>();
        int number = 0;
        for (KitVariants.Column column : matrix.columns()) {
            // Columns are numbered from 1, so messages read like "Column 1: ".
            String name = "Column " + (++number) + ": ";
            boolean usable = true;
            // Cells are checked in row-id order, so the refusal messages come out sorted.
            for (Map.Entry<String, String> cell : new TreeMap<>(column.blocks()).entrySet()) {
                String problem = problem(cell.getKey(), blocks);
                if (problem != null) refused.add(name + "the row " + cell.getKey() + " " + problem + ".");
                String replacementProblem = problem(cell.getValue(), blocks);
                if (replacementProblem != null) {
                    refused.add(name + cell.getValue() + ", replacing " + cell.getKey() + ", " + replacementProblem + ".");
                }
                // Any refused cell leaves the whole column unexpanded.
                usable &= problem == null && replacementProblem == null;
            }
            if (!usable) {
                // A refused column keeps its input replacements unchanged.
                columns.add(column);
                continue;
            }
            Map<String, String> replaced = new TreeMap<>();
            Map<String, Set<String>> dropped = new TreeMap<>();
            // Only states found in the tiles are mapped, so a cell for an unused row adds nothing.
            for (String state : states) {
                String id = BlockStates.blockId(state);
                String to = column.blocks().get(id);
                if (to == null) continue;
                // Example: minecraft:oak_log[axis=y], in a column mapping oak_log to stone whose
                // default has no properties, becomes minecraft:stone, and axis goes into the
                // dropped set for "minecraft:oak_log to minecraft:stone".
                String whole = replace(state, defaults.computeIfAbsent(to, blocks::defaultState), blocks,
                        dropped.computeIfAbsent(id + " to " + to, key -> new TreeSet<>()));
                // Unchanged states are left out of the map.
                if (!whole.equals(state)) replaced.put(state, whole);
            }
            // One warning is made per id pair with a non-empty dropped set, in TreeMap key order.
            dropped.forEach((change, properties) -> {
                if (!properties.isEmpty()) warnings.add(name + change + " drops "
                        + String.join(", ", properties) + ".");
            });
            columns.add(new KitVariants.Column(column.weight(), column.blocks(), replaced));
        }
        return new Result(new KitVariants(matrix.base(), columns), List.copyOf(refused), List.copyOf(warnings));
    }

    private static String problem(String id, Blocks blocks) {
        // Markers are refused before the block questions are asked.
        if (ChunkTiles.isMarker(id)) return "is a marker";
        try {
            blocks.defaultState(id);
        } catch (IllegalArgumentException | IllegalStateException unresolvable) {
            return "isn't a block";
        }
        return blocks.holdsData(id) ? "holds data" : null;
    }

    private static Set<String> states(List<Tile> tiles) {
        // The LinkedHashSet keeps each distinct state once, in the order of first appearance.
        Set<String> states = new LinkedHashSet<>();
        for (Tile tile : tiles) {
            BlockVolume content = tile.content();
            for (int x = 0; x < content.width(); x++) {
                for (int y = 0; y < content.height(); y++) {
                    for (int z = 0; z < content.length(); z++) states.add(content.get(x, y, z));
                }
            }
        }
        return states;
    }

    /** The state's property values put onto the target's where the target takes them; the
     *  others are added to {@code dropped}. */
    private static String replace(String state, String target, Blocks blocks, Set<String> dropped) {
        Map<String, String> from = properties(state);
        Map<String, String> to = properties(target);
        String id = BlockStates.blockId(target);
        from.forEach((property, value) -> {
            // A property is copied only if the target has it and accepts that value, so a value
            // the target's property cannot hold is dropped.
            if (to.containsKey(property) && blocks.accepts(id + "[" + property + "=" + value + "]")) {
                to.put(property, value);
            } else {
                dropped.add(property);
            }
        });
        // A target without properties is returned as its bare id.
        if (to.isEmpty()) return id;
        StringBuilder out = new StringBuilder(id).append('[');
        to.forEach((property, value) -> out.append(property).append('=').append(value).append(','));
        // The trailing comma becomes the closing bracket.
        out.setCharAt(out.length() - 1, ']');
        return out.toString();
    }

    private static Map<String, String> properties(String state) {
        Map<String, String> out = new LinkedHashMap<>();
        int open = state.indexOf('[');
        if (open < 0) return out;
        // Assumes the form id[k=v,...] with ']' as the last character; properties keep their order
        // from the string.
        for (String pair : state.substring(open + 1, state.length() - 1).split(",")) {
            int equals = pair.indexOf('=');
            out.put(pair.substring(0, equals), pair.substring(equals + 1));
        }
        return out;
    }
}
