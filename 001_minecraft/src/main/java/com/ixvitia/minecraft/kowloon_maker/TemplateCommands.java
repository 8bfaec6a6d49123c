/*
 * Collects the command blocks a template holds and turns them, together with its fill zone and
 * rotation settings, into text lines for the person building it. `of` reads the blocks and sorts
 * them by position, and `describe` and `rotationWarnings` both work from that list. `zoneWarnings`
 * runs a fixed chain of checks on the fill zone and the kit that fills it, and each failing check
 * ends the chain. None of these methods keeps state between calls; each one reads the template it
 * is given.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.BlockStates;
import com.ixvitia.minecraft.kowloon_core.model.CommandRotator;
import com.ixvitia.minecraft.kowloon_core.model.Kit;
import com.ixvitia.minecraft.kowloon_core.model.Template;
import com.ixvitia.minecraft.kowloon_core.model.Tile;
import com.ixvitia.minecraft.kowloon_core.model.Vec3i;
import com.ixvitia.minecraft.kowloon_core.model.Zone;
import com.ixvitia.minecraft.kowloon_core.solver.CompiledKit;
import com.ixvitia.minecraft.kowloon_core.world.TileEvent;
import com.ixvitia.minecraft.kowloon_core.world.ZoneFiller;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.TreeSet;
import java.util.function.Function;

/// The command blocks in a template, and what the maker says about them.
final class TemplateCommands {
  /// One command block kept in a template.
  record Entry(Vec3i at, String name, String command) {
    /// The event the block's name stands for, or "no event".
    String event() {
      // A name that `TileEvent.parse` rejects, including the empty name given to an unnamed block,
      // reads as "no event".
      return TileEvent.parse(name).map(TileEvent::describe).orElse("no event");
    }
  }

  private TemplateCommands() {}

  /// The command blocks in `template`, sorted by position so the same
  /// template always reads the same way.
  static List<Entry> of(final Template template) {
    // Only positions that carry block-entity data are visited, and a block entity counts only when
    // the block at that spot is a command block.
    final var out = new ArrayList<Entry>();
    for (final var e : template.volume().blockEntities().entrySet()) {
      final var p = e.getKey();
      if (!Template.COMMAND_BLOCKS.contains(BlockStates.blockId(template.volume().get(p.x(), p.y(), p.z())))) {
        continue;
      }
      final var data = e.getValue();
      // A missing CustomName or Command becomes the empty string, so every Entry has non-null
      // text.
      out.add(new Entry(
          p,
          data.contains("CustomName") ? data.getString("CustomName") : "",
          data.contains("Command") ? data.getString("Command") : ""));
    }
    // Sorting by x, then y, then z makes the order independent of the map's iteration order:
    // (1,5,0) comes before (2,0,0), and (1,0,3) comes before (1,2,0).
    out.sort((a, b) ->
        a.at().x() != b.at().x() ? Integer.compare(a.at().x(), b.at().x())
        : a.at().y() != b.at().y() ? Integer.compare(a.at().y(), b.at().y())
        : Integer.compare(a.at().z(), b.at().z()));
    return out;
  }

  /// Everything the maker says about a template's command blocks, as lines to
  /// send them: which file scripts this tile, and how many of its blocks are
  /// named for an event that no longer fires.
  static List<String> describe(final Template template, final String script) {
    final var lines = new ArrayList<String>();
    if (script != null) {
      lines.add("Script: " + script + " (scripts/" + script
          + ".lua). Its tiles' events run it. Change it with /km set script.");
    }
    // A TreeSet removes repeated event descriptions and sorts them, so three blocks named for two
    // different events give named = 3 but only two entries in the list.
    final var events = new TreeSet<String>();
    var named = 0;
    // Blocks whose names aren't events are skipped, so neither the count nor the list includes
    // them.
    for (final var e : of(template)) {
      final var event = TileEvent.parse(e.name());
      if (event.isEmpty()) {
        continue;
      }
      named++;
      events.add(event.get().describe());
    }
    // With no event-named blocks the list holds at most the script line, and it is empty when
    // `script` is null.
    if (named > 0) {
      lines.add(named == 1
          ? "1 command block here is named for an event (" + String.join(", ", events)
              + "). It no longer fires: a script does that now."
          : named + " command blocks here are named for events (" + String.join(", ", events)
              + "). They no longer fire: a script does that now.");
    }
    return lines;
  }

  /// Warnings about the fill zone a template declares and the kit that is
  /// to fill it.
  static List<String> zoneWarnings(
      final Vec3i origin,
      final Template template,
      final Function<String, Optional<Kit>> fillKits) {
    final var tile = Tile.extract(template);
    final var at = "Template at " + origin.x() + ", " + origin.y() + ", "
        + origin.z() + ": ";
    // When `Zone.find` reports a problem, that is the only warning; the tile's fill setting is not
    // checked at all.
    final var found = Zone.find(tile.content());
    final var out = new ArrayList<String>();
    if (found.problem() != null) {
      out.add(at + found.problem() + ".");
      return out;
    }
    final var fill = tile.fill();
    // A template with neither a zone nor a fill kit gets no warnings.
    if (found.zone().isEmpty()) {
      if (fill != null) {
        out.add(at + "it names the fill kit '" + fill
            + "' but has no fill zone; mark one with /km zone.");
      }
      return out;
    }
    final var zone = found.zone().get();
    if (fill == null) {
      out.add(at + "it has a fill zone but no fill kit; name one in the"
          + " editor or with /km set --fill. Its zone stays as built.");
    }
    // The fill kit's name is required for every later check, so a zone without one stops after its
    // single warning.
    if (fill == null) {
      return out;
    }
    // `fillKits` resolves a kit name to a kit; an empty result stops the checks here, because the
    // cell size comes from the kit.
    final var kit = fillKits.apply(fill);
    if (kit.isEmpty()) {
      out.add(at + "its fill kit '" + fill
          + "' isn't in either data folder yet; until it is, its zone is built empty.");
      return out;
    }
    final var size = kit.get().cellSize();
    // A size mismatch between the zone and the kit's cells ends the checks, since the port and
    // edge checks below need whole cells.
    final var problem = ZoneFiller.sizeProblem(zone, tile.size(), size);
    if (problem != null) {
      out.add(at + problem + ", so it won't be filled.");
      return out;
    }
    // Each partly painted 2 x 2 gives its own line, and these lines do not stop the later checks.
    for (final var partial : ZoneFiller.partialPorts(tile.content(), zone, size)) {
      out.add(at + "the 2 x 2 at the " + partial.face().name().toLowerCase(Locale.ROOT)
          + " of its zone's cell (" + partial.x() + ", " + partial.y() + ", "
          + partial.z() + ") is only partly painted, so it isn't a port.");
    }
    // Problems on the zone's edge leave those cells empty.
    for (final var missing : ZoneFiller.edgeProblems(fill, kit.get(), tile.content(), zone)) {
      out.add(at + missing + ", so those cells stay empty.");
    }
    // A port that no tile of the kit fits leaves its cell as air.
    final var compiled = new CompiledKit(kit.get());
    // Dividing the zone's sides by the cell size gives its size in cells: for example, a zone 12
    // wide with cell size 4 is 3 cells wide.
    for (final var port : ZoneFiller.ports(tile.content(), zone, size)) {
      if (!ZoneFiller.canFill(compiled, port,
          zone.width() / size, zone.height() / size, zone.length() / size)) {
        out.add(at + "no tile of fill kit '" + fill + "' fits its port of "
            + new TreeSet<>(port.patch().blocks()) + " on the "
            + port.face().name().toLowerCase(Locale.ROOT) + " of its zone's cell ("
            + port.x() + ", " + port.y() + ", " + port.z() + "), so that cell"
            + " is built as air.");
      }
    }
    return out;
  }

  /// Warnings about command blocks whose commands won't turn with the
  /// template's rotations. Empty for a template with one rotation.
  static List<String> rotationWarnings(final Vec3i origin,
                                       final Template template) {
    // The check looks only at the number of rotations, so which rotations are set does not matter.
    final var rotations = Tile.settings(template).rotations();
    if (rotations == 1) {
      return List.of();
    }
    final var out = new ArrayList<String>();
    for (final var e : of(template)) {
      // A trial quarter-turn that keeps every block state, only to collect
      // the parts of the command that can't be turned.
      for (final var problem : CommandRotator.rotate(e.command(), 1, (state, turns) -> state).problems()) {
        // Each unturnable part of each command gives its own line, so one block can produce
        // several warnings.
        out.add("Template at " + origin.x() + ", " + origin.y() + ", "
            + origin.z() + ": the command block at " + e.at().x() + ", "
            + e.at().y() + ", " + e.at().z() + " has " + problem
            + ", which won't turn with " + rotations + " rotations."
            + " Use relative (~) coordinates or set 1 rotation.");
      }
    }
    return out;
  }
}
