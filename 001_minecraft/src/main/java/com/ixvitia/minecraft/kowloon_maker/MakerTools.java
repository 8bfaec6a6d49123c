/*
 * KowloonMaker's agent tools: the Host they reach the plugin through, the helpers the tool classes
 * share (which world authors a tileset, which template a call means, running a /km command for a
 * tool and answering with what it said), and the joined list. `tools` gives the world tools (its
 * own maker_worlds_list, maker_open, maker_close, maker_status, maker_templates, maker_set, maker_weights,
 * maker_biomes, maker_sealevel, maker_update and maker_preview, then those of
 * BuildTools, which adds CompareTool, ConnectorsTool, FitsTool, LootCommands, PreviewTools,
 * SurvivalCommands and CheckTool, then ScriptTools); `kitTools` gives maker_save. `definitions` builds the same list with no host,
 * for their definitions alone.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.kit.KitStore;
import com.ixvitia.minecraft.kowloon_core.model.Connector;
import com.ixvitia.minecraft.kowloon_core.model.Direction;
import com.ixvitia.minecraft.kowloon_core.model.Kit;
import com.ixvitia.minecraft.kowloon_core.model.Range;
import com.ixvitia.minecraft.kowloon_core.model.SeaLevel;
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

  /**
   * Holds only static members and types, so it is never instantiated.
   */
  private MakerTools() {}

  /** What the tools need of the plugin. */
  interface Host extends MakerWorldCommands.Host {
    /**
     * Gives a destination for each origin, matched by index; moved passes true for canvas when
     * templates are going to the workbench.
     */
    List<Vec3i> destinations(World world, MakerWorld authored, List<Vec3i> origins, boolean canvas);
    /**
     * The origins and destinations are paired by index; moved passes true for to when the
     * templates go into the tile set.
     */
    void moveAll(CommandSender sender, World world, MakerWorld authored, List<Vec3i> origins, List<Vec3i> destinations, boolean to);
    /**
     * The returned text starts with "!" when the biomes are refused; maker_biomes strips that mark
     * and refuses with the rest.
     */
    String setBiomes(World world, List<MakerCommands.BiomeGiven> given);
    Renderer.ColorSource colors(World world, int minX, int minZ, int side);
    /**
     * Takes new settings keyed by each template's origin; null means they were applied, and any
     * other text is the refusal the tools pass on.
     */
    String settings(World world, MakerWorld authored, Map<Vec3i, TileSettings> given);
    /**
     * asIf may be null: maker_templates passes null when no 'rotations' were given.
     */
    List<TemplateScanner.TurnSides> turns(World world, MakerWorld authored, Vec3i origin, Turns asIf);
    List<MakerCommands.TemplateInfo> templates(World world, MakerWorld authored);
    /**
     * Either id or position may be null: meant passes whichever the call gave, and maker_set
     * passes only the origin to read a template back.
     */
    MakerCommands.Sought sought(World world, MakerWorld authored, String id, Vec3i position);
    String readingProblem(World world);
    int[] workbenchLoaded(World world);
    CompletionStage<List<MakerCommands.TemplateInfo>> templatesOverTicks(World world, MakerWorld authored);
    StateRotator rotator();
    /**
     * A command sender that hands each message it receives to onMessage; command and moved use it
     * to collect what a /km command says.
     */
    CommandSender listener(Consumer<Component> onMessage);
    void command(CommandSender sender, List<String> arguments);
    /**
     * Runs then once what is being built in the world is done; command and moved complete their
     * futures from it.
     */
    void whenBuilt(World world, Runnable then);
    KitStore published();
    Path tilesetFolder(String tileset);
    SurvivalCommands.Checked survival(World world, MakerWorld authored);
    /**
     * The check tool reads a null or empty kit as having no tiles to check.
     */
    Kit tileSet(World world, MakerWorld authored);
    MakerCommands.Published publishedAs(String id);
    /**
     * maker_preview reads null as no loaded world having that name.
     */
    Long seedOf(String worldName);
    Map<String, Object> worldCells(String worldName, int minX, int minZ, int side);
    int generatedIn(String worldName, int minX, int minZ, int maxX, int maxZ);
    /**
     * May give null, which maker_preview answers with an empty map.
     */
    MakerCommands.PreviewReport preview(World world);
    /**
     * Null is handed to SeaLevel.layers as an empty OptionalInt, and to seaLevelSays as it is.
     */
    Integer seaLevel(World world);
    BlockSink sink(World world);
    Vec3i blank(World world, MakerWorld authored);
    BlockData blockData(String state);
    void changed(World world, Vec3i min, Vec3i max);

    /** How the tile set's and the workbench's templates use each connector. */
    default List<ConnectorStats.Use> connectors(World world, MakerWorld authored) {
      // The tile-set templates and the workbench templates are read as two separate lists, so
      // ConnectorStats can count them apart.
      var grid = authored.templates();
      return ConnectorStats.count(TemplateScanner.found(world, grid).stream().map(f -> f.read(world)).toList(),
          TemplateScanner.workbench(world, grid).stream().map(f -> f.read(world)).toList(), rotator());
    }
  }

  /** The worlds in which a tool's command is still being carried out; one at a time per world. */
  static final class Running {
    /**
     * Holds world names rather than World objects. command's add fails for a name already held,
     * and the name is let go when the build completes or the command throws.
     */
    private final Set<String> busy = ConcurrentHashMap.newKeySet();
  }

  /** The template a call means, in its world; or the refusal saying why there is none. */
  record Meant(World world, MakerWorld authored, MakerCommands.TemplateInfo template, String refusal, String reason) {
    /**
     * Puts the reason code first and the refusal text second, the order ToolKit.refused takes.
     */
    Map<String, Object> refused() {
      return ToolKit.refused(reason, refusal);
    }

    /**
     * The arguments come in the order reason, refusal, the reverse of the record's components.
     */
    static Meant no(String reason, String refusal) {
      return new Meant(null, null, null, refusal, reason);
    }
  }

  /** The loaded world that authors a tileset, or null. */
  static World authoring(Host host, String tileset) {
    // A null worlds() is the broken state that unopened reports with host.broken(). Tilesets are
    // matched exactly, and the first loaded world found is returned.
    if (host.worlds() == null || tileset == null) return null;
    for (var world : host.loaded()) {
      if (host.authored(world).map(w -> w.tileset().equals(tileset)).orElse(false)) return world;
    }
    return null;
  }

  /** What a tool says when a tileset's maker world isn't loaded. */
  static String notOpen(String tileset) {
    // Used as the text of every refusal for a tileset that isn't loaded.
    return "No maker world for the tileset '" + tileset + "' is loaded; maker_open loads it.";
  }

  /** Why a tileset's maker world isn't there: not loaded, or no such tileset at all. */
  static String whyNotOpen(Host host, String tileset) {
    // NOT_LOADED only when the name is valid and its kit exists; a mistyped or unknown tileset
    // gets NOT_FOUND.
    return tileset != null && KitStore.isValidName(tileset) && host.kits().exists(tileset)
        ? ToolKit.NOT_LOADED : ToolKit.NOT_FOUND;
  }

  /** The refusal for a tileset whose maker world isn't loaded. */
  static Map<String, Object> unopened(Host host, String tileset) {
    // The broken state is checked first, since whyNotOpen would need host.kits() to answer.
    if (host.worlds() == null) return ToolKit.refused(ToolKit.REFUSED, host.broken());
    return ToolKit.refused(whyNotOpen(host, tileset), notOpen(tileset));
  }

  /** The template named by a call's 'tileset', 'template' and 'at'. */
  static Meant meant(Host host, Map<String, Object> given) {
    // Resolves in order: the world, then the name or position, then the host's lookup. The first
    // failure becomes a Meant carrying the refusal, and nothing is changed.
    var tileset = ToolKit.text(given, "tileset");
    var world = authoring(host, tileset);
    if (world == null) {
      var refused = unopened(host, tileset);
      // unopened's map is split back into its reason code and text so that Meant can rebuild it
      // later.
      return Meant.no(String.valueOf(refused.get(ToolKit.REASON)), String.valueOf(refused.get("text")));
    }
    var authored = host.authored(world).orElseThrow();
    var name = ToolKit.text(given, "template");
    // 'at' is optional and null when absent; a call needs it or a name.
    Vec3i at = BuildTools.point(given, "at", null);
    if (name == null && at == null) {
      return Meant.no(ToolKit.REFUSED, "Give the template's name, or where it stands as 'at'.");
    }
    var sought = host.sought(world, authored, name, at);
    // With no match, the refusal lists every template name the host found, so the caller can pick
    // one.
    if (sought.meant().isEmpty()) {
      return Meant.no(ToolKit.NOT_FOUND, (name != null ? "No template is named '" + name + "'" : "No template stands at "
          + BuildTools.said(at)) + " in '" + tileset + "'. Its templates: "
          + String.join(", ", sought.names()) + ".");
    }
    // Several matches are refused so that a change never lands on the wrong one of two same-named
    // templates; 'at' tells them apart.
    if (sought.meant().size() > 1) {
      return Meant.no(ToolKit.REFUSED, sought.meant().size() + " templates are named '" + name
          + "'; give 'at' as well, from maker_templates.");
    }
    return new Meant(world, authored, sought.meant().getFirst(), null, null);
  }

  /** Each side's connector blocks, by the side's name. */
  static Map<String, Object> sidesOf(Map<Direction, Connector> of) {
    // A LinkedHashMap keeps the sides in the order the given map iterates them.
    var sides = new LinkedHashMap<String, Object>();
    of.forEach((face, connector) -> sides.put(face.key(), connector.blocks()));
    return sides;
  }

  /** A template as the tools describe it. */
  static Map<String, Object> described(MakerCommands.TemplateInfo info) {
    // Builds the map that maker_templates and maker_set answer with, one entry per setting, using
    // the same keys maker_set accepts where they overlap.
    var settings = info.settings();
    var sides = sidesOf(info.sides());
    var out = new LinkedHashMap<String, Object>();
    out.put("name", settings.name());
    out.put("at", BuildTools.xyz(info.origin()));
    out.put("area", info.workbench() ? "workbench" : "tile set");
    out.put("weight", settings.weight());
    out.put("rotations", settings.turns().text());
    out.put("spawn", settings.spawn());
    out.put("tiles", info.tiles());
    out.put("sides", sides);
    // zone_warnings is left out entirely when there are none, not given as an empty list.
    if (!info.zoneWarnings().isEmpty()) out.put("zone_warnings", info.zoneWarnings());
    return out;
  }

  /** A template's settings with the ones a call gives changed; what's wrong with one is thrown. */
  static TileSettings changed(TileSettings s, Map<String, Object> given) {
    // Each setting changes only when the call gives it with the expected type: a weight given as
    // text, for example, is ignored. The name is passed through cleanName first.
    if (given.get("name") instanceof String name) s = new TileSettings(TileSettings.cleanName(name), s.weight(), s.turns(),
        s.spawn(), s.fill(), s.height(), s.distance(), s.biomeWeights(), s.script(), s.leftOutOf());
    if (given.get("spawn") instanceof Boolean spawn) s = new TileSettings(s.name(), s.weight(), s.turns(), spawn, s.fill(),
        s.height(), s.distance(), s.biomeWeights(), s.script(), s.leftOutOf());
    // A rotation text that Turns can't parse throws with Turns.HOW, which says how to write one.
    if (given.get("rotations") instanceof String text) s = s.withTurns(Turns.parse(text).orElseThrow(() ->
        new IllegalArgumentException(Turns.HOW + " Got '" + text + "'.")));
    // A blank fillKit clears the fill kit rather than setting an empty name.
    if (given.get("fillKit") instanceof String fill) s = s.withFill(fill.isBlank() ? null : fill);
    // An absent range keeps the current one, wrapped as an error-free Parsed, so both can go
    // through the same check and withRanges below. Given text such as "0..3" is parsed with its
    // kind.
    var height = given.get("height") instanceof String text ? Range.parse(text, Range.Kind.HEIGHT) : new Range.Parsed(s.height(), null);
    var distance = given.get("distance") instanceof String text ? Range.parse(text, Range.Kind.DISTANCE) : new Range.Parsed(s.distance(), null);
    // Either range's parse error is thrown before anything changes. Because s is only a local
    // copy, a throw leaves the template untouched.
    for (var parsed : List.of(height, distance)) if (!parsed.ok()) throw new IllegalArgumentException(parsed.error());
    s = s.withRanges(height.range(), distance.range());
    if (given.get("script") instanceof String script) {
      // "none" clears the script; any other text must pass scriptProblem, whose message is what
      // gets thrown.
      if (!script.equals("none") && TileSettings.scriptProblem(script) != null) throw new IllegalArgumentException(TileSettings.scriptProblem(script));
      s = s.withScript(script.equals("none") ? null : script);
    }
    var biome = ToolKit.text(given, "biome");
    // defaultWeight is applied before weight, so a call giving both ends with the given weight in
    // that biome.
    if (biome != null && ToolKit.flag(given, "defaultWeight")) s = s.withBiomeWeight(biome, null);
    if (given.get("weight") instanceof Number weight) {
      // Weights outside 0 to MAX_WEIGHT are refused. With a biome the weight goes to that biome
      // only, so weight 3 with biome "beach" leaves the default weight as it was.
      if (weight.doubleValue() < 0 || weight.doubleValue() > TileSettings.MAX_WEIGHT)
        throw new IllegalArgumentException("A weight is from 0 to " + TileSettings.formatWeight(TileSettings.MAX_WEIGHT) + " (got " + weight + ").");
      s = biome == null ? s.withWeight(weight.doubleValue()) : s.withBiomeWeight(biome, weight.doubleValue());
    }
    return s;
  }

  /** Settings with a weights row's default weight and biome weights put in. */
  static TileSettings weighted(TileSettings s, Map<?, ?> row) {
    // The default weight goes through changed, so it gets the same range check as maker_set.
    if (row.get("weight") != null) s = changed(s, ToolKit.map("weight", row.get("weight")));
    if (row.get("biomes") instanceof Map<?, ?> biomes) {
      for (var each : biomes.entrySet()) {
        // A null weight clears that biome's weight; any other value is checked as a biome weight.
        // For example, {"weight": 2, "biomes": {"beach": null, "forest": 5}} gives a default of 2,
        // drops beach's own weight and sets forest to 5.
        s = each.getValue() == null ? s.withBiomeWeight(String.valueOf(each.getKey()), null)
            : changed(s, ToolKit.map("biome", String.valueOf(each.getKey()), "weight", each.getValue()));
      }
    }
    return s;
  }

  /** The /km set line that gives a template these settings, with the given ones changed. */
  static List<String> setLine(TileSettings settings, Map<String, Object> changed) {
    // Argument order: set, the turns text, the weight, the name's words, then the flags. A weight
    // of 0 is written as "never".
    var line = new ArrayList<String>();
    line.add("set");
    line.add(settings.turns().text());
    line.add(settings.weight() == 0 ? "never" : String.valueOf(settings.weight()));
    // A name in changed overrides the current one and is split on spaces, so "Big Hall" becomes
    // the two arguments Big and Hall.
    line.addAll(List.of(String.valueOf(changed.getOrDefault("name", settings.name())).split(" ")));
    if (settings.spawn()) line.add("--spawn");
    // Fill, height and distance appear only when set; the --spawn flag only when spawn is true.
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
    // A null running, as maker_save passes, skips the one-at-a-time lock.
    var world = authoring(host, tileset);
    if (world == null) return CompletableFuture.completedFuture(unopened(host, tileset));
    // Set.add is false when the world's name is already held, so a second run in the same world is
    // refused instead of queued.
    if (running != null && !running.busy.add(world.getName())) {
      return CompletableFuture.completedFuture(ToolKit.refused("Another " + tool + " is still running in '"
          + world.getName() + "'; wait for it to finish."));
    }
    var said = new ArrayList<String>();
    // Warnings after a success line are red too, so a run that said a success line is done.
    var failed = new boolean[1];
    var succeeded = new boolean[1];
    var sender = host.listener(message -> {
      var text = PlainTextComponentSerializer.plainText().serialize(message);
      said.add(text);
      // A message counts as a failure when it begins with "Error" or is coloured red; any green
      // message counts as success.
      failed[0] |= text.startsWith("Error") || "red".equals(String.valueOf(message.color()));
      succeeded[0] |= "green".equals(String.valueOf(message.color()));
    });
    var line = new ArrayList<>(arguments);
    // The command is told to act in this world at the given position by the appended --at world x
    // y z.
    line.addAll(List.of("--at", world.getName(), String.valueOf(at.x()), String.valueOf(at.y()), String.valueOf(at.z())));
    var answer = new CompletableFuture<Map<String, Object>>();
    try {
      host.command(sender, line);
      // The lock is released only here or in the catch below, so it stays held while the world is
      // still building.
      host.whenBuilt(world, () -> {
        if (running != null) running.busy.remove(world.getName());
        var authored = host.authored(world).orElseThrow();
        var text = String.join("\n", said);
        // The run is refused only when something failed and nothing succeeded. The collected
        // messages become its text, and then's account is added only on success.
        answer.complete(failed[0] && !succeeded[0] ? ToolKit.refused(text) : ToolKit.done(text, then.apply(world, authored)));
      });
    } catch (RuntimeException e) {
      // A command that throws lets go of the world at once and fails the future with the
      // exception.
      if (running != null) running.busy.remove(world.getName());
      answer.completeExceptionally(e);
    }
    return answer;
  }

  /** Moves several templates, or all of an area's, to the tile set or the workbench. */
  static CompletionStage<Map<String, Object>> moved(Host host, Running running, String tileset, Object templates,
      boolean all, boolean toTileSet) {
    // Resolves every origin before anything moves, so a single bad name or position refuses the
    // whole call.
    var world = authoring(host, tileset);
    if (world == null) return CompletableFuture.completedFuture(unopened(host, tileset));
    var authored = host.authored(world).orElseThrow();
    var origins = new ArrayList<Vec3i>();
    if (all) {
      // workbench() == toTileSet picks the other area's templates: moving to the tile set takes
      // every workbench template, and the reverse.
      for (var info : host.templates(world, authored)) if (info.workbench() == toTileSet) origins.add(info.origin());
    } else {
      for (var each : (List<?>) templates) {
        // Each item is either an 'at' map or a template name, and is resolved through meant
        // exactly as a single call would be.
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
    // The answer waits for the world to finish building, then lists where each template went, in
    // the same order as the origins.
    host.whenBuilt(world, () -> answer.complete(ToolKit.done(String.join("\n", said), ToolKit.map("moved",
        destinations.stream().map(d -> ToolKit.map("x", d.x(), "y", d.y(), "z", d.z())).toList()))));
    return answer;
  }

  /** The world tools: the maker's own, then each tool class's. */
  static List<ToolKit.Tool> tools(Host host, MakerWorldCommands worldCommands) {
    // A single Running is shared by every tool in this list, BuildTools' included, so they are
    // never run together in one world.
    var running = new Running();
    var tileset = ToolKit.string("tileset", "The tileset whose maker world is meant.");
    var tools = new ArrayList<ToolKit.Tool>();
    tools.add(ToolKit.tool("maker_worlds_list", "The maker worlds this server keeps: each world's name, its"
        + " tileset and tile size, and whether it's loaded.", List.of(), given -> {
          if (host.worlds() == null) return ToolKit.refused(ToolKit.REFUSED, host.broken());
          var listed = new ArrayList<Map<String, Object>>();
          for (var world : host.worlds().list(host.loaded())) {
            // Only worlds whose generator id starts with "KowloonMaker:" and parses are listed.
            // Parse problems are dropped by the empty consumer.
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
          // Without 'size', an empty OptionalInt leaves the choice to opening.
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
          // The tile-set count is the total minus the workbench count.
          var bench = templates.stream().filter(MakerCommands.TemplateInfo::workbench).count();
          var saved = host.saved(world, authored);
          return ToolKit.done("'" + name + "': " + (templates.size() - bench) + " templates in the tile set, " + bench
              + " on the workbench; saved: " + saved.name().toLowerCase(Locale.ROOT) + ".",
              ToolKit.map("tileset", name, "world", world.getName(), "size", authored.size(),
                  "tile_set", templates.size() - bench, "workbench", bench,
                  "saved", saved.name().toLowerCase(Locale.ROOT), "building", host.building(world)));
        }));
    var at = ToolKit.optional(new ToolKit.Argument("at", BuildTools.point("Where the template stands, as maker_templates"
        + " gives it, for when two share a name."), false));
    tools.add(ToolKit.tool("maker_templates", "The templates of a tileset's maker world: each one's name, where it"
        + " stands, its area, settings and sides; or one, by 'template' or 'at', with 'turns' the sides of its turns"
        + " and with 'rotations' those of the turns that many would allow it.", List.of(tileset,
            ToolKit.optional(ToolKit.string("template", "Only the templates with this name.")), at,
            ToolKit.flag("turns", "The sides of each of the template's turns."),
            ToolKit.optional(ToolKit.string("rotations", "Turns to show its sides in, such as 0,90, or 1, 2 or 4."))), given -> {
          // Any of 'at', 'turns' or 'rotations' switches to the single-template view, which needs
          // meant. 'template' alone only filters the list and may match several templates.
          if (given.containsKey("at") || given.containsKey("turns") || given.containsKey("rotations")) {
            var meant = meant(host, given);
            if (meant.refusal() != null) return meant.refused();
            var one = new LinkedHashMap<>(described(meant.template()));
            var rotations = ToolKit.text(given, "rotations");
            var asIf = rotations == null ? null : Turns.parse(rotations).orElse(null);
            // Rotations that can't be parsed are refused with Turns.HOW, not silently ignored.
            if (rotations != null && asIf == null) return ToolKit.refused(Turns.HOW);
            // Turns are shown either as rotations asks or, with only the flag, for the template's
            // own turns.
            if (asIf != null || ToolKit.flag(given, "turns")) {
              one.put("turns", host.turns(meant.world(), meant.authored(), meant.template().origin(), asIf).stream()
                  .map(t -> ToolKit.map("turn", t.turn(), "sameAs", t.sameAs(), "sides", sidesOf(t.sides()))).toList());
            }
            return ToolKit.done("'" + meant.template().settings().name() + "' in '" + ToolKit.text(given, "tileset") + "'.",
                ToolKit.map("templates", List.of(one)));
          }
          var name = ToolKit.text(given, "tileset");
          var world = authoring(host, name);
          if (world == null) return unopened(host, name);
          var only = ToolKit.text(given, "template");
          var listed = host.templates(world, host.authored(world).orElseThrow()).stream()
              .filter(t -> only == null || only.equals(t.settings().name())).map(MakerTools::described).toList();
          return ToolKit.done(listed.size() + " templates in '" + name + "'.", ToolKit.map("templates", listed));
        }));
    var template = ToolKit.string("template", "The template's name.");
    tools.add(ToolKit.tool("maker_set", "Changes a template's settings, as /km set does: only the arguments given change."
        + " With 'biome', 'weight' is its weight there, and 'defaultWeight' takes that weight away.", List.of(tileset,
            ToolKit.optional(template), at, ToolKit.optional(ToolKit.string("name", "Its new name.")),
            ToolKit.optional(ToolKit.number("weight", "How often it is chosen; 0 for a last resort.")),
            ToolKit.optional(ToolKit.string("rotations", "Its turns, such as 0,90,180,270, or a count: 1, 2 or 4.")),
            ToolKit.flag("spawn", "Whether players may spawn in it."),
            ToolKit.optional(ToolKit.string("fillKit", "The kit its fill zone is filled from; empty for none.")),
            ToolKit.optional(ToolKit.string("height", "Its height range in tiles from sea level, such as 0..3; empty for none.")),
            ToolKit.optional(ToolKit.string("distance", "Its distance range in blocks from X 0, Z 0, such as 0..500; empty for none.")),
            ToolKit.optional(ToolKit.string("biome", "The biome 'weight' and 'defaultWeight' are for.")),
            ToolKit.flag("defaultWeight", "Takes the template's weight in 'biome' away, so its default weight counts there."),
            ToolKit.optional(ToolKit.string("script", "The script its tiles run; 'none' for none."))), given -> {
          var meant = meant(host, given);
          if (meant.refusal() != null) return meant.refused();
          var info = meant.template();
          TileSettings settings;
          try {
            // Validation errors from changed become the refusal text; nothing reaches the host.
            settings = changed(info.settings(), given);
          } catch (IllegalArgumentException e) {
            return ToolKit.refused(e.getMessage());
          }
          // Null from settings means the change was stored.
          var refusal = host.settings(meant.world(), meant.authored(), Map.of(info.origin(), settings));
          if (refusal != null) return ToolKit.refused(refusal);
          // The template is read back by its origin so that the answer shows what was actually
          // stored.
          var now = host.sought(meant.world(), meant.authored(), null, info.origin()).meant().getFirst();
          return ToolKit.done("Saved " + settings.name() + ": weight " + TileSettings.formatWeight(settings.weight())
              + ", rotations " + settings.turns().text() + ".", described(now));
        }));
    // The row schema is shared by 'set' and 'all'; 'all' ignores a row's template and 'at'.
    var row = ToolKit.object("One template's weights.", List.of(ToolKit.optional(template), at,
        ToolKit.optional(ToolKit.number("weight", "Its default weight.")),
        ToolKit.optional(new ToolKit.Argument("biomes", ToolKit.map("type", "object", "description",
            "Its weight in each named biome; null gives it its default weight there.",
            "additionalProperties", ToolKit.map("type", List.of("number", "null"))), false))));
    tools.add(ToolKit.tool("maker_weights", "A tileset's weights as a table: a row for each template, with its default"
        + " weight and its weights by biome. With 'set' or 'all', changes them first: all or none, leaving alone what a row"
        + " doesn't name.", List.of(tileset, ToolKit.optional(ToolKit.list("set", "Rows to change, each naming its template.",
            row)), ToolKit.optional(new ToolKit.Argument("all", row, false))), given -> {
          var name = ToolKit.text(given, "tileset");
          var world = authoring(host, name);
          if (world == null) return unopened(host, name);
          var authored = host.authored(world).orElseThrow();
          // Keyed by origin, in insertion order. 'all' is applied first, then each 'set' row is
          // laid over whatever is already there for that template, so a row refines 'all' rather
          // than replacing it.
          var changes = new LinkedHashMap<Vec3i, TileSettings>();
          try {
            if (given.get("all") instanceof Map<?, ?> all) {
              for (var info : host.templates(world, authored)) changes.put(info.origin(), weighted(info.settings(), all));
            }
            if (given.get("set") instanceof List<?> rows) {
              for (var each : rows) {
                var one = (Map<?, ?>) each;
                var meant = meant(host, ToolKit.map("tileset", name, "template", one.get("template"), "at", one.get("at")));
                if (meant.refusal() != null) return meant.refused();
                var origin = meant.template().origin();
                changes.put(origin, weighted(changes.getOrDefault(origin, meant.template().settings()), one));
              }
            }
          } catch (IllegalArgumentException e) {
            // Every row is checked before the host is called, so an error here leaves all weights
            // unchanged.
            return ToolKit.refused(e.getMessage() + " No weight was changed.");
          }
          // Without changes the tool only reads the table.
          if (!changes.isEmpty()) {
            var refusal = host.settings(world, authored, changes);
            if (refusal != null) return ToolKit.refused(refusal);
          }
          var table = host.templates(world, authored).stream().map(info -> ToolKit.map("template", info.settings().name(),
              "at", BuildTools.xyz(info.origin()), "area", info.workbench() ? "workbench" : "tile set",
              "weight", info.settings().weight(), "biomes", info.settings().biomeWeights())).toList();
          return ToolKit.done((changes.isEmpty() ? "" : "Changed the weights of " + changes.size() + " templates. ")
              + table.size() + " templates in '" + name + "'.", ToolKit.map("weights", table));
        }));
    tools.add(ToolKit.tool("maker_biomes", "A tileset's biomes: each one's name, game biome and stops along the line"
        + " from 0 to 100. With 'set', replaces them all first.", List.of(tileset, ToolKit.optional(ToolKit.list("set",
            "The tileset's biomes, in place of the ones it has.", ToolKit.object("One biome.", List.of(
                ToolKit.string("name", "Its name."), ToolKit.string("game", "Its game biome, such as minecraft:beach."),
                ToolKit.optional(new ToolKit.Argument("stops", ToolKit.map("type", "array", "description",
                    "Where it begins, as percentages.", "items", ToolKit.map("type", "string")), false))))))), given -> {
          var name = ToolKit.text(given, "tileset");
          var world = authoring(host, name);
          if (world == null) return unopened(host, name);
          var said = "";
          if (given.get("set") instanceof List<?> set) {
            var biomes = new ArrayList<MakerCommands.BiomeGiven>();
            for (var each : set) {
              var one = (Map<?, ?>) each;
              // Stops are turned into text whatever JSON type they came as, and left empty when
              // missing.
              var stops = one.get("stops") instanceof List<?> l ? l.stream().map(String::valueOf).toList() : List.<String>of();
              biomes.add(new MakerCommands.BiomeGiven(String.valueOf(one.get("name")), String.valueOf(one.get("game")), stops));
            }
            said = host.setBiomes(world, biomes);
            // A "!" prefix marks the host's refusal; on success its message is added in front of
            // the listing.
            if (said.startsWith("!")) return ToolKit.refused(said.substring(1));
          }
          // Read back from the world after any change, so the listing shows what is stored.
          var listed = MakerBiomes.read(world).named().stream()
              .map(b -> ToolKit.map("name", b.name(), "game", b.biome(), "stops", b.at())).toList();
          return ToolKit.done((said.isEmpty() ? "" : said + " ") + listed.size() + " biomes in '" + name + "'.",
              ToolKit.map("biomes", listed));
        }));
    tools.add(ToolKit.tool("maker_sealevel", "A tileset's sea level and the layers a world of it has: the lowest and"
        + " highest, counted from sea level's, and the Y each starts at.", List.of(tileset), given -> {
          var name = ToolKit.text(given, "tileset");
          var world = authoring(host, name);
          if (world == null) return unopened(host, name);
          var size = host.authored(world).orElseThrow().size();
          var set = host.seaLevel(world);
          // The layers are worked out from the world's minimum height and full height. A layer's Y
          // is zeroY plus layer times size: with zeroY 64 and size 8, layer -2 starts at 48.
          var layers = SeaLevel.layers(world.getMinHeight(), world.getMaxHeight() - world.getMinHeight(), size,
              set == null ? OptionalInt.empty() : OptionalInt.of(set));
          return ToolKit.done(MakerCommands.seaLevelSays(world, size, set), ToolKit.map("seaLevel", set,
              "lowest", ToolKit.map("layer", layers.lowest(), "y", layers.zeroY() + layers.lowest() * size),
              "highest", ToolKit.map("layer", layers.highest(), "y", layers.zeroY() + layers.highest() * size),
              "layerY", layers.zeroY(), "size", size));
        }));
    // Runs /km update through command at the origin, holding the shared lock while the world
    // rebuilds.
    tools.add(ToolKit.later("maker_update", "Files a tileset's templates into their rows and lays its map, biome,"
        + " connector and variant panels again, as /km update does.", List.of(tileset),
        given -> command(host, running, "maker_update", ToolKit.text(given, "tileset"), List.of("update"), new Vec3i(0, 0, 0),
            (w, authored) -> ToolKit.map("tileset", authored.tileset()))));
    tools.add(ToolKit.later("maker_preview", "Builds a preview of a tileset's kit beside its workbench, as /km gen does;"
        + " with 'seed', of that seed, and with 'world', of that world's seed.", List.of(tileset,
            ToolKit.optional(ToolKit.integer("seed", "The seed to build.")),
            ToolKit.optional(ToolKit.string("world", "A world whose seed to build."))), given -> {
          var seed = ToolKit.whole(given, "seed");
          var from = ToolKit.text(given, "world");
          // A world's seed takes the place of any 'seed' given.
          if (from != null) {
            seed = host.seedOf(from);
            if (seed == null) return CompletableFuture.completedFuture(ToolKit.refused(ToolKit.NOT_FOUND,
                "No world named '" + from + "' is loaded."));
          }
          var line = new ArrayList<>(List.of("generate"));
          // Without a seed, "generate" runs with no --seed at all.
          if (seed != null) line.addAll(List.of("--seed", String.valueOf(seed)));
          return command(host, running, "maker_preview", ToolKit.text(given, "tileset"), line, new Vec3i(0, 0, 0),
              (w, authored) -> {
                var report = host.preview(w);
                // Only the seed of the preview that was built is reported, once the build is done.
                return report == null ? ToolKit.map() : ToolKit.map("seed", report.seed());
              });
        }));
    // BuildTools gets the same Running, so its commands share the per-world lock.
    tools.addAll(BuildTools.tools(host, running));
    tools.addAll(ScriptTools.tools(host));
    return tools;
  }

  /** The kit tools: saving a maker world into its tileset's kit. */
  static List<ToolKit.Tool> kitTools(Host host) {
    // These tools are kept apart from the world tools, in a list of their own.
    var tileset = ToolKit.string("tileset", "The tileset whose maker world is saved.");
    return List.of(ToolKit.later("maker_save", "Saves a tileset's maker world into its kit, as /km save does.",
        List.of(tileset), given -> {
          var name = ToolKit.text(given, "tileset");
          var world = authoring(host, name);
          if (world == null) return CompletableFuture.completedFuture(unopened(host, name));
          // A null Running means saves are not held back by the lock that the world tools use.
          return command(host, null, "maker_save", name, List.of("save"), new Vec3i(0, 0, 0),
              (w, authored) -> ToolKit.map("tileset", name, "saved", host.saved(w, authored).name().toLowerCase(Locale.ROOT)));
        }));
  }

  /** Every tool's definition, built with no host. */
  static List<Map<String, Object>> definitions() {
    // Built with a null host and null commands; only each tool's definition is read here, so the
    // bodies are never run.
    var all = new ArrayList<>(tools(null, null));
    all.addAll(kitTools(null));
    return all.stream().map(ToolKit.Tool::definition).toList();
  }
}
