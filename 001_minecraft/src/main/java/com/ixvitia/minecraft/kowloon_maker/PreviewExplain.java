/*
 * Builds a sentence and a matching structured map for two questions about a finished preview: why
 * one cell holds what it does, and where one template fit across the whole grid. Both answers
 * first group the compiled kit's tiles into families, one per template, and rebuild a CellFit.Cell
 * from the placed neighbors, the floor and ceiling flags, the height above sea and the distance.
 * CellFit then gives each family a single verdict. The cell answer sorts families by verdict, and
 * for an empty cell or a last resort asks CellFit which limits conflict. The template answer
 * tallies verdicts over every cell, and gives a neighbor summary instead when the template fits
 * everywhere.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.BlockStates;
import com.ixvitia.minecraft.kowloon_core.model.Connector;
import com.ixvitia.minecraft.kowloon_core.model.Direction;
import com.ixvitia.minecraft.kowloon_core.model.Tile;
import com.ixvitia.minecraft.kowloon_core.model.TileSettings;
import com.ixvitia.minecraft.kowloon_core.solver.CellFit;
import com.ixvitia.minecraft.kowloon_core.solver.CompiledKit;
import com.ixvitia.minecraft.kowloon_core.tools.CellGrids;
import com.ixvitia.minecraft.kowloon_core.tools.ToolKit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * Explains a preview: for one cell, what stands there, which templates fit and which limits ruled
 * the others out; for one template, where it fit across the preview and what ruled it out elsewhere.
 *
 * <p>The verdicts come from {@link CellFit}.
 */
final class PreviewExplain {

  /** How many templates a list names before it counts the rest. */
  static final int NAMES = 8;

  /** Said at the end of each answer: not what the solver had settled when it chose the cell. */
  static final String FINISHED = "This is what fits the finished preview, not what the solver had settled "
      + "when it chose.";

  /**
   * The class holds only static members, and the private constructor keeps it from being
   * instantiated elsewhere.
   */
  private PreviewExplain() {}

  /** The tiles of one template: those with the same recorded origin template, else the same name. */
  record Family(String name, List<Integer> tiles) {}

  /**
   * Groups tile indexes under a key: "template X" when kit.origin(t) records an origin, else "name
   * N". Turned copies of one template therefore share a family, and tiles without an origin group
   * by name. The prefixes keep the two kinds of key apart, so two families can still end up with
   * the same display name. LinkedHashMap keeps the families in order of their first tile index.
   * Example: tiles 0 and 1 with origin template a, and tile 2 named b with no origin, give the
   * families [0, 1] and [2].
   */
  static List<Family> families(CompiledKit compiled) {
    var kit = compiled.kit();
    var byTemplate = new LinkedHashMap<String, List<Integer>>();
    for (var t = 0; t < kit.size(); t++) {
      var name = kit.tiles().get(t).name();
      byTemplate
          .computeIfAbsent(
              kit.origin(t).map(origin -> "template " + origin.template()).orElse("name " + name),
              template -> new ArrayList<>())
          .add(t);
    }
    var families = new ArrayList<Family>();
    for (var tiles : byTemplate.values()) {
      // A family is named after its first tile, which also stands for the whole family wherever
      // one tile is consulted below.
      families.add(new Family(kit.tiles().get(tiles.getFirst()).name(), tiles));
    }
    return families;
  }

  /** The cell with the neighbors of the finished preview; -1 where a neighbor lies outside it. */
  static CellFit.Cell cell(PreviewLayout layout, int x, int layer, int z) {
    // The sea layer and the distance grid come from the solved state, which the callers check for
    // null before calling this.
    var solved = layout.solved();
    // There is one slot per Direction, indexed by ordinal, so a side's neighbor is read back as
    // neighbors[side.ordinal()].
    var neighbors = new int[6];
    for (var side : Direction.values()) {
      var nx = x + side.offset().x();
      var ny = layer + side.offset().y();
      var nz = z + side.offset().z();
      // A neighbor inside the preview is whatever tile stands there, and that can itself be -1
      // when the cell is empty. A -1 here therefore means either outside the preview or empty.
      neighbors[side.ordinal()] = inside(layout, nx, ny, nz) ? layout.tile(nx, ny, nz) : -1;
    }
    // The floor and ceiling flags depend on the layer alone. The height is counted from the sea
    // layer, so layer 5 with sea layer 3 gives 2. The distance is read row-major from an
    // across-by-across array, so x 2, z 1 and across 10 read index 12.
    return new CellFit.Cell(
        neighbors,
        layer == 0,
        layer == layout.layers() - 1,
        layer - solved.seaLayer(),
        solved.distance()[z * layout.across() + x]);
  }

  /**
   * x and z must lie in 0 to across - 1 and layer in 0 to layers - 1. The grid is square in plan
   * and uses one size for both horizontal axes.
   */
  private static boolean inside(PreviewLayout layout, int x, int layer, int z) {
    return x >= 0
        && z >= 0
        && layer >= 0
        && x < layout.across()
        && z < layout.across()
        && layer < layout.layers();
  }

  /**
   * The weight is the layout's weight at this cell times the kit's multiplier for the cell's
   * height and distance. A zero in either factor gives 0.
   */
  private static double weightThere(
      PreviewLayout layout, int tile, CellFit.Cell cell, int x, int layer, int z) {
    return layout.weight(tile, x, layer, z)
        * layout.solved().kit().multiplier(tile, cell.layer(), cell.distance());
  }

