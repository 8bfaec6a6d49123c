/*
 * Walks chains of matching painted connectors between neighbouring cells of a solved preview and
 * turns them into tool replies. follow is the walker: it keeps the cells in visiting order plus a
 * map from packed cell key to that order, so a revisit is caught, and at each step it checks the
 * neighbour's facing patch before choosing the single side to leave by. followed checks a request,
 * runs follow letting any painted side carry on, and renders the Outcome as text and data. closed
 * scans every cell for one patch, following from each cell no earlier run covered and counting
 * runs that come back to their start; closedSaid renders that count, and patch parses the patch
 * argument these tools take.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.Connector;
import com.ixvitia.minecraft.kowloon_core.model.Direction;
import com.ixvitia.minecraft.kowloon_core.solver.CompiledKit;
import com.ixvitia.minecraft.kowloon_core.tools.ToolKit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Follows runs of painted patches through a solved preview.
 *
 * A run starts at a side of a cell and goes on into the neighbor that side
 * faces, as long as the neighbor shows the same painted patch back. Glass and
 * bedrock are not painted, so a run never goes through them. It stops when it
 * returns to a cell it has been through, leaves the preview, reaches an empty
 * cell, meets a side that doesn't match, has no way or more than one way on, or
 * goes past {@link #RUN_LIMIT} cells.
 */
@SuppressWarnings("squid:S109")
final class PreviewRuns {

    /** Cells followed before a run stops. */
    static final int RUN_LIMIT = 200;
    /** Start cells followed before a search for loops stops. */
    static final int SEARCH_LIMIT = 2000;
    /** Loops listed from a search. */
    static final int LISTED = 12;

    private PreviewRuns() {}

    /**
     * Why a run stopped: CLOSED met a cell already in the run, ARRIVED found no onward painted
     * side, BRANCHED found several, LEFT stepped outside, EMPTY reached an unfilled cell, UNMET
     * met a non-matching facing patch, LIMIT reached RUN_LIMIT.
     */
    enum Outcome {
        CLOSED,
        ARRIVED,
        BRANCHED,
        LEFT,
        EMPTY,
        UNMET,
        LIMIT
    }

    /**
     * cells starts with the start cell; out is the side the last cell was being left by, null for
     * ARRIVED and BRANCHED; ways is filled only for BRANCHED; returned is the index in cells of
     * the revisited cell for CLOSED, otherwise -1.
     */
    record Run(List<int[]> cells, Outcome outcome, Direction out,
            List<Direction> ways, int returned) {}

    /**
     * Each layer is across by across cells and there are layers() layers, so every coordinate is
     * bounded below by zero and above by its size.
     */
    private static boolean inside(PreviewLayout layout, int x, int layer, int z) {
        return x >= 0 && z >= 0 && layer >= 0 && x < layout.across()
                && z < layout.across() && layer < layout.layers();
    }

    /**
     * Bedrock is recognised by its block list, not by identity, so any connector with the same
     * blocks counts as unpainted.
     */
    private static boolean painted(Connector patch) {
        return !patch.isWildcard()
                && !patch.blocks().equals(Connector.BEDROCK.blocks());
    }

