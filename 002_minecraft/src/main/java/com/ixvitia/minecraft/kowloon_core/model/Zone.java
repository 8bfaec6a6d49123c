/*
 * Marks and finds one fill zone in a block volume tile, using a structure block whose block entity
 * stores the zone's box as an offset and size relative to the block. `mark` writes the marker and
 * its data through `box`. `find` scans every cell for the marker and requires exactly one. It
 * decodes that marker's data with `boxOf` and checks that the box fits the tile, reporting any
 * failure as text in `Found` rather than throwing. A `Zone` holds the inclusive min and max
 * corners in tile coordinates, and its size and `contains` methods read those corners.
 */
package com.ixvitia.minecraft.kowloon_core.model;

import com.ixvitia.minecraft.kowloon_core.nbt.CompoundTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * A template's fill zone. It is marked with a {@code minecraft:structure_block} in SAVE mode - the
 * block's position is the zone's anchor and it stores the offset and size of the zone's box.
 *
 * <p>A template may have one zone; two is rejected rather than guessed between.
 */
public record Zone(Vec3i min, Vec3i max) {

    /** The marker block's id: a structure block saving its box. */
    public static final String MARKER = "minecraft:structure_block";

    /**
     * Keys of the structure block's data. The pos fields hold the box's min corner minus the
     * anchor and may be negative. The size fields count blocks, so they are at least one for a
     * real box.
     */
    static final String POS_X = "posX";
    static final String POS_Y = "posY";
    static final String POS_Z = "posZ";
    static final String SIZE_X = "sizeX";
    static final String SIZE_Y = "sizeY";
    static final String SIZE_Z = "sizeZ";

    /** The outcome of searching a tile: the zone (if any), or what is wrong. */
    public record Found(Optional<Zone> zone, String problem) {
        /**
         * An empty zone with a null problem means the tile has no marker, which is not an error.
         * An empty zone with a problem means a marker was found but was unusable.
         */
        static Found none() {
            return new Found(Optional.empty(), null);
        }
    }

    /**
     * Marks an inclusive box as a fill zone in a tile: a structure block at {@code at} storing the
     * box from {@code a} to {@code b} in {@code at}-relative coordinates. {@code at} is the anchor
     * the zone keeps; the box may lie anywhere around it, like a structure block's own box.
     */
    public static void mark(BlockVolume content, Vec3i at, Vec3i a, Vec3i b) {
        // Corners are normalized so `a` and `b` may be given in any order: a=(5,0,2), b=(1,3,2)
        // gives min (1,0,2) and max (5,3,2).
        Vec3i min = new Vec3i(Math.min(a.x(), b.x()), Math.min(a.y(), b.y()), Math.min(a.z(), b.z()));
        Vec3i max = new Vec3i(Math.max(a.x(), b.x()), Math.max(a.y(), b.y()), Math.max(a.z(), b.z()));
        content.set(at.x(), at.y(), at.z(), MARKER);
        // The block entity gets mode SAVE and showboundingbox 1, plus the six box fields that
        // `box` adds to the same tag.
        content.setBlockEntity(at,
                box(new CompoundTag().putString("mode", "SAVE").putByte("showboundingbox", (byte) 1),
                        at, min, max));
    }

    /** Marks the box from {@code a} to {@code b}, anchored at {@code a}. */
    public static void mark(BlockVolume content, Vec3i a, Vec3i b) {
        // With the anchor at `a`, the stored offset is zero on each axis where `a` is the smaller
        // coordinate, and negative where it is the larger.
        mark(content, a, a, b);
    }

    /** Puts the structure-block fields naming the box from {@code min} to {@code max}, relative to
     * {@code anchor}, into the given data. */
    static CompoundTag box(CompoundTag data, Vec3i anchor, Vec3i min, Vec3i max) {
        // Sizes are inclusive counts: min x 2 and max x 5 store sizeX 4. An anchor at x 3 stores
        // posX -1.
        return data.putInt(POS_X, min.x() - anchor.x())
                .putInt(POS_Y, min.y() - anchor.y())
                .putInt(POS_Z, min.z() - anchor.z())
                .putInt(SIZE_X, max.x() - min.x() + 1)
                .putInt(SIZE_Y, max.y() - min.y() + 1)
                .putInt(SIZE_Z, max.z() - min.z() + 1);
    }

