/*
 * Builds the whole KowloonMaker plugin when the server enables it, then tears down what needs
 * undoing when it is disabled. onEnable creates one MakerCommands around a kit store and a
 * PaperBlocks adapter, then hands that same object to the /km executor, the event listeners, the
 * loot listener and an anonymous MakerTools.Host. The tool source and MakerWorldCommands reach the
 * server only through that host. Managed worlds come from a worlds.yml record; when it can't be
 * read, the reason is kept in worldsBroken and the host reports it. Separately, the server calls
 * getDefaultWorldGenerator to get a MakerChunkGenerator for a world whose generator id names a
 * tile set.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.kit.KitStore;
import com.ixvitia.minecraft.kowloon_core.model.Kit;
import com.ixvitia.minecraft.kowloon_core.model.KitBiomes;
import com.ixvitia.minecraft.kowloon_core.model.StateRotator;
import com.ixvitia.minecraft.kowloon_core.model.TileSettings;
import com.ixvitia.minecraft.kowloon_core.model.Turns;
import com.ixvitia.minecraft.kowloon_core.model.Vec3i;
import com.ixvitia.minecraft.kowloon_core.paper.PaperBiomes;
import com.ixvitia.minecraft.kowloon_core.paper.PaperBlocks;
import com.ixvitia.minecraft.kowloon_core.paper.PaperSinks;
import com.ixvitia.minecraft.kowloon_core.paper.WorldColors;
import com.ixvitia.minecraft.kowloon_core.paper.loot.LootListener;
import com.ixvitia.minecraft.kowloon_core.paper.loot.LootSources;
import com.ixvitia.minecraft.kowloon_core.paper.worlds.ManagedWorlds;
import com.ixvitia.minecraft.kowloon_core.paper.worlds.WorldManagers;
import com.ixvitia.minecraft.kowloon_core.paper.worlds.WorldRecords;
import com.ixvitia.minecraft.kowloon_core.render.Renderer;
import com.ixvitia.minecraft.kowloon_core.solver.BlockSink;
import com.ixvitia.minecraft.kowloon_core.tools.ToolKit;
import com.ixvitia.minecraft.kowloon_core.tools.ToolSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/** Entry point for the KowloonMaker plugin and the /km command. */
public class KowloonMakerPlugin extends JavaPlugin {

    /** The guide outlines shown to players, removed again on disable. */
    private GuideOutlines outlines;

    /** KowloonMaker's managed worlds; null when their record can't be read. */
    private ManagedWorlds worlds;

    /** Why the managed worlds are off, or null when they work. */
    private String worldsBroken;
    
    /** The tools an agent may use. */
    private ToolSource toolSource;