    /** Follow from a side of a cell, going on only through sides {@code through} accepts. */
    static Run follow(PreviewLayout layout, int x, int layer, int z, Direction side,
            Predicate<Connector> through) {
        CompiledKit kit = layout.solved().kit();
        List<int[]> cells = new ArrayList<>();
        // Maps a packed cell key to that cell's index in cells, which becomes returned when the
        // run comes back.
        Map<Long, Integer> at = new LinkedHashMap<>();
        cells.add(new int[]{ x, layer, z });
        at.put(key(layout, x, layer, z), 0);
        Direction out = side;
        while (true) {
            // Always the cell added last, so each pass steps one cell further from it by out.
            int[] here = cells.getLast();
            Connector shows = kit.tile(layout.tile(here[0], here[1], here[2])).connector(out);
            int nx = here[0] + out.offset().x();
            int ny = here[1] + out.offset().y();
            int nz = here[2] + out.offset().z();
            // Bounds and emptiness are checked first, so the neighbour's tile is read only when it
            // exists and is filled.
            if (!inside(layout, nx, ny, nz)) {
                return new Run(cells, Outcome.LEFT, out, List.of(), -1);
            }
            if (layout.tile(nx, ny, nz) == PreviewLayout.EMPTY) {
                return new Run(cells, Outcome.EMPTY, out, List.of(), -1);
            }
            Connector faces = kit.tile(layout.tile(nx, ny, nz)).connector(out.opposite());
            // Block lists must be equal on the two touching sides, and a neighbour showing glass
            // or bedrock there ends the run.
            if (!painted(faces) || !faces.blocks().equals(shows.blocks())) {
                return new Run(cells, Outcome.UNMET, out, List.of(), -1);
            }
            // Revisits are checked before the limit, so a run whose next cell is already in the
            // list is reported CLOSED even when cells already holds RUN_LIMIT entries.
            Integer been = at.get(key(layout, nx, ny, nz));
            if (been != null) {
                return new Run(cells, Outcome.CLOSED, out, List.of(), been);
            }
            // cells never grows past RUN_LIMIT: at 200 held cells the next unvisited neighbour is
            // not added.
            if (cells.size() >= RUN_LIMIT) {
                return new Run(cells, Outcome.LIMIT, out, List.of(), -1);
            }
            cells.add(new int[]{ nx, ny, nz });
            at.put(key(layout, nx, ny, nz), cells.size() - 1);
            // The side facing back toward the cell just left is skipped, so the way in is never
            // counted as a way on; through filters the rest.
            List<Direction> ways = new ArrayList<>();
            for (Direction way : Direction.values()) {
                Connector patch = kit.tile(layout.tile(nx, ny, nz)).connector(way);
                if (way != out.opposite() && painted(patch) && through.test(patch)) {
                    ways.add(way);
                }
            }
            if (ways.isEmpty()) {
                return new Run(cells, Outcome.ARRIVED, null, List.of(), -1);
            }
            if (ways.size() > 1) {
                return new Run(cells, Outcome.BRANCHED, null, ways, -1);
            }
            // Exactly one way remains, so the walk carries on through that side of the new cell.
            out = ways.getFirst();
        }
    }

    /**
     * Packs a cell as layer, then z, then x; with across 10, cell x 3, layer 2, z 4 gives
     * (2*10+4)*10+3 = 243, unique while coordinates are inside.
     */
    private static long key(PreviewLayout layout, int x, int layer, int z) {
        return ((long) layer * layout.across() + z) * layout.across() + x;
    }

    /** Runs through nothing but a patch that wind back in on themselves. */
    record Closed(int count, List<int[]> cells, List<Integer> lengths,
            int searched, boolean capped) {}

    /**
     * Scans cells in layer, z, x order and starts a run from each filled cell not yet covered that
     * shows the patch on some side, marking every cell the run went through as done so no later
     * start repeats it. Only runs ending CLOSED with returned 0, back at their own start, are
     * counted; the first LISTED of these keep their start cell and length.
     */
    static Closed closed(PreviewLayout layout, Connector patch) {
        CompiledKit kit = layout.solved().kit();
        Set<Long> done = new HashSet<>();
        List<int[]> cells = new ArrayList<>();
        List<Integer> lengths = new ArrayList<>();
        int count = 0;
        int searched = 0;
        // Compares block lists only, so the same test picks the start side and, through follow,
        // each onward side.
        Predicate<Connector> same = other -> other.blocks().equals(patch.blocks());
        for (int layer = 0; layer < layout.layers(); layer++) {
            for (int z = 0; z < layout.across(); z++) {
                for (int x = 0; x < layout.across(); x++) {
                    int tile = layout.tile(x, layer, z);
                    if (tile == PreviewLayout.EMPTY || done.contains(key(layout, x, layer, z))) {
                        continue;
                    }
                    Direction first = null;
                    // The first side in Direction.values() order that shows the patch becomes the
                    // start side, and later matches are ignored.
                    for (Direction side : Direction.values()) {
                        if (first == null && same.test(kit.tile(tile).connector(side))) {
                            first = side;
                        }
                    }
                    if (first == null) {
                        continue;
                    }
                    // The cap is checked only after another start is found, so capped true means
                    // at least one start cell was left unfollowed.
                    if (searched >= SEARCH_LIMIT) {
                        return new Closed(count, cells, lengths, searched, true);
                    }
                    searched++;
                    Run run = follow(layout, x, layer, z, first, same);
                    for (int[] cell : run.cells()) {
                        done.add(key(layout, cell[0], cell[1], cell[2]));
                    }
                    // A run that comes back to a later cell of its own path, returned above 0, is
                    // a tail into a loop and is not counted.
                    if (run.outcome() == Outcome.CLOSED && run.returned() == 0) {
                        count++;
                        // count keeps rising past LISTED; only the listed cells and lengths stop.
                        if (cells.size() < LISTED) {
                            cells.add(run.cells().getFirst());
                            lengths.add(run.cells().size());
                        }
                    }
                }
            }
        }
        return new Closed(count, cells, lengths, searched, false);
    }

