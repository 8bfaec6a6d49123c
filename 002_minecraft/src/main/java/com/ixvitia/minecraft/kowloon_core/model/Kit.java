/*
 * Holds an immutable kit of equal-sized tiles, each with a unique id, plus optional per-tile
 * origins and kit-wide settings such as variants, names, sea level, biomes, filters, scripts,
 * world, connector names and workbench templates. Every public constructor and every with- or
 * filtering method ends in the private all-fields constructor, which validates and copies its
 * inputs, so each change yields a new Kit. Ids come from idsFor, which hashes a tile's blocks,
 * structure-block zones and connectors and suffixes repeats. Adjacency compares one tile's
 * positive-face connector with another's negative-face connector along an axis. builtConnector
 * instead reads through a tile's origin to its template tile.
 */
package com.ixvitia.minecraft.kowloon_core.model;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.TreeMap;

/**
 * A kit: a set of same-sized tiles with ids, fitted together by their
 * connectors.
 *
 * <p>A tile may carry the {@code origin} of the kit tile it was built from;
 * {@link #builtConnector} then reads the connector from that template, turned
 * back. A kit without origins compares the plain connectors.
 *
 * <p>Ids are derived from content, so identical tiles hash alike; occurrence
 * suffixes make each one addressable.
 */
public final class Kit {
    /** A tile built from another: the template's id, and how far it turned. */
    public record Origin(String template, int turn) {}

    private final String name;
    private final List<Tile> tiles;
    private final List<String> ids;
    /**
     * Filled by the constructor from ids, mapping each id to its tile position; indexOf and
     * builtConnector resolve ids through it.
     */
    private final Map<String, Integer> indexById = new HashMap<>();
    private final int cellSize;
    /**
     * Null means the kit records no origins at all. A non-null list may still hold null entries,
     * meaning that tile has none, which is why it is copied through an ArrayList rather than
     * List.copyOf.
     */
    private final List<Origin> origins;
    private final KitVariants variants;
    private final AddressMarks addresses;
    private final Map<String, List<String>> names;
    /**
     * Null when no sea level is set; seaLevel() turns it into an OptionalInt.
     */
    private final Integer seaLevel;
    private final KitBiomes biomes;
    private final KitFilters filters;
    private final Map<String, String> scripts;
    private final WorldSettings world;
    private final ConnectorNames connectorNames;
    private final List<WorkbenchTemplate> workbench;

    public Kit(String name, List<Tile> tiles, List<String> ids) {
        // An empty kit takes cell size 4; otherwise the first tile's size is used, and the
        // constructor then checks every other tile against it.
        this(name, tiles, ids, tiles.isEmpty() ? 4 : tiles.getFirst().size());
    }

    public Kit(String name, List<Tile> tiles, List<String> ids, int cellSize) {
        this(name, tiles, ids, cellSize, null);
    }

    public Kit(String name, List<Tile> tiles, List<String> ids, int cellSize, List<Origin> origins) {
        // Kit-wide settings start at their NONE or empty values, so only tiles, ids, size and
        // origins come from the caller.
        this(name, tiles, ids, cellSize, origins, KitVariants.NONE, AddressMarks.NONE, Map.of(), null, KitBiomes.NONE, KitFilters.NONE, Map.of(), WorldSettings.NONE, ConnectorNames.NONE, List.of());
    }

