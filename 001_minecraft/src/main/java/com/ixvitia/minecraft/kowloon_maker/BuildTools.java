/*
 * Builds the maker's build tools as one list, each a schema of arguments with a handler that
 * answers with a text and a structured map. Most handlers first resolve the tileset, template and
 * place through MakerTools.meant and return its refusal unchanged. The block-writing tools collect
 * their blocks in a Plan: every block state is checked and resolved, and every box or drawing is
 * checked against the core, before Plan.place touches the world, so a refusal leaves the world as
 * it was. Adding and moving templates run a maker command and hand back a CompletionStage, finding
 * the template where it stands afterward. Positions given to and returned by the tools are core
 * coordinates, and core() turns them into world positions.
 */
package com.ixvitia.minecraft.kowloon_maker;

import static java.lang.Math.max;
import static java.lang.Math.min;

import com.ixvitia.minecraft.kowloon_core.model.BlockStates;
import com.ixvitia.minecraft.kowloon_core.model.BlockVolume;
import com.ixvitia.minecraft.kowloon_core.model.Direction;
import com.ixvitia.minecraft.kowloon_core.model.Template;
import com.ixvitia.minecraft.kowloon_core.model.Tile;
import com.ixvitia.minecraft.kowloon_core.model.TileSettings;
import com.ixvitia.minecraft.kowloon_core.model.Vec3i;
import com.ixvitia.minecraft.kowloon_core.model.Zone;
import com.ixvitia.minecraft.kowloon_core.paper.PaperSinks;
import com.ixvitia.minecraft.kowloon_core.render.Renderer;
import com.ixvitia.minecraft.kowloon_core.tools.BlockLayers;
import com.ixvitia.minecraft.kowloon_core.tools.Pictures;
import com.ixvitia.minecraft.kowloon_core.tools.ToolKit;
import com.ixvitia.minecraft.kowloon_core.tools.ToolKit.Argument;
import com.ixvitia.minecraft.kowloon_core.tools.ToolKit.Tool;
import com.ixvitia.minecraft.kowloon_core.world.TileEvent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Supplier;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/**
 * The maker's build tools: reading and writing a template's blocks, painting its patches, adding,
 * moving and removing templates, marking fill zones, and drawing a template's core.
 */
final class BuildTools {
  /**
   * Holds only static members, so no instance is ever made.
   */
  private BuildTools() {}

  // The order a patch's four blocks are listed in, side by side; PATCH_RULE spells out the
  // whole rule for the patch tool's description.
  static final String ORDER_SIDES_NS = "On the north and south sides: the bottom two from west"
      + " to east, then the top two from west to east.";
  /**
   * The rule for a patch on the east or west side, used inside PATCH_RULE.
   */
  static final String ORDER_SIDES_EW = "On the east and west sides: the north two from bottom to"
      + " top, then the south two from bottom to top.";
  /**
   * The rule for a patch on the top or bottom, used inside PATCH_RULE.
   */
  static final String ORDER_TOP = "On the top and bottom: the north two from west to east, then"
      + " the south two from west to east.";
  /**
   * Added to the end of maker_patch_set's description, so the patch order and the turning rule are
   * part of what a client reads about that tool.
   */
  static final String PATCH_RULE = "The four blocks are listed in a fixed order. " + ORDER_SIDES_NS
      + " " + ORDER_SIDES_EW + " " + ORDER_TOP + " Two tiles may touch where the lists facing"
      + " each other are the same: the same blocks at the same places. A template's turns go"
      + " clockwise seen from above: north's patch moves to the east side, east's to the south,"
      + " and so on; the top's and bottom's stay where they are and their four blocks move a"
      + " quarter turn around; and a block's own state turns with it, so a log lying east to west"
      + " then lies north to south. So a side's patch fits its own copy turned to face it only"
      + " when its left two blocks are the same as its right two. For a connection that fits its"
      + " partner and never itself, make the two columns differ, and give the side that should"
      + " meet it the same blocks at the same places. A top and a bottom painted with the same"
      + " list, of blocks that aren't all alike, keep one turn all the way up a tower."
      + " maker_templates with 'template' and turns: true shows every turn's patches before"
      + " anything is saved.";

  /** The most blocks one maker_blocks_read gives. */
  static final int READ_LIMIT = 4096;

  /**
   * The side names maker_patch_set accepts, in lower case. Each one is upper-cased and passed to
   * Direction.valueOf, so each must match the name of a Direction constant. The list also sets the
   * schema's enum and the order of the properties under 'sides'.
   */
  static final List<String> SIDES =
      List.of("north", "east", "south", "west", "up", "down");

