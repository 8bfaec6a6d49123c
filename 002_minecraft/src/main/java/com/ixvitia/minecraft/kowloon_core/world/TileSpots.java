/*
 * Classifies block states as hazard, liquid, passable or solid, and uses those classes to search a
 * tile for somewhere a player can stand. find tries the marker first and then scans rings outward
 * from the middle column, handing below, feet and head states to a pluggable SpotCheck. TILE_CHECK
 * combines solidGround and clear into the default check.
 */
package com.ixvitia.minecraft.kowloon_core.world;

import com.ixvitia.minecraft.kowloon_core.model.BlockStates;
import com.ixvitia.minecraft.kowloon_core.model.TileGeometry;
import com.ixvitia.minecraft.kowloon_core.model.Vec3i;

import java.util.List;
import java.util.Set;

/** Finds standing room for a player inside a tile. */
public final class TileSpots {

    private TileSpots() {}

    /**
     * Blocks that a player may neither stand on nor stand in.
     */
    private static final Set<String> HAZARDS = Set.of("minecraft:lava", "minecraft:magma_block", "minecraft:fire", "minecraft:soul_fire", "minecraft:cactus", "minecraft:campfire", "minecraft:soul_campfire", "minecraft:powder_snow", "minecraft:sweet_berry_bush", "minecraft:wither_rose", "minecraft:pointed_dripstone");

    private static final Set<String> LIQUIDS = Set.of("minecraft:water", "minecraft:lava", "minecraft:bubble_column");

    private static final Set<String> PASSABLE = Set.of("minecraft:lever", "minecraft:ladder", "minecraft:vine", "minecraft:light", "minecraft:short_grass", "minecraft:tall_grass", "minecraft:fern", "minecraft:large_fern", "minecraft:dead_bush", "minecraft:snow", "minecraft:tripwire", "minecraft:redstone_wire", "minecraft:glow_lichen");

    /**
     * Ids that end with any of these suffixes are also passable, which covers whole families of
     * blocks.
     */
    private static final List<String> PASSABLE_SUFFIXES = List.of("torch", "_sign", "_carpet", "_button", "_pressure_plate", "rail", "_banner", "_flower", "_tulip", "_sapling");

    public static boolean isHazard(String id) {
        return HAZARDS.contains(id);
    }

    public static boolean isLiquid(String id) {
        return LIQUIDS.contains(id);
    }

    /** Whether a block is solid ground a player can stand on. */
    public static boolean solidGround(String state) {
        // Null or air is never ground. A block counts as ground when it is not a hazard, not a
        // liquid and not passable.
        if (state == null || TileGeometry.isAir(state)) return false;
        String id = BlockStates.blockId(state);
        return !HAZARDS.contains(id) && !LIQUIDS.contains(id) && !passable(id);
    }

    /** Whether a block leaves a player's body space clear. */
    public static boolean clear(String state) {
        // Null or air leaves the space clear.
        if (state == null || TileGeometry.isAir(state)) return true;
        String id = BlockStates.blockId(state);
        // A passable block that is waterlogged still blocks the space, judged by the text of its
        // state.
        return passable(id) && !LIQUIDS.contains(id) && !HAZARDS.contains(id) && !state.contains("waterlogged=true");
    }

    private static boolean passable(String id) {
        if (PASSABLE.contains(id)) return true;
        // Matching is by suffix, so for example any id ending in "torch" passes.
        for (String suffix : PASSABLE_SUFFIXES) if (id.endsWith(suffix)) return true;
        return false;
    }

    /** Reads the block state at a map block. */
    @FunctionalInterface
    public interface StateAt {
        String at(int x, int y, int z);
    }

    /** Decides whether a block is standing room. */
    @FunctionalInterface
    public interface SpotCheck {
        boolean ok(Vec3i at, String below, String feet, String head);
    }

    /**
     * Finds where a player can stand in a tile whose corner is {@code origin}: the marker when it
     * passes the check, otherwise the first passing spot in square rings spreading out from the
     * tile's middle column, lowest first. {@code null} when no spot passes.
     */
    public static Vec3i find(int size, Vec3i marker, Vec3i origin, StateAt states, SpotCheck check) {
        int ox = origin.x();
        int oy = origin.y();
        int oz = origin.z();
        // A marker is only a preference: if it fails the check, the ring search still runs.
        if (marker != null && passes(ox + marker.x(), oy + marker.y(), oz + marker.z(), states, check))
            return new Vec3i(ox + marker.x(), oy + marker.y(), oz + marker.z());

        // With size 8, mid is 4 and the radius runs 0..4, so the last ring reaches the tile's edge
        // cells 0 and 7.
        int mid = size / 2;
        for (int radius = 0; radius <= mid; radius++)
            for (int dx = -radius; dx <= radius; dx++)
                for (int dz = -radius; dz <= radius; dz++) {
                    // Only cells whose Chebyshev distance equals the radius are kept, which walks
                    // the outline of each square.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                    int lx = mid + dx;
                    int lz = mid + dz;
                    // With odd sizes the outer ring partly leaves the tile, and those cells are
                    // skipped.
                    if (lx < 0 || lx >= size || lz < 0 || lz >= size) continue;
                    // Feet heights run from 1 to size above the origin, so ground is read from
                    // layer 0 upward and the lowest spot in a column wins.
                    for (int ly = 1; ly <= size; ly++) {
                        int x = ox + lx;
                        int y = oy + ly;
                        int z = oz + lz;
                        if (passes(x, y, z, states, check)) return new Vec3i(x, y, z);
                    }
                }
        return null;
    }

    private static boolean passes(int x, int y, int z, StateAt states, SpotCheck check) {
        // The check receives the block below, the feet block and the head block, at y - 1, y and y
        // + 1.
        return check.ok(new Vec3i(x, y, z), states.at(x, y - 1, z), states.at(x, y, z), states.at(x, y + 1, z));
    }

    /** Solid ground below, with feet and head space clear. */
    public static final SpotCheck TILE_CHECK = (at, below, feet, head) -> solidGround(below) && clear(feet) && clear(head);
}
