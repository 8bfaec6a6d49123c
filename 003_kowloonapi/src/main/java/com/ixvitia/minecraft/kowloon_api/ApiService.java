/*
 * Loads the config and token from the plugin's folder and, when the config turns serving on,
 * starts one HTTP listener on the configured port with the given routes. When it doesn't serve, it
 * logs why. start returns the listener, or null, and keeps it so stop can end it and forget it.
 */
package com.ixvitia.minecraft.kowloon_api;

import com.ixvitia.minecraft.kowloon_core.http.HttpListener;
import com.ixvitia.minecraft.kowloon_core.http.Token;

import java.io.IOException;
import java.net.BindException;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Logger;

/// The listening side of KowloonAPI: reads its config and token, and starts and stops the listener.
final class ApiService {

    /// The plugin's folder, holding the config and the token.
    private final Path folder;

    private final Logger logger;

    /**
     * Null until a start succeeds, and null again after stop.
     */
    private HttpListener listener;

    /// @param folder The plugin's folder.
    /// @param logger Where to log.
    ApiService(final Path folder, final Logger logger) {
        this.folder = folder;
        this.logger = logger;
    }

    /// Starts listening, without the web app.
    ///
    /// @param routes The routes to serve.
    /// @return The listener, or null if nothing is served.
    HttpListener start(final List<HttpListener.Route> routes) {
        // Differs from start(routes, true) only in the log line, which then doesn't mention a web
        // app.
        return start(routes, false);
    }

    /// Starts listening, if the config turns it on.
    ///
    /// @param routes The routes to serve.
    /// @param app    Whether the web app is among them.
    /// @return The listener, or null if nothing is served.
    HttpListener start(final List<HttpListener.Route> routes, final boolean app) {
        final ApiConfig config;
        final Token token;
        // Both files are read even when serving is off. An IOException from either makes start
        // return null, and a failure reading the config means the token isn't read at all.
        try {
            config = ApiConfig.load(folder);
            token = Token.load(folder);
        } catch (IOException oops) {
            logger.severe("KowloonAPI isn't serving: " + oops.getMessage());
            return null;
        }
        if (!config.enabled()) {
            logger.info("KowloonAPI is installed and turned off, so nothing is being served."
                    + " To turn it on, set 'enabled: true' in "
                    + folder.resolve(ApiConfig.FILE)
                    + " and restart the server.");
            return null;
        }

        // BindException is a kind of IOException, so it is caught first to give advice about the
        // port. Any other IOException, or a LinkageError such as a class absent from the runtime,
        // takes the second branch.
        try {
            listener = HttpListener.start("KowloonAPI", config.port(), token, routes, logger);
        } catch (BindException oops) {
            logger.severe("KowloonAPI isn't serving: it couldn't listen on port "
                    + config.port()
                    + " of this machine ("
                    + oops.getMessage()
                    + "). Another program may have it; choose another 'port' in "
                    + folder.resolve(ApiConfig.FILE)
                    + ".");
            return null;
        } catch (IOException | LinkageError oops) {
            logger.severe("KowloonAPI isn't serving: "
                    + oops
                    + ". It needs a Java runtime with the jdk.httpserver module.");
            return null;
        }

        // listener.url(BASE) gives the address of /api/v1 on the listener's port. The web app's
        // address is added only when app is true.
        logger.info("KowloonAPI is serving its API at "
                + listener.url(BASE)
                + ", to this machine only."
                + " A request must carry the token in "
                + folder.resolve("token")
                + " as a bearer credential."
                + (app ? " Its web app is at " + listener.url("/") + ", and asks for the token." : ""));
        return listener;
    }

    /// Stops listening, if it is.
    void stop() {
        // Calling this twice, or without a started listener, does nothing further.
        if (listener != null) listener.stop();
        listener = null;
    }

    /// The path the API is served under.
    static final String BASE = "/api/v1";

}
