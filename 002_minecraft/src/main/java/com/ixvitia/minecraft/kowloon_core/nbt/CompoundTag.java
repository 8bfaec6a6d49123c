/*
 * Holds named child tags in a `LinkedHashMap`, so iterating `entries()` follows insertion order,
 * and a compound read then written keeps its entry order. The put methods return this for
 * chaining. The strict getters throw `NbtException` when a key is missing or of the wrong kind,
 * and the find variants return an empty Optional instead. Equality and hashing delegate to the
 * map.
 */
package com.ixvitia.minecraft.kowloon_core.nbt;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * A compound tag: an ordered map of named tags. Insertion order is preserved, so entries are
 * written back in the order they were read.
 *
 * <p>Mutable and not thread-safe. Getters throw {@link NbtException} when a key is missing or holds
 * the wrong kind; forgiving lookups use the {@code find} variants instead.
 */
public final class CompoundTag implements Tag {

    /**
     * Owned by this tag. `entries()` hands out only a read-only view, so changes go through `put`.
     */
    private final LinkedHashMap<String, Tag> entries = new LinkedHashMap<>();

    @Override
    public byte type() {
        // 10 is the compound type number that `NbtIO` writes in entry headers and expects for the
        // root.
        return 10;
    }

    /** Puts an entry, replacing any existing one with the key. Returns this for chaining. */
    public CompoundTag put(String key, Tag value) {
        // Replacing an existing key keeps that key's original position, because re-inserting into
        // a `LinkedHashMap` does not change its order.
        entries.put(key, value);
        return this;
    }

    public CompoundTag putString(String key, String value) {
        return put(key, new Tag.StringTag(value));
    }

    public CompoundTag putInt(String key, int value) {
        return put(key, new Tag.IntTag(value));
    }

    public CompoundTag putShort(String key, short value) {
        return put(key, new Tag.ShortTag(value));
    }

    public CompoundTag putByte(String key, byte value) {
        return put(key, new Tag.ByteTag(value));
    }

    public Tag get(String key) {
        // Unlike the typed getters, this returns null for a missing key instead of throwing.
        return entries.get(key);
    }

    public boolean contains(String key) {
        return entries.containsKey(key);
    }

    /** The entries in insertion order (read-only). */
    public Map<String, Tag> entries() {
        // A view, not a snapshot: later puts show through it.
        return Collections.unmodifiableMap(entries);
    }

    public int size() {
        return entries.size();
    }

    /** A copy in which nested compounds are copied too; other tags are shared. */
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        // Only direct compound children are deep-copied. A `ListTag` is shared, so compounds
        // inside a list stay shared with the original.
        entries.forEach((k, v) -> copy.put(k, v instanceof CompoundTag c ? c.copy() : v));
        return copy;
    }

    // ---- Required accessors --------------------------------------------------------------------

    private <T extends Tag> T require(String key, Class<T> type) {
        Tag tag = entries.get(key);
        // `isInstance` is false for null, so a missing key and a wrongly typed value both throw,
        // and the message says "nothing" for the missing case.
        if (!type.isInstance(tag)) {
            throw new NbtException("Expected " + type.getSimpleName() + " at '" + key + "' but found "
                    + (tag == null ? "nothing" : tag.getClass().getSimpleName()));
        }
        return type.cast(tag);
    }

    /**
     * An integer stored as a byte, short or int tag, widened to int.
     */
    public int getInt(String key) {
        // Pattern switch with an explicit `case null`, so a missing key reaches the exception
        // branch instead of throwing a NullPointerException. Byte and short values are
        // sign-extended: a byte -1 gives -1.
        return switch (entries.get(key)) {
            case Tag.ByteTag b -> b.value();
            case Tag.ShortTag s -> s.value();
            case Tag.IntTag i -> i.value();
            case null, default -> throw new NbtException("Expected an integer at '" + key
                    + "' but found " + (entries.get(key) == null ? "nothing"
                    : entries.get(key).getClass().getSimpleName()));
        };
    }

    public long getLong(String key) {
        return require(key, Tag.LongTag.class).value();
    }

    public String getString(String key) {
        return require(key, Tag.StringTag.class).value();
    }

    public byte[] getByteArray(String key) {
        return require(key, Tag.ByteArrayTag.class).value();
    }

    public int[] getIntArray(String key) {
        return require(key, Tag.IntArrayTag.class).value();
    }

    public CompoundTag getCompound(String key) {
        return require(key, CompoundTag.class);
    }

    public List<Tag> getList(String key) {
        return require(key, Tag.ListTag.class).value();
    }

    // ---- Forgiving accessors for tags that may be absent or wrongly typed ----------------------

    public Optional<CompoundTag> findCompound(String key) {
        // A wrongly typed value yields empty, the same as a missing key.
        return entries.get(key) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    public Optional<String> findString(String key) {
        return entries.get(key) instanceof Tag.StringTag s ? Optional.of(s.value()) : Optional.empty();
    }

    @Override
    public boolean equals(Object o) {
        // `LinkedHashMap` equality is ordinary map equality, so two compounds with the same
        // entries in different orders are equal.
        return o instanceof CompoundTag that && entries.equals(that.entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }

    @Override
    public String toString() {
        return "CompoundTag" + entries;
    }
}