  /** A connector for a sentence, with the minecraft: prefix dropped; a wildcard is said as glass. */
  static String said(Connector patch) {
    // A wildcard is answered before its blocks are read, so its block list never shows up in a
    // sentence.
    if (patch.isWildcard()) {
      return "glass";
    }
    // Blocks are shortened before they are compared. If every entry names the same block, that one
    // name stands alone; otherwise the full list, duplicates included, goes in brackets. For
    // example, [minecraft:stone, minecraft:stone] is said as stone, and [minecraft:stone,
    // other:dirt] as [stone, other:dirt]. An empty list has no distinct entry, so it is said as
    // [].
    var blocks = patch.blocks().stream().map(PreviewExplain::brief).toList();
    return blocks.stream().distinct().count() == 1
        ? blocks.getFirst()
        : "[" + String.join(", ", blocks) + "]";
  }

  /**
   * Only a leading minecraft: namespace is stripped. Any other namespace is kept in full.
   */
  private static String brief(String state) {
    return state.startsWith("minecraft:") ? state.substring("minecraft:".length()) : state;
  }

  private static String weight(double weight) {
    return TileSettings.formatWeight(weight);
  }

  /** The refusal when the preview kept no kit to explain it by. */
  static final String NO_ACCOUNT = "This preview kept nothing of the kit it was solved from, "
      + "so it can't be explained. Build another with maker_preview.";

  /** How many of the commonest entries a list names. */
  static final int COMMONEST = 4;

  /** Air in its three ids, all counted as empty. */
  private static final Set<String> AIR = Set.of("minecraft:air", "minecraft:cave_air", "minecraft:void_air");

  /** How many blocks of the tile's content are not air. */
  static int blocks(Tile tile) {
    // Every position of the content box is visited, height by length by width, so the count ranges
    // from 0 to width * height * length.
    var content = tile.content();
    var blocks = 0;
    for (var y = 0; y < content.height(); y++) {
      for (var z = 0; z < content.length(); z++) {
        for (var x = 0; x < content.width(); x++) {
          // Each state is compared by its block id rather than its full state text, and all three
          // air ids count as empty.
          if (!AIR.contains(BlockStates.blockId(content.get(x, y, z)))) {
            blocks++;
          }
        }
      }
    }
    return blocks;
  }

  /** Whether the cell holds a last resort, as {@link PreviewLayout#lastResort} records it. */
  static boolean lastResort(PreviewLayout layout, int x, int layer, int z) {
    return layout.lastResort(x, layer, z);
  }

