/*
 * Reads the plugin's two settings, whether to serve and on which port, from the config file in the
 * plugin's folder. The text written for a new file sets enabled to false, so a new install serves
 * nothing until the file is edited and the server restarted.
 */
package com.ixvitia.minecraft.kowloon_api;

import com.ixvitia.minecraft.kowloon_core.http.ServiceConfig;

import java.io.IOException;
import java.nio.file.Path;

/// The settings of KowloonAPI, kept in `config.yml` in its folder.
///
/// @param enabled Whether anything is served at all.
/// @param port    The port to listen on, on this machine.
record ApiConfig(boolean enabled, int port) {
    /// The port written into a new config file.
    static final int DEFAULT_PORT = 25582;

    /// The file's name, in the plugin's folder.
    static final String FILE = "config.yml";

    /// The config file as written when there is none yet; `port` is filled with [#DEFAULT_PORT].
    private static final String FIRST = """
            # KowloonAPI serves an HTTP API for reading and changing a tileset's templates and
            # weights. See https://kowloon.example/
            #
            # It listens on this machine only (127.0.0.1), and answers only requests that carry the
            # token in the file 'token' beside this one. Whoever holds that token can change a
            # tileset, so treat it as a password. It isn't KowloonMCP's token.

            # Nothing is served until this is true. Restart the server after changing it.
            enabled: false

            # The port to listen on.
            port: %d
            """.formatted(DEFAULT_PORT);

    /// Reads the config in the given folder.
    ///
    /// @param folder The folder KowloonAPI keeps its files in.
    /// @return The settings read.
    /// @throws IOException If the file can't be read or written.
    static ApiConfig load(Path folder) throws IOException {
        // ServiceConfig.load is given the folder, the text for a new file and DEFAULT_PORT. Only
        // its enabled and port values are copied into this record.
        var read = ServiceConfig.load(folder, FIRST, DEFAULT_PORT);
        return new ApiConfig(read.enabled(), read.port());
    }
}