  /**
   * Each tool is built with its schema and its handler, and the list is returned in the order the
   * tools are added. The tileset, template and at arguments are made once here and reused by every
   * tool that names a template.
   */
  static List<Tool> tools(final MakerTools.Host host, final MakerTools.Running running) {
    var tileset = ToolKit.string("tileset", "The tileset whose maker world the template is in.");
    var template = ToolKit.optional(
        ToolKit.string("template", "The template's name."));
    // An optional point, used only when two templates share a name; MakerTools.meant reads it
    // along with 'template'.
    var at = ToolKit.optional(new Argument("at", point(
        "Where the template stands, as maker_templates gives it, for when two share a name."),
        false));
    var tools = new ArrayList<Tool>();

    // A read-only tool: it reads a box of the core from the world and draws it as a legend and
    // rows of characters.
    tools.add(ToolKit.tool("maker_blocks_read",
        "The blocks in a template's core, or in a box within it. Positions are core"
            + " coordinates: x, y and z from 0 at the core's lowest corner, so an 8-block tile"
            + " runs 0 to 7 each way; x grows east, y up, z south. The result has a legend from"
            + " one character to a block state ('.' is air) and the layers from the bottom up,"
            + " each a list of rows from the north, each row a string with a character per block"
            + " from the west. It also lists the command blocks there. At most 4096 blocks a"
            + " call: read a 32-block core in boxes.",
        List.of(tileset, template, at,
            ToolKit.optional(new Argument("from", point(
                "One corner of the box to read. The core's lowest corner if not given."), false)),
            ToolKit.optional(new Argument("to", point(
                "The opposite corner, included. The core's highest corner if not given."),
                false))),
        given -> {
          // Resolves which template and world are meant. Every handler that uses it stops here
          // with the refusal it gives when the template can't be found.
          final var meant = MakerTools.meant(host, given);
          if (meant.refusal() != null) return meant.refused();
          final int size = meant.authored().size();
          // With no 'from' and no 'to', the box is the whole core, 0 to size - 1 each way.
          final var a = point(given, "from", new Vec3i(0, 0, 0));
          final var b = point(given, "to", new Vec3i(size - 1, size - 1, size - 1));
          // The corners are sorted per axis, so they may be given in any order: from 5, 0, 7 and
          // to 1, 3, 2 read the box 1, 0, 2 to 5, 3, 7.
          final var from = new Vec3i(min(a.x(), b.x()), min(a.y(), b.y()), min(a.z(), b.z()));
          final var to = new Vec3i(max(a.x(), b.x()), max(a.y(), b.y()), max(a.z(), b.z()));
          // Checked before the world is read, so a box that reaches past the core is refused and
          // reads nothing.
          final var outside = outside(size, from, to);
          if (outside != null) return ToolKit.refused(outside);
          final int width = to.x() - from.x() + 1;
          final int height = to.y() - from.y() + 1;
          final int length = to.z() - from.z() + 1;
          // The box's volume. A whole 16-block core is 16 x 16 x 16 = 4096 and just fits. A
          // 32-block core is 32768, so it has to be read as several boxes.
          final int blocks = width * height * length;
          if (blocks > READ_LIMIT) return ToolKit.refused("That's " + blocks
              + " blocks, and one read gives at most " + READ_LIMIT + ". The core is "
              + size + " blocks each way: read it in boxes, with 'from' and 'to'.");
          final var core = core(meant);
          // The box's lowest corner in the world is the core's start plus 'from'. The box is width
          // by height by length from there.
          final var box = PaperSinks.read(meant.world(), core.add(from.x(), from.y(), from.z()),
              width, height, length);
          // Turns the box into a legend and rows of characters. The legend is null when the box
          // has more distinct states than there are characters, which is handled next.
          final var drawn = BlockLayers.draw(box);
          // No legend: more block states than there are symbols to draw them with.
          if (drawn.legend() == null) return ToolKit.refused(
              "That box has " + drawn.states() + " different block states besides air, and a"
                  + " legend holds "
                  + BlockLayers.SYMBOLS.length()
                  + ". Read a smaller box.");
          // Gathers the box's command blocks. For each block entity whose block is one of
          // Template.COMMAND_BLOCKS, it records the position in core coordinates (from plus the
          // position within the box), its CustomName, the event that name parses to, and its
          // Command. A missing name or command is given as empty text.
          final var commandBlocks = new ArrayList<Map<String, Object>>();
          for (final var entity : box.blockEntities().entrySet()) {
            final var p = entity.getKey();
            if (!Template.COMMAND_BLOCKS.contains(BlockStates.blockId(box.get(p)))) continue;
            final var data = entity.getValue();
            final var name = data.contains("CustomName") ? data.getString("CustomName") : "";
            commandBlocks.add(ToolKit.map("at", xyz(from.add(p.x(), p.y(), p.z())),
                "name", name,
                "event", TileEvent.parse(name).map(TileEvent::describe).orElse(null),
                "command", data.contains("Command") ? data.getString("Command") : ""));
          }
          // Sorted by order(): layer first, then row, then column. That matches the order in which
          // the drawing lists blocks.
          commandBlocks.sort(Comparator.comparing(c -> order((Map<?, ?>) c.get("at"))));

          // The text repeats what the structured map holds, for a client that only shows text.
          final var name = meant.template().settings().name();
          final var text = new StringBuilder("'" + name + "' in '"
              + meant.world().getName() + "', core " + said(from) + " to " + said(to)
              + ": " + blocks + " blocks. Layers from the bottom up, rows from the north,"
              + " each row west to east.\nLegend:");
          drawn.legend().forEach(
              (symbol, state) -> text.append("\n  ").append(symbol).append(' ').append(state));
          // Each layer is labeled with its y in core coordinates, so a box read from y 4 starts
          // with "y 4".
          for (var y = 0; y < drawn.layers().size(); y++) {
            text.append("\ny ").append(from.y() + y);
            for (final var row : drawn.layers().get(y)) text.append('\n').append(row);
          }
          // The zone comes from the template as found, not from the box read, so it is shown even
          // when the box doesn't hold the marker.
          if (meant.template().zone() != null) text.append("\nFill zone: ")
              .append(said(meant.template().zone().min())).append(" to ")
              .append(said(meant.template().zone().max()))
              .append(". Its marker shows in the drawing as a structure block.");
          for (final var block : commandBlocks) text.append("\nCommand block at ")
              .append(said(point(block, "at", null))).append(": ")
              .append(block.get("event") == null ? "no event" : block.get("event"))
              .append(" (").append(block.get("command")).append(')');
          // The structured result has the same legend and layers as the text. maker_blocks_write
          // takes them back in this form.
          return ToolKit.done(text.toString(), ToolKit.map(
              "world", meant.world().getName(), "template", name, "tileSize", size,
              "from", xyz(from), "to", xyz(to), "blocks", blocks,
              "legend", drawn.legend(), "layers", drawn.layers(),
              "commandBlocks", commandBlocks,
              "zone", meant.template().zone() == null ? null : ToolKit.map(
                  "from", xyz(meant.template().zone().min()),
                  "to", xyz(meant.template().zone().max()))));
        }));

    // The schema for one entry of 'boxes'. 'to' may be left out for a single block.
    final var box = ToolKit.object("A box of one block state.", List.of(
        new Argument("from", point("One corner of the box."), true),
        ToolKit.optional(new Argument("to", point(
            "The opposite corner, included. The same as 'from', for a single block, if not"
                + " given."), false)),
        ToolKit.string("block", "The block state to fill it with, such as minecraft:dirt or"
            + " minecraft:oak_stairs[facing=east,half=bottom]. minecraft:air clears.")));
    // Fills the boxes through a Plan, so one bad box refuses the whole call before anything is
    // placed.
    tools.add(ToolKit.tool("maker_blocks_fill",
        "Fills boxes in a template's core, each with one block state, in the order given, so"
            + " a later box overwrites an earlier one. A box with no 'to' is a single block."
            + " Positions are core coordinates, as maker_blocks_read gives them. Blocks are"
            + " placed exactly as given, and the game doesn't update their neighbors: give a"
            + " fence's arms or a door's half in its state. If any box reaches outside the"
            + " core, or any block state isn't one the server knows, nothing is placed."
            + " Afterward the world's signs and connector panel describe the kit as it was"
            + " until maker_update is run.",
        List.of(tileset, template, at, ToolKit.list("boxes", "The boxes to fill.", box)),
        given -> {
          final var meant = MakerTools.meant(host, given);
          if (meant.refusal() != null) return meant.refused();
          final int size = meant.authored().size();
          // Anything that isn't a list counts as no boxes and is refused on the next line.
          final var boxes = given.get("boxes") instanceof List<?> b ? b : List.<Object>of();
          if (boxes.isEmpty()) return ToolKit.refused("Give at least one box to fill.");
          // One Plan for all the boxes. A later box that covers the same position replaces the
          // earlier one's block in the plan. That is how a later box overwrites an earlier one.
          final var plan = new Plan(host, meant);
          for (var i = 0; i < boxes.size(); i++) {
            @SuppressWarnings("unchecked") final var each = (Map<String, Object>) boxes.get(i);
            final var a = point(each, "from", null);
            // With no 'to', the box defaults to 'from', which makes a single block. 'from' is
            // required by the schema.
            final var b = point(each, "to", a);
            // Every box is checked before any block is placed.
            final var from = new Vec3i(min(a.x(), b.x()), min(a.y(), b.y()), min(a.z(), b.z()));
            final var to = new Vec3i(max(a.x(), b.x()), max(a.y(), b.y()), max(a.z(), b.z()));
            // A box is named by its 1-based number only when there are several, so "Box 2: " leads
            // a refusal about the second one.
            final var where = boxes.size() == 1 ? "" : "Box " + (i + 1) + ": ";
            final var outside = outside(size, from, to);
            if (outside != null) return ToolKit.refused(where + outside + " Nothing was placed.");
            // Resolves and checks the state once; repeats of the same text are answered from the
            // Plan's cache. This must come before put, which looks up the resolved data.
            final var unknown = plan.state(ToolKit.text(each, "block"));
            if (unknown != null) return ToolKit.refused(where + unknown + " Nothing was placed.");
            // Plans every position in the box: x, then z, then y. Nothing is placed until
            // plan.place.
            for (int y = from.y(); y <= to.y(); y++)
              for (int z = from.z(); z <= to.z(); z++)
                for (int x = from.x(); x <= to.x(); x++)
                  plan.put(new Vec3i(x, y, z), ToolKit.text(each, "block"));
          }
          // Only now is the world written, after every box has been checked.
          return plan.place("Filled " + (boxes.size() == 1 ? "1 box" : boxes.size() + " boxes"));
        }));

    // The legend's schema is written out by hand as a JSON Schema object whose extra properties
    // are strings. That lets any character be a key.
    final var legend = new LinkedHashMap<String, Object>();
    legend.put("type", "object");
    legend.put("description", "What each character means: an object from one character to a"
        + " block state, as maker_blocks_read gives. If it has no entry for '.', a '.' leaves"
        + " the block there as it is; give \".\": \"minecraft:air\" to clear with it.");
    legend.put("additionalProperties", Map.of("type", "string"));
    // The schema for one layer: a list of rows, each a string.
    final var rows = new LinkedHashMap<String, Object>();
    rows.put("type", "array");
    rows.put("description", "A layer's rows, from the north (lowest z).");
    rows.put("items", Map.of("type", "string"));
    // Writes a drawing through a Plan. The legend, every character and the drawing's extent are
    // all checked before anything is placed.
    tools.add(ToolKit.tool("maker_blocks_write",
        "Writes blocks into a template's core from a drawing, in the form maker_blocks_read"
            + " gives: a legend from one character to a block state, and layers from the bottom"
            + " up, each a list of rows from the north, each row a string with a character per"
            + " block from the west. 'from' is where the first character goes, in core"
            + " coordinates. What was read from one template can be written to another as it is."
            + " Blocks are placed exactly as given, without the game updating their neighbors. If"
            + " a character isn't in the legend, a block state isn't one the server knows, or the"
            + " drawing reaches outside the core, nothing is placed. A '.' leaves the block there"
            + " as it is, unless the legend gives '.' a block state: so a drawing can change a"
            + " few blocks and leave the rest. Afterward the world's signs and connector panel"
            + " describe the kit as it was until maker_update is run.",
        List.of(tileset, template, at,
            new Argument("legend", legend, true),
            ToolKit.list("layers", "The layers, bottom first.", rows),
            ToolKit.optional(new Argument("from", point(
                "Where the first character of the first row of the bottom layer goes. 0, 0, 0 if"
                    + " not given."), false))),
        given -> {
          final var meant = MakerTools.meant(host, given);
          if (meant.refusal() != null) return meant.refused();
          final int size = meant.authored().size();
          final var plan = new Plan(host, meant);
          // Maps each legend character to its block state text. A '.' with no entry here leaves
          // the block in place.
          final var meaning = new HashMap<Character, String>();
          // A legend that isn't a map leaves meaning empty. Then any character other than '.' is
          // refused when the drawing is read.
          if (given.get("legend") instanceof Map<?, ?> legendGiven) for (final var entry
              : legendGiven.entrySet()) {
            // Keys are turned into text first, so a key that arrives as something other than a
            // string is still checked for being one character.
            final var symbol = String.valueOf(entry.getKey());
            if (symbol.length() != 1) return ToolKit.refused("A legend's entries are one character"
                + " each, and '" + symbol + "' isn't. Nothing was placed.");
            // A legend entry whose value isn't text is refused, naming the character.
            if (!(entry.getValue() instanceof String state))
              return ToolKit.refused("The legend's '" + symbol + "' has no block state."
                  + " Nothing was placed.");
            // Every legend state is checked, even one the drawing never uses. One bad entry
            // refuses the whole write.
            final var unknown = plan.state(state);
            if (unknown != null) return ToolKit.refused(
                "The legend's '" + symbol + "': " + unknown + " Nothing was placed.");
            meaning.put(symbol.charAt(0), state);
          }
          // With no 'from', the drawing's first character goes at the core's lowest corner.
          final var from = point(given, "from", new Vec3i(0, 0, 0));
          // Anything that isn't a list counts as no layers. The check after the loops then refuses
          // it.
          final var layers = given.get("layers") instanceof List<?> l ? l : List.<Object>of();
          // far is the drawing's farthest corner, checked against the core before anything is
          // placed.
          var far = from;
          // y counts layers, z counts rows within a layer, and x counts characters within a row.
          // Each is added to 'from' to give the core position.
          for (var y = 0; y < layers.size(); y++) {
            // A layer that isn't a list is read as having no rows.
            final var layer = layers.get(y) instanceof List<?> l1 ? l1 : List.<Object>of();
            for (var z = 0; z < layer.size(); z++) {
              // Each row item is turned into text, so an item that isn't a string is drawn from
              // its text form.
              final var row = String.valueOf(layer.get(z));
              // far takes the largest x and z reached and the y of the latest layer with a
              // non-empty row. From 1, 0, 1 with layers [["ab","c"],["d"]], far is 2, 0, 2 after
              // the first layer and 2, 1, 2 after the second.
              if (!row.isEmpty()) far = new Vec3i(max(far.x(), from.x() + row.length() - 1),
                  from.y() + y, max(far.z(), from.z() + z));
              for (var x = 0; x < row.length(); x++) {
                final var symbol = row.charAt(x);
                final var place = from.add(x, y, z);
                // A character in the legend is planned, even '.' when the legend gives it a state.
                // A '.' with no entry is skipped and leaves the world block as it is. Any other
                // unknown character refuses the write with its 1-based layer, row and column.
                if (meaning.containsKey(symbol)) plan.put(place, meaning.get(symbol));
                else if (symbol != '.') return ToolKit.refused("The character '" + symbol
                    + "' at " + said(place) + " (layer " + (y + 1) + ", row " + (z + 1)
                    + ", column " + (x + 1) + ") isn't in the legend. Nothing was placed.");
              }
            }
          }
          // A drawing with no layers, or with no block, no reach and no '.', has nothing to
          // write.
          final var markedKept = String.valueOf(layers).contains(".");
          // Refuses a call with no layers, or one with nothing planned and nothing reached. A
          // drawing made only of '.' is still accepted and changes nothing. A single planned
          // character at 'from' also leaves far equal to from, but the plan isn't empty, so it
          // goes ahead.
          if (layers.isEmpty() || plan.isEmpty() && far.equals(from) && !markedKept)
            return ToolKit.refused("Give at least one layer with a row to write.");
          // The bounds are checked here, from 'from' to the far corner, after the whole drawing is
          // read but before any block is placed.
          final var outside = outside(size, from, far);
          if (outside != null) return ToolKit.refused(outside + " Nothing was placed.");
          // The layer count in the message counts the layers given, including ones with no rows.
          return plan.place("Wrote " + (layers.size() == 1 ? "1 layer"
              : layers.size() + " layers") + " from " + said(from) + " to " + said(far));
        }));

    // The fields of one patch. They are used both as the single-side arguments and as the schema
    // of each entry under 'sides'.
    final List<Argument> patch = List.of(
        ToolKit.optional(ToolKit.string("block", "One block state for all four blocks, such as"
            + " minecraft:oak_planks.")),
        ToolKit.optional(ToolKit.list("blocks", "Four block states, in the order"
            + " maker_templates lists that side's patch.", Map.of("type", "string"))),
        ToolKit.flag("glass", "True for glass, which matches anything."));
    // One side's patch as an object schema. The same schema goes under every side name in 'sides'.
    final var onePatch = ToolKit.object(
        "A side's patch: one of 'block', 'blocks' or glass: true.", patch);
    // The schema for 'sides' has one property per side in SIDES and allows no others.
    final var severalSides = new LinkedHashMap<String, Object>();
    severalSides.put("type", "object");
    severalSides.put("description", "Several sides at once: a patch for each side named, such as"
        + " {\"north\": {\"block\": \"minecraft:yellow_wool\"}, \"up\": {\"glass\": true}}. All"
        + " are painted or none: if one would be refused, no side is changed. A side not named"
        + " is left as it is. Not with 'side'.");
    final var eachSide = new LinkedHashMap<String, Object>();
    for (final var side : SIDES) eachSide.put(side, onePatch);
    severalSides.put("properties", eachSide);
    severalSides.put("additionalProperties", false);
    // The single-side arguments: 'side' plus the patch fields, with 'sides' added at the end as
    // the several-sides form.
    final var patchArguments = new ArrayList<Argument>(List.of(tileset, template, at,
        ToolKit.optional(ToolKit.with(
            ToolKit.string("side", "Which side of the template, to paint one."), "enum", SIDES))));
    patchArguments.addAll(patch);
    patchArguments.add(new Argument("sides", severalSides, false));
    // Paints patches through a Plan, so every side's states are checked before any block is
    // placed.
    tools.add(ToolKit.tool("maker_patch_set",
        "Paints the patch on one side of a template, or with 'sides' on several at once: the"
            + " 2 x 2 of blocks outside the middle of that side, which says what the tile may"
            + " sit next to. Two tiles may touch only where their facing patches are the same,"
            + " and glass matches anything. For a side give one of: 'block', one block state for"
            + " all four; 'blocks', four states in the order maker_templates lists that side's"
            + " patch; or glass: true. A block that falls, such as sand or gravel, is refused,"
            + " as a patch has nothing under it. The template's other sides are left as they"
            + " are. " + PATCH_RULE,
        patchArguments,
        given -> {
          final var meant = MakerTools.meant(host, given);
          if (meant.refusal() != null) return meant.refused();
          // The side for single-side mode. Null when only 'sides' is given.
          final var single = ToolKit.text(given, "side");
          // Side name to its patch, in the order given. The loop below paints them in that order,
          // and the result lists them in that order.
          final var wanted = new LinkedHashMap<String, Map<?, ?>>();
          // Several-sides mode: 'sides' must be a non-empty map, and no single-side field may be
          // given with it.
          if (given.get("sides") != null) {
            if (!(given.get("sides") instanceof Map<?, ?> several) || several.isEmpty())
              return ToolKit.refused(
                  "'sides' is a patch for each side named, and names none.");
            if (single != null || given.get("block") != null || given.get("blocks") != null
                || ToolKit.flag(given, "glass"))
              return ToolKit.refused("Give 'sides' for several sides, or 'side' with its patch"
                  + " for one, not both.");
            for (final var each : several.entrySet()) {
              // Side names are lower-cased, so "North" is accepted. Two keys that lower-case to
              // the same side leave only the later one's patch.
              final var side = String.valueOf(each.getKey()).toLowerCase(Locale.ROOT);
              if (!SIDES.contains(side)) return ToolKit.refused("'" + each.getKey() + "' isn't a"
                  + " side. The sides are " + String.join(", ", SIDES) + ". No side is changed.");
              if (!(each.getValue() instanceof Map<?, ?> its))
                return ToolKit.refused("The " + side + " side needs a patch: one of 'block',"
                    + " 'blocks' or glass: true. No side is changed.");
              wanted.put(side, its);
            }
          } else {
            if (single == null)
              return ToolKit.refused("Say which side, with 'side', or give 'sides' for several.");
            // Single-side mode uses the call's own arguments as the patch, since 'block', 'blocks'
            // and 'glass' sit beside 'side'.
            if (!SIDES.contains(single.toLowerCase(Locale.ROOT)))
              return ToolKit.refused("'" + single + "' isn't a side. The sides are "
                  + String.join(", ", SIDES) + ". The patch is as it was.");
            wanted.put(single.toLowerCase(Locale.ROOT), given);
          }
          // One patch's mistakes refuse the batch whole, named by the side they're about, so
          // a many-sided build can never be left half-painted by one wrong entry.
          final boolean batch = single == null;
          // The words added to a refusal: in batch mode, that no side was changed; for one side,
          // that its patch stands as it was.
          final var untouched = batch ? " No side is changed." : " The patch is as it was.";
          // One Plan for every side named. A refusal on any side returns before place, so no side
          // is painted.
          final var plan = new Plan(host, meant);
          // Each side is checked and planned in turn. Its label names the side only in batch mode.
          for (final var each : wanted.entrySet()) {
            final var on = batch ? "The " + each.getKey() + " side: " : "";
            final var its = each.getValue();
            final var four = its.get("blocks") instanceof List<?> b ? b : null;
            final var one = its.get("block") == null ? null : String.valueOf(its.get("block"));
            final var glass = Boolean.TRUE.equals(its.get("glass"));
            // Exactly one of the three must be given. 'block' together with glass: true counts 2
            // and is refused, and giving none counts 0 and is refused too.
            if ((one == null ? 0 : 1) + (four == null ? 0 : 1) + (glass ? 1 : 0) != 1)
              return ToolKit.refused(on + "Give one of 'block', 'blocks' or glass: true."
                  + (batch ? untouched : ""));
            // 'blocks' must be a list of exactly four. This is checked before they are read by
            // index.
            if (four != null && four.size() != 4) return ToolKit.refused(on
                + "A patch is four blocks, and 'blocks' has " + four.size() + "."
                + (batch ? untouched : ""));
            final var states = new ArrayList<String>(4);
            // Builds four states: the given list in order, or 'block' repeated four times, or
            // minecraft:glass four times.
            for (var i = 0; i < 4; i++)
              states.add(four != null ? String.valueOf(four.get(i))
                  : one != null ? one : "minecraft:glass");
            // Every state is checked before anything is placed.
            for (final var state : states) {
              // A state the server doesn't know, or a structure block, refuses the call with
              // Plan.state's reason.
              final var unknown = plan.state(state);
              if (unknown != null) return ToolKit.refused(on + unknown + untouched);
              // Resolved again through the host to test hasGravity. The state has just passed
              // plan.state, so it is known here.
              if (host.blockData(state).getMaterial().hasGravity()) return ToolKit.refused(
                  on + "'" + state + "' falls, and a patch has nothing under it, so it can't be a"
                      + " patch." + untouched);
            }
            // Gets the four patch positions for this side, in the patch order that PATCH_RULE
            // describes. Shifting them by -2 on each axis and letting Plan add the core (origin
            // plus 2) places them exactly where facePatchBlocks gives them, measured from the
            // template's origin. These positions lie outside the core.
            final var places = Tile.facePatchBlocks(meant.authored().grid().side(),
                Direction.valueOf(each.getKey().toUpperCase(Locale.ROOT)));
            for (var i = 0; i < 4; i++) plan.put(places.get(i).add(-2, -2, -2), states.get(i));
          }
          // The origin is kept so the template can be found again after painting, to describe its
          // patches as they now are.
          final var origin = meant.template().origin();
          final var painted = List.copyOf(wanted.keySet());
          // The supplier is called inside place only after the blocks are set, so the 'sides' it
          // adds describe the new patches. In single-side mode the result names the side; in batch
          // mode it lists all the sides painted.
          return plan.place(batch ? "Painted the " + String.join(", ", painted)
                  + (painted.size() == 1 ? " patch" : " patches") : "Painted the "
                  + painted.getFirst() + " patch",
              () -> host.templates(meant.world(), meant.authored()).stream()
                  .filter(c -> c.origin().equals(origin)).findFirst()
                  .map(c -> ToolKit.map("side", batch ? null : painted.getFirst(),
                      "painted", batch ? painted : null,
                      "sides", MakerTools.described(c).get("sides")))
                  .orElse(Map.of()));
        }));

    // Asynchronous: a copy, and a name given with it, are made by running maker commands. So the
    // handler answers with a CompletionStage rather than a map.
    tools.add(ToolKit.later("maker_template_add",
        "Adds a template to a tileset's workbench, in its first free place: a blank one,"
            + " as /km tile makes, or with copyOf a copy of a template already there, blocks,"
            + " patches and settings, as /km duplicate makes. Give 'name' to name it. Only"
            + " templates in the tile set are part of the kit, and one on the workbench isn't:"
            + " build it, then move it to the tile set with maker_template_move. The result"
            + " gives the new template as maker_templates describes one.",
        List.of(tileset,
            ToolKit.optional(ToolKit.string("name", "A name for the new template.")),
            ToolKit.optional(ToolKit.string("copyOf",
                "The name of a template to copy. The copy keeps the original's settings, weights"
                    + " by biome and ranges, as well as its blocks and patches. A blank template"
                    + " if not given.")),
            ToolKit.optional(new Argument("copyAt",
                point("Where the template to copy stands, for when two share a name."), false))),
        given -> {
          final var set = ToolKit.text(given, "tileset");
          final var name = ToolKit.text(given, "name");
          // Giving either copyOf or copyAt makes this a copy. copyAt alone finds the template by
          // place only.
          final var copy = ToolKit.text(given, "copyOf") != null || given.get("copyAt") != null;
          if (name != null) {
            // Only the errors TileSettings.validate reports for the name are used. A bad name is
            // refused before anything is placed or copied.
            final var wrong = TileSettings.validate(name, "1", "1").errors();
            if (!wrong.isEmpty()) return CompletableFuture.completedFuture(
                ToolKit.refused(String.join(" ", wrong) + " Nothing was added."));
          }
          // Blank path: a blank template is placed directly, with no command, and named afterward
          // if a name was given.
          if (!copy) {
            final var world = MakerTools.authoring(host, set);
            if (world == null) return CompletableFuture.completedFuture(
                MakerTools.unopened(host, set));
            // No blank is placed while a preview, load, update or move is being built in that
            // world.
            if (host.building(world)) return CompletableFuture.completedFuture(ToolKit.refused(
                "A preview, load, update or move is still being built in '" + world.getName()
                    + "'; wait for it to finish."));
            final var authored = host.authored(world).orElseThrow();
            // host.blank places the blank template and returns the origin where it stands. The
            // result is then looked up at that origin.
            final var origin = host.blank(world, authored);
            final var placed = "Placed a blank template on the workbench of '" + world.getName()
                + "', at " + said(origin) + ".";
            // Without a name, the answer is ready at once, describing the template at its new
            // origin.
            if (name == null) return CompletableFuture.completedFuture(
                ToolKit.done(placed, standing(host, world, authored, origin)));
            return named(host, running, set, origin, name, placed);
          }
          // The source is written as a tool call's arguments so that MakerTools.meant can find it
          // by the same rules as 'template' and 'at'.
          final var source = ToolKit.map("tileset", set,
              "template", ToolKit.text(given, "copyOf"),
              "at", given.get("copyAt"));
          final var meant = MakerTools.meant(host, source);
          if (meant.refusal() != null) return CompletableFuture.completedFuture(meant.refused());
          // The origins present before the copy. added() compares against them to find the one
          // that is new.
          final var before = origins(host, meant.world(), meant.authored());
          // Runs the duplicate command from one block inside the source's box. The callback
          // describes whichever template appeared, or none if added finds no new origin.
          return MakerTools.command(host, running, "maker_template_add", set,
              List.of("duplicate"), meant.template().origin().add(1, 1, 1),
              (world, authored) -> standing(host, world, authored,
                  added(host, world, authored, before, null))).thenCompose(copied -> {
                    // Reads where the copy stands out of the command's structured result, under
                    // template and then at. If anything there is missing or isn't numbers, origin
                    // stays null and no name is set.
                    final var structured = copied.get("structured");
                    final var origin = structured instanceof Map<?, ?> data
                        && data.get("template") instanceof Map<?, ?> made
                        ? point(made, "at") : null;
                    // A name given is set on the copy once it stands.
                    return !Boolean.TRUE.equals(copied.get("error")) && name != null
                        && origin != null ? named(host, running, set, origin, name,
                        (String) copied.get("text")) : CompletableFuture.completedFuture(copied);
                  });
        }));

    // Asynchronous like maker_template_add. A single move runs a status command; several, or all,
    // are handed to MakerTools.moved.
    tools.add(ToolKit.later("maker_template_move",
        "Moves a template to the tile set, where it becomes part of the kit, or to the"
            + " workbench, where it isn't, as /km status done and /km status work do. It's"
            + " moved to the first free place there, so it stands somewhere new afterward: the"
            + " result gives the template where it now is. With 'templates', a list, or all:"
            + " true, it moves several in one call: every one is found and every place planned"
            + " before the first is moved, so a name that matches nothing moves none, and the"
            + " result gives where each now stands, in the order given.",
        List.of(tileset, template, at,
            ToolKit.with(ToolKit.string("to", "Where to move it."), "enum",
                List.of("tile set", "workbench")),
            ToolKit.optional(ToolKit.list("templates",
                "Several templates to move: each a name, or where one stands as {x, y, z} for"
                    + " when two share a name. Not with 'template' or 'at'.",
                Map.of("anyOf", List.of(Map.of("type", "string"),
                    point("Where the template stands."))))),
            ToolKit.flag("all", "True to move every template in the area they're leaving: the"
                + " whole workbench to the tile set, or the whole tile set to the workbench.")),
        given -> {
          // Any 'to' other than "tile set" counts as a move to the workbench.
          final var toTileSet = "tile set".equals(ToolKit.text(given, "to"));
          final var all = ToolKit.flag(given, "all");
          // Several-templates mode. It can't be mixed with 'template' or 'at', and all: true can't
          // be mixed with a list.
          if (all || given.get("templates") != null) {
            if (ToolKit.text(given, "template") != null || given.get("at") != null
                || all && given.get("templates") != null)
              return CompletableFuture.completedFuture(ToolKit.refused(
                  "Give one of: 'template' or 'at' for one template, 'templates' for several,"
                      + " or all: true."));
            if (!all && !(given.get("templates") instanceof List))
              return CompletableFuture.completedFuture(
                  ToolKit.refused("'templates' is a list of names or places."));
            // With all: true, no list is passed on, and MakerTools.moved is told to take every
            // template.
            return MakerTools.moved(host, running, ToolKit.text(given, "tileset"),
                all ? null : given.get("templates"), all, toTileSet);
          }
          final var meant = MakerTools.meant(host, given);
          if (meant.refusal() != null) return CompletableFuture.completedFuture(meant.refused());
          // The origins present before the move. The moved template shows up as an origin that
          // wasn't there. If none turns up, the result falls back to where it stood.
          final var before = origins(host, meant.world(), meant.authored());
          final var from = meant.template().origin();
          // 'done' moves it to the tile set and 'work' to the workbench.
          return MakerTools.command(host, running, "maker_template_move",
              ToolKit.text(given, "tileset"), List.of("status", toTileSet ? "done" : "work"),
              // The command is run from inside the template's box.
              from.add(1, 1, 1), (world, authored) -> standing(host, world, authored,
                  added(host, world, authored, before, from)));
        }));

    // Removal happens in two calls: without confirm it only describes what would go. With confirm
    // it sets every block of the template's box to air.
    tools.add(ToolKit.tool("maker_template_remove",
        "Takes a template down: clears its whole box, its blocks, patches, name and settings."
            + " It can't be undone; copy it first with maker_template_add to keep it. Without"
            + " confirm it removes nothing and says what would go. A template removed from the"
            + " tile set is out of the kit at the next maker_save; the kit already saved or"
            + " published isn't touched.",
        List.of(tileset, template, at,
            ToolKit.flag("confirm", "True to remove it. Left out or false, nothing is removed.")),
        given -> {
          final var meant = MakerTools.meant(host, given);
          if (meant.refusal() != null) return meant.refused();
          final var world = meant.world();
          final var going = meant.template();
          final var origin = going.origin();
          final var name = going.settings().name();
          final var where = going.workbench() ? "on the workbench" : "in the tile set";
          // The template is described before removal, so both answers can say what it was.
          final var facts = ToolKit.map("world", world.getName(),
              "template", MakerTools.described(going));
          // The check for confirm comes before the building check, so the description can still be
          // given while something is being built.
          if (!ToolKit.flag(given, "confirm")) return ToolKit.done(
              "Nothing was removed. '" + name + "', at " + said(origin) + " " + where
                  + " of '" + world.getName() + "', would be cleared: its blocks, patches"
                  + " and settings, which can't be brought back."
                  + (going.workbench() ? ""
                  : " It's part of the kit, and would be out of it at the next save.")
                  + " To go ahead, call maker_template_remove again with confirm: true.",
              facts(ToolKit.map("removed", false), facts));
          // No blocks are cleared while a build is running in that world.
          if (host.building(world)) return ToolKit.refused(
              "A preview, load, update or move is still being built in '" + world.getName()
                  + "'; wait for it to finish.");
          // Clears the whole box, grid side blocks each way from the origin. That takes in the
          // border and patches around the core, not just the core. Blocks are set to air without
          // physics updates.
          final int size = meant.authored().grid().side();
          for (var x = 0; x < size; x++)
            for (var y = 0; y < size; y++)
              for (var z = 0; z < size; z++)
                world.getBlockAt(origin.x() + x, origin.y() + y, origin.z() + z)
                    .setType(Material.AIR, false);
          // Reports the whole cleared box as changed, from the origin to its far corner.
          host.changed(world, origin, origin.add(size - 1, size - 1, size - 1));
          MakerChanges.told(world, "templates", name, origin);
          // Both place phrases start with a three-letter word: "on the workbench" becomes "the
          // workbench" and "in the tile set" becomes "the tile set".
          return ToolKit.done("Removed '" + name + "' from " + where.substring(3) + " of '"
              + world.getName() + "': its box at " + said(origin) + " is empty."
              + (going.workbench() ? ""
              : " The world's signs and connector panel describe the kit as it was"
                  + " until maker_update is run."), facts(ToolKit.map("removed", true), facts));
        }));

    // Marks, moves or clears the fill zone. First every old structure-block marker in the core is
    // removed, then a new marker is set whose block entity holds the box.
    tools.add(ToolKit.tool("maker_zone_set",
        "Marks a template's fill zone: a box inside its core that the generator fills with tiles of"
            + " a second, smaller kit, the template's fill kit, which maker_set names. Give the box"
            + " as 'from' and 'to' in core coordinates. A template has one zone at most: marking one"
            + " where there is one already moves it. clear: true takes the zone away. The zone is"
            + " kept by a marker block in the core, which is built as air: it goes at the box's"
            + " lowest corner unless 'marker' says where. The zone's width, height and length must"
            + " each be a whole number of the fill kit's tile size, which must be smaller than this"
            + " tileset's. The result gives what a save would warn about the zone: a size the fill"
            + " kit doesn't divide, no fill kit, a kit that isn't saved yet, or a port or edge no"
            + " tile of the kit fits. A zone with warnings is still marked.",
        List.of(tileset, template, at,
            ToolKit.optional(new Argument("from", point("One corner of the zone."), false)),
            ToolKit.optional(new Argument("to", point("The opposite corner, included."), false)),
            ToolKit.optional(new Argument("marker", point(
                "Where in the core the zone's marker block goes. The zone's lowest corner if not"
                    + " given."), false)),
            ToolKit.flag("clear", "True to take the template's zone away.")),
        given -> {
          final var meant = MakerTools.meant(host, given);
          if (meant.refusal() != null) return meant.refused();
          final var world = meant.world();
          final int size = meant.authored().size();
          final var name = meant.template().settings().name();
          final var a = point(given, "from", null);
          final var b = point(given, "to", null);
          final boolean clear = ToolKit.flag(given, "clear");
          // Refuses any mix other than the two allowed. clear with either corner given is refused.
          // Without clear, only one corner or neither is refused. Only both corners without clear,
          // or clear alone, get through.
          if (clear == (a != null || b != null) || !clear && !(a != null && b != null))
            return ToolKit.refused("Give the zone's box, as 'from' and 'to', or clear: true.");
          Vec3i from = null;
          Vec3i to = null;
          Vec3i marker = null;
          if (!clear) {
            // The corners are sorted per axis, as in the read and fill tools.
            from = new Vec3i(Math.min(a.x(), b.x()), Math.min(a.y(), b.y()), Math.min(a.z(), b.z()));
            to = new Vec3i(Math.max(a.x(), b.x()), Math.max(a.y(), b.y()), Math.max(a.z(), b.z()));
            final var outside = outside(size, from, to);
            if (outside != null)
              return ToolKit.refused(outside + " The template's zone is as it was.");
            // With no marker given, it goes at the zone's lowest corner. It must lie inside the
            // core, though it need not lie inside the zone.
            marker = point(given, "marker", from);
            if (outside(size, marker, marker) != null)
              return ToolKit.refused("The marker goes in the core, which runs 0 to " + (size - 1)
                  + " each way, and " + said(marker) + " is outside it."
                  + " The template's zone is as it was.");
          }
          // Checked after the arguments, so a bad box is refused even while something is being
          // built.
          if (host.building(world)) return ToolKit.refused(
              "A preview, load, update or move is still being built in '" + world.getName()
                  + "'; wait for it to finish.");
          final var core = core(meant);
          final var sink = host.sink(world);
          int had = 0;
          // Reads the whole core and sets every structure block there to air. Each one counts in
          // had, which decides "Marked" or "Moved" and whether a clear did anything.
          for (final var old : markers(PaperSinks.read(world, core, size, size, size))) {
            sink.setBlock(core.x() + old.x(), core.y() + old.y(), core.z() + old.z(),
                "minecraft:air");
            had += 1;
          }
          if (!clear) {
            // The marker is a structure block whose block entity holds the zone's box.
            final var marked = new BlockVolume(size, size, size);
            Zone.mark(marked, marker, from, to);
            // The block is set first, and then its block entity, at the same world position.
            sink.setBlock(core.x() + marker.x(), core.y() + marker.y(), core.z() + marker.z(),
                "minecraft:structure_block");
            sink.setBlockEntity(core.x() + marker.x(), core.y() + marker.y(), core.z() + marker.z(),
                marked.blockEntity(marker));
          }
          final var origin = meant.template().origin();
          final int side = meant.authored().grid().side();
          // A clear that found no marker changes nothing, so nothing is reported as changed in
          // that case.
          if (had > 0 || !clear) host.changed(world, origin, origin.add(side - 1, side - 1, side - 1));
          // The template as it stands now, for its zone and warnings.
          final var now = host.templates(world, meant.authored()).stream()
              .filter(c -> c.origin().equals(origin)).findFirst().orElse(meant.template());
          // The zone as read back from the world, not as given, so the result shows what the
          // template now holds.
          final var drawn = now.zone() == null ? null
              : ToolKit.map("from", xyz(now.zone().min()), "to", xyz(now.zone().max()));
          // A clear has nothing to warn about. A marked zone gets the warnings the template itself
          // reports.
          final var warnings = clear ? List.<String>of() : now.zoneWarnings();
          // Moved when a marker was already there, Marked when none was.
          final var did = clear ? had == 0 ? "'" + name + "' had no fill zone."
              : "Cleared the fill zone of '" + name + "'."
              : (had == 0 ? "Marked" : "Moved") + " the fill zone of '" + name + "': "
                  + said(from) + " to " + said(to) + ", " + (to.x() - from.x() + 1) + " x "
                  + (to.y() - from.y() + 1) + " x " + (to.z() - from.z() + 1) + " blocks, with its"
                  + " marker at " + said(marker) + ".";
          final var text = new StringBuilder(did);
          // This is told even when there are no warnings, as the zone is of no use until a fill
          // kit is named.
          if (!clear && now.settings().fill() == null)
            text.append(" It has no fill kit yet: name one with maker_set.");
          for (final var warning : warnings) text.append("\nWarning: ").append(warning);
          return ToolKit.done(text.toString(), ToolKit.map(
              "world", world.getName(), "template", name,
              "zone", drawn, "marker", clear ? null : xyz(marker),
              "warnings", warnings));
        }));

    // The remaining tools are built elsewhere and added after the build tools, in this order.
    tools.add(PreviewTools.read(host, tileset));
    tools.add(FitsTool.tool(host, tileset));
    tools.add(CheckTool.tool(host, tileset));
    tools.add(ConnectorsTool.tool(host, tileset));
    tools.add(LootCommands.tool(host, tileset));
    tools.add(SurvivalCommands.tool(host, tileset));
    tools.add(PreviewTools.render(host, tileset));
    tools.add(templateRender(host, tileset, template, at));
    tools.add(templateModel(host, tileset, template, at));
    tools.add(CompareTool.tool(host, tileset));

    return tools;
  }

