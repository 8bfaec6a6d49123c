/*
 * Finds every pasted template by walking grid cells outward from zero and turns templates into the
 * rotated tiles the solver works with. Each walk goes at least as far as `TemplateReach` has
 * recorded and then keeps going until several empty rows, columns or slots follow in a row. It
 * then notes what it found, so later scans reach at least as far. The rotation helpers extract a
 * tile for each requested quarter-turn and compare tiles by connectors and content, so turns that
 * give the same tile count once.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.Connector;
import com.ixvitia.minecraft.kowloon_core.model.Direction;
import com.ixvitia.minecraft.kowloon_core.model.StateRotator;
import com.ixvitia.minecraft.kowloon_core.model.Template;
import com.ixvitia.minecraft.kowloon_core.model.Tile;
import com.ixvitia.minecraft.kowloon_core.model.Turns;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.World;

/// Finding the pasted templates and turning them into the tiles the solver
/// builds from.
final class TemplateScanner {
  /// Past the recorded reach, a scan goes on until more than this many
  /// empty rows, columns or slots in a row.
  private static final int EMPTY_RETRIES = 4;

  private TemplateScanner() {}

  /// Every template in the tile set and on the tile board, read off the
  /// world.
  static List<Template> templates(final World world, final TemplateGrid grid) {
    return found(world, grid).stream().map(f -> f.read(world)).toList();
  }

  /// Every template in the tile set and on the tile board, each once.
  static List<TemplateGrid.Found> found(final World world, final TemplateGrid grid) {
    // Tile-set cells come first, then the board; the LinkedHashSet keeps one copy of any equal
    // `Found` that both searches return, at its first position.
    final var found = new LinkedHashSet<>(
        walk(world, grid, MakerGrid.Area.TILE_SET));
    found.addAll(board(world, grid));
    return List.copyOf(found);
  }

  /// The workbench's templates.
  static List<TemplateGrid.Found> workbench(final World world, final TemplateGrid grid) {
    return walk(world, grid, MakerGrid.Area.WORKBENCH);
  }

  /// The tile board's templates, band by band in slot order.
  private static List<TemplateGrid.Found> board(
      final World world, final TemplateGrid grid) {
    final var reach = TemplateReach.read(world);
    final var out = new ArrayList<TemplateGrid.Found>();
    for (final var band : TileBoard.Band.values()) {
      // With no recorded slot (-1), the loop checks slots 0 to 4 and stops when all five are
      // empty; each template found resets the count of empty slots.
      for (int n = 0, empty = 0; n <= reach.slot(band) || empty <= EMPTY_RETRIES; n++) {
        final var f = grid.at(world, TileBoard.slotCell(band, n));
        f.ifPresent(out::add);
        empty = f.isPresent() ? 0 : empty + 1;
      }
    }
    // Noting what was found raises the stored reach, so the next scan starts with a higher bound.
    remember(world, grid, out);
    return out;
  }

  /// Extends the stored reach with the templates a scan found.
  private static void remember(
      final World world, final TemplateGrid grid, final List<TemplateGrid.Found> found) {
    for (final var f : found) {
      TemplateReach.note(world, grid.grid(), f.origin());
    }
  }

  private static List<TemplateGrid.Found> walk(
      final World world, final TemplateGrid grid, final MakerGrid.Area area) {
    // Layers are counted from 0 upward: for example, a max height of 320 with 32-block cells gives
    // floorDiv(319, 32) + 1 = 10 layers.
    final var layers = Math.floorDiv(world.getMaxHeight() - 1, grid.grid().cell()) + 1;
    final var reach = TemplateReach.read(world);
    final var found = new ArrayList<TemplateGrid.Found>();
    for (int x = 0, emptyRows = 0; x <= reach.x(area) || emptyRows <= EMPTY_RETRIES; x++) {
      var occupiedRow = false;
      for (int z = 0, emptyColumns = 0;
          z <= reach.z(area) || emptyColumns <= EMPTY_RETRIES;
          z++) {
        var occupied = false;
        for (var layer = 0; layer < layers; layer++) {
          final var f = grid.at(world, new MakerGrid.Cell(area, x, layer, z));
          f.ifPresent(found::add);
          // A column is occupied if any layer has a template; a row is occupied if any of its
          // columns is.
          occupied |= f.isPresent();
        }
        // The count of empty columns starts again at 0 for each new row, so each row scans its z
        // range independently.
        emptyColumns = occupied ? 0 : emptyColumns + 1;
        occupiedRow |= occupied;
      }
      emptyRows = occupiedRow ? 0 : emptyRows + 1;
    }
    remember(world, grid, found);
    return found;
  }

  /// Where a tile came from: which template and which quarter-turn of it.
  record Placement(int template, int turn) {}

  /// A turned tile with the placement it came from.
  record Turned(Tile tile, Placement placement) {}

  /// The tiles of every template's asked-for turns, with turns that give the
  /// same tile as an earlier turn of that template left out.
  static List<Turned> turned(
      final List<Template> templates, final StateRotator rotator) {
    final var out = new ArrayList<Turned>(templates.size() * 4);
    for (var i = 0; i < templates.size(); i++) {
      // Each template's own turn settings pick the quarter-turns it is tried in.
      for (final var t : different(templates.get(i), Tile.settings(templates.get(i)).turns().quarterTurns(), rotator)) {
        // `different` labels every tile with template 0, and this line replaces that with the
        // template's real index `i`.
        out.add(new Turned(t.tile(), new Placement(i, t.placement().turn())));
      }
    }
    return out;
  }

  /// The quarter-turns of one template whose tiles differ, each with
  /// template index 0.
  private static List<Turned> different(
      final Template template, final int[] turns, final StateRotator rotator) {
    final var out = new ArrayList<Turned>(turns.length);
    for (final var turn : turns) {
      final var tile = Tile.extract(template.rotated(turn, rotator));
      // The first turn that gives a tile is kept, and each later turn is compared with every tile
      // kept so far.
      if (out.stream().noneMatch(t -> same(t.tile(), tile))) {
        out.add(new Turned(tile, new Placement(0, turn)));
      }
    }
    return out;
  }

  /// A line about how many different tiles a template's rotations give, and
  /// whether it is a warning.
  record TurnsNote(String line, boolean warning) {}

  /// Empty for one rotation.
  static Optional<TurnsNote> turnsNote(
      final Template template, final StateRotator rotator) {
    final var turns = Tile.settings(template).turns();
    final var rotations = turns.count();
    if (rotations == 1) {
      return Optional.empty();
    }
    // This counts the distinct tiles among the turns the template is set to use.
    final var gives = different(template, turns.quarterTurns(), rotator).size();
    // This special case applies only when a halfway-only setting collapses to one tile while the
    // turns from `Turns.of(1)` would give more than one.
    if (turns.equals(Turns.HALFWAY)
        && gives == 1
        && different(template, Turns.of(1).quarterTurns(), rotator).size() > 1) {
      // Say what to use instead rather than only that this is wrong.
      return Optional.of(new TurnsNote(
          "It looks the same turned halfway around, so its rotations of 0,180"
              + " give 1 tile, facing one way only. Set 0,90 to turn it.",
          true));
    }
    // For example, 4 rotations that give 2 tiles read "Its 4 rotations give 2 different tiles:
    // turns that look the same count once."
    final var tiles = gives == 1 ? "1 tile" : gives + " different tiles";
    return Optional.of(new TurnsNote(
        "Its " + rotations + " rotations give " + tiles
            + (gives < rotations ? ": turns that look the same count once." : "."),
        false));
  }

  /// Whether two tiles have the same connector blocks on every side and the
  /// same content.
  private static boolean same(final Tile a, final Tile b) {
    // Checking the connectors first returns false without comparing content, which can be larger,
    // when any side differs.
    for (final var side : Direction.values()) {
      if (!a.connector(side).blocks().equals(b.connector(side).blocks())) {
        return false;
      }
    }
    return a.content().equals(b.content());
  }

  /// One quarter-turn's connectors, and the earlier turn it repeats, if any.
  record TurnSides(
      int turn,
      Map<Direction, Connector> sides,
      Integer sameAs) {}

  /// The sides of each quarter-turn of `asIf`, or of the template's own turns
  /// when `asIf` is null.
  static List<TurnSides> turnSides(
      final Template template, final StateRotator rotator, final Turns asIf) {
    final var out = new ArrayList<TurnSides>();
    final var tiles = new ArrayList<Tile>();
    for (final var turn : (asIf == null ? Tile.settings(template).turns() : asIf).quarterTurns()) {
      final var tile = Tile.extract(template.rotated(turn, rotator));
      Integer sameAs = null;
      // Only the first earlier match is recorded; `out` and `tiles` grow together, so `earlier`
      // indexes both lists.
      for (var earlier = 0; earlier < tiles.size() && sameAs == null; earlier++) {
        if (same(tiles.get(earlier), tile)) {
          sameAs = out.get(earlier).turn();
        }
      }
      tiles.add(tile);
      out.add(new TurnSides(turn, tile.connectors(), sameAs));
    }
    return out;
  }

  /// The tiles alone, for callers that have no use for provenance.
  static List<Tile> tiles(final List<Template> templates, final StateRotator rotator) {
    // Each call runs `turned` again, rotating and comparing every template again.
    return turned(templates, rotator).stream().map(Turned::tile).toList();
  }

  /// The placements alone, in the same order as [#tiles].
  static List<Placement> placements(final List<Template> templates, final StateRotator rotator) {
    // Indexes match those of `tiles` for the same arguments, since both map one `turned` list in
    // its order.
    return turned(templates, rotator).stream().map(Turned::placement).toList();
  }
}
