/*
 * Describes survival progress as fixed, ordered steps and checks each against what a Reach offers.
 * Each Step holds Needs, each Need offers several Wills, and a Will is met only when every item,
 * block, tool and food it asks for is found in the reach. answers walks STEPS in order, keeping
 * the first Will that meets each Need and, for a Need none meets, listing locked blocks whose id
 * is in its holds list; stopsAt then returns the first step with anything missing.
 */
package com.ixvitia.minecraft.kowloon_core.survival;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The steps of a survival playthrough: what each step needs and what would supply it.
 * Every need is something a player can be holding, or standing in front of.
 */
public final class Ladder {

    private Ladder() {}

    /**
     * items entries may list alternatives joined by |; blocks must be stood in front of; suits
     * names a block that needs a suiting tool; food asks for any food item.
     */
    public record Will(List<String> items, List<String> blocks, String suits, boolean food) {
        static Will items(String... items) {
            return new Will(List.of(items), List.of(), null, false);
        }

        static Will standing(String... blocks) {
            return new Will(List.of(), List.of(blocks), null, false);
        }

        static Will toolFor(String block) {
            return new Will(List.of(), List.of(), block, false);
        }

        /**
         * Joins two wills into one that needs everything from both; this will's suits wins when
         * both set one, and food is needed if either needs it.
         */
        Will and(Will other) {
            List<String> all = new ArrayList<>(items);
            List<String> stand = new ArrayList<>(blocks);
            all.addAll(other.items);
            stand.addAll(other.blocks);
            return new Will(all, stand, suits != null ? suits : other.suits,
                    this.food || other.food);
        }
    }

    /** One thing the step needs, and the ways it can come: any of them meets it. */
    public record Need(String says, List<Will> ways, String would, List<String> holds) {
    }

    public record Step(String key, String name, List<Need> needs) {
    }

    /**
     * Order matters: stopsAt returns the first unreached step even when a later one is reached.
     * The nether need is met by standing at a portal, or by holding obsidian plus either flint and
     * steel or a fire charge; the end's second way joins two wills, so it needs the frame to stand
     * at and an eye in hand together.
     */
    public static final List<Step> STEPS = List.of(
            new Step("alive", "Staying alive", List.of(
                    new Need("something to eat",
                            List.of(new Will(List.of(), List.of(), null, true)),
                            "A chest with food, or a tile with crops, melons, berries or "
                                    + "anything else that gives food when broken, would.",
                            List.of()))),

            new Step("wood", "Wood", List.of(
                    new Need("a first pickaxe",
                            List.of(Will.toolFor("minecraft:stone")),
                            "A tile with logs or planks, or a chest with planks and sticks or"
                                    + " a pickaxe, would.",
                            List.of()))),

            new Step("stone", "Stone tools", List.of(
                    new Need("a pickaxe that mines iron ore",
                            List.of(Will.toolFor("minecraft:iron_ore")),
                            "A tile with stone, cobblestone, blackstone or deepslate, or a"
                                    + " chest with a stone pickaxe, would.",
                            List.of("minecraft:stone", "minecraft:cobblestone",
                                    "minecraft:deepslate", "minecraft:cobbled_deepslate",
                                    "minecraft:blackstone")))),

            new Step("iron", "Iron", List.of(
                    new Need("an iron ingot",
                            List.of(Will.items("minecraft:iron_ingot")),
                            "A tile with iron ore, or a chest with raw iron or ingots, would.",
                            List.of("minecraft:iron_ore", "minecraft:deepslate_iron_ore",
                                    "minecraft:raw_iron_block")))),

            new Step("diamonds", "Diamonds", List.of(
                    new Need("a diamond",
                            List.of(Will.items("minecraft:diamond")),
                            "A tile with diamond ore, or a chest with diamonds, would.",
                            List.of("minecraft:diamond_ore", "minecraft:deepslate_diamond_ore",
                                    "minecraft:diamond_block")))),

            new Step("nether", "The Nether", List.of(
                    new Need("a lit nether portal",
                            List.of(Will.standing("minecraft:nether_portal"),
                                    Will.items("minecraft:obsidian",
                                            "minecraft:flint_and_steel"
                                                    + "|minecraft:fire_charge")),
                            "A tile with obsidian and a chest with flint and steel, or a"
                                    + " tile with a portal already lit, would.",
                            List.of("minecraft:obsidian", "minecraft:crying_obsidian")))),

            new Step("end", "The End", List.of(
                    new Need("an open end portal",
                            List.of(Will.standing("minecraft:end_portal"),
                                    Will.standing("minecraft:end_portal_frame")
                                            .and(Will.items("minecraft:ender_eye"))),
                            "A world Kowloon generates has no stronghold. A tile with an"
                                    + " end portal's frame, and eyes of ender from a chest or"
                                    + " from blaze powder and ender pearls, would.",
                            List.of())))
    );

