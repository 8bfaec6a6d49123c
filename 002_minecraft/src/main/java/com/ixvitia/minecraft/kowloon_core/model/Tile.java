/*
 * Holds one tile: a cube of content whose side is a supported cell size, a connector for each of
 * the six faces, and the tile's settings, including base and per-biome weights, left-out biomes,
 * height and distance ranges, fill, spawn and script. Instances never change. The public
 * constructors check the content and connectors, and the with methods go through private copy
 * constructors that share content and connectors with their source. extract reverses
 * Template.fromTile: it cuts out the content inside the border, reads the face patches at the
 * positions facePatchBlocks lays out, and parses the structure block's metadata. weightIn and
 * inBiome resolve biome weights, and a left-out biome overrides any weight it has.
 */
package com.ixvitia.minecraft.kowloon_core.model;

import com.ixvitia.minecraft.kowloon_core.nbt.CompoundTag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class Tile {
    /** The supported cell sizes. */
    public static final List<Integer> SIZES = List.of(4, 8, 16, 32);

    /** The largest chunk size. */
    public static final int MAX_CHUNK_SIZE = 16;

    /** The cell size a tile starts with. */
    public static final int DEFAULT_SIZE = 4;

    /** The name a tile starts with, so a label is never empty. */
    public static final String DEFAULT_NAME = "Unnamed";

    /** The weight a tile starts with. */
    public static final double DEFAULT_WEIGHT = 1.0D;

    /**
     * Shared by reference between a tile and every copy made from it.
     */
    private final BlockVolume content;
    private final int size;
    /**
     * An unmodifiable enum map holding all six directions; the constructor refuses a tile with any
     * of them missing.
     */
    private final Map<Direction, Connector> connectors;
    private final String name;
    private final double weight;
    /** Whether this tile marks a spawn. */
    private final boolean spawn;
    /** What the cell is filled with, or `null` for none. */
    private final String fill;
    /** The height range the tile is allowed at, or `null` for any. */
    private final Range height;
    /** The nearest another copy is allowed, in whole cells, or nothing to leave that be. */
    private final Range distance;
    /** Per-biome weights that take the place of the base weight. */
    private final Map<String, Double> weights;
    /** Biomes the tile is left out of. */
    private final Set<String> leftOutOf;
    /** The tile's script, or `null` to carry none. */
    private final String script;

    /**
     * Take a cube of blocks and the six faces hanging off it.
     *
     * The size is the cube's own, and has to be one of the supported sizes.
     */
    public Tile(
            final BlockVolume content,
            final Map<Direction, Connector> connectors,
            final String name,
            final double weight) {
        // Delegates with spawn false.
        this(content, connectors, name, weight, false);
    }

    public Tile(
            final BlockVolume content,
            final Map<Direction, Connector> connectors,
            final String name,
            final double weight,
            final boolean spawn) {
        // Delegates with no fill.
        this(content, connectors, name, weight, spawn, null);
    }

    public Tile(
            final BlockVolume content,
            final Map<Direction, Connector> connectors,
            final String name,
            final double weight,
            final boolean spawn,
            final String fill) {
        // Delegates with null height and distance, which leave the tile free in both.
        this(content, connectors, name, weight, spawn, fill, null, null);
    }

    public Tile(
            final BlockVolume content,
            final Map<Direction, Connector> connectors,
            final String name,
            final double weight,
            final boolean spawn,
            final String fill,
            final Range height,
            final Range distance) {
        // The content's own width sets the size, so a cube of side 4, 8, 16 or 32 is accepted and
        // anything else, or any non-cube, is refused.
        final int size = content.width();
        if (content.height() != size || content.length() != size || !SIZES.contains(size)) {
            throw new IllegalArgumentException(
                    "Tile content must be a cube of side " + sizes("or") + ", got " + content);
        }

        // Copying into a new EnumMap detaches the tile from the caller's map. The loop stops at
        // the first direction without a connector.
        final EnumMap<Direction, Connector> faces = new EnumMap<>(Direction.class);
        for (final Direction dir : Direction.values()) {
            final Connector connector = connectors.get(dir);
            if (connector == null) {
                throw new IllegalArgumentException("Tile is missing its " + dir + " connector");
            }
            faces.put(dir, connector);
        }

        this.content = content;
        this.size = size;
        this.connectors = Collections.unmodifiableMap(faces);
        this.name = name;
        this.weight = weight;
        this.spawn = spawn;
        this.fill = fill;
        this.height = height;
        this.distance = distance;
        // A tile built here starts with no biome weights, no left-out biomes and no script; the
        // with methods add them.
        this.weights = Map.of();
        this.leftOutOf = Set.of();
        this.script = null;
    }

    /**
     * Keeps the source's base weight and left-out biomes, so the new weights are still pruned
     * against them.
     */
    private Tile(final Tile from, final Map<String, Double> weights) {
        this(from, from.weight, weights, from.leftOutOf);
    }

    private Tile(final Tile from, final double weight, final Map<String, Double> weights,
            final Set<String> leftOutOf) {
        this.content = from.content;
        this.size = from.size;
        this.connectors = from.connectors;
        this.name = from.name;
        this.weight = weight;
        this.spawn = from.spawn;
        this.fill = from.fill;
        this.height = from.height;
        this.distance = from.distance;
        // A biome both left out of and weighted stays left out.
        final TreeMap<String, Double> kept = new TreeMap<>(weights);
        // For example, weights {desert: 2.0, taiga: 0.5} with leftOutOf {desert} keep only {taiga:
        // 0.5}. The TreeMap and TreeSet also store both in key order.
        kept.keySet().removeAll(leftOutOf);
        this.weights = Collections.unmodifiableMap(kept);
        this.leftOutOf = Collections.unmodifiableSet(new TreeSet<>(leftOutOf));
        this.script = from.script;
    }

    /**
     * Shares the source's weights and leftOutOf, which are already unmodifiable.
     */
    private Tile(final Tile from, final String script) {
        this.content = from.content;
        this.size = from.size;
        this.connectors = from.connectors;
        this.name = from.name;
        this.weight = from.weight;
        this.spawn = from.spawn;
        this.fill = from.fill;
        this.height = from.height;
        this.distance = from.distance;
        this.weights = from.weights;
        this.leftOutOf = from.leftOutOf;
        this.script = script;
    }

    /** This tile with [#script] set, `null` leaving it without one.
     *
     * A script with a problem is refused here.
     */
    public Tile withScript(final String script) {
        // The problem text becomes the exception message. A null script skips the check and clears
        // the script.
        if (script != null && TileSettings.scriptProblem(script) != null) {
            throw new IllegalArgumentException(TileSettings.scriptProblem(script));
        }

        // Objects.equals treats two nulls as equal, so clearing an absent script hands back this
        // tile.
        return Objects.equals(script, this.script) ? this : new Tile(this, script);
    }

    /** The script this tile carries, or `null` for none of its own. */
    public String script() {
        return script;
    }

    /**
     * This tile with its biome weights replaced.
     *
     * Weights for biomes the tile is left out of are dropped.
     */
    public Tile withWeights(final Map<String, Double> weights) {
        // Unchanged weights hand back this tile.
        return weights.equals(this.weights) ? this : new Tile(this, weights);
    }

    /**
     * This tile reread as it would sit in one biome.
     *
     * Its weight in that biome becomes the base weight, and the biome weights and left-out biomes
     * are cleared. When it has neither, the tile itself is returned.
     */
    public Tile inBiome(final String biome) {
        // For example, base weight 1.0 with {desert: 3.0} read in desert gives a tile of base
        // weight 3.0 with no biome data. Read in a left-out biome it gives base weight 0.0.
        return weights.isEmpty() && leftOutOf.isEmpty()
                ? this
                : new Tile(this, weightIn(biome), Map.of(), Set.of());
    }

    /** The per-biome weights this tile carries, or empty for none. */
    public Map<String, Double> weights() {
        return weights;
    }

    /**
     * This tile with its left-out biomes replaced.
     *
     * Weights for those biomes are dropped.
     */
    public Tile withLeftOutOf(final Set<String> biomes) {
        // The base weight is kept and the current weights are pruned against the new set. A weight
        // dropped this way is not brought back by a later call that removes the biome again.
        return biomes.equals(leftOutOf) ? this : new Tile(this, weight, weights, biomes);
    }

    /** The biomes this tile is left out of, or empty for none. */
    public Set<String> leftOutOf() {
        return leftOutOf;
    }

    /** Whether the tile is left out of the given biome. */
    public boolean leftOutOf(final String biome) {
        // A null biome is never left out.
        return biome != null && leftOutOf.contains(biome);
    }

    /**
     * The weight this tile carries in a biome.
     *
     * A biome it is left out of gets nothing. Any other goes by its own weight if it has one,
     * and by the tile's base weight otherwise. A `null` biome gets the base weight.
     */
    public double weightIn(final String biome) {
        if (biome == null) {
            return weight;
        }

        // The left-out check comes first: a biome that is left out gets 0.0 even if a weight is
        // stored for it. Otherwise, with {desert: 3.0} and base 1.0, desert gives 3.0 and plains
        // gives 1.0.
        return leftOutOf.contains(biome) ? 0.0D : weights.getOrDefault(biome, weight);
    }

    /** The supported cell sizes, phrased for a sentence. */
    public static String sizes(final String conjunction) {
        // All but the last size are joined with commas and the last is joined with the
        // conjunction, so sizes("or") gives "4, 8, 16 or 32".
        final List<String> all = SIZES.stream().map(String::valueOf).toList();
        return String.join(", ", all.subList(0, all.size() - 1)) + " " + conjunction + " " + all.getLast();
    }

    /**
     * Lift a tile out of a template.
     *
     * The content inside the border becomes the tile, the face patches its connectors, and the
     * structure block's metadata its settings.
     */
    public static Tile extract(final Template template) {
        final BlockVolume volume = template.volume();
        final int b = Template.BORDER;
        // For a side of 12, far is 9, so the corners (2, 2, 2) and (9, 9, 9) bound the 8-wide
        // content inside the border.
        final int far = template.side() - 1 - b;
        final BlockVolume content = volume.region(new Vec3i(b, b, b), new Vec3i(far, far, far));

        final EnumMap<Direction, Connector> faces = new EnumMap<>(Direction.class);
        for (final Direction dir : Direction.values()) {
            // The patches are read from the whole template's outer faces, not from the content.
            faces.put(dir, facePatch(volume, dir));
        }

        // Falls back to TileSettings.DEFAULTS when the template has no marker or the marker has no
        // metadata.
        final TileSettings settings = settings(template);

        // The public constructor checks the content's size and the six connectors first. Biome
        // weights and left-out biomes are then applied, with weights for left-out biomes dropped,
        // and the script is checked last, so a script with a problem makes extraction throw.
        return new Tile(
                content,
                faces,
                settings.name(),
                settings.weight(),
                settings.spawn(),
                settings.fill(),
                settings.height(),
                settings.distance())
                .withWeights(settings.biomeWeights())
                .withLeftOutOf(settings.leftOutOf())
                .withScript(settings.script());
    }

    /** The blocks one face's connector patch sits in, in row major order, for a volume of that side. */
    public static List<Vec3i> facePatchBlocks(final int side, final Direction dir) {
        // For side 12: lo 5, hi 6, edge 11. These are the same 2x2 bounds that Template.blank
        // fills with glass.
        final int lo = side / 2 - 1;
        final int hi = side / 2;
        final int edge = side - 1;
        final Vec3i min;
        final Vec3i max;
        switch (dir) {
            case NORTH -> {
                min = new Vec3i(lo, lo, 0);
                max = new Vec3i(hi, hi, 0);
            }
            case SOUTH -> {
                min = new Vec3i(lo, lo, edge);
                max = new Vec3i(hi, hi, edge);
            }
            case WEST -> {
                min = new Vec3i(0, lo, lo);
                max = new Vec3i(0, hi, hi);
            }
            case EAST -> {
                min = new Vec3i(edge, lo, lo);
                max = new Vec3i(edge, hi, hi);
            }
            case DOWN -> {
                min = new Vec3i(lo, 0, lo);
                max = new Vec3i(hi, 0, hi);
            }
            // This branch covers UP, the only direction left.
            default -> {
                min = new Vec3i(lo, edge, lo);
                max = new Vec3i(hi, edge, hi);
            }
        }

        // z is the outer loop and x the inner, so a NORTH patch lists (lo, lo), (hi, lo), (lo,
        // hi), (hi, hi) as (x, y) pairs at z = 0. writeFacePatch depends on this order.
        final List<Vec3i> blocks = new ArrayList<>(4);
        for (int z = min.z(); z <= max.z(); z++) {
            for (int y = min.y(); y <= max.y(); y++) {
                for (int x = min.x(); x <= max.x(); x++) {
                    blocks.add(new Vec3i(x, y, z));
                }
            }
        }
        return blocks;
    }

    /** Write a face's patch, laid out by [#facePatchBlocks]. */
    static void writeFacePatch(final BlockVolume volume, final Direction dir, final Connector connector) {
        // The side comes from the volume's width, so for a template the patch lands on its outer
        // faces. The i-th block of the connector goes to the i-th position in the list.
        final List<Vec3i> blocks = facePatchBlocks(volume.width(), dir);
        for (int i = 0; i < blocks.size(); i++) {
            volume.set(blocks.get(i), connector.blocks().get(i));
        }
    }

    /** A [dir face's patch](#facePatchBlocks) read out of a volume. */
    static Connector facePatch(final BlockVolume volume, final Direction dir) {
        // Uses the same lo, hi and edge corners as facePatchBlocks for each direction.
        final int side = volume.width();
        final int lo = side / 2 - 1;
        final int hi = side / 2;
        final int edge = side - 1;

        return switch (dir) {
            case NORTH -> Connector.of(volume, new Vec3i(lo, lo, 0), new Vec3i(hi, hi, 0));
            case SOUTH -> Connector.of(volume, new Vec3i(lo, lo, edge), new Vec3i(hi, hi, edge));
            case WEST -> Connector.of(volume, new Vec3i(0, lo, lo), new Vec3i(0, hi, hi));
            case EAST -> Connector.of(volume, new Vec3i(edge, lo, lo), new Vec3i(edge, hi, hi));
            case DOWN -> Connector.of(volume, new Vec3i(lo, 0, lo), new Vec3i(hi, 0, hi));
            case UP -> Connector.of(volume, new Vec3i(lo, edge, lo), new Vec3i(hi, edge, hi));
        };
    }

    /** The settings a builder wrote. Defaults if it never touched them. */
    public static TileSettings settings(final Template template) {
        final CompoundTag data = template.blockData();

        // A template with no marker, or with a marker that has no metadata, reads as the defaults.
        return data == null || !data.contains("metadata")
                ? TileSettings.DEFAULTS
                : TileSettings.fromMetadata(data.getString("metadata"));
    }

    /** The tile's cube of blocks, by no means the whole template. */
    public BlockVolume content() {
        return content;
    }

    public int size() {
        return size;
    }

    public Map<Direction, Connector> connectors() {
        return connectors;
    }

    public Connector connector(final Direction dir) {
        return connectors.get(dir);
    }

    public String name() {
        return name;
    }

    /** The tile's base weight. */
    public double weight() {
        return weight;
    }

    /** Whether this tile marks a spawn. */
    public boolean spawn() {
        return spawn;
    }

    /** Where in the world the tile stands, or `null` to let it sit anywhere. */
    public Range height() {
        return height;
    }

    /** The nearest another copy is allowed, in whole cells, or `null` to leave that be. */
    public Range distance() {
        return distance;
    }

    /** What the cell is filled with, or `null` for none. */
    public String fill() {
        return fill;
    }

    @Override
    public String toString() {
        // Only the name and base weight appear.
        return "Tile[" + name + ", weight " + weight + "]";
    }
}
