/*
 * Sets the plugin up on enable. It builds an empty tool source of its own, wraps it in a
 * PluginTools given the plugin names, a lookup of enabled plugins and a main-thread runner, and
 * builds an ApiHandler over ApiRoutes.all(). It adds the bundled web app's routes when one is
 * present and hands everything to ApiService.start. onDisable stops the listener.
 */
package com.ixvitia.minecraft.kowloon_api;

import com.ixvitia.minecraft.kowloon_core.http.HttpListener;
import com.ixvitia.minecraft.kowloon_core.http.PluginTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

/// KowloonAPI: an HTTP API for reading and changing a tileset's templates and weights, answered by
/// the tools of the Kowloon plugins installed beside it, and serving the bundled web app if there
/// is one.
public class KowloonApiPlugin extends JavaPlugin {

    /// The HTTP listener's service.
    private ApiService service;

    @Override
    public void onEnable() {
        // KowloonAPI offers no tools of its own.
        final var source = new PluginTools.Source() {
            @Override
            public List<Map<String, Object>> tools() {
                return List.of();
            }

            @Override
            public CompletionStage<Map<String, Object>> call(String name, Map<String, Object> arguments) {
                // Since tools() lists nothing, any call completes at once with null.
                return CompletableFuture.completedFuture(null);
            }
        };

        service = new ApiService(getDataFolder().toPath(), getLogger());

        var tools = new PluginTools(
                "KowloonAPI",
                source,
                List.of("Kowloon", "KowloonMaker"),
                name -> {
                    var plugin = getServer().getPluginManager().getPlugin(name);
                    // A plugin that is absent or disabled comes back as null.
                    return plugin != null && plugin.isEnabled() ? plugin : null;
                },
                // Work is run on the server's main thread, waiting up to a minute for it.
                new PluginTools.MainThread() {
                    @Override
                    public <T> T call(Callable<T> work) throws Exception {
                        // Already on the main thread, the work runs directly. Scheduling it and
                        // then waiting would block the very thread that has to run it.
                        if (getServer().isPrimaryThread()) return work.call();
                        // Otherwise the work runs as a sync task. get throws TimeoutException
                        // after sixty seconds, and call passes it on.
                        return getServer()
                                .getScheduler()
                                .callSyncMethod(
                                        KowloonApiPlugin.this,
                                        work
                                )
                                .get(60, TimeUnit.SECONDS);
                    }
                },
                getLogger());

        var routes = new ArrayList<HttpListener.Route>(
                new ApiHandler(tools, ApiRoutes.all(), getPluginMeta().getVersion()).listening()
        );
        // The web app's routes go after the API's.
        var app = WebApp.bundled();
        if (app.present()) routes.add(app.listening());

        service.start(routes, app.present());
    }

    @Override
    public void onDisable() {
        // service is null if onEnable never got as far as creating it.
        if (service != null) service.stop();
    }

}