    /**
     * One cell as data, with the template name and turns the layout gives for it.
     */
    private static Map<String, Object> cell(PreviewLayout layout, int[] at) {
        return ToolKit.map("x", at[0], "layer", at[1], "z", at[2],
                "template", layout.name(at[0], at[1], at[2]),
                "turns", layout.turn(at[0], at[1], at[2]));
    }

    /** Describes the run from a side of a cell, in text and as data. */
    static Map<String, Object> followed(String world, PreviewLayout layout, Map<String, Object> preview,
            int x, int layer, int z, String sideName) {
        // Requests are checked in order: a solved kit must be kept, the cell must be inside, the
        // side must be named and the cell filled, each failure giving a refusal in place of a run.
        if (layout.solved() == null) {
            return ToolKit.refused("This preview kept nothing of the kit it was solved from, so it can't "
                    + "be explained. Build another with maker_preview.");
        }
        if (!inside(layout, x, layer, z)) {
            return ToolKit.refused("The preview is " + layout.across() + " x " + layout.across()
                    + " cells and " + layout.layers() + " layers: x and z run 0 to "
                    + (layout.across() - 1) + " and layer 0 to " + (layout.layers() - 1)
                    + ", and " + x + ", " + layer + ", " + z + " is outside it.");
        }
        if (sideName == null || !BuildTools.SIDES.contains(sideName.toLowerCase(Locale.ROOT))) {
            return ToolKit.refused("Say which side to follow from: " + String.join(", ", BuildTools.SIDES) + ".");
        }
        // Case is ignored: the name is checked in lower case against BuildTools.SIDES and then
        // looked up in upper case as a Direction constant.
        Direction side = Direction.valueOf(sideName.toUpperCase(Locale.ROOT));
        if (layout.tile(x, layer, z) == PreviewLayout.EMPTY) {
            return ToolKit.refused("Cell " + x + ", " + layer + ", " + z + " is empty: nothing could fill it, "
                    + "so no run starts there.");
        }
        CompiledKit kit = layout.solved().kit();
        Connector starts = kit.tile(layout.tile(x, layer, z)).connector(side);
        String from = "'" + layout.name(x, layer, z) + "' at " + x + ", " + layer + ", " + z;
        // follow checks only the neighbour's facing patch, so the start side's own patch is
        // checked here.
        if (!painted(starts)) {
            return ToolKit.refused("The " + side.key() + " side of " + from + " shows "
                    + PreviewExplain.said(starts) + ", and a run goes through painted patches: glass "
                    + "fits anything, so it joins nothing. Its painted sides are: "
                    + painted(kit, layout.tile(x, layer, z)) + ".");
        }
        // Every painted side may carry on, so the run can move onto a different painted patch at
        // another side of a cell.
        Run run = follow(layout, x, layer, z, side, patch -> true);
        int[] last = run.cells().getLast();
        String lastSaid = "'" + layout.name(last[0], last[1], last[2]) + "' at "
                + last[0] + ", " + last[1] + ", " + last[2];
        String ending = switch (run.outcome()) {
            // When returned is above 0 the run is a tail into a loop: with five cells and returned
            // 2 it meets the 3rd cell again, and the loop is 5 - 2 = 3 cells.
            case CLOSED -> run.returned() == 0
                    ? "It returns to its first cell after " + run.cells().size()
                            + (run.cells().size() == 1 ? " cell" : " cells")
                            + ": the run is a closed loop."
                    : "It returns to the cell at " + cellSaid(run.cells().get(run.returned()))
                            + ", the " + ordinal(run.returned() + 1) + " of the run, having gone through "
                            + run.cells().size() + ": it runs into a loop of "
                            + (run.cells().size() - run.returned()) + " cells.";
            case ARRIVED -> "It ends at " + lastSaid
                    + ", whose other sides are glass or bedrock: nothing leads on from it.";
            case BRANCHED -> "It branches at " + lastSaid + ", which has "
                    + run.ways().size() + " other painted sides: "
                    + String.join(", ", run.ways().stream().map(Direction::key).toList())
                    + ". Follow from there by each to go on.";
            case LEFT -> "It leaves the preview by the " + run.out().key() + " side of " + lastSaid + ".";
            case EMPTY -> "It ends at the " + run.out().key() + " side of " + lastSaid
                    + ", where the next cell is one nothing could fill.";
            // UNMET is only reached after the neighbour was found inside and filled, so faced can
            // read its tile.
            case UNMET -> "It ends at the " + run.out().key() + " side of " + lastSaid
                    + ", which shows "
                    + PreviewExplain.said(kit.tile(layout.tile(last[0], last[1], last[2])).connector(run.out()))
                    + " to a neighbor showing " + faced(layout, kit, last, run.out()) + ": nothing there joins it.";
            // At LIMIT, out is the side leading to the neighbour that would have been added next,
            // so following again from there carries on.
            case LIMIT -> "It was still going after " + RUN_LIMIT + " cells, where following "
                    + "stops. Follow again from " + lastSaid + " by its " + run.out().key() + " side.";
        };
        StringBuilder text = new StringBuilder("The run from the ").append(side.key())
                .append(" side of ").append(from).append(" in the preview in '")
                .append(world).append("', through ").append(PreviewExplain.said(starts))
                .append(": ").append(run.cells().size())
                .append(run.cells().size() == 1 ? " cell. " : " cells. ").append(ending)
                .append("\nEach cell in order (x, layer, z, template, turns):");
        List<Map<String, Object>> cells = new ArrayList<>();
        for (int[] at : run.cells()) {
            cells.add(cell(layout, at));
            text.append("\n  ").append(at[0]).append(", ").append(at[1]).append(", ").append(at[2])
                    .append(", ").append(layout.name(at[0], at[1], at[2]))
                    .append(", turned ").append(layout.turn(at[0], at[1], at[2]));
        }
        text.append("\nA run goes through sides that aren't glass, where the patch faces the same patch. "
                + "That reads glass as \"no connection\", which is a convention of kits and not something "
                + "the generator knows.");
        // out, ways and returnsTo are null where the outcome has none of them.
        return ToolKit.done(text.toString(), ToolKit.map("preview", preview,
                "from", ToolKit.map("x", x, "layer", layer, "z", z, "side", side.key()),
                "patch", starts.blocks(),
                "outcome", run.outcome().name().toLowerCase(Locale.ROOT),
                "length", run.cells().size(), "cells", cells,
                "out", run.out() == null ? null : run.out().key(),
                "ways", run.ways().isEmpty() ? null
                        : run.ways().stream().map(Direction::key).toList(),
                "returnsTo", run.outcome() == Outcome.CLOSED ? run.returned() : null));
    }

