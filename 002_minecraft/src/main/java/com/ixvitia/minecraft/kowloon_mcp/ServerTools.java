/*
 * Builds the server's own tool source with two tools. server_status reads plugin, world and player
 * state through the Bukkit Server. server_log reads the end of the log file. Each handler returns
 * the map that ToolKit.done or ToolKit.refused builds, which holds a summary text plus structured
 * fields. The bounds on the lines argument are declared in the schema and enforced again inside
 * log.
 */
package com.ixvitia.minecraft.kowloon_mcp;

import com.ixvitia.minecraft.kowloon_core.tools.ToolKit;
import com.ixvitia.minecraft.kowloon_core.tools.ToolSource;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The tools the server itself presents, beside the plugins': its status and the tail of its log.
 */
final class ServerTools {

    /** The plugins shown in {@code server_status}, where installed. */
    static final List<String> PLUGINS = List.of("Kowloon", "KowloonMaker", "KowloonMCP");

    /**
     * Bounds on the lines argument; the same values appear in the schema's minimum and maximum and
     * in the clamp inside log.
     */
    static final int MAX_LINES = 500;
    static final int DEFAULT_LINES = 50;

    /** How much is read from the end of the log at most. */
    private static final int TAIL_BYTES = 4 * 1024 * 1024;

    private ServerTools() {}

    /**
     * The handlers close over server and log, so each call reads the state current at that moment.
     * The lines parameter is wrapped twice by with, to add minimum 1 and maximum MAX_LINES to its
     * schema.
     */
    static ToolSource source(Server server, Path log) {
        return ToolKit.source(List.of(
                ToolKit.tool("server_status",
                        "What's running: the server's version, the Kowloon plugins installed and "
                                + "their versions, the loaded worlds, and the players online with "
                                + "the world and game mode each is in.",
                        List.of(),
                        given -> status(server)),
                ToolKit.tool("server_log",
                        "The last lines of the server's log, oldest first. Use it to see what a "
                                + "command or a player just did, or an error.",
                        List.of(
                                ToolKit.with(ToolKit.with(ToolKit.optional(
                                        ToolKit.integer("lines", "How many lines, at most "
                                                + MAX_LINES + ". " + DEFAULT_LINES + " if not given.")),
                                    "minimum", 1), "maximum", MAX_LINES),
                                ToolKit.optional(ToolKit.string("contains",
                                    "Only lines containing this text, whatever its case."))),
                        given -> log(log, ToolKit.whole(given, "lines"), ToolKit.text(given, "contains")))));
    }

    /**
     * Plugins in PLUGINS that aren't installed are left out, while an installed but disabled
     * plugin is listed with enabled set to false.
     */
    private static Map<String, Object> status(Server server) {
        List<Map<String, Object>> plugins = new ArrayList<>();
        for (String name : PLUGINS) {
            Plugin plugin = server.getPluginManager().getPlugin(name);
            if (plugin != null) plugins.add(ToolKit.map("name", name,
                    "version", plugin.getPluginMeta().getVersion(),
                    "enabled", plugin.isEnabled()));
        }

        // Each loaded world is reported with the number of players in it.
        List<Map<String, Object>> worlds = new ArrayList<>();
        for (World world : server.getWorlds())
            worlds.add(ToolKit.map("name", world.getName(), "players", world.getPlayers().size()));

        List<Map<String, Object>> players = new ArrayList<>();
        for (Player player : server.getOnlinePlayers())
            players.add(ToolKit.map("name", player.getName(),
                    "world", player.getWorld().getName(),
                    "gameMode", player.getGameMode().name().toLowerCase(Locale.ROOT),
                    "operator", player.isOp()));

        // For example, with two worlds and one player P1 in survival, the summary reads the server
        // name and version, then "2 worlds loaded, 1 online: P1 in world (survival)."
        String said = server.getName() + " " + server.getMinecraftVersion()
                + ", " + worlds.size() + " worlds loaded, " + (players.isEmpty()
                        ? "nobody online."
                        : players.size() + " online: " + String.join(", ", players.stream()
                                .map(p -> p.get("name") + " in " + p.get("world")
                                        + " (" + p.get("gameMode") + ")").toList()) + ".");
        return ToolKit.done(said, ToolKit.map(
                "server", server.getName(),
                "minecraft", server.getMinecraftVersion(),
                "plugins", plugins,
                "worlds", worlds,
                "players", players));
    }

    private static Map<String, Object> log(Path log, Long asked, String contains) {
        int lines = asked == null ? DEFAULT_LINES
                : (int) Math.max(1, Math.min(MAX_LINES, asked));
        // A missing log is reported as a refusal rather than thrown.
        if (!Files.isRegularFile(log))
            return ToolKit.refused("There's no log at " + log + ".");

        String tail;
        try (var file = new java.io.RandomAccessFile(log.toFile(), "r")) {
            // Reads at most the last TAIL_BYTES of the file, so a large log costs a bounded read;
            // from is the byte offset where that window starts, and it is 0 for a smaller file.
            long from = Math.max(0, file.length() - TAIL_BYTES);
            // The window is never longer than TAIL_BYTES, so the cast to int can't overflow.
            byte[] bytes = new byte[(int) (file.length() - from)];
            file.seek(from);
            file.readFully(bytes);
            // A window that starts inside a multi-byte character decodes its first bytes as
            // replacement characters. The trim below removes them whenever the window holds a
            // newline; with no newline, indexOf gives -1 and the whole window is kept.
            tail = new String(bytes, StandardCharsets.UTF_8);
            // The tail may begin partway through a line, and a half line is not a line.
            if (from > 0) tail = tail.substring(tail.indexOf('\n') + 1);
        } catch (IOException e) {
            return ToolKit.refused("The log couldn't be read: " + e.getMessage());
        }

        String wanted = contains == null ? null : contains.toLowerCase(Locale.ROOT);
        List<String> found = new ArrayList<>();
        // \R splits on any line break, so CRLF and LF logs give the same lines.
        for (String line : tail.split("\\R")) {
            // Strips ANSI colour escape sequences, so that matching and the returned text see
            // plain characters.
            String plain = line.replaceAll("\u001B\\[[0-9;]*[A-Za-z]", "");
            if (plain.isBlank()) continue;
            // Matching ignores case, because both sides are lowered with the root locale.
            if (wanted != null && !plain.toLowerCase(Locale.ROOT).contains(wanted)) continue;
            found.add(plain);
        }
        // Keeps the last lines matches, oldest first. matched reports how many lines matched
        // across the whole window, before this cut, and List.copyOf detaches the result from the
        // subList view.
        List<String> last = found.subList(Math.max(0, found.size() - lines), found.size());
        return ToolKit.done(last.isEmpty()
                ? "No lines" + (contains == null ? "." : " containing '" + contains + "'.")
                : String.join("\n", last),
                ToolKit.map("lines", List.copyOf(last), "matched", found.size()));
    }
}
