/*
 * Manages the HTTP listener's lifecycle. start reads the config and the bearer token from the
 * plugin folder and stays off unless the config enables serving. Otherwise it starts an
 * HttpListener at /mcp on the configured port, carrying the given endpoint, and stop shuts that
 * listener down. Every failure in start is logged and becomes a null return, so the plugin stays
 * loaded without serving.
 */
package com.ixvitia.minecraft.kowloon_mcp;

import com.ixvitia.minecraft.kowloon_core.http.HttpListener;
import com.ixvitia.minecraft.kowloon_core.http.Token;

import java.io.IOException;
import java.net.BindException;
import java.nio.file.Path;
import java.util.logging.Logger;

/**
 * KowloonMCP's service: a listener gated by a bearer token, and off until it's turned on.
 * The protocol it carries is none of its own.
 */
final class McpService {

    static final String PATH = "/mcp";

    private final Path folder;
    private final Logger logger;

    /**
     * Set only by a successful start and cleared by stop, so calling stop when nothing is
     * listening, or calling it twice, does nothing.
     */
    private HttpListener listener;

    McpService(Path folder, Logger logger) {
        this.folder = folder;
        this.logger = logger;
    }

    /**
     * Starts the listener, or stays off and says why. Off is the default and is not an error: it
     * is logged with where the switch is.
     */
    HttpListener start(HttpListener.Endpoint endpoint) {
        McpConfig config;
        Token token;
        // The token is loaded before the switch is read, so an unreadable config or token file is
        // reported even while serving is off.
        try {
            config = McpConfig.load(folder);
            token = Token.load(folder);
        } catch (IOException e) {
            logger.severe("KowloonMCP isn't serving: " + e.getMessage());
            return null;
        }
        if (!config.enabled()) {
            logger.info("KowloonMCP is installed and turned off, so nothing is being served. "
                    + "To turn it on, set 'enabled: true' in " + folder.resolve(McpConfig.FILE)
                    + " and restart the server.");
            return null;
        }
        // BindException is a subclass of IOException, so it has to be caught first to get its own
        // message, which names the port and the config file.
        try {
            listener = HttpListener.start("KowloonMCP", PATH, config.port(), token, endpoint, logger);
        } catch (BindException e) {
            logger.severe("KowloonMCP isn't serving: it couldn't listen on port " + config.port()
                    + " of this machine (" + e.getMessage() + "). Another program may have it; "
                    + "choose another 'port' in " + folder.resolve(McpConfig.FILE) + ".");
            return null;
        } catch (IOException | LinkageError e) {
            logger.severe("KowloonMCP isn't serving: " + e + ". It needs a Java runtime with the "
                    + "jdk.httpserver module.");
            return null;
        }
        logger.info("KowloonMCP is serving the Model Context Protocol at " + listener.url()
                + ", to this machine only. A request must carry the token in "
                + folder.resolve("token") + " as a bearer credential.");
        return listener;
    }

    void stop() {
        if (listener != null) listener.stop();
        listener = null;
    }
}
