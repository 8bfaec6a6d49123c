/*
 * Loads the service's on/off switch and port from a YAML file in the plugin folder, passing the
 * starter text and the default port to ServiceConfig, which does the reading.
 */
package com.ixvitia.minecraft.kowloon_mcp;

import com.ixvitia.minecraft.kowloon_core.http.ServiceConfig;

import java.io.IOException;
import java.nio.file.Path;

/** {@code config.yml} in KowloonMCP's folder: whether it serves at all, and on what port. */
record McpConfig(boolean enabled, int port) {

    static final int DEFAULT_PORT = 25580;
    static final String FILE = "config.yml";

    /**
     * Starter text for the config, with the default port filled in by formatted; serving is
     * switched off in it.
     */
    private static final String FIRST = """
            # KowloonMCP serves the Model Context Protocol, so that an AI assistant has tools for
            # Kowloon's worlds, kits and maker. See https://docs.example/kowloon/
            #
            # It listens on this machine only (127.0.0.1), and answers only requests that carry the
            # token in the file 'token' beside this one. Whoever holds that token can change and
            # delete worlds, so treat it as a password.

            # Nothing is served until this is true. Restart the server after changing it.
            enabled: false

            # The port to listen on.
            port: %d
            """.formatted(DEFAULT_PORT);

    /** Reads the config in {@code folder}; an unreadable file throws. */
    static McpConfig load(Path folder) throws IOException {
        ServiceConfig read = ServiceConfig.load(folder, FIRST, DEFAULT_PORT);
        // Only the two fields this plugin uses are copied out of ServiceConfig's result into the
        // record.
        return new McpConfig(read.enabled(), read.port());
    }
}