  /** Explains one cell: what stands there, its neighbors, which templates fit and what ruled out the rest. */
  static Map<String, Object> cell(
      String world, PreviewLayout layout, Map<String, Object> preview, int x, int layer, int z) {
    // With no solved kit there are no verdicts to rebuild, so this check runs before anything
    // reads layout.solved().
    if (layout.solved() == null) {
      return ToolKit.refused(NO_ACCOUNT);
    }
    // Out-of-range coordinates are refused with the valid ranges spelled out. For example, across
    // 16 and 4 layers give x and z 0 to 15 and layer 0 to 3.
    if (!inside(layout, x, layer, z)) {
      return ToolKit.refused("The preview is "
          + layout.across()
          + " x "
          + layout.across()
          + " cells and "
          + layout.layers()
          + " layers: x and z run 0 to "
          + (layout.across() - 1)
          + " and layer 0 to "
          + (layout.layers() - 1)
          + ", and "
          + x
          + ", "
          + layer
          + ", "
          + z
          + " is outside it.");
    }
    var kit = layout.solved().kit();
    // This resolves to the cell-building overload above, picked by its parameter list, and not to
    // this method.
    var cell = cell(layout, x, layer, z);
    var placed = layout.tile(x, layer, z);
    var lastResort = lastResort(layout, x, layer, z);
    var sides = new LinkedHashMap<String, Object>();

    // A null biome drops the biome clause from the first sentence and is passed on as null in the
    // map.
    var biome = layout.biome(x, layer, z);
    var text = new StringBuilder(
        "Cell "
            + x
            + ", "
            + layer
            + ", "
            + z
            + " of the preview in '"
            + world
            + "', height "
            + cell.layer()
            + (biome == null ? "" : ", in the biome '" + biome + "'")
            + ": "
            + (placed == PreviewLayout.EMPTY
                ? "nothing could fill it."
                : "a tile of '"
                    + kit.tile(placed).name()
                    + "', turned "
                    + layout.turn(x, layer, z)
                    + (lastResort ? ", whose weight there is 0: a last resort." : ".")));

    // For a last resort or an empty cell: the limits that together leave no template with a weight.
    Map<String, Object> why = null;
    // Only an empty cell or a last resort needs a why, because any other cell holds something with
    // a weight.
    if (lastResort || placed == PreviewLayout.EMPTY) {
      // A family counts as weighted when the layout weight of its first tile at this cell is
      // positive. The first tile speaks for all of its turns.
      var weighted =
          families(kit).stream().filter(f -> layout.weight(f.tiles().getFirst(), x, layer, z) > 0).toList();
      // A null conflict leaves why null. The text then has no Why line, and the map's verdict is
      // null.
      var conflict = CellFit.conflict(kit, weighted.stream().map(Family::tiles).toList(), cell);
      if (conflict != null) {
        // verdict writes its sentences into text right here, so the Why follows the first sentence
        // and comes before the neighbor list.
        why = verdict(kit, weighted, cell, conflict, text);
      }
    }

    text.append("\nIts neighbors as placed, and the patch each shows it:");
    for (var side : Direction.values()) {
      var nx = x + side.offset().x();
      var ny = layer + side.offset().y();
      var nz = z + side.offset().z();
      // Floor and ceiling are tested before the general bounds check. A step below layer 0 or
      // above the top layer is therefore named as the world's floor or ceiling, not the preview's
      // edge.
      var edge = ny < 0
          ? "the world's floor"
          : ny >= layout.layers() ? "the world's ceiling" : !inside(layout, nx, ny, nz) ? "the preview's edge" : null;
      var neighbor = cell.neighbors()[side.ordinal()];
      // A neighbor inside the preview that holds -1 is reported as an empty cell.
      if (edge == null && neighbor < 0) {
        edge = "an empty cell";
      }
      if (edge != null) {
        sides.put(side.key(), ToolKit.map("is", edge));
        text.append("\n  ").append(side.key()).append(": ").append(edge);
      } else {
        // The patch a neighbor shows this cell is its connector on the opposite side. For side up,
        // that is the neighbor's down connector.
        var shows = kit.tile(neighbor).connector(side.opposite());
        sides.put(
            side.key(),
            ToolKit.map(
                "template",
                kit.tile(neighbor).name(),
                "turns",
                layout.turn(nx, ny, nz),
                "patch",
                shows.blocks()));
        text.append("\n  ")
            .append(side.key())
            .append(": '")
            .append(kit.tile(neighbor).name())
            .append("' turned ")
            .append(layout.turn(nx, ny, nz))
            .append(", showing ")
            .append(said(shows));
      }
    }

    // Every template, sorted by what rules it out here.
    var fits = new ArrayList<Map<String, Object>>();
    // Ruled-out families are bucketed by cause so that each cause is listed once. EnumMap keeps
    // the sides in Direction order.
    var bySide = new EnumMap<Direction, List<Family>>(Direction.class);
    var byHeight = new ArrayList<Family>();
    var byDistance = new ArrayList<Family>();
    var byFloor = new ArrayList<Family>();
    var byCeiling = new ArrayList<Family>();
    for (var family : families(kit)) {
      // Each family gets one verdict with one cause, and the switch covers all six causes, so
      // every family lands in exactly one bucket.
      var verdict = CellFit.template(kit, family.tiles(), cell);
      switch (verdict.cause()) {
        case FITS -> {
          // The weight is read from the placed tile when this family holds it. Otherwise it is
          // read from the first turn that CellFit lists as fitting here.
          var fitting =
              family.tiles().contains(placed) ? placed : CellFit.fitting(kit, family.tiles(), cell).getFirst();
          // placed is true or null, never false. The sort and the counts below test it with
          // Boolean.TRUE.equals, so both cases read as not placed.
          fits.add(
              ToolKit.map(
                  "template",
                  family.name(),
                  "weight",
                  weightThere(layout, fitting, cell, x, layer, z),
                  "placed",
                  family.tiles().contains(placed) ? true : null));
        }
        case HEIGHT -> byHeight.add(family);
        case DISTANCE -> byDistance.add(family);
        case FLOOR -> byFloor.add(family);
        case CEILING -> byCeiling.add(family);
        case SIDE -> bySide.computeIfAbsent(verdict.side(), d -> new ArrayList<>()).add(family);
      }
    }

    // The placed template first, then the others by their weight there.
    fits.sort(Comparator.comparing((Map<String, Object> e) -> !Boolean.TRUE.equals(e.get("placed")))
        .thenComparing(e -> -((Number) e.get("weight")).doubleValue()));
    // others counts fitting families other than the placed one. It drives both the "No other
    // template fits" remark and the last-resort note.
    var others = fits.stream().filter(e -> !Boolean.TRUE.equals(e.get("placed"))).count();
    text.append("\nFit here (").append(fits.size()).append("): ");
    if (fits.isEmpty()) {
      text.append("none of the kit's templates.");
    } else {
      // Only the first NAMES entries are named and the rest are counted. For example, 11 fits give
      // 8 names followed by ", and 3 more."
      text.append(String.join(
          ", ",
          fits.stream()
              .limit(NAMES)
              .map(e -> e.get("template")
                  + " ("
                  + (Boolean.TRUE.equals(e.get("placed")) ? "placed, " : "")
                  + "weight "
                  + weight(((Number) e.get("weight")).doubleValue())
                  + ")")
              .toList()));
      text.append(fits.size() > NAMES ? ", and " + (fits.size() - NAMES) + " more." : ".");
    }
    // The remark is skipped when the cell is empty, because no placed family was then set apart
    // from others.
    if (placed != PreviewLayout.EMPTY && others == 0) {
      text.append(" No other template fits.");
    }

    var ruledOut = new LinkedHashMap<String, Object>();
    for (var entry : bySide.entrySet()) {
      var side = entry.getKey();
      // The wanted patch is read once per side, since every family ruled out by that side faces
      // the same neighbor connector.
      var wants = kit.tile(cell.neighbors()[side.ordinal()]).connector(side.opposite());
      var templates = new ArrayList<Map<String, Object>>();
      for (var family : entry.getValue().subList(0, Math.min(NAMES, entry.getValue().size()))) {
        // has holds the distinct block lists the family's turns show on this side. A family whose
        // turns all show the same patch gives a single entry.
        var has = family.tiles().stream()
            .map(t -> kit.tile(t).connector(side).blocks())
            .distinct()
            .toList();
        templates.add(ToolKit.map("template", family.name(), "has", has));
      }
      ruledOut.put(
          side.key(), ToolKit.map("count", entry.getValue().size(), "wants", wants.blocks(), "templates", templates));
      text.append("\nRuled out by the ")
          .append(side.key())
          .append(" side (")
          .append(entry.getValue().size())
          .append("), which wants ")
          .append(said(wants))
          .append(": ")
          .append(String.join(
              ", ",
              entry.getValue().stream()
                  .limit(NAMES)
                  .map(family -> family.name()
                      + " (has "
                      + String.join(
                          " or ",
                          family.tiles().stream()
                              .map(t -> said(kit.tile(t).connector(side)))
                              .distinct()
                              .toList())
                      + ")")
                  .toList()))
          .append(entry.getValue().size() > NAMES
              ? ", and " + (entry.getValue().size() - NAMES) + " more."
              : ".");
    }
    // Floor and ceiling limits carry no range, so their range function returns null and group
    // leaves out the parenthesis.
    group(ruledOut, text, "floor",
        "Ruled out by the world's floor, where only a tile with bedrock below may go", byFloor,
        f -> null);
    group(ruledOut, text, "ceiling",
        "Ruled out by the world's ceiling, where only a tile with bedrock above may go", byCeiling,
        f -> null);
    // Height and distance ranges are read from the family's first tile, which stands for all its
    // turns.
    group(ruledOut, text, "height",
        "Ruled out by its height range", byHeight,
        f -> kit.tile(f.tiles().getFirst()).height().text());
    group(ruledOut, text, "distance",
        "Ruled out by its distance range", byDistance,
        f -> kit.tile(f.tiles().getFirst()).distance().text());

    String note = null;
    // This note applies only to a last resort with other fitting families. Those verdicts use the
    // finished neighbors, which the solver had not yet settled when it filled the cell.
    if (lastResort && others > 0) {
      note = "A last resort stands where "
          + (others == 1 ? "another template fits" : others + " other templates fit")
          + " now: the solver chose this cell before those neighbors were settled, when "
          + "nothing with a weight fit.";
      text.append('\n').append(note);
    }
    text.append('\n').append(FINISHED);
    // The map mirrors the text. Lists are cut to NAMES, as in the sentences, while their counts
    // stay in full.
    return ToolKit.done(
        text.toString(),
        ToolKit.map(
            "preview",
            preview,
            "cell",
            ToolKit.map("x", x, "layer", layer, "z", z),
            "height",
            cell.layer(),
            "biome",
            biome,
            "template",
            placed == PreviewLayout.EMPTY ? null : kit.tile(placed).name(),
            "turns",
            placed == PreviewLayout.EMPTY ? null : layout.turn(x, layer, z),
            "lastResort",
            lastResort ? true : null,
            "sides",
            sides,
            "fits",
            ToolKit.map(
                "count",
                fits.size(),
                "templates",
                fits.subList(0, Math.min(NAMES, fits.size()))),
            "ruledOut",
            ruledOut,
            "note",
            note,
            "verdict",
            why));
  }

