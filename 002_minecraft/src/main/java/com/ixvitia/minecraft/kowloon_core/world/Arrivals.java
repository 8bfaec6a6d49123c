/*
 * Picks a landing position for a player. The constructor records, for each tile index in the kit,
 * whether it is a preferred spawn tile, its spawn marker and whether it holds ground. find draws
 * up to four random block coordinates within RADIUS. Each draw's search walks chunks
 * nearest-first, generating any that are missing through the Chunks callback, and tests shuffled
 * rooms with TileSpots. Block states are read through a per-call cache of built room contents. If
 * every draw fails, it falls back to the highest open column at the last draw.
 */
package com.ixvitia.minecraft.kowloon_core.world;

import com.ixvitia.minecraft.kowloon_core.model.BlockStates;
import com.ixvitia.minecraft.kowloon_core.model.BlockVolume;
import com.ixvitia.minecraft.kowloon_core.model.Tile;
import com.ixvitia.minecraft.kowloon_core.model.TileGeometry;
import com.ixvitia.minecraft.kowloon_core.model.Vec3i;
import com.ixvitia.minecraft.kowloon_core.solver.ChunkTiles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.LongPredicate;
import java.util.logging.Logger;

/**
 * Finds somewhere safe for a player to arrive on a ground-holding tile, preferring spawn tiles.
 *
 * <p>Draws four random coordinates and only inspects the chunks around each, generating chunks
 * that are not generated yet. If none of the draws yields a safe spot, the player arrives on the
 * highest open column at the last coordinate and a warning is logged.</p>
 */
public final class Arrivals {

    /** Landing radius, in blocks, from the origin. */
    public static final int RADIUS = 1_000;
    /** Chunk radius searched around each coordinate draw. */
    public static final int SEARCH_CHUNKS = 5;
    /** Retries after a first, nowhere-safe draw — four coordinates in total before falling back. */
    public static final int RETRIES = 3;

    /** Most recently built rooms kept in the cache. */
    private static final int BUILT_ROOMS = 64;

    /**
     * Holds every chunk offset in the 11 by 11 square around a draw (121 offsets), shared by all
     * searches.
     */
    private static final List<int[]> OFFSETS = offsets();

    private final TileCells rooms;
    private final ChunkTiles.Contents contents;
    private final int maxY;
    private final String worldName;
    private final Logger logger;

    /** True where the tile is a spawn tile or has a spawn marker; these are preferred. */
    private final boolean[] spawnTile;
    /** Each tile's spawn marker; null where there is none. */
    private final Vec3i[] markers;
    /** Whether any tile is a spawn tile at all. */
    private final boolean anySpawn;

    /** True where the tile has a zone or any solid ground block. */
    private final boolean[] holdsGround;
    /** Whether any tile is a ground tile at all; without one, nowhere qualifies. */
    private final boolean anyGround;

    private static List<int[]> offsets() {
        List<int[]> out = new ArrayList<>();
        int half = SEARCH_CHUNKS;
        for (int dx = -half; dx <= half; dx++)
            for (int dz = -half; dz <= half; dz++)
                out.add(new int[]{dx, dz});
        // Orders offsets by squared distance, so (0,0) comes first and then the four offsets at
        // distance 1; List.sort is stable, so ties keep their dx-then-dz order.
        out.sort(Comparator.comparingInt(o -> o[0] * o[0] + o[1] * o[1]));
        return List.copyOf(out);
    }

