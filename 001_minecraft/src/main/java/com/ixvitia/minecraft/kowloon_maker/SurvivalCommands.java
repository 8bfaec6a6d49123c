/*
 * Works a tileset's kit into a survival read-out and renders it two ways. check builds a Checked
 * record: Provisions from the kit and its fill kits, then the survival steps from those
 * provisions, then Rates, which need the reach the steps found. lines, rateLines and itemLines
 * turn a Checked into chat text. data and items turn the same record into nested maps for the
 * maker_survival tool, which resolves the world, runs the check through its host and returns both
 * forms. The text path and the data path share templates and roots, which trace where an item
 * comes from.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.Kit;
import com.ixvitia.minecraft.kowloon_core.survival.Commonness;
import com.ixvitia.minecraft.kowloon_core.survival.Game;
import com.ixvitia.minecraft.kowloon_core.survival.Ladder;
import com.ixvitia.minecraft.kowloon_core.survival.Mobs;
import com.ixvitia.minecraft.kowloon_core.survival.Provisions;
import com.ixvitia.minecraft.kowloon_core.survival.Rates;
import com.ixvitia.minecraft.kowloon_core.survival.Reach;
import com.ixvitia.minecraft.kowloon_core.survival.Stock;
import com.ixvitia.minecraft.kowloon_core.survival.Survival;
import com.ixvitia.minecraft.kowloon_core.tools.ToolKit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataType;

final class SurvivalCommands {

    /**
     * Help text for the survival subcommand. Its 'on' and 'off' forms match the flag that
     * meant(World, boolean) writes.
     */
    static final String USAGE = "Usage: /km survival [on|off], or /km survival rate <item>. With nothing "
            + "it says how far a player can get in a world of this tileset, and how much it offers them. "
            + "'off' records that the tileset isn't meant for survival, so a save says nothing of it, "
            + "and 'on' that it is. 'rate' says how many of an item a player comes across in every 100 cells.";

    /**
     * Added as the last line of lines(), after every step, rate and note.
     */
    static final String NOT_A_GUARANTEE = "This is what the kit makes possible on this server, "
            + "with its recipes and its game: not a guarantee. The rates say what a world offers, "
            + "not what a player uses.";

    /**
     * Added by rateLines only when the rates report that blocks don't count.
     */
    static final String IN_ADVENTURE = "This tileset's worlds are in adventure mode, where a player can't "
            + "break blocks, so only what containers hold is counted, in the steps and in the rates. What "
            + "an item's own tags let it break or be placed on isn't worked out.";

    /** The tag that records a tileset isn't meant for survival. */
    static final NamespacedKey NOT_MEANT = NamespacedKey.fromString("kowloonmaker:not_for_survival");

    /**
     * Only static members exist, so no instance is ever made.
     */
    private SurvivalCommands() {}

    /** Whether a tileset's worlds are meant for survival, which a tileset is until told otherwise. */
    static boolean meant(final World world) {
        // Only whether the tag is present is checked, not its byte value, so a world that never
        // had the tag reads as meant.
        return !world.getPersistentDataContainer().has(NOT_MEANT);
    }

    /** Records which a tileset's worlds are meant for. */
    static void meant(final World world, final boolean is) {
        // Both calls are idempotent: removing an absent tag or setting a present one leaves the
        // same state.
        if (is) {
            world.getPersistentDataContainer().remove(NOT_MEANT);
        } else {
            world.getPersistentDataContainer().set(NOT_MEANT, PersistentDataType.BYTE, (byte) 1);
        }
    }

    /**
     * A tileset worked out: how far a player gets in a world of it, and how much of each item a player
     * comes across in every 100 cells.
     */
    record Checked(String tileset, Survival survival, Provisions provisions, Commonness common,
                   List<Provisions.Marked> notKnown, Game game, Rates rates, int tileSize) {}

    /** Works out a kit, counting blocks where the kit lets them be broken. */
    static Checked check(
            final Kit kit,
            final Function<String, Optional<Kit>> fills,
            final Game game,
            final Collection<String> biomes,
            final Commonness common) {
        // Whether blocks count comes from the kit itself, through Provisions.breakable.
        return check(kit, fills, game, biomes, common, Provisions.breakable(kit));
    }

    /** Works out a kit, with the blocks counted or not. */
    static Checked check(
            final Kit kit,
            final Function<String, Optional<Kit>> fills,
            final Game game,
            final Collection<String> biomes,
            final Commonness common,
            final boolean breakable) {
        // The order is required: survival is worked from provisions, and the rates take
        // survival.reach(), so each step needs the one before it.
        final var provisions = Provisions.of(kit, fills);
        final var survival = provisions.survival(game, biomes, breakable);
        final var rates = Rates.of(Stock.of(kit), common, game, survival.reach(), breakable);
        // notKnown is found against the same game as the steps. The record carries the kit's cell
        // size as tileSize for the walking-time figures.
        return new Checked(kit.name(), survival, provisions, common, provisions.notKnown(game), game,
                rates, kit.cellSize());
    }

    /** Says where the shares of cells come from. */
    static String sharesSaid(final Commonness common, final String what) {
        // A preview takes precedence over a trial solve, and a trial solve over weights. data's
        // sharesFrom uses the same order.
        if (common.fromPreview()) {
            return "How common a " + what + " is comes from the last preview's cells.";
        }
        if (common.fromTrial()) {
            return "How common a " + what + " is comes from a trial solve as at the middle of a world. "
                    + "/km gen places a preview of your own.";
        }
        return "How common a " + what + " is comes from weights, which is rough: run /km gen for the "
                + "cells a preview really places.";
    }

    /** A number as a person reads it: whole from 10 up or when near whole, else to one place. */
    static String number(final double value) {
        // Small positive values would otherwise round to "0", so anything strictly between 0 and
        // 0.1 gets this phrase instead. Exactly 0 goes on to the whole-number branch.
        if (value > 0 && value < 0.1) {
            return "under 0.1";
        }
        // Example: 12.4 gives "12"; 3.96 is within 0.05 of 4, so it gives "4"; 1234.6 gives
        // "1,235", because %,d groups thousands under Locale.ROOT.
        if (value >= 10 || Math.abs(value - Math.rint(value)) < 0.05) {
            return String.format(Locale.ROOT, "%,d", Math.round(value));
        }
        // Anything else is printed to one place, for example 3.5 as "3.5".
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /** A length of time as a player reads it. */
    static String time(final double seconds) {
        // Under 90 seconds the count is in seconds, never below 1, so 0.3 seconds reads "about 1
        // seconds".
        if (seconds < 90) {
            return "about " + Math.max(1, Math.round(seconds)) + " seconds";
        }
        // From 90 to just under 5400 seconds the count is in rounded minutes, so 90 gives 2. From
        // 5400 up it is hours through number(), so 5400 gives "1.5 hours".
        if (seconds < 5400) {
            return "about " + Math.round(seconds / 60) + " minutes";
        }
        return "about " + number(seconds / 3600) + " hours";
    }

    /** A spacing as a player reads it: in every cell when that rounds to nothing, else about so many. */
    static String every(final double cells) {
        // The cut is at 1.5 cells. Example: 1.2 reads "in every cell", and 1.5 reads "about every
        // 1.5 cells".
        return cells < 1.5 ? "in every cell" : "about every " + number(cells) + " cells";
    }

    private static String quoted(final Collection<String> templates) {
        // Names the first three in the collection's own order and counts the rest. Example: five
        // templates give "'a', 'b' and 'c' and 2 more".
        final var named = templates.stream().limit(3).map(t -> "'" + t + "'").toList();
        return and(named) + (templates.size() > 3 ? " and " + (templates.size() - 3) + " more" : "");
    }

    /** What a world offers in every 100 cells: food, a portal, and what the rates leave out. */
    static List<String> rateLines(final Checked checked) {
        final var rates = checked.rates();
        // The header goes first, so the food, portal and left-out lines follow it in that order.
        final var lines = new ArrayList<>(List.of("What a world of it offers, in every 100 cells:"));

        final var food = rates.food();
        // When food.any() is false, nothing else about food is said.
        if (!food.any()) {
            lines.add("  Food: nothing to eat.");
        } else {
            // Takes up to four foods in the map's iteration order. The rest are only counted in
            // the "and N more" tail.
            final var each = food.foods().entrySet().stream().limit(4)
                    .map(e -> plain(e.getKey()) + " " + number(e.getValue())).toList();
            // Foods the server gave no hunger points for are named after the counts, since those
            // points are missing from the total.
            lines.add("  Food: " + number(food.points()) + " hunger points, with something to eat "
                    + every(food.cellsBetweenMeals()) + " (" + String.join(", ", each)
                    + (food.foods().size() > 4 ? ", and " + (food.foods().size() - 4) + " more" : "")
                    + ")."
                    + (food.unknown().isEmpty() ? ""
                    : " The server gave no points for " + and(food.unknown().stream()
                    .map(SurvivalCommands::plain).toList()) + ", so the points read low."));
        }

        // The portal figures depend on which items the survival reach found, so the reach's item
        // set is passed in.
        final var portal = rates.portal(checked.survival().reach().items());
        switch (portal.how()) {
            // STANDING: a lit portal already stands in some templates. The spacing and walking
            // time are how far apart those templates are.
            case STANDING -> lines.add("  A portal: one stands lit in "
                    + quoted(portal.templates()) + ", " + every(portal.cells()) + ", "
                    + time(portal.secondsAtAWalk(checked.tileSize())) + " apart at a walk in a straight line.");
            // GATHERED: cells measures the walk for whichever part is scarcer. If obsidian is
            // scarcer, its templates are named and the lighter's spacing is added afterwards.
            // Otherwise the lighter is the scarcer part and the obsidian's cells are added. Either
            // way, a lighter that is made rather than found gets no measure.
            case GATHERED -> lines.add("  A portal: about " + number(portal.cells())
                    + " cells of walking, " + time(portal.secondsAtAWalk(checked.tileSize()))
                    + " at a walk in a straight line, for "
                    + (portal.obsidianIsScarcer()
                    ? "its 10 obsidian (in " + quoted(portal.templates()) + ")"
                    : "something to light it") + ". "
                    + (portal.lighterMade()
                    ? "What lights it is made, not found, and isn't measured."
                    : portal.obsidianIsScarcer()
                    ? "Something to light it is " + every(portal.lighterCells()) + "." :
                    "Its obsidian takes about " + number(portal.obsidianCells()) + " cells."));
            // NONE: an infinite obsidianCells means no source of obsidian at all, and an infinite
            // lighterCells adds that nothing lights it either. A finite obsidianCells means the
            // frame can be had but nothing can light it.
            case NONE -> lines.add("  A portal: no way to one. "
                    + (Double.isInfinite(portal.obsidianCells())
                    ? "Nothing gives obsidian"
                    + (Double.isInfinite(portal.lighterCells()) ? ", or anything to light it." : ".")
                    : "Obsidian is there, about " + number(portal.obsidianCells())
                    + " cells for a frame's worth, and nothing lights it."));
        }

        final var stock = rates.stock();
        // Templates with loot tables or fill kits aren't in the rates, so they are named, and the
        // line appears only when at least one such list is non-empty.
        if (!stock.withLoot().isEmpty() || !stock.withFill().isEmpty()) {
            final var left = new ArrayList<String>();
            if (!stock.withLoot().isEmpty()) {
                left.add("what loot gives in " + quoted(stock.withLoot()));
            }
            if (!stock.withFill().isEmpty()) {
                left.add("what the fill kits hold in " + quoted(stock.withFill()));
            }
            lines.add("  These leave out " + String.join(" and ", left) + ", so they read low by that much.");
        }
        // When blocks don't count, the adventure note ends the rate lines.
        if (!rates.blocksCount()) {
            lines.add(IN_ADVENTURE);
        }
        return lines;
    }

    /** One item's rate, with the templates that hold it. */
    static List<String> itemLines(final Checked checked, final String asked) {
        // Ids without a namespace get minecraft: prefixed, and every id is lower-cased. Example:
        // "Obsidian" becomes "minecraft:obsidian".
        final var item = asked.contains(":") ? asked.toLowerCase(Locale.ROOT)
                : "minecraft:" + asked.toLowerCase(Locale.ROOT);
        // An id the server doesn't know returns a single line starting with '!', and no rates are
        // looked up.
        if (!checked.game().item(item)) {
            return List.of("!This server has no item '" + asked + "'.");
        }
        final var rates = checked.rates();
        final var holding = rates.holding(item);
        // No template holds the item. In adventure mode the reply also says blocks count for
        // nothing, since only containers are searched.
        if (holding.isEmpty()) {
            return List.of("A world of '" + checked.tileset() + "' holds no " + plain(item)
                    + (rates.blocksCount() ? "." : " in its containers, and blocks count for nothing in adventure mode."));
        }
        final var lines = new ArrayList<String>();
        // Gives the rate per 100 cells and the spacing for a single one, both from the same rates.
        lines.add(capital(plain(item)) + ": " + number(rates.per100(item)) + " in every 100 cells of a world of '"
                + checked.tileset() + "', or one " + every(rates.cellsFor(item, 1)) + ".");
        // Lists up to six templates in the holding map's order, each with its count and its own
        // share as common.said phrases it.
        holding.entrySet().stream().limit(6).forEach(t -> lines.add("  '" + t.getKey() + "' holds "
                + t.getValue() + " (" + checked.common().said(List.of(t.getKey())) + ")"));
        if (holding.size() > 6) {
            lines.add("  and " + (holding.size() - 6) + " more templates");
        }
        // Ends with where the shares came from, as rateLines' caller does for steps.
        lines.add(sharesSaid(checked.common(), "template"));
        return lines;
    }

    /** An item's id, as a player reads it. */
    static String plain(final String id) {
        // Drops any block-state suffix, then the minecraft: namespace, then turns underscores into
        // spaces. Example: "minecraft:oak_log[axis=y]" becomes "oak log", while another namespace
        // stays, as "mod:x_y" becomes "mod:x y".
        final var bare = id.contains("[") ? id.substring(0, id.indexOf('[')) : id;
        return (bare.startsWith("minecraft:") ? bare.substring("minecraft:".length()) : bare).replace('_', ' ');
    }

    private static String capital(final String text) {
        // An empty string is returned as it is, which avoids charAt(0) on nothing.
        return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    private static String and(final List<String> names) {
        // Zero names give "", one gives that name, and three give "a, b and c", with no comma
        // before "and".
        return names.size() <= 1 ? String.join("", names)
                : String.join(", ", names.subList(0, names.size() - 1)) + " and " + names.getLast();
    }

    // The templates a thing comes from; for a made thing, those of its scarcest root.
    private static Set<String> templates(final Checked checked, final String thing, final Reach.Way way) {
        // A null way means the thing stands in a tile, so the templates are the ones holding it as
        // a block.
        if (way == null) {
            return checked.provisions().holding(thing);
        }
        return switch (way.kind()) {
            // FOUND asks the provisions which templates give it. DROPPED uses the templates
            // holding the first block it drops from.
            case FOUND -> checked.provisions().templatesGiving(thing, checked.game());
            case DROPPED -> checked.provisions().holding(way.from().getFirst());
            case MADE -> {
                // A made thing is as common as the scarcest of its roots.
                final var roots = roots(checked.survival().reach(), thing, new LinkedHashSet<>());
                // Starts empty, so if no root is in any template the made thing is reported with
                // no templates.
                Set<String> scarcest = Set.of();
                double least = Double.MAX_VALUE;
                // Each root's templates come from this same method. roots only returns things that
                // aren't MADE, so the recursion goes down just one level here.
                for (final var root : roots) {
                    final var in = templates(checked, root, checked.survival().reach().way(root));
                    // Roots that no template holds are skipped rather than counted as zero share,
                    // so they never become the scarcest.
                    if (in.isEmpty()) {
                        continue;
                    }
                    final var share = checked.common().of(in);
                    // The comparison is strict, so on equal shares the earlier root in roots'
                    // order wins.
                    if (share < least) {
                        least = share;
                        scarcest = in;
                    }
                }
                yield scarcest;
            }
        };
    }

    // The materials something is made of, down to the ones that aren't made.
    private static Set<String> roots(final Reach reach, final String item, final Set<String> seen) {
        // Insertion order is kept, so roots come out in the order the recipe names its materials,
        // depth first.
        final var roots = new LinkedHashSet<String>();
        final var way = reach.way(item);
        // A thing with no way, or one that is found or dropped, is its own single root.
        if (way == null || way.kind() != Reach.Kind.MADE) {
            roots.add(item);
            return roots;
        }
        // seen is shared across the whole walk. A made item already being expanded, or already
        // expanded under a sibling, adds nothing, which stops a recipe cycle from recursing
        // forever.
        if (!seen.add(item)) {
            return roots;
        }
        // Example: planks made from a log give {log}, and a stick made from planks gives {log} as
        // well.
        for (final var from : way.from()) {
            roots.addAll(roots(reach, from, seen));
        }
        return roots;
    }

    /**
     * Builds a phrase for how one thing meets a need, followed by the templates it comes from and
     * their share.
     */
    private static String said(final Checked checked, final String thing, final Reach.Way way) {
        String how;
        if (way == null) {
            how = plain(thing) + " standing in a tile";
        } else if (way.kind() == Reach.Kind.FOUND) {
            // A FOUND source that starts with "by " is joined with a space, as in "… by killing
            // …". Any other source is a container, joined with ", in ".
            how = plain(thing) + (way.from().getFirst().startsWith("by ") ? " " : ", in ") + way.from().getFirst();
        } else if (way.kind() == Reach.Kind.DROPPED) {
            // The article depends only on the first letter of the tool's plain name. Example:
            // "iron pickaxe" takes "an", and "stone pickaxe" takes "a".
            how = plain(thing) + ", from " + plain(way.from().getFirst())
                    + (way.tool() == null ? "" : " broken with " + ("aeiou".indexOf(plain(way.tool()).charAt(0)) >= 0 ? "an " : "a ") + plain(way.tool()));
        } else {
            // A made thing is described by its roots rather than its immediate ingredients, so the
            // same roots feed this phrase and templates.
            how = plain(thing) + ", made from " + and(roots(checked.survival().reach(), thing,
                    new LinkedHashSet<>()).stream().map(SurvivalCommands::plain).toList());
        }
        final var in = templates(checked, thing, way);
        if (in.isEmpty()) {
            return how;
        }
        // Names the first three templates in the set's order. The rest are only counted, and the
        // share phrase covers the whole set.
        final var named = new ArrayList<>(in).subList(0, Math.min(3, in.size())).stream().map(t -> "'" + t + "'").toList();
        return how + " (in " + and(named) + (in.size() > 3 ? " and " + (in.size() - 3) + " more" : "") + ", "
                + checked.common().said(in) + ")";
    }

    /**
     * Assembles the full chat read-out: one line per step, then the rate lines, then the notes
     * about lava, unknown loot, missing fill kits and mobs, then the share source and the
     * disclaimer.
     */
    static List<String> lines(final Checked checked) {
        final var survival = checked.survival();
        final var lines = new ArrayList<String>(
                List.of("How far a player can get in a world of '" + checked.tileset() + "':"));
        // Only the step equal to stopsAt gets "this is where a player stops". Later unmet steps
        // just say "no".
        final var stops = survival.stopsAt();
        // answers and withMobs are read by the same index, so they must list the same steps in the
        // same order.
        for (int i = 0; i < survival.answers().size(); i++) {
            final var answer = survival.answers().get(i);
            // The withMobs answer at the same index, used only for an unmet step.
            final var counting = survival.withMobs().get(i);
            final var line = new StringBuilder("  " + answer.step().name() + ": ");
            // Within each met need, things and ways are paired by index, and each pair becomes one
            // phrase.
            if (answer.reached()) {
                final var by = new ArrayList<String>();
                for (final var met : answer.met()) {
                    for (int t = 0; t < met.things().size(); t++) {
                        by.add(said(checked, met.things().get(t), met.ways().get(t)));
                    }
                }
                line.append("yes. ").append(capital(String.join("; ", by))).append('.');
            } else {
                // Each missing need says what it is and what kind of thing would give it.
                line.append(answer.step().equals(stops) ? "no, and this is where a player stops." : "no.");
                for (final var missing : answer.missing()) {
                    line.append(" Nothing gives ").append(missing.need().says()).append(". ")
                            .append(missing.need().would());
                    // Locked blocks are present but have no suitable tool within reach. Their
                    // templates are collected in a TreeSet, so the up to three that are named come
                    // out in alphabetical order.
                    if (!missing.locked().isEmpty()) {
                        final var in = new TreeSet<String>();
                        for (final var block : missing.locked()) {
                            in.addAll(checked.provisions().holding(block));
                        }
                        // Block names are passed through distinct() after plain(), so two states
                        // of one block are named once. The singular or plural choice still counts
                        // the raw entries.
                        line.append(' ').append(capital(and(missing.locked().stream()
                                        .map(SurvivalCommands::plain).distinct().toList())))
                                .append(missing.locked().size() == 1 ? " is" : " are")
                                .append(" there")
                                .append(in.isEmpty() ? ""
                                        : ", in " + and(in.stream().limit(3).map(t -> "'" + t + "'").toList()))
                                .append(", and can't be mined: no tool that suits ")
                                .append(missing.locked().size() == 1 ? "it" : "them")
                                .append(" is reached.");
                    }
                }
                // What mobs would change, said as an estimate, and never as what the step is.
                if (counting.reached()) {
                    // Lists what the mob-counting answer meets, with the mob source added by
                    // viaMob.
                    final var by = new ArrayList<String>();
                    for (final var met : counting.met()) {
                        for (int t = 0; t < met.things().size(); t++) {
                            by.add(plain(met.things().get(t)) + viaMob(met.ways().get(t)));
                        }
                    }
                    line.append(" Counting mobs, which is an estimate, yes: ").append(String.join("; ", by)).append('.');
                }
            }
            lines.add(line.toString());
        }

        // The rate lines sit between the steps and the notes.
        lines.addAll(rateLines(checked));

        // Obsidian from lava and water isn't counted, so say so where the kit has lava and the
        // sixth step isn't reached.
        if (!checked.provisions().holding("minecraft:lava").isEmpty()
                && !survival.answers().get(5).reached()) {
            lines.add("Lava is in the kit. Obsidian made by pouring water on it isn't counted: only "
                    + "what's mined, found or crafted is.");
        }
        // One note for each marked container whose loot couldn't be read. Only items built into
        // that container are counted.
        for (final var marked : checked.notKnown()) {
            lines.add("Not known: what the " + marked.container() + " in '" + marked.template() + "' gives. "
                    + "Its mark, '" + marked.mark().name() + "', has no loot table "
                    + marked.mark().tableKey() + " on this server, and a PhatLoot's loot can't be read. "
                    + "Only the items built in it are counted.");
        }
        // Fill kits that couldn't be loaded are listed, with a reminder to save them first.
        for (final var fill : checked.provisions().missingFills()) {
            lines.add("The fill kit '" + fill + "' couldn't be found, so what it holds isn't counted. "
                    + "Save it with /km save first.");
        }
        // Lists mob drops that aren't counted in the steps, up to eight with the rest counted,
        // each with the source Survival.source gives.
        final var added = survival.added();
        if (!added.isEmpty()) {
            lines.add("Mobs, as an estimate: " + String.join(", ", added.stream().limit(8)
                    .map(d -> plain(d.item()) + " " + Survival.source(d)).toList())
                    + (added.size() > 8 ? ", and " + (added.size() - 8) + " more" : "") + ". "
                    + "Whether they spawn depends on light and room this doesn't measure, and no step "
                    + "above counts them.");
        }
        lines.add(sharesSaid(checked.common(), "thing"));
        lines.add(NOT_A_GUARANTEE);
        return lines;
    }

    /**
     * Adds the mob phrase only for a FOUND way whose source starts with "by ". Every other way,
     * and a null one, adds nothing.
     */
    private static String viaMob(final Reach.Way way) {
        if (way == null) {
            return "";
        }
        return way.kind() == Reach.Kind.FOUND && way.from().getFirst().startsWith("by ")
                ? " " + way.from().getFirst() : "";
    }

    // --- the tool --------------------------------------------------

    private static Map<String, Object> thing(final Checked checked, final String thing, final Reach.Way way) {
        // The data counterpart of said: the same template lookup and the same classification,
        // given as fields instead of a sentence.
        final var in = templates(checked, thing, way);
        // Checks run in the same order as in said, with FOUND split in two: a "by " source becomes
        // "mobs", and anything else "found".
        final var how = way == null ? "standing"
                : way.kind() == Reach.Kind.MADE ? "made"
                : way.kind() == Reach.Kind.DROPPED ? "dropped"
                : way.from().getFirst().startsWith("by ") ? "mobs" : "found";
        // For MADE, "from" lists the roots rather than the recipe's direct inputs. The share is
        // rounded to four places, so 0.123456 gives 0.1235.
        return ToolKit.map("thing", thing, "how", how,
                "from", way == null ? null : way.kind() == Reach.Kind.MADE
                        ? List.copyOf(roots(checked.survival().reach(), thing, new LinkedHashSet<>())) : way.from(),
                "tool", way == null ? null : way.tool(),
                "templates", in.isEmpty() ? null : List.copyOf(in),
                "share", in.isEmpty() ? null : (double) Math.round(checked.common().of(in) * 10_000) / 10_000);
    }

    /** The read-out as data, for the tool. */
    static Map<String, Object> data(final Checked checked, final String world, final boolean meant) {
        // Builds the same read-out as lines(), but as nested maps. Empty lists and false flags are
        // given as null rather than as empty values or false.
        final var survival = checked.survival();
        final var steps = new ArrayList<Map<String, Object>>();
        // Steps reached only by counting mobs are matched by key, so each answer can be flagged
        // with onlyByMobs.
        final var onlyByMobs = survival.onlyByMobs().stream().map(Ladder.Step::key).toList();
        for (final var answer : survival.answers()) {
            final var met = new ArrayList<Map<String, Object>>();
            final var missing = new ArrayList<Map<String, Object>>();
            for (final var m : answer.met()) {
                final var by = new ArrayList<Map<String, Object>>();
                for (int t = 0; t < m.things().size(); t++) {
                    by.add(thing(checked, m.things().get(t), m.ways().get(t)));
                }
                // Each met need keeps its things in order, with one map per thing from thing().
                met.add(ToolKit.map("need", m.need().says(), "by", by));
            }
            for (final var gap : answer.missing()) {
                // wouldGive and locked carry the same facts the text gives for a missing need.
                missing.add(ToolKit.map("need", gap.need().says(), "wouldGive", gap.need().would(),
                        "locked", gap.locked().isEmpty() ? null : gap.locked()));
            }
            steps.add(ToolKit.map("step", answer.step().key(), "name", answer.step().name(),
                    "met", answer.reached(), "needs", met.isEmpty() ? null : met,
                    "missing", missing.isEmpty() ? null : missing,
                    "onlyByMobs", onlyByMobs.contains(answer.step().key()) ? true : null));
        }
        final var notKnown = new ArrayList<Map<String, Object>>();
        final var mobs = new ArrayList<Map<String, Object>>();
        for (final var marked : checked.notKnown()) {
            notKnown.add(ToolKit.map("template", marked.template(), "container", marked.container(),
                    "loot", marked.mark().name(), "table", marked.mark().tableKey()));
        }
        for (final var drop : survival.added()) {
            mobs.add(ToolKit.map("item", drop.item(), "mob", drop.mob(), "how", drop.how().says()));
        }
        final var stops = survival.stopsAt();
        final var rates = checked.rates();
        final var food = rates.food();
        final var portal = rates.portal(survival.reach().items());
        // With nothing to eat, the whole food entry is null rather than a map of zeroes.
        final var eaten = !food.any() ? null : ToolKit.map(
                "hungerPoints", rounded(food.points()), "meals", rounded(food.meals()),
                "cellsBetweenMeals", rounded(food.cellsBetweenMeals()), "foods", rounded(food.foods()),
                "noPointsFor", food.unknown().isEmpty() ? null : List.copyOf(food.unknown()));
        // With no way to a portal, cells and secondsAtAWalk are null. Infinite obsidian or lighter
        // spacings are null too, and the lighter's is also null when it is made.
        final var none = portal.how() == Rates.Portal.How.NONE;
        final var way = ToolKit.map(
                "how", portal.how().name().toLowerCase(Locale.ROOT),
                "cells", none ? null : rounded(portal.cells()),
                "secondsAtAWalk", none ? null : Math.round(portal.secondsAtAWalk(checked.tileSize())),
                "obsidianCells", Double.isInfinite(portal.obsidianCells()) ? null : rounded(portal.obsidianCells()),
                "lighterCells", Double.isInfinite(portal.lighterCells()) || portal.lighterMade()
                        ? null : rounded(portal.lighterCells()),
                "lighterMade", portal.lighterMade() ? true : null,
                "templates", portal.templates().isEmpty() ? null : List.copyOf(portal.templates()));
        // ratesLeaveOut is null unless loot or fill-kit templates exist, and each of its two lists
        // is null when empty.
        final var leftOut = rates.stock().withLoot().isEmpty() && rates.stock().withFill().isEmpty() ? null
                : ToolKit.map("loot", rates.stock().withLoot().isEmpty() ? null : List.copyOf(rates.stock().withLoot()),
                "fills", rates.stock().withFill().isEmpty() ? null : List.copyOf(rates.stock().withFill()));
        // Gathers everything under one map. sharesFrom uses the same precedence as sharesSaid.
        return ToolKit.map("world", world, "tileset", checked.tileset(),
                "stopsAt", stops == null ? null : stops.key(), "steps", steps,
                "food", eaten, "portal", way, "ratesLeaveOut", leftOut,
                "adventure", rates.blocksCount() ? null : true,
                "tileSize", checked.tileSize(),
                "notKnown", notKnown.isEmpty() ? null : notKnown,
                "missingFillKits", checked.provisions().missingFills().isEmpty()
                        ? null : List.copyOf(checked.provisions().missingFills()),
                "mobs", mobs.isEmpty() ? null : mobs,
                "sharesFrom", checked.common().fromPreview() ? "preview" : checked.common().fromTrial() ? "trial" : "weights",
                "meantForSurvival", meant);
    }

    // Two places after the point.
    private static double rounded(final double value) {
        // Rounds to the nearest hundredth. Example: 3.14159 becomes 314.159 after scaling, which
        // rounds to 314 and gives 3.14.
        return Math.round(value * 100) / 100.0;
    }

    private static Map<String, Object> rounded(final Map<String, Double> each) {
        // A LinkedHashMap keeps the foods in the order the source map gave them.
        final Map<String, Object> out = new LinkedHashMap<>();
        each.forEach((id, count) -> out.put(id, rounded(count)));
        return out;
    }

    /** Each item's rate, by id, or null if any id isn't an item on this server. */
    static List<Map<String, Object>> items(final Checked checked, final List<String> asked) {
        // The ids are normalised the same way as in itemLines.
        final var out = new ArrayList<Map<String, Object>>();
        for (final var each : asked) {
            final var item = each.contains(":") ? each.toLowerCase(Locale.ROOT)
                    : "minecraft:" + each.toLowerCase(Locale.ROOT);
            // A single unknown id makes the whole result null, so the caller has to find which id
            // it was.
            if (!checked.game().item(item)) {
                return null;
            }
            final var rate = checked.rates().per100(item);
            final var holding = checked.rates().holding(item);
            // cellsForOne is null when the rate is zero or below, since no spacing exists then.
            // The holding map is copied as it stands.
            out.add(ToolKit.map("item", item, "per100Cells", rounded(rate),
                    "cellsForOne", rate <= 0 ? null : rounded(checked.rates().cellsFor(item, 1)),
                    "templates", holding.isEmpty() ? null : new LinkedHashMap<>(holding)));
        }
        return out;
    }

    /**
     * Registers the maker_survival tool. It takes the tileset argument it is given and an optional
     * list of item ids.
     */
    static ToolKit.Tool tool(final MakerTools.Host host, final ToolKit.Argument tileset) {
        return ToolKit.tool("maker_survival",
                "How far a player in survival can get in a world of a tileset, as /km survival "
                        + "says it: seven steps, each met or not. "
                        + "Staying alive (something to eat), wood (a first pickaxe), stone tools (a "
                        + "pickaxe that mines iron ore), iron, diamonds, the Nether and the End. A "
                        + "kit's world holds only what its tiles hold, so a kit of concrete rooms "
                        + "leaves a player unable to make a tool. "
                        + "For a step that's met, the answer gives what meets each need, how it's had "
                        + "(found in a container, dropped by a block, made by recipes, or standing in "
                        + "a tile), the templates that hold it and their share of a world's cells. "
                        + "For one that isn't, it says what's missing and a kind of thing that would "
                        + "give it, and names ore that's there and can't be mined for want of a tool. "
                        + "stopsAt is the first step not met; every step is worked out whatever the "
                        + "ones before it came to. It counts the blocks of every tile in the tile set, "
                        + "the items built in containers, what a loot mark's vanilla table gives, and "
                        + "the tiles of fill kits. What can be made, what a block drops and which "
                        + "tools suit it are asked of this server, so the answer is for this server's "
                        + "game. Mobs are counted apart, as an estimate that depends on light and room "
                        + "it doesn't measure: a step reached only with them has onlyByMobs. notKnown "
                        + "lists marked containers whose loot couldn't be read, such as a PhatLoot's. "
                        + "Shares come from the last preview where there is one, and otherwise from a "
                        + "trial solve: a small square solved as at the middle of a world, with the "
                        + "tileset's biomes and ranges. sharesFrom says which. "
                        + "With the steps come rates, for tuning how hard a world is: food gives the "
                        + "hunger points a player comes across in every 100 cells, how many things to "
                        + "eat (meals), the cells between one and the next, and each food's own count; "
                        + "portal gives how a lit nether portal is had (standing in a tile, gathered, "
                        + "or none), the cells a player walks for the scarcer of its 10 obsidian and "
                        + "something to light it, and the seconds that is at a walk in a straight line, "
                        + "which is less than it really takes. A rate is how many of a thing each "
                        + "template holds, by the template's share of cells: change a chest's contents "
                        + "and ask again to see it move. 'items' names items to give the same count "
                        + "for, each with the templates that hold it. Rates count items built in "
                        + "containers and what blocks give when broken; they leave out what loot tables "
                        + "give and what fill kits hold, and ratesLeaveOut names the templates that "
                        + "have those. Where a tileset's world settings say adventure, adventure is "
                        + "true and blocks count for nothing, in the steps and the rates: only what "
                        + "containers hold. "
                        + "This is what the kit makes possible on this server, with its recipes and "
                        + "its game: not a guarantee. The rates say what a world offers, not what a "
                        + "player uses. Templates on the workbench aren't counted.",
                List.of(tileset, ToolKit.optional(ToolKit.list("items",
                        "Items to give a rate for, by id, such as minecraft:obsidian.",
                        Map.of("type", "string")))),
                given -> {
                    // The tileset name is resolved to its authoring world. If it isn't open, the
                    // host's own reply is returned.
                    final var name = ToolKit.text(given, "tileset");
                    final var world = MakerTools.authoring(host, name);
                    if (world == null) {
                        return MakerTools.unopened(host, name);
                    }
                    // A world returned by authoring is expected to have an authored record, and
                    // orElseThrow fails if it doesn't.
                    final var authored = host.authored(world).orElseThrow();
                    // An empty tile set is refused before any check is run.
                    if (host.tileSet(world, authored).size() == 0) {
                        return ToolKit.refused("The tile set of '" + world.getName()
                                + "' has no templates, so there's nothing for a player to get. "
                                + "maker_template_move moves templates there from the workbench.");
                    }
                    final var checked = host.survival(world, authored);
                    // Copied into a mutable map so that "items" can be added to it below.
                    final Map<String, Object> data = new LinkedHashMap<>(
                            data(checked, world.getName(), meant(world)));
                    final var itemsGiven = given.get("items");
                    // A missing, non-list or empty "items" leaves the reply without rates for
                    // items.
                    if (itemsGiven instanceof List<?> named && !named.isEmpty()) {
                        final var each = items(checked, named.stream().map(String::valueOf).toList());
                        if (each == null) {
                            // items() only reports that some id failed, so the ids are checked
                            // again with the same normalisation to name the first bad one. "?" is
                            // the fallback.
                            final var bad = named.stream().map(String::valueOf).filter(id -> !checked.game()
                                    .item(id.contains(":") ? id.toLowerCase(Locale.ROOT)
                                            : "minecraft:" + id.toLowerCase(Locale.ROOT))).findFirst().orElse("?");
                            return ToolKit.refused("This server has no item '" + bad + "'.");
                        }
                        data.put("items", each);
                    }
                    // The reply carries both the text read-out and the data, both built from the
                    // same Checked record.
                    return ToolKit.done(String.join("\n", lines(checked)), data);
                });
    }
}