  /** A limit as named in a sentence. */
  private static String named(CellFit.Verdict limit, CellFit.Cell cell) {
    // Phrases a limit for the Why sentences. Only HEIGHT quotes a number, the cell's own height;
    // DISTANCE names the limit but gives no value.
    return switch (limit.cause()) {
      case HEIGHT -> "the height, " + cell.layer();
      case DISTANCE -> "the distance from the world's center";
      case FLOOR -> "the world's floor";
      case CEILING -> "the world's ceiling";
      case SIDE -> "the " + limit.side().key() + " side";
      case FITS -> "nothing";
    };
  }

  /**
   * The map key for a limit is a side's key for SIDE, else the cause name in lower case. CEILING
   * gives ceiling, the same key group uses for its bucket.
   */
  private static String key(CellFit.Verdict limit) {
    return limit.cause() == CellFit.Cause.SIDE
        ? limit.side().key()
        : limit.cause().name().toLowerCase(Locale.ROOT);
  }

  /** What the limit wants, or null for a range. */
  private static String wants(CompiledKit kit, CellFit.Verdict limit, CellFit.Cell cell) {
    // Only floor, ceiling and side limits ask for a patch. Height and distance return null, which
    // callers read as a range limit and phrase differently.
    return switch (limit.cause()) {
      case FLOOR -> "wants bedrock below";
      case CEILING -> "wants bedrock above";
      case SIDE -> "wants "
          + said(
              kit.tile(cell.neighbors()[limit.side().ordinal()])
                  .connector(limit.side().opposite()));
      default -> null;
    };
  }

