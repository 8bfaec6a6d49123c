/*
 * Pure functions that place map signs and wrap their text: sign turns an area and a slot number
 * into a sign position, backing position, lines and origin, and signs does so for a list in order.
 * Columns grow away from the start x, four signs from top to bottom. standOn gives a standing
 * point over a template, and lines breaks a name into at most four lines of up to fifteen
 * characters.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.Vec3i;

import java.util.ArrayList;
import java.util.List;

/**
 * Where the map's signs go, as pure functions of the area and the place in its
 * walk. Tile-set signs run in columns toward negative x from {@link #TILE_SET_X},
 * workbench signs toward positive x from {@link #WORKBENCH_X}, {@link #ROWS} to a
 * column.
 */
final class TileMapLayout {

    private TileMapLayout() {}

    /** Signs per column. */
    static final int ROWS = 4;
    /** Lines a sign holds. */
    static final int LINES = 4;
    /** Characters per sign line; longer names are wrapped onto the next line. */
    static final int LINE_WIDTH = 15;

    /** The z of the backing wall; the signs hang one block further. */
    static final int WALL_Z = 8;

    /** The x of the first tile-set column. */
    private static final int TILE_SET_X = -1;
    /** The x of the first workbench column. */
    private static final int WORKBENCH_X = 16;

    /** A sign to place: the block, the backing block behind it, and the four lines. */
    record Sign(Vec3i at, Vec3i backing, List<String> lines, Vec3i template) {}

    /** A template's name wanting a sign, still without its place on the walls. */
    record Entry(String name, Vec3i origin) {}

    /**
     * The sign for {@code i}-th template of the area's column-major walk.
     *
     * @param i position in the walk: column-major, four down before the next column
     * @return every block the sign needs, and the text it carries
     */
    static Sign sign(MakerGrid.Area area, int i, Entry entry) {
        // Slot i sits in column i / 4, with row 0 at y 4 and row 3 at y 1. Example: tile set, i =
        // 5 gives column 1, y 3, x -2, so the sign is at (-2, 3, 9) with backing at (-2, 3, 8).
        int column = i / ROWS;
        int y = ROWS - i % ROWS;
        int x = area == MakerGrid.Area.TILE_SET
                ? TILE_SET_X - column : WORKBENCH_X + column;
        return new Sign(new Vec3i(x, y, WALL_Z + 1), new Vec3i(x, y, WALL_Z),
                lines(entry.name()), entry.origin());
    }

    /** The signs for the entries, in walk order. */
    static List<Sign> signs(MakerGrid.Area area, List<Entry> entries) {
        List<Sign> signs = new ArrayList<>(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            signs.add(sign(area, i, entries.get(i)));
        }
        return signs;
    }

    /**
     * Where a builder stands for a template: centred on its footprint in x and z,
     * {@code side} blocks above its origin.
     */
    static Vec3i standOn(Vec3i origin, int side) {
        // Integer division: side 16 gives an offset of (8, 16, 8) from the origin; odd sides round
        // down.
        return new Vec3i(origin.x() + side / 2, origin.y() + side,
                origin.z() + side / 2);
    }

    /** A name broken into sign lines: whole words while they fit, the long word cut when one cannot. */
    static List<String> lines(String name) {
        List<String> lines = new ArrayList<>(LINES);
        // A null, empty or blank name gives the single line "(no name)".
        String left = name == null ? "" : name.strip();
        if (left.isEmpty()) {
            return List.of("(no name)");
        }
        // Stops after four lines; any text still left is dropped.
        while (!left.isEmpty() && lines.size() < LINES) {
            if (left.length() <= LINE_WIDTH) {
                lines.add(left);
                break;
            }
            // The last space at index 15 or lower ends the line; after strip a space cannot be at
            // index 0, so with no space a long word is cut at 15. Example: "Market stall north
            // east" breaks at index 12 into "Market stall" and "north east".
            int space = left.lastIndexOf(' ', LINE_WIDTH);
            int end = space > 0 ? space : LINE_WIDTH;
            lines.add(left.substring(0, end));
            left = left.substring(end).stripLeading();
        }
        return List.copyOf(lines);
    }
}
