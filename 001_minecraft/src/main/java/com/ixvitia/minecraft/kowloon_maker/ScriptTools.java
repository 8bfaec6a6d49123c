/*
 * Builds four agent-facing tools that list, read, write and remove Lua scripts kept as .lua files
 * in a tileset's scripts folder. Each tool first calls open to find the tileset's maker world and
 * folder, and returns that Open's refusal when it fails. A name is checked with
 * TileSettings.scriptProblem before any file is touched, and compile problems come from
 * KitScripts.compile run on that one script alone. Writing and removing end by calling listed, so
 * the reply carries the folder's whole state after what was done. A 262144-byte (256 KB) cap
 * applies both when listing and when writing.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.kit.KitStore;
import com.ixvitia.minecraft.kowloon_core.model.TileSettings;
import com.ixvitia.minecraft.kowloon_core.script.KitScripts;
import com.ixvitia.minecraft.kowloon_core.tools.ToolKit;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.bukkit.World;

/// The tools for a tileset's scripts: listing them with whether each compiles
/// and which templates name it, reading one, writing one and removing one.
/// A script lives in the scripts folder of its tileset's folder.
final class ScriptTools {
    /// Everything an agent writing a script needs: what it may call, what it
    /// may hold, and what will end it.
    static final String WRITING = "A script is Lua 5.2, in a sandbox. It defines any of these functions, each called for one placed tile: occupied() when the tile goes from no players to some; enter(player) for each player who comes to be in it; leave(player) for each who stops being in it, by when they're out of reach; emptied() when the last has gone. tile.every(ticks, fn), called once outside any function, has fn called every so many ticks (at least 10) while the tile is occupied. Variables outside functions are the tile's own, kept until its chunk unloads with nobody in it; two tiles of one template share none. It's given tile and nothing else of the world: tile.size; tile.get(pos) and tile.set(pos, block), which is false outside the tile and for a block that holds data; tile.players(); tile.say(text); tile.announce(text), a line of chat to everyone on the server, which is false past 6 a minute for the whole world; tile.sound(name, [volume], [pitch], [pos]); tile.spawn(mob, pos), false at 16 of its mobs alive or where the mob doesn't fit, and allowed outside the tile within 8 blocks of a player who's in it; tile.mobs(), those alive wherever they are. A player has name, pos(), facing(), say(text), title(title, [subtitle]), sound(name, [volume], [pitch], [from]) which that player alone hears and may come from up to 16 blocks away from them, effect(name, seconds, [level]) and damage(amount), all of which do nothing once the player has left the tile. A pos is {x, y, z} counted from the tile's lowest corner as its template was built: it turns with the tile, and so does a block state, so a script is written once for every rotation. Of Lua it has math, table and string without patterns (len, sub, upper, lower, byte, char, reverse, rep, format, and a find for plain text); there's no os, io, require, load or print. One call may run 100,000 instructions, use 8 MB and set 4,096 blocks, and is ended past that with the script going on being called.";

    /**
     * Holds only static members and is never instantiated.
     */
    private ScriptTools() {
    }

    /**
     * Result of open: on success world and folder are set and refusal and reason are null; on
     * failure refusal and reason are set and world and folder are null. Callers test refusal to
     * tell which.
     */
    private record Open(String tileset, World world, Path folder, String refusal, String reason) {
        Map<String, Object> refused() {
            return ToolKit.refused(reason, refusal);
        }
    }

    /// The tileset and its maker world, opened; or the way it failed.
    private static Open open(MakerTools.Host host, Map<String, Object> given) {
        var tileset = ToolKit.text(given, "tileset");
        // With no worlds available, the host's broken message becomes the refusal with the fixed
        // reason 'refused', and no world lookup is tried.
        if (host.worlds() == null) return new Open(tileset, null, null, host.broken(), "refused");
        // A null world means the tileset's maker world isn't open; both the refusal and its reason
        // then come from MakerTools.
        var world = MakerTools.authoring(host, tileset);
        if (world == null) {
            return new Open(tileset, null, null, MakerTools.notOpen(tileset), MakerTools.whyNotOpen(host, tileset));
        }
        // The scripts folder is resolved but not created here; only the write tool creates it.
        return new Open(tileset, world, host.tilesetFolder(tileset).resolve("scripts"), null, null);
    }

    private static Path file(Open open, String script) {
        // The name is used as given. Read, write and remove check it with scriptProblem first, and
        // listing only passes names that files has already filtered the same way.
        return open.folder.resolve(script + ".lua");
    }

    /// The first way {@code text} doesn't compile, with its line if it has
    /// one; or null if it compiles.
    private static String problem(String script, String text) {
        return KitScripts.compile(Map.of(script, text)).problems().stream().findFirst()
                .map(p -> (p.line() > 0 ? "line " + p.line() + ": " : "") + p.message()).orElse(null);
    }

    /// The names of the folder's .lua files that are valid script names,
    /// sorted; none if the folder can't be listed.
    private static List<String> files(Open open) {
        // A scripts folder that doesn't exist yet, as before the first write, yields an empty list
        // rather than an error.
        if (!Files.isDirectory(open.folder)) return List.of();
        try (Stream<Path> paths = Files.list(open.folder)) {
            // Keeps regular files ending in .lua, strips the suffix and drops names scriptProblem
            // rejects, so 'door.lua' gives 'door' and a file no other tool could address isn't
            // listed.
            return paths.filter(Files::isRegularFile).map(p -> p.getFileName().toString())
                    .filter(n -> n.endsWith(".lua")).map(n -> n.substring(0, n.length() - ".lua".length()))
                    .filter(n -> TileSettings.scriptProblem(n) == null).sorted().toList();
        } catch (IOException e) {
            // A folder that can't be listed is treated like an empty one.
            return List.of();
        }
    }

    /**
     * The sentence added to 'no such script' refusals, so the caller learns the names that do
     * exist.
     */
    private static String named(Open open) {
        var scripts = files(open);
        return scripts.isEmpty() ? "It has no scripts yet." : "Its scripts are: " + String.join(", ", scripts) + ".";
    }

    /// The tileset's scripts and the templates that name them, after
    /// {@code said}.
    private static Map<String, Object> listed(MakerTools.Host host, Open open, String said) {
        // Each script name to the templates that name it.
        var naming = new TreeMap<String, TreeSet<String>>();
        // When the host has nothing authored for the world, naming stays empty and every script
        // reads as named by no template.
        host.authored(open.world).ifPresent(authored -> {
            for (var template : host.templates(open.world, authored)) {
                // Templates with no script are skipped. The TreeMap and TreeSet keep script and
                // template names sorted in both the text and the result.
                if (template.settings().script() != null) {
                    naming.computeIfAbsent(template.settings().script(), k -> new TreeSet<>())
                            .add(template.settings().name());
                }
            }
        });
        var listed = new ArrayList<Map<String, Object>>();
        var text = new StringBuilder(said);
        var files = files(open);
        for (var script : files) {
            long bytes;
            String problem;
            try {
                // A file over 262144 bytes is reported as a problem without being read or
                // compiled, the same cap the write tool applies.
                bytes = Files.size(file(open, script));
                problem = bytes > KitStore.MAX_SCRIPT_BYTES ? "it's larger than 256 KB, so it isn't read"
                        : problem(script, Files.readString(file(open, script)));
            } catch (IOException e) {
                // A failure at either step reports 0 bytes and the exception's message as the
                // problem, so compiles comes out false.
                bytes = 0;
                problem = "it couldn't be read: " + e.getMessage();
            }
            // The sorted template set becomes an unmodifiable list.
            var templates = naming.containsKey(script) ? List.copyOf(naming.get(script)) : List.<String>of();
            listed.add(ToolKit.map("name", script, "bytes", bytes, "compiles", problem == null,
                    "problem", problem, "templates", templates));
            // A newline goes between entries but never before the first, so an empty said leaves
            // no leading blank line.
            text.append(text.isEmpty() ? "" : "\n").append(script).append(": ")
                    .append(problem == null ? "compiles" : "doesn't compile (" + problem + ")").append("; ")
                    .append(templates.isEmpty() ? "no template names it" : "named by " + String.join(", ", templates));
        }
        // Scripts that templates name but that have no file. Iterating the TreeMap gives sorted
        // order, and the LinkedHashMap keeps it.
        var missing = new LinkedHashMap<String, Object>();
        naming.forEach((script, templates) -> {
            if (files.contains(script)) return;
            missing.put(script, List.copyOf(templates));
            text.append(text.isEmpty() ? "" : "\n").append(script).append(": not written yet; named by ")
                    .append(String.join(", ", templates));
        });
        // Reached only when said was empty, the folder held no scripts and no template names one.
        if (text.isEmpty()) text.append("The tileset '").append(open.tileset).append("' has no scripts, ")
                .append("and no template names one.");
        // missing is null rather than an empty map when every named script has a file.
        return ToolKit.done(text.toString(), ToolKit.map("tileset", open.tileset, "scripts", listed,
                "missing", missing.isEmpty() ? null : missing));
    }

    /**
     * Builds the four tools around one host; the tileset and name parameter descriptions are each
     * built once and shared by the tools that take them.
     */
    static List<ToolKit.Tool> tools(MakerTools.Host host) {
        var tileset = ToolKit.string("tileset", "The tileset's name. Its maker world must be loaded: maker_open loads it.");
        var name = ToolKit.string("name",
                "The script's name: 1 to 64 letters, digits, '_' or '-'. Its file is scripts/<name>.lua in the tileset's folder.");

        var tools = new ArrayList<ToolKit.Tool>();

        // ── The scripts ──────────────────────────────────────────────────────────

        tools.add(ToolKit.tool("maker_scripts",
                "A tileset's scripts: each Lua file in its scripts folder, with its size, whether it compiles, and the templates that name it; and the scripts templates name that have no file yet. A template names its script with maker_set; its tiles' events then run it.",
                List.of(tileset), arguments -> {
                    var open = open(host, arguments);
                    // Listing passes an empty lead, so its text starts with the first script.
                    return open.refusal != null ? open.refused() : listed(host, open, "");
                }));

        tools.add(ToolKit.tool("maker_script_read",
                "The text of one of a tileset's scripts, and why it doesn't compile if it doesn't. maker_scripts lists the scripts a tileset has.",
                List.of(tileset, name), arguments -> {
                    var open = open(host, arguments);
                    if (open.refusal != null) return open.refused();
                    var script = ToolKit.text(arguments, "name");
                    // An invalid name is refused before any path is built from it.
                    if (TileSettings.scriptProblem(script) != null) return ToolKit.refused(TileSettings.scriptProblem(script));
                    var path = file(open, script);
                    // A missing file, or a directory of that name, is refused along with the names
                    // that do exist.
                    if (!Files.isRegularFile(path)) {
                        return ToolKit.refused("The tileset '" + open.tileset + "' has no script '" + script + "'. "
                                + named(open));
                    }
                    try {
                        // Reading applies no size cap; the whole text is returned with its first
                        // compile problem, or null if it compiles.
                        var text = Files.readString(path);
                        return ToolKit.done(text, ToolKit.map("tileset", open.tileset, "name", script,
                                "text", text, "problem", problem(script, text)));
                    } catch (IOException e) {
                        return ToolKit.refused("The script '" + script + "' couldn't be read: " + e.getMessage());
                    }
                }));

        tools.add(ToolKit.tool("maker_script_write",
                "Writes one of a tileset's scripts, new or in place of the one of that name, and says whether it compiles; one that doesn't is still written. Name it for a template with maker_set. " + WRITING,
                List.of(tileset, name, ToolKit.string("text", "The whole script, in Lua. At most 256 KB.")),
                arguments -> {
                    var open = open(host, arguments);
                    if (open.refusal != null) return open.refused();
                    var script = ToolKit.text(arguments, "name");
                    var text = ToolKit.text(arguments, "text");
                    // Checks go name, then presence of text, then size, and nothing is written
                    // unless all three pass.
                    if (TileSettings.scriptProblem(script) != null) {
                        return ToolKit.refused(TileSettings.scriptProblem(script) + " Nothing was written.");
                    }
                    if (text == null) return ToolKit.refused("A script needs its text. Nothing was written.");
                    // The cap counts UTF-8 bytes, not characters. 300,000 bytes is refused as 292
                    // KB, because 300000 / 1024 rounds down to 292.
                    if (text.getBytes(StandardCharsets.UTF_8).length > KitStore.MAX_SCRIPT_BYTES) {
                        return ToolKit.refused("A script is at most 256 KB, and this is "
                                + text.getBytes(StandardCharsets.UTF_8).length / 1024
                                + " KB. Nothing was written.");
                    }
                    try {
                        // Creates the scripts folder on the first write; a file of the same name
                        // is replaced.
                        Files.createDirectories(open.folder);
                        Files.writeString(file(open, script), text);
                    } catch (IOException e) {
                        return ToolKit.refused("The script '" + script + "' couldn't be written: " + e.getMessage());
                    }
                    // Compiles only after writing, so a script that doesn't compile is still
                    // saved; its first problem is formatted the same way problem formats it.
                    var problem = KitScripts.compile(Map.of(script, text)).problems().stream().findFirst().orElse(null);
                    return listed(host, open, problem == null
                            ? "Wrote scripts/" + script + ".lua. It compiles."
                            : "Wrote scripts/" + script + ".lua. It doesn't compile: "
                                    + (problem.line() > 0 ? "line " + problem.line() + ": " : "")
                                    + problem.message() + ".");
                }));

        tools.add(ToolKit.tool("maker_script_remove",
                "Removes one of a tileset's scripts. Templates that name it keep the name, and their tiles have no events until it's written again or they're given another with maker_set.",
                List.of(tileset, name), arguments -> {
                    var open = open(host, arguments);
                    if (open.refusal != null) return open.refused();
                    var script = ToolKit.text(arguments, "name");
                    if (TileSettings.scriptProblem(script) != null) return ToolKit.refused(TileSettings.scriptProblem(script));
                    try {
                        // deleteIfExists returning false means there was no such file, which is
                        // refused with the existing names. Templates are never changed here.
                        if (!Files.deleteIfExists(file(open, script))) {
                            return ToolKit.refused("The tileset '" + open.tileset + "' has no script '" + script + "'. "
                                    + named(open));
                        }
                    } catch (IOException e) {
                        return ToolKit.refused("The script '" + script + "' couldn't be removed: " + e.getMessage());
                    }
                    // If a template still names the removed script, the listing that follows shows
                    // it under missing.
                    return listed(host, open, "Removed scripts/" + script + ".lua.");
                }));

        return tools;
    }
}