    /**
     * Validates before the object is usable: script keys, one id and one origin per tile, unique
     * ids, a supported cell size, and one size for all tiles and workbench templates; any failure
     * throws IllegalArgumentException.
     */
    private Kit(String name, List<Tile> tiles, List<String> ids, int cellSize, List<Origin> origins, KitVariants variants, AddressMarks addresses, Map<String, List<String>> names, Integer seaLevel, KitBiomes biomes, KitFilters filters, Map<String, String> scripts, WorldSettings world, ConnectorNames connectorNames, List<WorkbenchTemplate> workbench) {
        this.world = world;
        this.workbench = List.copyOf(workbench);
        this.connectorNames = connectorNames;
        // scriptProblem is called twice for a failing key, once to test and once to build the
        // message.
        for (var script : scripts.keySet()) if (TileSettings.scriptProblem(script) != null) throw new IllegalArgumentException(TileSettings.scriptProblem(script));
        // The TreeMap copy orders scripts by key and detaches them from the caller's map.
        this.scripts = Collections.unmodifiableMap(new TreeMap<>(scripts));
        this.seaLevel = seaLevel;
        this.biomes = biomes;
        this.filters = filters;
        this.variants = variants;
        this.addresses = addresses;
        // Each names list is copied on its own, and the map is sorted by key.
        var copy = new TreeMap<String, List<String>>();
        names.forEach((key, list) -> copy.put(key, List.copyOf(list)));
        this.names = Collections.unmodifiableMap(copy);
        if (tiles.size() != ids.size()) throw new IllegalArgumentException("One id per tile");
        if (origins != null && origins.size() != tiles.size()) throw new IllegalArgumentException("One origin per tile");
        this.origins = origins == null ? null : Collections.unmodifiableList(new ArrayList<>(origins));
        this.name = name;
        this.tiles = List.copyOf(tiles);
        this.ids = List.copyOf(ids);
        for (int i = 0; i < ids.size(); i++) {
            // put returns the earlier index when an id repeats; for example, ids a, b, a fail at i
            // = 2.
            if (indexById.put(ids.get(i), i) != null) throw new IllegalArgumentException("Duplicate tile id " + ids.get(i));
        }
        if (!Tile.SIZES.contains(cellSize)) throw new IllegalArgumentException("Unsupported cell size " + cellSize);
        this.cellSize = cellSize;
        // Checks the copied list against cellSize, which may have been passed in rather than taken
        // from the first tile.
        for (var tile : this.tiles) if (tile.size() != cellSize) {
            throw new IllegalArgumentException("A kit's tiles must all be one size; found " + cellSize + " and " + tile.size());
        }
        for (var template : this.workbench) if (template.cellSize() != cellSize) {
            throw new IllegalArgumentException("A kit's workbench templates are its tiles' size, " + cellSize + "; '" + template.settings().name() + "' is " + template.cellSize());
        }
    }

    /** A kit with ids derived from its tiles and no origins. */
    public static Kit of(String name, List<Tile> tiles) {
        return new Kit(name, tiles, idsFor(tiles));
    }

    public String name() { return name; }

    public List<Tile> tiles() { return tiles; }

    /** The template tile this one was built from, at what turn; empty when
     *  none is recorded. */
    public Optional<Origin> origin(int i) { return origins == null ? Optional.empty() : Optional.ofNullable(origins.get(i)); }

    /** This kit with the given origins, index for index with its tiles. */
    public Kit withOrigins(List<Origin> origins) {
        // Passing null drops all origins; a non-null list must have exactly one entry per tile or
        // the constructor throws.
        return new Kit(name, tiles, ids, cellSize, origins, variants, addresses, names, seaLevel, biomes, filters, scripts, world, connectorNames, workbench);
    }

    public KitVariants variants() { return variants; }

    public Kit withVariants(KitVariants variants) {
        return new Kit(name, tiles, ids, cellSize, origins, variants, addresses, names, seaLevel, biomes, filters, scripts, world, connectorNames, workbench);
    }

    public AddressMarks addresses() { return addresses; }

    public Kit withAddresses(AddressMarks addresses) {
        return new Kit(name, tiles, ids, cellSize, origins, variants, addresses, names, seaLevel, biomes, filters, scripts, world, connectorNames, workbench);
    }

    /** The names listed under a key; empty when there are none. */
    public List<String> names(String key) { return names.getOrDefault(key, List.of()); }

    public Map<String, List<String>> names() { return names; }

    /** The scripts; empty when the kit carries none. */
    public Map<String, String> scripts() { return scripts; }

    public Kit withScripts(Map<String, String> scripts) {
        return new Kit(name, tiles, ids, cellSize, origins, variants, addresses, names, seaLevel, biomes, filters, scripts, world, connectorNames, workbench);
    }

    /** The kit's default world. */
    public WorldSettings world() { return world; }

