/* Stand-in for the Paper server API: a plugin's main class. The stand-in server calls init before onLoad. */
package org.bukkit.plugin.java;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginMeta;

import java.io.File;
import java.util.logging.Logger;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private Logger logger;
    private boolean enabled;

    public final void init(Server server, PluginMeta meta, File dataFolder) {
        this.server = server;
        this.meta = meta;
        this.dataFolder = dataFolder;
        // Messages go through standin.Log to standard output and logs/latest.log rather than
        // through Paper's plugin logger.
        this.logger = standin.Log.of(meta.getName());
    }

    public void onLoad() { }
    public void onEnable() { }
    public void onDisable() { }

    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    @Override public String getName() { return meta.getName(); }
    @Override public boolean isEnabled() { return enabled; }
    @Override public Server getServer() { return server; }
    @Override public File getDataFolder() { return dataFolder; }
    @Override public Logger getLogger() { return logger; }
    @Override public PluginMeta getPluginMeta() { return meta; }
    @Override public ChunkGenerator getDefaultWorldGenerator(String worldName, String id) { return null; }
    public PluginCommand getCommand(String name) { return server.getPluginCommand(name, this); }
    @Override public String toString() { return getName() + " v" + meta.getVersion(); }
}
