/*
 * Handles the maker's /km command and its tab completion. A call is routed in this order: guides
 * and zone first, then the world-managing subcommands, then every other subcommand once a location
 * is known from --at or the player, and only in a world that has a tileset. The handlers share a
 * few per-world maps keyed by world id: building and reading gate commands while a job or a
 * template read is under way, lastPreview and previewReports keep what the last /km gen built, and
 * workbenchLoaded keeps the last load's workbench split. Long work is handed to the Ticker as a
 * step that is repeated until it reports done, with each step limited to 65536 blocks' worth of
 * work. Collaborators such as the generator's store, loot tables, the world lookup and the guide
 * view are installed through setters after construction, and each has a default or a null check
 * where it is used.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.kit.KitException;
import com.ixvitia.minecraft.kowloon_core.kit.KitFeed;
import com.ixvitia.minecraft.kowloon_core.kit.KitPackager;
import com.ixvitia.minecraft.kowloon_core.kit.KitStore;
import com.ixvitia.minecraft.kowloon_core.kit.PublisherKey;
import com.ixvitia.minecraft.kowloon_core.model.AddressMarks;
import com.ixvitia.minecraft.kowloon_core.model.BlockVolume;
import com.ixvitia.minecraft.kowloon_core.model.Connector;
import com.ixvitia.minecraft.kowloon_core.model.Direction;
import com.ixvitia.minecraft.kowloon_core.model.Kit;
import com.ixvitia.minecraft.kowloon_core.model.KitBiomes;
import com.ixvitia.minecraft.kowloon_core.model.KitFilters;
import com.ixvitia.minecraft.kowloon_core.model.KitVariants;
import com.ixvitia.minecraft.kowloon_core.model.LootMark;
import com.ixvitia.minecraft.kowloon_core.model.Range;
import com.ixvitia.minecraft.kowloon_core.model.SeaLevel;
import com.ixvitia.minecraft.kowloon_core.model.StateRotator;
import com.ixvitia.minecraft.kowloon_core.model.Template;
import com.ixvitia.minecraft.kowloon_core.model.Tile;
import com.ixvitia.minecraft.kowloon_core.model.TileSettings;
import com.ixvitia.minecraft.kowloon_core.model.Turns;
import com.ixvitia.minecraft.kowloon_core.model.Vec3i;
import com.ixvitia.minecraft.kowloon_core.model.WorkbenchTemplate;
import com.ixvitia.minecraft.kowloon_core.model.WorldSettings;
import com.ixvitia.minecraft.kowloon_core.model.Zone;
import com.ixvitia.minecraft.kowloon_core.paper.PaperBiomes;
import com.ixvitia.minecraft.kowloon_core.paper.PaperBlockEntities;
import com.ixvitia.minecraft.kowloon_core.paper.PaperBlocks;
import com.ixvitia.minecraft.kowloon_core.paper.PaperFacing;
import com.ixvitia.minecraft.kowloon_core.paper.PaperSinks;
import com.ixvitia.minecraft.kowloon_core.paper.loot.VanillaLoot;
import com.ixvitia.minecraft.kowloon_core.script.KitScripts;
import com.ixvitia.minecraft.kowloon_core.solver.BlockSink;
import com.ixvitia.minecraft.kowloon_core.solver.CompiledKit;
import com.ixvitia.minecraft.kowloon_core.survival.Commonness;
import com.ixvitia.minecraft.kowloon_core.survival.Game;
import com.ixvitia.minecraft.kowloon_core.survival.Ladder;
import com.ixvitia.minecraft.kowloon_core.world.BiomeRegions;
import com.ixvitia.minecraft.kowloon_core.world.FillKits;
import com.ixvitia.minecraft.kowloon_core.world.Filters;
import com.ixvitia.minecraft.kowloon_core.world.PreviewTiles;
import com.ixvitia.minecraft.kowloon_core.world.TileScripts;
import com.ixvitia.minecraft.kowloon_core.world.addresses.Addresses;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.structure.Mirror;
import org.bukkit.block.structure.StructureRotation;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.loot.LootTable;
import org.bukkit.loot.LootTables;
import org.bukkit.structure.Structure;
import org.bukkit.structure.StructureManager;
import org.bukkit.util.BlockVector;

/**
 * The tile-maker's {@code /km} command: the entry point that parses the subcommand and its arguments.
 */
final class MakerCommands implements CommandExecutor, TabCompleter {

    /** The permission for the {@code /km} command. */
    static final String PERMISSION = "kowloon.maker";

    /** The subcommands, for tab completion. */
    static final List<String> SUBCOMMANDS = List.of(
            "info", "generate", "tile", "copy", "paste",
            "save", "publish", "package", "set", "load", "update", "status", "duplicate",
            "guides",
            "zone", "sealevel", "biome", "filter", "loot", "survival",
            "world", "open", "close", "delete", "worlds");

    /** The usage {@code /km set} answers with. */
    static final String SET_USAGE = "Usage: /km set <rotations: 0[,90][,180][,270], or 1|2|4> <weight|never> <name...> "
            + "[--spawn] [--fill <kit>] [--height <range>] [--distance <range>] [--biome <name>|default [--default]], "
            + "or /km set script <name> | none";

    /**
     * These are the subcommands that act at a location in a maker world. A name reaches this check
     * only after guides, zone and the world-managing subcommands have been routed and any --at has
     * been parsed. A name missing from this set gets "Command not found", even when SUBCOMMANDS
     * offers it for completion. Every entry has a case in the dispatch switch, and sort goes to
     * the same handler as update.
     */
    private static final Set<String> WORLD_COMMANDS = Set.of(
            "g", "gen", "generate", "i", "info", "t", "tile", "c", "copy", "p", "paste", "s", "save", "publish",
            "package", "set", "load", "update", "sort", "status", "duplicate", "sealevel", "biome", "filter", "loot",
            "survival", "world");

    /** Refusal for commands that act on templates but find no tileset configured for the world. */
    private static final String NO_TILESET = "This world has no tileset. Open a tileset's maker world with "
            + "/km open <tileset> <size>, e.g. /km open rooms 16.";

    /**
     * This is shown on its own when /km is run with no arguments.
     */
    private final String version;
    /**
     * This is the maker's own kit store. save writes to it, and load, fill kit lookups,
     * fillCellSize and load's tab completion all read it before they try the generator's store.
     */
    private final KitStore store;
    private final PaperBlocks blocks;
    private final StateRotator rotator;
    /**
     * A supplier is held, so the server's structure manager is fetched each time /km copy makes a
     * structure.
     */
    private final Supplier<StructureManager> structures;
    private final Logger logger;
    /**
     * This holds, per clipboard key, the structure the last /km copy filled. A new copy replaces
     * the entry. paste reads it without removing it, so one copy can be pasted many times.
     */
    private final Map<UUID, Structure> clipboards = new ConcurrentHashMap<>();
    /**
     * Every job that spans ticks is run through this: template reads, previews, loads, moves,
     * duplicates and whenBuilt waits.
     */
    private final Ticker ticker;
    /**
     * This stays null until generatorKits is called. While it is null, publish refuses, and load,
     * fill kit lookups, fillCellSize and tab completion use the maker's store alone.
     */
    private KitStore generatorKits;
    /**
     * The default answers with no holders, so a publish then names no world as keeping an older
     * version.
     */
    private Function<String, Map<String, String>> holders = kit -> Map.of();
    /**
     * This is keyed by tileset name. It is a plain HashMap, written only by publish and read back
     * by publishedAs.
     */
    private final Map<String, Published> lastPublished = new HashMap<>();
    /**
     * This holds, per world id, the box of the last preview started there. The box is recorded as
     * the job starts, so previewBox and inPreview already answer with the new box while it is
     * still being built.
     */
    private final Map<UUID, TilePreview.Box> lastPreview = new ConcurrentHashMap<>();

    /** The box of the last preview built in {@code world}, or null. */
    TilePreview.Box previewBox(World world) {
        // This is null when no preview has been started in the world since this object was made.
        return lastPreview.get(world.getUID());
    }

    /** Whether {@code block} is inside the last preview built in its world. */
    boolean inPreview(Block block) {
        // A world with no recorded preview answers false. Otherwise the box is asked whether it
        // holds the block's integer coordinates.
        TilePreview.Box box = lastPreview.get(block.getWorld().getUID());
        return box != null && box.contains(block.getX(), block.getY(), block.getZ());
    }

    /**
     * This stays null until lootTables is called. While it is null, a preview builds its sink
     * without a loot giver.
     */
    private Function<String, LootTable> lootTables;

    void lootTables(Function<String, LootTable> tables) {
        this.lootTables = tables;
    }

    /**
     * This holds the ids of worlds with a job under way. tilePreview and runJob add the id before
     * the first step and remove it when the job finishes or throws. settings, readingProblem,
     * whenBuilt, isBuilding and the refusal checks all read it.
     */
    private final Set<UUID> building = ConcurrentHashMap.newKeySet();
    /**
     * The default is MakerWorld::of, and worlds replaces it. Every lookup in this class of whether
     * a world has a tileset goes through this function.
     */
    private Function<World, Optional<MakerWorld>> worlds = MakerWorld::of;
    /**
     * While this is null, the world-managing subcommands aren't routed here. They fall through to
     * the location handling, and their tab completion isn't offered.
     */
    private MakerWorldCommands worldCommands;

    void worldCommands(MakerWorldCommands worldCommands) {
        this.worldCommands = worldCommands;
    }

    /** The maker world's tileset for {@code world}, if it has one. */
    Optional<MakerWorld> authored(World world) {
        // The lookup goes through the installed function, so a replacement answers here too.
        return worlds.apply(world);
    }

    /** The maker's kit store. */
    KitStore kits() {
        return store;
    }

    /** A template's origin, saved settings, tile count, sides, area, zone and zone warnings. */
    record TemplateInfo(
            Vec3i origin,
            TileSettings settings,
            int tiles,
            Map<Direction, Connector> sides,
            boolean workbench,
            Zone zone,
            List<String> zoneWarnings) {}

    /** Every template of the tileset in {@code world}: the tile set's first, then the workbench's. */
    List<TemplateInfo> templates(World world, MakerWorld w) {
        // Every template is read synchronously on the calling thread. templatesOverTicks is the
        // same scan spread over ticks.
        List<TemplateInfo> templates = new ArrayList<>();
        TemplateGrid grid = w.templates();
        // false comes first, so the tile set's templates come before the workbench's. The loop
        // value also becomes each entry's workbench flag.
        for (boolean workbench : new boolean[] {false, true}) {
            for (TemplateGrid.Found found : workbench ? TemplateScanner.workbench(world, grid) : TemplateScanner.found(world, grid)) {
                templates.add(info(world, grid, found, TemplateSettings.read(grid, world, found.origin()), workbench));
            }
        }
        return templates;
    }

    /** One template's info: the given settings with the rest read from the world. */
    private TemplateInfo info(World world, TemplateGrid grid, TemplateGrid.Found found, TileSettings settings, boolean workbench) {
        // Each call reads the template's blocks from the world again. The tile count is the number
        // of tiles the scanner derives from this one template with the rotator, rotated copies
        // included. A fill kit that can't be read counts as missing in the zone warnings.
        var template = found.read(world);
        Tile tile = Tile.extract(template);
        return new TemplateInfo(found.origin(), settings, TemplateScanner.tiles(List.of(template), rotator).size(), tile.connectors(), workbench,
                Zone.find(tile.content()).zone().orElse(null), TemplateCommands.zoneWarnings(found.origin(), template, this::fillKitOrEmpty));
    }

    /** The templates a command means, and the names of every template it looked through. */
    record Sought(List<TemplateInfo> meant, List<String> names) {}

    /** Resolves a command's target: the template whose origin is at {@code at} when one is given,
     * else the templates named {@code name} in the tile set or the workbench. */
    Sought sought(World world, MakerWorld w, String name, Vec3i at) {
        List<TemplateInfo> meant = new ArrayList<>();
        List<String> names = new ArrayList<>();
        TemplateGrid grid = w.templates();
        // When at is given and a template's origin is there, that one template is the whole answer
        // and no names are gathered. Its workbench flag comes from the area of the grid cell at
        // that point, and a position outside every cell counts as the tile set.
        if (at != null) {
            Optional<TemplateGrid.Found> there = grid.atOrigin(world, at);
            if (there.isPresent()) {
                boolean workbench = grid.grid().cellAt(at.x(), at.y(), at.z())
                        .map(cell -> cell.area() == MakerGrid.Area.WORKBENCH).orElse(false);
                return new Sought(List.of(info(world, grid, there.get(), TemplateSettings.read(grid, world, at), workbench)), List.of());
            }
        }
        // Otherwise both areas are scanned, tile set first. With at given, a template matches by
        // origin; without it, by exact, case-sensitive name. Two templates named Hall, one in each
        // area, both land in meant, the tile set's first. names gets every scanned name in scan
        // order, duplicates kept.
        for (boolean workbench : new boolean[] {false, true}) {
            for (TemplateGrid.Found found : workbench ? TemplateScanner.workbench(world, grid) : TemplateScanner.found(world, grid)) {
                TileSettings settings = TemplateSettings.read(grid, world, found.origin());
                names.add(settings.name());
                if (at != null ? found.origin().equals(at) : settings.name().equals(name)) meant.add(info(world, grid, found, settings, workbench));
            }
        }
        return new Sought(meant, names);
    }

    /** The worlds whose templates are still being read. */
    private final Set<UUID> reading = ConcurrentHashMap.newKeySet();
    /**
     * The default runs the scan inline, so supplyAsync then does the whole scan on the thread that
     * steps the ticker.
     */
    private Executor worker = Runnable::run;

    /** Where read templates are scanned; in-line by default. */
    void worker(Executor worker) {
        this.worker = worker;
    }

    /** Refusal for a call made while the world's templates are still being read. */
    static final String READING =
            "The templates of '%s' are still being read for an earlier call; wait for it to finish.";

    /** Why a command on {@code world} must wait: its templates are still being read, or a preview,
     * load, update or move is still being built; null when nothing is in the way. */
    String readingProblem(World world) {
        // The read is checked first, so a world that is both being read and building reports the
        // read.
        if (reading.contains(world.getUID())) return READING.formatted(world.getName());
        return building.contains(world.getUID())
                ? "A preview, load, update or move is still being built in '%s'; wait for it to finish.".formatted(world.getName())
                : null;
    }

    /**
     * Only the read is checked here. Callers that must also wait for a build check building
     * separately.
     */
    private boolean refuseWhileReading(CommandSender sender, World world) {
        if (!reading.contains(world.getUID())) return false;
        sender.sendMessage(error("This world's templates are still being read for " + "maker_templates; wait for it to finish."));
        return true;
    }

    /** The world's templates, read a budget of blocks per tick and then scanned on {@code worker}. */
    CompletionStage<List<TemplateInfo>> templatesOverTicks(World world, MakerWorld w) {
        // The world is marked as being read before anything can fail. Every exit path below
        // removes the mark again, so readingProblem and refuseWhileReading answer for this read
        // until it ends.
        CompletableFuture<List<TemplateInfo>> answer = new CompletableFuture<>();
        UUID uid = world.getUID();
        reading.add(uid);
        TemplateGrid grid = w.templates();
        List<Read> read = new ArrayList<>();
        // The loop state lives in one-element arrays because the repeated lambda can only capture
        // effectively final locals.
        int[] area = {0};
        Iterator<TemplateGrid.Found>[] areas;
        CompletableFuture<List<TemplateInfo>>[] counted;
        // Creating the iterators scans the grid and may throw. If it does, the mark is removed and
        // an already failed future is returned, with no step scheduled.
        try {
            @SuppressWarnings("unchecked")
            Iterator<TemplateGrid.Found>[] found = new Iterator[] {
                TemplateScanner.found(world, grid).iterator(), TemplateScanner.workbench(world, grid).iterator()};
            areas = found;
            counted = new CompletableFuture[1];
        } catch (RuntimeException e) {
            reading.remove(uid);
            answer.completeExceptionally(e);
            return answer;
        }
        ticker.repeat(() -> {
            try {
                // In the first phase, which runs while no scan has been started, templates are
                // read until this tick's budget of 65536 block volume is spent.
                if (counted[0] == null) {
                    long budget = 65536;
                    while (area[0] < areas.length && budget > 0) {
                        if (!areas[area[0]].hasNext()) {
                            area[0]++;
                            continue;
                        }
                        TemplateGrid.Found found = areas[area[0]].next();
                        // A template that no longer stands at its origin is skipped and costs
                        // nothing from the budget.
                        if (grid.atOrigin(world, found.origin()).isEmpty()) continue;
                        // Area index 1 is the workbench iterator, so the flag records which area
                        // each read came from.
                        read.add(new Read(found, area[0] == 1, TemplateSettings.read(grid, world, found.origin()), found.read(world)));
                        // Each read costs side cubed. With 20-block sides that is 8000, so eight
                        // reads leave 1536, a ninth read still runs, and the budget then turns
                        // negative and ends the tick.
                        budget -= (long) found.side() * found.side() * found.side();
                    }
                    // While either iterator has more, the step returns false and runs again on a
                    // later tick.
                    if (area[0] < areas.length) return false;
                    // The reads are frozen into a copy before the scan is handed to worker. The
                    // scan then works only on the read snapshots and never touches the world.
                    List<Read> all = List.copyOf(read);
                    counted[0] = CompletableFuture.supplyAsync(() -> {
                        List<TemplateInfo> templates = new ArrayList<>(all.size());
                        for (Read each : all) {
                            Tile tile = Tile.extract(each.template());
                            templates.add(new TemplateInfo(each.found().origin(), each.settings(),
                                    TemplateScanner.tiles(List.of(each.template()), rotator).size(), tile.connectors(), each.workbench(),
                                    Zone.find(tile.content()).zone().orElse(null),
                                    TemplateCommands.zoneWarnings(each.found().origin(), each.template(), this::fillKitOrEmpty)));
                        }
                        return templates;
                    }, worker);
                }
                // In the second phase, each tick checks whether the scan has finished.
                if (!counted[0].isDone()) return false;
                // The mark is removed before the answer completes, so code run by the answer
                // already sees the world as no longer being read.
                reading.remove(uid);
                counted[0].whenComplete((templates, failed) -> {
                    // supplyAsync wraps a failure in CompletionException. Its cause is passed on
                    // when there is one, so callers receive the scan's own exception.
                    if (failed != null) answer.completeExceptionally(failed instanceof CompletionException wrapped && wrapped.getCause() != null ? wrapped.getCause() : failed);
                    else answer.complete(templates);
                });
                return true;
            } catch (RuntimeException e) {
                reading.remove(uid);
                answer.completeExceptionally(e);
                return true;
            }
        });
        return answer;
    }

    /** A template with the settings it was read with, for the scan that follows the read. */
    private record Read(TemplateGrid.Found found, boolean workbench, TileSettings settings, Template template) {}

    /** How the sides of the template at {@code origin} turn at {@code asIf}; empty when none is there. */
    List<TemplateScanner.TurnSides> turns(World world, MakerWorld w, Vec3i origin, Turns asIf) {
        // The template's blocks are read from the world on each call. An origin with no template
        // gives an empty list, never null.
        return w.templates().atOrigin(world, origin)
                .map(found -> TemplateScanner.turnSides(found.read(world), rotator, asIf)).orElse(List.of());
    }

    /** Where each template at {@code origins} would move to, in the tile set ({@code done}) or the
     * workbench, or null when a template is gone. Templates already on the workbench stay put. */
    List<Vec3i> destinations(World world, MakerWorld w, List<Vec3i> origins, boolean done) {
        // If any origin no longer holds a template, the whole answer is null, so the caller can
        // refuse before anything moves.
        List<TemplateGrid.Found> moving = new ArrayList<>();
        for (Vec3i origin : origins) {
            Optional<TemplateGrid.Found> found = w.templates().atOrigin(world, origin);
            if (found.isEmpty()) return null;
            moving.add(found.get());
        }
        MakerGrid grid = w.grid();
        // Moving to the tile set, the plan files the moving templates around the tile set's other
        // templates, which keep their places.
        if (done) {
            List<TemplateGrid.Found> others = TemplateScanner.found(world, w.templates()).stream()
                    .filter(f -> !moving.contains(f)).toList();
            return TileBoard.plan(grid, moving.stream().map(f -> TileBoard.entry(world, f)).toList(), others).targets();
        }
        // Moving to the workbench, a template already there keeps its origin. Each other template
        // gets the first free slot not held by a standing workbench template or already handed out
        // in this loop. Two tile-set templates sent to an empty workbench get slot 0 and the next
        // free slot.
        List<TemplateGrid.Found> standing = TemplateScanner.workbench(world, w.templates());
        Set<Vec3i> taken = new HashSet<>();
        List<Vec3i> to = new ArrayList<>();
        for (TemplateGrid.Found each : moving) {
            Vec3i o = each.origin();
            if (TemplateGrid.inWorkbench(o.x(), o.z())) {
                to.add(o);
                continue;
            }
            Vec3i slot = TileBoard.firstFree(n -> TileBoard.workbenchSlot(grid, n), side(each), standing, taken);
            taken.add(slot);
            to.add(slot);
        }
        return to;
    }

    private static int side(TemplateGrid.Found found) {
        return found.side();
    }