    /**
     * Lists the sides of a tile whose patch is painted, each with its patch, or "none".
     */
    private static String painted(CompiledKit kit, int tile) {
        List<String> sides = new ArrayList<>();
        for (Direction side : Direction.values()) {
            if (painted(kit.tile(tile).connector(side))) {
                sides.add(side.key() + " (" + PreviewExplain.said(kit.tile(tile).connector(side)) + ")");
            }
        }
        return sides.isEmpty() ? "none" : String.join(", ", sides);
    }

    /**
     * Reads the patch the neighbour beyond side out shows back toward the given cell.
     */
    private static String faced(PreviewLayout layout, CompiledKit kit, int[] at, Direction out) {
        return PreviewExplain.said(kit.tile(layout.tile(
                at[0] + out.offset().x(), at[1] + out.offset().y(),
                at[2] + out.offset().z())).connector(out.opposite()));
    }

    private static String cellSaid(int[] at) {
        return at[0] + ", " + at[1] + ", " + at[2];
    }

    /**
     * Gives 11 to 13 in each hundred "th", then goes by the last digit: 1 gives 1st, 22 gives
     * 22nd, 112 gives 112th, 23 gives 23rd.
     */
    private static String ordinal(int n) {
        return n + (n % 100 >= 11 && n % 100 <= 13 ? "th"
                : n % 10 == 1 ? "st" : n % 10 == 2 ? "nd" : n % 10 == 3 ? "rd" : "th");
    }

