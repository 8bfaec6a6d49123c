/*
 * Keeps workers apart by chunk. acquire waits on the gate's monitor until a chunk and its checked
 * neighbours are free, then holds the chunk; release frees the chunk and wakes every waiter so
 * each can recheck. The busy set is the only shared state, and it is read and changed only under
 * the gate's lock. Each acquire is meant to be matched by a release of the same coordinates.
 */
package com.ixvitia.minecraft.kowloon_core.world;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps workers apart by chunk: a chunk can only be acquired while neither it nor any of its four
 * side neighbours (all eight neighbours, for {@link #regions}) is held by another worker.
 */
public final class ChunkGate {
    /**
     * Holds the packed keys of the held chunks. A chunk is added only when none of its checked
     * neighbours is held, so no two held chunks are ever checked neighbours of each other.
     */
    private final Set<Long> busy = new HashSet<>();
    private final boolean corners;

    /** A gate that checks a chunk and its four side neighbours. */
    public ChunkGate() {
        this(false);
    }

    /**
     * @param corners also check the four diagonal neighbours
     */
    private ChunkGate(boolean corners) {
        this.corners = corners;
    }

    /** A gate that checks a chunk and all eight of its neighbours. */
    public static ChunkGate regions() {
        return new ChunkGate(true);
    }

    private static long key(int cx, int cz) {
        // cx fills the high 32 bits and cz the low 32. Masking cz stops a negative cz from
        // sign-extending over cx, so (1, -1) packs to 0x00000001FFFFFFFF.
        return ((long) cx << 32) ^ (cz & 0xffffffffL);
    }

    private boolean blocked(int cx, int cz) {
        if (busy.contains(key(cx, cz)) || busy.contains(key(cx + 1, cz)) || busy.contains(key(cx - 1, cz))
                || busy.contains(key(cx, cz + 1)) || busy.contains(key(cx, cz - 1))) return true;
        return corners && (busy.contains(key(cx + 1, cz + 1)) || busy.contains(key(cx + 1, cz - 1))
                || busy.contains(key(cx - 1, cz + 1)) || busy.contains(key(cx - 1, cz - 1)));
    }

    /**
     * Blocks until neither the chunk nor a checked neighbour is held, then holds the chunk. An
     * interrupt while waiting doesn't stop the wait; the interrupt flag is restored afterwards.
     */
    public synchronized void acquire(int cx, int cz) {
        boolean interrupted = false;
        // The check is repeated in a loop because a wake-up only means that some chunk was
        // released, not that this chunk's neighbourhood is free.
        while (blocked(cx, cz)) {
            try {
                wait();
            } catch (InterruptedException e) {
                // The interrupt is remembered and the wait continues, so the method always returns
                // holding the chunk.
                interrupted = true;
            }
        }
        busy.add(key(cx, cz));
        if (interrupted) Thread.currentThread().interrupt();
    }

    /** Releases the chunk and wakes blocked workers. */
    public synchronized void release(int cx, int cz) {
        busy.remove(key(cx, cz));
        // notifyAll is needed because waiters wait for different chunks; a single notify could
        // wake one that is still blocked and leave a free one asleep.
        notifyAll();
    }

    /** How many chunks are held. */
    synchronized int inProgress() {
        return busy.size();
    }
}