    public Arrivals(
            TileCells rooms, ChunkTiles.Contents contents, int maxY, String worldName, Logger logger) {
        this.rooms = rooms;
        this.contents = contents;
        this.maxY = maxY;
        this.worldName = worldName;
        this.logger = logger;

        // Indexed by kit tile index, the value that rooms.tile(room) yields in search.
        int tiles = rooms.kit().size();
        spawnTile = new boolean[tiles];
        markers = new Vec3i[tiles];
        boolean any = false;
        for (int t = 0; t < tiles; t++) {
            markers[t] = TileGeometry.spawnMarker(rooms.kit().tile(t)).orElse(null);
            // A tile counts as a spawn tile if it is flagged as one or if it carries a spawn
            // marker.
            spawnTile[t] = rooms.kit().tile(t).spawn() || markers[t] != null;
            any |= spawnTile[t];
        }
        anySpawn = any;

        holdsGround = new boolean[tiles];
        boolean ground = false;
        for (int t = 0; t < tiles; t++) {
            // A zone alone is enough to count as ground, even if the tile has no solid block.
            holdsGround[t] = rooms.kit().zone(t) != null || hasGround(rooms.kit().tile(t));
            ground |= holdsGround[t];
        }
        anyGround = ground;
    }

    /**
     * Scans the tile's size-cubed content and stops at the first solid ground block; a cube
     * without one gives false.
     */
    private static boolean hasGround(Tile tile) {
        int size = tile.size();
        for (int x = 0; x < size; x++)
            for (int y = 0; y < size; y++)
                for (int z = 0; z < size; z++)
                    if (TileSpots.solidGround(tile.content().get(x, y, z)))
                        return true;
        return false;
    }

    /** A land position; {@code occupied} skips rooms that are already taken. */
    public Vec3i find(
            Random random,
            Chunks chunks,
            LongPredicate occupied,
            TileSpots.SpotCheck check) {
        // Small least-recently-used cache of built room contents.
        Map<Long, BlockVolume> built = new LinkedHashMap<>(BUILT_ROOMS, 0.75f, true) {
            // The map is access-ordered (the third constructor argument), so the eldest entry is
            // the least recently used one.
            @Override
            protected boolean removeEldestEntry(Map.Entry<Long, BlockVolume> eldest) {
                // Evicts as soon as a 65th room is inserted. The cache lives only for one find
                // call.
                return size() > BUILT_ROOMS;
            }
        };
        TileSpots.StateAt states = (x, y, z) -> stateAt(x, y, z, built);

        // Declared outside the loop so that the fallback after the loop can use the last draw.
        int x = 0;
        int z = 0;
        // Runs with attempt from 0 to RETRIES inclusive, so there are four draws in all.
        for (int attempt = 0; attempt <= RETRIES; attempt++) {
            x = coordinate(random);
            z = coordinate(random);
            Vec3i spot = search(x, z, random, chunks, occupied, check, states);
            if (spot != null) return spot;
        }

        Vec3i last = highestOpen(x, z, chunks, states);
        logger.warning("World '" + worldName + "': found nowhere safe to arrive within "
                + SEARCH_CHUNKS + " chunks of " + (RETRIES + 1)
                + " random coordinates, so a player arrived at "
                + last.x() + " " + last.y() + " " + last.z() + ".");
        return last;
    }

    /** Uniform in [-RADIUS, RADIUS]. */
    private int coordinate(Random random) {
        // nextInt(2001) gives 0 to 2000; subtracting 1000 gives -1000 to 1000.
        return random.nextInt(2 * RADIUS + 1) - RADIUS;
    }

