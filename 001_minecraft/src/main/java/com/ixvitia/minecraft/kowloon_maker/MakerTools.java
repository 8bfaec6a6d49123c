/*
 * KowloonMaker's agent tools: the Host they reach the plugin through, the helpers the tool classes
 * share (which world authors a tileset, which template a call means, running a /km command for a
 * tool and answering with what it said), and the joined list. `tools` gives the world tools (its
 * own maker_worlds_list, maker_open, maker_close, maker_status and maker_templates, then those of
 * BuildTools, which adds CompareTool, ConnectorsTool, FitsTool, LootCommands, PreviewTools,
 * SurvivalCommands and CheckTool, then ScriptTools); `kitTools` gives maker_save. `definitions` builds the same list with no host,
 * for their definitions alone.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.kit.KitStore;
import com.ixvitia.minecraft.kowloon_core.model.Kit;
import com.ixvitia.minecraft.kowloon_core.model.StateRotator;
import com.ixvitia.minecraft.kowloon_core.model.TileSettings;
import com.ixvitia.minecraft.kowloon_core.model.Turns;
import com.ixvitia.minecraft.kowloon_core.model.Vec3i;
import com.ixvitia.minecraft.kowloon_core.render.Renderer;
import com.ixvitia.minecraft.kowloon_core.solver.BlockSink;
import com.ixvitia.minecraft.kowloon_core.tools.ToolKit;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;

/** KowloonMaker's tools for agents. */
final class MakerTools {

  private MakerTools() {}

  /** What the tools need of the plugin. */
  interface Host extends MakerWorldCommands.Host {
    List<Vec3i> destinations(World world, MakerWorld authored, List<Vec3i> origins, boolean canvas);
    void moveAll(CommandSender sender, World world, MakerWorld authored, List<Vec3i> origins, List<Vec3i> destinations, boolean to);
    String setBiomes(World world, List<MakerCommands.BiomeGiven> given);
    Renderer.ColorSource colors(World world, int cx, int cz, int side);
    String settings(World world, MakerWorld authored, Map<Vec3i, TileSettings> given);
    List<TemplateScanner.TurnSides> turns(World world, MakerWorld authored, Vec3i origin, Turns asIf);
    List<MakerCommands.TemplateInfo> templates(World world, MakerWorld authored);
    MakerCommands.Sought sought(World world, MakerWorld authored, String id, Vec3i position);
    String readingProblem(World world);
    int[] workbenchLoaded(World world);
    CompletionStage<List<MakerCommands.TemplateInfo>> templatesOverTicks(World world, MakerWorld authored);
    StateRotator rotator();
    CommandSender listener(Consumer<Component> onMessage);
    void command(CommandSender sender, List<String> arguments);
    void whenBuilt(World world, Runnable then);
    KitStore published();
    Path tilesetFolder(String tileset);
    SurvivalCommands.Checked survival(World world, MakerWorld authored);
    Kit tileSet(World world, MakerWorld authored);
    MakerCommands.Published publishedAs(String id);
    Long seedOf(String worldName);
    Map<String, Object> worldCells(String worldName, int minX, int minZ, int side);
    int generatedIn(String worldName, int minX, int minZ, int maxX, int maxZ);
    MakerCommands.PreviewReport preview(World world);
    Integer seaLevel(World world);
    BlockSink sink(World world);
    Vec3i blank(World world, MakerWorld authored);
    BlockData blockData(String state);
    void changed(World world, Vec3i min, Vec3i max);

    /** How the tile set's and the workbench's templates use each connector. */
    default List<ConnectorStats.Use> connectors(World world, MakerWorld authored) {
      var grid = authored.templates();
      return ConnectorStats.count(TemplateScanner.found(world, grid).stream().map(f -> f.read(world)).toList(),
          TemplateScanner.workbench(world, grid).stream().map(f -> f.read(world)).toList(), rotator());
    }
  }

  /** The worlds in which a tool's command is still being carried out; one at a time per world. */
  static final class Running {
    private final Set<String> busy = ConcurrentHashMap.newKeySet();
  }

  /** The template a call means, in its world; or the refusal saying why there is none. */
  record Meant(World world, MakerWorld authored, MakerCommands.TemplateInfo template, String refusal, String reason) {
    Map<String, Object> refused() {
      return ToolKit.refused(reason, refusal);
    }

    static Meant no(String reason, String refusal) {
      return new Meant(null, null, null, refusal, reason);
    }
  }

