/*
 * Connects the plugin's lifecycle to the MCP service. On enable, it builds the service and gathers
 * its own server tools together with the tools of the other plugins named in the list. It then
 * starts the service with a protocol endpoint over all of them. On disable, it stops the service.
 * The name lookup handed to PluginTools returns null for a plugin that is absent or disabled. Work
 * is routed onto the server's main thread through the MainThread hook.
 */
package com.ixvitia.minecraft.kowloon_mcp;

import com.ixvitia.minecraft.kowloon_core.http.PluginTools;

import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The Model Context Protocol server. It presents Kowloon, Kowloon Maker and this plugin's own
 * tools to an assistant and carries a call to whichever presents it. What this plugin owns is the
 * service: a listener gated by a bearer token, and off until it's turned on.
 */
public class KowloonMcpPlugin extends JavaPlugin {

    /**
     * Kept so that onDisable can stop the listener; the null check in onDisable covers the case
     * where onEnable never assigned it.
     */
    private McpService service;

    @Override
    public void onEnable() {
        service = new McpService(getDataFolder().toPath(), getLogger());

        // The log path is resolved from the server's world container, so server_log reads
        // logs/latest.log under it whatever the current directory is.
        var own = ServerTools.source(getServer(),
                getServer().getWorldContainer().toPath().toAbsolutePath().normalize()
                        .resolve("logs").resolve("latest.log"));
        var tools = new PluginTools("KowloonMCP",
                new PluginTools.Source() {
                    @Override
                    public java.util.List<Map<String, Object>> tools() {
                        return own.tools();
                    }

                    @Override
                    public java.util.concurrent.CompletionStage<Map<String, Object>> call(String name, Map<String, Object> arguments) {
                        return own.call(name, arguments);
                    }
                },
                java.util.List.of("Kowloon", "KowloonMaker"),
                name -> {
                    org.bukkit.plugin.Plugin plugin = getServer().getPluginManager().getPlugin(name);
                    return plugin != null && plugin.isEnabled() ? plugin : null;
                },
                new PluginTools.MainThread() {
                    @Override
                    public <T> T call(java.util.concurrent.Callable<T> work) throws Exception {
                        // Work already on the main thread runs directly, because waiting on
                        // callSyncMethod from that thread would block the very thread that has to
                        // run it. Work from other threads waits at most 60 seconds, after which
                        // get throws a TimeoutException.
                        if (getServer().isPrimaryThread()) return work.call();
                        return getServer().getScheduler().callSyncMethod(KowloonMcpPlugin.this, work)
                                .get(60, java.util.concurrent.TimeUnit.SECONDS);
                    }
                },
                getLogger());
        service.start(new McpProtocol("Kowloon", getPluginMeta().getVersion(), tools));
    }

    @Override
    public void onDisable() {
        if (service != null) service.stop();
    }
}
