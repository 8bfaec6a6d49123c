/*
 * Parses and carries out the filter subcommands for one maker world, answering with text lines,
 * where a line starting with '!' is a refusal. Each run reads the world's filters through
 * MakerFilters, edits a copied list, and writes the whole list back with MakerFilters.write; every
 * refusal is returned before that write. list, says and where turn filters into readable lines,
 * block normalises typed block ids, and leftOut builds warnings for filters that are not ready.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.KitBiomes;
import com.ixvitia.minecraft.kowloon_core.model.KitFilters;
import com.ixvitia.minecraft.kowloon_core.model.Range;
import com.ixvitia.minecraft.kowloon_core.model.TileSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import org.bukkit.World;

/**
 * The {@code /km filter} commands. They only edit the filters of the maker world they were used
 * in - read it with {@link MakerFilters#read}, change the list, write it back - and the changes
 * are kept once the kit is saved.
 */
final class FilterCommands {

    static final String USAGE = "Usage: /km filter [add <name> | from <name> <blocks...> | to <name> <blocks...> "
        + "| set <name> <scale|amount|fade|height|biomes|octaves|dimensions|on|under|beside> <value> "
        + "| move <name> <place> | remove <name>]";

    /**
     * Added after a successful change, since the edit stays in the maker world until the kit is
     * saved.
     */
    static final String SAVE = " Save the kit to keep it.";

    private FilterCommands() {}

