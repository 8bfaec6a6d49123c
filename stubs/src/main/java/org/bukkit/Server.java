/* Stand-in for the Paper server API: the server the stand-in runtime (standin.StandInServer) runs: its worlds,
 * players, plugins, commands, scheduler and main thread. */
package org.bukkit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.inventory.Recipe;
import org.bukkit.loot.LootTable;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.structure.StructureManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Logger;

public class Server {
    private final File container;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final PluginManager plugins = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final StructureManager structures = new StructureManager();
    private final UnsafeValues unsafe = new UnsafeValues();
    private final Logger logger = standin.Log.of("Server");
    private final CommandSender console = createCommandSender(m -> System.out.println("[console] " + PlainTextComponentSerializer.plainText().serialize(m)));
    private volatile Thread mainThread;

    public Server(File container) { this.container = container; }

    public String getName() { return "StandIn"; }
    public String getVersion() { return "stand-in (MC: " + getMinecraftVersion() + ")"; }
    public String getMinecraftVersion() { return "1.21.8"; }
    public File getWorldContainer() { return container; }
    public Logger getLogger() { return logger; }
    public PluginManager getPluginManager() { return plugins; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public StructureManager getStructureManager() { return structures; }
    public UnsafeValues getUnsafe() { return unsafe; }
    public void setMainThread(Thread thread) { mainThread = thread; }
    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    public CommandSender getConsoleSender() { return console; }

    public synchronized List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    public synchronized World getWorld(String name) { return worlds.get(name); }
    public synchronized World getWorld(UUID id) { return worlds.values().stream().filter(w -> w.getUID().equals(id)).findFirst().orElse(null); }

    /** Makes (or returns) the world; a generator id {@code Plugin:id} is asked of that plugin. */
    public World createWorld(WorldCreator creator) {
        synchronized (this) {
            World known = worlds.get(creator.name());
            if (known != null) return known;
        }
        ChunkGenerator generator = creator.generator();
        if (generator == null && creator.generatorId() != null) {
            String[] parts = creator.generatorId().split(":", 2);
            Plugin plugin = plugins.getPlugin(parts[0]);
            if (plugin == null || !plugin.isEnabled())
                throw new IllegalArgumentException("No enabled plugin " + parts[0] + " for generator " + creator.generatorId());
            generator = plugin.getDefaultWorldGenerator(creator.name(), parts.length > 1 ? parts[1] : null);
        }
        World world = new World(creator.name(), creator.seed(), generator, creator.biomeProvider(), container.toPath().resolve(creator.name()).normalize().toFile());
        synchronized (this) { worlds.put(world.getName(), world); }
        world.getWorldFolder().mkdirs();
        // Only a WorldLoadEvent is fired here; Paper fires WorldInitEvent before it.
        plugins.callEvent(new WorldLoadEvent(world));
        return world;
    }

    public boolean unloadWorld(World world, boolean save) {
        // The save flag is ignored and no WorldUnloadEvent is fired, unlike Paper.
        if (!world.getPlayers().isEmpty()) return false;
        synchronized (this) { return worlds.remove(world.getName(), world); }
    }

    public synchronized Collection<Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }
    public synchronized Player getPlayer(UUID id) { return players.get(id); }
    /**
     * Only an exact, case-insensitive name matches; Paper also accepts a name prefix.
     */
    public synchronized Player getPlayer(String name) { return players.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null); }
    public synchronized void addPlayer(Player player) { players.put(player.getUniqueId(), player); }
    public synchronized void removePlayer(Player player) { players.remove(player.getUniqueId()); }

    /** The command a plugin declared; commands are declared by the loader from plugin.yml. */
    public PluginCommand getPluginCommand(String name, Plugin owner) {
        // A command owned by another plugin gives null here, while Paper returns the named command
        // whichever plugin owns it.
        PluginCommand command = commands.get(name);
        return command != null && command.getPlugin() == owner ? command : null;
    }

    public void declareCommand(PluginCommand command) { commands.put(command.getName(), command); }

    /** Runs a command line (without the slash); false when no plugin declared it. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.strip().split("\\s+");
        // Only the lowercased first word is looked up, so aliases and plugin-prefixed labels such
        // as plugin:command don't resolve here, unlike Paper.
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.execute(sender, words[0], java.util.Arrays.copyOfRange(words, 1, words.length));
    }

    /** A sender that hands each message it is sent to {@code feedback}; it may do everything. */
    public CommandSender createCommandSender(Consumer<? super Component> feedback) {
        return new CommandSender() {
            public String getName() { return "Console"; }
            public void sendMessage(String message) { feedback.accept(Component.text(message)); }
            public void sendMessage(Component message) { feedback.accept(message); }
            public boolean isOp() { return true; }
        };
    }

    public BlockData createBlockData(String state) { return standin.BlockDataImpl.parse(state); }
    /**
     * A table is made for any key; Paper returns null when no loot table has that key.
     */
    public LootTable getLootTable(NamespacedKey key) { return new LootTable(key); }
    /**
     * Always empty here; Paper iterates over every registered recipe.
     */
    public Iterator<Recipe> recipeIterator() { return List.<Recipe>of().iterator(); }
}
