/*
 * The three axes of the block grid, each with the face it runs toward (positive) and the face it
 * runs away from (negative).
 */
package com.ixvitia.minecraft.kowloon_core.model;

/** An axis of the grid: x east-west, y up-down, z south-north. */
public enum Axis {
    X(Direction.EAST, Direction.WEST),
    Y(Direction.UP, Direction.DOWN),
    Z(Direction.SOUTH, Direction.NORTH);

    private final Direction positive;
    private final Direction negative;

    Axis(Direction positive, Direction negative) {
        this.positive = positive;
        this.negative = negative;
    }

    /** The face the axis's coordinate grows toward. */
    public Direction positive() { return positive; }

    /** The face the axis's coordinate shrinks toward. */
    public Direction negative() { return negative; }

    /** The axis a face lies across. */
    public static Axis of(Direction face) {
        for (Axis axis : values())
            if (axis.positive == face || axis.negative == face) return axis;
        throw new IllegalArgumentException(String.valueOf(face));
    }
}