    @Override
    public void onEnable() {

        // Ensure our data folder exists and wire up the command.
        var folder = this.getDataFolder().toPath();
        // The store gets the plugin folder and the server's data version. The folder is only
        // created just after this, and a failure there is logged rather than thrown, so enabling
        // carries on either way.
        var store = new KitStore(folder, Bukkit.getUnsafe().getDataVersion(), this.getLogger());
        try {
            Files.createDirectories(folder);
        } catch (IOException e) {
            this.getLogger().log(Level.SEVERE, "Could not prepare " + folder, e);
        }
        // One PaperBlocks object fills two of MakerCommands' parameters.
        var blocks = new PaperBlocks();

        // A step runs every server tick until it reports that it is done, then its timer is
        // cancelled.
        var commands = new MakerCommands(this.getPluginMeta().getVersion(), store, blocks, blocks,
                Bukkit::getStructureManager, this.getLogger(), step -> {
                    // The one-element array lets the task reach its own handle, which exists only
                    // once runTaskTimer returns. The first run is one tick later, after the
                    // assignment, so timer[0] is already set when the step is first checked.
                    var timer = new BukkitTask[1];
                    timer[0] = this.getServer().getScheduler().runTaskTimer(this, () -> {
                        if (step.getAsBoolean()) timer[0].cancel();
                    }, 1L, 1L);
                });
        commands.biomesChanged(MakerBiomes::apply);
        // Work that MakerCommands hands to the worker runs off the main server thread.
        commands.worker(task -> this.getServer().getScheduler().runTaskAsynchronously(this, task));
        commands.lootTables(name -> {
            // NamespacedKey.fromString gives null for a malformed name, so a bad name yields a
            // null loot table instead of an exception.
            var key = NamespacedKey.fromString(name);
            return key == null ? null : Bukkit.getLootTable(key);
        });
        // Loot sources are looked up among the enabled plugins by name.
        var lootSources = new LootSources(name -> Optional.ofNullable(this.getServer().getPluginManager().getPlugin(name)).filter(Plugin::isEnabled).map(
                        handler -> new WorldManagers.Installed(handler.getClass().getClassLoader(), handler.getPluginMeta().getVersion())),
                this.getLogger()).quietly();
        // The listener gets the loot sources built above and the commands' inPreview check, so it
        // can ask MakerCommands about preview state.
        Bukkit.getPluginManager().registerEvents(new LootListener(lootSources, commands::inPreview, this.getLogger()), this);
        // Each loaded world's generator is asked which kit and version it holds.
        commands.holders(kit -> {
            // Only worlds that have a generator are collected, keyed by world name. LoadedKits
            // then asks each generator by reflection whether it holds this kit, so the answer
            // covers loaded worlds only.
            var generators = new HashMap<String, Object>();
            for (var world : this.getServer().getWorlds()) {
                if (world.getGenerator() != null) generators.put(world.getName(), world.getGenerator());
            }
            return LoadedKits.holding(generators, kit);
        });
        // This second store reads a folder named Kowloon beside this plugin's data folder, not the
        // plugin's own folder.
        commands.generatorKits(new KitStore(folder.resolveSibling("Kowloon"), Bukkit.getUnsafe().getDataVersion(), this.getLogger()));
        var km = this.getCommand("km");
        // getCommand gives null when km isn't declared for the plugin. /km is then left unbound,
        // but every listener and tool below is still set up.
        if (km != null) {
            km.setExecutor(commands);
            km.setTabCompleter(commands);
        }

        // The connector listener is built before the tile editor listener because the editor needs
        // its openPatch method. It is registered a few lines further down.
        var connectors = new ConnectorPanelListener(MakerWorld::of, new ConnectorDialog(this, commands));

        Bukkit.getPluginManager().registerEvents(new TileEditorListener(
                new TileEditorDialog(this, commands), connectors::openPatch), this);
        Bukkit.getPluginManager().registerEvents(new TileMapListener(MakerWorld::of), this);
        Bukkit.getPluginManager().registerEvents(connectors, this);
        Bukkit.getPluginManager().registerEvents(new BiomePanelListener(MakerWorld::of, new BiomeDialog(this, commands)), this);
        Bukkit.getPluginManager().registerEvents(new KitVariantListener(MakerWorld::of, new KitVariantDialog(this, commands)), this);

        Bukkit.getPluginManager().registerEvents(new ZoneBlockListener(), this);

        // Workshop settings apply to every world made by our generator, including those already loaded.
        var settings = new WorkshopSettings(world -> world.getGenerator() instanceof MakerChunkGenerator, MakerBiomes::apply);
        Bukkit.getPluginManager().registerEvents(settings, this);
        // Registering covers worlds loaded later; this call covers the worlds already loaded at
        // enable time.
        this.getServer().getWorlds().forEach(settings::apply);

        // World managers are looked up among the enabled plugins by name.
        var managers = new WorldManagers(name -> Optional.ofNullable(this.getServer().getPluginManager().getPlugin(name))
                .filter(Plugin::isEnabled).map(handler -> new WorldManagers.Installed(handler.getClass().getClassLoader(),
                        handler.getPluginMeta().getVersion())), this.getLogger());
        // Game mode changes are not applied inside the event; they are handed to the scheduler and
        // run on a later tick.
        var managed = new ManagedGameMode(world -> world.getGenerator() instanceof MakerChunkGenerator, managers,
                change -> this.getServer().getScheduler().runTask(this, change), this.getLogger());
        this.getServer().getPluginManager().registerEvents(managed, this);
        // The loaded worlds get their game mode on the next tick.
        this.getServer().getScheduler().runTask(this, () -> this.getServer().getWorlds().forEach(managed::apply));
        // This may leave worlds null and set worldsBroken; the host below passes both on as they
        // are.
        this.worlds(managers);

        // The tools reach the server and the commands through this host.
        MakerTools.Host host = new MakerTools.Host() {
            @Override
            public ManagedWorlds worlds() {
                // The field is read at each call, so the tools see whatever worlds() left in it,
                // including null when the record was unreadable.
                return worlds;
            }

            @Override
            public String broken() {
                return worldsBroken;
            }

            @Override
            public World world(String name) {
                return getServer().getWorld(name);
            }

            @Override
            public List<World> loaded() {
                return getServer().getWorlds();
            }

            @Override
            public Optional<MakerWorld> authored(World world) {
                return commands.authored(world);
            }

            @Override
            public KitStore kits() {
                return commands.kits();
            }

            @Override
            public boolean building(World world) {
                return commands.isBuilding(world);
            }

            @Override
            public MakerCommands.Saved saved(World world, MakerWorld authored) {
                return commands.saved(world, authored);
            }

            @Override
            public void layOut(CommandSender sender, World world, MakerWorld authored) {
                commands.layOut(sender, world, authored);
            }

            @Override
            public List<Vec3i> destinations(World world, MakerWorld authored, List<Vec3i> origins, boolean canvas) {
                return commands.destinations(world, authored, origins, canvas);
            }

            @Override
            public void moveAll(CommandSender sender, World world, MakerWorld authored, List<Vec3i> origins, List<Vec3i> destinations, boolean to) {
                commands.moveAll(sender, world, authored, origins, destinations, to);
            }

            @Override
            public String setBiomes(World world, List<MakerCommands.BiomeGiven> given) {
                return commands.setBiomes(world, given);
            }

            @Override
            public Renderer.ColorSource colors(World world, int minX, int minZ, int side) {
                // The colours come from a snapshot of the world from block minX, minZ across side
                // blocks, not from MakerCommands.
                return WorldColors.snapshot(world, minX, minZ, side);
            }

            @Override
            public String settings(World world, MakerWorld authored, Map<Vec3i, TileSettings> given) {
                return commands.settings(world, authored, given);
            }

            @Override
            public List<TemplateScanner.TurnSides> turns(World world, MakerWorld authored, Vec3i origin, Turns asIf) {
                return commands.turns(world, authored, origin, asIf);
            }

            @Override
            public List<MakerCommands.TemplateInfo> templates(World world, MakerWorld authored) {
                return commands.templates(world, authored);
            }

            @Override
            public MakerCommands.Sought sought(World world, MakerWorld authored, String id, Vec3i position) {
                return commands.sought(world, authored, id, position);
            }

            @Override
            public String readingProblem(World world) {
                return commands.readingProblem(world);
            }

            @Override
            public int[] workbenchLoaded(World world) {
                return commands.workbenchLoaded(world);
            }

            @Override
            public CompletionStage<List<MakerCommands.TemplateInfo>> templatesOverTicks(World world, MakerWorld authored) {
                return commands.templatesOverTicks(world, authored);
            }

            @Override
            public StateRotator rotator() {
                return commands.rotator();
            }

            @Override
            public CommandSender listener(Consumer<Component> onMessage) {
                return getServer().createCommandSender(onMessage);
            }

            @Override
            public void command(CommandSender sender, List<String> arguments) {
                // Runs a /km command for the tools. It passes the km handle found at enable time,
                // which is null when the command wasn't declared.
                commands.onCommand(sender, km, "km", arguments.toArray(String[]::new));
            }

            @Override
            public void whenBuilt(World world, Runnable then) {
                commands.whenBuilt(world, then);
            }

            @Override
            public KitStore published() {
                return commands.published();
            }

            @Override
            public Path tilesetFolder(String tileset) {
                return commands.tilesetFolder(tileset);
            }

            @Override
            public SurvivalCommands.Checked survival(World world, MakerWorld authored) {
                return commands.survival(world, authored);
            }

            @Override
            public Kit tileSet(World world, MakerWorld authored) {
                return commands.tileSet(world, authored);
            }

            @Override
            public MakerCommands.Published publishedAs(String id) {
                return commands.publishedAs(id);
            }

            @Override
            public Long seedOf(String worldName) {
                var world = getServer().getWorld(worldName);
                // The result is a boxed Long so that an unloaded or unknown world can be reported
                // as null.
                return world == null ? null : world.getSeed();
            }

            @Override
            public Map<String, Object> worldCells(String worldName, int minX, int minZ, int side) {
                // The Kowloon plugin's cellsOf(String, int, int, int) is called by reflection, so
                // there is no compile-time link to it. A missing or disabled plugin, a missing
                // method or any failure inside the call all come back as null.
                var kowloon = getServer().getPluginManager().getPlugin("Kowloon");
                if (kowloon == null || !kowloon.isEnabled()) return null;
                try {
                    return (Map<String, Object>) kowloon.getClass().getMethod("cellsOf",
                        String.class, int.class, int.class, int.class).invoke(kowloon, worldName, minX, minZ, side);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    return null;
                }
            }

            @Override
            public int generatedIn(String worldName, int minX, int minZ, int maxX, int maxZ) {
                var world = getServer().getWorld(worldName);
                // An unloaded world counts as zero generated chunks.
                if (world == null) return 0;
                var generated = 0;
                // floorDiv turns block coordinates into chunk coordinates, rounding toward
                // negative infinity. For example, minX -1 and maxX 16 give chunks -1 through 1,
                // three columns. Each chunk in the rectangle is counted once if the world reports
                // it generated.
                for (int cx = Math.floorDiv(minX, 16); cx <= Math.floorDiv(maxX, 16); cx++) {
                    for (int cz = Math.floorDiv(minZ, 16); cz <= Math.floorDiv(maxZ, 16); cz++) {
                        if (world.isChunkGenerated(cx, cz)) generated++;
                    }
                }
                return generated;
            }

            @Override
            public MakerCommands.PreviewReport preview(World world) {
                return commands.previewReport(world);
            }

            @Override
            public Integer seaLevel(World world) {
                return commands.seaLevel(world);
            }

            @Override
            public BlockSink sink(World world) {
                // Block writes go straight into the world through the commands' block adapter.
                return PaperSinks.world(world, commands.blocks());
            }

            @Override
            public Vec3i blank(World world, MakerWorld authored) {
                return commands.blankOnWorkbench(world, authored);
            }

            @Override
            public BlockData blockData(String state) {
                return commands.blocks().data(state);
            }

            @Override
            public void changed(World world, Vec3i min, Vec3i max) {
                commands.refreshGuides(world, min, max);
            }
        };

        // The world commands and MakerCommands refer to each other, so the world commands are
        // built from the host first and then handed back to the commands.
        MakerWorldCommands worldCommands = new MakerWorldCommands(host);
        commands.worldCommands(worldCommands);
        List<ToolKit.Tool> tools = new ArrayList<>(MakerTools.tools(host, worldCommands));
        tools.addAll(MakerTools.kitTools(host));
        // The tool list joins the world tools and the kit tools. MakerChanges::listen is handed to
        // the tool source alongside them.
        this.toolSource = ToolKit.source(tools, MakerChanges::listen);
        this.getServer().getPluginManager().registerEvents(new BlockChangeListener(), this);
        // Everything MakerChanges has queued, once a second.
        this.getServer().getScheduler().runTaskTimer(this, MakerChanges::flush, 20L, 20L);
        // Like the game mode, switches to creative are deferred to the scheduler instead of being
        // made inside the event.
        Bukkit.getPluginManager().registerEvents(new CreativeWhileAuthoring(
                world -> world.getGenerator() instanceof MakerChunkGenerator, change -> this.getServer().getScheduler().runTask(this, change)), this);
        Bukkit.getPluginManager().registerEvents(new LiquidListener(commands), this);

        // Guide outlines draw each authored world's grid.
        this.outlines = new GuideOutlines(GuideOutlines.Visibility.of(this));
        // The view draws a grid only for worlds MakerWorld recognises. The outlines it draws into
        // are the ones onDisable removes.
        var guides = new GuideView(GuideView.Sender.PAPER, world -> MakerWorld.of(world).map(MakerWorld::grid), this.outlines);
        Bukkit.getPluginManager().registerEvents(new GuideListener(guides, this), this);
        // The guides are given to the commands last, after everything they draw with exists.
        commands.guides(guides);
    }

