/*
 * Stores long-to-int mappings in two parallel arrays, probed linearly from a mixed hash of the
 * key. Long.MIN_VALUE marks empty slots, so a mapping for that key is held in two side fields.
 * containsKey, get and put each start at slot() and step forward one slot at a time, wrapping
 * through mask, until they meet the key or an empty slot. That walk always ends because put calls
 * grow before more than 3/4 of the slots fill, and grow reinserts every key into a doubled table.
 * forEach and sortedKeys scan the slots and add the side entry.
 */
package com.ixvitia.minecraft.kowloon_core.world.addresses;

import java.util.Arrays;

/**
 * An open-addressed map from a {@code long} key to an {@code int} value, held
 * in primitive arrays: a {@code long[]} of keys and an {@code int[]} of values.
 * The table doubles once it is more than 3/4 full. Entries are never removed.
 *
 * <p>Keys leave in a fixed order through {@link #sortedKeys()}, which sorts them
 * ascending.
 */
public final class LongIntMap {

    /**
     * Marks an empty slot. A key equal to it is held in {@link #hasEmptyKey}
     * and {@link #emptyKeyValue} rather than in the slots.
     */
    private static final long EMPTY = Long.MIN_VALUE;

    /**
     * Parallel to values. An unused slot holds EMPTY. The length is a power of two and at least
     * 16, so `& mask` can stand in for a modulo.
     */
    private long[] keys;
    private int[] values;
    /**
     * Counts the filled slots plus the side entry for EMPTY, if present.
     */
    private int size;
    /**
     * Always keys.length - 1. For 32 slots it is 31, so `& mask` keeps the low five bits.
     */
    private int mask;
    private boolean hasEmptyKey;
    private int emptyKeyValue;

    public LongIntMap() {
        this(16);
    }

    public LongIntMap(int expected) {
        int slots = 16;
        // The long cast keeps slots * 3 from overflowing. For expected 16 (the default), 16 * 3 /
        // 4 = 12 is below 16, so the table starts at 32 slots, whose threshold is 24.
        while ((long) slots * 3 / 4 < expected) {
            slots <<= 1;
        }
        this.keys = new long[slots];
        this.values = new int[slots];
        // Java zero-fills new arrays, but 0 is a valid key, so every slot must be set to EMPTY
        // first.
        Arrays.fill(this.keys, EMPTY);
        this.mask = slots - 1;
    }

    private static int slot(long key, int mask) {
        // Multiplying by a fixed odd constant spreads low key bits into the high bits.
        long h = key * 0x9E3779B97F4A7C15L;

        // XOR folds the upper 32 bits into the lower ones, so the masked slot depends on the whole
        // key and not only its low bits.
        return (int) (h ^ h >>> 32) & mask;
    }

    /** Its entry count. */
    public int size() {
        return this.size;
    }

    /** True when there are no entries. */
    public boolean isEmpty() {
        return this.size == 0;
    }

    /** True when it holds a mapping for {@code key}. */
    public boolean containsKey(long key) {
        if (key == EMPTY) {
            return this.hasEmptyKey;
        }
        // The loop has no bound of its own. It ends because at least a quarter of the slots are
        // always EMPTY.
        for (int i = slot(key, this.mask); ; i = i + 1 & this.mask) {
            if (this.keys[i] == key) {
                return true;
            }
            if (this.keys[i] == EMPTY) {
                return false;
            }
        }
    }

    /**
     * This table's value for {@code key}, or {@code missing} when it has no
     * mapping for it.
     */
    public int get(long key, int missing) {
        if (key == EMPTY) {
            return this.hasEmptyKey ? this.emptyKeyValue : missing;
        }
        for (int i = slot(key, this.mask); ; i = i + 1 & this.mask) {
            if (this.keys[i] == key) {
                return this.values[i];
            }
            if (this.keys[i] == EMPTY) {
                return missing;
            }
        }
    }

    /**
     * Maps {@code key} to {@code value} and returns whether the key was new (an
     * overwrite returns {@code false}, leaving {@link #size()} unchanged).
     */
    public boolean put(long key, int value) {
        if (key == EMPTY) {
            // Putting EMPTY a second time replaces the value without changing size.
            boolean added = !this.hasEmptyKey;
            this.hasEmptyKey = true;
            this.emptyKeyValue = value;
            if (added) {
                this.size++;
            }
            return added;
        }

        int i = slot(key, this.mask);

        while (true) {
            // An existing key is overwritten in place and size is unchanged.
            if (this.keys[i] == key) {
                this.values[i] = value;
                return false;
            }
            if (this.keys[i] == EMPTY) {
                this.keys[i] = key;
                this.values[i] = value;
                this.size++;
                // The empty-key entry lives outside the slots, so it does not
                // count toward the load.
                if (this.size - (this.hasEmptyKey ? 1 : 0) > this.keys.length * 3L / 4) {
                    // With 32 slots, the threshold is 24, so the 25th slot entry doubles the table
                    // to 64.
                    grow();
                }
                return true;
            }
            i = i + 1 & this.mask;
        }
    }

    private void grow() {
        // Doubling past 2^30 slots would need an int array length of 2^31, which Java cannot
        // allocate.
        if (this.keys.length >= 1 << 30) {
            throw new IllegalStateException("A map of " + this.size + " entries can't grow");
        }
        long[] oldKeys = this.keys;
        int[] oldValues = this.values;
        this.keys = new long[oldKeys.length << 1];
        this.values = new int[this.keys.length];
        Arrays.fill(this.keys, EMPTY);
        this.mask = this.keys.length - 1;
        // Every key must be re-slotted because slot() depends on mask. The old keys are distinct,
        // so the walk only looks for an EMPTY slot and never compares keys. The side entry is
        // untouched.
        for (int i = 0; i < oldKeys.length; i++) {
            if (oldKeys[i] == EMPTY) {
                continue;
            }
            int at = slot(oldKeys[i], this.mask);
            while (this.keys[at] != EMPTY) {
                at = at + 1 & this.mask;
            }
            this.keys[at] = oldKeys[i];
            this.values[at] = oldValues[i];
        }
    }

    /** A callback receiving each key and its int value. */
    @FunctionalInterface
    public interface Visitor {
        void entry(long key, int value);
    }

    /**
     * Each entry, in no particular order.
     */
    public void forEach(Visitor visitor) {
        if (this.hasEmptyKey) {
            // The side entry is reported first, then the slots in array order.
            visitor.entry(EMPTY, this.emptyKeyValue);
        }
        for (int i = 0; i < this.keys.length; i++) {
            if (this.keys[i] != EMPTY) {
                visitor.entry(this.keys[i], this.values[i]);
            }
        }
    }

    /**
     * Its keys in ascending order, independent of the table's slot layout.
     */
    public long[] sortedKeys() {
        // size already counts the side entry, so the array is filled exactly.
        long[] out = new long[this.size];
        int n = 0;
        if (this.hasEmptyKey) {
            out[n++] = EMPTY;
        }
        for (long key : this.keys) {
            if (key != EMPTY) {
                out[n++] = key;
            }
        }
        // EMPTY is Long.MIN_VALUE, so after sorting it always ends up first.
        Arrays.sort(out);
        return out;
    }
}
