/*
 * Static helpers for a tile's geometry. isEdge recognises a face whose connector is made entirely
 * of EDGE_PATCH blocks. edgeBits packs the edge faces into a mask by direction ordinal, and
 * faceNames turns such a mask back into text in NAMING_ORDER. inWallBand and onFace map positions
 * near a cube's faces, spawnMarker finds the marker block in a tile's content, and isAir
 * recognises the three air ids.
 */
package com.ixvitia.minecraft.kowloon_core.model;

import java.util.List;
import java.util.Optional;

/// Geometry helpers for tiles: edge faces, face naming, wall bands, face coordinates and the
/// spawn marker.
public final class TileGeometry {

    private TileGeometry() { }

    /**
     * The block an edge face's connector patch is made of.
     */
    public static final String EDGE_PATCH = "minecraft:bedrock";

    /**
     * The connector of an edge face: a patch made entirely of [#EDGE_PATCH].
     */
    private static final Connector EDGE = Connector.uniform(EDGE_PATCH);

    /** The six faces in the order face names are listed in. */
    public static final List<Direction> NAMING_ORDER = List.of(
            Direction.WEST, Direction.EAST,
            Direction.NORTH, Direction.SOUTH,
            Direction.DOWN, Direction.UP);

    /** The thickness of a tile's wall band. */
    public static final int WALL = 2;

    /** Whether the cell `(x, y, z)` lies within [#WALL] of any face of a cube of side `s`. */
    public static boolean inWallBand(final int x, final int y, final int z, final int s) {
        // With s = 8 and WALL = 2, coordinates 0, 1, 6 and 7 are in the band, so (3, 4, 3) is
        // outside it but (3, 7, 3) is inside.
        return inBand(x, s) || inBand(y, s) || inBand(z, s);
    }

    private static boolean inBand(final int v, final int s) {
        return v < WALL || v >= s - WALL;
    }

    /** The cell `depth` layers in from `face`, at `(a, b)` on the face. */
    public static Vec3i onFace(final Direction face, final int s, final int depth, final int a, final int b) {
        // depth counts inward from the named face. For example, with s = 8, EAST, depth 1 and (a,
        // b) = (2, 5), the result is (6, 5, 2).
        return switch (face) {
            case NORTH -> new Vec3i(a, b, depth);
            case SOUTH -> new Vec3i(a, b, s - 1 - depth);
            case WEST -> new Vec3i(depth, b, a);
            case EAST -> new Vec3i(s - 1 - depth, b, a);
            case DOWN -> new Vec3i(a, depth, b);
            case UP -> new Vec3i(a, s - 1 - depth, b);
        };
    }

    public static boolean isEdge(final Tile tile, final Direction face) {
        // Only the connector's block lists are compared.
        return EDGE.blocks().equals(tile.connector(face).blocks());
    }

    /** The tile's edge faces as a bitmask, bit `d.ordinal()` set where face `d` is an edge. */
    public static int edgeBits(final Tile tile) {
        int bits = 0;
        for (final Direction d : Direction.values()) {
            if (isEdge(tile, d)) {
                // Each edge face sets one bit, so the result depends only on which faces are
                // edges.
                bits |= 1 << d.ordinal();
            }
        }
        return bits;
    }

    /** The faces a mask has set, in [#NAMING_ORDER], joined with `+`. An empty string for none. */
    public static String faceNames(final int bits) {
        final StringBuilder sb = new StringBuilder();
        for (final Direction d : NAMING_ORDER) {
            if ((bits & 1 << d.ordinal()) != 0) {
                // The order comes from NAMING_ORDER, not from bit position, so a mask with WEST
                // and UP set gives "WEST+UP". A mask with no faces set gives an empty string.
                sb.append(sb.isEmpty() ? "" : "+").append(d.name());
            }
        }
        return sb.toString();
    }

    /**
     * The block that marks a tile's spawn point.
     */
    public static final String SPAWN_MARKER = "minecraft:structure_void";

    /** Where this tile's spawn marker is, in its own cell space, if anywhere. */
    public static Optional<Vec3i> spawnMarker(final Tile tile) {
        // The scan runs x outer, z middle, and y bottom up. The first marker found, the lowest one
        // in the first column holding one, is returned, and any others are ignored.
        final int s = tile.size();
        for (int x = 0; x < s; x++) {
            for (int z = 0; z < s; z++) {
                // Bottom up within each column.
                for (int y = 0; y < s; y++) {
                    if (BlockStates.blockId(tile.content().get(x, y, z)).equals(SPAWN_MARKER)) {
                        return Optional.of(new Vec3i(x, y, z));
                    }
                }
            }
        }
        return Optional.empty();
    }

    public static boolean isAir(final String state) {
        final String id = BlockStates.blockId(state);
        // Only the block id is compared, so any properties on the state do not matter.
        return id.equals("minecraft:air")
                || id.equals("minecraft:cave_air")
                || id.equals("minecraft:void_air");
    }
}