    /** The tool source, or null before the plugin is enabled. */
    public Object toolSource() {
        // Typed as Object, so a caller must cast it to use it.
        return this.toolSource;
    }

    /** The KowloonMaker tools as definitions; needs no running server. */
    public static List<Map<String, Object>> toolDefinitions() {
        // Static and independent of onEnable, so it can be called without a running server.
        return MakerTools.definitions();
    }

    /**
     * Sets up KowloonMaker's managed worlds and loads the recorded ones once the server has loaded.
     */
    private void worlds(WorldManagers managers) {
        try {
            // A world maps to a MakerWorld only when its generator is a MakerChunkGenerator; any
            // other world gives an empty result.
            this.worlds = new ManagedWorlds(this.getName(), new MakerWorldHost(this.getServer(), world -> {
                ChunkGenerator generator = world.getGenerator();
                return generator instanceof MakerChunkGenerator made ? Optional.of(made.world()) : Optional.empty();
            }), new WorldRecords(this.getDataFolder().toPath().resolve("worlds.yml")), managers, this.getLogger());
        } catch (IllegalStateException e) {
            this.worldsBroken = "KowloonMaker's record of worlds can't be read, so /km open, close, delete and worlds are off until "
                    + "it's fixed: " + e.getMessage();
            this.getLogger().severe(this.worldsBroken);
            return;
        }
        this.getServer().getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onServerLoad(ServerLoadEvent event) {
                // ServerLoadEvent fires when the server finishes loading, at startup or on reload,
                // and each time the recorded worlds are loaded.
                KowloonMakerPlugin.this.worlds.loadRecorded();
            }
        }, this);
    }

    @Override
    public void onDisable() {
        // outlines is null if onEnable stopped before creating them.
        if (this.outlines != null) this.outlines.removeAll();
        // Changes still queued in MakerChanges are dropped rather than flushed.
        MakerChanges.clear();
    }

    /**
     * The default world generator, used when the server creates a world backed by a tile set.
     *
     * @param worldName the world's name, used in log messages
     * @param id the tile set to write the world from
     */
    @Override
    public ChunkGenerator getDefaultWorldGenerator(String worldName, String id) {
        // A problem with the id is logged, and the result is empty. The generator is still built,
        // just without a tileset.
        var makerWorld = MakerWorld.parse(id, problem -> this.getLogger().severe("World '" + worldName + "': " + problem + ". It has no tileset, so /km won't work in it."));
        var biomes = KitBiomes.NONE;

        // The kit's biomes are read before anything generates; without them the world is plains.
        if (makerWorld.isPresent()) try {
            // A fresh store on the plugin's data folder reads the biomes of the parsed tileset.
            // Any runtime failure falls back to KitBiomes.NONE and only logs a warning.
            biomes = new KitStore(this.getDataFolder().toPath(), this.getServer().getUnsafe().getDataVersion(), this.getLogger())
                    .biomes(makerWorld.get().tileset());
        } catch (RuntimeException e) {
            this.getLogger().warning("World '" + worldName + "': the biomes of the kit '" + makerWorld.get().tileset() + "' couldn't be read, "
                    + "so the world is plains. " + e.getMessage());
        }
        // PaperBiomes::find is passed as the generator's biome lookup.
        return new MakerChunkGenerator(makerWorld, biomes, PaperBiomes::find, this.getLogger());
    }
}
