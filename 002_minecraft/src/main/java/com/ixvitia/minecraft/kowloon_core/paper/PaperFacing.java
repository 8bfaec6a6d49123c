/*
 * Turns a block state toward the walls around it, caching each result. A block that clings to
 * several faces has the faces matching the sides bitmask turned on. A block with a single facing
 * has one present side chosen by `pick` and is turned to face away from it. States that already
 * spell out the relevant property, fail to parse, or are neither kind come back unchanged.
 */
package com.ixvitia.minecraft.kowloon_core.paper;

import com.ixvitia.minecraft.kowloon_core.model.Direction;
import com.ixvitia.minecraft.kowloon_core.world.Filters;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.MultipleFacing;

/**
 * <b>Paper</b> half of {@link Filters.Facing}: turns a state to the walls
 * beside it through cloned block data, memoizing each result.
 */
public final class PaperFacing implements Filters.Facing {

    /**
     * This order decides which wall a given pick selects.
     */
    private static final Direction[] SIDES = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};
    private static final List<String> FACES = List.of("north", "east", "south", "west", "up", "down");
    private final PaperBlocks blocks;
    /**
     * Keyed by state, sides mask and chosen wall, not by pick, so picks that choose the same wall
     * share one entry.
     */
    private final ConcurrentHashMap<String, String> faced = new ConcurrentHashMap<>();

    /**
     * A facer parsing through the given blocks.
     *
     * @param blocks the parser (and its memo)
     */
    public PaperFacing(final PaperBlocks blocks) {
        this.blocks = blocks;
    }

    @Override
    public String faced(final String step, final int sides, final long pick) {
        // With no sides, the state isn't even parsed.
        if (sides == 0) {
            return step;
        }
        final List<Direction> beside = new ArrayList<>(4);
        for (final Direction side : SIDES) {
            if ((sides & Filters.side(side)) != 0) {
                beside.add(side);
            }
        }
        // Example: with north and south set, `beside` is [NORTH, SOUTH], and a pick of 5 gives
        // floorMod(5, 2) = 1, which is SOUTH. `wall` is null when none of the four side bits is
        // set.
        final Direction wall = beside.isEmpty() ? null
                : beside.get((int) Math.floorMod(pick, (long) beside.size()));
        return faced.computeIfAbsent(step + "|" + sides + "|" + wall, key -> facing(step, sides, wall));
    }

    private String facing(final String step, final int sides, final Direction wall) {
        final BlockData data;
        try {
            // Cloned because `PaperBlocks` caches and shares its parsed data.
            data = blocks.data(step).clone();
        } catch (final IllegalArgumentException e) {
            return step;
        }
        if (data instanceof final MultipleFacing clinging) {
            // If any of the six face properties is already written in the state, the state is kept
            // as given.
            if (written(step, FACES)) {
                return step; // faces already written in the state
            }
            boolean any = false;
            // Each face the block allows is set on or off by the matching bit of the mask; up and
            // down are checked through `direction`.
            for (final BlockFace face : clinging.getAllowedFaces()) {
                final boolean on = (sides & Filters.side(direction(face))) != 0;
                clinging.setFace(face, on);
                any |= on;
            }
            // With no face on, the state is left as it was.
            return any ? PaperBlocks.stateOf(clinging) : step;
        }
        if (data instanceof final Directional facing) {
            if (wall != null && !written(step, List.of("facing"))) {
                // Face away from the picked wall; a block that can't face
                // that way is left as it was.
                final BlockFace away = face(wall.opposite());
                // Example: a wall to the north means facing south, and a block whose allowed
                // facings don't include south stays as it was.
                if (!facing.getFaces().contains(away)) {
                    return step;
                }
                facing.setFacing(away);
                return PaperBlocks.stateOf(facing);
            }
            return step;
        }
        return step;
    }

    /**
     * Reads the property names inside the brackets. For example,
     * "minecraft:oak_stairs[facing=north,half=bottom]" gives "facing" and "half". A property
     * without '=' gives an empty name.
     */
    private static boolean written(final String step, final List<String> properties) {
        final int from = step.indexOf('[');
        if (from < 0) {
            return false;
        }
        for (final String property : step.substring(from + 1, step.length() - 1).split(",")) {
            if (properties.contains(property.substring(0, Math.max(0, property.indexOf('='))))) {
                return true;
            }
        }
        return false;
    }

    private static Direction direction(final BlockFace face) {
        return switch (face) {
            case NORTH -> Direction.NORTH;
            case SOUTH -> Direction.SOUTH;
            case EAST -> Direction.EAST;
            case WEST -> Direction.WEST;
            case UP -> Direction.UP;
            // Any face other than the six main ones also maps to DOWN.
            default -> Direction.DOWN;
        };
    }

    private static BlockFace face(final Direction side) {
        return switch (side) {
            case NORTH -> BlockFace.NORTH;
            case SOUTH -> BlockFace.SOUTH;
            case EAST -> BlockFace.EAST;
            case WEST -> BlockFace.WEST;
            case UP -> BlockFace.UP;
            case DOWN -> BlockFace.DOWN;
        };
    }
}