  /**
   * Every structure block in the volume, as positions within it: x, then y, then z. The zone tool
   * clears each one before it marks a new zone.
   */
  static List<Vec3i> markers(BlockVolume content) {
    final var markers = new ArrayList<Vec3i>();
    for (var x = 0; x < content.width(); x++) for (var y = 0; y < content.height(); y++)
      for (var z = 0; z < content.length(); z++)
        if (BlockStates.blockId(content.get(x, y, z)).equals("minecraft:structure_block"))
          markers.add(new Vec3i(x, y, z));
    return markers;
  }

  /** Where the fill zone marked in the volume is, or null if it has none. */
  static Map<String, Object> zone(final BlockVolume content) {
    // Zone.find reads the zone from the volume. An empty result becomes null rather than an empty
    // map.
    return Zone.find(content).zone().map(box -> ToolKit.map(
        "from", xyz(box.min()), "to", xyz(box.max()))).orElse(null);
  }

  /**
   * Sets the name on a template at a known origin by running its settings line as a maker command,
   * with only the name replaced and its other settings kept. The command's text is prefixed with
   * the earlier step's text, so a copy or blank followed by a name reads as one answer.
   */
  private static CompletionStage<Map<String, Object>> named(
      final MakerTools.Host host, final MakerTools.Running running, final String tileset,
      final Vec3i origin, final String name, final String said) {
    // Names the template through its settings line, keeping its other settings.
    final var world = MakerTools.authoring(host, tileset);
    // Throws if no template stands at the origin. Callers pass the origin of a template that has
    // just been placed or copied.
    final var settings = host.templates(world, host.authored(world).orElseThrow()).stream()
        .filter(c -> c.origin().equals(origin)).findFirst().orElseThrow().settings();
    // The command runs from one block inside the template's box. The answer describes the template
    // at the same origin afterward.
    return MakerTools.command(host, running, "maker_template_add", tileset,
        MakerTools.setLine(settings, ToolKit.map("name", name)), origin.add(1, 1, 1),
        (refreshed, authored) -> standing(host, refreshed, authored, origin))
        .thenApply(setResult -> {
          // The command's result is copied before its text is replaced, with the earlier text
          // first and then a line break.
          final var result = new LinkedHashMap<String, Object>(setResult);
          result.put("text", said + "\n" + setResult.get("text"));
          return result;
        });
  }

