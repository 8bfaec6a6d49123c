/*
 * Stores kits as folders under a root. Save builds a whole kit folder (tile schematics, workbench
 * templates, kit.yml, and carried-over names files and scripts) in a hidden temp folder beside it.
 * It then swaps that folder in with two atomic moves, keeping a hidden backup to restore if the
 * swap fails. Loading parses kit.yml with SnakeYAML into plain maps and lists, checks format and
 * cell size, reads each tile's schematic, then reads biomes, prunes tile weights to known biomes
 * and layers on the optional sections. Each section's writer leaves out values at their defaults
 * and its reader restores the same defaults, so each pair must change together. Broken tiles,
 * filters, biomes, addresses or connector names fail the whole kit with a KitException, while bad
 * workbench templates, world settings, oversized scripts and unknown biome names are warned about
 * and dropped.
 */
package com.ixvitia.minecraft.kowloon_core.kit;

import com.ixvitia.minecraft.kowloon_core.model.AddressMarks;
import com.ixvitia.minecraft.kowloon_core.model.BlockVolume;
import com.ixvitia.minecraft.kowloon_core.model.Connector;
import com.ixvitia.minecraft.kowloon_core.model.ConnectorNames;
import com.ixvitia.minecraft.kowloon_core.model.Direction;
import com.ixvitia.minecraft.kowloon_core.model.Kit;
import com.ixvitia.minecraft.kowloon_core.model.KitBiomes;
import com.ixvitia.minecraft.kowloon_core.model.KitFilters;
import com.ixvitia.minecraft.kowloon_core.model.KitVariants;
import com.ixvitia.minecraft.kowloon_core.model.Range;
import com.ixvitia.minecraft.kowloon_core.model.Template;
import com.ixvitia.minecraft.kowloon_core.model.Tile;
import com.ixvitia.minecraft.kowloon_core.model.TileSettings;
import com.ixvitia.minecraft.kowloon_core.model.Turns;
import com.ixvitia.minecraft.kowloon_core.model.WorkbenchTemplate;
import com.ixvitia.minecraft.kowloon_core.model.WorldSettings;
import com.ixvitia.minecraft.kowloon_core.schematic.SpongeSchematic;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.ProviderNotFoundException;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Reads and writes kits: folders of Sponge schematic {@code .schem} tile files plus a
 * {@code kit.yml} manifest.
 */
public final class KitStore {

    /** The only on-disk format version this code reads and writes. */
    public static final int FORMAT = 3;
    /** The file each kit folder is, next to its tiles. */
    public static final String MANIFEST = "kit.yml";
    /** The ending of a names file's name, after the key it belongs to. */
    public static final String NAMES_SUFFIX = "-names.txt";
    /** The folder a kit's workbench templates are saved in. */
    public static final String WORKBENCH = "workbench";
    /** The folder a kit's scripts are bundled in. */
    public static final String SCRIPTS = "scripts";
    /** The ending of a script file's name. */
    public static final String SCRIPT_SUFFIX = ".lua";
    /** The largest script file a kit reads, in bytes. */
    public static final int MAX_SCRIPT_BYTES = 262144;

