/*
 * Answers the Game interface by asking the running Paper server, using one world both as the place
 * where blocks are broken and as the location for loot rolls. Parsed block data, drops per block
 * and tool, and loot contents are each computed once per key and cached in HashMaps, with failures
 * cached as empty Optionals; the recipe list is built on its first call and then kept. Drops and
 * loot are found by sampling: a block is broken BREAKS times at a scratch spot at x 0, z 0, and a
 * table is rolled ROLLS times, so a very rare result can be missed. Items are named throughout by
 * their namespaced key strings.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.survival.Game;

import io.papermc.paper.datacomponent.DataComponentTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.BlastingRecipe;
import org.bukkit.inventory.CampfireRecipe;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.SmokingRecipe;
import org.bukkit.inventory.StonecuttingRecipe;
import org.bukkit.loot.LootContext;
import org.bukkit.loot.LootTable;

/// The game's mechanics as the server knows them: what a block wants to be
/// broken with, what it yields, which items are tools, fuel and food, what a
/// loot table holds, and what every recipe takes.
final class ServerGame implements Game {
    /// How many times a block is broken to gather its drops.
    static final int BREAKS = 24;

    /// How many times a loot table is rolled to gather its items.
    static final int ROLLS = 300;

    /**
     * Its column at x 0, z 0 is borrowed for breaking blocks, and its top at that column is where
     * loot contexts are placed.
     */
    private final World world;
    /**
     * Block state string to parsed data; an empty Optional marks a string the server rejected, so
     * it isn't parsed again.
     */
    private final Map<String, Optional<BlockData>> data = new HashMap<>();
    /**
     * For a block that needs a tool, every tool shares one key, so the drops first computed for
     * that block are returned for any tool afterwards.
     */
    private final Map<String, Set<String>> dropped = new HashMap<>(); // keyed by block and how it's broken
    /**
     * Loot table name to its sampled item ids; an unknown or failing table is held as empty, which
     * loot turns into null.
     */
    private final Map<String, Optional<Set<String>>> tables = new HashMap<>();
    /**
     * Null until recipes() first runs, then the fixed list.
     */
    private List<Recipe> recipes;

    ServerGame(World world) {
        this.world = world;
    }

    /**
     * Parses an id such as 'stone' or 'minecraft:stone'. Gives null for an id that won't parse, an
     * unknown material, or a material that isn't an item.
     */
    private static Material material(String item) {
        var key = NamespacedKey.fromString(item);
        var material = key == null ? null : Material.matchMaterial(key.toString());
        return material != null && material.isItem() ? material : null;
    }

    private BlockData data(String block) {
        // Caches by the exact string, so 'oak_stairs' and 'oak_stairs[facing=east]' are parsed and
        // stored separately.
        return data.computeIfAbsent(block, key -> {
            try {
                return Optional.of(Bukkit.createBlockData(key));
            } catch (IllegalArgumentException e) {
                return Optional.empty(); // not a block state this server knows
            }
        }).orElse(null);
    }

    @Override
    public boolean needsTool(String block) {
        var state = data(block);
        // An unknown block reports false.
        return state != null && state.requiresCorrectToolForDrops();
    }

    @Override
    public boolean suits(String block, String tool) {
        var state = data(block);
        var with = material(tool);
        if (state == null || with == null) return false;
        // The held item is a fresh one-item stack with no enchantments.
        var held = new ItemStack(with);
        // A block that needs a tool is suited by its preferred one; any other
        // by a tool that breaks it faster than a hand.
        return state.requiresCorrectToolForDrops() ? state.isPreferredTool(held)
                : state.getDestroySpeed(held) > 1f;
    }

    @Override
    public Set<String> drops(String block, String tool) {
        var state = data(block);
        var with = tool == null ? null : material(tool);
        // An unknown block, or a named tool that isn't an item, yields no drops; a null tool means
        // a bare hand.
        if (state == null || (tool != null && with == null)) return Set.of();
        // A block that needs a tool yields nothing without one.
        if (state.requiresCorrectToolForDrops() && tool == null) return Set.of();
        return dropped.computeIfAbsent(block + (tool == null ? " by hand"
                : state.requiresCorrectToolForDrops() ? " by a tool that suits it" : " by " + tool), key -> {
            // With no air in the scratch column the result is an empty set, and that empty set is
            // still cached under this key.
            var stand = scratch();
            if (stand == null) return Set.of();
            var seen = new TreeSet<String>();
            // Remembers what was there so the finally block puts it back even if breaking throws.
            var was = stand.getBlockData();
            try {
                // Passing false skips physics updates, so neighbouring blocks don't react to the
                // swap.
                stand.setBlockData(state, false);
                // Drops are sampled BREAKS (24) times because they can vary from call to call; the
                // set records only which item ids appeared, not how many.
                for (int i = 0; i < BREAKS; i++) {
                    for (var drop : with == null ? stand.getDrops() : stand.getDrops(new ItemStack(with))) {
                        seen.add(drop.getType().getKey().toString());
                    }
                }
            } finally {
                stand.setBlockData(was, false);
            }
            return Set.copyOf(seen);
        });
    }

    /// The highest air block at x 0, z 0, or null if that column has none.
    private Block scratch() {
        // Scans down from the top of the height range, so the first air found is the highest one.
        for (int y = world.getMaxHeight() - 1; y >= world.getMinHeight(); y--) {
            var block = world.getBlockAt(0, y, 0);
            if (block.getType().isAir()) return block;
        }
        return null;
    }

    @Override
    public boolean tool(String item) {
        var material = material(item);
        // Any item with durability counts, which takes in damageable items such as armour as well
        // as picks and axes.
        return material != null && material.getMaxDurability() > 0;
    }

    @Override
    public boolean fuel(String item) {
        var material = material(item);
        return material != null && material.isFuel();
    }

    @Override
    public boolean food(String item) {
        var material = material(item);
        return material != null && material.isEdible();
    }

    @Override
    public boolean item(String item) {
        return material(item) != null;
    }

    @Override
    public int restores(String item) {
        var material = material(item);
        // A non-food item restores 0 before its components are looked at.
        if (material == null || !material.isEdible()) return 0;
        try {
            // Reads the FOOD data component's nutrition value; an item without that component
            // gives 0.
            var food = new ItemStack(material).getData(DataComponentTypes.FOOD);
            return food == null ? 0 : food.nutrition();
        } catch (RuntimeException | LinkageError e) {
            // The food component can't be read on this server.
            return 0;
        }
    }

    @Override
    public Set<String> loot(String table) {
        return tables.computeIfAbsent(table, name -> {
            try {
                var key = NamespacedKey.fromString(name);
                // A name that won't parse or an unknown table is cached as empty and reported as
                // null.
                LootTable lootTable = key == null ? null : Bukkit.getLootTable(key);
                if (lootTable == null) return Optional.empty();
                var seen = new TreeSet<String>();
                // Seeding with the name's hash makes each computation of a given table draw the
                // same random sequence.
                var random = new Random(name.hashCode());
                // The context holds only this location, at the top of x 0, z 0, with no looter,
                // luck or killed entity.
                var at = new Location(world, 0, world.getMaxHeight() - 1, 0);
                var context = new LootContext.Builder(at).build();
                // ROLLS (300) rolls gather which items can appear; how often and how many are not
                // kept.
                for (int i = 0; i < ROLLS; i++) {
                    for (var item : lootTable.populateLoot(random, context)) {
                        seen.add(item.getType().getKey().toString());
                    }
                }
                return Optional.of(Set.copyOf(seen));
            } catch (RuntimeException e) {
                return Optional.empty();
            }
        }).orElse(null);
    }

    @Override
    public List<Recipe> recipes() {
        // Built once from the server's recipe iterator; recipes added to the server later aren't
        // seen by this instance.
        if (recipes == null) {
            var all = new ArrayList<Recipe>();
            var iterator = Bukkit.recipeIterator();
            while (iterator.hasNext()) recipe(iterator.next()).ifPresent(all::add);
            recipes = List.copyOf(all);
        }
        return recipes;
    }

    private static Set<String> choice(RecipeChoice choice) {
        var items = new TreeSet<String>();
        // Both choice kinds reduce to item ids, so exact choices lose their stack data. Any other
        // kind gives an empty set, which makes recipe leave the recipe out.
        if (choice instanceof RecipeChoice.MaterialChoice materials) {
            for (var material : materials.getChoices()) {
                items.add(material.getKey().toString());
            }
        } else if (choice instanceof RecipeChoice.ExactChoice exact) {
            for (var stack : exact.getChoices()) {
                items.add(stack.getType().getKey().toString());
            }
        }
        return items;
    }

    /**
     * Converts one server recipe into the Game's form: the result's item id, one set of accepted
     * items per ingredient, and the station that makes it.
     */
    static Optional<Recipe> recipe(org.bukkit.inventory.Recipe recipe) {
        var takes = new ArrayList<Set<String>>();
        Station station;
        switch (recipe) {
            case ShapedRecipe shaped -> {
                var shape = shaped.getShape();
                int width = 0;
                // Width is the length of the longest row.
                for (var row : shape) width = Math.max(width, row.length());
                // A 2x2 shape fits the four slots of a player's own grid.
                station = shape.length <= 2 && width <= 2 ? Station.HAND : Station.TABLE;
                // One ingredient per key letter in the choice map, so a letter used in three slots
                // counts once; null entries are skipped.
                for (var choice : shaped.getChoiceMap().values()) {
                    if (choice != null) takes.add(choice(choice));
                }
            }
            case ShapelessRecipe shapeless -> {
                // Up to 4 ingredients fit the hand grid, so a 9-ingredient shapeless recipe needs
                // a table; each listed choice is one ingredient, so repeats count separately.
                station = shapeless.getChoiceList().size() <= 4 ? Station.HAND : Station.TABLE;
                for (var choice : shapeless.getChoiceList()) takes.add(choice(choice));
            }
            // Each cooking and cutting recipe takes a single input and names its own station.
            case FurnaceRecipe cooked -> { station = Station.FURNACE; takes.add(choice(cooked.getInputChoice())); }
            case BlastingRecipe cooked -> { station = Station.BLAST_FURNACE; takes.add(choice(cooked.getInputChoice())); }
            case SmokingRecipe cooked -> { station = Station.SMOKER; takes.add(choice(cooked.getInputChoice())); }
            case CampfireRecipe cooked -> { station = Station.CAMPFIRE; takes.add(choice(cooked.getInputChoice())); }
            case StonecuttingRecipe cut -> { station = Station.STONECUTTER; takes.add(choice(cut.getInputChoice())); }
            // Any other kind of recipe is left out.
            default -> { return Optional.empty(); }
        }
        // A recipe with no ingredients, an ingredient no item matches, or air
        // as its result is left out.
        if (takes.isEmpty() || takes.stream().anyMatch(Set::isEmpty) || recipe.getResult().getType().isAir()) {
            return Optional.empty();
        }
        // Only the result's item type is kept; its count is dropped.
        return Optional.of(new Recipe(recipe.getResult().getType().getKey().toString(), List.copyOf(takes), station));
    }

}
