/*
 * Tracks which room each player is in from one snapshot per tick and derives room transitions and
 * timed events from that memory. changes compares the snapshot with roomOf and updates the three
 * maps together: roomOf keeps only players who are in a room, occupants keeps only rooms with a
 * positive count, and occupiedSince holds exactly the rooms in occupants. due reads occupiedSince
 * to report rooms whose time since becoming occupied lands on an interval. The query methods read
 * whatever the last changes call left.
 */
package com.ixvitia.minecraft.kowloon_core.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.LongFunction;

/**
 * Who is in which room, how many players each room holds, and since which tick each room has been
 * occupied, kept up to date from one snapshot per tick.
 *
 * <p>Rooms are identified by non-negative keys; a negative key, or no entry, means a player is in
 * no room.
 */
public final class CellTracker {
    /** What happened to a room, or to a player since the last snapshot, in one tick. */
    public enum What {
        /** The player moved out of the room. */
        LEAVE,
        /** The room's last occupant left. */
        EMPTIED,
        /** The room's first occupant arrived. */
        OCCUPIED,
        /** The player just moved in. */
        ENTER
    }

    /** One room/player transition; {@code player} is null for {@link What#EMPTIED}/{@link What#OCCUPIED}. */
    public record Change(long room, What what, UUID player) {}

    /** A room's occupancy clock has reached a multiple of {@code ticks}. */
    public record Due(long room, int ticks) {}

    /**
     * Only players in a room are kept, because a move to a negative key removes the entry; in()
     * therefore never finds a negative room.
     */
    private final Map<UUID, Long> roomOf = new HashMap<>();
    /**
     * A count that drops to zero is removed at once, so every stored count is positive and
     * occupied() lists just the rooms with someone in them.
     */
    private final Map<Long, Integer> occupants = new HashMap<>();
    /**
     * Holds the tick each room last went from empty to occupied; a room emptied and refilled
     * within one tick keeps its old tick.
     */
    private final Map<Long, Long> occupiedSince = new HashMap<>();

    /**
     * Merges a tick's snapshot into the memory and returns what changed: all leaves, then emptied
     * rooms, then newly occupied rooms, then all enters, each group in ascending order.
     *
     * @param rooms the snapshot keyed by player; a player who is absent or mapped to a negative
     *     key is in no room
     */
    public List<Change> changes(long tick, Map<UUID, Long> rooms) {
        List<Change> leaves = new ArrayList<>();
        List<Change> enters = new ArrayList<>();
        // Players from both the memory and the snapshot are visited, so those missing from the
        // snapshot are seen leaving; the TreeSet puts leaves and enters in UUID order.
        var everyone = new TreeSet<UUID>(roomOf.keySet());
        everyone.addAll(rooms.keySet());
        var gained = new TreeMap<Long, Integer>();
        Set<Long> ranOut = new TreeSet<>();
        for (var player : everyone) {
            long before = roomOf.getOrDefault(player, -1L);
            long after = rooms.getOrDefault(player, -1L);
            if (before == after) continue;
            if (before >= 0) {
                leaves.add(new Change(before, What.LEAVE, player));
                // Counts drop here before any arrival is added, so a room whose last occupant
                // leaves reaches zero and lands in ranOut even if someone enters it this tick.
                if (occupants.merge(before, -1, Integer::sum) <= 0) {
                    occupants.remove(before);
                    ranOut.add(before);
                }
            }
            if (after >= 0) {
                // Arrivals are only tallied during the loop and added afterwards, so the check
                // below sees each room's count after all leaves.
                gained.merge(after, 1, Integer::sum);
                enters.add(new Change(after, What.ENTER, player));
                roomOf.put(player, after);
            } else {
                roomOf.remove(player);
            }
        }
        var emptied = new ArrayList<Change>();
        var occupied = new ArrayList<Change>();
        // Example: room 5 holds only A, and A moves to 7 while B enters 5. The loop leaves room 5
        // at zero in ranOut and gains {5:1, 7:1}. Here room 5 is taken out of ranOut with no
        // event, and room 7, which was empty, gets OCCUPIED at this tick.
        for (var e : gained.entrySet()) {
            int before = occupants.getOrDefault(e.getKey(), 0);
            occupants.put(e.getKey(), before + e.getValue());
            // a room emptied and refilled in the same tick is neither: the clock never stopped
            if (before == 0 && !ranOut.remove(e.getKey())) {
                occupiedSince.put(e.getKey(), tick);
                occupied.add(new Change(e.getKey(), What.OCCUPIED, null));
            }
        }
        // Rooms still in ranOut stayed empty, and the TreeSet yields them in ascending order.
        for (long room : ranOut) {
            occupiedSince.remove(room);
            emptied.add(new Change(room, What.EMPTIED, null));
        }
        var out = new ArrayList<>(leaves);
        out.addAll(emptied);
        out.addAll(occupied);
        out.addAll(enters);
        return out;
    }

    /**
     * Occupied rooms whose occupancy clock is at a positive multiple of one of {@code intervals};
     * the function is asked only for occupied rooms, in ascending order.
     */
    public List<Due> due(long tick, LongFunction<Set<Integer>> intervals) {
        var out = new ArrayList<Due>();
        // Iterates a sorted copy of the keys, which gives the ascending order.
        for (long room : new TreeSet<>(occupiedSince.keySet())) {
            long elapsed = tick - occupiedSince.get(room);
            // Skips the tick of occupation itself (elapsed zero), so a room is never due at the
            // moment it fills.
            if (elapsed <= 0) continue;
            // Example: a room occupied at tick 100 and asked at tick 160 with intervals {20, 30,
            // 40} has elapsed 60, so 20 and 30 are reported, in the set's own iteration order. An
            // interval of zero makes the modulo throw.
            for (int interval : intervals.apply(room)) if (elapsed % interval == 0) out.add(new Due(room, interval));
        }
        return out;
    }

    /** The room the player is in according to the last snapshot, or {@code -1}. */
    public long roomOf(UUID player) {
        return roomOf.getOrDefault(player, -1L);
    }

    /** Who the last snapshot put in {@code room}, in id order. */
    public List<UUID> in(long room) {
        var there = new ArrayList<UUID>();
        // Scans every tracked player, so the cost grows with the number of players, not with the
        // size of the room.
        roomOf.forEach((player, at) -> { if (at == room) there.add(player); });
        // A null comparator sorts by the UUIDs' natural order.
        there.sort(null);
        return there;
    }

    /** The rooms with someone in them, ascending. */
    public Set<Long> occupied() {
        return new TreeSet<>(occupants.keySet());
    }

    /** How many players the last snapshot put in {@code room}. */
    public int occupants(long room) {
        return occupants.getOrDefault(room, 0);
    }
}