  /**
   * A snapshot of where every template stands. Compared with the origins afterward, it shows the
   * one that is new.
   */
  private static Set<Vec3i> origins(
      final MakerTools.Host host, final World world, final MakerWorld authored) {
    final var origins = new HashSet<Vec3i>();
    for (final var each : host.templates(world, authored)) origins.add(each.origin());
    return origins;
  }

  /** The template that wasn't there before — found where it is now, so the result says where it
   * actually stands, not where the command looked from. */
  private static Vec3i added(final MakerTools.Host host, final World world,
      final MakerWorld authored, final Set<Vec3i> before, final Vec3i otherwise) {
    // Returns the first origin not in the snapshot, in the order host.templates lists them. If
    // none is new, the given fallback is returned, which may be null.
    for (final var each : host.templates(world, authored))
      if (!before.contains(each.origin())) return each.origin();
    return otherwise;
  }

  /**
   * The template at the origin, described as maker_templates does. If none is there, the map holds
   * only the world's name.
   */
  private static Map<String, Object> standing(final MakerTools.Host host, final World world,
      final MakerWorld authored, final Vec3i origin) {
    return host.templates(world, authored).stream().filter(c -> c.origin().equals(origin))
        .findFirst().map(c -> ToolKit.map("world", world.getName(),
            "template", MakerTools.described(c)))
        .orElse(ToolKit.map("world", world.getName()));
  }