  /** What the given turns of the family have to show against the limit. */
  private static String has(
      CompiledKit kit, Family family, List<Integer> turns, CellFit.Verdict limit) {
    // Ranges come from the family's first tile. Patches come only from the given turns and are
    // de-duplicated after being said, so turns showing stone and [stone, dirt] below give "stone
    // or [stone, dirt] below".
    var first = kit.tile(family.tiles().getFirst());
    return switch (limit.cause()) {
      case HEIGHT -> "the height range " + first.height().text();
      case DISTANCE -> "the distance range " + first.distance().text();
      case FLOOR -> String.join(
              " or ",
              turns.stream()
                  .map(t -> said(kit.tile(t).connector(Direction.DOWN)))
                  .distinct()
                  .toList())
          + " below";
      case CEILING -> String.join(
              " or ",
              turns.stream()
                  .map(t -> said(kit.tile(t).connector(Direction.UP)))
                  .distinct()
                  .toList())
          + " above";
      case SIDE -> String.join(
          " or ",
          turns.stream()
              .map(t -> said(kit.tile(t).connector(limit.side())))
              .distinct()
              .toList());
      case FITS -> "";
    };
  }

  /** Why nothing with a weight fit: the limits of the conflict, and for each, what it admits and what rules those out. */
  private static Map<String, Object> verdict(
      CompiledKit kit, List<Family> weighted, CellFit.Cell cell, CellFit.Conflict conflict, StringBuilder text) {
    var limits = conflict.limits();
    // An empty conflict is put as no template having a weight here, and both lists in the map are
    // empty.
    if (limits.isEmpty()) {
      text.append(
          "\nWhy: no template in the kit has a weight here, so only a last resort could stand in it.");
      return ToolKit.map("limits", List.of(), "members", List.of());
    }
    var members = new ArrayList<Map<String, Object>>();
    if (limits.size() == 1) {
      // One limit alone rules out everything with a weight, so it admits nothing.
      var only = limits.getFirst();
      // wants returns null for a height or distance limit, which selects the range wording of the
      // sentence.
      var asks = wants(kit, only, cell);
      text.append("\nWhy: ")
          .append(named(only, cell))
          .append(" alone leaves nothing with a weight")
          .append(
              asks == null
                  ? ": every template with a weight has a range that leaves it out."
                  : ": it " + asks + ", and no template with a weight has that there.");
      // admitsCount is 0 by construction: a lone limit that rules out everything with a weight
      // admits nothing.
      members.add(ToolKit.map(
          "limit",
          key(only),
          "wants",
          only.cause() == CellFit.Cause.SIDE
              ? kit.tile(cell.neighbors()[only.side().ordinal()]).connector(only.side().opposite()).blocks()
              : null,
          "admitsCount",
          0,
          "admits",
          List.of()));
    } else {
      // Two limits are joined by "and", three or more by commas. For example: "the up side and the
      // height, 5 together leave nothing with a weight".
      text.append("\nWhy: ")
          .append(String.join(
              limits.size() == 2 ? " and " : ", ",
              limits.stream().map(l -> named(l, cell)).toList()))
          .append(" together leave nothing with a weight, though each alone admits something.");
      for (var limit : limits) {
        // These are the weighted families that pass this limit alone. They are tested one limit at
        // a time, with the others ignored.
        var admitted = weighted.stream()
            .filter(f -> CellFit.admits(kit, f.tiles(), cell, List.of(limit)))
            .toList();
        var admits = new ArrayList<Map<String, Object>>();
        var each = new ArrayList<String>();
        for (var family : admitted.subList(0, Math.min(NAMES, admitted.size()))) {
          // passing keeps only the turns of the family that pass this limit. The search below asks
          // which other limit rules out exactly those turns.
          var passing = family.tiles().stream()
              .filter(t -> CellFit.admits(kit, List.of(t), cell, List.of(limit)))
              .toList();
          // by is the first other limit, in conflict order, that admits none of the passing turns.
          // When no single limit does, each limit alone lets some passing turn through, but no one
          // turn gets past all of them.
          var by = limits.stream()
              .filter(l -> !l.equals(limit) && !CellFit.admits(kit, passing, cell, List.of(l)))
              .findFirst()
              .orElse(null);
          if (by == null) {
            admits.add(ToolKit.map("template", family.name(), "ruledOutBy", "the others together"));
            each.add(family.name() + ", which no one turn of fits with the others");
            continue;
          }
          // The patch wanted and the patch the family has are both taken against by, not against
          // the limit being listed.
          var asks = wants(kit, by, cell);
          var its = has(kit, family, passing, by);
          admits.add(ToolKit.map(
              "template",
              family.name(),
              "ruledOutBy",
              key(by),
              "wants",
              by.cause() == CellFit.Cause.SIDE
                  ? kit.tile(cell.neighbors()[by.side().ordinal()]).connector(by.side().opposite()).blocks()
                  : null,
              "has",
              by.cause() == CellFit.Cause.SIDE
                  ? passing.stream()
                      .map(t -> kit.tile(t).connector(by.side()).blocks())
                      .distinct()
                      .toList()
                  : null));
          each.add(family.name()
              + ", which "
              + named(by, cell)
              + " rules out"
              + (asks == null
                  ? ": it has " + its
                  : ": it " + asks + ", and " + family.name() + " has " + its));
        }
        // A single admitted family gives "admits only X". Several give a count and a colon, for
        // example "admits 3: a, ...; b, ...".
        var asks = wants(kit, limit, cell);
        text.append("\n  ")
            .append(named(limit, cell))
            .append(asks == null ? "" : ", which " + asks + ",")
            .append(" admits ")
            .append(admitted.size() == 1 ? "only " : admitted.size() + ": ")
            .append(String.join("; ", each))
            .append(
                admitted.size() > NAMES ? "; and " + (admitted.size() - NAMES) + " more." : ".");
        // The wanted patch is recorded only for a SIDE limit. For other causes it is null,
        // matching the text, which names no patch for a range.
        members.add(ToolKit.map(
            "limit",
            key(limit),
            "wants",
            limit.cause() == CellFit.Cause.SIDE
                ? kit.tile(cell.neighbors()[limit.side().ordinal()]).connector(limit.side().opposite()).blocks()
                : null,
            "admitsCount",
            admitted.size(),
            "admits",
            admits));
      }
    }
    // The another flag comes straight from CellFit. It is repeated as a closing sentence and as
    // true or null in the map.
    if (conflict.another()) {
      text.append(
          "\n  Another group of sides as small does the same; these are the first in the order the sides are asked.");
    }
    return ToolKit.map("limits", limits.stream().map(PreviewExplain::key).toList(),
        "another", conflict.another() ? true : null, "members", members);
  }