    /** The same shapes with every tile's script taken off them, and without
     *  the kit's scripts and default world. */
    public Kit layoutOnly() {
        // Ids and origins are carried over unchanged, so tile indexes and addresses still line up
        // with the original kit.
        var plain = tiles.stream().map(tile -> tile.withScript(null)).toList();
        // Scripts and world are reset to empty and NONE; every other setting is kept.
        return new Kit(name, plain, ids, cellSize, origins, variants, addresses, names, seaLevel, biomes, filters, Map.of(), WorldSettings.NONE, connectorNames, workbench);
    }

    /** This kit with the given default world. */
    public Kit withWorld(WorldSettings world) {
        return new Kit(name, tiles, ids, cellSize, origins, variants, addresses, names, seaLevel, biomes, filters, scripts, world, connectorNames, workbench);
    }

    /** The face and boundary names. */
    public ConnectorNames connectorNames() { return connectorNames; }

    public Kit withConnectorNames(ConnectorNames connectorNames) {
        return new Kit(name, tiles, ids, cellSize, origins, variants, addresses, names, seaLevel, biomes, filters, scripts, world, connectorNames, workbench);
    }

    /** The workbench's structure templates. */
    public List<WorkbenchTemplate> workbench() { return workbench; }

    public Kit withWorkbench(List<WorkbenchTemplate> workbench) {
        return new Kit(name, tiles, ids, cellSize, origins, variants, addresses, names, seaLevel, biomes, filters, scripts, world, connectorNames, workbench);
    }

    /** This kit with the given names. */
    public Kit withNames(Map<String, List<String>> names) {
        return new Kit(name, tiles, ids, cellSize, origins, variants, addresses, names, seaLevel, biomes, filters, scripts, world, connectorNames, workbench);
    }

    /** The sea level, when one is set. */
    public OptionalInt seaLevel() { return seaLevel == null ? OptionalInt.empty() : OptionalInt.of(seaLevel); }

    public Kit withSeaLevel(Integer y) {
        return new Kit(name, tiles, ids, cellSize, origins, variants, addresses, names, y, biomes, filters, scripts, world, connectorNames, workbench);
    }

    /** The kit's biomes. */
    public KitBiomes biomes() { return biomes; }

    public Kit withBiomes(KitBiomes biomes) {
        return new Kit(name, tiles, ids, cellSize, origins, variants, addresses, names, seaLevel, biomes, filters, scripts, world, connectorNames, workbench);
    }

    /** The kit's filters. */
    public KitFilters filters() { return filters; }

    public Kit withFilters(KitFilters filters) {
        return new Kit(name, tiles, ids, cellSize, origins, variants, addresses, names, seaLevel, biomes, filters, scripts, world, connectorNames, workbench);
    }

    /** This kit in one biome: every tile not left out of it, each stamped
     *  with it, keeping ids and origins alongside. */
    public Kit inBiome(String biome) {
        var kept = new ArrayList<Tile>();
        var keptIds = new ArrayList<String>();
        var keptOrigins = origins == null ? null : new ArrayList<Origin>();
        // Tiles left out of the biome are skipped, so later tiles move to lower indexes. Ids move
        // with them, and the new constructor rebuilds indexById for the new positions.
        for (int i = 0; i < tiles.size(); i++) {
            if (tiles.get(i).leftOutOf(biome)) continue;
            kept.add(tiles.get(i).inBiome(biome));
            keptIds.add(ids.get(i));
            // Origins are kept as they are. One whose template was dropped no longer resolves, so
            // builtConnector falls back to the tile's own connector.
            if (keptOrigins != null) keptOrigins.add(origins.get(i));
        }
        return new Kit(name, kept, keptIds, cellSize, keptOrigins, variants, addresses, names, seaLevel, biomes, filters, scripts, world, connectorNames, workbench);
    }

    /**
     * The connector a tile shows as built: when its origin's template is in
     * this kit, the template's connector on the face turned back; otherwise
     * the tile's own connector.
     */
    public Connector builtConnector(int tile, Direction face) {
        // Falls back to the tile's own connector when the kit has no origins, the tile's origin is
        // null, or its template id is not in this kit.
        var origin = origins == null ? null : origins.get(tile);
        var template = origin == null ? null : indexById.get(origin.template());
        if (template == null) return tiles.get(tile).connector(face);
        // Reads the template's connector on the face turned by the negative of the origin's turn,
        // undoing the turn the tile was built with.
        return tiles.get(template).connector(face.turned(-origin.turn()));
    }