  /**
   * Reads a point out of a result map. It is null unless x, y and z are all numbers, and a
   * fractional number is truncated by intValue.
   */
  private static Vec3i point(final Map<?, ?> made, final String name) {
    return made.get(name) instanceof Map<?, ?> p
        && p.get("x") instanceof Number x && p.get("y") instanceof Number y
        && p.get("z") instanceof Number z
        ? new Vec3i(x.intValue(), y.intValue(), z.intValue()) : null;
  }

  /** Block states being placed, checked and resolved before any of them is. */
  static final class Plan {
    private final MakerTools.Host host;
    private final MakerTools.Meant meant;
    // Resolved block states, by the text given.
    private final Map<String, BlockData> states = new HashMap<>();
    /**
     * The planned block for each core position. A second put at the same position replaces its
     * data but keeps its first place in the order.
     */
    private final Map<Vec3i, BlockData> blocks = new LinkedHashMap<>();

    Plan(final MakerTools.Host host, final MakerTools.Meant meant) {
      this.host = host;
      this.meant = meant;
    }

    /** Why the state can't be placed, or null after it is known to be placeable. */
    String state(final String state) {
      // A state already accepted is answered at once, without resolving it again.
      if (states.containsKey(state)) return null;
      final BlockData data;
      try {
        // Text the server can't parse comes back as an IllegalArgumentException, which becomes the
        // refusal. The server's own message is not passed on.
        data = host.blockData(state);
      } catch (final IllegalArgumentException unknown) {
        return "'" + state + "' isn't a block state this server knows.";
      }
      // A structure block placed here would be a fill zone's marker without its box.
      if (data.getMaterial() == Material.STRUCTURE_BLOCK) return "A structure block marks a fill"
          + " zone, and needs its box: fill zones are marked in the game, with /km zone.";
      // Cached only once both checks pass, so put finds resolved data only for accepted states.
      states.put(state, data);
      return null;
    }

