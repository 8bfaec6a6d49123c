/* Stand-in for the Paper server API: a loaded plugin. */
package org.bukkit.plugin;

import org.bukkit.Server;

import java.io.File;
import java.util.logging.Logger;

public interface Plugin {
    String getName();
    boolean isEnabled();
    Server getServer();
    File getDataFolder();
    Logger getLogger();
    PluginMeta getPluginMeta();
    org.bukkit.generator.ChunkGenerator getDefaultWorldGenerator(String worldName, String id);
}
