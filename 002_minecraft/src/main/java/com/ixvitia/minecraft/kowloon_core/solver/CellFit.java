/*
 * Explains why a cell takes no tile. template judges height and distance ranges by the first turn.
 * It then narrows a copy of the turns by the floor mask, the ceiling mask and each neighbour's
 * allowed mask, and names the first limit that leaves none. For a whole cell, limits lists its
 * constraints, passes tests one tile against one of them, and conflict searches groups of them,
 * smallest first, for one that shuts out every template.
 */
package com.ixvitia.minecraft.kowloon_core.solver;

import com.ixvitia.minecraft.kowloon_core.model.Direction;
import com.ixvitia.minecraft.kowloon_core.model.Tile;

import java.util.ArrayList;
import java.util.List;

/**
 * Which limit keeps a tile, or every tile, out of a cell, recomputed on demand from the
 * cell's whole combination of limits.
 */
public final class CellFit {

    /** What kept a legal tile out of a cell. {@link #SIDE}, {@link #FLOOR} and
     * {@link #CEILING} carry a facing, the rest none. */
    public enum Cause { FITS, HEIGHT, DISTANCE, FLOOR, CEILING, SIDE }

    public record Verdict(Cause cause, Direction side) {
        static final Verdict FITS = new Verdict(Cause.FITS, null);
        public boolean fits() { return cause == Cause.FITS; }
    }

    /**
     * The facts about a cell {@link CellFit} measures against: its six neighbours (tiles,
     * or any negative where there is none), its layer and distance for the ranged limits,
     * and whether it is the lowest or highest cell.
     */
    public record Cell(int[] neighbors, boolean lowest, boolean highest, int layer, double distance) {}

    private CellFit() {}

    /** The {@link Verdict} for {@code tile} at {@code cell}. */
    public static Verdict tile(CompiledKit kit, int tile, Cell cell) {
        return template(kit, List.of(tile), cell);
    }

    /** The {@link Verdict} for a set of {@code turns} at {@code cell}. */
    public static Verdict template(CompiledKit kit, List<Integer> turns, Cell cell) {
        // Ranged limits first, judged by the first turn.
        Tile first = kit.tile(turns.getFirst());
        // turns must not be empty, as getFirst throws. Only a multiplier of exactly 0 excludes;
        // HEIGHT is tested before DISTANCE, so a tile failing both is blamed on HEIGHT.
        if (first.height() != null && first.height().multiplier(cell.layer()) == 0.0)
            return new Verdict(Cause.HEIGHT, null);
        if (first.distance() != null && first.distance().multiplier(cell.distance()) == 0.0)
            return new Verdict(Cause.DISTANCE, null);

        // Only the still-standing turns answer for the structural limits.
        //
        // Vertical first, so that a cell against the ground or ceiling is blamed on FLOOR
        // or CEILING rather than on a side.
        List<Integer> standing = new ArrayList<>(turns);
        if (cell.lowest() && any(kit.ground())) {
            // removeIf narrows a copy, so the caller's list is left as it was.
            standing.removeIf(tile -> !CompiledKit.has(kit.ground(), tile));
            // The verdict names the first limit in check order that removes the last survivor,
            // even if later limits would also reject it.
            if (standing.isEmpty()) return new Verdict(Cause.FLOOR, Direction.DOWN);
        }
        if (cell.highest() && any(kit.ceiling())) {
            standing.removeIf(tile -> !CompiledKit.has(kit.ceiling(), tile));
            if (standing.isEmpty()) return new Verdict(Cause.CEILING, Direction.UP);
        }
        for (Direction side : Direction.values()) {
            int neighbor = cell.neighbors()[side.ordinal()];
            if (neighbor < 0) continue;
            // Looked up by the facing opposite side and by the neighbour's tile: for the neighbour
            // on the NORTH the mask comes from SOUTH.
            long[] allowed = kit.allowed(side.opposite(), neighbor);
            standing.removeIf(tile -> !CompiledKit.has(allowed, tile));
            if (standing.isEmpty()) return new Verdict(Cause.SIDE, side);
        }
        return Verdict.FITS;
    }

    /** The members of {@code turns} the {@link #tile limits} would leave standing —
     * which may be none. */
    public static List<Integer> fitting(CompiledKit kit, List<Integer> turns, Cell cell) {
        // Each turn is judged alone, so its own height and distance limits apply, unlike template,
        // which takes them from the first turn.
        return turns.stream().filter(tile -> tile(kit, tile, cell).fits()).toList();
    }

