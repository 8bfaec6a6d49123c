/*
 * The unchecked error for malformed or unexpected NBT: a bad type number, a negative length,
 * nesting past the depth limit, or a compound entry that is missing or of the wrong kind.
 */
package com.ixvitia.minecraft.kowloon_core.nbt;

/** Thrown when NBT data is malformed or not shaped as the reader expects. */
public class NbtException extends RuntimeException {

    public NbtException(String message) {
        super(message);
    }
}