    /** Everything under {@code filter}, returned as the lines that answer it. */
    static List<String> run(World world, String tileset, List<String> args, Predicate<String> known) {
        // The filters are put in the order MakerFilters.applied returns, the same order list
        // numbers them in, so the places used by move match the numbers a maker sees.
        KitFilters filters = new KitFilters(MakerFilters.applied(MakerFilters.read(world).filters()));
        // No arguments at all means listing; the action is matched case-insensitively, but filter
        // names are matched exactly.
        String action = args.isEmpty() ? "" : args.get(0).toLowerCase(Locale.ROOT);
        if (action.isEmpty()) {
            return list(tileset, filters);
        }
        // Every action needs a name as its second word; an unknown action or an action with
        // nothing after it gets the usage text.
        if (!List.of("add", "from", "to", "set", "move", "remove").contains(action) || args.size() < 2) {
            return List.of("!" + USAGE);
        }
        String name = args.get(1);
        List<KitFilters.Filter> all = new ArrayList<>(filters.filters());
        // Search by exact name; without a break the last match wins, and -1 means there is no
        // filter of that name.
        int at = -1;
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).name().equals(name)) {
                at = i;
            }
        }
        if (action.equals("add")) {
            if (args.size() != 2) {
                return List.of("!" + USAGE);
            }
            String problem = KitFilters.nameProblem(name);
            if (problem != null) {
                return List.of("!" + problem);
            }
            if (at >= 0) {
                return List.of("!This tileset already has a filter '" + name + "'.");
            }
            // A new filter goes to the end and is written at once; its answer names the two
            // commands still needed and adds no save reminder.
            all.add(KitFilters.Filter.named(name));
            MakerFilters.write(world, new KitFilters(all));
            return List.of("Added the filter '" + name + "'. It does nothing until it has blocks to work on"
                + " (/km filter from " + name + " <blocks>) and a chain to turn them into"
                + " (/km filter to " + name + " <blocks>).");
        }
        // Every action but add needs an existing filter, and the refusal lists the names that do
        // exist.
        if (at < 0) {
            return List.of("!This tileset has no filter '" + name + "'. " + named(filters));
        }
        KitFilters.Filter filter = all.get(at);
        KitFilters.Filter changed;
        String said;
        // An IllegalArgumentException thrown in here is answered with its message; for from, to
        // and set the write comes only after the switch, so the stored filters stay as they were.
        try {
            switch (action) {
                case "from", "to" -> {
                    if (args.size() < 3) {
                        return List.of("!" + USAGE);
                    }
                    List<String> blocks = new ArrayList<>();
                    // Each typed block is normalised and checked in turn, and the first bad one
                    // refuses the whole command, so a list is never stored in part. 'to moss Stone
                    // mossy_cobblestone' gives the chain minecraft:stone,
                    // minecraft:mossy_cobblestone.
                    for (String typed : args.subList(2, args.size())) {
                        String block = block(typed);
                        String problem = action.equals("from") ? KitFilters.fromProblem(block) : KitFilters.toProblem(block);
                        if (problem != null) {
                            return List.of("!" + problem);
                        }
                        if (!known.test(block)) {
                            return List.of("!This server has no block '" + block + "'. Nothing was changed.");
                        }
                        blocks.add(block);
                    }
                    // from replaces the blocks the filter works on and to replaces its chain,
                    // which the answer reads from a patch's edge to its heart.
                    changed = action.equals("from") ? filter.withFrom(blocks) : filter.withTo(blocks);
                    said = action.equals("from")
                        ? "The filter '" + name + "' now works on " + String.join(", ", blocks) + "."
                        : "The filter '" + name + "' now turns blocks into "
                            + String.join(", then ", blocks)
                            + (blocks.size() > 1 ? ", from a patch's edge to its heart." : ".");
                }
                case "set" -> {
                    if (args.size() < 4) {
                        return List.of("!" + USAGE);
                    }
                    // Scale, fade, octaves, dimensions, amount and height read only the first word
                    // after the setting; biomes, on, under and beside take every remaining word.
                    String setting = args.get(2).toLowerCase(Locale.ROOT);
                    String value = args.get(3);
                    switch (setting) {
                        case "scale", "fade", "octaves", "dimensions" -> {
                            int number;
                            try {
                                // Only whole numbers pass here: '2.5' is refused with the
                                // setting's name and the text that was typed.
                                number = Integer.parseInt(value);
                            } catch (NumberFormatException ignored) {
                                return List.of("!A filter's " + setting + " is a whole number (got '" + value + "').");
                            }
                            changed = switch (setting) {
                                case "scale" -> filter.withScale(number);
                                case "fade" -> filter.withFade(number);
                                case "octaves" -> filter.withOctaves(number);
                                default -> filter.withDimensions(number);
                            };
                            // For dimensions the answer treats 2 as patches that are full columns
                            // and any other number as patches bounded in height too.
                            said = switch (setting) {
                                case "scale" -> "The filter '" + name + "' now has patches about " + number + " blocks across.";
                                case "fade" -> "The filter '" + name + "' now fades over " + number + " blocks toward the edge of a biome's band.";
                                case "octaves" -> "The filter '" + name + "' now has " + number + (number == 1 ? " octave." : " octaves.");
                                default -> "The filter '" + name + "' now has " + number + " dimensions: "
                                    + (number == 2
                                    ? "a patch is a column from the bottom of its heights to the top."
                                    : "a patch is bounded in height as it is across.");
                            };
                        }
                        case "amount" -> {
                            double amount;
                            try {
                                amount = Double.parseDouble(value);
                            } catch (NumberFormatException ignored) {
                                return List.of("!An amount is from 0 to 1 (got '" + value + "').");
                            }
                            changed = filter.withAmount(amount);
                            // The answer shows the amount as a rounded percentage: 0.333 gives
                            // Math.round(33.3), so 33%.
                            said = "The filter '" + name + "' now changes " + Math.round(amount * 100) + "% of the blocks it works on, at full strength.";
                        }
                        case "height" -> {
                            // 'none' in any case clears the height limit; anything else must parse
                            // as a height range, and its error is passed on after 'Height: '.
                            if (value.equalsIgnoreCase("none")) {
                                changed = filter.withHeight(null);
                                said = "The filter '" + name + "' now applies at every height.";
                            } else {
                                var parsed = Range.parse(value, Range.Kind.HEIGHT);
                                if (!parsed.ok()) {
                                    return List.of("!Height: " + parsed.error());
                                }
                                changed = filter.withHeight(parsed.range());
                                said = "The filter '" + name + "' now applies at the heights " + parsed.range().text() + ", in blocks from sea level.";
                            }
                        }
                        case "biomes" -> {
                            // 'none' alone clears the biomes so the filter applies everywhere.
                            // Otherwise every remaining word must exactly match a biome this world
                            // names, so 'none' among other words is checked as a biome name.
                            List<String> names = args.size() == 4 && value.equalsIgnoreCase("none") ? List.of() : args.subList(3, args.size());
                            var biomes = MakerBiomes.read(world);
                            for (String biome : names) {
                                if (biomes.named().stream().noneMatch(entry -> entry.name().equals(biome))) {
                                    return List.of("!This tileset has no biome '" + biome + "'. "
                                        + (biomes.any() ? "Its biomes are: " + String.join(", ", biomes.named().stream().map(KitBiomes.Biome::name).toList()) + "." : "It names no biomes yet."));
                                }
                            }
                            changed = filter.withBiomes(names);
                            said = names.isEmpty()
                                ? "The filter '" + name + "' now applies everywhere."
                                : "The filter '" + name + "' now applies in " + String.join(", ", names) + ".";
                        }
                        case "on", "under", "beside" -> {
                            List<String> blocks = new ArrayList<>();
                            // 'any' alone stores the single word any, meaning any block but air.
                            // 'none' alone skips the loop and stores an empty list, which removes
                            // this condition. Either word used with others is refused.
                            if (args.size() == 4 && value.equalsIgnoreCase("any")) {
                                blocks.add("any");
                            } else if (args.size() != 4 || !value.equalsIgnoreCase("none")) {
                                for (String typed : args.subList(3, args.size())) {
                                    if (typed.equalsIgnoreCase("any") || typed.equalsIgnoreCase("none")) {
                                        return List.of("!A filter's '" + setting + "' is blocks, or 'any' alone for any block but air,"
                                            + " or 'none' alone to remove it.");
                                    }
                                    String block = block(typed);
                                    // Each block is checked for this part by Where.partProblem and
                                    // against the server's blocks; the first failure refuses the
                                    // whole command.
                                    String problem = KitFilters.Where.partProblem(setting, List.of(block));
                                    if (problem != null) {
                                        return List.of("!" + problem);
                                    }
                                    if (!known.test(block)) {
                                        return List.of("!This server has no block '" + block + "'. Nothing was changed.");
                                    }
                                    blocks.add(block);
                                }
                            }
                            changed = filter.withWhere(filter.where().with(setting, blocks));
                            String where = switch (setting) {
                                case "on" -> "that stand on ";
                                case "under" -> "that are under ";
                                default -> "that have beside them ";
                            };
                            said = blocks.isEmpty()
                                ? "The filter '" + name + "' no longer asks what a block " + (setting.equals("on") ? "stands on."
                                : setting.equals("under") ? "is under." : "has beside it.")
                                : "The filter '" + name + "' now changes only blocks " + where
                                    + (blocks.equals(List.of("any")) ? "any block but air" : String.join(" or ", blocks)) + ".";
                            // Gaining a first condition or losing the last one moves the filter
                            // between the plain and the conditioned group, so the answer says
                            // where it is now applied.
                            if (changed.conditioned() != filter.conditioned()) {
                                said += changed.conditioned()
                                    ? " With a condition, it's applied after every filter that has none, and sees what they left around it."
                                    : " With no condition left, it's applied with the other filters that have none.";
                            }
                        }
                        default -> {
                            return List.of("!A filter's settings are scale, amount, fade, height, biomes, octaves,"
                                + " dimensions, on, under and beside (got '" + args.get(2) + "').");
                        }
                    }
                }
                case "move" -> {
                    int place;
                    try {
                        // A missing or non-numeric place becomes 0 and fails the range check. With
                        // three words the maker is shown the valid places; otherwise they get the
                        // usage text.
                        place = args.size() == 3 ? Integer.parseInt(args.get(2)) : 0;
                    } catch (NumberFormatException ignored) {
                        place = 0;
                    }
                    if (args.size() != 3 || place < 1 || place > all.size()) {
                        return List.of(args.size() == 3
                            ? "!The places are 1 to " + all.size() + " (got '" + args.get(2) + "')."
                            : "!" + USAGE);
                    }
                    // A filter only moves among the filters of its own kind: the plain ones come
                    // first, then the conditioned ones.
                    int plain = (int) all.stream().filter(each -> !each.conditioned()).count();
                    // Places are 1-based. With 5 filters of which 3 are plain, a plain filter may
                    // go to places 1 to 3 and a conditioned one to 4 or 5.
                    int first = filter.conditioned() ? plain + 1 : 1;
                    int last = filter.conditioned() ? all.size() : plain;
                    if (place < first || place > last) {
                        return List.of("!The filter '" + name + "' has "
                            + (filter.conditioned() ? "a condition, so it's applied after every filter that has none"
                            : "no condition, so it's applied before every filter that has one")
                            + ": its places are " + (first == last ? "only " + first : first + " to " + last) + " (got " + place + ").");
                    }
                    // Removing first and then inserting at place - 1 lands the filter at that
                    // place: moving a to 3 in [a, b, c] gives [b, c] and then [b, c, a].
                    all.remove(at);
                    all.add(place - 1, filter);
                    // Moving writes and answers at once, without the readiness note the other
                    // edits get.
                    MakerFilters.write(world, new KitFilters(all));
                    return List.of("The filter '" + name + "' is now applied "
                        + (place == 1 ? "first" : place == all.size() ? "last" : "in place " + place)
                        + " of " + all.size() + "." + SAVE);
                }
                default -> {
                    // The only action left here is remove, which takes nothing but the name.
                    if (args.size() != 2) {
                        return List.of("!" + USAGE);
                    }
                    all.remove(at);
                    MakerFilters.write(world, new KitFilters(all));
                    return List.of("Removed the filter '" + name + "'." + SAVE);
                }
            }
        } catch (IllegalArgumentException problem) {
            return List.of("!" + problem.getMessage());
        }
        // The changed filter keeps its index, and the whole list is written back.
        all.set(at, changed);
        MakerFilters.write(world, new KitFilters(all));
        // A filter with no from blocks is said to need them even when its chain is empty too; only
        // the first missing piece is named.
        return List.of(said + (changed.ready() ? SAVE : " It still does nothing: it needs "
            + (changed.from().isEmpty() ? "blocks to work on" : "a chain to turn them into") + "."));
    }

    /** A block as the maker wrote it: the full id, or minecraft: assumed. */
    static String block(String typed) {
        String lower = typed.toLowerCase(Locale.ROOT);
        // 'Stone' becomes minecraft:stone, and 'mod:Ore' keeps its namespace and becomes mod:ore.
        return lower.contains(":") ? lower : "minecraft:" + lower;
    }

    private static String named(KitFilters filters) {
        // Used in the unknown-name refusal so the maker sees which names exist.
        return filters.any()
            ? "Its filters are: " + String.join(", ", filters.filters().stream().map(KitFilters.Filter::name).toList()) + "."
            : "It has no filters yet.";
    }

    /** Every filter one line each, in the order they will be applied. */
    static List<String> list(String tileset, KitFilters filters) {
        if (!filters.any()) {
            return List.of("Tileset '" + tileset + "' has no filters. Add one with /km filter add <name>.");
        }
        List<String> lines = new ArrayList<>();
        // The header adds 'applied in this order' only for two or more filters; numbering starts
        // at 1, the same places that move accepts.
        lines.add("Tileset '" + tileset + "' has " + filters.filters().size()
            + (filters.filters().size() == 1 ? " filter" : " filters, applied in this order") + ":");
        int place = 1;
        for (KitFilters.Filter filter : MakerFilters.applied(filters.filters())) {
            lines.add("  " + (place++) + ". " + says(filter));
        }
        return lines;
    }

    /** One filter and all its settings, said in one line. */
    static String says(KitFilters.Filter filter) {
        // Empty blocks or chains read 'nothing yet', the fade is shown only when biomes are named,
        // and height appears only when one is set.
        return filter.name()
            + ": " + (filter.from().isEmpty() ? "nothing yet" : String.join(", ", filter.from()))
            + " to " + (filter.to().isEmpty() ? "nothing yet" : String.join(", then ", filter.to()))
            + "; scale " + filter.scale() + ", amount " + TileSettings.formatWeight(filter.amount())
            + "; " + (filter.biomes().isEmpty() ? "everywhere" : "in " + String.join(", ", filter.biomes()) + ", fading over " + filter.fade())
            + (filter.height() == null ? "" : ", at heights " + filter.height().text())
            + "; " + filter.octaves() + (filter.octaves() == 1 ? " octave" : " octaves") + " in " + filter.dimensions() + " dimensions"
            + where(filter.where())
            + (filter.ready() ? "" : " (does nothing yet)");
    }

    private static String where(KitFilters.Where where) {
        if (!where.any()) {
            return "";
        }
        List<String> parts = new ArrayList<>();
        // Parts are shown in the order of Where.PARTS, empty ones are skipped, and the single word
        // any reads 'any block'.
        for (String part : KitFilters.Where.PARTS) {
            List<String> blocks = where.part(part);
            if (!blocks.isEmpty()) {
                parts.add(part + " " + (blocks.equals(List.of("any")) ? "any block" : String.join(" or ", blocks)));
            }
        }
        return "; only " + String.join(", ", parts);
    }

    /** A warning for each filter that does nothing yet and so is left out of the kit. */
    static List<String> leftOut(KitFilters filters) {
        List<String> warnings = new ArrayList<>();
        // One warning for each filter that is not ready, in stored order, naming missing blocks
        // before a missing chain.
        for (KitFilters.Filter filter : filters.filters()) {
            if (!filter.ready()) {
                warnings.add("The filter '" + filter.name() + "' has "
                    + (filter.from().isEmpty() ? "no blocks to work on" : "no chain") + " yet, so it does nothing."
                    + " It was left out of the kit.");
            }
        }
        return warnings;
    }
}
