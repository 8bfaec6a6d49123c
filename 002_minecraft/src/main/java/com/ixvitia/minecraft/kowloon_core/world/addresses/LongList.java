/*
 * Appends longs to a backing array that doubles when it is full. Only the first size elements are
 * live, and get checks its index against size rather than the array length.
 */
package com.ixvitia.minecraft.kowloon_core.world.addresses;

import java.util.Arrays;

/**
 * A minimal append-only growable {@code long[]}, holding its values
 * primitively instead of boxing them.
 */
public final class LongList {

    private long[] values;
    private int size;

    public LongList() {
        this(16);
    }

    public LongList(int capacity) {
        // The minimum of 1 matters because a zero-length array doubled would stay zero-length and
        // add would then fail.
        this.values = new long[Math.max(1, capacity)];
    }

    /** Its current size in elements. */
    public int size() {
        return this.size;
    }

    /** True when it holds no elements. */
    public boolean isEmpty() {
        return this.size == 0;
    }

    /** Appends an element. */
    public void add(long value) {
        if (this.size == this.values.length) {
            // For example, 16 becomes 32. The long arithmetic keeps the doubling from overflowing
            // int, and the result is capped at Integer.MAX_VALUE - 8.
            this.values = Arrays.copyOf(this.values, (int) Math.min((long) Integer.MAX_VALUE - 8, (long) this.values.length * 2));
        }
        this.values[this.size++] = value;
    }

    /** Appends every element of {@code other}, in order. */
    public void addAll(LongList other) {
        // Reads other's backing array directly, up to other's size.
        for (int i = 0, n = other.size; i < n; i++) {
            add(other.values[i]);
        }
    }

    /** The item at {@code index}. */
    public long get(int index) {
        if (index < 0 || index >= this.size) {
            throw new IndexOutOfBoundsException("Index " + index + " of " + this.size);
        }

        return this.values[index];
    }

    /** Reverses the entries in place. */
    public void reverse() {
        for (int i = 0, j = this.size - 1; i < j; i++, j--) {
            long kept = this.values[i];
            this.values[i] = this.values[j];
            this.values[j] = kept;
        }
    }

    /** A copy of its elements. */
    public long[] toArray() {
        // Trimmed to size, and the copy is independent of later appends or reverses.
        return Arrays.copyOf(this.values, this.size);
    }
}