    /**
     * Expects state() to have accepted this exact text first, since the data comes from that
     * cache.
     */
    void put(final Vec3i at, final String state) {
      blocks.put(at, states.get(state));
    }

    /**
     * True when nothing is planned. maker_blocks_write uses this to tell a drawing with no blocks
     * from one with some.
     */
    boolean isEmpty() {
      return blocks.isEmpty();
    }

    /**
     * Places the plan with no extra facts in the result.
     */
    Map<String, Object> place(final String did) {
      return place(did, Map::of);
    }

    /**
     * The only place a plan writes to the world. It refuses first if a build is running in that
     * world. Then it sets each planned block whose state differs from the one there now, and
     * reports how many changed out of how many were planned.
     */
    Map<String, Object> place(final String did,
        final Supplier<Map<String, Object>> more) {
      final var world = meant.world();
      if (host.building(world)) return ToolKit.refused(
          "A preview, load, update or move is still being built in '" + world.getName()
              + "'; wait for it to finish.");
      // Planned positions are core coordinates and are offset by the core's start here. Patch
      // positions fall outside the core but are offset the same way.
      final var core = core(meant);
      int changed = 0;
      final int size = meant.authored().size();
      // Set when a write replaces a structure block in the core, the fill zone's marker.
      boolean zoneRemoved = false;
      for (final var block : blocks.entrySet()) {
        final var at = block.getKey();
        final var in = world.getBlockAt(core.x() + at.x(), core.y() + at.y(), core.z() + at.z());
        // Blocks already in the planned state are skipped and don't count as changed. A second
        // write of the same drawing changes 0.
        if (in.getBlockData().getAsString().equals(block.getValue().getAsString())) continue;
        // Only a structure block inside the core counts as the zone's marker. That is the only use
        // of the bounds check here, since patch positions lie outside the core.
        zoneRemoved |= in.getType() == Material.STRUCTURE_BLOCK
            && outside(size, at, at) == null;
        // Placed without physics updates.
        in.setBlockData(block.getValue(), false);
        changed += 1;
      }
      final var origin = meant.template().origin();
      final int side = meant.authored().grid().side();
      // Nothing is reported as changed when no block differed.
      if (changed > 0) host.changed(world, origin, origin.add(side - 1, side - 1, side - 1));
      final var name = meant.template().settings().name();
      return ToolKit.done(did + " in '" + name + "' in '" + world.getName() + "': "
          + blocks.size() + (blocks.size() == 1 ? " block, " : " blocks, ") + changed
          + " of them changed." + (changed > 0 ? " The world's signs and connector panel describe"
          + " the kit as it was until maker_update is run." : "")
          + (zoneRemoved ? " This wrote over the marker of the template's fill zone, so it has no"
          + " fill zone now: mark it again with maker_zone_set." : ""),
          facts(ToolKit.map("world", world.getName(), "template", name, "blocks", blocks.size(),
              "changed", changed, "zoneRemoved", zoneRemoved ? true : null), more.get()));
    }
  }