    /** A patch given as one block, or as a list of four; names without a namespace get minecraft's. */
    static Connector patch(Object given) {
        // A name without a colon gets the minecraft namespace: "stone" becomes "minecraft:stone".
        if (given instanceof String block && !block.isBlank()) {
            return Connector.uniform(block.contains(":") ? block : "minecraft:" + block);
        }
        // A list is accepted only with exactly four entries, all strings, each given the namespace
        // the same way.
        if (given instanceof List<?> blocks && blocks.size() == 4
                && blocks.stream().allMatch(String.class::isInstance)) {
            return new Connector(blocks.stream().map(name -> ((String) name).contains(":")
                            ? (String) name : "minecraft:" + name).toList());
        }
        // Any other value, including a blank string, gives null.
        return null;
    }

    /** Appends the loops of a patch to the text and returns them as data. */
    static Map<String, Object> closedSaid(PreviewLayout layout, Connector patch, StringBuilder text) {
        // Each listed loop becomes a cell map with its loop length added under "length".
        Closed closed = closed(layout, patch);
        List<Map<String, Object>> cells = new ArrayList<>();
        for (int i = 0; i < closed.cells().size(); i++) {
            Map<String, Object> each = cell(layout, closed.cells().get(i));
            each.put("length", closed.lengths().get(i));
            cells.add(each);
        }
        // searched is zero only when no filled cell shows the patch on any side, since every such
        // cell not already covered starts a run.
        text.append("\nRuns of ").append(PreviewExplain.said(patch)).append(" that return to themselves: ")
                .append(closed.count() == 0 ? "none" : String.valueOf(closed.count()))
                .append(closed.searched() == 0 ? ". No cell of the preview shows that patch."
                        : ", of " + closed.searched() + " followed.");
        if (!cells.isEmpty()) {
            // Listed cells are the first loops found in layer, z, x scan order.
            text.append(" A cell of each").append(closed.count() > LISTED ? ", for the first " + LISTED : "")
                    .append(" (x, layer, z, cells in the loop): ")
                    .append(String.join("; ", cells.stream().map(one -> one.get("x") + ", "
                                    + one.get("layer") + ", " + one.get("z") + ", " + one.get("length"))
                            .toList()))
                    .append('.')
                    .append(" Give one as 'follow' with a painted side to walk it.");
        }
        if (closed.capped()) {
            text.append(" The search stopped after starting from ").append(SEARCH_LIMIT)
                    .append(" cells, with more showing the patch: there may be others.");
        }
        // capped is left null rather than false when the search finished.
        return ToolKit.map("patch", patch.blocks(), "count", closed.count(),
                "followed", closed.searched(), "cells", cells,
                "capped", closed.capped() ? true : null);
    }
}