  /** The loaded world that authors a tileset, or null. */
  static World authoring(Host host, String tileset) {
    if (host.worlds() == null || tileset == null) return null;
    for (var world : host.loaded()) {
      if (host.authored(world).map(w -> w.tileset().equals(tileset)).orElse(false)) return world;
    }
    return null;
  }

  /** What a tool says when a tileset's maker world isn't loaded. */
  static String notOpen(String tileset) {
    return "No maker world for the tileset '" + tileset + "' is loaded; maker_open loads it.";
  }

  /** Why a tileset's maker world isn't there: not loaded, or no such tileset at all. */
  static String whyNotOpen(Host host, String tileset) {
    return tileset != null && KitStore.isValidName(tileset) && host.kits().exists(tileset)
        ? ToolKit.NOT_LOADED : ToolKit.NOT_FOUND;
  }

  /** The refusal for a tileset whose maker world isn't loaded. */
  static Map<String, Object> unopened(Host host, String tileset) {
    if (host.worlds() == null) return ToolKit.refused(ToolKit.REFUSED, host.broken());
    return ToolKit.refused(whyNotOpen(host, tileset), notOpen(tileset));
  }

  /** The template named by a call's 'tileset', 'template' and 'at'. */
  static Meant meant(Host host, Map<String, Object> given) {
    var tileset = ToolKit.text(given, "tileset");
    var world = authoring(host, tileset);
    if (world == null) {
      var refused = unopened(host, tileset);
      return Meant.no(String.valueOf(refused.get(ToolKit.REASON)), String.valueOf(refused.get("text")));
    }
    var authored = host.authored(world).orElseThrow();
    var name = ToolKit.text(given, "template");
    Vec3i at = given.get("at") instanceof Map<?, ?> p && p.get("x") instanceof Number x
        && p.get("y") instanceof Number y && p.get("z") instanceof Number z
        ? new Vec3i(x.intValue(), y.intValue(), z.intValue()) : null;
    if (name == null && at == null) {
      return Meant.no(ToolKit.REFUSED, "Give the template's name, or where it stands as 'at'.");
    }
    var sought = host.sought(world, authored, name, at);
    if (sought.meant().isEmpty()) {
      return Meant.no(ToolKit.NOT_FOUND, (name != null ? "No template is named '" + name + "'" : "No template stands at "
          + at.x() + ", " + at.y() + ", " + at.z()) + " in '" + tileset + "'. Its templates: "
          + String.join(", ", sought.names()) + ".");
    }
    if (sought.meant().size() > 1) {
      return Meant.no(ToolKit.REFUSED, sought.meant().size() + " templates are named '" + name
          + "'; give 'at' as well, from maker_templates.");
    }
    return new Meant(world, authored, sought.meant().getFirst(), null, null);
  }

  /** A template as the tools describe it. */
  static Map<String, Object> described(MakerCommands.TemplateInfo info) {
    var settings = info.settings();
    var sides = new LinkedHashMap<String, Object>();
    info.sides().forEach((face, connector) -> sides.put(face.key(), connector.blocks()));
    var out = new LinkedHashMap<String, Object>();
    out.put("name", settings.name());
    out.put("at", ToolKit.map("x", info.origin().x(), "y", info.origin().y(), "z", info.origin().z()));
    out.put("area", info.workbench() ? "workbench" : "tile set");
    out.put("weight", settings.weight());
    out.put("rotations", settings.turns().text());
    out.put("spawn", settings.spawn());
    out.put("tiles", info.tiles());
    out.put("sides", sides);
    if (!info.zoneWarnings().isEmpty()) out.put("zone_warnings", info.zoneWarnings());
    return out;
  }

  /** The /km set line that gives a template these settings, with the given ones changed. */
  static List<String> setLine(TileSettings settings, Map<String, Object> changed) {
    var line = new ArrayList<String>();
    line.add("set");
    line.add(settings.turns().text());
    line.add(settings.weight() == 0 ? "never" : String.valueOf(settings.weight()));
    line.addAll(List.of(String.valueOf(changed.getOrDefault("name", settings.name())).split(" ")));
    if (settings.spawn()) line.add("--spawn");
    if (settings.fill() != null) line.addAll(List.of("--fill", settings.fill()));
    if (settings.height() != null) line.addAll(List.of("--height", settings.height().text()));
    if (settings.distance() != null) line.addAll(List.of("--distance", settings.distance().text()));
    return line;
  }