  /**
   * Combines two fact maps in order. A key in 'more' replaces the same key from 'facts'.
   */
  private static Map<String, Object> facts(
      final Map<String, Object> facts, final Map<String, Object> more) {
    final var all = new LinkedHashMap<>(facts);
    all.putAll(more);
    return all;
  }

  /**
   * A picture of a template's core, without its border: from above, from its south-east corner,
   * or as a slice looking north or west.
   */
  private static Tool templateRender(final MakerTools.Host host, final Argument tileset,
      final Argument template, final Argument at) {
    // Builds a picture of the core only, as plan, corner, north or west. Only the plan and corner
    // views have blocks left off by Renderer.opened.
    return ToolKit.tool("maker_template_render",
        "A picture of one template as it stands in its maker world: its core, without its"
            + " border, for seeing what the template is at a glance."
            + " view: plan is the core from above: each column's highest block, shaded by"
            + " its height. view: corner is the whole core seen from above its south-east"
            + " corner, looking north-west, each block a cube with its sides darker than its"
            + " top. In both, what would hide a room is left off: a ceiling, which is"
            + " blocks at the top of the core with air under them, and for corner the"
            + " blocks of the south and east sides with a room's air behind them; the"
            + " result's opened says so, and a template with no ceiling is drawn as it is."
            + " view: north is a vertical slice through its middle seen looking north, west"
            + " to east across the picture, and view: west one seen looking west, north to"
            + " south across it; a slice leaves nothing off. A block is the flat color the"
            + " game's own maps give its kind: not its texture, and no brighter for being"
            + " lit, so glass, light and detail don't show. Air is drawn in one dark color"
            + " of its own, which the result names as background; background: none leaves"
            + " air transparent instead. The result's legend gives each color in the"
            + " picture with the blocks drawn in it and how many pixels each has, most"
            + " first: two kinds of block often share a map color, and the legend is where"
            + " that shows. The result's text says what the picture is of, for a client"
            + " that can't show one. The picture is a pixel grid of the core's blocks, so"
            + " an 8-block template is 8 blocks on a side in it. It changes nothing."
            + " To read the blocks themselves, use maker_blocks_read.",
        List.of(tileset, template, at,
            ToolKit.with(
                ToolKit.optional(ToolKit.string(
                    "view", "Which way to look. plan if not given.")),
                "enum", List.of("plan", "corner", "north", "west")),
            ToolKit.with(
                ToolKit.optional(ToolKit.string("background", "none to leave air"
                    + " transparent. Left out, air is drawn in a dark color of its own.")),
                "enum", List.of("none"))),
        given -> {
          final var meant = MakerTools.meant(host, given);
          if (meant.refusal() != null) return meant.refused();
          // With no view given, it draws from above.
          final var view = ToolKit.text(given, "view") == null
              ? "plan" : ToolKit.text(given, "view");
          final int size = meant.authored().size();
          final var core = core(meant);
          // For the corner view, Pictures.asked is given "plan". Its look is then passed to
          // Renderer.corner. Any problem with the picture options refuses before drawing.
          final var asked = Pictures.asked(given, view.equals("corner") ? "plan" : view, null);
          if (asked.problem() != null) return ToolKit.refused(asked.problem());
          // The core alone, not the border.
          final var column = host.colors(meant.world(), core.x(), core.z(), size);
          // Limits the renderer to the core: its x, y and z start at the core and run size blocks.
          // Each color and id comes from the columns read for that square.
          final Renderer.ColorSource colors = new Renderer.ColorSource() {
            @Override
            public int minX() {
              return core.x();
            }

            @Override
            public int minZ() {
              return core.z();
            }

            @Override
            public int size() {
              return size;
            }

            @Override
            public int minY() {
              return core.y();
            }

            @Override
            public int maxY() {
              return core.y() + size - 1;
            }

            @Override
            public int argb(final int x, final int y, final int z) {
              // Takes world coordinates, as the loops below pass them, with the core offset added.
              return column.argb(x, y, z);
            }

            @Override
            public String id(final int x, final int y, final int z) {
              return column.id(x, y, z);
            }
          };
          final var name = meant.template().settings().name();
          final var facts = ToolKit.map("world", meant.world().getName(), "template", name,
              "at", xyz(meant.template().origin()), "core", xyz(core), "tileSize", size);
          final var of = "the core of '" + name + "' in '" + meant.world().getName()
              + "', " + size + " blocks each way,";
          // The slices are drawn from the full colors, so nothing is left off and there is no
          // opened count.
          if (view.equals("north") || view.equals("west"))
            return Pictures.rendered(colors, view, null, null,
                null, of, facts, asked.look(), size);
          // Counts the blocks the opened view leaves off.
          final var open = Renderer.opened(colors, view.equals("corner"));
          // Counts blocks that have a color in the full core but come back as 0 in the opened
          // view. Those are the ones the view leaves off; 0 stands for air in both.
          int left = 0;
          for (var x = 0; x < size; x++) for (var y = 0; y < size; y++) for (var z = 0; z < size; z++)
              if (colors.argb(core.x() + x, core.y() + y, core.z() + z) != 0
                  && open.argb(core.x() + x, core.y() + y, core.z() + z) == 0) left++;
          // opened is true only when at least one block was left off. A template with no ceiling
          // has opened false.
          facts.put("opened", left > 0);
          // Only blocks actually left off are mentioned. One block reads "1 block", and the corner
          // view also names the near walls.
          final var opened = left == 0 ? ""
              : " Its ceiling" + (view.equals("corner") ? " and the near walls of its rooms are" : " is")
                  + " left off, " + left + (left == 1 ? " block" : " blocks")
                  + ", to show what's under " + (view.equals("corner") ? "and behind them." : "it.");
          // The plan view is drawn from the opened colors. The note about what was left off is
          // added to its text only when something was.
          if (view.equals("plan")) {
            final var drawn = Pictures.rendered(open, view, null, null,
                null, of, facts, asked.look(), size);
            if (left > 0) drawn.put("text", drawn.get("text") + opened);
            return drawn;
          }
          // The corner view is drawn here directly, and its facts are filled in from the picture
          // it returns.
          final var picture = Renderer.corner(open, asked.look());
          facts.put("view", view);
          facts.put("width", picture.width());
          facts.put("height", picture.height());
          facts.put("pixelsPerBlock", picture.pixels());
          facts.put("type", "image/png");
          // The background's color as hex, as the renderer chose it.
          facts.put("background", Renderer.Legend.hex(picture.background()));
          facts.put("legend", Pictures.legend(picture.legend()));
          // The text describes the picture fully for a client that can't show images. It comes
          // with the PNG.
          return ToolKit.pictured("A view of " + of + " from above its south-east corner,"
              + " looking north-west: north is up and to the right, and west up and to the"
              + " left." + opened + " The picture is "
              + picture.width() + " x " + picture.height() + " pixels, a block's edge "
              + picture.pixels() + " pixels, in the game's map colors with a block's sides"
              + " darker than its top. Air is " + Renderer.Legend.hex(picture.background())
              + ". Its colors, with each block that shows counted as a square of its edge:"
              + Pictures.legendSaid(picture.legend()),
              facts, picture.png());
        });
  }