    private Vec3i search(
            int x,
            int z,
            Random random,
            Chunks chunks,
            LongPredicate occupied,
            TileSpots.SpotCheck check,
            TileSpots.StateAt states) {
        // With no ground tile, every draw returns null here, so find always ends at the fallback.
        if (!anyGround) return null;
        // The arithmetic shift floors for negative values too: block -1 lies in chunk -1, not
        // chunk 0.
        int chunkX = x >> 4;
        int chunkZ = z >> 4;
        int size = rooms.size();
        // Sets how many room positions per axis are sampled in one chunk. Size 4 gives 4 (offsets
        // 0, 4, 8, 12), size 5 gives 3, and size 16 or more gives 1.
        int across = Math.max(1, 16 / size);

        // Regions already searched, and the caller's check limited to below maxY.
        Set<Long> regions = new HashSet<>();
        TileSpots.SpotCheck inWorld =
                (at, below, feet, head) -> at.y() < maxY && check.ok(at, below, feet, head);

        // Holds the first spot found on a non-spawn ground tile, kept until a spawn spot turns up
        // or the offsets run out.
        Vec3i other = null;
        for (int[] offset : OFFSETS) {
            int cx = chunkX + offset[0];
            int cz = chunkZ + offset[1];
            int bx = cx << 4;
            int bz = cz << 4;
            // Chunks within one region share the same rooms; search each region once.
            long region =
                    ((long) Math.floorDiv(bx, Math.max(size, 16)) << 32)
                            ^ (Math.floorDiv(bz, Math.max(size, 16)) & 0xFFFFFFFFL);
            if (!regions.add(region)) continue;
            // Chunk generation must happen before roomsAt, which reads that chunk's rooms.
            if (!rooms.generated(bx, bz)) chunks.generate(cx, cz);

            List<Long> roomIds = new ArrayList<>();
            for (int i = 0; i < across; i++)
                for (int j = 0; j < across; j++)
                    roomIds.addAll(rooms.roomsAt(bx + i * size, bz + j * size));
            // Shuffles with the caller's Random, so the room chosen within a chunk depends on the
            // draw rather than on layout order.
            Collections.shuffle(roomIds, random);

            for (long room : roomIds) {
                int tile = rooms.tile(room);
                if (!holdsGround[tile] || occupied.test(room)) continue;
                // Spawn tiles are preferred; the first plain ground tile found is kept as a fallback.
                if (!spawnTile[tile] && other != null) continue;
                Vec3i spot =
                        TileSpots.find(size, markers[tile], rooms.origin(room), states, inWorld);
                if (spot == null) continue;
                // A spawn spot wins at once. If the kit has no spawn tile at all, the first ground
                // spot is final.
                if (spawnTile[tile] || !anySpawn) return spot;
                other = spot;
            }
        }
        return other;
    }

    /**
     * A negative room id means no room covers the block, and the state reads as null. Otherwise,
     * the room is built once at its origin and read in room-local coordinates.
     */
    private String stateAt(int x, int y, int z, Map<Long, BlockVolume> built) {
        long room = rooms.room(x, y, z);
        if (room < 0) return null;
        Vec3i o = rooms.origin(room);
        BlockVolume content = built.computeIfAbsent(
                room, r -> contents.of(rooms.tile(r), o.x(), o.y(), o.z()));
        String state = content.get(x - o.x(), y - o.y(), z - o.z());
        // Structure voids and structure blocks read as air.
        String id = BlockStates.blockId(state);
        return id.equals("minecraft:structure_void") || id.equals("minecraft:structure_block")
                ? "minecraft:air"
                : state;
    }

    /** The last resort: generate the chunk there and take the highest open column. */
    private Vec3i highestOpen(int x, int z, Chunks chunks, TileSpots.StateAt states) {
        // rooms.generated takes block coordinates, while Chunks.generate takes chunk coordinates,
        // hence the shift.
        if (!rooms.generated(x, z)) chunks.generate(x >> 4, z >> 4);
        // Scans down from maxY for the first block that is clear, has a clear block above it and
        // stands on solid ground. If no such block exists, the result is (x, maxY, z).
        for (int y = maxY; y >= rooms.minY(); y--)
            if (TileSpots.clear(states.at(x, y, z)) && TileSpots.clear(states.at(x, y + 1, z))
                    && TileSpots.solidGround(states.at(x, y - 1, z)))
                return new Vec3i(x, y, z);
        return new Vec3i(x, maxY, z);
    }

    /** Generates the tiles of one chunk. */
    @FunctionalInterface
    public interface Chunks {
        /**
         * Receives chunk coordinates, that is, block coordinates shifted right by 4.
         */
        void generate(int chunkX, int chunkZ);
    }
}