    /** Moves the templates at {@code origins} to {@code to} in one job. */
    void moveAll(CommandSender sender, World world, MakerWorld w, List<Vec3i> origins, List<Vec3i> to, boolean done) {
        // orElseThrow expects every origin to still hold a template, as destinations checks first.
        // origins and to must have the same length and order.
        List<TemplateGrid.Found> moving = origins.stream()
                .map(origin -> w.templates().atOrigin(world, origin).orElseThrow())
                .toList();
        // Only templates whose target differs from their origin are counted, so a template already
        // in place isn't reported as moved.
        long moved = IntStream.range(0, origins.size())
                .filter(m -> !origins.get(m).equals(to.get(m))).count();
        String where = done ? "the tile set" : "the workbench";
        sender.sendMessage("Moving " + moved + (moved == 1 ? " template" : " templates") + " to " + where + "...");
        // The move goes through runJob. The world is therefore marked as building, and the success
        // line is sent only after the last step.
        KitLoad.Job job = TileBoard.moveJob(world, w.grid(), moving, to, PaperSinks.world(world, blocks));
        runJob(sender, world, job, "Moving", () -> sender.sendMessage(
                ok("Moved " + moved + (moved == 1 ? " template" : " templates") + " to " + where + ".")));
    }

    /** Writes the changed settings of several templates; refuses untouched while a job is building or
     * when a template is gone. Returns the refusal, or null on success. */
    String settings(World world, MakerWorld w, Map<Vec3i, TileSettings> changed) {
        // A job under way refuses before anything is written.
        if (building.contains(world.getUID())) return
                "A preview, load, update or move is still being built in '%s'; wait for it to finish.".formatted(world.getName());
        TemplateGrid grid = w.templates();
        // Every origin is checked first, so a template that is gone refuses the call before any
        // settings are written.
        for (Vec3i origin : changed.keySet()) {
            if (!TemplateSettings.isTemplate(grid, world, origin))
                return "The template at " + origin.x() + ", " + origin.y() + ", " + origin.z() + " is gone. No template is changed.";
        }
        // Settings are written in the map's iteration order, and the call stops at the first
        // refused outcome, returning its message. Guides are refreshed only at each origin block,
        // and the biome panel is redrawn once after all the writes.
        for (Map.Entry<Vec3i, TileSettings> each : changed.entrySet()) {
            TemplateSettings.Outcome outcome = TemplateSettings.apply(grid, world, each.getKey(), each.getValue());
            if (!outcome.ok()) return outcome.message();
            refreshGuides(world, each.getKey(), each.getKey());
        }
        redrawBiomes(world);
        return null;
    }

    /** Runs {@code then} once nothing is being built in {@code world}. */
    void whenBuilt(World world, Runnable then) {
        // The check runs on each ticker step. then runs on the first step that finds the world not
        // building, which can be the very first one.
        ticker.repeat(() -> {
            if (building.contains(world.getUID())) return false;
            then.run();
            return true;
        });
    }

    /** The kit store {@code /km publish} writes to. */
    KitStore published() {
        // This is null when no generator store has been installed.
        return generatorKits;
    }

    /** How the open world relates to its tileset's saved kit: {@link #EMPTY} when nothing is saved and
     * the tile set holds no templates; anything that can't be judged is {@link #UNKNOWN}. */
    enum Saved {SAME, CHANGED, NEVER_SAVED, EMPTY, UNKNOWN}

    /** Runs a step repeatedly until it returns true. */
    @FunctionalInterface
    interface Ticker {
        /**
         * The step returns true when it is finished. Implementations call it again, on later ticks
         * or at once, until it does.
         */
        void repeat(BooleanSupplier step);
    }

    /** The tileset's {@link Saved} state: the world's kit is built and compared with the saved one. */
    Saved saved(World world, MakerWorld w) {
        // Both the scan and the comparison run synchronously here.
        try {
            // A tileset that was never saved counts as EMPTY only when its tile set holds no
            // templates, whatever stands on the workbench.
            if (!store.exists(w.tileset())) return TemplateScanner.found(world, w.templates()).isEmpty() ? Saved.EMPTY : Saved.NEVER_SAVED;
            Built built = built(world, w);
            // A null kit means the matrix refused its blocks, so there is nothing to compare and
            // the answer is UNKNOWN. Otherwise the two kit.yml texts decide.
            return built.kit() == null ? Saved.UNKNOWN : savedIs(built.kit()) ? Saved.SAME : Saved.CHANGED;
        } catch (IOException | RuntimeException e) {
            return Saved.UNKNOWN;
        }
    }

    /** Lays out the tileset's saved kit in {@code world}, as {@code /km load} does. */
    void layOut(CommandSender sender, World world, MakerWorld authored) {
        // The list must be mutable because load removes --replace from it. Holding only "load", it
        // loads the world's own tileset without replacing, so a tile set that already has
        // templates is refused.
        load(sender, world, authored, new ArrayList<>(List.of("load")));
    }

    /** Installs what answers which maker world a world is. */
    void worlds(Function<World, Optional<MakerWorld>> worlds) {
        this.worlds = worlds;
    }

    /** Runs each repeated step to completion at once. */
    static final Ticker IMMEDIATE = step -> {
        // The loop runs on the calling thread until the step reports done. With this ticker every
        // job finishes before the command returns.
        while (!step.getAsBoolean()) {
            // run to completion
        }
    };

    /** The flag naming where in a world {@code /km generate}'s preview's north-west corner would be. */
    static final String PLACE_FLAG = "--place";

    /** The flag pinning {@code /km generate}'s world seed. */
    static final String SEED_FLAG = "--seed";

    /** The flag asking {@code /km generate} to center its square on a border between two biomes. */
    static final String BORDER_FLAG = "--border";

    private static final String PLACE_USAGE =
            "Usage: /km gen [across] --place <x> <z>: where in a world the preview's north-west corner "
                    + "would be, as two whole numbers.";

    /** The flag pinning one column of the matrix into {@code /km generate}. */
    private static final String VARIANT_FLAG = "--variant";

    /** The flag choosing {@code /km gen}'s tiles as at a distance from the world's center. */
    private static final String DISTANCE_FLAG = "--distance";

    /**
     * This constructor uses IMMEDIATE, so template reads, previews and jobs all run to the end
     * inside the calling method.
     */
    MakerCommands(
            String version,
            KitStore store,
            PaperBlocks blocks,
            StateRotator rotator,
            Supplier<StructureManager> structures,
            Logger logger) {
        this(version, store, blocks, rotator, structures, logger, IMMEDIATE);
    }