  /** Adds the templates ruled out by one limit, with their ranges where they have one. */
  private static void group(
      Map<String, Object> ruledOut,
      StringBuilder text,
      String key,
      String said,
      List<Family> families,
      Function<Family, String> range) {
    // Nothing is written for an empty bucket, so ruledOut only gains keys for causes that ruled
    // something out.
    if (families.isEmpty()) {
      return;
    }
    var templates = new ArrayList<Map<String, Object>>();
    // Both the map and the sentence are cut to the first NAMES families, while the count keeps the
    // full size.
    for (var family : families.subList(0, Math.min(NAMES, families.size()))) {
      templates.add(ToolKit.map("template", family.name(), "range", range.apply(family)));
    }
    ruledOut.put(key, ToolKit.map("count", families.size(), "templates", templates));
    text.append('\n')
        .append(said)
        .append(" (")
        .append(families.size())
        .append("): ")
        .append(String.join(
            ", ",
            families.stream()
                .limit(NAMES)
                .map(f -> f.name()
                    + (range.apply(f) == null ? "" : " (" + range.apply(f) + ")"))
                .toList()))
        .append(families.size() > NAMES ? ", and " + (families.size() - NAMES) + " more." : ".");
  }

  /** Explains one template across the whole preview: where it was placed, where it fit and what ruled it out elsewhere. */
  static Map<String, Object> template(
      String world, PreviewLayout layout, Map<String, Object> preview, String name) {
    // As with a cell, a preview without its solved kit cannot be explained.
    if (layout.solved() == null) {
      return ToolKit.refused(NO_ACCOUNT);
    }
    var kit = layout.solved().kit();
    var all = families(kit);
    // Several families can share a display name, one keyed by origin template and another by tile
    // name. All matching families are gathered and their tiles merged.
    var named = all.stream().filter(f -> f.name().equals(name)).toList();
    if (named.isEmpty()) {
      // The list of names is de-duplicated, since two families can show the same name.
      return ToolKit.refused("The kit the preview was solved from has no template '"
          + name
          + "'. Its templates are: "
          + String.join(", ", all.stream().map(Family::name).distinct().toList())
          + ".");
    }
    var tiles = named.stream().flatMap(f -> f.tiles().stream()).toList();
    // The first merged tile's weight and ranges stand for the whole template in the text and the
    // map.
    var first = kit.tile(tiles.getFirst());

    var cells = 0;
    var fit = 0;
    var placed = 0;
    var byHeight = 0;
    var byDistance = 0;
    var byFloor = 0;
    var byCeiling = 0;
    // TreeMaps keep inThose and beside in key order. The stable sorts later then break ties the
    // same way every time.
    var inThose = new TreeMap<String, Integer>();
    var theirWeight = new TreeMap<String, Double>();
    var bySide = new EnumMap<Direction, Integer>(Direction.class);
    // wanted counts, per side, each patch the neighbors showed where that side ruled the template
    // out. The patches are keyed by block list.
    var wanted = new EnumMap<Direction, Map<List<String>, Integer>>(Direction.class);
    // What stood beside the template where it was placed, keyed by side and name.
    var beside = new TreeMap<String, Integer>();
    for (var layer = 0; layer < layout.layers(); layer++) {
      for (var z = 0; z < layout.across(); z++) {
        for (var x = 0; x < layout.across(); x++) {
          cells++;
          // Every cell is rebuilt from its finished neighbors, so the verdicts describe the end
          // state of the preview.
          var cell = cell(layout, x, layer, z);
          var verdict = CellFit.template(kit, tiles, cell);
          var there = layout.tile(x, layer, z);
          // beside counts neighbors only where the template was placed, and skips outside and
          // empty neighbors. Each key joins side and name with a newline, such as "up\nhall",
          // which everywhere splits apart again.
          if (there != PreviewLayout.EMPTY && tiles.contains(there)) {
            placed++;
            for (var side : Direction.values()) {
              var neighbor = cell.neighbors()[side.ordinal()];
              if (neighbor >= 0) {
                beside.merge(side.key() + "\n" + kit.tile(neighbor).name(), 1, Integer::sum);
              }
            }
          }
          switch (verdict.cause()) {
            case FITS -> {
              fit++;
              // An empty fitting cell is tallied under "(empty)". A holder's weight is the stored
              // tile weight, recorded at the first cell that holds it.
              var holds = there == PreviewLayout.EMPTY ? "(empty)" : kit.tile(there).name();
              inThose.merge(holds, 1, Integer::sum);
              if (there != PreviewLayout.EMPTY) {
                theirWeight.putIfAbsent(holds, kit.tile(there).weight());
              }
            }
            case HEIGHT -> byHeight++;
            case DISTANCE -> byDistance++;
            case FLOOR -> byFloor++;
            case CEILING -> byCeiling++;
            case SIDE -> {
              bySide.merge(verdict.side(), 1, Integer::sum);
              // The counted patch is the neighbor's connector facing the cell, the same one the
              // cell answer names as wanted.
              wanted.computeIfAbsent(verdict.side(), d -> new LinkedHashMap<>())
                  .merge(
                      kit.tile(cell.neighbors()[verdict.side().ordinal()])
                          .connector(verdict.side().opposite())
                          .blocks(),
                      1,
                      Integer::sum);
            }
          }
        }
      }
    }

    // A placed template that fits every cell is described by its neighbors instead.
    if (fit == cells && placed > 0) {
      // This is reached only when the template fit every cell and was placed at least once. A
      // template that fits everywhere but was never placed gets the full answer instead.
      return everywhere(world, preview, name, first, cells, placed, beside);
    }

    // "no cell" replaces a bare 0, and a weight of exactly 0 marks a last resort.
    var text = new StringBuilder("'"
        + name
        + "' in the preview in '"
        + world
        + "': placed in "
        + placed
        + " of its "
        + cells
        + " cells. It fit "
        + (fit == 0 ? "no cell" : fit)
        + ", among their finished neighbors and within its ranges. Its weight is "
        + weight(first.weight())
        + (first.weight() == 0 ? ", a last resort." : "."));
    var held = new ArrayList<Map<String, Object>>();
    // Holders are sorted by cell count, most first. The "(empty)" key becomes template null with
    // empty true, which the sentence says as "left empty".
    inThose.entrySet().stream()
        .sorted((a, b) -> b.getValue() - a.getValue())
        .forEach(e -> held.add(ToolKit.map(
            "template",
            e.getKey().equals("(empty)") ? null : e.getKey(),
            "empty",
            e.getKey().equals("(empty)") ? true : null,
            "cells",
            e.getValue(),
            "weight",
            theirWeight.get(e.getKey()))));
    if (fit > 0) {
      text.append("\nIn the ")
          .append(fit)
          .append(" it fit, the preview placed: ")
          .append(String.join(
              ", ",
              held.stream()
                  .limit(NAMES)
                  .map(e -> e.get("cells")
                      + " "
                      + (e.get("template") == null
                          ? "left empty"
                          : e.get("template") + " (weight " + weight(((Number) e.get("weight")).doubleValue()) + ")"))
                  .toList()))
          .append(held.size() > NAMES ? ", and " + (held.size() - NAMES) + " more." : ".");
    }

    var ruledOut = new LinkedHashMap<String, Object>();
    for (var entry : bySide.entrySet()) {
      var side = entry.getKey();
      var wants = new ArrayList<Map<String, Object>>();
      // Only the four commonest patches per side are kept, and any beyond that are summed up as
      // "and others".
      wanted
          .get(side)
          .entrySet()
          .stream()
          .sorted((a, b) -> b.getValue() - a.getValue())
          .limit(COMMONEST)
          .forEach(e -> wants.add(ToolKit.map("patch", e.getKey(), "cells", e.getValue())));
      // has is the set of block lists the merged turns show on this side. It is de-duplicated so
      // that each patch is named once.
      var has = tiles.stream()
          .map(t -> kit.tile(t).connector(side).blocks())
          .distinct()
          .toList();
      ruledOut.put(side.key(), ToolKit.map("cells", entry.getValue(), "wanted", wants, "has", has));
      // Patches come back out of the reply map as plain Objects, and castPatch turns them back
      // into block lists so they can be said.
      text.append("\nIts ")
          .append(side.key())
          .append(" side ruled it out of ")
          .append(entry.getValue())
          .append(": the neighbors there showed ")
          .append(String.join(
              ", ",
              wants.stream()
                  .map(w -> said(new Connector(castPatch(w.get("patch")))) + " (" + w.get("cells") + ")")
                  .toList()))
          .append(wanted.get(side).size() > COMMONEST ? " and others" : "")
          .append(", and it has ")
          .append(String.join(
              " or ",
              has.stream().map(h -> said(new Connector(h))).toList()))
          .append(" there.");
    }
    // Floor, ceiling, height and distance appear only when their count is above zero. Height and
    // distance also quote the first tile's range.
    if (byFloor > 0) {
      ruledOut.put("floor", ToolKit.map("cells", byFloor));
      text.append("\nThe world's floor, where only a tile with bedrock below may go, ruled it out of ")
          .append(byFloor)
          .append('.');
    }
    if (byCeiling > 0) {
      ruledOut.put("ceiling", ToolKit.map("cells", byCeiling));
      text.append("\nThe world's ceiling, where only a tile with bedrock above may go, ruled it out of ")
          .append(byCeiling)
          .append('.');
    }
    if (byHeight > 0) {
      ruledOut.put("height", ToolKit.map("cells", byHeight, "range", first.height().text()));
      text.append("\nIts height range, ")
          .append(first.height().text())
          .append(", ruled it out of ")
          .append(byHeight)
          .append('.');
    }
    if (byDistance > 0) {
      ruledOut.put("distance", ToolKit.map("cells", byDistance, "range", first.distance().text()));
      text.append("\nIts distance range, ")
          .append(first.distance().text())
          .append(", ruled it out of ")
          .append(byDistance)
          .append('.');
    }
    text.append('\n').append(FINISHED);
    // placedWhereItFit is cut to NAMES, while fit and placed keep the full counts.
    return ToolKit.done(
        text.toString(),
        ToolKit.map(
            "preview",
            preview,
            "template",
            name,
            "weight",
            first.weight(),
            "cells",
            cells,
            "placed",
            placed,
            "fit",
            fit,
            "placedWhereItFit",
            held.subList(0, Math.min(NAMES, held.size())),
            "ruledOut",
            ruledOut));
  }