  /**
   * A template's whole core as map-color indices, layer by layer, for drawing it in three
   * dimensions: each block an index into the reply's colors, air -1, and a layer's blocks row
   * by row from the north.
   */
  private static Tool templateModel(final MakerTools.Host host, final Argument tileset,
      final Argument template, final Argument at) {
    // Gives the core as palette indices per block, plus the cells that the render's plan and
    // corner views leave off.
    return ToolKit.tool("maker_template_model",
        "The whole core of one template as it stands in its maker world, in a form to draw it"
            + " from in three dimensions: for a program that draws, more than for reading. The"
            + " result's colors are the map colors there are in it, the ones maker_template_render"
            + " draws in, each with the blocks drawn in it. Its layers run from the bottom up; each"
            + " is a list with a number for every block, row by row from the north and west to"
            + " east along a row: which of the colors the block is, counted from 0, or -1 for air."
            + " So the block at core coordinates x, y, z is layers[y][z * tileSize + x]. Its"
            + " ceiling and nearWalls are the blocks maker_template_render leaves off from a"
            + " corner, each as y * tileSize * tileSize + z * tileSize + x, so that a drawing can"
            + " leave them off or put them back. It gives a core of any size in one answer, and"
            + " changes nothing. To read the block states themselves, use maker_blocks_read.",
        List.of(tileset, template, at),
        given -> {
          final var meant = MakerTools.meant(host, given);
          if (meant.refusal() != null) return meant.refused();
          final int size = meant.authored().size();
          final var core = core(meant);
          final var column = host.colors(meant.world(), core.x(), core.z(), size);
          // The same core-bounded color source as in maker_template_render.
          final Renderer.ColorSource colors = new Renderer.ColorSource() {
            @Override
            public int minX() {
              return core.x();
            }

            @Override
            public int minZ() {
              return core.z();
            }

            @Override
            public int size() {
              return size;
            }

            @Override
            public int minY() {
              return core.y();
            }

            @Override
            public int maxY() {
              return core.y() + size - 1;
            }

            @Override
            public int argb(final int x, final int y, final int z) {
              return column.argb(x, y, z);
            }

            @Override
            public String id(final int x, final int y, final int z) {
              return column.id(x, y, z);
            }
          };
          // The ceiling and near walls, as the render's views leave them off.
          final var roofless = Renderer.opened(colors, false);
          // The corner variant, which leaves off the near walls as well as the ceiling.
          final var open = Renderer.opened(colors, true);
          // Each distinct color mapped to its palette index, in the order the colors are first
          // met.
          final var index = new LinkedHashMap<Integer, Integer>();
          // Block ids seen in each palette color, indexed the same way, kept sorted and without
          // repeats.
          final var blocks = new ArrayList<Set<String>>();
          final var layers = new ArrayList<List<Integer>>();
          final var ceiling = new ArrayList<Integer>();
          final var nearWalls = new ArrayList<Integer>();
          // Counts every block that isn't air. It is the number in the result's text and its
          // "blocks".
          int solid = 0;
          for (var y = 0; y < size; y++) {
            final var layer = new ArrayList<Integer>(size * size);
            // z on the outside and x on the inside, so a layer's list is row by row. The block at
            // x, z is layer[z * size + x].
            for (var z = 0; z < size; z++) for (var x = 0; x < size; x++) {
                final int wx = core.x() + x;
                final int wy = core.y() + y;
                final int wz = core.z() + z;
                final int argb = colors.argb(wx, wy, wz);
                // A color of 0 is air. It is written as -1 and isn't counted or put in the
                // palette.
                if (argb == 0) {
                  layer.add(-1);
                  continue;
                }
                solid += 1;
                final var which = index.get(argb);
                // A new color gets the next index, the map's size before it is added. The first
                // color met is 0 and the second distinct one is 1.
                final int color = which == null ? index.size() : which;
                if (which == null) {
                  index.put(argb, color);
                  blocks.add(new TreeSet<>());
                }
                final var id = colors.id(wx, wy, wz);
                // A block whose id comes back null still has its color but adds no name to the
                // palette.
                if (id != null) blocks.get(color).add(id);
                layer.add(color);
                // The cell number counts blocks across the whole core. In an 8-block core the
                // block at 1, 2, 3 is (2 * 8 + 3) * 8 + 1 = 153.
                final int cell = (y * size + z) * size + x;
                // A block missing from the roofless view is ceiling. One present there but missing
                // from the corner view is near wall. So no cell is in both lists.
                if (roofless.argb(wx, wy, wz) == 0) ceiling.add(cell);
                else if (open.argb(wx, wy, wz) == 0) nearWalls.add(cell);
              }
            layers.add(layer);
          }
          // The palette comes out in index order, because the map keeps insertion order and
          // indices are handed out one after another.
          final var palette = new ArrayList<Map<String, Object>>();
          for (final var each : index.entrySet())
            palette.add(ToolKit.map("color", Renderer.Legend.hex(each.getKey()),
                "blocks", List.copyOf(blocks.get(each.getValue()))));
          final var name = meant.template().settings().name();
          return ToolKit.done("The core of '" + name + "' in '" + meant.world().getName()
                  + "', " + size + " blocks each way: " + solid
                  + (solid == 1 ? " block" : " blocks") + " in " + palette.size()
                  + (palette.size() == 1 ? " color" : " colors") + ", in " + size
                  + " layers from the bottom up. " + ceiling.size() + " of them are its ceiling"
                  + " and " + nearWalls.size() + " the near walls of its rooms.",
              ToolKit.map("world", meant.world().getName(), "template", name,
                  "at", xyz(meant.template().origin()), "core", xyz(core), "tileSize", size,
                  "blocks", solid, "colors", palette, "layers", layers,
                  "ceiling", ceiling, "nearWalls", nearWalls));
        });
  }

  /** Where the template's core starts in the world: two blocks in from its origin. */
  static Vec3i core(final MakerTools.Meant meant) {
    // Every tool adds core coordinates to this to get world positions. The patch tool's -2 shift
    // undoes it.
    return meant.template().origin().add(Template.BORDER, Template.BORDER, Template.BORDER);
  }

  /** Refusal for a box or corner reaching outside the core, or null when it's inside. */
  static String outside(final int size, final Vec3i from, final Vec3i to) {
    // Checks only 'from' against 0 and 'to' against size, so callers must pass 'from' as the low
    // corner. With size 8, 0 to 7 passes and 8 fails.
    final boolean within = from.x() >= 0 && from.y() >= 0 && from.z() >= 0
        && to.x() < size && to.y() < size && to.z() < size;
    // The article is chosen so that 8 reads "an 8-block tile" and 16 reads "a 16-block tile".
    return within ? null : "The core of " + (size == 8 ? "an " : "a ") + size
        + "-block tile runs 0 to " + (size - 1) + " each way, and " + said(from) + " to "
        + said(to) + " reaches outside it.";
  }

  /**
   * The schema of a point as used in tool arguments: integers x, y and z, with x east, y up and z
   * south.
   */
  static Map<String, Object> point(final String description) {
    return ToolKit.object(description, List.of(ToolKit.integer("x", "East."),
        ToolKit.integer("y", "Up."), ToolKit.integer("z", "South.")));
  }

  /**
   * Reads a point from the arguments. If it is missing, or any coordinate isn't a number, the
   * fallback is returned, which may be null. A fractional number is truncated by intValue.
   */
  static Vec3i point(final Map<String, Object> given, final String name, final Vec3i otherwise) {
    return given.get(name) instanceof Map<?, ?> p
        && p.get("x") instanceof Number x && p.get("y") instanceof Number y
        && p.get("z") instanceof Number z
        ? new Vec3i(x.intValue(), y.intValue(), z.intValue()) : otherwise;
  }

  /**
   * The map form of a point, as the structured results give it and as point() reads it back.
   */
  static Map<String, Object> xyz(final Vec3i p) {
    return ToolKit.map("x", p.x(), "y", p.y(), "z", p.z());
  }

  /**
   * The text form of a point, used throughout the messages: "1, 2, 3".
   */
  static String said(final Vec3i p) {
    return p.x() + ", " + p.y() + ", " + p.z();
  }

  /**
   * Packs a point into one long, y above z above x with 20 bits each, so comparing the longs
   * orders points by layer, then row, then column. Core coordinates here are never negative.
   * Example: x 1, y 0, z 2 gives 2 << 20 | 1 = 2097153.
   */
  private static long order(final Map<?, ?> at) {
    return ((Number) at.get("y")).longValue() << 40
        | ((Number) at.get("z")).longValue() << 20 | ((Number) at.get("x")).longValue();
  }
}