    MakerCommands(
            String version,
            KitStore store,
            PaperBlocks blocks,
            StateRotator rotator,
            Supplier<StructureManager> structures,
            Logger logger,
            Ticker ticker) {
        // The ticker is the only collaborator that differs between the two constructors. The
        // setters wire in the optional parts after construction.
        this.ticker = ticker;
        this.version = version;
        this.store = store;
        this.blocks = blocks;
        this.rotator = rotator;
        this.structures = structures;
        this.logger = logger;
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] rawArgs) {
        // With no arguments, /km only shows the version.
        if (rawArgs.length < 1) {
            sender.sendMessage("Kowloon Maker - v." + version);
            return true;
        }

        // A mutable copy is made because the handlers remove the flags they read from it.
        List<String> args = new ArrayList<>(List.of(rawArgs));

        // guides and zone are answered before any location or maker world is needed, so both work
        // from anywhere.
        if (args.getFirst().equalsIgnoreCase("guides")) {
            guides(sender, args);
            return true;
        }

        if (args.getFirst().equalsIgnoreCase("zone")) {
            zone(sender);
            return true;
        }

        // The world-managing subcommands go to worldCommands when it is wired in, with the name
        // matched case-insensitively.
        if (worldCommands != null && MakerWorldCommands.SUBCOMMANDS.contains(args.getFirst().toLowerCase(Locale.ROOT))) {
            worldCommands.run(sender, args);
            return true;
        }

        // Strip the `--at` flag before dispatch; the remaining args are the command tail.
        int flag = args.indexOf("--at");
        Location at;
        // parseAt removes --at and its four values from args, leaving the subcommand and its own
        // arguments. A null result means parseAt has already replied.
        if (flag >= 0) {
            at = parseAt(sender, args, flag);
            if (at == null) return true;
        } else {
            // Without --at, the location is the player's. The console has no location, so it must
            // give --at.
            if (!(sender instanceof Player player)) {
                sender.sendMessage(error("From the console, add --at <world> <x> <y> <z>, "
                        + "e.g. /km tile --at maker -4 3 -4"));
                return true;
            }
            // The player's exact position is used. Handlers take block coordinates from it as
            // needed.
            at = player.getLocation();
        }

        World world = at.getWorld();
        String subcommand = args.getFirst().toLowerCase(Locale.ROOT);

        // The subcommand is checked only after the location is resolved, so a bad --at is reported
        // before an unknown subcommand.
        if (!WORLD_COMMANDS.contains(subcommand)) {
            sender.sendMessage("Error: Command not found");
            return true;
        }

        // Every subcommand from here on needs the world to have a tileset.
        Optional<MakerWorld> maker = worlds.apply(world);
        if (maker.isEmpty()) {
            sender.sendMessage(error(NO_TILESET));
            return true;
        }
        MakerWorld w = maker.get();

        switch (subcommand) {
            case "g", "gen", "generate" -> preview(sender, world, w, args);
            case "i", "info" -> info(sender, world, w);
            case "t", "tile" -> placeTemplate(sender, at, w, args);
            case "c", "copy" -> copy(sender, at, w);
            case "p", "paste" -> paste(sender, at, w);
            case "s", "save" -> save(sender, world, w, args);
            case "publish" -> publish(sender, world, w, args);
            case "package" -> pack(sender, world, w, args);
            case "set" -> set(sender, at, w, args);
            case "load" -> load(sender, world, w, args);
            case "update", "sort" -> update(sender, world, w, args);
            case "status" -> status(sender, at, w, args);
            case "duplicate" -> duplicate(sender, at, w);
            case "sealevel" -> seaLevel(sender, world, w, args);
            case "world" -> worldSettings(sender, world, args);
            case "biome" -> biome(sender, world, w, args);
            case "filter" -> {
                // The filter handler gets the arguments after the subcommand and knownBlock for
                // checking states. Lines starting with '!' are errors and lose that mark.
                for (String line : FilterCommands.run(world, w.tileset(), args.subList(1, args.size()), this::knownBlock)) {
                    sender.sendMessage(line.startsWith("!") ? error(line.substring(1)) : ok(line));
                }
            }
            case "survival" -> survival(sender, world, w, args);
            case "loot" -> {
                // With --at, the loot block is the one at that location. A player without --at
                // gets the block they are looking at.
                Block looked = flag >= 0
                        ? at.getBlock()
                        : sender instanceof Player player ? lookedAt.apply(player) : null;
                for (String line : LootCommands.run(world, w.templates(), looked, at, args.subList(1, args.size()))) {
                    sender.sendMessage(line.startsWith("!") ? error(line.substring(1)) : ok(line));
                }
            }
            // Every name in WORLD_COMMANDS has a case above, so this is reached only if that set
            // gains a name without one.
            default -> throw new IllegalStateException(subcommand);
        }
        return true;
    }

    /** Parses and removes {@code --at <world> <x> <y> <z>} into a location, or sends an error. */
    private static Location parseAt(CommandSender sender, List<String> args, int flag) {
        // --at needs four values after it. For tile --at maker -4 3 -4 the flag is at index 1 and
        // the list has 6 entries, so 1 + 5 = 6 passes.
        if (args.size() < flag + 5) {
            sender.sendMessage(error("Usage: --at <world> <x> <y> <z>"));
            return null;
        }
        List<String> parts = new ArrayList<>(args.subList(flag + 1, flag + 5));
        // The five tokens are removed together. In the example only tile remains; if --at came
        // first, nothing remains and the subcommand is asked for.
        args.subList(flag, flag + 5).clear();
        if (args.isEmpty()) {
            sender.sendMessage(error("Give a subcommand before --at, e.g. /km tile --at maker -4 3 -4"));
            return null;
        }
        // The world is looked up by name on the server. By then args has already lost the flag,
        // but the caller stops on a null answer.
        World world = Bukkit.getWorld(parts.get(0));
        if (world == null) {
            sender.sendMessage(error("World '" + parts.get(0) + "' doesn't exist."));
            return null;
        }
        try {
            // Coordinates are parsed as decimals. The handlers later take block coordinates from
            // them.
            return new Location(world,
                    Double.parseDouble(parts.get(1)),
                    Double.parseDouble(parts.get(2)),
                    Double.parseDouble(parts.get(3)));
        } catch (NumberFormatException e) {
            sender.sendMessage(error("--at needs numeric coordinates: " + String.join(" ", parts.subList(1, 4))));
            return null;
        }
    }

    /**
     * The clipboard key for {@code sender}: a player's own id, or a stable key from the sender's name
     * for non-players.
     */
    static UUID clipboardKey(CommandSender sender) {
        // nameUUIDFromBytes builds a name-based UUID. The same console or command block name
        // therefore maps to the same clipboard on every call.
        if (sender instanceof Player player) return player.getUniqueId();
        return UUID.nameUUIDFromBytes(("sender:" + sender.getName()).getBytes(StandardCharsets.UTF_8));
    }

    /** The tileset grid's cell at {@code at}, or an error naming where templates may stand. */
    private static Optional<MakerGrid.Cell> cell(CommandSender sender, Location at, MakerGrid grid) {
        // A Y below 0 gets its own message. Any other miss is outside both the tile set and the
        // workbench.
        Optional<MakerGrid.Cell> cell = grid.cellAt(at.getBlockX(), at.getBlockY(), at.getBlockZ());
        if (cell.isEmpty()) {
            sender.sendMessage(error(at.getBlockY() < 0
                    ? "Templates start at Y 0; go above it."
                    : "Templates stand in the tile set (X and Z below 0) or the workbench (X 16 and "
                    + "up, Z below 0); go to one."));
        }
        return cell;
    }

    private static boolean fits(CommandSender sender, World world, MakerGrid grid, Vec3i origin) {
        // A template fits when its origin Y plus its side stays at or below the world's max
        // height. With a max height of 320 and 20-block sides, origins up to Y 300 fit.
        if (origin.y() + grid.side() <= world.getMaxHeight()) return true;
        sender.sendMessage(error("A template here would reach above the world's top."));
        return false;
    }

    private List<Tile> scan(World world, MakerWorld w) {
        // Every tile-set template is read and turned into tiles, rotated copies included. The
        // workbench isn't scanned.
        return TemplateScanner.tiles(TemplateScanner.templates(world, w.templates()), rotator);
    }

    private void info(CommandSender sender, World world, MakerWorld w) {
        sender.sendMessage("Kowloon Maker - Stats");
        sender.sendMessage("Querying Tiles...");
        sender.sendMessage("Tileset '" + w.tileset() + "', " + w.size() + "-block tiles.");
        // The count sent is the number of tiles the scan yields, rotations included.
        sender.sendMessage(ok(scan(world, w).size() + " tilesets found."));
    }

    private void preview(CommandSender sender, World world, MakerWorld w, List<String> args) {
        sender.sendMessage("Kowloon Maker - Generate Preview");
        sender.sendMessage("Querying Tiles...");
        // A world that is already building a preview, load or move is refused first, then one
        // whose templates are still being read.
        if (building.contains(world.getUID())) {
            sender.sendMessage(error("A preview is still being built in this world; wait for it to finish."));
            return;
        }
        if (refuseWhileReading(sender, world)) return;
        // The scan runs synchronously. tilePreview then parses the flags and builds the preview
        // over ticks.
        List<Tile> tiles = scan(world, w);
        tilePreview(sender, world, w, tiles, args);
    }

    /** Builds a preview of {@code across} by {@code across} cells from the world's templates, after
     * reading the command's flags. */
    private void tilePreview(CommandSender sender, World world, MakerWorld w, List<Tile> tiles, List<String> args) {
        // The flags are read and removed one by one before the across size is read, so the size is
        // whatever is left at index 1.
        Integer pin = null;
        int flag = args.indexOf(VARIANT_FLAG);
        if (flag >= 0) {
            // A missing value becomes an empty string, which fails to parse and gets the usage.
            // The column's range is checked later, once the matrix is known.
            String asked = flag + 1 < args.size() ? args.get(flag + 1) : "";
            try {
                pin = Integer.parseInt(asked);
            } catch (NumberFormatException e) {
                sender.sendMessage(error("Usage: /km gen [across] --variant <column>"));
                return;
            }
            args.subList(flag, Math.min(flag + 2, args.size())).clear();
        }
        int east = 0;
        boolean far = false;
        flag = args.indexOf(DISTANCE_FLAG);
        if (flag >= 0) {
            // A value that isn't a number becomes -1, so a single range check refuses it along
            // with anything outside 0 to 30000000.
            String asked = flag + 1 < args.size() ? args.get(flag + 1) : "";
            try {
                east = Integer.parseInt(asked);
            } catch (NumberFormatException e) {
                east = -1;
            }
            if (east < 0 || east > Range.MAX_DISTANCE) {
                sender.sendMessage(error("Usage: /km gen [across] --distance <blocks from the center, 0 to 30000000>"));
                return;
            }
            far = true;
            args.subList(flag, Math.min(flag + 2, args.size())).clear();
        }
        // remove reports whether the flag was present, so each boolean flag is read and dropped in
        // one step.
        boolean plain = args.remove(PLAIN_FLAG);
        boolean border = args.remove(BORDER_FLAG);
        PreviewTiles.Place place = null;
        flag = args.indexOf(PLACE_FLAG);
        // --place takes the two values after it. A missing value throws IndexOutOfBoundsException
        // and gets the usage.
        if (flag >= 0) {
            try {
                place = new PreviewTiles.Place(Integer.parseInt(args.get(flag + 1)), Integer.parseInt(args.get(flag + 2)));
                // The casts to long keep Math.abs meaningful for Integer.MIN_VALUE, whose int
                // absolute value is still negative.
                if (Math.abs((long) place.x()) > 30000000L || Math.abs((long) place.z()) > 30000000L)
                    throw new NumberFormatException();
            } catch (NumberFormatException | IndexOutOfBoundsException e) {
                sender.sendMessage(error(PLACE_USAGE));
                return;
            }
            args.subList(flag, flag + 3).clear();
        }
        // the seed pins one world instead of rolling a new one per preview
        Long fixed = null;
        flag = args.indexOf(SEED_FLAG);
        if (flag >= 0) {
            try {
                // A missing seed value throws IndexOutOfBoundsException, which is caught together
                // with a parse failure.
                fixed = Long.parseLong(args.get(flag + 1));
            } catch (NumberFormatException | IndexOutOfBoundsException e) {
                sender.sendMessage(error("Usage: /km gen [across] --seed <a whole number>"));
                return;
            }
            args.subList(flag, flag + 2).clear();
        }
        // a border search with no place starts from the origin
        if (border && place == null) place = new PreviewTiles.Place(0, 0);
        // --border sets a place above when none was given, so --border together with --distance is
        // refused here as well.
        if (place != null && far) {
            sender.sendMessage(error(
                    "--distance and --place ask the same thing two ways: a place's distances are measured from "
                            + "the place. Give one of them. Nothing was built."));
            return;
        }
        // a place has the biomes a world has there, so a forced biome can't go with it
        if (place != null && args.contains("--biome")) {
            sender.sendMessage(error(
                    "A place has the biomes a world has there, so --biome can't be given with --place or --border. "
                            + "Nothing was built."));
            return;
        }
        KitBiomes worldBiomes = MakerBiomes.read(world);
        // A border needs at least two named biomes. With fewer there is nothing to cross, and
        // nothing is built.
        if (border && worldBiomes.named().size() < 2) {
            sender.sendMessage(error(
                    "This tileset names " + (worldBiomes.any() ? "one biome" : "no biome")
                            + ", so there's no border to find. Nothing was built."));
            return;
        }
        String biome;
        try {
            // A place takes its biomes from the world, so the biome is default and --biome isn't
            // read. Otherwise takeBiome gives the --biome value or, without the flag, the world's
            // selected biome.
            biome = place != null ? "default"
                    : takeBiome(args, world, "Usage: /km gen [across] --biome <name>|default");
        } catch (IllegalArgumentException e) {
            // Usage messages are sent unchanged. Every other refusal also says that nothing was
            // built.
            sender.sendMessage(error(e.getMessage() + (e.getMessage().startsWith("Usage") ? "" : " Nothing was built.")));
            return;
        }
        String only = biome.equals("default") ? null : biome;
        // the positions of the scanned tiles kept for the biome, to pair the kept tiles with their placements
        int scanned = tiles.size();
        List<Integer> kept = null;
        // Only a non-place preview narrowed to one biome drops tiles. kept holds the scan
        // positions that stay: with five scanned tiles and the third left out, it is [0, 1, 3, 4],
        // and it is used below to pair each tile with its placement.
        if (place == null && only != null) {
            List<Tile> all = tiles;
            kept = IntStream.range(0, scanned).filter(i -> !all.get(i).leftOutOf(only)).boxed().toList();
            tiles = kept.stream().map(all::get).toList();
        }
        // A non-place preview weighs every tile as in the chosen biome, or by default weights when
        // only is null.
        if (place == null) tiles = tiles.stream().map(tile -> tile.inBiome(only)).toList();
        // This is empty for a place, whose own lines are sent instead. It is null when the tileset
        // names no biomes, and then nothing is said.
        String previewedAs = place != null ? ""
                : !worldBiomes.any() ? null
                : only == null ? "Previewed with the default weights."
                        : "Previewed as the biome '" + only + "'.";
        int size = w.size();
        int most = TilePreview.maxTiles(size);
        int across = 4;
        // Any token left after the flags is read as the across size. gen 6 --seed 5 leaves gen 6,
        // so across is 6. A word that isn't a number becomes -1 and is refused with the allowed
        // range.
        if (args.size() > 1) {
            try {
                across = Integer.parseInt(args.get(1));
            } catch (NumberFormatException ignored) {
                across = -1;
            }
            if (across < 2 || across > most) {
                sender.sendMessage(error("The size must be 2 to " + most
                        + " for " + size + "-block tiles (got " + args.get(1) + ")."));
                return;
            }
        }
        // Emptiness is checked after the flags, so flag errors are reported first.
        if (tiles.isEmpty()) {
            sender.sendMessage(error("No templates here to preview."));
            return;
        }

        // The box spans the world's full height, from its min height to one below its max height.
        int bottom = world.getMinHeight();
        int top = world.getMaxHeight() - 1;

        TilePreview.Box box = TilePreview.box(across, size, bottom, top);

        KitVariantStates.Result matrix = KitVariantStates.expand(tiles, KitVariantMatrix.read(world).variants(),
                KitVariantStates.SERVER);
        // Any refused block stops the preview before anything is placed.
        if (!matrix.refused().isEmpty()) {
            for (String reason : matrix.refused()) sender.sendMessage(error(reason));
            sender.sendMessage(error("The matrix can't use those blocks. Nothing was built."));
            return;
        }
        KitVariants variants = matrix.variants();
        if (pin != null) {
            // 0 pins the column as built, and 1 up to the column count pins that column.
            if (pin < 0 || pin > variants.columns().size()) {
                sender.sendMessage(error("The column must be 0 to " + variants.columns().size()
                        + ", 0 being as built (got " + pin + ")."));
                return;
            }
            variants = variants.pinned(pin);
        }
        sender.sendMessage(ok(tiles.size() + " tilesets found."));
        // Without --seed, each preview rolls a new seed.
        long seed = fixed != null ? fixed : new Random().nextLong();
        AddressMarks marks = MakerMarks.read(world).saved().marks();
        Integer seaLevel = MakerSeaLevel.read(world);
        // each shown tile paired with the template and turn it was scanned at
        List<TemplateScanner.Placement> placed = TemplateScanner.placements(TemplateScanner.templates(world, w.templates()), rotator);
        if (kept != null && placed.size() == scanned) {
            placed = kept.stream().map(placed::get).toList();
        }
        // Origins are passed only when placements and tiles line up one to one; otherwise the kit
        // gets none.
        Kit previewed = new Kit("preview", tiles, Kit.idsFor(tiles), size,
                placed.size() == tiles.size() ? origins(Kit.idsFor(tiles), placed) : null)
                .withSeaLevel(seaLevel);
        // Address marks, and the saved kit's names files, are added only when the world has marks.
        if (marks.any()) previewed = previewed
                .withAddresses(marks)
                .withNames(savedNames(w.tileset()));
        if (place != null) previewed = previewed.withBiomes(worldBiomes);
        // --border: walk east from the place a cell at a time until the biome changes, and center
        // the square on the first change found
        String borderSaid = null;
        PreviewReport.Border borderFound = null;
        if (border) {
            // The search samples the biome at the middle of each cell, one cell at a time to the
            // east. Y is the sea level or the world's middle: with min -64 and max 320, bottom is
            // -64, top is 319 and Y is -64 + 384 / 2 = 128.
            BiomeRegions regions = new BiomeRegions(worldBiomes, seed);
            int y = seaLevel != null ? seaLevel : bottom + (top + 1 - bottom) / 2;
            int half = (box.max().x() - box.min().x() + 1) / 2;
            // The search reaches 64 blocks per named biome. Three biomes reach 192 blocks: with
            // 16-block tiles from X 0, the columns tried are 16, 32 and so on up to 192.
            int reach = 64 * worldBiomes.named().size();
            String before = regions.biome(place.x() + size / 2, y, place.z() + size / 2).name();
            Integer found = null;
            for (int x = place.x() + size; x - place.x() <= reach; x += size) {
                String here = regions.biome(x + size / 2, y, place.z() + size / 2).name();
                if (!here.equals(before)) {
                    found = x;
                    borderFound = new PreviewReport.Border(before, here, x, place.z() + size / 2, "east");
                    borderSaid = String.format(Locale.ROOT,
                            "A border between '%s' and '%s' was found %,d blocks east of %d, %d, and the square is centered on it.",
                            before, here, x - place.x(), place.x(), place.z());
                    break;
                }
                before = here;
            }
            // If no change is found within reach, the preview is refused, and the message names
            // the seed so the same search can be repeated.
            if (found == null) {
                sender.sendMessage(error(String.format(Locale.ROOT,
                        "No border was found within %,d blocks east of %d, %d in a world of seed %d. Nothing was built.",
                        reach, place.x(), place.z(), seed)));
                return;
            }
            // shift the square by whole cells so the found column sits at its middle
            place = new PreviewTiles.Place(found - Math.floorDiv(half, size) * size, place.z() - Math.floorDiv(half, size) * size);
        }
        // These final copies are made for the repeated step below, which can only capture
        // effectively final values.
        final PreviewTiles.Place at = place;
        final String borderSays = borderSaid;
        final PreviewReport.Border centeredOn = borderFound;
        // The kit carries the variants as pinned by --variant, when it was given.
        CompiledKit kit = new CompiledKit(previewed.withVariants(variants));
        FillKits fills = previewFills();
        // The whole layout is solved here, before any block is placed. The steps below only place
        // the result.
        PreviewTiles solved = TilePreview.solve(kit, across, seed, bottom, top, fills, east, at);
        KitFilters filters = previewFilters(sender, world);
        // --plain builds the raw picks: the tileset's filters stay out of the preview
        boolean filtered = filters.any() && !plain;
        // A place filters with the world's biomes; otherwise every cell filters as the chosen
        // biome. The sea level falls back to the world's middle, as in the border search.
        if (filtered) {
            int sea = seaLevel != null ? seaLevel : bottom + (top + 1 - bottom) / 2;
            solved.withFilters((at != null
                    ? new Filters(filters, worldBiomes, seed, sea)
                    : Filters.throughout(filters, seed, sea, biome)).withFacing(new PaperFacing(blocks)));
        }
        // empty means the filters' changes are said once the preview is built
        String filtersSaid = !filters.any() ? null
                : plain ? "Built without the tileset's filters."
                        : "";
        // Turns are kept per tile only when placements line up with tiles, as for the origins.
        int[] turns = placed.size() == tiles.size()
                ? placed.stream().mapToInt(TemplateScanner.Placement::turn).toArray()
                : null;
        final String chosenAt = far ? String.format(Locale.ROOT, "Chosen as at %,d blocks from the center.", east) : null;
        // Addresses are worked out from the solved layout now, and reported once the build is
        // done.
        final Addresses addresses = marks.any() ? solved.address(seed) : null;
        PaperBlockEntities.LootGiver loot = lootTables == null ? null
                : new VanillaLoot(lootTables, logger, world.getName());
        // The previous preview's box is read before the new box is recorded below, and both go to
        // the job.
        TilePreview.Job job = new TilePreview.Job(solved, box, lastPreview.get(world.getUID()),
                PaperSinks.world(world, blocks, loot, seed));
        UUID uid = world.getUID();
        // The world is marked as building before the first step, and the new box is recorded at
        // once.
        building.add(uid);
        MakerChanges.told(world, "building");
        lastPreview.put(uid, box);
        sender.sendMessage("Generating a preview of " + job.rooms().across() + " x "
                + job.rooms().across() + " x " + job.rooms().layers() + " tiles from "
                + box.min().x() + ", " + box.min().y() + ", " + box.min().z() + " to "
                + box.max().x() + ", " + box.max().y() + ", " + box.max().z() + "...");
        // reported holds the last quarter already announced, so each 25% step is said only once.
        int[] reported = {0};
        long started = clock.getAsLong();
        ticker.repeat(() -> {
            boolean done;
            try {
                // A throwing step clears the mark, logs the failure and stops the repeating,
                // without any report.
                done = job.step(TilePreview.BUDGET);
            } catch (RuntimeException e) {
                building.remove(uid);
                MakerChanges.told(world, "building");
                logger.log(Level.WARNING, "The preview failed", e);
                sender.sendMessage(error("The preview failed; see the server log."));
                return true;
            }
            int quarter = (int) (job.progress() * 4);
            if (!done && quarter > reported[0]) {
                reported[0] = quarter;
                sender.sendMessage("Building preview... " + (quarter * 25)
                        + "%, " + timeLeft(clock.getAsLong() - started, job.progress()));
            }
            // On completion the mark is cleared before the reports go out. The report is then
            // stored for previewReport and the survival check to read.
            if (done) {
                building.remove(uid);
                MakerChanges.told(world, "building");
                report(sender, job, seed, size);
                Map<String, Integer> inSquare = at == null ? null : biomesIn(solved);
                if (borderSays != null) sender.sendMessage(ok(borderSays));
                if (at != null) {
                    sender.sendMessage(ok(placeSays(at, seed, inSquare)));
                    sender.sendMessage(ok(boxesSay(box.min(), box.max(), at, box.max().x() - box.min().x() + 1, seed)));
                } else if (previewedAs != null) sender.sendMessage(ok(previewedAs));
                if (filtersSaid != null) sender.sendMessage(ok(filtersSaid.isEmpty()
                        ? filtersChanged(solved.changed(), solved.changedBy()) : filtersSaid));
                Map<String, Integer> marked = lootMarks(solved);
                if (!marked.isEmpty()) sender.sendMessage(ok(lootSays(marked)));
                // The stored biome is set only for a non-place preview in a tileset that has
                // biomes. The filtered count is null when there are no filters, -1 when --plain
                // left them out, and otherwise the number of blocks changed.
                previewReports.put(uid, PreviewReport.of(job, seed, size, box, turns, System.currentTimeMillis(),
                        at == null && previewedAs != null ? biome : null).withPlace(at, inSquare).withBorder(centeredOn)
                        .withLoot(marked.isEmpty() ? null : marked)
                        .withFilters(filters.any() ? (filtered ? solved.changed() : -1L) : null, filtered ? solved.changedBy() : null));
                if (chosenAt != null) sender.sendMessage(ok(chosenAt));
                if (addresses != null) reportAddresses(sender, addresses.report());
                reportColumn(sender, kit.kit().variants(), seed);
                reportMissingFills(sender, fills);
            }
            // Returning true stops the ticker once the job is done.
            return done;
        });
    }

    /** The loot marks a preview's block entities carry, counted by name, in name order. */
    static Map<String, Integer> lootMarks(PreviewTiles solved) {
        // A TreeMap keeps the names in order. Block entities without a loot mark are skipped.
        Map<String, Integer> marked = new TreeMap<>();
        for (PreviewTiles.PlacedBlockEntity each : solved.blockEntities()) {
            LootMark.of(each.data()).ifPresent(mark -> marked.merge(mark.name(), 1, Integer::sum));
        }
        return marked;
    }

    /** The sentence naming a preview's loot marks, by name, and how they are looted. */
    static String lootSays(Map<String, Integer> marked) {
        // With marks {armory 2, food 1}, the sentence begins Placed 3 containers with a loot mark:
        // 2 armory, 1 food. The pronouns follow the total and are singular only when it is one.
        int all = marked.values().stream().mapToInt(Integer::intValue).sum();
        List<String> each = new ArrayList<>();
        marked.forEach((name, count) -> each.add(count + " " + name));
        return "Placed " + all + (all == 1 ? " container" : " containers") + " with a loot mark: "
                + String.join(", ", each) + ". " + (all == 1 ? "It's" : "They're")
                + " looted here as in a generated world: through PhatLoots where it has a PhatLoot of that name, "
                + "and otherwise by " + (all == 1 ? "its" : "their") + " vanilla loot table, or the items built in "
                + (all == 1 ? "it" : "them") + ".";
    }

    /** The biomes of a preview's cells, counted by name, most cells first, ties in name order. */
    static Map<String, Integer> biomesIn(PreviewTiles tiles) {
        // Cells with no biome are skipped. Sorting by count, highest first, then by name turns
        // {forest 9, desert 5, plains 5} into forest 9, desert 5, plains 5.
        Map<String, Integer> cells = new HashMap<>();
        for (int y = 0; y < tiles.layers(); y++) {
            for (int z = 0; z < tiles.across(); z++) {
                for (int x = 0; x < tiles.across(); x++) {
                    String biome = tiles.biome(x, y, z);
                    if (biome != null) cells.merge(biome, 1, Integer::sum);
                }
            }
        }
        Map<String, Integer> sorted = new LinkedHashMap<>();
        cells.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()))
                .forEach(each -> sorted.put(each.getKey(), each.getValue()));
        return sorted;
    }

    /** What a preview built as a place says of itself. */
    static String placeSays(PreviewTiles.Place place, long seed, Map<String, Integer> biomes) {
        // Counts are grouped with commas in the root locale, so 1024 cells reads as 1,024. An
        // empty map leaves out the sentence about biomes.
        List<String> each = new ArrayList<>();
        biomes.forEach((name, cells) -> each.add(String.format(Locale.ROOT, "%s %,d", name, cells)));
        return "Previewed as the place " + place.x() + ", " + place.z() + " of a world with seed " + seed
                + ": each cell is weighed as its own biome there, and filters and distances are that world's."
                + (each.isEmpty() ? "" : " Biomes in the square, by cells: " + String.join(", ", each) + ".")
                + " A world's tiles can differ from these, most of all near the square's edges, where a world "
                + "has neighbors to match.";
    }

    /** The two boxes of a place's preview: where it is built, and the ground it stands for. */
    static String boxesSay(Vec3i min, Vec3i max, PreviewTiles.Place place, int blocks, long seed) {
        // blocks is the box's width. With a place at X 100 and 64 blocks, the ground runs from X
        // 100 to 163, and Z uses the same width.
        return "It's built at " + min.x() + ", " + min.y() + ", " + min.z() + " to " + max.x() + ", "
                + max.y() + ", " + max.z() + " in this maker world, and stands for X " + place.x() + " to "
                + (place.x() + blocks - 1) + ", Z " + place.z() + " to " + (place.z() + blocks - 1)
                + " of a world with seed " + seed
                + ". Those are two boxes: the first is where to look at it, and the second is the "
                + "ground it's a preview of.";
    }

    /** The clock a preview's time left is measured with. */
    private LongSupplier clock = System::nanoTime;

    /** Replaces the clock a preview's time left is measured with. */
    void clock(LongSupplier clock) {
        this.clock = clock;
    }

    /**
     * The time left of a run: how long the part done took, scaled to the part not done, rounded to
     * the minute. A run not begun on has nothing to scale, and says so.
     *
     * @param elapsedNanos how long the part already done took
     * @param done         the fraction done, in 0..1
     * @return the time left, in words
     */
    static String timeLeft(long elapsedNanos, double done) {
        // 30 s elapsed at 0.25 done gives 30 × 0.75 / 0.25 = 90 s, which rounds to 2 minutes. 20 s
        // at 0.5 gives 20 s, which rounds to 0, so the answer is less than a minute.
        if (done <= 0.0) return "working out the time left";
        double leftSeconds = (elapsedNanos / 1e9) * (1 - done) / done;
        long minutes = Math.round(leftSeconds / 60);
        if (minutes < 1) return "less than a minute left";
        return "about " + minutes + (minutes == 1 ? " minute" : " minutes") + " left";
    }

    /** The saved kit's names files, for a preview's addresses; none when the kit can't be read. */
    private Map<String, List<String>> savedNames(String tileset) {
        // When no kit has been saved there are no names, and nothing is read. A read failure is
        // logged and also gives no names.
        if (!store.exists(tileset)) return Map.of();
        try {
            return store.loadKit(tileset).names();
        } catch (KitException e) {
            logger.warning("Kit '" + tileset + "' couldn't be read for its names files ("
                    + e.getMessage() + "), so the preview's lines have no names.");
            return Map.of();
        }
    }

    private static void reportAddresses(CommandSender sender, Addresses.Report report) {
        List<String> found = new ArrayList<>();
        List<String> missed = new ArrayList<>();
        // Keys come out sorted through TreeMaps: lines, then members, go into the found line. The
        // unaddressed go into a separate red line.
        new TreeMap<>(report.lines()).forEach((key, n) -> found.add(key + " " + n));
        new TreeMap<>(report.members()).forEach((key, n) -> found.add(key + " " + n));
        new TreeMap<>(report.unaddressed()).forEach((key, n) -> missed.add(key + " " + n));
        sender.sendMessage(ok(found.isEmpty() ? "Addresses: none found."
                : "Addresses: " + String.join(", ", found) + ". Signs show them; lines end at the preview's edges."));
        if (!missed.isEmpty()) sender.sendMessage(error("Unaddressed: " + String.join(", ", missed)
                + ". Their marked sides touch no line of their key, so their signs are blank."));
    }

    private static void reportColumn(CommandSender sender, KitVariants variants, long seed) {
        // Nothing is said when there are no variants. The column comes from the seed, so the same
        // seed always gives the same column.
        if (!variants.any()) return;
        int column = variants.choose(seed);
        sender.sendMessage(ok("Using " + (column == 0 ? "column 0, as built," : "column " + column)
                + " of the " + variants.columns().size() + " in the matrix."));
    }

    /** The fill kits a preview's zones read. */
    private FillKits previewFills() {
        // The lookup may throw. FillKits gets the logger and a label for what it reports, and
        // collects the kits it can't find for reportMissingFills.
        return new FillKits(this::fillKit, logger, "The preview");
    }

    /** Names the fill kits a preview's zones named but that weren't found. */
    private static void reportMissingFills(CommandSender sender, FillKits fills) {
        List<String> missing = fills.missing();
        if (missing.isEmpty()) return;
        sender.sendMessage(error("Fill kits not found, so their zones are empty: "
                + String.join(", ", missing) + ". Save them with /km save first."));
    }

    /**
     * What the last {@code /km gen} in a world built: the counts, the seed, the built box and its
     * layout.
     *
     * @param placed tile name to how many cells got it, in name order
     * @param min    the built box's minimum corner
     * @param max    the built box's maximum corner
     * @param biome  the biome the preview was built as, or null
     */
    record PreviewReport(
            long seed,
            int across,
            int layers,
            int tileSize,
            int cells,
            int empty,
            Map<String, Integer> placed,
            Vec3i min,
            Vec3i max,
            PreviewLayout layout,
            String biome,
            /** blocks the filters changed, -1 when built without them, or null when there are none. */
            Long filtered,
            /** a filter's name to the blocks it changed. */
            Map<String, Long> filteredBy,
            /** the place the preview stood for, or null. */
            PreviewTiles.Place place,
            /** the biomes of a place's cells, counted by name. */
            Map<String, Integer> biomes,
            /** the border the preview was centered on, or null. */
            Border border,
            /** the loot marks placed, counted by name; null when there are none. */
            Map<String, Integer> loot) {

        /** The border {@code --border} centered the square on: the biomes on each side, where, and
         * the direction it was searched in. */
        record Border(String from, String to, int x, int z, String direction) {}

        /**
         * The short form leaves every field from filtered to loot null. The with methods then fill
         * them in, each returning a new record.
         */
        PreviewReport(long seed, int across, int layers, int tileSize, int cells, int empty,
                      Map<String, Integer> placed, Vec3i min, Vec3i max, PreviewLayout layout, String biome) {
            this(seed, across, layers, tileSize, cells, empty, placed, min, max, layout, biome, null, null, null, null, null, null);
        }

        /** The same report with the loot marks the preview placed. */
        PreviewReport withLoot(Map<String, Integer> marked) {
            // Each with method copies every field except the ones it sets.
            return new PreviewReport(seed, across, layers, tileSize, cells, empty, placed, min, max, layout, biome,
                    filtered, filteredBy, place, biomes, border, marked);
        }

        /** The same report with the border the preview centered on. */
        PreviewReport withBorder(Border found) {
            return new PreviewReport(seed, across, layers, tileSize, cells, empty, placed, min, max, layout, biome,
                    filtered, filteredBy, place, biomes, found, loot);
        }

        /** The same report with what the preview's filters changed. */
        PreviewReport withFilters(Long filtered, Map<String, Long> filteredBy) {
            return new PreviewReport(seed, across, layers, tileSize, cells, empty, placed, min, max, layout, biome,
                    filtered, filteredBy, place, biomes, border, loot);
        }

        /** The same report with the place it stood for and the biomes of its cells. */
        PreviewReport withPlace(PreviewTiles.Place place, Map<String, Integer> biomes) {
            return new PreviewReport(seed, across, layers, tileSize, cells, empty, placed, min, max, layout, biome,
                    filtered, filteredBy, place, biomes, border, loot);
        }

        /**
         * This is the form without a biome.
         */
        static PreviewReport of(TilePreview.Job job, long seed, int size, TilePreview.Box box, int[] turns, long built) {
            return of(job, seed, size, box, turns, built, null);
        }

        /** The report of a built job, its tiles counted by name. */
        static PreviewReport of(TilePreview.Job job, long seed, int size, TilePreview.Box box, int[] turns,
                                long built, String biome) {
            // Cells with a negative tile index hold no tile and are skipped. The names are counted
            // in a TreeMap, so in name order. cells is across squared times layers: 4 across and 3
            // layers give 48.
            PreviewTiles tiles = job.rooms();
            Map<String, Integer> placed = new TreeMap<>();
            for (int y = 0; y < tiles.layers(); y++) {
                for (int z = 0; z < tiles.across(); z++) {
                    for (int x = 0; x < tiles.across(); x++) {
                        int tile = tiles.tile(x, y, z);
                        if (tile >= 0) placed.merge(tiles.kit().tile(tile).name(), 1, Integer::sum);
                    }
                }
            }
            return new PreviewReport(
                    seed,
                    tiles.across(),
                    tiles.layers(),
                    size,
                    tiles.across() * tiles.across() * tiles.layers(),
                    tiles.empty(),
                    placed,
                    box.min(),
                    box.max(),
                    PreviewLayout.of(tiles, turns, built),
                    biome);
        }
    }

    /** Per world, the report of its last {@code /km generate}. */
    private final Map<UUID, PreviewReport> previewReports = new ConcurrentHashMap<>();

    /** The last preview's report in {@code world}, or null. */
    PreviewReport previewReport(World world) {
        return previewReports.get(world.getUID());
    }

    /** The world's sea level set with {@code /km sealevel}, or null for the default. */
    Integer seaLevel(World world) {
        return MakerSeaLevel.read(world);
    }

    /** A report's filter line: how many blocks the filters changed, and by which filters. */
    static String filtersChanged(long changed, Map<String, Long> by) {
        // With 1234 changed and {grass 1000, sand 234}, the line reads Filters changed 1,234
        // blocks: grass 1,000, sand 234. The names follow the map's order, and an empty map drops
        // the part after the colon.
        List<String> each = new ArrayList<>();
        by.forEach((name, count) -> each.add(String.format(Locale.ROOT, "%s %,d", name, count)));
        return String.format(Locale.ROOT, "Filters changed %,d blocks%s.", changed,
                each.isEmpty() ? "" : ": " + String.join(", ", each));
    }

    private static void report(CommandSender sender, TilePreview.Job job, long seed, int size) {
        // With 4 across, 3 layers and 16-block tiles, the line reads 48 tiles of 16 blocks: 3
        // empty, 1 last resort, seed 42. The last-resort part is left out when there are none.
        PreviewTiles tiles = job.rooms();
        int lastResorts = lastResorts(tiles);
        sender.sendMessage(ok("Done Generating Preview"));
        sender.sendMessage(ok(String.format(Locale.ROOT, "%d tiles of %d blocks: %d empty, %sseed %d",
                tiles.across() * tiles.across() * tiles.layers(),
                size, tiles.empty(),
                lastResorts == 0 ? "" : lastResorts + (lastResorts == 1 ? " last resort, " : " last resorts, "),
                seed)));
    }

    /** How many of a preview's cells got a tile whose weight in the cell's biome is 0. */
    static int lastResorts(PreviewTiles tiles) {
        // The weight is compared exactly with 0.0, using the cell's own biome.
        int lastResorts = 0;
        for (int y = 0; y < tiles.layers(); y++) {
            for (int z = 0; z < tiles.across(); z++) {
                for (int x = 0; x < tiles.across(); x++) {
                    int tile = tiles.tile(x, y, z);
                    if (tile >= 0 && tiles.kit().weightIn(tile, tiles.biome(x, y, z)) == 0.0) lastResorts++;
                }
            }
        }
        return lastResorts;
    }

    private void placeTemplate(CommandSender sender, Location at, MakerWorld w, List<String> args) {
        sender.sendMessage("Kowloon Maker - Add Tile");
        // The tile size comes from the world, so any argument is refused.
        if (args.size() > 1) {
            sender.sendMessage(error("This world's tiles are " + w.size() + " blocks; /km tile takes no size."));
            return;
        }
        MakerGrid grid = w.grid();
        int size = w.size();
        int side = grid.side();
        Optional<MakerGrid.Cell> cell = cell(sender, at, grid);
        if (cell.isEmpty()) return;
        // The template's origin is the cell's origin, whichever block of the cell the sender
        // stands in.
        Vec3i origin = grid.origin(cell.get());
        if (!fits(sender, at.getWorld(), grid, origin)) return;
        BlockVolume template = Template.blank(size).volume();
        // The blank template is written directly, not through a job, so the world is never marked
        // as building.
        place(template, origin, PaperSinks.world(at.getWorld(), blocks));
        TemplateReach.note(at.getWorld(), grid, origin);
        // The refreshed box covers the whole template, side blocks along each axis from the
        // origin.
        refreshGuides(at.getWorld(), origin, origin.add(side - 1, side - 1, side - 1));
        MakerChanges.told(at.getWorld(), "templates");
        // Only templates whose side is larger than a 4-block tile's get the line giving their
        // extent.
        if (side > Template.sideFor(4)) {
            sender.sendMessage(ok("Placed a " + side + "-block template from " + origin.x()
                    + ", " + origin.y() + ", " + origin.z()
                    + " to " + (origin.x() + side - 1) + ", " + (origin.y() + side - 1)
                    + ", " + (origin.z() + side - 1) + "."));
        }
    }

    /** Places a blank template on the workbench's first free slot and returns its origin. */
    Vec3i blankOnWorkbench(World world, MakerWorld w) {
        // Unlike /km tile, this doesn't check that the slot fits under the world's top.
        MakerGrid grid = w.grid();
        int side = grid.side();
        Vec3i to = TileBoard.firstFree(n -> TileBoard.workbenchSlot(grid, n), side, TemplateScanner.workbench(world, w.templates()));
        place(Template.blank(w.size()).volume(), to, PaperSinks.world(world, blocks));
        TemplateReach.note(world, grid, to);
        refreshGuides(world, to, to.add(side - 1, side - 1, side - 1));
        MakerChanges.told(world, "templates");
        return to;
    }

    /**
     * Places {@code volume} with {@code min} its lowest corner, putting each block through the sink,
     * then copies of its block entities.
     */
    static void place(BlockVolume volume, Vec3i min, BlockSink sink) {
        // Every block is set before any block entity, so each entity lands on a block that is
        // already in place.
        for (int x = 0; x < volume.width(); x++) {
            for (int y = 0; y < volume.height(); y++) {
                for (int z = 0; z < volume.length(); z++) {
                    sink.setBlock(min.x() + x, min.y() + y, min.z() + z, volume.get(x, y, z));
                }
            }
        }
        volume.blockEntities().forEach((p, data) ->
                sink.setBlockEntity(min.x() + p.x(), min.y() + p.y(), min.z() + p.z(), data.copy()));
    }

    private void copy(CommandSender sender, Location at, MakerWorld w) {
        sender.sendMessage("Kowloon Maker - Copy Tile");
        World world = at.getWorld();
        MakerGrid grid = w.grid();
        // A template around the position is copied from its origin. Otherwise the bare grid cell
        // is copied, whether or not it holds anything.
        Optional<TemplateGrid.Found> template = w.templates()
                .around(world, at.getBlockX(), at.getBlockY(), at.getBlockZ());
        Vec3i min;
        if (template.isPresent()) {
            min = template.get().origin();
        } else {
            Optional<MakerGrid.Cell> cell = cell(sender, at, grid);
            if (cell.isEmpty()) return;
            min = grid.origin(cell.get());
        }
        int side = grid.side();
        Structure structure = structures.get().createStructure();
        // false leaves entities out. The copied box is a cube with the grid's side.
        structure.fill(new Location(world, min.x(), min.y(), min.z()),
                new BlockVector(side, side, side), false);
        // The new copy replaces the sender's clipboard, and nothing is said on success.
        clipboards.put(clipboardKey(sender), structure);
    }

    private void paste(CommandSender sender, Location at, MakerWorld w) {
        sender.sendMessage("Kowloon Maker - Paste Tile");
        World world = at.getWorld();
        Structure structure = clipboards.get(clipboardKey(sender));
        if (structure == null) {
            sender.sendMessage(error("Nothing to paste: copy a cell with /km copy first."));
            return;
        }
        MakerGrid grid = w.grid();
        // The clipboard is a cube, so its X size is its side. A side that differs from this
        // world's grid is refused, and the message gives that side minus 4 as the tile size.
        int side = structure.getSize().getBlockX();
        if (side != grid.side()) {
            sender.sendMessage(error("The clipboard holds a " + (side - 4)
                    + "-block template and this world's tiles are " + w.size() + " blocks."));
            return;
        }
        Optional<MakerGrid.Cell> cell = cell(sender, at, grid);
        if (cell.isEmpty()) return;
        Vec3i min = grid.origin(cell.get());
        if (!fits(sender, world, grid, min)) return;
        // The structure is placed unrotated and unmirrored, with palette 0 and integrity 1 so
        // every block is placed, and without entities.
        structure.place(new Location(world, min.x(), min.y(), min.z()), false,
                StructureRotation.NONE, Mirror.NONE, 0, 1.0f, new Random());
        TemplateReach.note(world, grid, min);
        refreshGuides(world, min, min.add(side - 1, side - 1, side - 1));
        MakerChanges.told(world, "templates");
    }

    private void save(CommandSender sender, World world, MakerWorld w, List<String> args) {
        String name = w.tileset();
        // save always writes to the world's tileset, so any argument is refused.
        if (args.size() > 1) {
            sender.sendMessage(error("This world saves to its tileset, '" + name + "'; /km save takes no arguments."));
            return;
        }
        sender.sendMessage("Kowloon Maker - Save Kit");
        if (refuseWhileReading(sender, world)) return;
        // Another loaded world set up for the same tileset refuses the save.
        for (World other : Bukkit.getWorlds()) {
            if (other.equals(world)) continue;
            if (worlds.apply(other).filter(m -> m.tileset().equals(name)).isPresent()) {
                sender.sendMessage(error("World '" + other.getName()
                        + "' is also configured for the tileset '" + name
                        + "'; a tileset has one maker world. Nothing was saved."));
                return;
            }
        }
        // An existing kit with a different tile size refuses the save. A kit that can't be read is
        // logged and then overwritten.
        if (store.exists(name)) {
            try {
                int kept = store.loadKit(name).cellSize();
                if (kept != w.size()) {
                    sender.sendMessage(error("The kit '" + name + "' has " + kept
                            + "-block tiles and this world's are " + w.size()
                            + " blocks. Nothing was saved."));
                    return;
                }
            } catch (KitException e) {
                logger.warning("Kit '" + name + "' couldn't be read (" + e.getMessage()
                        + "); saving over it.");
            }
        }
        Built built = built(world, w);
        KitVariantStates.Result matrix = built.matrix();
        // A refused matrix leaves nothing to save, and the reasons are sent.
        if (built.kit() == null) {
            for (String reason : matrix.refused()) sender.sendMessage(error(reason));
            sender.sendMessage(error("The matrix can't use those blocks. Nothing was saved."));
            return;
        }
        List<Tile> tiles = built.kit().tiles();
        // the previous matrix, to say whether this save changed it
        KitVariants kept = keptMatrix(name);
        // the workbench is saved with the kit
        List<WorkbenchTemplate> workbench = workbench(world, w);
        try {
            // The kit is saved with the workbench attached; built leaves the workbench out.
            store.save(built.kit().withWorkbench(workbench));
        } catch (KitException e) {
            logger.log(Level.SEVERE, "Could not save kit " + name, e);
            sender.sendMessage(error("Could not save kit: " + e.getMessage()));
            return;
        }
        MakerChanges.told(world, "saved");
        sender.sendMessage(ok("Done Saving Kit '" + name + "' (" + tiles.size() + " tiles)"));
        if (!workbench.isEmpty()) sender.sendMessage(Component.text(workbenchLine(workbench.size()), NamedTextColor.GRAY));
        // The connector names are written back to the world as the save kept them, and the save's
        // lines about them are sent in gray.
        var connectorNames = savedNames(world, w);
        MakerNames.write(world, connectorNames.world());
        for (String line : connectorNames.lines()) {
            sender.sendMessage(Component.text(line, NamedTextColor.GRAY));
        }
        // The matrix warnings and the filters that were left out follow.
        for (String warning : matrix.warnings()) sender.sendMessage(error(warning));
        for (String warning : FilterCommands.leftOut(MakerFilters.read(world))) sender.sendMessage(error(warning));
        // the saved kit's scripts, compiled and checked against the tiles that name them
        try {
            // The kit is read back from the store, so the scripts checked are the ones in its
            // folder. A read failure is only logged.
            for (String line : scriptLines(store.loadKit(name))) {
                sender.sendMessage(line.startsWith("!") ? error(line.substring(1)) : Component.text(line, NamedTextColor.GRAY));
            }
        } catch (KitException e) {
            logger.warning("Kit '" + name + "' couldn't be read back for its scripts (" + e.getMessage() + ").");
        }
        // The matrix note is sent only when a kit existed before this save and its matrix changed.
        if (kept != null && matrixChanged(kept, matrix.variants())) {
            sender.sendMessage(Component.text(
                    "The matrix changed. Worlds already generated keep the column they have, and build "
                    + "new chunks with its blocks as they are now. New worlds choose by the new weights.",
                    NamedTextColor.GRAY));
        }
        // every template of the tile set is read for its rotation, zone and address warnings
        List<AddressWarnings.Placed> placed = new ArrayList<>();
        // Each tile-set template is read again for its own rotation and zone warnings. Workbench
        // templates aren't checked here.
        for (TemplateGrid.Found found : TemplateScanner.found(world, w.templates())) {
            Template template = found.read(world);
            placed.add(new AddressWarnings.Placed(found.origin(), template));
            for (String warning : TemplateCommands.rotationWarnings(found.origin(), template)) {
                sender.sendMessage(error(warning));
            }
            for (String warning : TemplateCommands.zoneWarnings(found.origin(), template, this::fillKitOrEmpty)) {
                sender.sendMessage(error(warning));
            }
        }
        // named holds the keys whose names file has at least one name. The address warnings
        // compare the marks against them.
        Set<String> named = new HashSet<>();
        try {
            store.loadKit(name).names().forEach((key, names) -> {
                if (!names.isEmpty()) named.add(key);
            });
        } catch (KitException e) {
            logger.warning("Kit '" + name + "' couldn't be read back for its names files (" + e.getMessage() + ").");
        }
        // The tileset's folder path is passed along with the warnings.
        for (String warning : AddressWarnings.of(MakerMarks.read(world), placed, named,
                store.root().resolve(name).toString())) {
            sender.sendMessage(error(warning));
        }
        survivalLine(world, w).ifPresent(line -> sender.sendMessage(Component.text(line, NamedTextColor.YELLOW)));
    }

    /** The worlds whose survival check has failed, so the failure is logged once per world. */
    private final Set<UUID> survivalFailed = ConcurrentHashMap.newKeySet();

    /** The warning a save or publish gives when the tileset is meant for survival and a player would
     * have nothing to eat or no way to a first tool; empty otherwise, or when the check can't run. */
    Optional<String> survivalLine(World world, MakerWorld w) {
        // Nothing is checked unless the tileset is recorded as meant for survival.
        if (!SurvivalCommands.meant(world)) return Optional.empty();
        // a check that can't run gives no warning rather than failing the save
        try {
            if (tileSet(world, w).size() == 0) return Optional.empty();
            // The first answer is about food and the second about a first tool. With food reached
            // and no tool, the line says the player would have no way to a first tool; with
            // neither, nothing to eat and no way to a first tool.
            List<Ladder.Answer> answers = survival(world, w).survival().answers();
            boolean food = answers.get(0).reached();
            boolean tool = answers.get(1).reached();
            if (food && tool) return Optional.empty();
            return Optional.of("A player in survival here would have " + (food ? "" : "nothing to eat")
                    + (!food && !tool ? " and " : "") + (tool ? "" : "no way to a first tool")
                    + ". /km survival says what's missing, and /km survival off says this kit isn't meant for it.");
        } catch (RuntimeException | LinkageError e) {
            // add returns true only for a world's first failure, so the warning is logged once per
            // world while the method keeps answering empty.
            if (survivalFailed.add(world.getUID())) {
                logger.warning("The survival check couldn't be run in '" + world.getName()
                        + "' (" + e + "), so saves there say nothing of it.");
            }
            return Optional.empty();
        }
    }

    /** The kit of this world's tile set: its templates' tiles and the sea level. */
    Kit tileSet(World world, MakerWorld w) {
        // This kit has only tiles, ids, origins and the sea level. built adds the variants, marks,
        // settings, biomes, filters and names that a save writes.
        List<Template> templates = TemplateScanner.templates(world, w.templates());
        List<Tile> tiles = TemplateScanner.tiles(templates, rotator);
        List<String> ids = Kit.idsFor(tiles);
        return new Kit(w.tileset(), tiles, ids, w.size(),
                        origins(ids, TemplateScanner.placements(templates, rotator)))
                .withSeaLevel(MakerSeaLevel.read(world));
    }

    /** The workbench's templates with their settings, read from the world. */
    List<WorkbenchTemplate> workbench(World world, MakerWorld w) {
        List<WorkbenchTemplate> out = new ArrayList<>();
        MakerGrid grid = w.grid();
        // ordered by cell: z, then x, then layer
        List<TemplateGrid.Found> standing = new ArrayList<>(TemplateScanner.workbench(world, w.templates()));
        // Every origin must lie in a grid cell, or orElseThrow throws. Sorting by z, then x, then
        // layer gives the same order every time for the same workbench.
        standing.sort(Comparator.comparing(
                f -> grid
                        .cellAt(f.origin().x(), f.origin().y(), f.origin().z())
                        .orElseThrow(),
                Comparator.comparingInt(MakerGrid.Cell::z)
                        .thenComparingInt(MakerGrid.Cell::x)
                        .thenComparingInt(MakerGrid.Cell::layer)));
        for (TemplateGrid.Found found : standing) {
            Template template = found.read(world);
            // The settings come from the template's own blocks.
            out.add(new WorkbenchTemplate(template, Tile.settings(template)));
        }
        return out;
    }

    /** The line {@code /km save} sends when workbench templates were saved with the kit. */
    static String workbenchLine(int count) {
        // With one template the line reads The 1 template on the workbench was saved with it; with
        // three, The 3 templates on the workbench were saved with it.
        return (count == 1
                        ? "The 1 template on the workbench was"
                        : "The " + count + " templates on the workbench were")
                + " saved with it. Worlds don't generate "
                + (count == 1 ? "it" : "them")
                + " until "
                + (count == 1 ? "it's" : "they're")
                + " moved to the tile set.";
    }

    /** Per world: the workbench templates the last {@code /km load} laid out, and those it didn't
     * because the workbench held templates. */
    private final Map<UUID, int[]> workbenchLoaded = new ConcurrentHashMap<>();

    static final String PACKAGE_USAGE =
            "Usage: /km package [--saved] [--name <the name you publish under>]."
                    + " It writes this world's saved kit as a signed package to hand to other servers."
                    + " /km package --new-key replaces your publisher's key with a new one, named its successor.";

    /** The publisher's key {@code /km package} signs with, made on the first package. */
    static final String PUBLISHER_KEY = "publisher.key.pem";

    /** The folder packages and their feed are written to. */
    static final String PACKAGES = "kit.packages";

    /** The key {@code /km package --new-key} stages before it replaces the current one. */
    static final String NEXT_KEY = "publisher.key.next.pem";

    static final String PUBLISH_USAGE =
            "Usage: /km publish [--replace] [--saved]. It copies this world's saved kit to where the generator reads it.";

    private static final String STATUS_USAGE = "Usage: /km status <done|work>: done files the template into the tile set, "
            + "work moves it to the workbench.";

    /** The name of the structure block {@code /km zone} hands out. */
    static final String ZONE_BLOCK_NAME = "Fill zone";

    /** The workbench split the last {@code /km load} left in {@code world}: laid out, then kept back. */
    int[] workbenchLoaded(World world) {
        // This is null until a load has finished in the world. Index 0 counts the workbench
        // templates laid out, and index 1 those kept back.
        return workbenchLoaded.get(world.getUID());
    }

    static String workbenchLaidOut(int count) {
        return "Workbench: laid out the kit's "
                + (count == 1 ? "1 workbench template" : count + " workbench templates")
                + ".";
    }

    static String workbenchKept(int count) {
        return "The workbench holds templates, so it was kept as it is: the kit's "
                + (count == 1
                        ? "1 saved workbench template wasn't"
                        : count + " saved workbench templates weren't")
                + " laid out. Clear the workbench and load again to have "
                + (count == 1 ? "it" : "them")
                + ".";
    }

    /** The world's connector names as a save keeps them, counted over the tile set's and the
     * workbench's templates. */
    ConnectorNameEdit.Saved savedNames(World world, MakerWorld w) {
        // Workbench templates count toward the names even though they aren't part of the saved
        // tiles.
        List<Template> workbench = TemplateScanner.workbench(world, w.templates()).stream()
                .map(found -> found.read(world)).toList();
        return ConnectorNameEdit.saved(MakerNames.read(world),
                ConnectorStats.count(TemplateScanner.templates(world, w.templates()), workbench, rotator));
    }

    private record Built(Kit kit, KitVariantStates.Result matrix) {}

    /** The kit a save would write from {@code world}, with a null kit when the matrix refuses. */
    private Built built(World world, MakerWorld w) {
        // The templates are read once, and both tiles and placements come from that one list, so
        // ids and origins line up.
        List<Template> templates = TemplateScanner.templates(world, w.templates());
        List<Tile> tiles = TemplateScanner.tiles(templates, rotator);
        List<TemplateScanner.Placement> placements = TemplateScanner.placements(templates, rotator);
        KitVariantStates.Result matrix = KitVariantStates.expand(
                tiles, KitVariantMatrix.read(world).variants(), KitVariantStates.SERVER);
        // A refused matrix gives no kit, only the reasons.
        if (!matrix.refused().isEmpty()) return new Built(null, matrix);
        List<String> ids = Kit.idsFor(tiles);
        return new Built(new Kit(w.tileset(), tiles, ids, w.size(), origins(ids, placements))
                .withVariants(matrix.variants())
                .withAddresses(MakerMarks.read(world).saved().marks())
                .withSeaLevel(MakerSeaLevel.read(world))
                .withWorld(MakerWorldSettings.read(world))
                .withBiomes(MakerBiomes.read(world))
                // only the filters that are ready join the kit
                .withFilters(MakerFilters.ready(MakerFilters.read(world)))
                .withConnectorNames(savedNames(world, w).kit()), matrix);
    }

    /** Whether {@code built}'s kit.yml, saved to a scratch folder, is the saved kit.yml up to its
     * workbench section. */
    private boolean savedIs(Kit built) throws IOException {
        // The built kit is saved into a fresh temp folder in the store's own format, and its
        // kit.yml text is compared with the saved one.
        Path scratch = Files.createTempDirectory("kowloon-publish");
        try {
            store.at(scratch).save(built);
            String saved = Files.readString(store.root().resolve(built.name()).resolve("kit.yml"));
            // The saved text is cut just after the newline before workbench:, because the built
            // kit carries no workbench. A saved kit.yml containing \nworkbench:\n is compared only
            // up to that newline.
            int workbench = saved.indexOf("\nworkbench:\n");
            return Files.readString(scratch.resolve(built.name()).resolve("kit.yml"))
                    .equals(workbench < 0 ? saved : saved.substring(0, workbench + 1));
        } finally {
            // The scratch folder is deleted whatever happens, deepest paths first, so each folder
            // is empty by the time it is removed.
            try (Stream<Path> files = Files.walk(scratch)) {
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(file);
            }
        }
    }

    private static boolean matrixChanged(KitVariants before, KitVariants now) {
        // Two matrices with no variants count as unchanged, whatever their stamps.
        return (before.any() || now.any()) && !before.stamp().equals(now.stamp());
    }

    /** The variant matrix of the tileset's saved kit, or null when there is none or it can't be read. */
    private KitVariants keptMatrix(String name) {
        if (!store.exists(name)) return null;
        try {
            return store.loadKit(name).variants();
        } catch (KitException e) {
            return null;
        }
    }

    /** The kit store {@code /km publish} writes to. */
    void generatorKits(KitStore kits) {
        generatorKits = kits;
    }

    /** Who holds which version of a kit, so a publish can say which worlds keep an older one. */
    void holders(Function<String, Map<String, String>> holders) {
        this.holders = holders;
    }

    /** What was last published of a kit: the version, and the worlds holding another one then. */
    record Published(String version, Map<String, String> behind) {}

    /** The last publish of the tileset {@code kit}, or null. */
    Published publishedAs(String kit) {
        return lastPublished.get(kit);
    }

    /**
     * The fill kit {@code name} from the maker's store, else from the generator's.
     */
    private Optional<Kit> fillKit(String name) throws KitException {
        // The maker's store is asked first, so when both stores hold a kit of that name, the
        // maker's is used.
        if (store.exists(name)) return Optional.of(store.loadKit(name));
        if (generatorKits != null && generatorKits.exists(name)) return Optional.of(generatorKits.loadKit(name));
        return Optional.empty();
    }

    /** The {@link #fillKit}, with a kit that can't be read logged and taken as missing. */
    private Optional<Kit> fillKitOrEmpty(String name) {
        try {
            return fillKit(name);
        } catch (KitException e) {
            logger.log(Level.WARNING, "Could not read fill kit '" + name + "': " + e.getMessage());
            return Optional.empty();
        }
    }

    /** Whether the world differs from its tileset's last save, said to the sender when it does or
     * can't be compared; for publish and package, which act on the saved kit. */
    private boolean changedSinceSave(CommandSender sender, World world, MakerWorld w, String done, String verb) {
        // The method returns true when the caller must stop, after telling the sender why.
        String anyway = " Run /km save first, or add --saved to " + verb + " the last save as it is.";
        try {
            Built built = built(world, w);
            if (built.kit() == null) {
                for (String reason : built.matrix().refused()) sender.sendMessage(error(reason));
                sender.sendMessage(error("The matrix can't use those blocks, so this world can't be compared"
                        + " with its last save. Nothing was " + done + "." + anyway));
                return true;
            }
            // Identical kit.yml texts mean unchanged, and nothing is said.
            if (savedIs(built.kit())) return false;
            sender.sendMessage(error("This world has changed since the tileset '" + w.tileset()
                    + "' was last saved. Nothing was " + done + "." + anyway));
            return true;
        } catch (KitException | IOException e) {
            sender.sendMessage(error("This world couldn't be compared with its last save ("
                    + e.getMessage() + "). Nothing was " + done + "." + anyway));
            return true;
        }
    }

    /**
     * Replaces the publisher's key: stages a new key, has the feed name it the current key's
     * successor, then keeps the old key aside and puts the new one in its place.
     */
    private void newKey(CommandSender sender) {
        // All three key and feed paths live under the maker store's root.
        Path into = store.root().resolve(PACKAGES);
        Path keyFile = store.root().resolve(PUBLISHER_KEY);
        Path nextFile = store.root().resolve(NEXT_KEY);
        try {
            KitFeed feed = KitFeed.read(into).orElse(null);
            // No feed or no key file means nothing has been packaged yet, so there is no key to
            // replace.
            if (feed == null || !Files.exists(keyFile)) {
                sender.sendMessage(error("You've packaged nothing yet, so there's no key to replace: /km package makes one."));
                return;
            }
            PublisherKey old = PublisherKey.read(keyFile);
            // a staged key from an unfinished run is reused
            if (!Files.exists(nextFile)) PublisherKey.generate().write(nextFile);
            PublisherKey next = PublisherKey.read(nextFile);
            String oldId = PublisherKey.id(old.publicKey());
            String nextId = PublisherKey.id(next.publicKey());
            // a successor already named in the feed isn't named again
            if (feed.successor().isEmpty()
                    || !Arrays.equals(feed.successor().get(), next.publicKey())) {
                KitPackager.nameSuccessor(into, old, next.publicKey());
            }
            // The old key is moved aside under a name carrying its id before the staged key is
            // moved into its place.
            Path kept = store.root().resolve("publisher.key." + oldId + ".pem");
            Files.move(keyFile, kept);
            Files.move(nextFile, keyFile);
            sender.sendMessage(ok("Your publisher's key is now " + nextId + ", named by the old one, " + oldId +
                    ", as its successor. Servers that follow your feed take what you package from now on"
                    + " as yours, as trusted as before, once you've put the feed and your next package where they read them."));
            sender.sendMessage(ok("The new key is at " + keyFile + ": back it up, and keep it to yourself."
                    + " The old one is kept at " + kept + " and signs nothing more."));
        } catch (KitException | IOException e) {
            // An IO failure asks for the command to be run again. A KitException is reported with
            // its own message only.
            sender.sendMessage(error(e.getMessage() + (e instanceof IOException
                    ? ": the key couldn't be put in place. Run /km package --new-key again to finish." : "")));
        }
    }

    /**
     * Packages this world's saved kit as the next signed package in the feed, versioned by
     * {@link CompiledKit#version}. The first package needs the publisher's name.
     */
    private void pack(CommandSender sender, World world, MakerWorld w, List<String> args) {
        sender.sendMessage("Kowloon Maker - Package Kit");
        if (args.contains("--new-key")) {
            // --new-key works only on its own: exactly package --new-key, and any other argument
            // gets the usage.
            if (args.size() != 2) {
                sender.sendMessage(error(PACKAGE_USAGE));
                return;
            }
            newKey(sender);
            return;
        }
        boolean saved = args.remove("--saved");
        String publisher = null;
        int named = args.indexOf("--name");
        if (named >= 0) {
            // Everything after --name becomes the publisher's name, joined with spaces and removed
            // from args, so package --name North Gate gives North Gate.
            publisher = String.join(" ", args.subList(named + 1, args.size()));
            args.subList(named, args.size()).clear();
            if (publisher.isBlank()) {
                sender.sendMessage(error(PACKAGE_USAGE));
                return;
            }
        }
        // Anything else left over is refused.
        if (args.size() > 1) {
            sender.sendMessage(error(PACKAGE_USAGE));
            return;
        }
        String name = w.tileset();
        if (!store.exists(name)) {
            sender.sendMessage(error("The tileset '" + name + "' has never been saved; run /km save first."));
            return;
        }
        // Unless --saved is given, the world must still match its last save.
        if (!saved && changedSinceSave(sender, world, w, "packaged", "package")) return;
        Path into = store.root().resolve(PACKAGES);
        Path keyFile = store.root().resolve(PUBLISHER_KEY);
        try {
            Kit kit = store.loadKit(name);
            if (kit.size() == 0) {
                sender.sendMessage(error("Kit '" + name + "' has no tiles; nothing was packaged."));
                return;
            }
            // checked before the key is made, so a refused package leaves no key behind
            if (publisher == null && KitFeed.read(into).isEmpty()) {
                sender.sendMessage(error("This is your first package, so give the name you publish under: "
                        + "/km package --name <name>"));
                return;
            }
            // The key is made only when no key file exists yet, and only after the first-package
            // name check.
            boolean made = !Files.exists(keyFile);
            if (made) PublisherKey.generate().write(keyFile);
            PublisherKey key = PublisherKey.read(keyFile);
            // The version comes from the kit as loaded, and the package is built from the kit's
            // folder in the store.
            String version = CompiledKit.version(kit);
            KitPackager.Packaged packaged = KitPackager.next(
                    store.root().resolve(name), version, publisher, key, into);
            if (made) {
                sender.sendMessage(ok("Made your publisher's key at " + keyFile + ". Back it up, and keep it "
                        + "to yourself: whoever holds it publishes as you, and without it you can't publish "
                        + "as yourself again."));
            }
            sender.sendMessage(ok("Packaged the kit '" + name + "' as it was last saved: package "
                    + packaged.number() + ", version " + version + ", by " + packaged.feed().publisher()
                    + " (" + packaged.feed().publisherId() + ")."));
            sender.sendMessage(ok("It's " + packaged.file().getFileName() + " in " + into
                    + ", beside feed.json, which lists it."));
        } catch (KitException e) {
            sender.sendMessage(error(e.getMessage()));
        }
    }

    private void publish(CommandSender sender, World world, MakerWorld w, List<String> args) {
        sender.sendMessage("Kowloon Maker - Publish Kit");
        // The flags are removed first, so any other argument left over is refused.
        boolean replace = args.remove("--replace");
        boolean saved = args.remove("--saved");
        if (args.size() > 1) {
            sender.sendMessage(error(PUBLISH_USAGE));
            return;
        }
        String name = w.tileset();
        if (generatorKits == null) {
            sender.sendMessage(error("There's no generator folder to publish to."));
            return;
        }
        if (!store.exists(name)) {
            sender.sendMessage(error("The tileset '" + name + "' has never been saved; run /km save first."));
            return;
        }
        if (!saved && changedSinceSave(sender, world, w, "published", "publish")) return;
        Path target = generatorKits.root().resolve(name);
        // A kit that is already published is replaced only with --replace.
        if (generatorKits.exists(name) && !replace) {
            sender.sendMessage(error("A kit '" + name + "' is already published at " + target
                    + "; run /km publish --replace to replace it."));
            return;
        }
        Kit kit;
        try {
            kit = store.loadKit(name);
        } catch (KitException e) {
            sender.sendMessage(error("Could not read kit '" + name + "': " + e.getMessage()));
            return;
        }
        if (kit.size() == 0) {
            sender.sendMessage(error("Kit '" + name + "' has no tiles; nothing was published."));
            return;
        }
        try {
            generatorKits.save(kit);
            // the names files travel with the kit
            for (String key : kit.names().keySet()) {
                String file = key + "-names.txt";
                Files.copy(store.root().resolve(name).resolve(file), target.resolve(file), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (KitException | IOException e) {
            sender.sendMessage(error("Could not publish kit '" + name + "': " + e.getMessage()));
            return;
        }
        // the version worlds will get: read back from what was just published
        String published;
        try {
            // The version is read back from what was just written. If that read fails, it is taken
            // from the kit as loaded.
            published = CompiledKit.version(generatorKits.loadKit(name));
        } catch (KitException e) {
            published = CompiledKit.version(kit);
        }
        // Worlds already holding the published version are dropped, leaving the ones behind. The
        // TreeMap orders them by world name for the messages.
        Map<String, String> behind = new TreeMap<>(holders.apply(name));
        String now = published;
        behind.values().removeIf(now::equals);
        // The record is replaced on every publish of this tileset.
        lastPublished.put(name, new Published(published, behind));
        sender.sendMessage(ok("Published the kit '" + name + "' as it was last saved (" + kit.size()
                + " tiles, version " + published + ") to " + target + "."));
        if (!kit.workbench().isEmpty()) {
            int count = kit.workbench().size();
            sender.sendMessage(Component.text("It carries the "
                    + (count == 1 ? "1 workbench template" : count + " workbench templates")
                    + " it was saved with, which worlds don't generate.", NamedTextColor.GRAY));
        }
        sender.sendMessage("Make a world of it with the generator Kowloon:" + name + ". A world made or loaded from now on gets this version.");
        behind.forEach((holder, held) -> sender.sendMessage(Component.text("The world '" + holder
                + "' holds another version (" + held + "), and keeps it until it's loaded again: /kowloon unload "
                + holder + ", then /kowloon load " + holder + ".", NamedTextColor.YELLOW)));
        survivalLine(world, w).ifPresent(line -> sender.sendMessage(Component.text(line, NamedTextColor.YELLOW)));
    }

    private void load(CommandSender sender, World world, MakerWorld w, List<String> args) {
        sender.sendMessage("Kowloon Maker - Load Kit");
        boolean replace = args.remove("--replace");
        // The kit name defaults to the world's tileset. A second argument names another kit, and a
        // third is refused.
        String name = args.size() > 1 ? args.get(1) : w.tileset();
        if (args.size() > 2 || !KitStore.isValidName(name)) {
            sender.sendMessage(error("Usage: /km load [kit] [--replace]"));
            return;
        }
        // The maker's store is tried first, then the generator's.
        KitStore from = store.exists(name) ? store
                : generatorKits != null && generatorKits.exists(name) ? generatorKits : null;
        if (from == null) {
            sender.sendMessage(error("No kit '" + name + "' in " + store.root()
                    + (generatorKits == null ? "" : " or " + generatorKits.root()) + "."));
            return;
        }
        // A build under way is checked before a read.
        if (building.contains(world.getUID())) {
            sender.sendMessage(error("A preview or load is still being built in this world; wait for it to finish."));
            return;
        }
        if (refuseWhileReading(sender, world)) return;
        Kit kit;
        try {
            kit = from.loadKit(name);
        } catch (KitException e) {
            sender.sendMessage(error("Could not read kit '" + name + "': " + e.getMessage()));
            return;
        }
        if (kit.size() == 0) {
            sender.sendMessage(error("Kit '" + name + "' has no tiles."));
            return;
        }
        // The kit's tile size must match this world's.
        if (kit.cellSize() != w.size()) {
            sender.sendMessage(error("Kit '" + name + "' has " + kit.cellSize()
                    + "-block tiles and this world's are " + w.size() + " blocks."));
            return;
        }
        MakerGrid grid = w.grid();
        // a load replaces the tile set's templates only when asked to
        List<TemplateGrid.Found> existing = TemplateScanner.found(world, w.templates());
        // Templates already in the tile set block the load unless --replace is given. Workbench
        // templates don't count here.
        if (!existing.isEmpty() && !replace) {
            sender.sendMessage(error(existing.size() + " templates here would be replaced; run /km load "
                    + (args.size() > 1 ? name + " " : "") + "--replace to replace them."));
            return;
        }

        // each group of the kit is filed onto the board
        List<KitLoad.Group> groups = KitLoad.groups(kit);
        List<Vec3i> at = new ArrayList<>(groups.size());
        // Each group is filed by its band onto an empty board, so the plan gives one target per
        // group, in the groups' order.
        List<TileBoard.Entry> entries = groups.stream()
                .map(group -> new TileBoard.Entry(Optional.empty(), TileBoard.band(group.tile())))
                .toList();
        at.addAll(TileBoard.plan(grid, entries, List.of()).targets());
        String layout = "filed onto the board";
        List<KitLoad.Placed> placed = new ArrayList<>(groups.size());
        for (int k = 0; k < groups.size(); k++) {
            KitLoad.Group g = groups.get(k);
            // Each group becomes a template volume, built from its tile and turns and placed at
            // its target.
            placed.add(new KitLoad.Placed(at.get(k),
                    Template.fromTile(g.tile(), g.turns()).volume()));
        }
        // the saved workbench is laid out only when the workbench holds no templates
        int saved = kit.workbench().size();
        boolean benchInUse = !TemplateScanner.workbench(world, w.templates()).isEmpty();
        // The saved workbench fills slots from 0 upward, in order, but only when no template
        // stands on the workbench now.
        if (!benchInUse) {
            for (int n = 0; n < saved; n++)
                placed.add(
                        new KitLoad.Placed(
                                TileBoard.workbenchSlot(grid, n),
                                kit.workbench().get(n).template().volume()));
        }
        // This counts the tiles whose names cleanName would change, for the note at the end.
        long renamed = groups.stream()
                .filter(group -> !TileSettings.cleanName(group.tile().name()).equals(group.tile().name()))
                .count();
        sender.sendMessage("Loading " + groups.size() + " templates (" + kit.size()
                + " tiles) from " + from.root().resolve(name) + "...");
        // The job clears the existing tile-set templates and places the new ones.
        KitLoad.Job job = new KitLoad.Job(grid, existing, placed, PaperSinks.world(world, blocks));
        runJob(sender, world, job, "Loading", () -> {
            sender.sendMessage(ok("Done Loading Kit '" + name + "': " + groups.size()
                    + " templates (" + kit.size() + " tiles)"
                    + (existing.isEmpty() ? "" : ", replacing " + existing.size())
                    + ", " + layout + "."));
            if (saved > 0) {
                sender.sendMessage(benchInUse
                        ? Component.text(workbenchKept(saved), NamedTextColor.YELLOW)
                        : ok(workbenchLaidOut(saved)));
            }
            // The split is {laid out, 0} when the workbench was free and {0, kept back} when it
            // wasn't.
            workbenchLoaded.put(world.getUID(), benchInUse ? new int[] {0, saved} : new int[] {saved, 0});
            // The matrix is replaced against the tiles now in the world, so it is read after the
            // job has placed them.
            KitVariantMatrix.replace(
                    world, kit.variants(), TemplateScanner.tiles(TemplateScanner.templates(world, w.templates()), rotator));
            // the marks, sea level, world settings, biomes, filters and connector names come from the
            // kit, and are cleared when it has none
            boolean hadMarks = MakerMarks.read(world).any();
            // Each of these settings is overwritten from the kit, or cleared when the kit has
            // none. A clearing that removes something this world had is said in red.
            MakerMarks.of(kit.addresses()).write(world);
            int marks = kit.addresses().lines().size() + kit.addresses().members().size();
            Integer hadLevel = MakerSeaLevel.read(world);
            Integer level = kit.seaLevel().isPresent() ? kit.seaLevel().getAsInt() : null;
            MakerSeaLevel.write(world, level);
            if (level != null) {
                sender.sendMessage(ok("Sea level: Y " + level + (hadLevel != null && !hadLevel.equals(level)
                        ? ", replacing this world's Y " + hadLevel : "") + "."));
            } else if (hadLevel != null) {
                sender.sendMessage(error(
                        "Kit '" + name + "' has no sea level, so this world's (Y " + hadLevel + ") was cleared."));
            }
            boolean hadSettings = MakerWorldSettings.read(world).any();
            MakerWorldSettings.write(world, kit.world());
            if (kit.world().any()) sender.sendMessage(ok(
                    "World settings: " + String.join(", ", MakerWorldSettings.says(kit.world()).stream().skip(1).map(String::strip).toList()) + "."));
            else if (hadSettings) sender.sendMessage(error(
                    "Kit '" + name + "' says nothing of its worlds, so this tileset's world settings were cleared."));
            boolean hadBiomes = MakerBiomes.read(world).any();
            writeBiomes(world, kit.biomes());
            if (kit.biomes().any()) sender.sendMessage(ok("Biomes: "
                    + String.join(", ", kit.biomes().named().stream()
                            .map(KitBiomes.Biome::name).toList())
                    + (hadBiomes ? ", replacing this world's" : "") + "."));
            else if (hadBiomes) sender.sendMessage(error(
                    "Kit '" + name
                            + "' names no biomes, so this world's were removed."));
            boolean hadFilters = MakerFilters.read(world).any();
            MakerFilters.write(world, kit.filters());
            if (kit.filters().any()) sender.sendMessage(ok("Filters: "
                    + String.join(", ", kit.filters().filters().stream()
                            .map(KitFilters.Filter::name).toList())
                    + (hadFilters ? ", replacing this world's" : "") + "."));
            else if (hadFilters) sender.sendMessage(error(
                    "Kit '" + name + "' has no filters, so this world's were removed."));
            boolean hadNames = MakerNames.read(world).any();
            MakerNames.write(world, kit.connectorNames());
            int names = kit.connectorNames().named().size();
            if (names > 0) sender.sendMessage(ok("Connector names: " + names + (hadNames ? ", replacing this world's" : "") + "."));
            else if (hadNames) sender.sendMessage(
                    error("Kit '" + name + "' has no connector names, so this world's were removed."));
            // The panel's marks are redrawn from what was just written.
            ConnectorPanel.showMarks(world, MakerMarks.read(world), rotator);
            if (marks > 0) sender.sendMessage(ok("Address marks: " + marks + (hadMarks ? ", replacing this world's" : "") + "."));
            else if (hadMarks) sender.sendMessage(
                    error("Kit '" + name + "' has no address marks, so this world's were removed."));
            // another tileset's names files aren't copied into this one
            if (!name.equals(w.tileset()) && !kit.names().isEmpty()) {
                sender.sendMessage(error("Kit '" + name
                        + "' has names files (" + String.join(", ",
                                kit.names().keySet().stream()
                                        .map(key -> key + "-names.txt").sorted().toList())
                        + "), which weren't copied; copy them into " + store.root().resolve(w.tileset())
                        + " to use them."));
            }
            if (renamed > 0) sender.sendMessage(error(renamed
                    + " template names had characters a template can't hold (only letters,"
                    + " digits, '_' and spaces, up to 32); they were simplified, e.g."
                    + " 'Room [DOWN, NORTH]' -> 'Room DOWN NORTH'."));
        });
    }

    private void update(CommandSender sender, World world, MakerWorld w, List<String> args) {
        // A job under way refuses the update before anything else is checked.
        if (refuseWhileBuilding(sender, world)) return;
        if (args.size() > 1) {
            sender.sendMessage(error("This world's tiles are " + w.size() + " blocks; /km update takes no size."));
            return;
        }
        MakerGrid grid = w.grid();
        List<TemplateGrid.Found> rooms = TemplateScanner.found(world, w.templates());
        // With nothing to move, the map and panels are still rebuilt.
        if (rooms.isEmpty()) {
            sender.sendMessage(error("No templates here to move."));
            rebuildMap(sender, world, w);
            return;
        }
        List<TileBoard.Entry> entries = rooms.stream().map(f -> TileBoard.entry(world, f)).toList();
        // The plan is made against an empty board, so every template is placed by its band.
        TileBoard.Plan plan = TileBoard.plan(grid, entries, List.of());
        if (plan.moved() == 0) {
            sender.sendMessage(ok("Nothing to move: every template is already in its row."));
            rebuildMap(sender, world, w);
            return;
        }
        sender.sendMessage("Moving " + plan.moved() + " of " + rooms.size() + " templates onto the board...");
        KitLoad.Job job = TileBoard.moveJob(world, grid, rooms, plan.targets(), PaperSinks.world(world, blocks));
        // The map and panels are rebuilt only once the move has finished.
        runJob(sender, world, job, "Updating", () -> {
            sender.sendMessage(ok("Done Updating: " + plan.moved() + " templates moved."));
            rebuildMap(sender, world, w);
        });
    }

    /** Rebuilds the map, the connector and biome panels and the variant matrix from the world's
     * templates, saying what each holds. */
    private void rebuildMap(CommandSender sender, World world, MakerWorld w) {
        // The map comes first, then the connector panel, the panel labels, the biome panel and the
        // matrix, each built from the world as it is now.
        TileMap.Built built = TileMap.rebuild(world, w.templates());
        sender.sendMessage(ok("Map: " + built.tileSet()
                + " in the tile set, " + built.workbench() + " in the workbench."));
        int connectors = ConnectorPanel.rebuild(world, w.templates(), blocks, rotator);
        MakerPanels.labels(world, MakerPanels.Row.BIOMES, MakerPanels.Row.CONNECTORS);
        int biomes = BiomePanel.rebuild(world, MakerBiomes.read(world), MakerBiomes.selected(world),
                TemplateScanner.templates(world, w.templates()), gameBiomes);
        sender.sendMessage(ok("Biomes: " + biomes + " on the panel."));
        sender.sendMessage(ok("Connectors: " + connectors + " on the panel."));
        KitVariantMatrix.Laid matrix = KitVariantMatrix.rebuild(
                world, TemplateScanner.tiles(TemplateScanner.templates(world, w.templates()), rotator));
        sender.sendMessage(ok("Matrix: " + matrix.rows() + " rows, " + matrix.columns() + " columns."));
    }

    private void status(CommandSender sender, Location at, MakerWorld w, List<String> args) {
        // Exactly one argument is allowed, done or work, in any case.
        if (args.size() != 2 || !List.of("done", "work").contains(args.get(1).toLowerCase(Locale.ROOT))) {
            sender.sendMessage(error(STATUS_USAGE));
            return;
        }
        World world = at.getWorld();
        Optional<TemplateGrid.Found> found = w.templates()
                .around(world, at.getBlockX(), at.getBlockY(), at.getBlockZ());
        if (found.isEmpty()) {
            sender.sendMessage(error("There is no template here (its cell needs a template block)."));
            return;
        }
        changeStatus(sender, world, found.get(), args.get(1).equalsIgnoreCase("done"));
    }

    /**
     * Sends {@code template} to the tile set ({@code done}), filed in its band, or to the workbench's
     * first free slot.
     * @return whether a move was started
     *
     * @see TileBoard
     */
    boolean changeStatus(CommandSender sender, World world, TemplateGrid.Found template, boolean done) {
        // The tileset is looked up here as well, since this method can be called from outside
        // onCommand.
        Optional<MakerWorld> maker = worlds.apply(world);
        if (maker.isEmpty()) {
            sender.sendMessage(error(NO_TILESET));
            return false;
        }
        MakerWorld w = maker.get();
        MakerGrid grid = w.grid();
        Vec3i o = template.origin();
        int side = template.side();
        boolean inWorkbench = TemplateGrid.inWorkbench(o.x(), o.z());
        String name = Tile.settings(template.read(world)).name();
        Vec3i to;
        String where;
        if (!done) {
            // A template already on the workbench doesn't move, and false is returned.
            if (inWorkbench) {
                sender.sendMessage(ok(name + " is already in the workbench."));
                return false;
            }
            // The building check comes after the already-there answers, so those answers are given
            // even while a job runs.
            if (refuseWhileBuilding(sender, world)) return false;
            to = TileBoard.firstFree(n -> TileBoard.workbenchSlot(grid, n), side, TemplateScanner.workbench(world, w.templates()));
            where = "the workbench";
        } else {
            TileBoard.Band band = TileBoard.band(Tile.extract(template.read(world)));
            // The filed check applies only outside the workbench, so a workbench template sent
            // with done is always planned into the tile set.
            if (!inWorkbench && TileBoard.filed(grid, o, band)) {
                sender.sendMessage(ok(name + " is already filed in the " + TileBoard.describe(band) + "."));
                return false;
            }
            if (refuseWhileBuilding(sender, world)) return false;
            // a one-entry plan against the rest of the tile set, which stays where it is
            List<TemplateGrid.Found> others =
                    TemplateScanner.found(world, w.templates()).stream()
                            .filter(f -> !f.equals(template))
                            .toList();
            // A one-entry plan gives exactly one target.
            to = TileBoard.plan(grid, List.of(new TileBoard.Entry(Optional.empty(), band)), others)
                    .targets()
                    .getFirst();
            where = "the " + TileBoard.describe(band);
        }
        sender.sendMessage("Moving " + name + " to " + where + "...");
        KitLoad.Job job = TileBoard.moveJob(world, grid, List.of(template), List.of(to), PaperSinks.world(world, blocks));
        String report = done ? "Filed " + name + " in " + where : "Moved " + name + " to " + where;
        // The line gives the target cube, from the target to the target plus side minus one on
        // each axis.
        runJob(sender, world, job, "Moving", () -> sender.sendMessage(ok(report + ", from (" + to.x() + ", "
                + to.y() + ", " + to.z() + ") to (" + (to.x() + side - 1) + ", "
                + (to.y() + side - 1) + ", " + (to.z() + side - 1) + ").")));
        return true;
    }

    /**
     * Copies the template at the sender's location to the workbench's first free slot.
     */
    private void duplicate(CommandSender sender, Location at, MakerWorld w) {
        World world = at.getWorld();
        MakerGrid grid = w.grid();
        Optional<TemplateGrid.Found> found = w.templates()
                .around(world, at.getBlockX(), at.getBlockY(), at.getBlockZ());
        if (found.isEmpty()) {
            sender.sendMessage(error("There is no template here (its cell needs a template block)."));
            return;
        }
        if (refuseWhileBuilding(sender, world)) return;
        TemplateGrid.Found template = found.get();
        int side = template.side();
        // The blocks are read now, so the copy is the template as it stands when the command runs,
        // not when the job steps.
        BlockVolume volume = PaperSinks.read(world, template.origin(), side, side, side);
        String name = Tile.settings(new Template(volume)).name();
        Vec3i to = TileBoard.firstFree(n -> TileBoard.workbenchSlot(grid, n), side, TemplateScanner.workbench(world, w.templates()));
        sender.sendMessage("Copying " + name + " to the workbench...");
        // No existing templates are cleared; the copy is the only thing placed.
        KitLoad.Job job = new KitLoad.Job(grid, List.of(), List.of(new KitLoad.Placed(to, volume)), PaperSinks.world(world, blocks));
        runJob(sender, world, job, "Copying", () -> sender.sendMessage(ok("Copied " + name + " to the workbench, from ("
                + to.x() + ", " + to.y() + ", " + to.z() + ") to ("
                + (to.x() + side - 1) + ", " + (to.y() + side - 1) + ", " + (to.z() + side - 1) + ").")));
    }

    /** Hands a player a structure block named for fill zones; what doesn't fit the inventory is
     * dropped at their feet. */
    private void zone(CommandSender sender) {
        if (sender instanceof Player player) {
            ItemStack block = new ItemStack(Material.STRUCTURE_BLOCK);
            ItemMeta meta = block.getItemMeta();
            meta.displayName(Component.text(ZONE_BLOCK_NAME));
            block.setItemMeta(meta);
            // addItem returns whatever didn't fit, and that is dropped at the player's position.
            for (ItemStack left : player.getInventory().addItem(block).values()) {
                player.getWorld().dropItem(player.getLocation(), left);
            }
            sender.sendMessage(ok("Place the block in a template's core (placing it needs an operator "
                    + "in creative). Its box starts as the whole core: right-click it to change the "
                    + "box. Then name the fill kit in the editor or with /km set --fill."));
            return;
        }
        sender.sendMessage(error("Only a player can hold a zone block: run /km zone in game."));
    }

    /** Makes the survival game of a world; one is kept per world. */
    private Function<World, Game> games = ServerGame::new;
    /**
     * This keeps one survival game per world id, made the first time it is needed.
     */
    private final Map<UUID, Game> gameOf = new ConcurrentHashMap<>();

    void games(Function<World, Game> games) {
        this.games = games;
        // The cache is cleared so games made by the old factory aren't reused.
        gameOf.clear();
    }

    /** The survival check of this world's tile set, with commonness from the last preview when there
     * is one, else from a trial. */
    SurvivalCommands.Checked survival(World world, MakerWorld w) {
        Kit kit = tileSet(world, w);
        PreviewReport preview = previewReports.get(world.getUID());
        // The last preview's counts give the commonness when this world has one; otherwise a trial
        // over the kit with the world's biomes.
        Commonness common = preview != null
                ? Commonness.ofPreview(preview.placed(), preview.cells())
                : Commonness.ofTrial(kit.withBiomes(MakerBiomes.read(world)));
        // The last argument is false only when the tileset's game mode is adventure.
        return SurvivalCommands.check(kit, this::fillKitOrEmpty, gameOf.computeIfAbsent(world.getUID(), uid -> games.apply(world)),
                MakerBiomes.read(world).named().stream().map(KitBiomes.Biome::biome).toList(),
                common, !"adventure".equals(MakerWorldSettings.read(world).gameMode()));
    }

    private void survival(CommandSender sender, World world, MakerWorld w, List<String> args) {
        // rate takes exactly one item name.
        if (args.size() == 3 && args.get(1).equalsIgnoreCase("rate")) {
            if (tileSet(world, w).size() == 0) {
                sender.sendMessage(error("The tile set of this world has no templates, so there's nothing"
                        + " for a player to get. Move templates there from the workbench."));
                return;
            }
            for (String line : SurvivalCommands.itemLines(survival(world, w), args.get(2))) {
                sender.sendMessage(line.startsWith("!") ? error(line.substring(1)) : Component.text(line));
            }
            return;
        }
        // A single argument must be on or off, in any case.
        if (args.size() > 2 || (args.size() == 2 && !args.get(1).equalsIgnoreCase("on") && !args.get(1).equalsIgnoreCase("off"))) {
            sender.sendMessage(error(
                    "Usage: /km survival [on|off], or /km survival rate <item>. With nothing it says how far"
                    + " a player can get in a world of this tileset, and how much it offers them. 'off' records"
                    + " that the tileset isn't meant for survival, so a save says nothing of it, and 'on' that it is."
                    + " 'rate' says how many of an item a player comes across in every 100 cells."));
            return;
        }
        // on and off only record the choice and say so, without running the check.
        if (args.size() == 2) {
            boolean meant = args.get(1).equalsIgnoreCase("on");
            SurvivalCommands.meant(world, meant);
            sender.sendMessage(ok(meant
                    ? "The tileset '" + w.tileset() + "' is meant for survival: a save says when " + "a player would have nothing to eat or no way to a first tool."
                    : "The tileset '" + w.tileset() + "' isn't meant for survival: a save says nothing of it. "
                    + "/km survival still answers, and /km survival on undoes this."));
            return;
        }
        // An empty tile set gives the check nothing to work on, so it is refused.
        if (tileSet(world, w).size() == 0) {
            sender.sendMessage(error("The tile set of this world has no templates, so there's nothing"
                    + " for a player to get. Move templates there from the workbench."));
            return;
        }
        for (String line : SurvivalCommands.lines(survival(world, w))) {
            sender.sendMessage(line);
        }
        if (!SurvivalCommands.meant(world)) {
            sender.sendMessage("This tileset is recorded as not meant for survival, so a save says nothing of this.");
        }
    }

    /** The block a player looks at, within 6 blocks; {@code /km loot} uses it when no --at is given. */
    private Function<Player, Block> lookedAt = player -> player.getTargetBlockExact(6);

    void lookedAt(Function<Player, Block> looks) {
        lookedAt = looks;
    }

    /** The per-player guide view, when one is wired in. */
    private GuideView guideView;

    /** Wires in the guide view. */
    void guides(GuideView view) {
        guideView = view;
    }

    /** The chunks a player has been sent, for the guide view. */
    private Function<Player, Collection<GuideView.ChunkPos>> loadedChunks = p -> p.getSentChunks().stream()
            .map(c -> new GuideView.ChunkPos(c.getX(), c.getZ()))
            .toList();

    /** The flag naming the biome a command's weights or preview are in. */
    static final String BIOME_FLAG = "--biome";

    /** The flag building {@code /km gen}'s preview without the tileset's filters. */
    static final String PLAIN_FLAG = "--plain";

    /** The usage {@code /km set script} answers with. */
    static final String SCRIPT_USAGE = "Usage: /km set script <name> | none. A script's name is letters, digits, '_' and '-';"
            + " its file is scripts/<name>.lua in the tileset's folder.";

    /** The usage {@code /km world} answers with. */
    static final String WORLD_USAGE = "Usage: /km world, /km world gamemode <survival|adventure|creative|spectator|none>,"
            + " /km world difficulty <peaceful|easy|normal|hard|none>, /km world rule <game rule> <value|none>,"
            + " /km world allow <break|place> <blocks...|none>, or /km world fire <stays|spreads>";

    /** The usage {@code /km sealevel} answers with. */
    static final String SEA_LEVEL_USAGE = "Usage: /km sealevel [<y> | default]. The sea level is a whole"
            + " number, the Y that height ranges count from.";

    /** The usage {@code /km biome} answers with. */
    static final String BIOME_USAGE = "Usage: /km biome [add <name> <game biome> [stops, as percentages]"
            + " | stops <name> <percentages> | remove <name> | size <blocks> | octaves <1 to 4>"
            + " | dimensions <2|3> | select <name>|default]";

    /** Replaces the loaded-chunk source. */
    void loadedChunks(Function<Player, Collection<GuideView.ChunkPos>> chunks) {
        this.loadedChunks = chunks;
    }

    /** Shows or hides the guides for the player running the command. */
    private void guides(CommandSender sender, List<String> args) {
        if (sender instanceof Player player) {
            if (guideView == null) {
                sender.sendMessage(error("The guide view isn't available."));
                return;
            }
            boolean hide;
            // With no argument, the view toggles.
            if (args.size() < 2) hide = !GuideView.hidden(player);
            else if (args.get(1).equalsIgnoreCase("off")) hide = true;
            else if (args.get(1).equalsIgnoreCase("on")) hide = false;
            else {
                sender.sendMessage(error("Usage: /km guides [on|off]"));
                return;
            }
            // The player's sent chunks are passed so the view can redraw what the player already
            // has.
            guideView.setHidden(player, hide, loadedChunks.apply(player));
            boolean maker = guideView.makerWorld(player.getWorld());
            sender.sendMessage(ok(hide
                    ? "Guides hidden: template blocks, glass patches and grid posts now look empty to you "
                              + "(they're still there, and solid), and templates aren't outlined. /km guides on shows them again."
                              + (maker ? "" : " This applies in maker worlds.")
                    : "Guides shown."));
            return;
        }
        sender.sendMessage(error("The guides are a per-player view: run /km guides in game."));
    }

    /** Notes a changed box of the world and refreshes the guide view over it. */
    void refreshGuides(World world, Vec3i min, Vec3i max) {
        // The change is noted even when no guide view is wired in.
        MakerChanges.box(world, min, max);
        if (guideView != null) guideView.refresh(world, min, max);
    }

    void refreshGuides(World world, TemplateGrid.Found template) {
        Vec3i o = template.origin();
        // The box covers the whole template cube.
        refreshGuides(
                world,
                o,
                o.add(template.side() - 1, template.side() - 1, template.side() - 1));
    }

    /** The tile size of the kit {@code name} in the maker's store, else the generator's; empty when
     * neither has it. */
    Optional<Integer> fillCellSize(String name) {
        // Arrays.asList accepts the null generator store, where List.of would throw, and the
        // maker's store is asked first. The size is that of the kit's first tile, so a kit with no
        // tiles gives empty.
        for (KitStore kits : Arrays.asList(store, generatorKits)) {
            if (kits != null && kits.exists(name)) {
                return kits.load(name).stream().findFirst().map(Tile::size);
            }
        }
        return Optional.empty();
    }

    /** Rebuilds the connector panel in {@code world}. */
    void rebuildPanel(World world, TemplateGrid grid) {
        ConnectorPanel.rebuild(world, grid, blocks, rotator);
    }

    StateRotator rotator() {
        return rotator;
    }

    PaperBlocks blocks() {
        return blocks;
    }

    /** Whether this server has a block for {@code state}. */
    boolean knownBlock(String state) {
        try {
            // A state the block lookup throws on counts as unknown.
            return blocks.data(state) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Sends the note on the turns of the template at {@code origin}, when there is one. */
    void sayTurns(CommandSender sender, World world, TemplateGrid grid, Vec3i origin) {
        // Warnings are sent in yellow and other notes in gray.
        TemplateSettings.turnsNote(grid, world, origin, rotator).ifPresent(note -> sender.sendMessage(
                note.warning() ? Component.text(note.line(), NamedTextColor.YELLOW) : Component.text(note.line(), NamedTextColor.GRAY)));
    }

    /** Whether a preview, load, update or move is still being built in {@code world}. */
    boolean isBuilding(World world) {
        return building.contains(world.getUID());
    }

    /**
     * Refuses a command while a preview, load, update or move is being built in the world: true and
     * answered when one is in progress.
     */
    private boolean refuseWhileBuilding(CommandSender sender, World world) {
        if (!building.contains(world.getUID())) return false;
        sender.sendMessage(error("A preview, load, update or move is still being built in this world; wait for it to finish."));
        return true;
    }

    /** Runs a kit job over ticks, reporting 25% steps to the sender. */
    private void runJob(CommandSender sender, World world, KitLoad.Job job, String verb, Runnable done) {
        // The mark is set before the job's reach is noted and before any step runs.
        UUID uid = world.getUID();
        building.add(uid);
        MakerChanges.told(world, "building");
        job.noteReach(world);
        int[] reported = {0};
        ticker.repeat(() -> {
            boolean finished;
            try {
                // A throwing step clears the mark, logs the failure, tells the sender and stops;
                // done is never run.
                finished = job.step(65536);
            } catch (RuntimeException e) {
                building.remove(uid);
                MakerChanges.told(world, "building");
                logger.log(Level.WARNING, verb + " failed", e);
                sender.sendMessage(error(verb + " failed; see the server log."));
                return true;
            }
            // Progress is said by quarters as they grow and never at completion, so progress of
            // 0.5 is said as 50%.
            int quarter = (int) (job.progress() * 4);
            if (!finished && quarter > reported[0]) {
                reported[0] = quarter;
                sender.sendMessage(verb + "... " + (quarter * 25) + "%");
            }
            if (finished) {
                // On completion the mark is cleared first, then the guides over the job's bounds
                // are refreshed when there are any, and then done runs.
                building.remove(uid);
                MakerChanges.told(world, "building");
                TilePreview.Box box = job.bounds();
                if (box != null) refreshGuides(world, box.min(), box.max());
                MakerChanges.told(world, "templates");
                done.run();
            }
            return finished;
        });
    }

    /**
     * The origin of each placed tile: the id of its template's first placement, and its turn.
     */
    static List<Kit.Origin> origins(List<String> ids, List<TemplateScanner.Placement> placements) {
        // each template's id is that of its first placement
        Map<Integer, String> unrotated = new HashMap<>();
        // ids and placements must have the same length and order. With templates [0, 0, 0, 0, 1]
        // and ids [a, b, c, d, e], template 0 maps to a and template 1 to e, so the origins are a
        // four times, each with its own turn, then e.
        for (int i = 0; i < placements.size(); i++) unrotated.putIfAbsent(placements.get(i).template(), ids.get(i));
        List<Kit.Origin> out = new ArrayList<>(placements.size());
        for (TemplateScanner.Placement p : placements) {
            out.add(new Kit.Origin(unrotated.get(p.template()), p.turn()));
        }
        return out;
    }

    /** Removes {@code option} and its value from {@code args} and parses the value as a range of
     * {@code kind}, or null when the option isn't there; a bad value throws. */
    private static Range takeRange(List<String> args, String option, Range.Kind kind) {
        int flag = args.indexOf(option);
        if (flag < 0) return null;
        // A flag with no value after it throws with the set usage.
        if (flag + 1 >= args.size()) throw new IllegalArgumentException(SET_USAGE);
        Range.Parsed parsed = Range.parse(args.get(flag + 1), kind);
        if (!parsed.ok()) throw new IllegalArgumentException(option + ": " + parsed.error());
        // The value is removed before the flag so that its index is still right.
        args.remove(flag + 1);
        args.remove(flag);
        return parsed.range();
    }

    /** The filters a preview builds with: those turning blocks into a block this server doesn't have
     * are left out, and said so. */
    private KitFilters previewFilters(CommandSender sender, World world) {
        List<KitFilters.Filter> shown = new ArrayList<>();
        // Only ready filters are considered. Each is kept or dropped whole, and only its first
        // unknown block is named.
        for (KitFilters.Filter filter : MakerFilters.ready(MakerFilters.read(world)).filters()) {
            var unknown = filter.to().stream()
                    .filter(state -> !knownBlock(state))
                    .findFirst();
            if (unknown.isEmpty()) {
                shown.add(filter);
            } else {
                sender.sendMessage(error("The filter '" + filter.name() + "' turns blocks into "
                        + unknown.get() + ", which this server doesn't have, so the preview is built without it."));
            }
        }
        return new KitFilters(shown);
    }

    /** Removes {@code --biome} and its value from {@code args} and returns the value as a biome name or
     * {@code default}, or the world's selected biome when the flag is absent. Unknown names throw. */
    private static String takeBiome(List<String> args, World world, String usage) {
        int flag = args.indexOf(BIOME_FLAG);
        // With no flag, the answer is the world's selected biome, which may be default.
        if (flag < 0) return MakerBiomes.selected(world);
        if (flag + 1 >= args.size()) throw new IllegalArgumentException(usage);
        String name = args.get(flag + 1);
        args.remove(flag + 1);
        args.remove(flag);
        // default matches in any case, but biome names must match exactly.
        if (name.equalsIgnoreCase("default")) return "default";
        KitBiomes biomes = MakerBiomes.read(world);
        if (biomes.named().stream().noneMatch(biome -> biome.name().equals(name))) {
            throw new IllegalArgumentException("This tileset has no biome '" + name + "'. " + named(biomes));
        }
        return name;
    }

    /** Where {@code tileset}'s files live in the maker's store. */
    Path tilesetFolder(String tileset) {
        return store.root().resolve(tileset);
    }

    /** Answers {@code /km set script <name> | none}: names the script the template's tiles run, or
     * none. A name with no file yet is said so. */
    private void setScript(CommandSender sender, Location at, MakerWorld w, List<String> args) {
        if (args.size() != 3) {
            sender.sendMessage(error(SCRIPT_USAGE));
            return;
        }
        // none, in any case, clears the script.
        String name = args.get(2).equalsIgnoreCase("none") ? null : args.get(2);
        if (name != null && TileSettings.scriptProblem(name) != null) {
            sender.sendMessage(error(TileSettings.scriptProblem(name)));
            return;
        }
        TemplateGrid grid = w.templates();
        // This finds the origin of the template around the position.
        Optional<Vec3i> template =
                TemplateSettings.templateAt(grid, at.getWorld(), at.getBlockX(), at.getBlockY(), at.getBlockZ());
        if (template.isEmpty()) {
            sender.sendMessage(error("There is no template here (its cell needs a template block)."));
            return;
        }
        TileSettings before = TemplateSettings.read(grid, at.getWorld(), template.get());
        // Only the script changes; every other setting is kept.
        TemplateSettings.Outcome outcome = TemplateSettings.apply(grid, at.getWorld(), template.get(),
                before.withScript(name));
        if (!outcome.ok()) {
            sender.sendMessage(error(outcome.message()));
            return;
        }
        if (name == null) {
            sender.sendMessage(ok("'" + before.name() + "' now names no script: its tiles have no events."));
            return;
        }
        // The script file is looked for in the maker store's tileset folder, and a missing file is
        // only noted.
        Path file = store.root().resolve(w.tileset()).resolve("scripts").resolve(name + ".lua");
        sender.sendMessage(ok("'" + before.name() + "' now runs the script '" + name
                + "' for its tiles' events. Save the kit to keep it."));
        if (!Files.isRegularFile(file)) {
            sender.sendMessage(Component.text("That script is yet to be written: " + file
                    + ". The folder is there once the tileset has been saved.", NamedTextColor.GRAY));
        }
    }

    /** What a saved kit's scripts say: a line per script that fails to compile, per script named but
     * missing, per script no template names, and per template with command blocks named for events.
     * Lines starting with '!' are warnings. */
    static List<String> scriptLines(Kit saved) {
        List<String> lines = new ArrayList<>();
        // Compile problems come first.
        for (KitScripts.Problem problem : KitScripts.compile(saved.scripts()).problems()) {
            lines.add("!The script " + problem.says() + ". Tiles that name it have no events until it's fixed.");
        }
        // TreeMaps and TreeSets sort the scripts, templates and events, so the lines of each kind
        // come out in name order.
        Map<String, Set<String>> naming = new TreeMap<>();
        Map<String, Set<String>> fromBefore = new TreeMap<>();
        for (Tile tile : saved.tiles()) {
            if (tile.script() != null) naming.computeIfAbsent(tile.script(), script -> new TreeSet<>()).add(tile.name());
            for (TileScripts.Bound bound : TileScripts.bound(tile)) {
                fromBefore.computeIfAbsent(tile.name(), template -> new TreeSet<>()).add(bound.event().describe());
            }
        }
        // A script that tiles name but the kit lacks is a warning. A script that no tile names
        // gets a plain note.
        naming.forEach((script, templates) -> {
            if (!saved.scripts().containsKey(script)) {
                lines.add("!" + String.join(", ", templates) + (templates.size() == 1 ? " names" : " name")
                        + " the script '" + script + "', and the tileset has no scripts/" + script + ".lua yet."
                        + " Those tiles have no events until it's written.");
            }
        });
        for (String script : saved.scripts().keySet()) {
            if (!naming.containsKey(script)) {
                lines.add("No template names the script '" + script + "' (scripts/" + script
                        + ".lua). Name it with /km set script " + script + ".");
            }
        }
        // Each template whose command blocks are bound to events gets a warning.
        fromBefore.forEach((template, events) -> lines.add("!'" + template + "' has command blocks named for events ("
                + String.join(", ", events) + "). They no longer fire: write what they did as a script, and name it"
                + " for the template with /km set script <name>."));
        return lines;
    }

    private void set(CommandSender sender, Location at, MakerWorld w, List<String> args) {
        if (args.size() >= 2 && args.get(1).equalsIgnoreCase("script")) {
            setScript(sender, at, w, args);
            return;
        }
        // flags are taken out before the positional parts are read
        boolean spawn = args.remove("--spawn");
        // --default clears the weight in a biome instead of setting one.
        boolean clear = args.remove("--default");
        String biome;
        try {
            biome = takeBiome(args, at.getWorld(), SET_USAGE);
        } catch (IllegalArgumentException e) {
            sender.sendMessage(error(e.getMessage()));
            return;
        }
        // Clearing a weight needs a named biome.
        if (clear && biome.equals("default"))
            {
                sender.sendMessage(error(
                        "--default takes away a template's weight in a biome, so it needs one: select a biome,"
                                + " or add --biome <name>."));
                return;
            }

        Range height, distance;
        try {
            // Ranges are taken next, so a bad one stops the command before anything is read from
            // the world.
            height = takeRange(args, "--height", Range.Kind.HEIGHT);
            distance = takeRange(args, "--distance", Range.Kind.DISTANCE);
        } catch (IllegalArgumentException e) {
            sender.sendMessage(error(e.getMessage()));
            return;
        }

        String fill = null;
        int fillFlag = args.indexOf("--fill");
        if (fillFlag >= 0) {
            if (fillFlag + 1 >= args.size()) {
                sender.sendMessage(error(SET_USAGE));
                return;
            }
            fill = args.get(fillFlag + 1);
            // --fill must be a valid kit name. Whether the kit exists isn't checked here.
            if (!KitStore.isValidName(fill)) {
                sender.sendMessage(error("Fill kit names may only use letters, digits, '_' and '-' (up to 64)."));
                return;
            }
            args.remove(fillFlag + 1);
            args.remove(fillFlag);
        }

        // After the flags are removed, set needs rotations, a weight and at least one word of
        // name.
        if (args.size() < 4) {
            sender.sendMessage(error(SET_USAGE));
            return;
        }
        TemplateGrid grid = w.templates();
        Optional<Vec3i> template =
                TemplateSettings.templateAt(grid, at.getWorld(), at.getBlockX(), at.getBlockY(), at.getBlockZ());
        if (template.isEmpty()) {
            sender.sendMessage(error("There is no template here (its cell needs a template block)."));
            return;
        }
        // never is allowed only as a weight in a named biome.
        boolean never = TemplateSettings.never(args.get(2));
        if (never && biome.equals("default"))
            {
                sender.sendMessage(error("Never is a weight in a biome, not a default weight: select a biome,"
                        + " or add --biome <name>."));
                return;
            }
        // The name is the words from index 3 onward. With never, validation is given weight 1, and
        // the NEVER change below carries the never.
        TileSettings.Validated input = TileSettings.validate(
                String.join(" ", args.subList(3, args.size())), never ? "1" : args.get(2), args.get(1), spawn);
        if (!input.ok()) {
            for (String problem : input.errors()) sender.sendMessage(error(problem));
            return;
        }
        // a command that names no fill kit keeps the saved one, and the script is kept as it was
        TileSettings before = TemplateSettings.read(grid, at.getWorld(), template.get());
        // Without --fill, the saved fill kit is kept.
        String kit = fill != null ? fill : before.fill();
        // inBiome puts the change in the chosen biome, or in the defaults when the biome is
        // default.
        TileSettings settings = TemplateSettings.inBiome(before, input.settings()
                        .withFill(kit)
                        .withRanges(height, distance)
                        .withScript(before.script()),
                biome,
                clear
                        ? TemplateSettings.WeightChange.CLEAR
                        : never ? TemplateSettings.WeightChange.NEVER : TemplateSettings.WeightChange.SET);
        TemplateSettings.Outcome outcome = TemplateSettings.apply(grid, at.getWorld(), template.get(), settings, biome);
        report(sender, outcome);
        // The panel and the turns note are updated only when the write succeeded. The guides are
        // refreshed at the origin either way.
        if (outcome.ok()) redrawBiomes(at.getWorld());
        if (outcome.ok()) sayTurns(sender, at.getWorld(), grid, template.get());
        refreshGuides(at.getWorld(), template.get(), template.get());
    }

    /** Answers {@code /km world}: with no words it says the tileset's world settings; otherwise it sets
     * the game mode, difficulty, a game rule, a break or place allow list, or whether fire spreads,
     * {@code none} forgetting a setting. */
    private void worldSettings(CommandSender sender, World world, List<String> args) {
        WorldSettings settings = MakerWorldSettings.read(world);
        // With no words, the settings are only listed.
        if (args.size() == 1) {
            List<String> lines = MakerWorldSettings.says(settings);
            sender.sendMessage(ok(lines.getFirst()));
            for (String line : lines.subList(1, lines.size())) {
                sender.sendMessage(Component.text(line, NamedTextColor.GRAY));
            }
            return;
        }
        String what = args.get(1).toLowerCase(Locale.ROOT);
        // The value is the last word, lowercased; it is null when only the setting's name is
        // given.
        String value = args.size() >= 3 ? args.getLast().toLowerCase(Locale.ROOT) : null;
        boolean none = "none".equals(value);
        String said;
        // Each setting checks its own argument count, so a wrong count falls through to the usage.
        if (what.equals("gamemode") && args.size() == 3) {
            String problem = none ? null : WorldSettings.gameModeProblem(value);
            if (problem != null) {
                sender.sendMessage(error(problem));
                return;
            }
            settings = settings.withGameMode(none ? null : value);
            said = none ? "This tileset says no game mode."
                    : "Players in a world made from this tileset are given " + value + " mode as they arrive.";
        } else if (what.equals("difficulty") && args.size() == 3) {
            String problem = none ? null : WorldSettings.difficultyProblem(value);
            if (problem != null) {
                sender.sendMessage(error(problem));
                return;
            }
            settings = settings.withDifficulty(none ? null : value);
            said = none ? "This tileset says no difficulty."
                    : "A new world made from this tileset has the difficulty " + value + ".";
        } else if (what.equals("rule") && args.size() == 4) {
            // The rule is resolved against the server's game rules for this world, and an unknown
            // name is refused.
            String rule = MakerWorldSettings.rule(world, args.get(2));
            if (rule == null) {
                sender.sendMessage(
                        error("This server has no game rule '" + args.get(2) + "'. /gamerule lists those it has."));
                return;
            }
            // The stored key drops a leading minecraft: prefix.
            String plain = rule.toLowerCase(Locale.ROOT).startsWith("minecraft:")
                    ? rule.substring("minecraft:".length())
                    : rule;
            String problem = none ? null : MakerWorldSettings.valueProblem(world, rule, value);
            if (problem != null) {
                sender.sendMessage(error("The game rule " + problem));
                return;
            }
            // writing a rule forgets any saved under another spelling of its id
            for (String kept : List.copyOf(settings.rules().keySet())) {
                if (rule.equals(MakerWorldSettings.rule(world, kept))) {
                    settings = settings.withRule(kept, null);
                }
            }
            settings = settings.withRule(plain, none ? null : value);
            said = none ? "This tileset says nothing of the game rule " + plain + "."
                    : "A new world made from this tileset has the game rule " + plain + " set to " + value + ".";
        } else if (what.equals("allow")
                && args.size() >= 4
                && (args.get(2).equalsIgnoreCase("break") || args.get(2).equalsIgnoreCase("place"))) {
            String list = args.get(2).toLowerCase(Locale.ROOT);
            List<String> blocks = new ArrayList<>();
            // none on its own clears the list. Otherwise each word must be a block, and one bad
            // word refuses the whole list.
            if (args.size() != 4 || !none) {
                for (String typed : args.subList(3, args.size()))
                    {
                        // bare names get the minecraft namespace
                        String id = typed.toLowerCase(Locale.ROOT).contains(":")
                                ? typed.toLowerCase(Locale.ROOT)
                                : "minecraft:" + typed.toLowerCase(Locale.ROOT);
                        Material block = Material.matchMaterial(id);
                        if (block == null || !block.isBlock())
                            {
                                sender.sendMessage(error("'" + typed + "' isn't a block this server knows."));
                                return;
                            }
                        // the block's key is stored, not what was typed
                        blocks.add(block.getKey().asString());
                    }
            }
            settings = MakerWorldSettings.withAllowList(settings, list, blocks);
            String verb = list.equals("break") ? "broken" : "placed";
            // The message lists the blocks as stored in the settings.
            said = blocks.isEmpty()
                    ? "This tileset says nothing of what may be " + verb + "."
                    : "In a world made from this tileset, only "
                            + String.join(
                                    ", ",
                                    list.equals("break")
                                            ? settings.allowed().breaks()
                                            : settings.allowed().places())
                            + " may be "
                            + verb
                            + ", where WorldGuard is installed.";
        } else if (what.equals("fire")
                && args.size() == 3
                && (value.equals("stays") || value.equals("spreads"))) {
            settings = settings.withFireSpreads(value.equals("spreads"));
            said = value.equals("spreads")
                    ? "In a world made from this tileset, fire spreads as the game has it."
                    : "In a world made from this tileset, fire stays where it's lit, where WorldGuard is installed.";
        } else {
            sender.sendMessage(error(WORLD_USAGE));
            return;
        }
        // Every accepted change is written at once.
        MakerWorldSettings.write(world, settings);
        sender.sendMessage(ok(said + " Save the kit to keep it."));
    }

    /** Sets the world's sea level, or back to the default, and says where it is; with no argument it
     * only says where it is. */
    private void seaLevel(CommandSender sender, World world, MakerWorld w, List<String> args) {
        if (args.size() > 2) {
            sender.sendMessage(error(SEA_LEVEL_USAGE));
            return;
        }
        if (args.size() == 2) {
            // default clears the sea level, which then falls back to the world's middle.
            if (args.get(1).equalsIgnoreCase("default")) {
                MakerSeaLevel.write(world, null);
            } else {
                try {
                    MakerSeaLevel.write(world, Integer.valueOf(args.get(1)));
                } catch (NumberFormatException e) {
                    sender.sendMessage(error(SEA_LEVEL_USAGE));
                    return;
                }
            }
        }
        // With no argument, the current level is only said.
        sender.sendMessage(
                ok(seaLevelSays(world, w.size(), MakerSeaLevel.read(world)) + (args.size() == 2 ? " Save the kit to keep it." : "")));
    }

    /** Finds the game biome of a name. */
    private Function<String, Biome> gameBiomes = PaperBiomes::find;

    void gameBiomes(Function<String, Biome> find) {
        gameBiomes = find;
    }

    /** Sets what is told when a world's biomes are written. */
    void biomesChanged(Consumer<World> told) {
        biomesChanged = told;
    }

    /**
     * This does nothing until biomesChanged is called.
     */
    private Consumer<World> biomesChanged = world -> {};

    /** Saves {@code biomes} into {@code world}, tells of the change and redraws the biome panel. */
    private void writeBiomes(World world, KitBiomes biomes) {
        // The biomes are written and the change noted before the listener and the panel are told.
        MakerBiomes.write(world, biomes);
        MakerChanges.told(world, "biomes");
        biomesChanged.accept(world);
        redrawBiomes(world);
    }

    /** Rebuilds the biome panel of a maker world, when it has been built. */
    void redrawBiomes(World world) {
        Optional<MakerWorld> authored = worlds.apply(world);
        // A panel that has never been built is left unbuilt.
        if (authored.isEmpty() || !BiomePanel.built(world)) return;
        BiomePanel.rebuild(world, MakerBiomes.read(world), MakerBiomes.selected(world),
                TemplateScanner.templates(world, authored.get().templates()), gameBiomes);
    }

    /** Answers {@code /km biome}: without a subcommand it lists the tileset's biomes and the selection,
     * and the subcommands change them. */
    private void biome(CommandSender sender, World world, MakerWorld w, List<String> args) {
        KitBiomes biomes = MakerBiomes.read(world);
        // No action lists the biomes, and an unknown action gets the usage.
        String action = args.size() > 1 ? args.get(1).toLowerCase(Locale.ROOT) : "";
        switch (action) {
            case "" -> {
                for (String line : biomesSay(w.tileset(), biomes, MakerBiomes.selected(world))) {
                    sender.sendMessage(ok(line));
                }
            }
            case "add" -> {
                if (args.size() < 4) {
                    sender.sendMessage(error(BIOME_USAGE));
                    return;
                }
                String name = args.get(2);
                String game = args.get(3).toLowerCase(Locale.ROOT);
                List<Double> stops;
                try {
                    // Stops are optional when adding; without them, setBiome picks the next stop.
                    stops = args.size() > 4 ? positions(args.subList(4, args.size())) : null;
                } catch (IllegalArgumentException e) {
                    sender.sendMessage(error(e.getMessage()));
                    return;
                }
                String outcome = setBiome(world, null, name, game, stops);
                sender.sendMessage(outcome.startsWith("!") ? error(outcome.substring(1)) : ok(outcome));
            }
            case "remove" -> {
                if (args.size() != 3) {
                    sender.sendMessage(error(BIOME_USAGE));
                    return;
                }
                String outcome = removeBiome(world, args.get(2));
                sender.sendMessage(outcome.startsWith("!") ? error(outcome.substring(1)) : ok(outcome));
            }
            case "size" -> {
                int size;
                try {
                    // A missing or bad number becomes -1 so that sizeProblem answers, and its (got
                    // -1) is replaced with what was typed.
                    size = args.size() == 3 ? Integer.parseInt(args.get(2)) : -1;
                } catch (NumberFormatException e) {
                    size = -1;
                }
                if (args.size() == 3 && KitBiomes.sizeProblem(size) == null) {
                    writeBiomes(world, biomes.withSize(size));
                    sender.sendMessage(ok("A region is now about " + size
                            + " blocks across. Save the kit to keep it."));
                    return;
                }
                sender.sendMessage(error(args.size() == 3
                        ? KitBiomes.sizeProblem(size).replace("(got -1)", "(got '" + args.get(2) + "')")
                        : BIOME_USAGE));
            }
            case "stops" -> {
                if (args.size() < 4) {
                    sender.sendMessage(error(BIOME_USAGE));
                    return;
                }
                String name = args.get(2);
                Optional<KitBiomes.Biome> there =
                        biomes.named().stream().filter(biome -> biome.name().equals(name)).findFirst();
                if (there.isEmpty()) {
                    sender.sendMessage(error("This tileset has no biome '" + name + "'. " + named(biomes)));
                    return;
                }
                List<Double> stops;
                try {
                    // stops <name> none clears the biome's stops.
                    stops = args.size() == 4 && args.get(3).equalsIgnoreCase("none")
                            ? List.of()
                            : positions(args.subList(3, args.size()));
                } catch (IllegalArgumentException e) {
                    sender.sendMessage(error(e.getMessage()));
                    return;
                }
                // The biome keeps its game biome, and only its stops change.
                String outcome = setBiome(world, name, name, there.get().biome(), stops);
                sender.sendMessage(outcome.startsWith("!") ? error(outcome.substring(1)) : ok(outcome));
            }
            case "octaves", "dimensions" -> {
                boolean octaves = action.equals("octaves");
                int given;
                try {
                    // Integer.MIN_VALUE marks a missing or bad number, and is replaced in the
                    // message with what was typed.
                    given = args.size() == 3 ? Integer.parseInt(args.get(2)) : Integer.MIN_VALUE;
                } catch (NumberFormatException e) {
                    given = Integer.MIN_VALUE;
                }
                String problem = args.size() != 3
                        ? BIOME_USAGE
                        : octaves ? KitBiomes.octavesProblem(given) : KitBiomes.dimensionsProblem(given);
                if (problem != null) {
                    sender.sendMessage(error(problem.replace(
                            "(got " + Integer.MIN_VALUE + ")", "(got '" + (args.size() == 3 ? args.get(2) : "") + "')")));
                    return;
                }
                writeBiomes(world, octaves ? biomes.withOctaves(given) : biomes.withDimensions(given));
                sender.sendMessage(ok((octaves
                                ? "The biomes' field now has " + given
                                        + (given == 1 ? " octave" : " octaves") + ": "
                                        + (given == 1
                                                ? "its borders are as smooth as they get."
                                                : "more make its borders more ragged.")
                                : "The biomes' field now has " + given + " dimensions: "
                                        + (given == 2
                                                ? "a column is one biome from bottom to top."
                                                : "a biome can change with height."))
                        + " Save the kit to keep it."));
            }
            case "select" -> {
                if (args.size() != 3) {
                    sender.sendMessage(error(BIOME_USAGE));
                    return;
                }
                String outcome = selectBiome(world, args.get(2));
                sender.sendMessage(outcome.startsWith("!") ? error(outcome.substring(1)) : ok(outcome));
            }
            default -> sender.sendMessage(error(BIOME_USAGE));
        }
    }

    private static String named(KitBiomes biomes) {
        return biomes.any()
                ? "Its biomes are: " + String.join(", ", biomes.named().stream().map(KitBiomes.Biome::name).toList()) + "."
                : "It names no biomes yet.";
    }

    /** The stops typed on a command line, as percentages (an optional '%'), turned into fractions of
     * the line; a bad one throws. */
    static List<Double> positions(List<String> typed) {
        // 25% becomes 0.25 and 50 becomes 0.5. A trailing % and the spaces around it are dropped,
        // and each fraction must pass stopProblem.
        List<Double> positions = new ArrayList<>();
        for (String each : typed) {
            String text = each.trim();
            if (text.endsWith("%")) text = text.substring(0, text.length() - 1).trim();
            double percent;
            try {
                percent = Double.parseDouble(text);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(
                        "A stop is a percentage along the line, from 0 up to 100 (got '" + each.trim() + "').");
            }
            String problem = KitBiomes.stopProblem(percent / 100);
            if (problem != null) throw new IllegalArgumentException(problem);
            positions.add(percent / 100);
        }
        return positions;
    }

    /** The percent ranges of the line a biome's bands cover, or "no stop". */
    static String bandsSay(KitBiomes biomes, String name) {
        // Only this biome's bands are listed, in the kit's band order. The first percent loses its
        // last character before the dash.
        List<String> bands = biomes.bands().stream()
                .filter(band -> band.biome().name().equals(name))
                .map(band -> {
                    String from = KitBiomes.percent(band.from());
                    return from.substring(0, from.length() - 1) + "-" + KitBiomes.percent(band.to());
                })
                .toList();
        return bands.isEmpty() ? "no stop" : String.join(", ", bands);
    }

    /**
     * Adds the biome {@code name}, or changes the biome {@code was} into it, and returns the line to
     * send; a line starting with '!' is a refusal, and nothing was changed.
     */
    String setBiome(World world, String was, String name, String game, List<Double> stops) {
        KitBiomes biomes = MakerBiomes.read(world);
        // Every check runs before any change, so a refusal leaves the biomes as they were.
        String problem = KitBiomes.problem(name, game);
        if (problem != null) return "!" + problem;
        if (gameBiomes.apply(game) == null) {
            return "!This server has no biome '" + game + "'. Nothing was changed.";
        }
        String replaces = was != null ? was : name;
        List<KitBiomes.Biome> named = new ArrayList<>(biomes.named());
        int at = -1;
        // The loop doesn't stop at the first match, so the last biome with the replaced name is
        // the one changed.
        for (int i = 0; i < named.size(); i++) if (named.get(i).name().equals(replaces)) at = i;
        if (was != null && at < 0) {
            return "!This tileset has no biome '" + was + "'. " + named(biomes);
        }
        // The new name may not belong to another biome.
        for (int i = 0; i < named.size(); i++) {
            if (i != at && named.get(i).name().equals(name)) {
                return "!The name '" + name + "' is taken by another of this tileset's biomes.";
            }
        }
        KitBiomes changed;
        try {
            // Stops fall back to the biome's current stops when it is being changed, or else to a
            // single next stop. A biome or set the constructors reject refuses the change.
            KitBiomes.Biome biome = new KitBiomes.Biome(name, game, stops != null ? stops
                    : at >= 0 ? named.get(at).at() : List.of(biomes.nextStop()));
            if (at < 0) named.add(biome);
            else named.set(at, biome);
            changed = biomes.withNamed(named);
        } catch (IllegalArgumentException e) {
            return "!" + e.getMessage() + " Nothing was changed.";
        }
        // a changed biome that was selected stays selected under its new name
        boolean selected = at >= 0 && MakerBiomes.selected(world).equals(replaces);
        if (selected) MakerBiomes.select(world, name);
        writeBiomes(world, changed);
        return (at < 0 ? "Added" : "Changed") + " the biome '" + name + "': " + game + ", "
                + bandsSay(changed, name) + " of the line, "
                + KitBiomes.percent(changed.share(name)) + " of the world. Save the kit to keep it.";
    }

    /** One biome of a whole set: its name, game biome, and stops as typed percentages. */
    record BiomeGiven(String name, String game, List<String> stops) {}

    /** Replaces the tileset's biomes with {@code given}. Any problem refuses the whole set, leaving the
     * biomes as they were; a line starting with '!' is a refusal. */
    String setBiomes(World world, List<BiomeGiven> given) {
        KitBiomes biomes = MakerBiomes.read(world);
        List<KitBiomes.Biome> named = new ArrayList<>();
        String untouched = " The tileset's biomes are as they were.";
        KitBiomes changed;
        try {
            // The whole list is built before anything is written, and the first problem refuses
            // the set.
            for (BiomeGiven each : given) {
                String problem = KitBiomes.problem(each.name(), each.game());
                if (problem != null) return "!" + problem + untouched;
                if (gameBiomes.apply(each.game()) == null) {
                    return "!The biome '" + each.name() + "': this server has no biome '" + each.game()
                            + "'." + untouched;
                }
                List<Double> stops;
                try {
                    stops = positions(each.stops());
                } catch (IllegalArgumentException e) {
                    return "!The biome '" + each.name() + "': " + e.getMessage() + untouched;
                }
                named.add(new KitBiomes.Biome(each.name(), each.game(), stops));
            }
            changed = biomes.withNamed(named);
        } catch (IllegalArgumentException e) {
            return "!" + e.getMessage() + untouched;
        }
        // Names that were there before and aren't in the new list are reported as removed.
        List<String> removed = biomes.named().stream()
                .map(KitBiomes.Biome::name)
                .filter(was -> named.stream().noneMatch(now -> now.name().equals(was)))
                .toList();
        writeBiomes(world, changed);
        return "Set the tileset's biomes: "
                + (named.isEmpty()
                        ? "none"
                        : String.join("; ", named.stream()
                                .map(each -> "'" + each.name() + "' " + bandsSay(changed, each.name()))
                                .toList()))
                + "."
                + (removed.isEmpty()
                        ? ""
                        : " Removed, being left out: " + String.join(", ", removed)
                                + ". Templates' weights there go unused.")
                + " Save the kit to keep it.";
    }

    /** Removes the biome {@code name}; a line starting with '!' is a refusal. */
    String removeBiome(World world, String name) {
        KitBiomes biomes = MakerBiomes.read(world);
        List<KitBiomes.Biome> named = new ArrayList<>(biomes.named());
        // removeIf reports whether anything matched.
        if (!named.removeIf(biome -> biome.name().equals(name))) {
            return "!This tileset has no biome '" + name + "'. " + named(biomes);
        }
        // Whether the biome was selected is read before the write, for the message.
        boolean wasSelected = MakerBiomes.selected(world).equals(name);
        writeBiomes(world, biomes.withNamed(named));
        return "Removed the biome '" + name + "'."
                + (wasSelected ? " It was the one selected, so the default is now." : "")
                + (named.isEmpty()
                        ? " The tileset names no biomes now, so its worlds are minecraft:plains throughout."
                        : "") + " Save the kit to keep it.";
    }

    /** Selects a named biome or {@code default}, saying what that changes. */
    String selectBiome(World world, String name) {
        KitBiomes biomes = MakerBiomes.read(world);
        // default, in any case, is stored as default.
        if (name.equalsIgnoreCase("default")) {
            MakerBiomes.select(world, "default");
            redrawBiomes(world);
            return "Selected the default: previews use every template's default weight, and a"
                    + " template's weight is its default weight.";
        }
        if (biomes.named().stream().noneMatch(biome -> biome.name().equals(name))) {
            return "!This tileset has no biome '" + name + "'. " + named(biomes);
        }
        MakerBiomes.select(world, name);
        redrawBiomes(world);
        return "Selected the biome '" + name
                + "': previews are built as it, and a template's weight is its weight there.";
    }

    /** Describes {@code biomes} and the selection, line by line, for {@code /km biome}. */
    static List<String> biomesSay(String tileset, KitBiomes biomes, String selected) {
        List<String> lines = new ArrayList<>();
        // A tileset without biomes gets a single line.
        if (!biomes.any()) {
            lines.add("Tileset '" + tileset + "' names no biomes: its worlds are minecraft:plains"
                    + " throughout. Add one with /km biome add <name> <game biome>.");
            return lines;
        }
        lines.add("Tileset '" + tileset + "' has " + biomes.named().size()
                + (biomes.named().size() == 1 ? " biome" : " biomes") + ", on a field about "
                + biomes.size() + " blocks across with " + biomes.octaves()
                + (biomes.octaves() == 1 ? " octave" : " octaves") + " in " + biomes.dimensions()
                + " dimensions:");
        // The biomes are listed in the panel's line order.
        for (KitBiomes.Biome biome : BiomePanel.inLineOrder(biomes)) {
            lines.add("  " + biome.name() + ": " + biome.biome() + ", " + bandsSay(biomes, biome.name())
                    + " (" + KitBiomes.percent(biomes.share(biome.name())) + " of the world)"
                    + (biome.name().equals(selected) ? ", selected" : ""));
        }
        lines.add(selected.equals("default")
                ? "The default is selected: templates show their default weights."
                : "Templates show their weights in '" + selected + "'.");
        return lines;
    }

    /** Describes a sea level for {@code /km sealevel}: its Y, and the layer height ranges count from. */
    static String seaLevelSays(World world, int size, Integer y) {
        // SeaLevel.y gives the lowest Y of the layer that height ranges count from. The layer is
        // size blocks tall, so with that Y at 60 and 16-block tiles it runs from Y 60 to 75.
        int from = SeaLevel.y(world.getMinHeight(), world.getMaxHeight() - world.getMinHeight(), size,
                y == null ? OptionalInt.empty() : OptionalInt.of(y));
        String layer = "the layer from Y " + from + " to Y " + (from + size - 1);
        return y == null
                ? "Sea level is halfway up the world, which is Y " + from + " here. Height ranges count from " + layer + "."
                : "Sea level is Y " + y + ". Height ranges count from " + layer + ".";
    }

    /**
     * Refusals are sent in red and successes in green.
     */
    static void report(CommandSender sender, TemplateSettings.Outcome outcome) {
        if (!outcome.ok()) {
            sender.sendMessage(error(outcome.message()));
            return;
        }
        sender.sendMessage(ok(outcome.message()));
    }

    private static Component ok(String text) {
        return Component.text(text, NamedTextColor.GREEN);
    }

    private static Component error(String text) {
        return Component.text(text, NamedTextColor.RED);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The first argument is completed with the subcommands that start with what was typed,
        // lowercased.
        if (args.length == 1) {
            return SUBCOMMANDS.stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase(Locale.ROOT)))
                    .toList();
        }
        // set's first argument is completed with the rotation counts or script.
        if (args.length == 2 && args[0].equalsIgnoreCase("set")) {
            return List.of("1", "2", "4", "script").stream()
                    .filter(s -> s.startsWith(args[1].toLowerCase(Locale.ROOT)))
                    .toList();
        }
        // /km world allow offers break or place, then "none"
        if (args[0].equalsIgnoreCase("world") && args.length >= 3 && args[1].equalsIgnoreCase("allow")) {
            String typed = args[args.length - 1].toLowerCase(Locale.ROOT);
            List<String> offered = args.length == 3 ? List.of("break", "place") : List.of("none");
            return offered.stream().filter(s -> s.startsWith(typed)).toList();
        }
        // The world subcommand completes its setting, then the value that setting takes.
        if (args[0].equalsIgnoreCase("world") && args.length >= 2 && args.length <= 4) {
            String typed = args[args.length - 1].toLowerCase(Locale.ROOT);
            String what = args[1].toLowerCase(Locale.ROOT);
            List<String> offered = List.of();
            if (args.length == 2) {
                offered = List.of("gamemode", "difficulty", "rule", "allow", "fire");
            } else if (args.length == 3 && what.equals("fire")) {
                offered = List.of("stays", "spreads");
            } else if (args.length == 3 && what.equals("gamemode")) {
                offered = Stream.concat(WorldSettings.GAME_MODES.stream(), Stream.of("none"))
                        .toList();
            } else if (args.length == 3 && what.equals("difficulty")) {
                offered = Stream.concat(WorldSettings.DIFFICULTIES.stream(), Stream.of("none"))
                        .toList();
            } else if (args.length == 3 && what.equals("rule") && sender instanceof Player player) {
                // Game rules are offered only to a player, taken from that player's world.
                offered = Arrays.stream(player.getWorld().getGameRules())
                        .sorted()
                        .toList();
            } else if (args.length == 4 && what.equals("rule")) {
                offered = List.of("true", "false", "none");
            }
            return offered.stream()
                    .filter(s -> s.toLowerCase(Locale.ROOT).startsWith(typed))
                    .toList();
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("sealevel")) {
            return "default".startsWith(args[1].toLowerCase(Locale.ROOT)) ? List.of("default") : List.of();
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("guides")) {
            return List.of("on", "off").stream()
                    .filter(s -> s.startsWith(args[1].toLowerCase(Locale.ROOT)))
                    .toList();
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("survival")) {
            return List.of("on", "off", "rate").stream()
                    .filter(s -> s.startsWith(args[1].toLowerCase(Locale.ROOT)))
                    .toList();
        }
        // /km loot offers "none", then the vanilla chest loot tables
        if (args.length == 2 && args[0].equalsIgnoreCase("loot")) {
            return "none".startsWith(args[1].toLowerCase(Locale.ROOT)) ? List.of("none") : List.of();
        }
        // Only chest loot tables are offered, and the typed text must be a prefix of the whole
        // key, minecraft: included.
        if (args.length == 3 && args[0].equalsIgnoreCase("loot") && !args[1].equalsIgnoreCase("none")) {
            String typed = args[2].toLowerCase(Locale.ROOT);
            return Arrays.stream(LootTables.values())
                    .map(table -> table.getKey().toString())
                    .filter(key -> key.startsWith("minecraft:chests/") && key.startsWith(typed))
                    .sorted()
                    .toList();
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("status")) {
            return List.of("done", "work").stream()
                    .filter(s -> s.startsWith(args[1].toLowerCase(Locale.ROOT)))
                    .toList();
        }
        // package and publish offer the flags not already given; package offers --new-key only alone
        if (args.length >= 2 && args[0].equalsIgnoreCase("package")) {
            // The flags already given are the words between the subcommand and the one being
            // typed. After --name the rest is a name, so nothing is offered.
            List<String> before = List.of(args).subList(1, args.length - 1);
            if (before.contains("--name")) return List.of();
            String typed = args[args.length - 1].toLowerCase(Locale.ROOT);
            if (before.contains("--new-key")) return List.of();
            return Stream.of("--saved", "--name", "--new-key")
                    .filter(f -> f.startsWith(typed)
                            && !before.contains(f)
                            && (!f.equals("--new-key") || before.isEmpty()))
                    .toList();
        }
        // publish offers at most two flags, each one only once.
        if (args.length >= 2 && args.length <= 3 && args[0].equalsIgnoreCase("publish")) {
            String typed = args[args.length - 1].toLowerCase(Locale.ROOT);
            return Stream.of("--replace", "--saved")
                    .filter(f -> f.startsWith(typed)
                            && !List.of(args).subList(1, args.length - 1).contains(f))
                    .toList();
        }
        if (args.length >= 2
                && worldCommands != null
                && MakerWorldCommands.SUBCOMMANDS.contains(args[0].toLowerCase(Locale.ROOT))) {
            return worldCommands.complete(args);
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("load")) {
            // The names from both stores are merged and sorted, and the prefix match is
            // case-sensitive.
            TreeSet<String> names = new TreeSet<>(store.names());
            if (generatorKits != null) names.addAll(generatorKits.names());
            return names.stream().filter(n -> n.startsWith(args[1])).toList();
        }
        // gen's first argument is the across size, from 2 to the most the world's tile size allows
        boolean sizeArg = args.length == 2
                && List.of("g", "gen", "generate").contains(args[0].toLowerCase(Locale.ROOT));
        // A word starting with '-' within the first two words after gen is completed with gen's
        // flags.
        if (List.of("g", "gen", "generate").contains(args[0].toLowerCase(Locale.ROOT))
                && args[args.length - 1].startsWith("-")
                && args.length <= 3) {
            return Stream.of(
                            VARIANT_FLAG, DISTANCE_FLAG, BIOME_FLAG, PLAIN_FLAG, PLACE_FLAG, SEED_FLAG, BORDER_FLAG)
                    .filter(f -> f.startsWith(args[args.length - 1]))
                    .toList();
        }
        // Sizes are offered only to a player in a maker world, from 2 up to the most its tile size
        // allows.
        if (sizeArg && sender instanceof Player player) {
            int size = worlds.apply(player.getWorld()).map(MakerWorld::size).orElse(0);
            if (size > 0) {
                return IntStream.rangeClosed(2, TilePreview.maxTiles(size))
                        .mapToObj(String::valueOf)
                        .filter(s -> s.startsWith(args[1]))
                        .toList();
            }
        }
        return List.of();
    }
}
