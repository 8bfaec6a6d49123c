/* Stand-in for the Paper server API: the static door to the one Server. */
package org.bukkit;

import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Recipe;
import org.bukkit.loot.LootTable;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.structure.StructureManager;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

public final class Bukkit {
    private static Server server;

    private Bukkit() { }

    public static Server getServer() { return server; }
    /**
     * Replaces any earlier server here, whereas Paper's Bukkit refuses a second setServer with an
     * exception.
     */
    public static void setServer(Server server) { Bukkit.server = server; }
    public static Logger getLogger() { return server.getLogger(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static StructureManager getStructureManager() { return server.getStructureManager(); }
    public static UnsafeValues getUnsafe() { return server.getUnsafe(); }
    public static boolean isPrimaryThread() { return server.isPrimaryThread(); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static World getWorld(UUID id) { return server.getWorld(id); }
    public static World createWorld(WorldCreator creator) { return server.createWorld(creator); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static Player getPlayer(String name) { return server.getPlayer(name); }
    public static BlockData createBlockData(String state) { return server.createBlockData(state); }
    public static LootTable getLootTable(NamespacedKey key) { return server.getLootTable(key); }
    public static Iterator<Recipe> recipeIterator() { return server.recipeIterator(); }
}
