/*
 * An immutable integer position or offset in block coordinates: x runs east, y up and z south.
 */
package com.ixvitia.minecraft.kowloon_core.model;

/** A block position or offset. */
public record Vec3i(int x, int y, int z) {

    public Vec3i add(int dx, int dy, int dz) {
        return new Vec3i(x + dx, y + dy, z + dz);
    }

    public Vec3i add(Vec3i other) {
        return add(other.x, other.y, other.z);
    }
}
