/*
 * Helpers for block state strings such as `minecraft:oak_stairs[facing=north]`: the bare block
 * id in front of the properties, and one shared copy of each state so the many cells and
 * connectors holding the same state keep a single string.
 */
package com.ixvitia.minecraft.kowloon_core.model;

import java.util.concurrent.ConcurrentHashMap;

/** Block state strings. */
public final class BlockStates {

    private static final ConcurrentHashMap<String, String> SHARED = new ConcurrentHashMap<>();

    private BlockStates() {
    }

    /** The block id without its properties: {@code minecraft:chest[facing=west]} gives {@code minecraft:chest}. */
    public static String blockId(String state) {
        int open = state.indexOf('[');
        return open < 0 ? state : state.substring(0, open);
    }

    /** One shared instance for equal states. */
    public static String intern(String state) {
        return SHARED.computeIfAbsent(state, s -> s);
    }
}
