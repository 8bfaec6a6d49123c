/*
 * Computes everything a player could obtain from a build by repeating passes until one adds
 * nothing. Found items seed the set. Stations become usable when their block is reached or stands,
 * plus fuel when they need it. Standing blocks are broken by hand or with reached tools, and a
 * recipe at a usable station fires once every ingredient slot has a reached option. Each item
 * keeps the first Way that reached it, and after the loop, blocks needing a tool that no reached
 * item suits are listed as locked.
 */
package com.ixvitia.minecraft.kowloon_core.survival;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** The fixed point of gathering: everything the build lets a player get, and the
 * blocks standing in it. */
public final class Reach {

    /** Which way an item is gathered: found in the build, dropped by breaking a
     * block, or made by a recipe. */
    public enum Kind { FOUND, DROPPED, MADE }

    /** The way an item is reached. For {@link Kind#DROPPED} items, {@code tool} is the
     * tool that is held (null for bare hand); for {@link Kind#MADE}, {@code from}
     * is the ingredients used and {@code station} the place it is made. */
    public record Way(Kind kind, List<String> from, String tool, Game.Station station) {}

    /**
     * Insertion order follows the order items are reached; an existing entry is never replaced.
     */
    private final Map<String, Way> items = new LinkedHashMap<>();
    private final Set<String> blocks;
    /**
     * The hand station is usable from the start.
     */
    private final Set<Game.Station> stations = EnumSet.of(Game.Station.HAND);
    private final Set<String> locked = new TreeSet<>();
    /**
     * Becomes true once any reached item is fuel, and never resets.
     */
    private boolean fuel;

    private Reach(Set<String> blocks) {
        this.blocks = new TreeSet<>(blocks);
    }

    public boolean has(String item) {
        return items.containsKey(item);
    }

    public Way way(String item) {
        return items.get(item);
    }

    public Set<String> items() {
        return Collections.unmodifiableSet(items.keySet());
    }

    public boolean stands(String block) {
        return blocks.contains(block);
    }

    public Set<String> blocks() {
        return Collections.unmodifiableSet(blocks);
    }

    public Set<Game.Station> stations() {
        return Collections.unmodifiableSet(stations);
    }

    /** Whether any reached item is fuel. */
    public boolean fuel() {
        return fuel;
    }

    /** Build blocks that stand but need a better tool than anything within reach. */
    public Set<String> locked() {
        return Collections.unmodifiableSet(locked);
    }

    /** The fixed point with the build's blocks breakable. */
    public static Reach from(Game game, Set<String> blocks, Map<String, String> found) {
        return from(game, blocks, found, true);
    }

    /**
     * Grows the reached items until nothing changes: the found items, the drops of the
     * blocks (only when breakable), and the recipes at reached stations.
     */
    public static Reach from(Game game, Set<String> blocks, Map<String, String> found,
            boolean breakable) {
        Reach reach = new Reach(blocks);
        // Found items are reached first, and the source text is kept in the Way's from list.
        found.forEach((item, source) -> reach.items.put(item,
                new Way(Kind.FOUND, List.of(source), null, null)));
        List<Game.Recipe> recipes = game.recipes();
        // Holds the "block by hand" and "block by tool" pairs already broken, so each pair is
        // tried only once across all passes.
        Set<String> asked = new HashSet<>();
        boolean changed = true;
        // The loop ends after a pass that adds no station, no dropped item and no recipe result.
        while (changed) {
            changed = false;
            /* Note whether any reached item is fuel. */
            for (String item : reach.items.keySet()) {
                reach.fuel |= game.fuel(item);
            }
            /* A station is reached as an item or a block standing in the build; a
               fueled one also needs fuel. */
            for (Game.Station station : Game.Station.values()) {
                if (reach.stations.contains(station)) {
                    continue;
                }
                // A station's block counts if it has been reached as an item or stands in the
                // build, compared by bare id.
                boolean there = reach.has(station.block())
                        || reach.blocks.stream().anyMatch(name -> id(name).equals(station.block()));
                if (there && (!station.fueled() || reach.fuel)) {
                    // add returns true only for a station not yet usable, so repeated passes do
                    // not keep the loop alive.
                    changed |= reach.stations.add(station);
                }
            }
            /* Breaking each block that stands, by each tool in reach. */
            List<String> tools = reach.items.keySet().stream().filter(game::tool).toList();
            // When unbreakable, no block is broken and no drops are added.
            for (String block : breakable ? reach.blocks : Set.<String>of()) {
                if (!game.needsTool(block) && asked.add(block + " by hand")) {
                    changed |= reach.dropped(game, block, null);
                }
                for (String tool : tools) {
                    if (game.suits(block, tool) && asked.add(block + " by " + tool)) {
                        changed |= reach.dropped(game, block, tool);
                    }
                }
            }
            /* Every recipe whose place has been reached and whose ingredients are all
               gathered, including from their own crafts. */
            for (Game.Recipe recipe : recipes) {
                // A recipe whose result is already reached is skipped, so the first Way stays.
                if (reach.has(recipe.result()) || !reach.stations.contains(recipe.station())) {
                    continue;
                }
                List<String> took = new ArrayList<>();
                for (Set<String> any : recipe.ingredients()) {
                    // Each slot takes its first reached option; a slot with none ends the check
                    // for this recipe.
                    String have = any.stream().filter(reach::has).findFirst().orElse(null);
                    if (have == null) {
                        break;
                    }
                    took.add(have);
                }
                // took reaches the slot count only if no slot failed, so a recipe with no slots is
                // made at once.
                if (took.size() >= recipe.ingredients().size()) {
                    reach.items.put(recipe.result(),
                            new Way(Kind.MADE, List.copyOf(took), null, recipe.station()));
                    // A newly made item can serve later recipes in the same pass, so the recipe
                    // order decides which Way is recorded.
                    changed = true;
                }
            }
        }
        /* Blocks that need a tool no reached item suits are locked. */
        for (String block : breakable ? reach.blocks : Set.<String>of()) {
            // Checked only after the loop, against every item reached by then.
            if (game.needsTool(block)
                    && reach.items.keySet().stream()
                            .noneMatch(owned -> game.tool(owned) && game.suits(block, owned))) {
                reach.locked.add(block);
            }
        }
        return reach;
    }

    private boolean dropped(Game game, String block, String tool) {
        boolean added = false;
        for (String item : game.drops(block, tool)) {
            // Drops already reached by another way are left unchanged.
            if (!items.containsKey(item)) {
                items.put(item, new Way(Kind.DROPPED, List.of(block), tool, null));
                added = true;
            }
        }
        return added;
    }

    /** The bare block id, dropping any state. */
    static String id(String block) {
        int bracket = block.indexOf('[');
        // "minecraft:chest[facing=north]" gives "minecraft:chest"; an id with no bracket is
        // returned as it is.
        return bracket < 0 ? block : block.substring(0, bracket);
    }
}
