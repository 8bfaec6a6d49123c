/* Stand-in server for running the plugins without Paper: loads each plugin named by a plugin.yml
 * on its class path (the jars given to main), enables them in dependency order with their data
 * folders under plugins/, makes the world "world", runs a 20-tick-a-second main thread with the
 * scheduler, and reads console lines from standard input. Beside plain commands, a few verbs act
 * as a player: join, as, click, place, break, answer, tp, quit; block prints what is at a place,
 * and stop disables the plugins and exits. */
package standin;

import io.papermc.paper.dialog.Dialog;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public final class StandInServer {
    private final Server server;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final LinkedBlockingQueue<String> console = new LinkedBlockingQueue<>();
    private volatile boolean running = true;

    private StandInServer(Server server) { this.server = server; }

    public Server server() { return server; }

    public static void main(String[] args) throws Exception {
        List<URL> jars = new ArrayList<>();
        for (String jar : args) jars.add(new File(jar).toURI().toURL());
        Files.deleteIfExists(Log.file);
        StandInServer standIn = launch(new File("."), new URLClassLoader(jars.toArray(new URL[0]), StandInServer.class.getClassLoader()));
        Thread reader = new Thread(() -> {
            try (var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) standIn.submit(line);
            } catch (java.io.IOException ignored) { }
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        standIn.thread.join();
        System.exit(0);
    }

    private Thread thread;

    /** Starts the server on its own main thread and returns once the plugins are enabled. */
    public static StandInServer launch(File folder, ClassLoader loader) throws Exception {
        var started = new java.util.concurrent.CompletableFuture<StandInServer>();
        Thread main = new Thread(() -> {
            StandInServer standIn;
            try {
                standIn = start(folder, loader);
            } catch (Throwable e) {
                started.completeExceptionally(e);
                return;
            }
            standIn.thread = Thread.currentThread();
            started.complete(standIn);
            try { standIn.loop(); } catch (InterruptedException ignored) { }
        }, "Server thread");
        main.start();
        return started.get();
    }

    /** Queues a console line for the main thread. */
    public void submit(String line) { console.add(line); }

    private final LinkedBlockingQueue<Runnable> work = new LinkedBlockingQueue<>();

    /** Runs work on the main thread and waits for its result. */
    public <T> T onMain(java.util.concurrent.Callable<T> call) throws Exception {
        var result = new java.util.concurrent.CompletableFuture<T>();
        work.add(() -> {
            try { result.complete(call.call()); } catch (Throwable e) { result.completeExceptionally(e); }
        });
        return result.get(60, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** Stops the server from another thread and waits for it. */
    public void shutdown() throws InterruptedException {
        submit("stop");
        thread.join();
    }

    /** Starts a server in {@code folder} with the plugins whose plugin.yml {@code loader} finds; the calling thread is its main thread. */
    public static StandInServer start(File folder, ClassLoader loader) throws Exception {
        Log.file = new File(folder, "logs/latest.log").toPath();
        Server server = new Server(folder);
        server.setMainThread(Thread.currentThread());
        Bukkit.setServer(server);
        StandInServer standIn = new StandInServer(server);
        Map<String, Map<String, Object>> found = new LinkedHashMap<>();
        for (URL url : Collections.list(loader.getResources("plugin.yml")))
            try (InputStream in = url.openStream()) {
                Map<String, Object> yml = new Yaml().load(in);
                found.put(String.valueOf(yml.get("name")), yml);
            }
        for (String name : order(found)) standIn.load(found.get(name), loader);
        // The plugin.yml load key is not read; every plugin is enabled after the world exists, as
        // Paper does only for POSTWORLD plugins.
        server.createWorld(new WorldCreator("world").seed(0));
        for (JavaPlugin plugin : standIn.plugins) {
            plugin.setEnabled(true);
            server.getLogger().info("Enabled " + plugin);
        }
        server.getPluginManager().callEvent(new ServerLoadEvent(ServerLoadEvent.LoadType.STARTUP));
        server.getLogger().info("Done: " + standIn.plugins.size() + " plugins; type 'help' for the console verbs");
        return standIn;
    }

    /** Names in an order where each plugin follows those it depends or soft-depends on. */
    private static List<String> order(Map<String, Map<String, Object>> found) {
        List<String> out = new ArrayList<>();
        while (out.size() < found.size()) {
            int before = out.size();
            for (var e : found.entrySet())
                if (!out.contains(e.getKey()) && needs(e.getValue()).stream().allMatch(n -> out.contains(n) || !found.containsKey(n)))
                    out.add(e.getKey());
            // A dependency cycle does not fail as in Paper; the first unplaced name is added and
            // the loop goes on.
            if (out.size() == before) found.keySet().stream().filter(n -> !out.contains(n)).findFirst().ifPresent(out::add);
        }
        return out;
    }

    private static List<String> needs(Map<String, Object> yml) {
        List<String> needs = new ArrayList<>();
        // The loadbefore key is not read here, unlike Paper.
        for (String key : List.of("depend", "softdepend"))
            if (yml.get(key) instanceof List<?> l) l.forEach(n -> needs.add(String.valueOf(n)));
        return needs;
    }

    @SuppressWarnings("unchecked")
    private void load(Map<String, Object> yml, ClassLoader loader) throws Exception {
        String name = String.valueOf(yml.get("name"));
        List<String> soft = yml.get("softdepend") instanceof List<?> l ? (List<String>) l : List.of();
        var meta = new PluginMeta(name, String.valueOf(yml.get("version")), String.valueOf(yml.get("main")), soft);
        JavaPlugin plugin = (JavaPlugin) Class.forName(meta.getMainClass(), true, loader).getDeclaredConstructor().newInstance();
        File data = server.getWorldContainer().toPath().resolve("plugins").resolve(name).normalize().toFile();
        // Creates the data folder up front; Paper leaves it to the plugin to make.
        data.mkdirs();
        plugin.init(server, meta, data);
        if (yml.get("commands") instanceof Map<?, ?> commands)
            commands.forEach((command, settings) -> {
                PluginCommand declared = new PluginCommand(String.valueOf(command), plugin);
                // Only the permission is read; aliases, description and usage from plugin.yml are
                // ignored, unlike Paper.
                if (settings instanceof Map<?, ?> s && s.get("permission") != null) declared.setPermission(String.valueOf(s.get("permission")));
                server.declareCommand(declared);
            });
        server.getPluginManager().add(plugin);
        plugins.add(plugin);
        plugin.onLoad();
    }

    void loop() throws InterruptedException {
        while (running) {
            long next = System.currentTimeMillis() + 50;
            server.getScheduler().tick();
            for (Runnable task; (task = work.poll()) != null; ) task.run();
            for (String line; (line = console.poll()) != null && running; ) run(line);
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
    }

    /** Runs one console line on the main thread. */
    public void run(String line) {
        String[] w = line.strip().split("\\s+");
        if (w[0].isEmpty()) return;
        try {
            switch (w[0]) {
                case "stop" -> stop();
                case "help" -> say("verbs: join <player> [world] | as <player> <command> | click <player> <x> <y> <z> [left|right]"
                        + " | place <player> <x> <y> <z> <block> | break <player> <x> <y> <z> | answer <player> <button> [key=value...]"
                        + " | tp <player> <world> [<x> <y> <z>] | quit <player> | block <world> <x> <y> <z> | flow <world> <x> <y> <z> <face> | stop; anything else runs as a command");
                case "join" -> join(w[1], w.length > 2 ? w[2] : "world");
                case "as" -> server.dispatchCommand(player(w[1]), String.join(" ", Arrays.copyOfRange(w, 2, w.length)));
                case "click" -> click(player(w[1]), block(player(w[1]).getWorld(), w, 2), w.length > 5 && w[5].equals("left"));
                case "place" -> place(player(w[1]), block(player(w[1]).getWorld(), w, 2), w[5]);
                case "break" -> breakBlock(player(w[1]), block(player(w[1]).getWorld(), w, 2));
                case "answer" -> answer(player(w[1]), w[2], Arrays.copyOfRange(w, 3, w.length));
                case "tp" -> tp(player(w[1]), world(w[2]), w);
                case "quit" -> quit(player(w[1]));
                case "block" -> say(describe(block(world(w[1]), w, 2)));
                case "flow" -> flow(block(world(w[1]), w, 2), BlockFace.valueOf(w[5].toUpperCase(java.util.Locale.ROOT)));
                default -> server.dispatchCommand(server.getConsoleSender(), line.strip().replaceFirst("^/", ""));
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            say("can't: " + e.getMessage() + " (type 'help')");
        } catch (RuntimeException e) {
            server.getLogger().log(java.util.logging.Level.SEVERE, "'" + line + "' failed", e);
        }
    }

    private void say(String text) { System.out.println("[console] " + text); }

    private Player player(String name) {
        Player p = server.getPlayer(name);
        if (p == null) throw new IllegalArgumentException("no player " + name);
        return p;
    }

    private World world(String name) {
        World world = server.getWorld(name);
        if (world == null) throw new IllegalArgumentException("no world " + name);
        return world;
    }

    private static Block block(World world, String[] w, int from) {
        return world.getBlockAt(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }

    public Player join(String name, String worldName) {
        Player player = new Player(name, world(worldName).getSpawnLocation());
        server.addPlayer(player);
        // Only the join event is fired here; Paper fires pre-login and login events before it.
        server.getPluginManager().callEvent(new PlayerJoinEvent(player));
        say(name + " joined " + worldName + " at " + player.getLocation());
        return player;
    }

    private void click(Player player, Block block, boolean left) {
        player.setTarget(block);
        ItemStack hand = player.getInventory().getItemInMainHand();
        var event = new PlayerInteractEvent(player, left ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK,
                hand.getType().isAir() ? null : hand, block, EquipmentSlot.HAND);
        server.getPluginManager().callEvent(event);
        say(player.getName() + " clicked " + describe(block) + (event.isCancelled() ? " (cancelled)" : ""));
    }

    private void place(Player player, Block block, String state) {
        BlockState replaced = block.getState();
        block.setBlockData(Bukkit.createBlockData(state));
        var event = new BlockPlaceEvent(block, replaced, player);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) replaced.update(true, false);
        say(player.getName() + " placed " + describe(block) + (event.isCancelled() ? " (cancelled)" : ""));
    }

    private void breakBlock(Player player, Block block) {
        var event = new BlockBreakEvent(block, player);
        server.getPluginManager().callEvent(event);
        // Only sets air here; no drops or BlockDropItemEvent follow, as they would on Paper.
        if (!event.isCancelled()) block.setType(Material.AIR);
        say(player.getName() + " broke at " + block.getX() + " " + block.getY() + " " + block.getZ() + (event.isCancelled() ? " (cancelled)" : ""));
    }

    private void answer(Player player, String button, String[] values) {
        Dialog dialog = player.lastDialog();
        if (dialog == null) throw new IllegalArgumentException(player.getName() + " has no dialog open");
        Map<String, String> given = new LinkedHashMap<>();
        for (String v : values) {
            String[] kv = v.split("=", 2);
            given.put(kv[0], kv.length > 1 ? kv[1].replace('+', ' ') : "");
        }
        if (!dialog.answer(button, given, player)) throw new IllegalArgumentException("no button " + button);
        say(player.getName() + " pressed " + button);
    }

    /** The liquid at a block spreads one block toward a face, unless a listener cancels it. */
    private void flow(Block from, BlockFace face) {
        if (!from.isLiquid()) throw new IllegalArgumentException("no liquid at " + describe(from));
        Block to = from.getRelative(face);
        var event = new BlockFromToEvent(from, to);
        server.getPluginManager().callEvent(event);
        // The target gets the liquid's type with its default state, which for water and lava is
        // level 0, not a lower flowing level as in the game.
        if (!event.isCancelled()) to.setType(from.getType());
        say("flow to " + describe(to) + (event.isCancelled() ? " (cancelled)" : ""));
    }

    private void tp(Player player, World world, String[] w) {
        Location to = w.length > 5 ? new Location(world, Double.parseDouble(w[3]), Double.parseDouble(w[4]), Double.parseDouble(w[5])) : world.getSpawnLocation();
        say(player.getName() + (player.teleport(to) ? " is at " + to : " wasn't moved"));
    }

    private void quit(Player player) {
        server.getPluginManager().callEvent(new PlayerQuitEvent(player));
        player.setOnline(false);
        server.removePlayer(player);
        say(player.getName() + " left");
    }

    private static String describe(Block block) {
        String text = block.getWorld().getName() + " " + block.getX() + " " + block.getY() + " " + block.getZ() + " = " + block.getBlockData().getAsString();
        if (block.getState() instanceof Sign sign)
            for (Side side : Side.values())
                text += " " + side + sign.getSide(side).lines().stream()
                        .map(l -> net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText().serialize(l)).toList();
        if (block.getState() instanceof org.bukkit.block.Structure s)
            text += " " + s.getUsageMode() + " '" + s.getMetadata() + "' from " + s.getRelativePosition() + " size " + s.getStructureSize();
        return text;
    }

    /** Disables the plugins, last enabled first, and ends the loop. */
    public void stop() {
        List<JavaPlugin> reverse = new ArrayList<>(plugins);
        Collections.reverse(reverse);
        for (JavaPlugin plugin : reverse) {
            plugin.setEnabled(false);
            server.getPluginManager().unregister(plugin);
            server.getLogger().info("Disabled " + plugin);
        }
        running = false;
    }
}
