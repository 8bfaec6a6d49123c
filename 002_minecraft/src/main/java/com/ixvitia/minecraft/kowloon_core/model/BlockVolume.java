/*
 * A box of block states with its block entities. Sizes are width along x, height along y and
 * length along z; every cell starts as air. Block entities are kept by position in insertion
 * order, and setting one to null removes it.
 */
package com.ixvitia.minecraft.kowloon_core.model;

import com.ixvitia.minecraft.kowloon_core.nbt.CompoundTag;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** A mutable box of block states and block entity data. */
public final class BlockVolume {

    private static final String AIR = "minecraft:air";

    private final int width;
    private final int height;
    private final int length;
    private final String[] states;
    private final Map<Vec3i, CompoundTag> blockEntities = new LinkedHashMap<>();

    public BlockVolume(int width, int height, int length) {
        if (width < 0 || height < 0 || length < 0)
            throw new IllegalArgumentException("Negative size " + width + "x" + height + "x" + length);
        this.width = width;
        this.height = height;
        this.length = length;
        this.states = new String[width * height * length];
        java.util.Arrays.fill(states, AIR);
    }

    public int width() { return width; }

    public int height() { return height; }

    public int length() { return length; }

    private int index(int x, int y, int z) {
        if (x < 0 || y < 0 || z < 0 || x >= width || y >= height || z >= length)
            throw new IndexOutOfBoundsException("(" + x + ", " + y + ", " + z + ") is outside " + this);
        return (y * length + z) * width + x;
    }

    public String get(int x, int y, int z) {
        return states[index(x, y, z)];
    }

    public String get(Vec3i at) {
        return get(at.x(), at.y(), at.z());
    }

    public void set(int x, int y, int z, String state) {
        states[index(x, y, z)] = BlockStates.intern(state);
    }

    public void set(Vec3i at, String state) {
        set(at.x(), at.y(), at.z(), state);
    }

    /** The block entity data at a position, or null. */
    public CompoundTag blockEntity(Vec3i at) {
        return blockEntities.get(at);
    }

    /** Sets or, with null, removes the block entity data at a position. */
    public void setBlockEntity(Vec3i at, CompoundTag data) {
        index(at.x(), at.y(), at.z());
        if (data == null) blockEntities.remove(at);
        else blockEntities.put(at, data);
    }

    /** The block entities by position (read-only). */
    public Map<Vec3i, CompoundTag> blockEntities() {
        return Collections.unmodifiableMap(blockEntities);
    }

    /** A copy with its own states and its own copies of the block entity data. */
    public BlockVolume copy() {
        BlockVolume copy = new BlockVolume(width, height, length);
        System.arraycopy(states, 0, copy.states, 0, states.length);
        blockEntities.forEach((at, data) -> copy.blockEntities.put(at, data.copy()));
        return copy;
    }

    /** The box from {@code min} to {@code max}, both inclusive, as a new volume at the origin. */
    public BlockVolume region(Vec3i min, Vec3i max) {
        BlockVolume out = new BlockVolume(max.x() - min.x() + 1, max.y() - min.y() + 1, max.z() - min.z() + 1);
        for (int x = 0; x < out.width; x++)
            for (int y = 0; y < out.height; y++)
                for (int z = 0; z < out.length; z++)
                    out.states[out.index(x, y, z)] = get(min.x() + x, min.y() + y, min.z() + z);
        blockEntities.forEach((at, data) -> {
            Vec3i p = new Vec3i(at.x() - min.x(), at.y() - min.y(), at.z() - min.z());
            if (p.x() >= 0 && p.y() >= 0 && p.z() >= 0 && p.x() < out.width && p.y() < out.height
                    && p.z() < out.length) out.blockEntities.put(p, data.copy());
        });
        return out;
    }

    @Override
    public String toString() {
        return "BlockVolume[" + width + "x" + height + "x" + length + "]";
    }
}
