/*
 * The six faces of a cell. Each knows its unit offset, its opposite, its lower-case key as kits
 * store it, and where a quarter turn about the vertical axis takes it. A quarter turn goes
 * clockwise seen from above, north to east to south to west, the same way `Template.rotate` turns
 * positions; up and down stay where they are.
 */
package com.ixvitia.minecraft.kowloon_core.model;

import java.util.Locale;

/** A face of a cell, in block coordinates (x east, y up, z south). */
public enum Direction {
    NORTH(0, 0, -1),
    SOUTH(0, 0, 1),
    EAST(1, 0, 0),
    WEST(-1, 0, 0),
    UP(0, 1, 0),
    DOWN(0, -1, 0);

    /** The horizontal faces in clockwise order. */
    private static final Direction[] AROUND = {NORTH, EAST, SOUTH, WEST};

    private final Vec3i offset;

    Direction(int dx, int dy, int dz) {
        this.offset = new Vec3i(dx, dy, dz);
    }

    /** The step to the neighbouring cell across this face. */
    public Vec3i offset() { return offset; }

    public Direction opposite() {
        return switch (this) {
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case EAST -> WEST;
            case WEST -> EAST;
            case UP -> DOWN;
            case DOWN -> UP;
        };
    }

    /** The name kits and tools use: the constant in lower case. */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** This face after {@code quarterTurns} clockwise quarter turns; negative turns go back. */
    public Direction turned(int quarterTurns) {
        if (this == UP || this == DOWN) return this;
        for (int i = 0; i < 4; i++)
            if (AROUND[i] == this) return AROUND[Math.floorMod(i + quarterTurns, 4)];
        throw new AssertionError(this);
    }
}
