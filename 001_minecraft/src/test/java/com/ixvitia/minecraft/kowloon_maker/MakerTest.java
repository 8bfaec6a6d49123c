/*
 * KowloonMaker as the stand-in server runs it, beside KowloonMCP: its tools are joined into one
 * list and called over MCP, a maker world is made with its grid, a template is placed and the kit
 * saved and read back, the biome gallery's dialog changes a biome, and the grid, panel and mark
 * rules the panels and commands rest on.
 */
package com.ixvitia.minecraft.kowloon_maker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvitia.minecraft.kowloon_core.kit.KitStore;
import com.ixvitia.minecraft.kowloon_core.model.AddressMarks;
import com.ixvitia.minecraft.kowloon_core.model.Connector;
import com.ixvitia.minecraft.kowloon_core.model.Vec3i;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Structure;
import org.bukkit.block.structure.UsageMode;
import org.bukkit.entity.Player;
import org.bukkit.util.BlockVector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * All tests share one server, started once in start and shut down in stop, so worlds, players,
 * panels and templates made by one test remain for the later ones; the tests that tile fixed spots
 * each use their own x (-10, -26, -42) so their templates do not overlap.
 */
class MakerTest {

    /**
     * JUnit fills this static directory before start runs; it is the server's folder, the home of
     * KowloonMCP's config and token, and where the kit store is read back from.
     */
    @TempDir
    static Path folder;
    static StandInServer server;
    /**
     * The port KowloonMCP is told to listen on; call reuses it to reach the HTTP endpoint.
     */
    static int port;

