/*
 * The NBT tag kinds as one sealed type, so `NbtIO` can switch over every kind without a default.
 * Each record carries its payload in `value()` and knows its type number, the byte that `NbtIO`
 * writes in entry and list headers. `CompoundTag` is the one mutable kind and lives in its own file.
 */
package com.ixvitia.minecraft.kowloon_core.nbt;

import java.util.List;

/** One NBT tag. {@link #type()} is the tag's type number in the binary format. */
public sealed interface Tag permits Tag.ByteTag, Tag.ShortTag, Tag.IntTag, Tag.LongTag, Tag.FloatTag,
        Tag.DoubleTag, Tag.ByteArrayTag, Tag.StringTag, Tag.ListTag, CompoundTag, Tag.IntArrayTag,
        Tag.LongArrayTag {

    byte type();

    record ByteTag(byte value) implements Tag {
        public byte type() { return 1; }
    }

    record ShortTag(short value) implements Tag {
        public byte type() { return 2; }
    }

    record IntTag(int value) implements Tag {
        public byte type() { return 3; }
    }

    record LongTag(long value) implements Tag {
        public byte type() { return 4; }
    }

    record FloatTag(float value) implements Tag {
        public byte type() { return 5; }
    }

    record DoubleTag(double value) implements Tag {
        public byte type() { return 6; }
    }

    record ByteArrayTag(byte[] value) implements Tag {
        public byte type() { return 7; }
    }

    record StringTag(String value) implements Tag {
        public byte type() { return 8; }
    }

    /** A list whose items all have the kind {@code elementType}; the list is read-only. */
    record ListTag(byte elementType, List<Tag> value) implements Tag {
        public ListTag {
            value = List.copyOf(value);
        }

        public static ListTag of(byte elementType, List<? extends Tag> items) {
            return new ListTag(elementType, List.copyOf(items));
        }

        public byte type() { return 9; }
    }

    record IntArrayTag(int[] value) implements Tag {
        public byte type() { return 11; }
    }

    record LongArrayTag(long[] value) implements Tag {
        public byte type() { return 12; }
    }
}