    /**
     * The limits a cell stands under, one per distinct kind and facing, always ending with
     * the height and distance limits.
     */
    public static List<Verdict> limits(CompiledKit kit, Cell cell) {
        // Built in Direction order; a side with a neighbour is always a SIDE limit, so FLOOR or
        // CEILING is listed only where no tile lies below or above.
        List<Verdict> limits = new ArrayList<>();
        for (Direction side : Direction.values()) {
            if (cell.neighbors()[side.ordinal()] >= 0) {
                limits.add(new Verdict(Cause.SIDE, side));
            } else if (side == Direction.DOWN && cell.lowest() && any(kit.ground())) {
                limits.add(new Verdict(Cause.FLOOR, Direction.DOWN));
            } else if (side == Direction.UP && cell.highest() && any(kit.ceiling())) {
                limits.add(new Verdict(Cause.CEILING, Direction.UP));
            }
        }
        limits.add(new Verdict(Cause.HEIGHT, null));
        limits.add(new Verdict(Cause.DISTANCE, null));
        return limits;
    }

    /**
     * Tests one tile against one limit by the rules template uses, so any group of limits can be
     * tried on its own.
     */
    private static boolean passes(CompiledKit kit, int tile, Cell cell, Verdict limit) {
        Tile its = kit.tile(tile);
        return switch (limit.cause()) {
            case FITS -> true;
            case HEIGHT -> its.height() == null || its.height().multiplier(cell.layer()) != 0.0;
            case DISTANCE -> its.distance() == null || its.distance().multiplier(cell.distance()) != 0.0;
            case FLOOR -> CompiledKit.has(kit.ground(), tile);
            case CEILING -> CompiledKit.has(kit.ceiling(), tile);
            case SIDE -> CompiledKit.has(kit.allowed(limit.side().opposite(), cell.neighbors()[limit.side().ordinal()]), tile);
        };
    }

    /** Whether any member of {@code turns} clears every one of {@code limits} at once. */
    public static boolean admits(CompiledKit kit, List<Integer> turns, Cell cell, List<Verdict> limits) {
        for (int tile : turns) {
            // A single tile must clear every limit in the group; two tiles that each clear
            // different limits do not admit the turns.
            boolean all = true;
            for (Verdict limit : limits) all &= passes(kit, tile, cell, limit);
            if (all) return true;
        }
        return false;
    }

    /**
     * Why the cell holds no legal tile: the smallest group of limits that together admit
     * none of the templates. {@code another} is set when more than one group of that size
     * does so.
     *
     * {@link CellFit#conflict} returns {@code null} when something fits, and an empty
     * conflict when there are no templates.
     */
    public record Conflict(List<Verdict> limits, boolean another) {}

    /**
     * Tests all limits together first, then tries every group of each size in turn from 1, so the
     * reported group is as small as possible.
     */
    public static Conflict conflict(CompiledKit kit, List<List<Integer>> templates, Cell cell) {
        if (templates.isEmpty()) return new Conflict(List.of(), false);
        List<Verdict> all = limits(kit, cell);

        boolean fits = false;
        for (List<Integer> turns : templates) fits |= admits(kit, turns, cell, all);
        if (fits) return null;

        // Bit i of a group stands for all.get(i); for example, with neighbours north and east
        // only, n is 4: the two SIDE limits in Direction order, then HEIGHT and DISTANCE.
        int n = all.size();
        // Smallest group first, so the most specific group of limits is reported.
        for (int size = 1; size <= n; size++) {
            List<Verdict> found = null;
            List<Integer> groups = new ArrayList<>();
            // Collects every non-zero mask below 1 << n with exactly size bits set, rebuilt each
            // round.
            for (int group = 1; group < (1 << n); group++) if (Integer.bitCount(group) == size) groups.add(group);
            // Sorting bit-reversed values in descending order puts groups in order of their lowest
            // members: for n = 3 and size 2 the order is {0,1} (3), {0,2} (5), {1,2} (6), so the
            // reported group is the first in that order.
            groups.sort((one, other) -> Integer.compareUnsigned(Integer.reverse(other), Integer.reverse(one)));
            for (int group : groups) {
                List<Verdict> members = new ArrayList<>();
                for (int i = 0; i < n; i++) if ((group & (1 << i)) != 0) members.add(all.get(i));
                boolean admitted = false;
                // A group is a conflict only if no template has a turn that clears all its
                // members.
                for (List<Integer> turns : templates) admitted |= admits(kit, turns, cell, members);
                if (admitted) continue;
                if (found != null) return new Conflict(found, true); // two: blame neither
                found = members;
            }
            if (found != null) return new Conflict(found, false); // exactly one
        }
        // Unreachable while admits(all) is false: that set alone covers every group.
        throw new IllegalStateException("Every limit together admitted nothing, and no group of them did");
    }

    /**
     * An all-zero ground or ceiling mask is treated as no such limit rather than as one that bars
     * every tile.
     */
    private static boolean any(long[] mask) {
        for (long word : mask) if (word != 0) return true;
        return false;
    }

}
