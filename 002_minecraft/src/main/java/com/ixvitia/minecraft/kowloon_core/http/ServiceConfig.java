/*
 * Loads an embedded server's on/off switch and port from a YAML file, first writing the supplied
 * text as that file when there is none. Parsing uses a SafeConstructor, and a document that isn't
 * a map is read as having no keys. Bad YAML, or a wrong kind for either key, is raised as an
 * IOException naming the file.
 */
package com.ixvitia.minecraft.kowloon_core.http;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * What an embedded tool server needs from its {@code config.yml}: whether it is enabled, and its
 * port. The rest of the file belongs to the embedding mod and is left untouched; the two keys are
 * checked for kind here. A missing file is first written from the mod's own text.
 */
public record ServiceConfig(boolean enabled, int port) {

    public static final String FILE = "config.yml";

    /**
     * Reads {@code config.yml} from {@code folder}, writing {@code first} as the file when there is
     * none. A missing port is {@code defaultPort}.
     */
    public static ServiceConfig load(Path folder, String first, int defaultPort) throws IOException {
        var file = folder.resolve(FILE);
        // An existing file is never rewritten, so the user's edits stay.
        if (!Files.exists(file)) {
            Files.createDirectories(folder);
            Files.writeString(file, first);
        }
        Object parsed;
        try {
            parsed = new Yaml(new SafeConstructor(new LoaderOptions())).load(Files.readString(file));
        } catch (YAMLException e) {
            throw new IOException(file + " isn't valid YAML: " + e.getMessage(), e);
        }
        // An empty document parses to null and so gives enabled false and the default port.
        var config = parsed instanceof Map<?, ?> map ? map : Map.of();
        var enabled = config.get("enabled");
        // containsKey is used rather than a null check, so a bare "port:" yields null and is
        // rejected instead of defaulted.
        var port = config.containsKey("port") ? config.get("port") : defaultPort;
        if (enabled != null && !(enabled instanceof Boolean)) {
            throw new IOException(file + ": 'enabled' must be true or false, not " + enabled);
        }
        // Only an Integer is accepted: a quoted "25565" or 25565.0 fails. The range is that of TCP
        // ports.
        if (!(port instanceof Integer number) || number < 1 || number > 65_535) {
            throw new IOException(file + ": 'port' must be a number from 1 to 65535, not " + port);
        }
        // An absent enabled key means off.
        return new ServiceConfig(Boolean.TRUE.equals(enabled), number);
    }
}