  /**
   * Runs a /km command in a tileset's maker world from a position, once anything being built there
   * is done, and answers with what it said and {@code then}'s account of the world afterward.
   */
  static CompletionStage<Map<String, Object>> command(Host host, Running running, String tool, String tileset,
      List<String> arguments, Vec3i at, BiFunction<World, MakerWorld, Map<String, Object>> then) {
    var world = authoring(host, tileset);
    if (world == null) return CompletableFuture.completedFuture(unopened(host, tileset));
    if (running != null && !running.busy.add(world.getName())) {
      return CompletableFuture.completedFuture(ToolKit.refused("Another " + tool + " is still running in '"
          + world.getName() + "'; wait for it to finish."));
    }
    var said = new ArrayList<String>();
    // [0]: an error was said, [1]: a success (green) line was; warnings after a success are errors' red too.
    var errors = new boolean[2];
    var sender = host.listener(message -> {
      var text = PlainTextComponentSerializer.plainText().serialize(message);
      said.add(text);
      errors[0] |= text.startsWith("Error") || "red".equals(String.valueOf(message.color()));
      errors[1] |= "green".equals(String.valueOf(message.color()));
    });
    var line = new ArrayList<>(arguments);
    line.addAll(List.of("--at", world.getName(), String.valueOf(at.x()), String.valueOf(at.y()), String.valueOf(at.z())));
    var answer = new CompletableFuture<Map<String, Object>>();
    try {
      host.command(sender, line);
      host.whenBuilt(world, () -> {
        if (running != null) running.busy.remove(world.getName());
        var authored = host.authored(world).orElseThrow();
        var text = String.join("\n", said);
        answer.complete(errors[0] && !errors[1] ? ToolKit.refused(text) : ToolKit.done(text, then.apply(world, authored)));
      });
    } catch (RuntimeException e) {
      if (running != null) running.busy.remove(world.getName());
      answer.completeExceptionally(e);
    }
    return answer;
  }

  /** Moves several templates, or all of an area's, to the tile set or the workbench. */
  static CompletionStage<Map<String, Object>> moved(Host host, Running running, String tileset, Object templates,
      boolean all, boolean toTileSet) {
    var world = authoring(host, tileset);
    if (world == null) return CompletableFuture.completedFuture(unopened(host, tileset));
    var authored = host.authored(world).orElseThrow();
    var origins = new ArrayList<Vec3i>();
    if (all) {
      for (var info : host.templates(world, authored)) if (info.workbench() == toTileSet) origins.add(info.origin());
    } else {
      for (var each : (List<?>) templates) {
        var meant = meant(host, each instanceof Map<?, ?> at ? ToolKit.map("tileset", tileset, "at", at)
            : ToolKit.map("tileset", tileset, "template", String.valueOf(each)));
        if (meant.refusal() != null) return CompletableFuture.completedFuture(meant.refused());
        origins.add(meant.template().origin());
      }
    }
    var destinations = host.destinations(world, authored, origins, !toTileSet);
    var said = new ArrayList<String>();
    host.moveAll(host.listener(m -> said.add(PlainTextComponentSerializer.plainText().serialize(m))), world, authored,
        origins, destinations, toTileSet);
    var answer = new CompletableFuture<Map<String, Object>>();
    host.whenBuilt(world, () -> answer.complete(ToolKit.done(String.join("\n", said), ToolKit.map("moved",
        destinations.stream().map(d -> ToolKit.map("x", d.x(), "y", d.y(), "z", d.z())).toList()))));
    return answer;
  }