    /** A need and what it was answered with. */
    public record Met(Need need, List<String> things, List<Reach.Way> ways) {
    }

    /** A need nothing answered, with the locked blocks that hold one of its answers. */
    public record Missing(Need need, List<String> locked) {
    }

    public record Answer(Step step, List<Met> met, List<Missing> missing) {
        public boolean reached() {
            return missing.isEmpty();
        }
    }

    private static Met met(Need need, Will will, Reach reach, Game game) {
        List<String> things = new ArrayList<>();
        List<Reach.Way> ways = new ArrayList<>();
        for (String either : will.items()) {
            String have = null;
            // Alternatives are tried in listed order and the first the reach has is kept; with a
            // fire charge but no flint and steel, the fire charge is recorded.
            for (String item : either.split("\\|")) {
                if (have == null && reach.has(item)) have = item;
            }
            // One entry with no alternative held fails the whole will.
            if (have == null) return null;
            things.add(have);
            ways.add(reach.way(have));
        }
        for (String id : will.blocks()) {
            // Blocks are matched by comparing Reach.id of each reach block with the wanted id.
            String standing = reach.blocks().stream()
                    .filter(block -> Reach.id(block).equals(id))
                    .findFirst()
                    .orElse(null);
            if (standing == null) return null;
            things.add(id);
            // A block is stood at, not obtained, so it records a null way.
            ways.add(null);
        }
        if (will.suits() != null) {
            // The first reach item that is a tool and suits the named block is taken; items that
            // suit but are not tools never count.
            String tool = reach.items().stream()
                    .filter(item -> game.tool(item)
                            && game.suits(will.suits(), item))
                    .findFirst()
                    .orElse(null);
            if (tool == null) return null;
            things.add(tool);
            ways.add(reach.way(tool));
        }
        if (will.food()) {
            String food = reach.items().stream()
                    .filter(game::food)
                    .findFirst()
                    .orElse(null);
            if (food == null) return null;
            things.add(food);
            ways.add(reach.way(food));
        }
        // List.copyOf rejects null elements, so ways, which holds null for each block, is wrapped
        // instead of copied.
        return new Met(need, List.copyOf(things), Collections.unmodifiableList(ways));
    }

    public static List<Answer> answers(Reach reach, Game game) {
        List<Answer> answers = new ArrayList<>();
        for (Step step : STEPS) {
            List<Met> met = new ArrayList<>();
            List<Missing> missing = new ArrayList<>();
            for (Need need : step.needs()) {
                Met by = null;
                // Once one way meets the need, later ways are not tried, so the first way in the
                // list decides what is recorded.
                for (Will will : need.ways()) {
                    if (by == null) by = met(need, will, reach, game);
                }
                if (by != null) {
                    met.add(by);
                } else {
                    // Only locked blocks whose id appears in the need's holds are listed, so a
                    // need with empty holds reports none.
                    missing.add(new Missing(need, reach.locked().stream()
                            .filter(block -> need.holds().contains(Reach.id(block)))
                            .toList()));
                }
            }
            // Every step gets an answer, reached or not, with its met and missing lists copied
            // into unmodifiable ones.
            answers.add(new Answer(step, List.copyOf(met), List.copyOf(missing)));
        }
        return answers;
    }

    /** The first step not reached, or null when every one is. */
    public static Step stopsAt(List<Answer> answers) {
        for (Answer answer : answers) {
            // An empty list also yields null.
            if (!answer.reached()) return answer.step();
        }
        return null;
    }
}
