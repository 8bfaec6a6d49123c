/*
 * Compiles a kit into per-direction bitsets, one bit per tile index, that the grid solver
 * intersects with cell domains. The constructor fills the allowed-neighbour tables from the kit's
 * per-axis adjacency, builds the ground, ceiling and all masks, groups tiles whose connectors
 * match on every side, and records flags about height, distance and biome settings. Zones, edge
 * masks, variant content and facing masks are built on first use and cached on the instance. Two
 * static hashes label the kit: the fingerprint covers ids, cell size, fills and variants, and the
 * version adds weights, curves, scripts, world settings and loot marks.
 */
package com.ixvitia.minecraft.kowloon_core.solver;

import com.ixvitia.minecraft.kowloon_core.model.Axis;
import com.ixvitia.minecraft.kowloon_core.model.BlockVolume;
import com.ixvitia.minecraft.kowloon_core.model.Connector;
import com.ixvitia.minecraft.kowloon_core.model.Direction;
import com.ixvitia.minecraft.kowloon_core.model.Kit;
import com.ixvitia.minecraft.kowloon_core.model.Tile;
import com.ixvitia.minecraft.kowloon_core.model.Zone;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A {@link Kit} compiled to bitmask adjacency for the solver.
 *
 * <p>{@link #version()} extends {@link #fingerprint()} with the tile and kit
 * settings the fingerprint leaves out.
 */
public final class CompiledKit {

    private final Kit kit;
    private final int size;
    /**
     * Longs per tile bitset: the tile count rounded up to whole 64-bit words, and never below one.
     */
    private final int words;

    /** Allowed-neighbour bitset: [direction][tile][word]. */
    private final long[][][] allowed;
    /** Tiles a ground cell may hold (bedrock below). */
    private final long[] ground;
    /** Tiles a roof cell may hold (bedrock above). */
    private final long[] ceiling;
    /**
     * Every tile's bit set; each solver cell starts its domain from this.
     */
    private final long[] all;
    /** Whether any tile carries a height or distance curve. */
    private final boolean ranged;
    /** Whether any tile carries biome weights or excludes biomes. */
    private final boolean weightedByBiome;
    /** Whether two or more tiles share the same connector on every side. */
    private final boolean lookAlikes;
    /** {@code group[tile]}: the first tile with the same connectors on every side. */
    private final int[] group;
    /** Whether any tile excludes any biome. */
    private final boolean leavesOut;
    /**
     * 16 hex characters: the first 8 bytes of a SHA-256 digest.
     */
    private final String fingerprint;
    /**
     * 8 hex characters: the first 4 bytes of a SHA-256 digest.
     */
    private final String version;
    /** Replacement content cache, keyed {@code column << 32 | tile}; column 0 never enters here. */
    private final Map<Long, BlockVolume> replaced = new ConcurrentHashMap<>();

    public CompiledKit(Kit kit) {
        this.kit = kit;
        this.size = kit.size();
        // For example, 130 tiles give (130 + 63) / 64 = 3 words, and an empty kit still gets 1
        // word, so masks are never zero-length.
        this.words = Math.max(1, (size + 63) / 64);
        // Indexed by direction ordinal first, so allowed(dir, tile) is a single array lookup.
        this.allowed = new long[Direction.values().length][size][words];
        for (Axis axis : Axis.values()) {
            // Each allowed pair fills both directions at once: "to" is permitted on the positive
            // side of "from" exactly when "from" is permitted on the negative side of "to". This
            // keeps opposite directions mirror images of each other.
            long[][] pos = allowed[axis.positive().ordinal()];
            long[][] neg = allowed[axis.negative().ordinal()];
            for (int from = 0; from < size; from++) {
                for (int to = 0; to < size; to++) {
                    if (kit.allows(axis, from, to)) {
                        set(pos[from], to);
                        set(neg[to], from);
                    }
                }
            }
        }
        this.ground = new long[words];
        this.ceiling = new long[words];
        this.all = new long[words];
        for (int t = 0; t < size; t++) {
            set(all, t);
            // Compares connector block lists rather than connector objects, so any DOWN face whose
            // blocks match bedrock's blocks qualifies for ground cells; UP faces are tested the
            // same way for ceiling cells.
            if (kit.tiles().get(t).connector(Direction.DOWN).blocks().equals(Connector.BEDROCK.blocks())) set(ground, t);
            if (kit.tiles().get(t).connector(Direction.UP).blocks().equals(Connector.BEDROCK.blocks())) set(ceiling, t);
        }
        this.fingerprint = fingerprint(kit);
        this.version = version(kit);
        this.group = new int[size];
        // Keyed by the list of connector block lists, one per direction in Direction order.
        // putIfAbsent returns the earlier tile, so every look-alike maps to the lowest index. For
        // example, if tiles 0 and 2 match on every side, group[2] is 0 and lookAlikes becomes
        // true.
        Map<java.util.List<java.util.List<String>>, Integer> firstWith = new HashMap<>();
        boolean lookAlikes = false;
        for (int t = 0; t < size; t++) {
            java.util.List<java.util.List<String>> sides = new java.util.ArrayList<>();
            for (Direction d : Direction.values()) sides.add(kit.tiles().get(t).connector(d).blocks());
            Integer first = firstWith.putIfAbsent(sides, t);
            group[t] = first == null ? t : first;
            lookAlikes |= first != null;
        }
        this.lookAlikes = lookAlikes;
        boolean ranged = false;
        // A tile counts as ranged when it has a height curve or a distance curve.
        for (Tile tile : kit.tiles()) ranged |= tile.height() != null || tile.distance() != null;
        this.ranged = ranged;

        boolean byBiome = false;
        boolean leavesOut = false;
        for (Tile tile : kit.tiles()) {
            byBiome |= !tile.weights().isEmpty();
            leavesOut |= !tile.leftOutOf().isEmpty();
        }
        // Biome exclusions also count as biome weighting, so weightedByBiome is true whenever
        // leavesOut is.
        this.weightedByBiome = byBiome || leavesOut;
        this.leavesOut = leavesOut;
    }

    /** The first tile whose connectors match {@code tile}'s on every side. */
    public int group(int tile) { return group[tile]; }

    /** Whether any two tiles have the same connectors on every side. */
    public boolean lookAlikes() { return lookAlikes; }

    /** Whether any tile's weight varies with height or distance. */
    public boolean ranged() { return ranged; }

    /** Whether any tile's chance varies with its biome or it is left out of some biome. */
    public boolean weightedByBiome() { return weightedByBiome; }

    /** Whether any tile is left out of some biome. */
    public boolean leavesOut() { return leavesOut; }

    /** Whether {@code tile} is left out of {@code biome}. */
    public boolean leftOutOf(int tile, String biome) {
        // Because of the flag, no tile is looked up when no tile excludes any biome.
        return leavesOut && kit.tiles().get(tile).leftOutOf(biome);
    }

    /** {@code tile}'s weight in {@code biome}. */
    public double weightIn(int tile, String biome) {
        return kit.tiles().get(tile).weightIn(biome);
    }

    /** The sea surface's level, should the kit name one. */
    public java.util.OptionalInt seaLevel() {
        return kit.seaLevel();
    }

    /**
     * {@code tile}'s height multiplier at {@code layer} times its distance
     * multiplier at {@code distance}; the distance curve is skipped when the
     * height multiplier is zero.
     */
    public double multiplier(int tile, int layer, double distance) {
        Tile t = kit.tiles().get(tile);
        // A missing height curve counts as 1.0. For example, a height multiplier of 0.5 and a
        // distance multiplier of 0.4 give 0.2, while a height multiplier of 0.0 returns 0.0
        // without evaluating the distance curve.
        double m = t.height() == null ? 1.0 : t.height().multiplier(layer);
        return m == 0.0 || t.distance() == null ? m : m * t.distance().multiplier(distance);
    }

    /** Hash of the tile ids, cell size, fills and variants. */
    public static String fingerprint(Kit kit) {
        // The text is ids separated by commas, then the cell size, then each tile's fill tagged by
        // its id, then the variants stamp when any variant exists. Any change to this format or
        // its order changes every fingerprint.
        StringBuilder s = new StringBuilder();
        for (String id : kit.ids()) s.append(id).append(',');
        s.append("|cell:").append(kit.cellSize());
        for (int t = 0; t < kit.size(); t++) {
            var fill = kit.tiles().get(t).fill();
            if (fill != null) s.append("|fill:").append(kit.ids().get(t)).append('=').append(fill);
        }
        if (kit.variants().any()) s.append("|variants:").append(kit.variants().stamp());
        try {
            var d = MessageDigest.getInstance("SHA-256")
                    .digest(s.toString().getBytes(StandardCharsets.UTF_8));
            // Only the first 8 digest bytes are kept, which gives 16 hex characters.
            return HexFormat.of().formatHex(d, 0, 8);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so a missing algorithm is reported as an
            // unchecked state error.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Word index is i / 64 and bit index is i mod 64; for example, tile 70 lands in word 1, bit 6.
     */
    static void set(long[] bits, int i) { bits[i >>> 6] |= 1L << (i & 63); }
    static boolean has(long[] bits, int i) { return (bits[i >>> 6] & (1L << (i & 63))) != 0; }

    public Kit kit() { return kit; }

    /** {@code t}'s zone, found from its content on first use and cached. */
    public Zone zone(int t) {
        // Reads the volatile field once into a local. Concurrent first calls may each build the
        // array, but a caller only ever sees a fully built one. Tiles with no zone hold null.
        Zone[] found = zones;
        if (found == null) {
            found = new Zone[size];
            for (int i = 0; i < size; i++) {
                found[i] = Zone.find(kit.tiles().get(i).content()).zone().orElse(null);
            }
            zones = found;
        }
        return found[t];
    }

    private volatile Zone[] zones;

    /** Tiles whose edge bits equal {@code bits}; the masks are built on first use. */
    public long[] edgeMask(int bits) {
        // There are 64 masks, so edgeBits must give a value from 0 to 63 for every tile.
        // Publication works as in zone: build locally, then write the volatile field.
        long[][] masks = edgeMasks;
        if (masks == null) {
            masks = new long[64][words];
            for (int t = 0; t < size; t++) set(masks[com.ixvitia.minecraft.kowloon_core.model.TileGeometry
                    .edgeBits(kit.tiles().get(t))], t);
            edgeMasks = masks;
        }
        return masks[bits];
    }

    private volatile long[][] edgeMasks;

    public int size() { return size; }
    public int cellSize() { return kit.cellSize(); }
    public int words() { return words; }
    public Tile tile(int index) { return kit.tiles().get(index); }

    /**
     * The tile's content at {@code column}: the base content at 0, otherwise
     * the base content with that variant column applied, cached per tile and
     * column. Column 0 never enters the cache.
     */
    public BlockVolume content(int tile, int column) {
        // Column 0 returns the base content directly. Column n applies variant column n - 1, so
        // column 2 for tile 5 is cached under (2 << 32) | 5 and uses columns().get(1).
        if (column == 0) return tile(tile).content();
        return replaced.computeIfAbsent(replacedKey(tile, column),
                key -> kit.variants().columns().get(column - 1).applied(tile(tile).content()));
    }

    /** {@code column << 32 | tile}. */
    private static long replacedKey(int tile, int column) {
        // Column in the high 32 bits, tile in the low; for example, column 3 and tile 7 give
        // 0x0000000300000007.
        return (long) column << 32 | tile;
    }
    public List<Tile> tiles() { return kit.tiles(); }

    /** Tiles permitted in the given direction of {@code tile}. */
    public long[] allowed(Direction dir, int tile) { return allowed[dir.ordinal()][tile]; }

    /**
     * Cache of facing masks, keyed by direction and the connector's block list.
     */
    private final Map<List<Object>, long[]> facing = new ConcurrentHashMap<>();

    /**
     * Tiles whose connector on the side opposite {@code dir} equals
     * {@code connector}, cached per direction and connector blocks.
     */
    public long[] facing(Direction dir, Connector connector) {
        // Each tile is tested on the side opposite dir; for UP this means each tile's DOWN
        // connector is compared with the given one.
        return facing.computeIfAbsent(List.of(dir, connector.blocks()), k -> {
            long[] mask = new long[words];
            for (int tile = 0; tile < size; tile++) {
                if (connector.equals(kit.tiles().get(tile).connector(dir.opposite()))) {
                    set(mask, tile);
                }
            }
            return mask;
        });
    }

    /**
     * These return the held arrays themselves, so callers must not modify them; GridSolver only
     * copies all() into its own domains.
     */
    public long[] ground() { return ground; }
    public long[] ceiling() { return ceiling; }
    public long[] all() { return all; }

    /** The kit's fingerprint; see {@link #fingerprint(Kit)}. */
    public String fingerprint() { return fingerprint; }

    /** The kit's version; see {@link #version(Kit)}. */
    public String version() { return version; }

    /** Hash of the fingerprint plus tile weights, curves, spawns, scripts,
     *  biome exclusions, kit settings and loot marks. */
    public static String version(Kit kit) {
        // Builds on the fingerprint text rather than the fingerprint hash. Biome weights go
        // through a TreeMap, so the map's iteration order cannot change the hash.
        StringBuilder s = new StringBuilder(fingerprint(kit));
        for (var tile : kit.tiles()) {
            s.append("|tile:").append(tile.weight()).append(',').append(new java.util.TreeMap<>(tile.weights())).append(',')
                    .append(tile.height()).append(',').append(tile.distance()).append(',')
                    .append(tile.spawn());
            if (tile.script() != null) {
                s.append(",script=").append(tile.script());
            }
            if (!tile.leftOutOf().isEmpty()) {
                s.append(",never=").append(tile.leftOutOf());
            }
        }
        // An absent sea level appends an empty value, which keeps "|sea:" present in the text
        // either way.
        s.append("|sea:").append(kit.seaLevel().isPresent() ? kit.seaLevel().getAsInt() : "");
        s.append("|biomes:").append(kit.biomes());
        s.append("|filters:").append(kit.filters());
        s.append("|addresses:").append(kit.addresses());
        s.append("|names:").append(kit.names());
        if (!kit.scripts().isEmpty()) s.append("|scripts:").append(kit.scripts());
        if (kit.world().any()) s.append("|world:").append(kit.world());
        // Loot marks by position within each tile.
        for (int t = 0; t < kit.size(); t++) {
            // Marks are keyed "x,y,z" in a sorted map, so their order in the text is fixed. Only
            // tiles that have marks contribute, each tagged by its index.
            var marks = new java.util.TreeMap<String, String>();
            kit.tiles().get(t).content().blockEntities().forEach((at, data) ->
                    com.ixvitia.minecraft.kowloon_core.model.LootMark.of(data).ifPresent(mark ->
                            marks.put(at.x() + "," + at.y() + "," + at.z(), mark.name() + "=" + mark.tableKey())));
            if (!marks.isEmpty()) {
                s.append("|loot:").append(t).append(marks);
            }
        }
        try {
            var d = MessageDigest.getInstance("SHA-256")
                    .digest(s.toString().getBytes(StandardCharsets.UTF_8));
            // Only the first 4 digest bytes are kept, which gives 8 hex characters.
            return HexFormat.of().formatHex(d, 0, 4);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