  /** The world tools: the maker's own, then each tool class's. */
  static List<ToolKit.Tool> tools(Host host, MakerWorldCommands worldCommands) {
    var running = new Running();
    var tileset = ToolKit.string("tileset", "The tileset whose maker world is meant.");
    var tools = new ArrayList<ToolKit.Tool>();
    tools.add(ToolKit.tool("maker_worlds_list", "The maker worlds this server keeps: each world's name, its"
        + " tileset and tile size, and whether it's loaded.", List.of(), given -> {
          if (host.worlds() == null) return ToolKit.refused(ToolKit.REFUSED, host.broken());
          var listed = new ArrayList<Map<String, Object>>();
          for (var world : host.worlds().list(host.loaded())) {
            var parsed = world.generator() == null || !world.generator().startsWith("KowloonMaker:") ? Optional.<MakerWorld>empty()
                : MakerWorld.parse(world.generator().substring("KowloonMaker:".length()), problem -> {});
            parsed.ifPresent(w -> listed.add(ToolKit.map("world", world.name(), "tileset", w.tileset(), "size", w.size(),
                "loaded", world.loaded())));
          }
          return ToolKit.done(listed.isEmpty() ? "No maker worlds." : listed.size() + " maker worlds.",
              ToolKit.map("worlds", listed));
        }));
    tools.add(ToolKit.tool("maker_open", "Loads the maker world of a tileset, making it first when there is none,"
        + " as /km open does.", List.of(tileset, ToolKit.optional(ToolKit.integer("size",
            "The tile size of a new tileset's world: 4, 8, 16 or 32."))), given -> {
          if (host.worlds() == null) return ToolKit.refused(ToolKit.REFUSED, host.broken());
          var size = ToolKit.whole(given, "size");
          var opened = worldCommands.opening(host.worlds(), ToolKit.text(given, "tileset"),
              size == null ? OptionalInt.empty() : OptionalInt.of(size.intValue()));
          if (opened.refusal() != null) return ToolKit.refused(opened.refusal());
          return ToolKit.done((opened.made() ? "Made and loaded " : "Loaded ") + "'" + opened.world().getName() + "'.",
              ToolKit.map("world", opened.world().getName(), "tileset", opened.authored().tileset(),
                  "size", opened.authored().size(), "made", opened.made()));
        }));
    tools.add(ToolKit.tool("maker_close", "Unloads a tileset's maker world, as /km close does.", List.of(tileset), given -> {
          if (host.worlds() == null) return ToolKit.refused(ToolKit.REFUSED, host.broken());
          var world = authoring(host, ToolKit.text(given, "tileset"));
          if (world == null) return unopened(host, ToolKit.text(given, "tileset"));
          var outcome = worldCommands.closing(host.worlds(), world.getName());
          return ToolKit.done(String.valueOf(outcome), ToolKit.map("world", world.getName()));
        }));
    tools.add(ToolKit.tool("maker_status", "Whether a tileset's maker world is saved into its kit, and what it holds:"
        + " templates in the tile set and on the workbench.", List.of(tileset), given -> {
          var name = ToolKit.text(given, "tileset");
          var world = authoring(host, name);
          if (world == null) return unopened(host, name);
          var authored = host.authored(world).orElseThrow();
          var templates = host.templates(world, authored);
          var bench = templates.stream().filter(MakerCommands.TemplateInfo::workbench).count();
          var saved = host.saved(world, authored);
          return ToolKit.done("'" + name + "': " + (templates.size() - bench) + " templates in the tile set, " + bench
              + " on the workbench; saved: " + saved.name().toLowerCase(Locale.ROOT) + ".",
              ToolKit.map("tileset", name, "world", world.getName(), "size", authored.size(),
                  "tile_set", templates.size() - bench, "workbench", bench,
                  "saved", saved.name().toLowerCase(Locale.ROOT), "building", host.building(world)));
        }));
    tools.add(ToolKit.tool("maker_templates", "The templates of a tileset's maker world: each one's name, where it"
        + " stands, its area, settings and sides; or one, by 'template' or 'at'.", List.of(tileset,
            ToolKit.optional(ToolKit.string("template", "Only the templates with this name."))), given -> {
          var name = ToolKit.text(given, "tileset");
          var world = authoring(host, name);
          if (world == null) return unopened(host, name);
          var only = ToolKit.text(given, "template");
          var listed = host.templates(world, host.authored(world).orElseThrow()).stream()
              .filter(t -> only == null || only.equals(t.settings().name())).map(MakerTools::described).toList();
          return ToolKit.done(listed.size() + " templates in '" + name + "'.", ToolKit.map("templates", listed));
        }));
    tools.addAll(BuildTools.tools(host, running));
    tools.addAll(ScriptTools.tools(host));
    return tools;
  }

  /** The kit tools: saving a maker world into its tileset's kit. */
  static List<ToolKit.Tool> kitTools(Host host) {
    var tileset = ToolKit.string("tileset", "The tileset whose maker world is saved.");
    return List.of(ToolKit.later("maker_save", "Saves a tileset's maker world into its kit, as /km save does.",
        List.of(tileset), given -> {
          var name = ToolKit.text(given, "tileset");
          var world = authoring(host, name);
          if (world == null) return CompletableFuture.completedFuture(unopened(host, name));
          return command(host, null, "maker_save", name, List.of("save"), new Vec3i(0, 0, 0),
              (w, authored) -> ToolKit.map("tileset", name, "saved", host.saved(w, authored).name().toLowerCase(Locale.ROOT)));
        }));
  }

  /** Every tool's definition, built with no host. */
  static List<Map<String, Object>> definitions() {
    var all = new ArrayList<>(tools(null, null));
    all.addAll(kitTools(null));
    return all.stream().map(ToolKit.Tool::definition).toList();
  }
}