    @BeforeAll
    static void start() throws Exception {
        // Binding port 0 lets the OS pick a free port, and the socket is closed at once so the
        // plugin can bind that number itself.
        try (var free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The config has to exist before launch so KowloonMCP reads enabled and the chosen port
        // when it loads.
        Files.createDirectories(folder.resolve("plugins/KowloonMCP"));
        Files.writeString(folder.resolve("plugins/KowloonMCP/config.yml"), "enabled: true\nport: " + port + "\n");
        server = StandInServer.launch(folder.toFile(), MakerTest.class.getClassLoader());
        // Opens the maker world for the tileset shops; the grid test checks its blocks against
        // MakerGrid(8). Only lines starting with Error fail this check, so an empty answer passes.
        assertEquals(List.of(), km("open shops 8").stream().filter(line -> line.startsWith("Error")).toList());
    }

    @AfterAll
    static void stop() throws InterruptedException {
        server.shutdown();
    }

    /** Runs a /km command as the console on the main thread, and what it said. */
    static List<String> km(String line) throws Exception {
        var said = new ArrayList<String>();
        // Each message is kept as plain text, so callers compare strings without formatting.
        var sender = Bukkit.getServer().createCommandSender(m -> said.add(PlainTextComponentSerializer.plainText().serialize(m)));
        // Anything the command says before it returns is in said at once; lines sent on later
        // ticks are added to the same list afterwards, which update waits on.
        server.onMain(() -> Bukkit.getServer().dispatchCommand(sender, "km " + line));
        return said;
    }

    /** Runs /km update and waits until it has rebuilt the map and panels (its last line is the matrix's). */
    static List<String> update() throws Exception {
        var said = km("update --at shops_maker 0 0 0");
        // Polls the shared list until a line starting with Matrix: shows up, since update reports
        // it on a later tick.
        until(() -> said.stream().anyMatch(line -> line.startsWith("Matrix:")), true);
        return said;
    }

    /** Reads on the main thread until the read gives what is expected or ten seconds pass, since the plugin
     * may carry out a job or a dialog's answer on later ticks; the last read. */
    static <T> T until(Callable<T> read, T expected) throws Exception {
        T got = server.onMain(read);
        // Reads at most 200 more times, 50 ms apart, about ten seconds; if it never matches, the
        // last read is returned and the caller's assertion fails showing it.
        for (int wait = 0; wait < 200 && !expected.equals(got); wait++, Thread.sleep(50)) got = server.onMain(read);
        return got;
    }

    /** Whether the player is shown the dialog with that title, which the plugin opens on a later tick. */
    static boolean shown(Player player, String title) throws Exception {
        // The prefix includes the closing quote, so a dialog titled "Biome: beachy" would not
        // count as "Biome: beach".
        return until(() -> player.lastDialog() != null && player.lastDialog().describe().startsWith("dialog '" + title + "'"), true);
    }

    static World maker() {
        return Bukkit.getWorld("shops_maker");
    }

    /** The player alex in the maker world, joined on first use. */
    static Player alex() throws Exception {
        // Later calls return the player already joined, so the tests share one alex and his last
        // dialog.
        return server.onMain(() -> Bukkit.getPlayer("alex") != null ? Bukkit.getPlayer("alex") : server.join("alex", "shops_maker"));
    }

    /** Runs console lines (the stand-in's verbs) on the main thread. */
    static void run(String... lines) throws Exception {
        server.onMain(() -> {
            // Every line runs in order inside one main-thread task.
            for (String line : lines) server.run(line);
            return null;
        });
    }

    @Test
    void joinsEveryToolClassIntoOneList() {
        // toolDefinitions is static, so the list is checked without calling any tool.
        var names = KowloonMakerPlugin.toolDefinitions().stream().map(d -> (String) d.get("name")).toList();
        // The set is smaller than the list exactly when a name repeats.
        assertEquals(names.size(), new HashSet<>(names).size(), "no tool twice");
        // containsAll lets further tools exist; the message prints the whole list on failure.
        assertTrue(names.containsAll(List.of("maker_worlds_list", "maker_open", "maker_status", "maker_templates",
                "maker_blocks_read", "maker_check", "maker_connectors", "maker_loot", "maker_survival", "maker_fits",
                "maker_preview_read", "maker_scripts", "maker_save")), names.toString());
    }

    @Test
    void generatesTheGridAndSavesAPlacedTemplate() throws Exception {
        // Same cell size as the world opened in start, so cell and origin math matches the world.
        var grid = new MakerGrid(8);
        server.onMain(() -> {
            // Checks blocks laid down when the world was made: glass at the two grid points and
            // air inside the cell tiled below.
            assertEquals(Material.GLASS, maker().getBlockAt(-16, 0, -16).getType());
            assertEquals(Material.GLASS, maker().getBlockAt(MakerGrid.WORKBENCH_X, 16, -32).getType());
            assertEquals(Material.AIR, maker().getBlockAt(-10, 5, -10).getType());
            return null;
        });
        km("tile --at shops_maker -10 5 -10");
        // The origin is computed from the grid alone, independent of what the world holds.
        var origin = grid.origin(grid.cellAt(-10, 5, -10).orElseThrow());
        server.onMain(() -> {
            // A structure block 11 along x and z from the origin shows that tile built a template
            // in that cell.
            assertEquals(Material.STRUCTURE_BLOCK, maker().getBlockAt(origin.x() + 11, origin.y(), origin.z() + 11).getType());
            return null;
        });
        assertTrue(km("save --at shops_maker 0 0 0").stream().anyMatch(line -> line.startsWith("Done Saving Kit 'shops'")));
        // A fresh KitStore reads the saved kit straight from the plugin's folder, so this checks
        // what was written to disk.
        var kit = new KitStore(folder.resolve("plugins/KowloonMaker"), 4440, Logger.getAnonymousLogger()).loadKit("shops");
        // A single template saved in its four turns gives four entries.
        assertEquals(4, kit.size(), "one template in its four turns");
    }

    @Test
    void theBiomeGalleryDialogChangesABiome() throws Exception {
        // After the biome is added, update rebuilds the panels so the gallery spot clicked below
        // exists.
        km("biome add beach minecraft:beach 0 50 --at shops_maker 0 0 0");
        update();
        var alex = alex();
        run("click alex -6 1 5");
        assertTrue(shown(alex, "Biome: beach"));
        server.onMain(() -> alex.lastDialog().answer("Save", Map.of("name", "sandy"), alex));
        // The answer is applied on a later tick, so the biome names are polled until exactly sandy
        // is listed.
        assertEquals(List.of("sandy"), until(() -> MakerBiomes.read(maker()).named().stream().map(b -> b.name()).toList(), List.of("sandy")));
    }

    @Test
    void aMakerWorldGivesCreativeUntilThePlayerLogsOut() throws Exception {
        var sam = server.onMain(() -> server.join("sam", "shops_maker"));
        // Creative may be set a tick after joining, hence the poll.
        assertEquals(GameMode.CREATIVE, until(sam::getGameMode, GameMode.CREATIVE));
        run("quit sam");
        // Read right after quitting with no wait, so the mode must already be back by the time
        // quit returns.
        assertEquals(GameMode.SURVIVAL, sam.getGameMode(), "saved in the mode sam came with");
    }

    @Test
    void commandsAnswerTheirOwnMistakes() throws Exception {
        // Each case checks the text the command answers with, from unknown subcommands to worlds
        // without a tileset.
        assertEquals(List.of("Error: Command not found"), km("frob --at shops_maker 0 0 0"));
        assertTrue(km("filter frob --at shops_maker 0 0 0").getFirst().startsWith("Usage: /km filter"));
        assertTrue(km("world gamemode bogus --at shops_maker 0 0 0").getFirst().startsWith("A game mode is one of"));
        assertEquals(List.of("There's no maker world for the tileset 'nosuch'."), km("close nosuch"));
        assertTrue(km("tile --at world 0 0 0").getFirst().startsWith("This world has no tileset."));
    }

    @Test
    void theVariantDialogZoneBlocksAndLiquidsWorkInATemplate() throws Exception {
        var alex = alex();
        km("tile --at shops_maker -26 5 -10");
        run("place alex -26 6 -10 minecraft:structure_block");
        // The state is read on the main thread and cast because the block just placed is a
        // structure block.
        var zone = server.onMain(() -> (Structure) maker().getBlockAt(-26, 6, -10).getState());
        assertEquals(UsageMode.SAVE, zone.getUsageMode());
        // An offset of -3 on every axis points from the block into the cell past the border.
        assertEquals(new BlockVector(-3, -3, -3), zone.getRelativePosition(), "from the block to the cell past the border");

        // Water flowing east from -25 reaches -24, inside the core; flowing west from -29 it does
        // not reach -30, in the border.
        run("place alex -25 5 -10 minecraft:water", "flow shops_maker -25 5 -10 east", "place alex -29 5 -10 minecraft:water", "flow shops_maker -29 5 -10 west");
        assertEquals(Material.WATER, server.onMain(() -> maker().getBlockAt(-24, 5, -10).getType()), "inside the core");
        assertEquals(Material.AIR, server.onMain(() -> maker().getBlockAt(-30, 5, -10).getType()), "into the border");
        // Removes the zone block and water so the stone is the only thing placed in this template
        // before it is saved.
        run("break alex -26 6 -10", "break alex -25 5 -10", "break alex -24 5 -10", "break alex -29 5 -10");

        run("place alex -26 5 -10 minecraft:stone");
        km("save --at shops_maker 0 0 0");
        update();
        run("place alex -6 4 24 minecraft:andesite");
        // After andesite is placed at -6 4 24, the second update must report one row and one
        // column.
        assertTrue(update().contains("Matrix: 1 rows, 1 columns."));
        run("click alex -2 4 25");
        assertTrue(shown(alex, "Variant 1"));
        server.onMain(() -> alex.lastDialog().answer("Set", Map.of("weight", "abc"), alex));
        // A weight of abc is refused and the dialog reopens with the message naming it.
        assertTrue(until(() -> alex.lastDialog().describe().contains("'abc' isn't a number."), true), "a bad weight opens the dialog again");
        server.onMain(() -> alex.lastDialog().answer("Set", Map.of("weight", "3"), alex));
        // The weight is read back from the sign of column 1, polled since the answer lands on a
        // later tick.
        assertEquals(Optional.of(3.0), until(() -> KitVariantMatrix.weightOf(KitVariantMatrix.columnSign(maker(), 1)), Optional.of(3.0)));
    }

    /** Calls a tool over KowloonMCP's HTTP, and the answer's body. */
    static String call(String tool, String arguments) throws Exception {
        // The token is the file KowloonMCP keeps in its folder, sent as a bearer token.
        var token = Files.readString(folder.resolve("plugins/KowloonMCP/token")).strip();
        // Tool and arguments are pasted into the JSON-RPC body as they are, so arguments must
        // already be valid JSON.
        var request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/mcp"))
                .header("Authorization", "Bearer " + token).header("Content-Type", "application/json")
                .header("Accept", "application/json, text/event-stream")
                .POST(HttpRequest.BodyPublishers.ofString("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"tools/call\",\"params\":"
                        + "{\"name\":\"" + tool + "\",\"arguments\":" + arguments + "}}")).build();
        // The body is returned whatever the HTTP status, so callers judge success by isError in
        // it.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void agentToolsRunThroughKowloonMcp() throws Exception {
        var answer = call("maker_worlds_list", "{}");
        assertTrue(answer.contains("\"tileset\":\"shops\"") && answer.contains("\"isError\":false"), answer);
    }

    @Test
    void theSettingToolsChangeATemplateAllOrNothing() throws Exception {
        km("tile --at shops_maker -42 5 -10");
        // A spot inside the template tiled at -42 5 -10.
        var at = "{\"x\":-47,\"y\":1,\"z\":-15}";
        assertTrue(call("maker_set", "{\"tileset\":\"shops\",\"at\":" + at + ",\"name\":\"Kiosk\",\"weight\":3,\"rotations\":\"0,180\"}")
                .contains("\"isError\":false"));
        // A height of high is refused with isError true.
        assertTrue(call("maker_set", "{\"tileset\":\"shops\",\"at\":" + at + ",\"height\":\"high\"}").contains("\"isError\":true"));
        // The second entry's biome weight of -1 rejects the whole batch, so the first entry's
        // weight 5 must not be applied either.
        var refused = call("maker_weights", "{\"tileset\":\"shops\",\"set\":[{\"at\":" + at + ",\"weight\":5},{\"at\":" + at
                + ",\"biomes\":{\"woods\":-1}}]}");
        assertTrue(refused.contains("No weight was changed."), refused);
        var settings = server.onMain(() -> TemplateSettings.read(MakerWorld.of(maker()).orElseThrow().templates(),
                maker(), new Vec3i(-47, 1, -15)));
        // Name, weight and turns are still those of the first call, so neither refused call
        // changed anything.
        assertEquals(List.of("Kiosk", 3.0, "0,180"), List.of(settings.name(), settings.weight(), settings.turns().text()));
    }

    @Test
    void gridPanelsAndMarksKeepTheirRules() throws Exception {
        // Uses a cell size of 16 and only grid arithmetic, so it does not depend on the world's
        // own grid.
        var grid = new MakerGrid(16);
        assertEquals(Optional.empty(), grid.cellAt(5, 10, -5), "between the areas");
        assertEquals(Optional.empty(), grid.cellAt(-5, 10, 5), "the panels' side");
        // One cell along x past WORKBENCH_X, just below z 0, is workbench cell 1, 0, 0.
        var bench = grid.cellAt(MakerGrid.WORKBENCH_X + grid.cell(), 0, -1).orElseThrow();
        assertEquals(new MakerGrid.Cell(MakerGrid.Area.WORKBENCH, 1, 0, 0), bench);
        assertTrue(grid.isPost(MakerGrid.WORKBENCH_X + grid.cell(), 0, -grid.cell()));
        var origin = grid.origin(bench);
        // The origin is inside the template, one block lower on x is not, and the origin maps back
        // to the same cell.
        assertTrue(grid.inTemplate(origin.x(), origin.y(), origin.z()));
        assertFalse(grid.inTemplate(origin.x() - 1, origin.y(), origin.z()));
        assertEquals(grid.cellAt(origin.x(), origin.y(), origin.z()), Optional.of(bench));

        var plot = new MakerPanels.Plot(MakerPanels.Row.CONNECTORS, 2);
        // One block along x from the plot's x in its row's z maps back to the plot; two blocks
        // along do not.
        assertEquals(Optional.of(plot), server.onMain(() -> MakerPanels.plotOf(maker().getBlockAt(plot.x() + 1, 1, plot.row().z()))));
        assertEquals(Optional.empty(), server.onMain(() -> MakerPanels.plotOf(maker().getBlockAt(plot.x() + 2, 1, plot.row().z()))));

        var patch = new Connector(List.of("minecraft:gravel", "minecraft:gravel", "minecraft:gravel", "minecraft:stone"));
        var line = new AddressMarks.Line("street", patch, false, null);
        var stray = new AddressMarks.Member("door", patch, "road", AddressMarks.Count.ORDER, 1, 1, 0, AddressMarks.Sides.TOGETHER, null);
        var marks = new MakerMarks(List.of(line), List.of(stray));
        // The member door points at road while the only line is street, and saved() lists it as
        // dropped.
        assertEquals(List.of(stray), marks.saved().dropped());
        // Writing the marks to the world and reading them back must give equal marks, the member
        // included.
        assertEquals(marks, server.onMain(() -> {
            marks.write(maker());
            return MakerMarks.read(maker());
        }));
    }
}