    /** The box a structure block's fields name, in the anchor's coordinates - or null when sizes
     * are missing or below one. */
    static Zone boxOf(CompoundTag data, Vec3i at) {
        // Missing sizes make the data unusable, while a missing pos field only means a zero offset
        // (see `offset`). Null data, such as a cell without a block entity, is treated the same as
        // missing sizes.
        if (data == null || !data.contains(SIZE_X) || !data.contains(SIZE_Y) || !data.contains(SIZE_Z)) {
            return null;
        }
        int w = data.getInt(SIZE_X), h = data.getInt(SIZE_Y), l = data.getInt(SIZE_Z);
        // A zero or negative size names no box, so it is rejected here rather than producing max
        // below min.
        if (w < 1 || h < 1 || l < 1) {
            return null;
        }
        // The stored box is decoded back: anchor x 3, posX -1 and sizeX 4 give min x 2 and max x
        // 5, the inverse of `box`.
        Vec3i min = new Vec3i(at.x() + offset(data, POS_X), at.y() + offset(data, POS_Y), at.z() + offset(data, POS_Z));
        return new Zone(min, new Vec3i(min.x() + w - 1, min.y() + h - 1, min.z() + l - 1));
    }

    /**
     * An absent offset key reads as 0, placing the box's min corner on the anchor along that axis.
     */
    private static int offset(CompoundTag data, String key) {
        return data.contains(key) ? data.getInt(key) : 0;
    }

    /**
     * Finds the one zone marker in a tile and resolves its box. More than one is rejected rather
     * than guessed between.
     */
    public static Found find(BlockVolume content) {
        // Every cell is visited, width × height × length lookups, so a marker anywhere in the tile
        // is found.
        List<Vec3i> blocks = new ArrayList<>();
        for (int x = 0; x < content.width(); x++) {
            for (int y = 0; y < content.height(); y++) {
                for (int z = 0; z < content.length(); z++) {
                    if (BlockStates.blockId(content.get(x, y, z)).equals(MARKER)) {
                        blocks.add(new Vec3i(x, y, z));
                    }
                }
            }
        }
        if (blocks.isEmpty()) {
            return Found.none();
        }
        // With more than one marker, the message gives the count and the first marker found in x,
        // then y, then z scan order.
        if (blocks.size() > 1) {
            return new Found(Optional.empty(), blocks.size() + " fill zone blocks (at " + text(blocks.getFirst())
                    + " and more); a template can have one zone");
        }
        Vec3i at = blocks.getFirst();
        // The anchor is the marker's own position, so the decoded box is in tile coordinates.
        Zone zone = boxOf(content.blockEntity(at), at);
        if (zone == null) {
            return new Found(Optional.empty(), "its fill zone block at " + text(at) + " has no box");
        }
        // The box must lie in [0, width) × [0, height) × [0, length). For a tile 8 wide, max x 8
        // is rejected and max x 7 accepted.
        if (zone.min.x() < 0 || zone.min.y() < 0 || zone.min.z() < 0
                || zone.max.x() >= content.width() || zone.max.y() >= content.height()
                || zone.max.z() >= content.length()) {
            return new Found(Optional.empty(), "its fill zone's box, from " + text(zone.min) + " to "
                    + text(zone.max) + ", reaches outside the tile");
        }
        return new Found(Optional.of(zone), null);
    }

    /** Box width (X extent). */
    public int width() {
        // Inclusive corners, so min x equal to max x gives a width of 1.
        return max.x() - min.x() + 1;
    }

    /** Box height (Y extent). */
    public int height() {
        return max.y() - min.y() + 1;
    }

    /** Box length (Z extent). */
    public int length() {
        return max.z() - min.z() + 1;
    }

    /** True iff the coordinate lies in the box (inclusive, tile-relative). */
    public boolean contains(int x, int y, int z) {
        // The coordinate must be in the same tile-relative space as `min` and `max`, the space
        // that `find` produces.
        return x >= min.x() && x <= max.x()
                && y >= min.y() && y <= max.y()
                && z >= min.z() && z <= max.z();
    }

    /**
     * Formats a position as "x, y, z" for the problem messages.
     */
    private static String text(Vec3i p) {
        return p.x() + ", " + p.y() + ", " + p.z();
    }
}
