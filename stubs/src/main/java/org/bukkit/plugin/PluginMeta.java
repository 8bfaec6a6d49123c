/* Stand-in for the Paper server API: what a plugin's plugin.yml says about it. */
package org.bukkit.plugin;

import java.util.List;

public record PluginMeta(String getName, String getVersion, String getMainClass, List<String> getPluginSoftDependencies) {
    public String getName() { return getName; }
    public String getVersion() { return getVersion; }
}