    /** Every tile's id, in tile order. */
    public List<String> ids() { return ids; }

    public int size() { return tiles.size(); }

    /** The edge of every tile, in blocks. */
    public int cellSize() { return cellSize; }

    /** The kit index of the tile with that id. */
    public int indexOf(String id) {
        var i = indexById.get(id);
        // Unknown ids throw rather than returning a sentinel index.
        if (i == null) throw new IllegalArgumentException("Unknown tile id " + id);
        return i;
    }

    /**
     * Whether any tile of the kit may stand next to the tile across
     * {@code face}.
     */
    public boolean matches(int tile, Direction face) {
        var axis = Axis.of(face);
        // On the positive face the tile leads and the candidate follows; on the negative face the
        // roles swap. The candidates include the tile itself.
        var positive = face == axis.positive();
        for (var other = 0; other < size(); other++) {
            if (positive ? allows(axis, tile, other) : allows(axis, other, tile)) return true;
        }
        return false;
    }

    /** Whether {@code to} may follow {@code from} along {@code axis}. */
    public boolean allows(Axis axis, int from, int to) {
        return compiledFromConnectors(axis, tiles.get(from), tiles.get(to));
    }

    /** Whether {@code to} fits {@code from} by their connectors alone. */
    public static boolean compiledFromConnectors(Axis axis, Tile from, Tile to) {
        // Two tiles fit when the leading tile's positive-face connector equals the following
        // tile's negative-face connector; nothing else about the tiles is compared.
        return from.connector(axis.positive()).equals(to.connector(axis.negative()));
    }

    /**
     * Derives an id for every tile in order, suffixing duplicates.
     *
     * <p>The id is the first eight hex digits of a hash over the tile's
     * blocks, the zones of its structure blocks and its connectors.
     */
    public static List<String> idsFor(List<Tile> tiles) {
        var seen = new HashMap<String, Integer>();
        var ids = new ArrayList<String>(tiles.size());
        for (var tile : tiles) {
            var base = hash(tile);
            // merge counts how often each hash has appeared. Three identical tiles get ids h, h-2
            // and h-3. Different tiles whose eight-digit prefixes collide are suffixed the same
            // way.
            var n = seen.merge(base, 1, Integer::sum);
            ids.add(n == 1 ? base : base + "-" + n);
        }
        return ids;
    }

    private static String hash(Tile tile) {
        MessageDigest digest;
        try {
            // SHA-256 is required on every Java platform, so the exception is only rethrown
            // unchecked.
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        var c = tile.content();
        for (int y = 0; y < c.height(); y++) {
            for (int z = 0; z < c.length(); z++) {
                for (int x = 0; x < c.width(); x++) {
                    // Blocks are read in a fixed y, z, x order with a '|' after each one, so equal
                    // contents always give equal input and neighbouring state strings cannot run
                    // together.
                    digest.update((c.get(x, y, z) + "|").getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        // Structure blocks all carry the same state string, so the zones
        // they mark are hashed as well.
        for (int y = 0; y < c.height(); y++) {
            for (int z = 0; z < c.length(); z++) {
                for (int x = 0; x < c.width(); x++) {
                    if (!BlockStates.blockId(c.get(x, y, z)).equals("minecraft:structure_block")) continue;
                    var at = new Vec3i(x, y, z);
                    // Structure blocks without a zone box give null and add nothing to the hash.
                    var box = Zone.boxOf(c.blockEntity(at), at);
                    if (box != null) digest.update(("zone=" + box.min() + box.max() + ";").getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        // And the connector on every face.
        for (var dir : Direction.values()) {
            // Connectors are added in Direction.values() order, each face tagged with its key so a
            // connector moved to another face changes the hash.
            digest.update((dir.key() + "=" + String.join(",", tile.connector(dir).blocks()) + ";")
                .getBytes(StandardCharsets.UTF_8));
        }
        // Keeps 8 of the 64 hex digits, the first four bytes of the digest.
        return HexFormat.of().formatHex(digest.digest()).substring(0, 8);
    }
}