  /** The answer when every cell fits: a short list of what stood beside the template where the preview put it. */
  private static Map<String, Object> everywhere(
      String world,
      Map<String, Object> preview,
      String name,
      Tile first,
      int cells,
      int placed,
      Map<String, Integer> beside) {
    // Entries are sorted by count, most first, with ties broken by key for a fixed order. Only
    // NAMES entries are kept. The side is the text before the newline and the template name the
    // text after it.
    var neighbors = new ArrayList<Map<String, Object>>();
    beside.entrySet().stream()
        .sorted((a, b) -> b.getValue().intValue() != a.getValue().intValue()
            ? b.getValue() - a.getValue()
            : a.getKey().compareTo(b.getKey()))
        .limit(NAMES)
        .forEach(e -> neighbors.add(ToolKit.map(
            "side",
            e.getKey().substring(0, e.getKey().indexOf('\n')),
            "template",
            e.getKey().substring(e.getKey().indexOf('\n') + 1),
            "cells",
            e.getValue())));
    // The weight-0 wording explains a last resort by the moment its cell was chosen, because here
    // it fits every finished cell.
    var text = new StringBuilder("'"
        + name
        + "' in the preview in '"
        + world
        + "' fits every one of its "
        + cells
        + " cells, so where it fits tells nothing: it fits anywhere. Its weight is "
        + weight(first.weight())
        + (first.weight() == 0
            ? ", a last resort, so it stands only where nothing with a weight fit when the cell was chosen."
            : ".")
        + "\nIt was placed in "
        + placed
        + (placed == 1 ? " cell." : " cells."));
    // neighbors is empty when every placed copy had only outside or empty cells around it. The
    // list and its hint are then left out.
    if (!neighbors.isEmpty()) {
      text.append(" What most often stood beside it there, by side:");
      // up and down are said as top and bottom, while the other sides keep their key.
      for (var n : neighbors) {
        text.append("\n  ")
            .append(n.get("template"))
            .append(" to the ")
            .append(n.get("side").equals("up") ? "top" : n.get("side").equals("down") ? "bottom" : n.get("side"))
            .append(": ")
            .append(n.get("cells"))
            .append(" of ")
            .append(placed);
      }
      // beside counts distinct side-and-name pairs, so "more" counts pairs, not cells.
      if (beside.size() > NAMES) {
        text.append("\n  and ").append(beside.size() - NAMES).append(" more.");
      }
      text.append(
          "\nExplain one of those cells for the sides that left it nothing: "
              + "maker_preview_read with 'find' lists them.");
    }
    text.append('\n').append(FINISHED);
    // fit equals cells here because of the caller's condition. besideNotListed is null unless some
    // pairs were dropped.
    return ToolKit.done(
        text.toString(),
        ToolKit.map(
            "preview",
            preview,
            "template",
            name,
            "weight",
            first.weight(),
            "cells",
            cells,
            "placed",
            placed,
            "fit",
            cells,
            "fitsEverywhere",
            true,
            "beside",
            neighbors,
            "besideNotListed",
            beside.size() > NAMES ? beside.size() - NAMES : null));
  }

  /**
   * The value stored under "patch" above is one of wanted's keys, a block list, which this returns
   * as List<String>.
   */
  private static List<String> castPatch(Object patch) {
    return (List<String>) patch;
  }

  /**
   * Returns the counts CellGrids computes for this layout between from and to, unchanged.
   */
  static Map<String, Integer> lastResorts(PreviewLayout layout, int from, int to) {
    return CellGrids.lastResorts(layout, from, to);
  }

  /**
   * The sentence for those counts also comes straight from CellGrids.
   */
  static String lastResortsSay(Map<String, Integer> counts) {
    return CellGrids.lastResortsSay(counts);
  }
}
