/*
 * Parses block-state strings into `BlockData` through the server, caching each result by its exact
 * input string, and turns `BlockData` back into interned state strings. `rotate` uses both steps
 * to turn a state by quarter turns. An invalid string throws an `IllegalArgumentException` naming
 * it. Because `computeIfAbsent` stores nothing when its function throws, an invalid string is
 * parsed again on every call.
 */
package com.ixvitia.minecraft.kowloon_core.paper;

import com.ixvitia.minecraft.kowloon_core.model.BlockStates;
import com.ixvitia.minecraft.kowloon_core.model.StateRotator;

import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.structure.StructureRotation;

/**
 * <b>Paper</b> only: {@link BlockData} access — state strings parsed to
 * block data (memoized), and block data written back as interned
 * canonical state strings.
 */
public final class PaperBlocks implements StateRotator {

    /**
     * The index is the number of clockwise quarter turns, so three turns uses
     * `COUNTERCLOCKWISE_90`.
     */
    private static final StructureRotation[] ROTATIONS = {
            StructureRotation.NONE,
            StructureRotation.CLOCKWISE_90,
            StructureRotation.CLOCKWISE_180,
            StructureRotation.COUNTERCLOCKWISE_90
    };
    /**
     * Keyed by the exact input, so two spellings of the same state are parsed and cached
     * separately.
     */
    private final ConcurrentHashMap<String, BlockData> cache = new ConcurrentHashMap<>();

    /**
     * Parses a state, memoized.
     *
     * @param state e.g. {@code minecraft:oak_stairs[facing=north,half=bottom]}
     * @return the block data
     * @throws IllegalArgumentException when it isn't a valid state
     */
    public BlockData data(final String state) {
        return cache.computeIfAbsent(state, s -> {
            try {
                return Bukkit.createBlockData(s);
            } catch (final IllegalArgumentException e) {
                throw new IllegalArgumentException("Not a valid block state: " + s, e);
            }
        });
    }

    /**
     * Re-serializes a state into the server's canonical form.
     *
     * @param state the state
     * @return the canonical, interned form
     * @throws IllegalArgumentException when it isn't a valid state
     */
    public String canonical(final String state) {
        return stateOf(data(state));
    }

    /**
     * A block data's state string, interned.
     *
     * @param data the block data
     * @return the canonical, interned state string
     */
    public static String stateOf(final BlockData data) {
        return BlockStates.intern(data.getAsString());
    }

    @Override
    public String rotate(final String state, final int quarterTurns) {
        // `floorMod` brings any count into 0 to 3; for example, -1 becomes 3 and 5 becomes 1.
        final int turns = Math.floorMod(quarterTurns, 4);
        if (turns == 0) {
            // With no turn, the input comes back as it was, without being made canonical.
            return state;
        }
        // The cached data is shared, so it is cloned before rotating to keep the cache from being
        // changed.
        final BlockData rotated = data(state).clone();
        rotated.rotate(ROTATIONS[turns]);
        return stateOf(rotated);
    }
}
