/*
 * Declares the questions the survival checks ask about blocks, items and recipes, and the crafting
 * stations recipes name. An implementation answers them, while item and restores have defaults
 * that treat every string as an item and every item as restoring nothing.
 */
package com.ixvitia.minecraft.kowloon_core.survival;

import java.util.List;
import java.util.Set;

/**
 * What the survival checks need to know about the game's blocks, items and recipes.
 */
public interface Game {

    /**
     * Where a recipe is made, with the block that stands for it.
     */
    enum Station {
        /**
         * HAND is tied to air, the block for crafting without a station.
         */
        HAND("minecraft:air", false),
        TABLE("minecraft:crafting_table", false),
        /**
         * Only the three furnace kinds burn fuel; the campfire does not.
         */
        FURNACE("minecraft:furnace", true),
        BLAST_FURNACE("minecraft:blast_furnace", true),
        SMOKER("minecraft:smoker", true),
        CAMPFIRE("minecraft:campfire", false),
        STONECUTTER("minecraft:stonecutter", false);

        private final String block;
        private final boolean fueled;

        Station(String block, boolean fueled) {
            this.block = block;
            this.fueled = fueled;
        }

        public String block() {
            return block;
        }

        /** Burns fuel while it works. */
        public boolean fueled() {
            return fueled;
        }
    }

    /**
     * Each recipe gives one result from a list of ingredient sets, made at one station.
     */
    record Recipe(String result, List<Set<String>> ingredients, Station station) {
    }

    /**
     * Whether the block needs a tool.
     */
    boolean needsTool(String block);

    /** Whether the tool is the right one for the block. */
    boolean suits(String block, String tool);

    /**
     * What breaking the block with this tool drops.
     */
    Set<String> drops(String block, String tool);

    boolean tool(String item);

    boolean food(String item);

    default boolean item(String item) {
        return true;
    }

    /** How much eating this one piece restores, 0 by default. */
    default int restores(String item) {
        return 0;
    }

    boolean fuel(String item);

    /** Everything a block can drop, however it is broken. */
    Set<String> loot(String block);

    List<Recipe> recipes();
}