    /** A kit name is also a file name, so it stays to the forms every platform accepts. */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_-]{1,64}");

    /**
     * The folder every kit of this store is a subfolder of; save also puts its hidden temporary
     * and backup folders here, beside the kits themselves.
     */
    private final Path root;
    /**
     * The data version handed to the encoder for every tile and workbench template written; the
     * readers in this class never compare it against what they read.
     */
    private final int dataVersion;
    private final Logger logger;
    /**
     * Turns a block volume into file bytes; save and the workbench writer both go through it, so a
     * substitute encoder changes every schematic this store writes.
     */
    private final TileEncoder encoder;

    public KitStore(Path root, int dataVersion, Logger logger) {
        // The public constructor writes tiles with SpongeSchematic.write, the format load reads
        // back with SpongeSchematic.read.
        this(root, dataVersion, logger, SpongeSchematic::write);
    }

    /** Takes the encoder that writes each tile's file. */
    KitStore(final Path root, final int dataVersion, final Logger logger,
             final TileEncoder encoder) {
        this.root = root;
        this.dataVersion = dataVersion;
        this.logger = logger;
        this.encoder = encoder;
    }

    /** Tells whether a kit name is safe to be a folder. */
    public static boolean isValidName(final String name) {
        // Null fails before the matcher runs. The pattern allows no dot or slash, so a valid name
        // can't climb out of root or name the hidden '.name.tmp-' and '.name.old' folders save
        // uses: 'my-kit_2' passes, while 'my.kit', '../x' and the empty string fail.
        return name != null && NAME.matcher(name).matches();
    }

    /** Resolves a kit's folder, refusing any name that is not a plain file name. */
    private Path kitDir(final String name) {
        // Every kit folder built from a name comes through here first, so an invalid name throws
        // before any file is touched.
        if (!isValidName(name)) {
            throw new KitException("Invalid kit name '" + name + "': use 1-64 letters, digits, '_' or '-'");
        }
        return root.resolve(name);
    }

    /** Tells whether a kit with this name is on disk, without reading it. */
    public boolean exists(final String name) {
        // Unlike stamp, an invalid name throws here rather than answering false.
        return Files.isRegularFile(kitDir(name).resolve(MANIFEST));
    }

    /** Encodes one tile's blocks as its schematic file. */
    @FunctionalInterface
    interface TileEncoder {
        /** Renders {@code volume} as schematic file bytes at {@code dataVersion}. */
        byte[] encode(BlockVolume volume, int dataVersion) throws IOException;
    }

    /**
     * A kit manifest's identity, read from the file system.
     *
     * @param size    how many bytes the file holds.
     * @param modified when it was last written.
     * @param file    what names the file, where the file system can name it.
     */
    public record Stamp(long size, long modified, Object file) {

    }

    /**
     * Gives a kit manifest's identity, or nothing where the name is invalid or the file could not
     * be read.
     */
    public Optional<Stamp> stamp(final String name) {
        // An invalid name gives empty rather than throwing, so callers may pass any string without
        // guarding it.
        if (!isValidName(name)) {
            return Optional.empty();
        }
        final BasicFileAttributes read;
        try {
            // One attributes read gives size, time and key together; a missing file or folder
            // surfaces as an IOException and so as empty.
            read =
                Files.readAttributes(root.resolve(name).resolve(MANIFEST), BasicFileAttributes.class);
        } catch (final IOException e) {
            return Optional.empty();
        }
        // A folder named kit.yml reads without error but is no manifest, so it too gives empty.
        // Times are cut to whole milliseconds.
        return read.isRegularFile() ? Optional.of(
            new Stamp(read.size(), read.lastModifiedTime().toMillis(), read.fileKey())) :
               Optional.empty();
    }

    /** Where this store's folders live. */
    public Path root() {
        return root;
    }

    /** The same format rules over another folder. */
    public KitStore at(final Path folder) {
        // The new store shares this one's encoder, data version and logger; only its root differs.
        return new KitStore(folder, dataVersion, logger, encoder);
    }

    /** Lists the saved kits, by name. Folders without a manifest are ignored. */
    public List<String> names() {
        // A root that doesn't exist yet means no kits, not an error.
        if (!Files.isDirectory(root)) {
            return List.of();
        }
        try (Stream<Path> dirs = Files.list(root)) {
            // The manifest test alone would also keep save's temp folder once its kit.yml is
            // written; the name test drops it, since its name starts with a dot. Sorting is by
            // code point, so 'B' comes before 'a'.
            return dirs.filter(d -> Files.isRegularFile(d.resolve(MANIFEST)))
                .map(d -> d.getFileName().toString()).filter(KitStore::isValidName).sorted()
                .toList();
        } catch (final IOException e) {
            // A listing failure is swallowed and reads as no kits.
            return List.of();
        }
    }

    /**
     * Saves {@code tiles} as the kit {@code name}, replacing any prior contents.
     */
    public void save(final String name, final List<Tile> tiles) {
        save(Kit.of(name, tiles));
    }

    /**
     * Saves {@code kit} and its tile IDs as the kit {@code name}, replacing any prior contents.
     */
    public void save(final Kit kit) {
        final String name = kit.name();
        final List<Tile> tiles = kit.tiles();
        // kitDir validates the name before it is spliced into the temp and backup folder names
        // below.
        final Path target = kitDir(name);
        // The temp folder carries this process's id, so two processes saving the same kit into one
        // root build in different folders; its leading dot also keeps it out of names().
        final Path temp = root.resolve("." + name + ".tmp-" + ProcessHandle.current().pid());
        // One backup name per kit, cleared both before the swap and after it.
        final Path old = root.resolve("." + name + ".old");
        try {
            Files.createDirectories(root);
            // A temp folder left by an earlier failed save under the same process id is cleared
            // first, so none of its files can end up in this kit.
            deleteRecursively(temp);
            Files.createDirectories(temp.resolve("tiles"));
            final List<Map<String, Object>> entries = new ArrayList<>();
            for (var i = 0; i < tiles.size(); i++) {
                final Tile tile = tiles.get(i);
                // ids is read at the same index as tiles, so the kit must hold an id for every
                // tile; the id, not the tile name, names the file, e.g. id 'a1' writes
                // tiles/a1.schem.
                final String id = kit.ids().get(i);
                final String file = "tiles/" + id + ".schem";
                Files.write(temp.resolve(file), encoder.encode(tile.content(), dataVersion));
                final Map<String, Object> connectors = new LinkedHashMap<>();
                // Every direction is written, in Direction.values() order, because readTile
                // refuses a tile missing any face's connector.
                for (final Direction dir : Direction.values()) {
                    connectors.put(dir.key(), new ArrayList<>(tile.connector(dir).blocks()));
                }
                final Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("id", id);
                entry.put("file", file);
                entry.put("name", tile.name());
                entry.put("weight", tile.weight());
                // Only settings that are set get a key; putSettings leaves the rest out and
                // readTile reads their absence back as the same defaults.
                putSettings(entry, tile.spawn(), tile.fill(), tile.script(), tile.height(),
                    tile.distance(), tile.weights(), tile.leftOutOf());
                // A tile with no origin writes neither template nor turn; loadKit reads an origin
                // back only where both are there and the turn is a number.
                kit.origin(i).ifPresent(o -> {
                    entry.put("template", o.template());
                    entry.put("turn", o.turn());
                });
                entry.put("connectors", connectors);
                entries.add(entry);
            }
            final Map<String, Object> manifest = new LinkedHashMap<>();
            manifest.put("format", FORMAT);
            manifest.put("name", name);
            manifest.put("cell", kit.cellSize());
            if (kit.seaLevel().isPresent()) {
                manifest.put("sealevel", kit.seaLevel().getAsInt());
            }
            if (kit.world().any()) {
                manifest.put("world", world(kit.world()));
            }
            if (kit.biomes().any()) {
                manifest.put("biomes", biomes(kit.biomes()));
                // Region size, octaves and dimensions are written only where they differ from 384,
                // 2 and 2, the values readBiomes restores through whole when the keys are missing;
                // changing one side alone would change how saved kits reload.
                if (kit.biomes().size() != 384) {
                    manifest.put("biome-size", kit.biomes().size());
                }
                if (kit.biomes().octaves() != 2) {
                    manifest.put("biome-octaves", kit.biomes().octaves());
                }
                if (kit.biomes().dimensions() != 2) {
                    manifest.put("biome-dimensions", kit.biomes().dimensions());
                }
            }
            // Plain and conditioned filters go under separate keys; readFilters reads filters
            // before growth, so a kit whose list mixed them reloads with all plain ones first.
            final List<Map<String, Object>> plain = filters(kit.filters(), false);
            final List<Map<String, Object>> growth = filters(kit.filters(), true);
            if (!plain.isEmpty()) {
                manifest.put("filters", plain);
            }
            if (!growth.isEmpty()) {
                manifest.put("growth", growth);
            }
            manifest.put("tiles", entries);
            if (kit.variants().any()) {
                manifest.put("variants", variants(kit.variants()));
            }
            if (kit.addresses().any()) {
                manifest.put("addresses", addresses(kit.addresses()));
            }
            // Connectors are always written, reserved entries included, even where the kit names
            // none of its own.
            manifest.put("connectors", connectorNames(kit.connectorNames()));
            if (!kit.workbench().isEmpty()) {
                // Workbench templates are encoded straight into the temp folder, next to the
                // tiles.
                manifest.put("workbench", workbench(kit.workbench(), temp));
            }
            // The manifest is written only after every tile and template encoded without error;
            // until the moves below, any failure leaves the live kit untouched and only the temp
            // folder to delete.
            Files.writeString(temp.resolve(MANIFEST), yaml().dump(manifest));
            // Names files are not part of the Kit written here; they are copied from the folder
            // being replaced, keeping their timestamps. A kit saved for the first time has no
            // folder and so gets none.
            for (final Path names : namesFiles(target)) {
                Files.copy(names, temp.resolve(names.getFileName()),
                    StandardCopyOption.COPY_ATTRIBUTES);
            }
            // Scripts already bundled with the kit being replaced are carried over.
            final List<Path> kept = scriptFiles(target);
            // The scripts folder is made only where something will go in it.
            if (!kept.isEmpty() || !kit.scripts().isEmpty()) {
                Files.createDirectories(temp.resolve("scripts"));
            }
            for (final Path script : kept) {
                Files.copy(script, temp.resolve("scripts").resolve(script.getFileName()),
                    StandardCopyOption.COPY_ATTRIBUTES);
            }
            // The kit's own scripts are written over any carried-over file of the same name.
            for (final java.util.Map.Entry<String, String> script : kit.scripts().entrySet()) {
                // Each script is written as its key plus .lua: key 'door' gives scripts/door.lua,
                // replacing a carried-over door.lua.
                Files.writeString(temp.resolve("scripts").resolve(script.getKey() + SCRIPT_SUFFIX),
                    script.getValue());
            }
            // A backup left by an earlier failed save is cleared, or moving the live kit onto that
            // name would fail.
            deleteRecursively(old);
            if (Files.exists(target)) {
                // The live kit becomes the backup, then the temp folder becomes the live kit. With
                // ATOMIC_MOVE a move that can't be done as one rename throws instead of falling
                // back to a copy.
                Files.move(target, old, StandardCopyOption.ATOMIC_MOVE);
            }
            Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE);
            // Once the new folder is live the backup is deleted; a failure here still reaches the
            // catch, which finds target present and leaves it as it is.
            deleteRecursively(old);
        } catch (final IOException | RuntimeException e) {
            // The half-built temp folder goes, and where the live kit was moved away but the new
            // one never took its place, the backup is moved back so the kit isn't lost.
            try {
                deleteRecursively(temp);
                if (!Files.exists(target) && Files.exists(old)) {
                    Files.move(old, target, StandardCopyOption.ATOMIC_MOVE);
                }
            } catch (final IOException cleanup) {
                // A cleanup failure is attached to the original error rather than replacing it.
                e.addSuppressed(cleanup);
            }
            // A KitException passes through unchanged; any other failure is wrapped with the kit's
            // name and keeps the original as its cause.
            throw e instanceof KitException k ? k :
                new KitException("Could not save kit '" + name + "': " + e.getMessage(), e);
        }
    }

    /** The settings a tile's, and a workbench template's, entry share. */
    private static void putSettings(final Map<String, Object> entry, final boolean spawn,
                                    final String fill, final String script, final Range height,
                                    final Range distance, final Map<String, Double> byBiome,
                                    final Set<String> leftOutOf) {
        // Each setting gets a key only where it is set: spawn false, a null fill, script or range,
        // and empty biome maps leave their keys out.
        if (spawn) {
            entry.put("spawn", true);
        }
        if (fill != null) {
            entry.put("fill", fill);
        }
        if (script != null) {
            entry.put("script", script);
        }
        if (height != null) {
            entry.put("height", height.text());
        }
        if (distance != null) {
            entry.put("distance", distance.text());
        }
        if (!byBiome.isEmpty() || !leftOutOf.isEmpty()) {
            // Biome weights and exclusions share one map: numbers for weights, the string never
            // for left-out biomes. The TreeMap sorts the keys, so weight plains 2.0 with desert
            // left out writes desert: never before plains: 2.0; an exclusion overwrites a weight
            // for the same biome.
            final Map<String, Object> weights = new TreeMap<>(byBiome);
            for (final String biome : leftOutOf) {
                weights.put(biome, "never");
            }
            // The LinkedHashMap copy keeps the sorted order in what the dumper writes.
            entry.put("weights", new LinkedHashMap<>(weights));
        }
    }

    /**
     * Writes the workbench's saved templates into the kit, and describes them for the manifest.
     *
     * @param templates what the workbench holds, each with its settings.
     * @param dir       the kit folder being built.
     * @return the manifest's list of template files and their settings.
     * @throws IOException if a template won't write.
     */
    private List<Map<String, Object>> workbench(final List<WorkbenchTemplate> templates,
                                                final Path dir) throws IOException {
        // save calls this only for a non-empty workbench, so the folder is made only where
        // templates will fill it.
        Files.createDirectories(dir.resolve("workbench"));
        final List<Map<String, Object>> entries = new ArrayList<>();
        for (var i = 0; i < templates.size(); i++) {
            final WorkbenchTemplate template = templates.get(i);
            final TileSettings settings = template.settings();
            // Names are numbered from 1 and carry a slug of the template's name: the first
            // template, named 'Red Room!', becomes workbench/1-red_room_.schem. The number keeps
            // two templates with the same slug from overwriting each other.
            final String file = "workbench/" + (i + 1) + "-" +
                                settings.name().toLowerCase(java.util.Locale.ROOT)
                                    .replaceAll("[^a-z0-9]+", "_") + ".schem";
            Files.write(dir.resolve(file),
                encoder.encode(template.template().volume(), dataVersion));
            final Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("file", file);
            entry.put("name", settings.name());
            entry.put("weight", settings.weight());
            // Rotations are written as a list of degrees; readWorkbenchTemplate also accepts a
            // whole count.
            entry.put("rotations", settings.turns().degrees());
            putSettings(entry, settings.spawn(), settings.fill(), settings.script(),
                settings.height(), settings.distance(), settings.biomeWeights(),
                settings.leftOutOf());
            entries.add(entry);
        }
        return entries;
    }

    /**
     * Reads a kit's workbench, template by template; one that won't read, or was for another size,
     * is warned about and left out and the rest still load.
     *
     * @param kit    the kit, for the warning.
     * @param dir    the kit's folder.
     * @param stored the manifest's {@code workbench} entry, or absent.
     * @param cell   the kit's cell size; a template of another size is left out.
     * @return the workbench's templates, in their saved order.
     */
    private List<WorkbenchTemplate> readWorkbench(final String kit, final Path dir,
                                                  final Object stored, final int cell) {
        if (stored == null) {
            return List.of();
        }
        if (!(stored instanceof List<?> entries)) {
            logger.warning("Kit '" + kit + "': its 'workbench' isn't a list of templates, so it " +
                           "has no workbench templates.");
            return List.of();
        }
        final List<WorkbenchTemplate> templates = new ArrayList<>();
        for (var i = 0; i < entries.size(); i++) {
            // The warning names a template by its file where the entry gives one, otherwise by its
            // place counted from 1, e.g. 'number 3 in its list'.
            final String which = entries.get(i) instanceof Map<?, ?> entry &&
                                 entry.get("file") != null ?
                                     String.valueOf(entry.get("file")) :
                                     "number " + (i + 1) + " in its list";
            try {
                templates.add(readWorkbenchTemplate(dir, entries.get(i), cell));
            } catch (final KitException | IllegalArgumentException e) {
                logger.warning(
                    "Kit '" + kit + "': its workbench template " + which + " is left out: " +
                    e.getMessage());
            }
        }
        return templates;
    }

    /**
     * Reads one workbench entry: its file, checked to be of the kit's cell size, and its settings.
     * Anything that can't be read throws with the reason.
     */
    private WorkbenchTemplate readWorkbenchTemplate(final Path dir, final Object stored,
                                                    final int cell) {
        if (!(stored instanceof Map<?, ?> entry)) {
            throw new KitException("it isn't a template's file and settings.");
        }
        if (entry.get("file") == null) {
            throw new KitException("it names no file.");
        }
        final Path folder = dir.resolve("workbench");
        // The path is normalized before the check, so 'workbench/../kit.yml' becomes the kit's own
        // manifest and is refused, as is anything else outside the workbench folder.
        final Path path = dir.resolve(String.valueOf(entry.get("file"))).normalize();
        if (!path.startsWith(folder)) {
            throw new KitException("its file isn't in the kit's workbench folder.");
        }
        final Template template;
        try {
            final BlockVolume blocks = SpongeSchematic.read(Files.readAllBytes(path)).volume();
            // A template's side comes from Template.sideFor(cell), not from the cell size itself,
            // and all three dimensions must equal it.
            final int side = Template.sideFor(cell);
            if (blocks.width() != side || blocks.height() != side || blocks.length() != side) {
                throw new KitException(
                    "it's " + blocks.width() + "x" + blocks.height() + "x" + blocks.length() +
                    ", and a template of the kit's cell size, " + cell + ", is " + side +
                    " blocks on a side.");
            }
            template = new Template(blocks);
        } catch (final NoSuchFileException e) {
            throw new KitException("its file isn't there.", e);
        } catch (final IOException | RuntimeException e) {
            // The size refusal thrown inside the try is itself a RuntimeException, so it is
            // rethrown unchanged rather than wrapped as unreadable.
            if (e instanceof KitException known) {
                throw known;
            }
            throw new KitException("its file can't be read: " + e.getMessage(), e);
        }
        final String name = entry.get("name") == null ?
                            "Unnamed" :
                            TileSettings.cleanName(String.valueOf(entry.get("name")));
        if (entry.get("weight") != null) {
            // Written as negated comparisons, the check also refuses NaN, which fails both.
            if (!(entry.get("weight") instanceof Number w) || !(w.doubleValue() >= 0) ||
                !(w.doubleValue() <= 1000.0)) {
                throw new KitException("its weight, " + entry.get("weight") +
                                       ", isn't a number from 0 to " +
                                       TileSettings.formatWeight(1000.0) + ".");
            }
        }
        // A missing weight is 1; adding 0 turns a stored -0.0 into 0.0.
        final double weight = entry.get("weight") instanceof Number n ? n.doubleValue() + 0 : 1;
        final Object rotations = entry.get("rotations");
        var turns = Turns.ALL;
        if (rotations != null) {
            // A list is read as degrees and an Integer as a count; any other type, or a value the
            // Turns factory refuses, gives an empty Optional and throws. With no rotations the
            // template keeps every turn.
            turns = (rotations instanceof List<?> degrees ? Turns.ofDegrees(degrees) :
                         rotations instanceof Integer count ? Turns.ofCount(count) :
                             Optional.<Turns>empty())
                .orElseThrow(() -> new KitException(
                    "its rotations, " + rotations +
                    ", aren't a list of 0 and any of 90, 180 and 270, or 1, 2 or 4."));
        }
        // A fill names another kit, so it must pass the kit name rule; whether that kit exists is
        // not checked here.
        final String fill = entry.get("fill") == null ? null : String.valueOf(entry.get("fill"));
        if (fill != null && !isValidName(fill)) {
            throw new KitException("its fill kit, '" + fill + "', isn't a kit's name.");
        }
        final String script =
            entry.get("script") == null ? null : String.valueOf(entry.get("script"));
        if (script != null && TileSettings.scriptProblem(script) != null) {
            throw new KitException(
                "its script can't be one: " + TileSettings.scriptProblem(script));
        }
        // The same layout putSettings writes: never marks a left-out biome, a number from 0 to
        // 1000 a weight, and anything else refuses the whole template.
        final Map<String, Double> weights = new TreeMap<>();
        final Set<String> leftOut = new TreeSet<>();
        if (entry.get("weights") != null) {
            if (!(entry.get("weights") instanceof Map<?, ?> byBiome)) {
                throw new KitException("its weights aren't by biome.");
            }
            for (final java.util.Map.Entry<?, ?> each : byBiome.entrySet()) {
                if ("never".equals(each.getValue())) {
                    leftOut.add(String.valueOf(each.getKey()));
                } else if (each.getValue() instanceof Number n &&
                           n.doubleValue() >= 0 && n.doubleValue() <= 1000.0) {
                    weights.put(String.valueOf(each.getKey()), n.doubleValue() + 0);
                } else {
                    throw new KitException(
                        "its weight in the biome '" + each.getKey() + "', " + each.getValue() +
                        ", isn't a number from 0 to " +
                        TileSettings.formatWeight(1000.0) + ", or never.");
                }
            }
        }
        // Spawn is true only for a boolean true; the string 'true' reads as false.
        return new WorkbenchTemplate(template,
            new TileSettings(name, weight, turns, Boolean.TRUE.equals(entry.get("spawn")), fill,
                workbenchRange(entry.get("height"), Range.Kind.HEIGHT),
                workbenchRange(entry.get("distance"), Range.Kind.DISTANCE), weights, script,
                leftOut));
    }

    /**
     * A range written in a workbench entry, or nothing for an absent one; invalid text is a reason
     * to leave the whole template out, never to read it without its range.
     */
    private static Range workbenchRange(final Object written, final Range.Kind kind) {
        if (written == null) {
            return null;
        }
        final Range.Parsed parsed = Range.parse(String.valueOf(written), kind);
        // A parse that succeeds but yields no range is refused too, with no error text to quote.
        if (parsed.ok() && parsed.range() != null) {
            return parsed.range();
        }
        throw new KitException(
            "its " + (kind == Range.Kind.HEIGHT ? "height" : "distance") + " range, '" + written +
            "', can't be read" + (parsed.ok() ? "." : ": " + parsed.error()));
    }

    /**
     * Loads the kit {@code name}: its tile schems and manifest, turned into tiles. Warns and
     * returns no tiles (without throwing) if the kit does not exist; throws {@link KitException} on
     * unrecoverable problems such as a corrupt or version-mismatched manifest.
     */
    public List<Tile> load(final String name) {
        // Keeps only the tiles; ids, origins and every kit-level section are dropped, so callers
        // needing them use loadKit.
        return loadKit(name).tiles();
    }

    /** The shape of a kit manifest's numbers, read without opening a single tile file. */
    public record Summary(int cell, int tiles, int templates, Integer seaLevel, boolean marked,
                          int workbench) {

    }

    /** The biome spread a kit declares; no biomes where it has no manifest or names none. */
    public KitBiomes biomes(final String name) {
        // A missing manifest gives KitBiomes.NONE with no warning; an invalid name still throws
        // through kitDir.
        return biomes(name, kitDir(name));
    }

    /** The biome spread of the folder read at {@code dir}. */
    private KitBiomes biomes(final String name, final Path dir) {
        final Path manifestFile = dir.resolve(MANIFEST);
        if (!Files.isRegularFile(manifestFile)) {
            return KitBiomes.NONE;
        }
        try {
            // Only the biome keys are read; format and cell size go unchecked here.
            final Object parsed = yaml().load(Files.readString(manifestFile));
            if (!(parsed instanceof Map<?, ?> manifest)) {
                throw new KitException("Kit '" + name + "' manifest is not a mapping");
            }
            return readBiomes(name, manifest);
        } catch (final IOException | YAMLException e) {
            throw new KitException(
                "Could not read kit '" + name + "' manifest: " + e.getMessage(), e);
        }
    }

    /**
     * A kit's parts and marks, read from its manifest alone, without opening a single tile file.
     *
     * @throws KitException when the kit is not there.
     */
    public Summary summarize(final String name) {
        final Path dir = kitDir(name);
        if (!Files.isRegularFile(dir.resolve(MANIFEST))) {
            throw new KitException("There's no kit '" + name + "' in " + root);
        }
        return summarize(name, dir);
    }

    /** The summary of the folder read at {@code dir}. */
    private Summary summarize(final String name, final Path dir) {
        final Path manifestFile = dir.resolve(MANIFEST);
        try {
            final Object parsed = yaml().load(Files.readString(manifestFile));
            if (!(parsed instanceof Map<?, ?> manifest)) {
                throw new KitException("Kit '" + name + "' manifest is not a mapping");
            }
            // A missing or non-list tiles key counts as no tiles rather than an error.
            final List<?> tiles = manifest.get("tiles") instanceof List<?> entries ?
                                        entries :
                                        List.of();
            // Templates count each distinct template value once, plus every tile with none: tiles
            // from templates A, A and B plus one with none give 2 + 1 = 3.
            final Set<Object> templates = new HashSet<>();
            var alone = 0;
            for (final Object tile : tiles) {
                final Object template = tile instanceof Map<?, ?> entry ? entry.get("template") : null;
                if (template == null) {
                    alone++;
                } else {
                    templates.add(template);
                }
            }
            // Each field falls back rather than throwing: cell is 0 where it isn't a number, the
            // sea level is null where it isn't an Integer, and marked only tells whether an
            // addresses key exists.
            return new Summary(manifest.get("cell") instanceof Number cell ? cell.intValue() : 0,
                tiles.size(), templates.size() + alone,
                manifest.get("sealevel") instanceof Integer level ? level : null,
                manifest.get("addresses") != null,
                manifest.get("workbench") instanceof List<?> workbench ? workbench.size() : 0);
        } catch (final IOException | YAMLException e) {
            throw new KitException(
                "Could not read kit '" + name + "' manifest: " + e.getMessage(), e);
        }
    }

    /** Loads the kit {@code name} with its manifest's origin records. */
    public Kit loadKit(final String name) {
        return loadKit(name, kitDir(name));
    }

    /** Loads a package's kit, read from inside the archive. */
    public Kit loadKit(final KitPackage.Checked from) {
        // The package's kit name stands in every message, and the archive's root folder stands
        // where the kit folder would be.
        return inPackage(from, dir -> loadKit(from.kit(), dir));
    }

    /** A packaged kit's parts and marks, read from inside the archive. */
    public Summary summarize(final KitPackage.Checked from) {
        return inPackage(from, dir -> summarize(from.kit(), dir));
    }

    /** A packaged kit's biome spread, read from inside the archive. */
    public KitBiomes biomes(final KitPackage.Checked from) {
        return inPackage(from, dir -> biomes(from.kit(), dir));
    }

    /** Opens a package as a folder for as long as {@code read} needs it, and no longer. */
    private static <T> T inPackage(final KitPackage.Checked from, final Function<Path, T> read) {
        // The zip file system closes as soon as read returns, so read must finish all its file
        // reading inside and return nothing that still holds paths into the archive. A file no
        // provider can open as a zip surfaces as ProviderNotFoundException.
        try (FileSystem zip = FileSystems.newFileSystem(from.file(), Map.of())) {
            return read.apply(zip.getPath("/"));
        } catch (final IOException | ProviderNotFoundException e) {
            throw new KitException("The package " + from.file().getFileName() +
                                   " couldn't be opened: " + e.getMessage(), e);
        }
    }

    /** Reads a kit from the folder {@code dir}, under {@code name} anywhere an error shows. */
    private Kit loadKit(final String name, final Path dir) {
        final Path manifestFile = dir.resolve(MANIFEST);
        // A missing manifest warns and yields an empty kit rather than throwing.
        if (!Files.isRegularFile(manifestFile)) {
            logger.warning("Kit '" + name + "' not found at " + dir);
            return Kit.of(name, List.of());
        }
        final Map<?, ?> manifest;
        try {
            // SafeConstructor limits what loads to plain maps, lists, strings, numbers, booleans
            // and other standard YAML values, the kinds the checks below test for.
            final Object parsed = yaml().load(Files.readString(manifestFile));
            if (!(parsed instanceof Map<?, ?> m)) {
                throw new KitException("Kit '" + name + "' manifest is not a mapping");
            }
            manifest = m;
        } catch (final IOException | YAMLException e) {
            throw new KitException(
                "Could not read kit '" + name + "' manifest: " + e.getMessage(), e);
        }
        // The format must be a number whose int value is 3; a missing format shows as null in the
        // message.
        if (!(manifest.get("format") instanceof Number n && n.intValue() == FORMAT)) {
            throw new KitException("Kit '" + name + "' has format version " +
                                   manifest.get("format") + "; this plugin reads version " + FORMAT);
        }
        // The cell must be whole and supported: a size written as a decimal with no fraction
        // passes, one with a fraction fails even where its int value is a supported size.
        if (!(manifest.get("cell") instanceof Number c && Tile.SIZES.contains(c.intValue()) &&
              c.doubleValue() == c.intValue())) {
            throw new KitException(
                "Kit '" + name + "' has cell size " + manifest.get("cell") +
                "; supported sizes are " + Tile.sizes("and"));
        }
        // c is still in scope here because the check above always throws when the pattern fails.
        final int cell = c.intValue();
        final Object level = manifest.get("sealevel");
        // The sea level must be an Integer, so 64.0 is refused; this leaves only null or an
        // Integer for the cast when the kit is built.
        if (level != null && !(level instanceof Integer)) {
            throw new KitException(
                "Kit '" + name + "' has the sea level " + level + "; it must be a whole number, " +
                "the Y its height ranges count from");
        }
        if (!(manifest.get("tiles") instanceof List<?> entries)) {
            throw new KitException("Kit '" + name + "' manifest has no tiles list");
        }
        final List<Tile> tiles = new ArrayList<>();
        final List<String> ids = new ArrayList<>();
        final List<Kit.Origin> origins = new ArrayList<>();
        // Tiles, origins and ids are filled in list order and stay index-aligned, as save wrote
        // them.
        for (final Object e : entries) {
            if (!(e instanceof Map<?, ?> entry)) {
                throw new KitException("Kit '" + name + "' has a malformed tile entry");
            }
            // The tile and its file are read before the id is checked, so an entry lacking an id
            // still fails first on a broken file.
            tiles.add(readTile(name, dir, entry, cell));
            // An origin needs both a template and a numeric turn; otherwise null holds this tile's
            // place.
            origins.add(
                entry.get("template") != null && entry.get("turn") instanceof Number turn ?
                    new Kit.Origin(String.valueOf(entry.get("template")), turn.intValue()) : null);
            if (entry.get("id") != null) {
                ids.add(String.valueOf(entry.get("id")));
            } else {
                throw new KitException("Kit '" + name + "' has a tile without an id");
            }
        }
        // Biomes are read before the pass below because the kit's biome names decide which tile
        // weights survive.
        final KitBiomes biomes = readBiomes(name, manifest);
        // Tile weights for a biome the kit doesn't have are dropped, with one warning each.
        final var known = new HashSet<String>();
        // Warnings are keyed by tile name and biome, so two tiles sharing a name and the same
        // unknown biome warn once.
        final var warned = new HashSet<String>();
        for (final KitBiomes.Biome biome : biomes.named()) {
            known.add(biome.name());
        }
        for (var i = 0; i < tiles.size(); i++) {
            final Tile tile = tiles.get(i);
            final Map<String, Double> kept = new TreeMap<>(tile.weights());
            final var keptOut = new TreeSet<>(tile.leftOutOf());
            // Weighted and left-out names are gathered together, so an unknown biome is dropped
            // from whichever set holds it: weight swamp 2 in a kit with no swamp leaves the tile
            // with no weights.
            final var named = new TreeSet<String>(tile.weights().keySet());
            named.addAll(tile.leftOutOf());
            for (final String biome : named) {
                if (!known.contains(biome)) {
                    kept.remove(biome);
                    keptOut.remove(biome);
                    if (warned.add(tile.name() + "/" + biome)) {
                        logger.warning(
                            "Kit '" + name + "': the tile '" + tile.name() + "' has a weight for " +
                            "the biome '" + biome + "', which the kit doesn't have; it's ignored.");
                    }
                }
            }
            // The list is updated in place so the Kit built below, and readConnectorNames, get the
            // pruned tiles.
            tiles.set(i, tile.withWeights(kept).withLeftOutOf(keptOut));
        }
        try {
            // Origins become null when no tile has one. The later sections are read in this order;
            // filters use the biomes read above and connector names the pruned tiles. An
            // IllegalArgumentException from any step is reported as an invalid kit.
            return new Kit(name, tiles, ids, cell,
                origins.stream().allMatch(Objects::isNull) ? null : origins).withVariants(
                readVariants(name, manifest.get("variants"))).withAddresses(
                readAddresses(name, manifest.get("addresses"))).withNames(readNames(name, dir))
                .withScripts(readScripts(name, dir)).withSeaLevel((Integer) level)
                .withWorld(readWorld(name, manifest.get("world"))).withBiomes(biomes)
                .withFilters(readFilters(name, manifest.get("filters"), manifest.get("growth"),
                    biomes)).withConnectorNames(
                    readConnectorNames(name, manifest.get("connectors"), tiles))
                .withWorkbench(readWorkbench(name, dir, manifest.get("workbench"), cell));
        } catch (final IllegalArgumentException e) {
            throw new KitException("Kit '" + name + "' is invalid: " + e.getMessage(), e);
        }
    }

    /**
     * The manifest entries for a kit's filters: either the plain ones or the conditioned ones
     * listed under growth.
     *
     * @param filters     the kit's filters.
     * @param conditioned {@code true} for the conditioned filters, {@code false} for the plain ones.
     */
    private static List<Map<String, Object>> filters(final KitFilters filters,
                                                     final boolean conditioned) {
        final List<Map<String, Object>> entries = new ArrayList<>();
        for (final KitFilters.Filter filter : filters.filters()) {
            if (filter.conditioned() != conditioned) {
                continue;
            }
            final Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("name", filter.name());
            entry.put("from", new ArrayList<>(filter.from()));
            entry.put("to", new ArrayList<>(filter.to()));
            entry.put("scale", filter.scale());
            entry.put("amount", filter.amount());
            if (!filter.biomes().isEmpty()) {
                entry.put("biomes", new ArrayList<>(filter.biomes()));
            }
            if (filter.height() != null) {
                entry.put("height", filter.height().text());
            }
            // Fade, octaves and dimensions are written only away from 32, 2 and 3, the defaults
            // setting restores on read.
            if (filter.fade() != 32) {
                entry.put("fade", filter.fade());
            }
            if (filter.octaves() != 2) {
                entry.put("octaves", filter.octaves());
            }
            if (filter.dimensions() != 3) {
                entry.put("dimensions", filter.dimensions());
            }
            // Each condition part is written as the word any, as its blocks, or not at all when empty.
            for (final String part : KitFilters.Where.PARTS) {
                final List<String> blocks = filter.where().part(part);
                // The single word any is written as a plain string, which condition reads back as
                // any rather than as a block list.
                if (blocks.equals(List.of("any"))) {
                    entry.put(part, "any");
                } else if (!blocks.isEmpty()) {
                    entry.put(part, new ArrayList<>(blocks));
                }
            }
            entries.add(entry);
        }
        return entries;
    }

    /**
     * Reads the kit's filters: the plain ones, as {@code filters}, and the conditioned ones, as
     * {@code growth}. A filter it cannot use makes the kit unreadable.
     *
     * @param kit    the kit read, for the messages.
     * @param stored the {@code filters} entry, or absent.
     * @param growth the {@code growth} entry, or absent.
     * @param biomes the kit's resolved biomes, which a filter's biomes are checked against.
     * @return the filters, the plain ones first, each list in its stored order.
     */
    private KitFilters readFilters(final String kit, final Object stored, final Object growth,
                                   final KitBiomes biomes) {
        // With both keys absent the kit gets KitFilters.NONE and no list is built.
        if (stored == null && growth == null) {
            return KitFilters.NONE;
        }
        final List<KitFilters.Filter> filters = new ArrayList<>();
        // Plain filters are read first, so they come before the growth filters in the result.
        readFilters(kit, stored, false, biomes, filters);
        readFilters(kit, growth, true, biomes, filters);
        try {
            return new KitFilters(filters);
        } catch (final IllegalArgumentException e) {
            throw new KitException(
                "Kit '" + kit + "' has filters that can't be used. " + e.getMessage());
        }
    }

    /**
     * Reads one list of filters, from {@code filters} or from {@code growth}.
     *
     * @param kit        the kit read, for the messages.
     * @param stored     the list an entry holds, or absent.
     * @param conditioned {@code true} for growth's filters, which need a condition.
     * @param biomes     the kit's resolved biomes.
     * @param filters    the list the read ones join.
     */
    private void readFilters(final String kit, final Object stored, final boolean conditioned,
                             final KitBiomes biomes, final List<KitFilters.Filter> filters) {
        if (stored == null) {
            return;
        }
        if (!(stored instanceof List<?> entries)) {
            throw new KitException(
                "Kit '" + kit + "' has " + (conditioned ? "growth" : "filters") +
                " that isn't a list");
        }
        for (var i = 0; i < entries.size(); i++) {
            if (!(entries.get(i) instanceof Map<?, ?> entry)) {
                throw new KitException("Kit '" + kit + "' has a filter that can't be used, " +
                                       "number " + (i + 1) + " in its list: it isn't a filter's " +
                                       "settings");
            }
            // Every message below starts with this, naming the filter by its name or, lacking one,
            // by its place counted from 1.
            final String which =
                "Kit '" + kit + "' has a filter that can't be used, " + (entry.get("name") == null ?
                    "number " + (i + 1) + " in its list" : "'" + entry.get("name") + "'") + ": ";
            if (entry.get("name") == null) {
                throw new KitException(which + "it has no name");
            }
            final List<String> from = texts(entry.get("from"), which, "from");
            final List<String> to = texts(entry.get("to"), which, "to");
            if (from.isEmpty()) {
                throw new KitException(which + "it has no 'from', the blocks it works on");
            }
            if (to.isEmpty()) {
                throw new KitException(which + "it has no 'to', the chain of blocks they turn into");
            }
            // Scale must be an Integer, while amount may be any Number, decimals included.
            if (!(entry.get("scale") instanceof Integer scale)) {
                throw new KitException(
                    which + "its scale, " + entry.get("scale") + ", isn't a whole number of blocks");
            }
            if (!(entry.get("amount") instanceof Number amount)) {
                throw new KitException(
                    which + "its amount, " + entry.get("amount") + ", isn't a number");
            }
            Range height = null;
            if (entry.get("height") != null) {
                final Range.Parsed parsed = Range.parse(String.valueOf(entry.get("height")),
                    Range.Kind.HEIGHT);
                if (!parsed.ok()) {
                    throw new KitException(which + "its height: " + parsed.error());
                }
                height = parsed.range();
            }
            final List<String> named = new ArrayList<>();
            for (final String biome : texts(entry.get("biomes"), which, "biomes")) {
                // A filter biome is kept only where the kit has a biome of that name; each unknown
                // one is warned about and dropped.
                if (biomes.named().stream().anyMatch(known -> known.name().equals(biome))) {
                    named.add(biome);
                } else {
                    logger.warning(
                        "Kit '" + kit + "': the filter '" + entry.get("name") + "' names the " +
                        "biome '" + biome + "', which the kit doesn't have; it's ignored.");
                }
            }
            // A filter whose every named biome is unknown is left out.
            if (!named.isEmpty() || entry.get("biomes") == null ||
                texts(entry.get("biomes"), which, "biomes").isEmpty()) {
                // Reached when a biome survived or the filter named none. With biomes [desert] and
                // no desert in the kit, nothing survives but the list isn't empty, so the filter
                // is left out.
                try {
                    // Each condition part is read in Where.PARTS order and added to an initially
                    // empty condition.
                    var where = KitFilters.Where.NONE;
                    for (final String part : KitFilters.Where.PARTS) {
                        where = where.with(part, condition(entry.get(part), which, part));
                    }
                    // Filters under growth must have a condition; plain ones may have none.
                    if (conditioned && !where.any()) {
                        throw new KitException(which +
                                               "it's listed under 'growth' and has no 'on', " +
                                               "'under' or 'beside'");
                    }
                    filters.add(new KitFilters.Filter(String.valueOf(entry.get("name")), from, to,
                        scale, amount.doubleValue(), named, height, setting(entry, "fade", which, 32),
                        setting(entry, "octaves", which, 2), setting(entry, "dimensions", which, 3),
                        where));
                } catch (final IllegalArgumentException e) {
                    // A refusal from the Where or Filter constructors is reported under this
                    // filter's name.
                    throw new KitException(which + e.getMessage());
                }
            }
        }
    }

    /** A condition part as written: absent, the word any, or a list of blocks. */
    private static List<String> condition(final Object stored, final String which,
                                          final String part) {
        if (stored == null) {
            return List.of();
        }
        // any is tested before the list check, so it becomes the one-word marker list that filters
        // writes back as the word.
        if ("any".equals(stored)) {
            return List.of("any");
        }
        if (!(stored instanceof List)) {
            throw new KitException(
                which + "its '" + part + "', " + stored + ", isn't a list of blocks or the word " +
                "'any'");
        }
        return texts(stored, which, part);
    }

    /** The texts one entry lists, as written. */
    private static List<String> texts(final Object stored, final String which, final String what) {
        if (stored == null) {
            return List.of();
        }
        if (stored instanceof List<?> listed) {
            // Every element becomes its text, so a number in a block list reads as its digits.
            return listed.stream().map(String::valueOf).toList();
        }
        throw new KitException(which + "its '" + what + "' isn't a list");
    }

    /** A filter's whole-number setting as written, or {@code otherwise} where it is unset. */
    private static int setting(final Map<?, ?> entry, final String key, final String which,
                               final int otherwise) {
        final Object value = entry.get(key);
        if (value == null) {
            return otherwise;
        }
        // Only an Integer passes, so 32.0 is refused.
        if (!(value instanceof Integer number)) {
            throw new KitException(
                which + "its " + key + ", " + value + ", isn't a whole number");
        }
        return number;
    }

    /**
     * The manifest {@code biomes} entries: each named biome, the vanilla biome it is painted with,
     * and its stops.
     */
    private static List<Map<String, Object>> biomes(final KitBiomes biomes) {
        final List<Map<String, Object>> entries = new ArrayList<>();
        // Only named biomes and their stops are written, never shares, so a kit read from shares
        // saves back with stops.
        for (final KitBiomes.Biome biome : biomes.named()) {
            final Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("name", biome.name());
            entry.put("biome", biome.biome());
            entry.put("at", new ArrayList<>(biome.at()));
            entries.add(entry);
        }
        return entries;
    }

    /**
     * Reads the manifest's {@code biomes} entries. A biome it cannot use makes the kit unreadable.
     *
     * @param kit      the kit read, for the messages.
     * @param manifest the manifest read from disk.
     * @return the spread the kit named, or {@link KitBiomes#NONE} when it named none.
     */
    private static KitBiomes readBiomes(final String kit, final Map<?, ?> manifest) {
        final Object stored = manifest.get("biomes");
        if (stored == null) {
            return KitBiomes.NONE;
        }
        if (!(stored instanceof List<?> entries)) {
            throw new KitException("Kit '" + kit + "' has biomes that aren't a list");
        }
        // Any entry with stops means the biomes are read by stops; otherwise by shares.
        final boolean stops = entries.stream().anyMatch(
            entry -> entry instanceof Map<?, ?> map && map.get("at") != null);
        // In stop mode an entry with no at gets an empty stop list; in share mode a missing share
        // counts as 1.
        final List<KitBiomes.Biome> named = new ArrayList<>();
        final List<KitBiomes.Shared> shared = new ArrayList<>();
        for (var i = 0; i < entries.size(); i++) {
            final String which = "Kit '" + kit + "' has a biome that can't be used, number " +
                                 (i + 1) + " in its list: ";
            if (!(entries.get(i) instanceof Map<?, ?> entry)) {
                throw new KitException(which + "it isn't a name, a biome and its stops");
            }
            if (entry.get("name") == null) {
                throw new KitException(which + "it has no name");
            }
            final String name = String.valueOf(entry.get("name"));
            final String biome = entry.get("biome") == null ? null : String.valueOf(entry.get("biome"));
            // KitBiomes.problem vets the name and the vanilla biome together; biome may be null
            // here.
            final String problem = KitBiomes.problem(name, biome);
            if (problem != null) {
                throw new KitException(which + problem);
            }
            if (stops) {
                final List<Double> at = new ArrayList<>();
                final Object positions = entry.get("at");
                if (positions != null && !(positions instanceof List)) {
                    throw new KitException(which + "its stops, " + positions + ", aren't a list of " +
                                           "positions");
                }
                if (positions instanceof List<?> listed) {
                    for (final Object position : listed) {
                        if (!(position instanceof Number number)) {
                            throw new KitException(
                                which + "its stop " + position + " isn't a number");
                        }
                        if (KitBiomes.stopProblem(number.doubleValue()) != null) {
                            throw new KitException(
                                which + KitBiomes.stopProblem(number.doubleValue()));
                        }
                        at.add(number.doubleValue());
                    }
                }
                try {
                    named.add(new KitBiomes.Biome(name, biome, at));
                } catch (final IllegalArgumentException e) {
                    throw new KitException(which + e.getMessage());
                }
            } else {
                final Object share = entry.get("share");
                if (share != null && !(share instanceof Number)) {
                    throw new KitException(which + "its share, " + share + ", isn't a number");
                }
                shared.add(new KitBiomes.Shared(name, biome,
                    share == null ? 1 : ((Number) share).doubleValue()));
            }
        }
        // The defaults 384, 2 and 2 match what save leaves out; each value must first be an
        // Integer, then pass its own range check.
        final int across = whole(kit, manifest, "biome-size", "region size", 384);
        final int octaves =
            whole(kit, manifest, "biome-octaves", "octaves", 2);
        final int dimensions = whole(kit, manifest, "biome-dimensions", "dimensions", 2);
        if (KitBiomes.sizeProblem(across) != null) {
            throw new KitException("Kit '" + kit + "' has a region size that can't be used. " +
                                   KitBiomes.sizeProblem(across));
        }
        if (KitBiomes.octavesProblem(octaves) != null) {
            throw new KitException("Kit '" + kit + "' has a 'biome-octaves' that can't be used. " +
                                   KitBiomes.octavesProblem(octaves));
        }
        if (KitBiomes.dimensionsProblem(dimensions) != null) {
            throw new KitException("Kit '" + kit + "' has a 'biome-dimensions' that can't be " +
                                   "used. " + KitBiomes.dimensionsProblem(dimensions));
        }
        try {
            return new KitBiomes(stops ? named : KitBiomes.fromShares(shared), across, octaves,
                dimensions);
        } catch (final IllegalArgumentException e) {
            throw new KitException(
                "Kit '" + kit + "' has biomes that can't be used. " + e.getMessage());
        }
    }

    /** A whole-number manifest setting, or {@code otherwise} where it is unset. */
    private static int whole(final String kit, final Map<?, ?> manifest, final String key,
                             final String what, final int otherwise) {
        final Object value = manifest.get(key);
        if (value == null) {
            return otherwise;
        }
        if (!(value instanceof Integer number)) {
            throw new KitException(
                "Kit '" + kit + "' has the " + what + " " + value +
                "; it must be a whole number");
        }
        return number;
    }

    /** The manifest {@code variants} entry for the model. */
    private static Map<String, Object> variants(final KitVariants variants) {
        final List<Map<String, Object>> columns = new ArrayList<>();
        for (final KitVariants.Column column : variants.columns()) {
            final Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("weight", column.weight());
            entry.put("blocks", new LinkedHashMap<>(column.blocks()));
            entry.put("states", new LinkedHashMap<>(column.states()));
            columns.add(entry);
        }
        final Map<String, Object> out = new LinkedHashMap<>();
        out.put("base", variants.base());
        out.put("columns", columns);
        return out;
    }

    /** Reads the manifest {@code variants} entry, or none where it is not there. */
    private static KitVariants readVariants(final String kit, final Object stored) {
        if (stored == null) {
            return KitVariants.NONE;
        }
        // base must be a number and columns a list; any failure reports the whole section as
        // malformed.
        if (!(stored instanceof Map<?, ?> map) || !(map.get("base") instanceof Number base) ||
            !(map.get("columns") instanceof List<?> columns)) {
            throw new KitException("Kit '" + kit + "' has malformed variants");
        }
        final List<KitVariants.Column> out = new ArrayList<>();
        for (final Object column : columns) {
            if (!(column instanceof Map<?, ?> entry) ||
                !(entry.get("weight") instanceof Number weight)) {
                throw new KitException("Kit '" + kit + "' has a malformed variants column");
            }
            // blocks and states must each be a mapping; their keys and values become text.
            out.add(new KitVariants.Column(weight.doubleValue(), strings(kit, entry.get("blocks")),
                strings(kit, entry.get("states"))));
        }
        return new KitVariants(base.doubleValue(), out);
    }

    /** The key a names file belongs to, or nothing where the file is nobody's. */
    private static String namesKey(final Path file) {
        // 'street-names.txt' gives the key 'street', kept only where AddressMarks accepts it;
        // 'names.txt' lacks the suffix and gives null.
        final String name = file.getFileName().toString();
        if (!name.endsWith(NAMES_SUFFIX)) {
            return null;
        }
        final String key = name.substring(0, name.length() - NAMES_SUFFIX.length());
        return AddressMarks.isValidKey(key) ? key : null;
    }

    /** The manifest {@code world} entry for {@code world}; empty where it sets nothing. */
    private static Map<String, Object> world(final WorldSettings world) {
        final Map<String, Object> stored = new LinkedHashMap<>();
        if (world.difficulty() != null) {
            stored.put("difficulty", world.difficulty());
        }
        if (world.gameMode() != null) {
            stored.put("gamemode", world.gameMode());
        }
        if (!world.rules().isEmpty()) {
            // The values true and false become booleans and whole numbers of up to 9 digits become
            // Integers, which always fit an int: '3' is written as 3 while '1234567890' stays a
            // string.
            final Map<String, Object> rules = new LinkedHashMap<>();
            // A game rule's value is written as true, false or a number where it is one.
            world.rules().forEach((rule, value) -> rules.put(rule, value.equals("true") || value.equals("false") ?
                Boolean.valueOf(value) :
                value.matches("-?\\d{1,9}") ? Integer.valueOf(value) : value));
            stored.put("rules", rules);
        }
        if (world.allowed().any()) {
            final Map<String, Object> allowed = new LinkedHashMap<>();
            if (!world.allowed().breaks().isEmpty()) {
                allowed.put("break", world.allowed().breaks());
            }
            if (!world.allowed().places().isEmpty()) {
                allowed.put("place", world.allowed().places());
            }
            stored.put("allow", allowed);
        }
        // Fire spreading is the default, so only false is written.
        if (!world.fireSpreads()) {
            stored.put("fire-spreads", false);
        }
        return stored;
    }

    /**
     * Reads the manifest's {@code world} entry, its settings set one at a time: one it cannot use
     * is warned about and left out, and the rest stand.
     *
     * @param kit    the kit read, for the warnings.
     * @param stored the manifest's entry, or absent.
     * @return the settings the entry named, or {@link WorldSettings#NONE}.
     */
    private WorldSettings readWorld(final String kit, final Object stored) {
        var world = WorldSettings.NONE;
        if (stored == null) {
            return world;
        }
        if (!(stored instanceof Map<?, ?> given)) {
            logger.warning("Kit '" + kit + "': its world settings aren't a list of settings, so " +
                           "it has none.");
            return world;
        }
        if (given.get("difficulty") != null) {
            // Difficulty and game mode are lowercased before the check, so Hard reads as hard.
            final String difficulty = String.valueOf(given.get("difficulty")).toLowerCase(Locale.ROOT);
            final String problem = WorldSettings.difficultyProblem(difficulty);
            if (problem == null) {
                world = world.withDifficulty(difficulty);
            } else {
                logger.warning("Kit '" + kit + "': " + problem + " It's left out.");
            }
        }
        if (given.get("gamemode") != null) {
            final String gameMode = String.valueOf(given.get("gamemode")).toLowerCase(Locale.ROOT);
            final String problem = WorldSettings.gameModeProblem(gameMode);
            if (problem == null) {
                world = world.withGameMode(gameMode);
            } else {
                logger.warning("Kit '" + kit + "': " + problem + " It's left out.");
            }
        }
        if (given.get("rules") instanceof Map<?, ?> rules) {
            for (final java.util.Map.Entry<?, ?> rule : rules.entrySet()) {
                final String name = String.valueOf(rule.getKey());
                // Rule values are read back as text, so a saved 3 or true becomes '3' or 'true',
                // the forms world() converts from.
                final String value = rule.getValue() == null ? null : String.valueOf(rule.getValue());
                final String problem = WorldSettings.ruleProblem(name, value);
                if (problem == null) {
                    world = world.withRule(name, value);
                } else {
                    logger.warning("Kit '" + kit + "': " + problem + " It's left out.");
                }
            }
        } else if (given.get("rules") != null) {
            logger.warning("Kit '" + kit + "': its world's rules aren't a list of game rules " +
                           "and their values, so it has none.");
        }
        // An allow mapping sets both lists, a missing key giving an empty one.
        if (given.get("allow") instanceof Map<?, ?> allow) {
            world = world.withAllowed(new WorldSettings.Allowed(
                blocks(kit, "break", allow.get("break")),
                blocks(kit, "place", allow.get("place"))));
        } else if (given.get("allow") != null) {
            logger.warning("Kit '" + kit + "': what its worlds allow isn't break and place " +
                           "lists, so it says nothing of it.");
        }
        final Object fire = given.get("fire-spreads");
        // Only a real boolean counts: false turns fire off, true changes nothing, and anything
        // else, such as the string 'no', is warned about.
        if (Boolean.FALSE.equals(fire)) {
            world = world.withFireSpreads(false);
        } else if (fire != null && !Boolean.TRUE.equals(fire)) {
            logger.warning("Kit '" + kit + "': fire-spreads is true or false (got '" + fire +
                           "'), so it says nothing of fire.");
        }
        return world;
    }

    /**
     * The block ids a break or place list names, the bad ones left out with the reason.
     *
     * @param kit    the kit read, for the warnings.
     * @param list   the list read, for the warnings.
     * @param stored the entry, or absent.
     * @return the ids left standing.
     */
    private List<String> blocks(final String kit, final String list, final Object stored) {
        if (stored == null) {
            return List.of();
        }
        // A single value is read as a one-item list, so break: stone works like break: [stone].
        final List<?> given = stored instanceof List<?> each ? each : List.of(stored);
        final List<String> blocks = new ArrayList<>();
        for (final Object each : given) {
            final String block = String.valueOf(each);
            final String problem = WorldSettings.idProblem(block);
            if (problem == null) {
                blocks.add(block);
            } else {
                logger.warning(
                    "Kit '" + kit + "': in what its worlds allow to " + list + ", " + problem +
                    " It's left out.");
            }
        }
        return blocks;
    }

    /** The script name a script file holds, or nothing where its name is no script's. */
    private static String scriptName(final Path file) {
        final String name = file.getFileName().toString();
        if (!name.endsWith(SCRIPT_SUFFIX)) {
            return null;
        }
        final String script = name.substring(0, name.length() - SCRIPT_SUFFIX.length());
        // The part before .lua must pass TileSettings.scriptProblem; other .lua files are not
        // scripts here.
        return TileSettings.scriptProblem(script) == null ? script : null;
    }

    /** The script files a kit bundles, in name order; none where it bundles none. */
    private static List<Path> scriptFiles(final Path dir) throws IOException {
        final Path scripts = dir.resolve("scripts");
        if (!Files.isDirectory(scripts)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(scripts)) {
            // Sorted paths give name order, so readScripts fills its map alphabetically.
            return files.filter(f -> Files.isRegularFile(f) && scriptName(f) != null).sorted()
                .toList();
        }
    }

    /**
     * Reads the bundled scripts by name. One too big is warned about and left out.
     */
    private Map<String, String> readScripts(final String kit, final Path dir) {
        final Map<String, String> out = new LinkedHashMap<>();
        try {
            for (final Path file : scriptFiles(dir)) {
                // The size is checked before reading, so an oversized file is never loaded; 262144
                // bytes is the 256 KB the warning shows, and a file of exactly that size is kept.
                if (Files.size(file) > MAX_SCRIPT_BYTES) {
                    logger.warning(
                        "Kit '" + kit + "': its script " + file.getFileName() + " is larger than " +
                        (MAX_SCRIPT_BYTES / 1024) + " KB, so it's left out. Tiles that name it " +
                        "have no events.");
                    continue;
                }
                out.put(scriptName(file), Files.readString(file));
            }
            return out;
        } catch (final IOException | UncheckedIOException e) {
            throw new KitException("Could not read kit '" + kit + "' scripts: " + e.getMessage(),
                e);
        }
    }

    /** The names files a kit has, in name order; none where it has none. */
    private static List<Path> namesFiles(final Path dir) throws IOException {
        // A kit being saved for the first time has no folder, so save finds no names files to
        // carry over.
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(f -> Files.isRegularFile(f) && namesKey(f) != null).sorted()
                .toList();
        }
    }

    /** The names files a kit has, each file's lines by key; blank lines are dropped. */
    private static Map<String, List<String>> readNames(final String kit, final Path dir) {
        final Map<String, List<String>> out = new LinkedHashMap<>();
        try {
            for (final Path file : namesFiles(dir)) {
                // Each line is stripped at both ends and blank ones dropped: '  Elm  ' and an
                // empty line give just 'Elm'.
                out.put(namesKey(file),
                    Files.readAllLines(file).stream().map(String::strip).filter(line -> !line.isEmpty())
                        .toList());
            }
            return out;
        } catch (final IOException | UncheckedIOException e) {
            throw new KitException("Could not read kit '" + kit + "' names: " + e.getMessage(), e);
        }
    }

    /** The manifest {@code addresses} entry for the marks; empty lists are left out. */
    private static Map<String, Object> addresses(final AddressMarks addresses) {
        final List<Map<String, Object>> lines = new ArrayList<>();
        final List<Map<String, Object>> members = new ArrayList<>();
        for (final AddressMarks.Line line : addresses.lines()) {
            final Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("key", line.key());
            entry.put("connector", new ArrayList<>(line.connector().blocks()));
            // center is written only when true; readAddresses takes a missing center as false.
            if (line.center()) {
                entry.put("center", true);
            }
            putTurned(entry, line.turned());
            lines.add(entry);
        }
        for (final AddressMarks.Member member : addresses.members()) {
            final Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("key", member.key());
            entry.put("connector", new ArrayList<>(member.connector().blocks()));
            entry.put("of", member.of());
            entry.put("count", member.count().key());
            // first, step and pad are written only away from 1, 1 and 0, and sides only away from
            // TOGETHER, the defaults readAddresses restores.
            if (member.first() != 1) {
                entry.put("first", member.first());
            }
            if (member.step() != 1) {
                entry.put("step", member.step());
            }
            if (member.pad() != 0) {
                entry.put("pad", member.pad());
            }
            if (member.sides() != AddressMarks.Sides.TOGETHER) {
                entry.put("sides", member.sides().key());
            }
            putTurned(entry, member.turned());
            members.add(entry);
        }
        final Map<String, Object> out = new LinkedHashMap<>();
        if (!lines.isEmpty()) {
            out.put("lines", lines);
        }
        if (!members.isEmpty()) {
            out.put("members", members);
        }
        return out;
    }

    /** Writes a mark's three turned patches, where it has them. */
    private static void putTurned(final Map<String, Object> entry,
                                  final AddressMarks.Turned turned) {
        if (turned == null) {
            return;
        }
        final Map<String, Object> sides = new LinkedHashMap<>();
        // Patches are written east, south, west, the order readTurned reads them back in.
        sides.put("east", new ArrayList<>(turned.east().blocks()));
        sides.put("south", new ArrayList<>(turned.south().blocks()));
        sides.put("west", new ArrayList<>(turned.west().blocks()));
        entry.put("turned", sides);
    }

    /** Reads a mark's three turned patches, or none where absent; each patch has 4 blocks. */
    private static AddressMarks.Turned readTurned(final String wrong, final Map<?, ?> entry) {
        final Object stored = entry.get("turned");
        if (stored == null) {
            return null;
        }
        if (!(stored instanceof Map<?, ?> sides)) {
            throw new KitException(wrong + "that isn't an east, a south and a west");
        }
        final Connector[] read = new Connector[3];
        final String[] names = {"east", "south", "west"};
        for (var i = 0; i < 3; i++) {
            if (!(sides.get(names[i]) instanceof List<?> blocks)) {
                throw new KitException(wrong + "with no " + names[i]);
            }
            // Each patch must hold exactly 4 blocks; 3 or 5 is refused with the count found.
            if (blocks.size() != 4) {
                throw new KitException(
                    wrong + "whose " + names[i] + " has " + blocks.size() + " blocks; a patch has 4");
            }
            read[i] = new Connector(blocks.stream().map(String::valueOf).toList());
        }
        return new AddressMarks.Turned(read[0], read[1], read[2]);
    }

    /**
     * Builds the address message prefix naming the mark's key, then reads the patches with it.
     */
    private static AddressMarks.Turned readTurned(final String kit, final Object key,
                                                  final Map<?, ?> entry) {
        return readTurned("Kit '" + kit + "' has addresses that can't be used: '" + key +
                          "' has a turned patch ", entry);
    }

    /**
     * The manifest {@code connectors} entry: the reserved names with their roles first, then the
     * kit's own names with their connectors.
     *
     * @param names the names the kit marks by.
     * @return the entry's list, in save order.
     */
    private static List<Map<String, Object>> connectorNames(final ConnectorNames names) {
        final List<Map<String, Object>> entries = new ArrayList<>();
        // Every reserved name is written with its role and connector on each save, though
        // readConnectorNames only checks them and never keeps them.
        for (final ConnectorNames.Reserved reserved : ConnectorNames.Reserved.values()) {
            final Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("name", reserved.reservedName());
            entry.put("role", reserved.role());
            entry.put("connector", new ArrayList<>(reserved.connector().blocks()));
            entries.add(entry);
        }
        for (final ConnectorNames.Named named : names.named()) {
            final Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("name", named.name());
            entry.put("connector", new ArrayList<>(named.connector().blocks()));
            putTurned(entry, named.turned());
            entries.add(entry);
        }
        return entries;
    }

    /**
     * Reads the manifest's {@code connectors} entry. A name with no connector, or a reserved entry
     * that doesn't match its role, is a wrong kit; a name no tile uses is warned about and dropped.
     *
     * @param kit    the kit, for the messages.
     * @param stored the manifest's entry, or absent.
     * @param tiles  the saved tiles, for the drop.
     * @return the names the kit marks by.
     */
    private ConnectorNames readConnectorNames(final String kit, final Object stored,
                                              final List<Tile> tiles) {
        if (stored == null) {
            return ConnectorNames.NONE;
        }
        final String wrong = "Kit '" + kit + "' has connector names that can't be used: ";
        if (!(stored instanceof List<?> entries)) {
            throw new KitException(wrong + "'connectors' isn't a list of names and their connectors");
        }
        final List<ConnectorNames.Named> named = new ArrayList<>();
        for (var i = 0; i < entries.size(); i++) {
            if (!(entries.get(i) instanceof Map<?, ?> entry)) {
                throw new KitException(wrong + "entry " + (i + 1) + " isn't a name and its connector");
            }
            // A missing name stays null, and messages then show null.
            final String name = text(entry.get("name"));
            if (!(entry.get("connector") instanceof List<?> blocks) || blocks.isEmpty()) {
                throw new KitException(wrong + "'" + name + "' has no connector");
            }
            // An entry with a role is a reserved name: it is checked against the role's name and
            // connector, and not kept among the kit's own names.
            if (entry.containsKey("role")) {
                final ConnectorNames.Reserved reserved =
                    ConnectorNames.Reserved.ofRole(text(entry.get("role"))).orElse(null);
                if (reserved == null) {
                    throw new KitException(wrong + "'" + name + "' has the role '" +
                                           entry.get("role") + "'; the roles are anything, for " +
                                           "Glass, and max_boundary, for Bedrock");
                }
                // The reserved name matches ignoring case and surrounding spaces, but its
                // connector blocks must match exactly and in order.
                if (!reserved.reservedName().equalsIgnoreCase(String.valueOf(name).strip()) ||
                    !reserved.connector().blocks()
                        .equals(blocks.stream().map(String::valueOf).toList())) {
                    throw new KitException(wrong + "the role " + reserved.role() + " is " +
                                           reserved.reservedName() + "'s, whose connector is " +
                                           reserved.connector().blocks().getFirst() + ", and not '" +
                                           name + "'");
                }
            } else {
                try {
                    // Refusals from the name, connector and turned-patch constructors all become
                    // KitExceptions under the same prefix.
                    named.add(new ConnectorNames.Named(name,
                        new Connector(blocks.stream().map(String::valueOf).toList()),
                        readTurned(wrong + "'" + name + "' has a turned patch ", entry)));
                } catch (ConnectorNames.NameError | AddressMarks.MarkError |
                         Connector.ConnectorError e) {
                    throw new KitException(wrong + e.getMessage(), e);
                }
            }
        }
        final ConnectorNames.Used used;
        try {
            // usedBy sorts the names into kept and dropped against the pruned tiles; only the
            // dropped ones warn.
            used = new ConnectorNames(named).usedBy(tiles);
        } catch (final ConnectorNames.NameError e) {
            throw new KitException(wrong + e.getMessage(), e);
        }
        for (final ConnectorNames.Named dropped : used.dropped()) {
            logger.warning("Kit '" + kit + "': the name '" + dropped.name() +
                           "' is for a connector none of its tiles has; it's ignored.");
        }
        return used.kept();
    }

    /**
     * Reads the manifest {@code addresses} entry: the line and member marks by their keys. A mark
     * that can't be read is a wrong kit, not one entry to skip.
     *
     * @param kit    the kit, for the messages.
     * @param stored the manifest's entry, or absent.
     * @return the marks the kit places.
     */
    private static AddressMarks readAddresses(final String kit, final Object stored) {
        if (stored == null) {
            return AddressMarks.NONE;
        }
        final String malformed = "Kit '" + kit + "' has malformed addresses";
        if (!(stored instanceof Map<?, ?> map)) {
            throw new KitException(malformed);
        }
        try {
            final List<AddressMarks.Line> lines = new ArrayList<>();
            for (final Map<?, ?> entry : markEntries(malformed, map.get("lines"))) {
                // The spelling "centre" is read where "center" isn't there.
                final Object center = entry.containsKey("center") ? entry.get("center") :
                    entry.get("centre");
                // Lines take 'centre' where 'center' is absent; a non-boolean, such as the string
                // 'yes', is refused.
                if (center != null && !(center instanceof Boolean)) {
                    throw new KitException("Kit '" + kit + "' has '" + entry.get("key") +
                                           "' with center set to '" + center + "'; use true or false");
                }
                // center is true only for a boolean true, so a missing key makes it false.
                lines.add(new AddressMarks.Line(text(entry.get("key")), markConnector(malformed, entry),
                    Boolean.TRUE.equals(center), readTurned(kit, entry.get("key"), entry)));
            }
            final List<AddressMarks.Member> members = new ArrayList<>();
            for (final Map<?, ?> entry : markEntries(malformed, map.get("members"))) {
                final String key = text(entry.get("key"));
                // count has no default, so choice must find its text among the Count keys; the
                // other settings fall back to 1, 1, 0 and TOGETHER.
                members.add(new AddressMarks.Member(key, markConnector(malformed, entry),
                    text(entry.get("of")),
                    choice(kit, key, "count",
                        // A count of "centre" is read as the center count.
                        "centre".equals(entry.get("count")) ?
                            AddressMarks.Count.CENTER.key() : entry.get("count"),
                        AddressMarks.Count.values(), AddressMarks.Count::key, null),
                    whole(kit, key, "first", entry.get("first"), 1),
                    whole(kit, key, "step", entry.get("step"), 1),
                    whole(kit, key, "pad", entry.get("pad"), 0),
                    choice(kit, key, "sides", entry.get("sides"), AddressMarks.Sides.values(),
                        AddressMarks.Sides::key, AddressMarks.Sides.TOGETHER),
                    readTurned(kit, entry.get("key"), entry)));
            }
            return new AddressMarks(lines, members);
        } catch (final AddressMarks.MarkError | Connector.ConnectorError e) {
            throw new KitException("Kit '" + kit + "' has addresses that can't be used: " +
                                   e.getMessage(), e);
        }
    }

    /** A list of mark entries; absent is none, anything but a list of mappings a wrong kit. */
    private static List<Map<?, ?>> markEntries(final String malformed, final Object stored) {
        if (stored == null) {
            return List.of();
        }
        if (!(stored instanceof List<?> list)) {
            throw new KitException(malformed);
        }
        final List<Map<?, ?>> out = new ArrayList<>();
        for (final Object entry : list) {
            if (!(entry instanceof Map<?, ?> map)) {
                throw new KitException(malformed);
            }
            out.add(map);
        }
        return out;
    }

    private static Connector markConnector(final String malformed, final Map<?, ?> entry) {
        // A connector must be a non-empty list; each block becomes its text.
        if (!(entry.get("connector") instanceof List<?> blocks) || blocks.isEmpty()) {
            throw new KitException(malformed + ": '" + entry.get("key") + "' has no connector");
        }
        return new Connector(blocks.stream().map(String::valueOf).toList());
    }

    /**
     * Keeps null as null rather than the text 'null' that String.valueOf would give.
     */
    private static String text(final Object stored) {
        return stored == null ? null : String.valueOf(stored);
    }

    /**
     * Unlike the manifest-level whole, any Number with no fraction passes here: 2.0 reads as 2,
     * while 2.5 is refused.
     */
    private static int whole(final String kit, final String key, final String setting,
                             final Object stored, final int unset) {
        if (stored == null) {
            return unset;
        }
        if (!(stored instanceof Number n) || n.doubleValue() != n.intValue()) {
            throw new KitException(
                "Kit '" + kit + "' has addresses that can't be used: '" + key + "' has " + setting +
                " " + stored + ", which isn't a whole number");
        }
        return n.intValue();
    }

    /**
     * Where unset is non-null, a missing value takes it, so an absent sides gives TOGETHER;
     * otherwise the stored text must equal one of the keys, and the refusal lists them all joined
     * by or.
     */
    private static <E> E choice(final String kit, final String key, final String setting,
                                final Object stored, final E[] values, final Function<E, String> name,
                                final E unset) {
        if (stored == null && unset != null) {
            return unset;
        }
        for (final E value : values) {
            if (name.apply(value).equals(String.valueOf(stored))) {
                return value;
            }
        }
        throw new KitException("Kit '" + kit + "' has addresses that can't be used: '" + key +
                               "' has " + setting + " " + stored + "; use " +
                               String.join(" or ", Arrays.stream(values).map(name).toList()));
    }

    /** Reads a string-to-string mapping, where the manifest stores one. */
    private static Map<String, String> strings(final String kit, final Object stored) {
        if (!(stored instanceof Map<?, ?> map)) {
            throw new KitException("Kit '" + kit + "' has a malformed variants column");
        }
        final Map<String, String> out = new LinkedHashMap<>();
        map.forEach((from, to) -> out.put(String.valueOf(from), String.valueOf(to)));
        return out;
    }

    /**
     * Reads one tile entry, refusing the whole kit on any fault: the file must stay inside the kit
     * folder and be a cube of the cell size, and every face needs a non-empty connector.
     */
    private Tile readTile(final String kit, final Path dir, final Map<?, ?> entry, final int cell) {
        final String file = String.valueOf(entry.get("file"));
        final Path path = dir.resolve(file).normalize();
        // Normalizing first means 'tiles/../../other/x.schem' resolves outside dir and is refused.
        if (!path.startsWith(dir)) {
            throw new KitException("Kit '" + kit + "' references a file outside the kit: " + file);
        }
        final BlockVolume content;
        try {
            content = SpongeSchematic.read(Files.readAllBytes(path)).volume();
        } catch (final NoSuchFileException e) {
            throw new KitException("Kit '" + kit + "' is missing tile file " + file, e);
        } catch (final IOException | RuntimeException e) {
            throw new KitException(
                "Kit '" + kit + "' has an unreadable tile file " + file + ": " + e.getMessage(), e);
        }
        // Tiles must be exactly cell blocks on every side.
        if (content.width() != cell || content.height() != cell || content.length() != cell) {
            throw new KitException(
                "Kit '" + kit + "' tile file " + file + " is " + content.width() + "x" +
                content.height() + "x" + content.length() + ", but the kit's cell size is " + cell);
        }
        final EnumMap<Direction, Connector> faces = new EnumMap<>(Direction.class);
        if (!(entry.get("connectors") instanceof Map<?, ?> connectors)) {
            throw new KitException("Kit '" + kit + "' tile " + file + " has no connectors");
        }
        for (final Direction face : Direction.values()) {
            if (!(connectors.get(face.key()) instanceof List<?> blocks) || blocks.isEmpty()) {
                throw new KitException(
                    "Kit '" + kit + "' tile " + file + " has no " + face.key() + " connector");
            }
            faces.put(face, new Connector(blocks.stream().map(String::valueOf).toList()));
        }
        final String tileName = entry.get("name") == null ? "Unnamed" : String.valueOf(entry.get("name"));
        // A non-numeric default weight is refused; where it is the word never, the message adds
        // that never belongs in a biome weight.
        if (entry.get("weight") != null && !(entry.get("weight") instanceof Number)) {
            throw new KitException("Kit '" + kit + "' tile '" + tileName + "' (" + file +
                                   ") has the default weight " + entry.get("weight") +
                                   "; a default weight is a number from 0 to " +
                                   TileSettings.formatWeight(1000.0) +
                                   ("never".equalsIgnoreCase(String.valueOf(entry.get("weight"))) ?
                                       ", and never is a weight in a biome" : ""));
        }
        // A missing weight is 1.
        final double weight = entry.get("weight") instanceof Number n ? n.doubleValue() : 1;
        final boolean spawn = Boolean.TRUE.equals(entry.get("spawn"));
        final String fill = entry.get("fill") == null ? null : String.valueOf(entry.get("fill"));
        if (fill != null && !isValidName(fill)) {
            throw new KitException(
                "Kit '" + kit + "' tile " + file + " has an invalid fill kit name '" + fill + "'");
        }
        final Range height = readRange(kit, file, entry.get("height"), Range.Kind.HEIGHT);
        final Range distance = readRange(kit, file, entry.get("distance"), Range.Kind.DISTANCE);
        final Map<String, Double> weights = new TreeMap<>();
        final Set<String> leftOut = new TreeSet<>();
        if (entry.get("weights") != null) {
            if (!(entry.get("weights") instanceof Map<?, ?> stored)) {
                throw new KitException(
                    "Kit '" + kit + "' tile " + file + " has weights that aren't by biome");
            }
            for (final java.util.Map.Entry<?, ?> each : stored.entrySet()) {
                // The same layout putSettings writes; never must be written in lowercase exactly.
                if ("never".equals(each.getValue())) {
                    leftOut.add(String.valueOf(each.getKey()));
                } else if (each.getValue() instanceof Number n && !(n.doubleValue() < 0) &&
                           !(n.doubleValue() > 1000.0)) {
                    weights.put(String.valueOf(each.getKey()), n.doubleValue());
                } else {
                    throw new KitException("Kit '" + kit + "' tile '" + tileName + "' (" + file +
                                           ") has the weight " + each.getValue() + " in the biome '" +
                                           each.getKey() + "'; a weight is a number from 0 to " +
                                           TileSettings.formatWeight(1000.0) +
                                           ", or never");
                }
            }
        }
        try {
            final String script =
                entry.get("script") == null ? null : String.valueOf(entry.get("script"));
            if (script != null && TileSettings.scriptProblem(script) != null) {
                throw new KitException("Kit '" + kit + "' tile " + file +
                                       " names a script that can't be one: " +
                                       TileSettings.scriptProblem(script));
            }
            // The Tile constructor and its with-steps may throw IllegalArgumentException, reported
            // as an invalid tile file.
            return new Tile(content, faces, tileName, weight, spawn, fill, height, distance)
                .withWeights(weights).withLeftOutOf(leftOut).withScript(script);
        } catch (final IllegalArgumentException e) {
            throw new KitException(
                "Kit '" + kit + "' tile " + file + " is invalid: " + e.getMessage(), e);
        }
    }

    /**
     * A fresh Yaml is built for each read and write. Block style, a two-space indent and no extra
     * indent for list dashes shape the kit.yml save writes; SafeConstructor keeps loads to
     * standard YAML types.
     */
    private static Yaml yaml() {
        final var dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        dump.setIndicatorIndent(0);
        return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(dump), dump);
    }

    /**
     * Does nothing when the path is missing, so callers can clear folders that may not be there.
     */
    private static void deleteRecursively(final Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(path)) {
            // Reverse order puts every entry before the folder that holds it, so each folder is
            // already empty when it is deleted.
            for (final Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(p);
            }
        } catch (final UncheckedIOException e) {
            // Walk errors arrive wrapped; the IOException inside is rethrown so callers handle one
            // kind of failure.
            throw e.getCause();
        }
    }

    /**
     * Reads a range a tile entry writes, or nothing for an absent one; invalid text is a reason to
     * leave the whole tile out, never to read it by another meaning.
     */
    private static Range readRange(final String kit, final String file, final Object written,
                                   final Range.Kind kind) {
        if (written == null) {
            return null;
        }
        final Range.Parsed parsed = Range.parse(String.valueOf(written), kind);
        // A parse that succeeds but yields no range is the empty case, refused with the advice to
        // leave the key out.
        if (parsed.ok() && parsed.range() != null) {
            return parsed.range();
        }
        final String what = kind == Range.Kind.HEIGHT ? "height" : "distance";
        throw new KitException(
            "Kit '" + kit + "' tile " + file + " has the " + what + " range '" + written + "': " +
            (parsed.ok() ? "it's empty; leave the entry out for no range." : parsed.error()));
    }
}
