/*
 * Turns a Stock of per-template contents and a Commonness share per template into expected amounts
 * per 100 cells. in counts one template's stored items, plus, when blocksCount is set, the
 * standing blocks that drop the item by hand or with a reached tool. per100 weights those counts
 * by each template's share. food, portal and cellsFor all build on per100, while of decides once
 * whether block drops count and which reached items are tools.
 */
package com.ixvitia.minecraft.kowloon_core.survival;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** How much each part of the build stands to give, per 100 cells, and what it amounts to. */
public record Rates(
        Stock stock, Commonness commonness, Game game, Set<String> tools, boolean blocksCount) {

    public static final int FRAME = 10;

    /** Rates with the build's blocks breakable. */
    public static Rates of(Stock stock, Commonness commonness, Game game, Reach reach) {
        return of(stock, commonness, game, reach, true);
    }

    /**
     * Rates counting what the blocks drop only when they are breakable and the reach is known;
     * the tools used are the ones within reach.
     */
    public static Rates of(Stock stock, Commonness commonness, Game game, Reach reach,
            boolean breakable) {
        // With no reach or no breaking, no tools are kept and blocksCount is false, so only stored
        // items count.
        if (reach == null || !breakable) {
            return new Rates(stock, commonness, game, Set.of(), false);
        }
        Set<String> tools = new TreeSet<>();
        // Only reached items that the game calls tools are kept.
        for (String item : reach.items()) {
            if (game.tool(item)) {
                tools.add(item);
            }
        }
        return new Rates(stock, commonness, game, tools, true);
    }

    /** What one tile gives of one thing: its store, and what its blocks drop. */
    public int in(String template, String item) {
        int count = stock.held(template, item);
        if (!blocksCount) {
            return count;
        }
        for (Map.Entry<String, Integer> block
                : stock.standing().getOrDefault(template, Map.of()).entrySet()) {
            if (gives(block.getKey(), item)) {
                count += block.getValue();
            }
        }
        return count;
    }

    private boolean gives(String block, String item) {
        // The bare hand counts only for blocks that need no tool; otherwise some kept tool must
        // suit the block and drop the item.
        if (!game.needsTool(block) && game.drops(block, null).contains(item)) {
            return true;
        }
        return tools.stream().anyMatch(tool ->
                game.suits(block, tool) && game.drops(block, tool).contains(item));
    }

    /** How much of one thing 100 cells give, weighted by how common each template is. */
    public double per100(String item) {
        double sum = 0;
        for (String template : stock.templates()) {
            int count = in(template, item);
            if (count > 0) {
                // A template with no share weighs 0. A count of 3 at share 0.05 adds 0.15, which
                // becomes 15 per 100 cells.
                sum += count * commonness.share().getOrDefault(template, 0.0);
            }
        }
        return sum * 100;
    }

    /** Where one thing lies, fattest first, with how much lies in each place. */
    public Map<String, Integer> holding(String item) {
        Map<String, Integer> found = new LinkedHashMap<>();
        // Sorted by count in descending order, with ties broken by name; in is recomputed for each
        // comparison.
        stock.templates().stream()
                .filter(template -> in(template, item) > 0)
                .sorted((a, b) -> in(b, item) != in(a, item)
                        ? Integer.compare(in(b, item), in(a, item))
                        : a.compareTo(b))
                .forEach(template -> found.put(template, in(template, item)));
        return found;
    }

    /** Everything the templates could give, stores and all. */
    public Set<String> items() {
        Set<String> items = new TreeSet<>();
        for (String template : stock.templates()) {
            // Uses get rather than getOrDefault, so held() and standing() must have an entry for
            // every template in templates().
            items.addAll(stock.held().get(template).keySet());
            if (!blocksCount) {
                continue;
            }
            for (String block : stock.standing().get(template).keySet()) {
                // This can include items whose weighted rate is 0; food drops those through its
                // rate check.
                if (!game.needsTool(block)) {
                    items.addAll(game.drops(block, null));
                }
                tools.stream()
                        .filter(tool -> game.suits(block, tool))
                        .forEach(tool -> items.addAll(game.drops(block, tool)));
            }
        }
        return items;
    }

    /**
     * What the build could feed: the hunger points and food items per 100 cells, each food's
     * rate, and the foods whose restored points are unknown.
     */
    public record Food(
            double points,
            double meals,
            /** How much of each food item 100 cells give, fattest first. */
            Map<String, Double> foods,
            /** Food items whose restored points are unknown. */
            Set<String> unknown) {

        public boolean any() {
            return meals > 0;
        }

        /** How many cells lie between one food item and the next. */
        public double cellsBetweenMeals() {
            // With 4 meals per 100 cells, there are 25 cells between meals.
            return meals <= 0 ? Double.POSITIVE_INFINITY : 100 / meals;
        }
    }

    public Food food() {
        Map<String, Double> each = new LinkedHashMap<>();
        Set<String> unknown = new TreeSet<>();
        double points = 0;
        double meals = 0;
        for (String item : items()) {
            // Only food items with a positive rate count. An item with unknown points still counts
            // toward meals but adds no points.
            if (!game.food(item)) {
                continue;
            }
            double rate = per100(item);
            if (rate <= 0) {
                continue;
            }
            each.put(item, rate);
            meals += rate;
            int restores = game.restores(item);
            if (restores <= 0) {
                unknown.add(item);
            } else {
                // For 2 bread per 100 cells at 5 points each, 10 points are added.
                points += rate * restores;
            }
        }
        Map<String, Double> sorted = new LinkedHashMap<>();
        // Sorted by rate in descending order, with ties broken by item name.
        each.entrySet().stream()
                .sorted((a, b) -> !a.getValue().equals(b.getValue())
                        ? Double.compare(b.getValue(), a.getValue())
                        : a.getKey().compareTo(b.getKey()))
                .forEach(entry -> sorted.put(entry.getKey(), entry.getValue()));
        return new Food(points, meals, sorted, unknown);
    }

    /** The items that light a portal. */
    public static final List<String> LIGHTERS =
            List.of("minecraft:flint_and_steel", "minecraft:fire_charge");

    /** Walking speed, blocks per second. */
    public static final double WALK = 4.317;

    /** How a nether portal can be had from the build, and how many cells it takes. */
    public record Portal(
            How how,
            /** Cells it takes to have a portal, however it is had. */
            double cells,
            /** Cells it takes to gather the obsidian for a frame. */
            double obsidianCells,
            /** Cells it takes to gather a lighter. */
            double lighterCells,
            /** True when no lighter is found but one is within reach. */
            boolean lighterMade,
            /** The templates holding a standing portal, or holding obsidian. */
            Set<String> templates) {

        public enum How {
            /** Some template already holds a nether portal. */
            STANDING,
            /** The obsidian and a lighter can both be gathered. */
            GATHERED,
            /** There is no way to build and light a portal. */
            NONE
        }

        /** Whether the obsidian takes at least as many cells as the lighter. */
        public boolean obsidianIsScarcer() {
            // Equal counts as scarcer. In the STANDING case both counts are infinite, so this is
            // true.
            return obsidianCells >= lighterCells;
        }

        /** How long walking the portal's cells takes, for tiles of this size. */
        public double secondsAtAWalk(int tileSize) {
            // With 2 cells and tiles of size 16: 32 blocks at 4.317 per second takes about 7.41
            // seconds.
            return cells * tileSize / WALK;
        }
    }

    /**
     * The way to a nether portal: one already standing in a template, or one built from
     * gathered obsidian and lit with a found or reached lighter.
     */
    public Portal portal(Set<String> reached) {
        Set<String> standing = new TreeSet<>();
        double share = 0;
        for (String template : stock.templates()) {
            if (stock.standing(template, "minecraft:nether_portal") > 0) {
                standing.add(template);
                share += commonness.share().getOrDefault(template, 0.0);
            }
        }
        // Any template holding a portal block makes the portal standing, with cells = 1/min(1,
        // share). A share of 0.25 gives 4 cells, and a share above 1 is capped at 1 cell.
        if (share > 0) {
            return new Portal(Portal.How.STANDING, 1 / Math.min(1, share),
                    Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, false, standing);
        }
        // Ten obsidian are needed for the frame.
        double obsidian = cellsFor("minecraft:obsidian", FRAME);
        double lighters = 0;
        for (String lighter : LIGHTERS) {
            lighters += per100(lighter);
        }
        /* With no lighter found, one that is within reach costs no cells. */
        boolean made = lighters <= 0 && LIGHTERS.stream().anyMatch(reached::contains);
        // A lighter found at 0.5 per 100 cells gives 200 cells; a reached lighter gives 0 cells;
        // neither gives infinity.
        double lighter = lighters > 0 ? 100 / lighters : made ? 0 : Double.POSITIVE_INFINITY;
        // Either part being unreachable means no portal can be had.
        if (Double.isInfinite(obsidian) || Double.isInfinite(lighter)) {
            return new Portal(Portal.How.NONE, Double.POSITIVE_INFINITY, obsidian, lighter, made,
                    Set.of());
        }
        // Both parts must be gathered, so the slower one sets the cells. The templates listed are
        // the ones holding obsidian.
        return new Portal(
                Portal.How.GATHERED, Math.max(obsidian, lighter), obsidian, lighter, made,
                new TreeSet<>(holding("minecraft:obsidian").keySet()));
    }

    /** The cells it takes to find this many of this thing. */
    public double cellsFor(String item, int many) {
        double rate = per100(item);
        // At 5 per 100 cells, 10 of the item take 10 × 100 / 5 = 200 cells.
        return rate <= 0 ? Double.POSITIVE_INFINITY : many * 100.0 / rate;
    }
}
