/*
 * Finds templates that have been pasted into the maker grid by checking for a structure block at a
 * fixed spot inside a grid cell. A template counts as found only when that block's structure size
 * equals the grid's template side on all three axes. `around` and `atOrigin` narrow a world
 * position to a cell through the shared `MakerGrid` and then call `at`, and `Found` can read the
 * template's blocks back out of the world.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.Template;
import com.ixvitia.minecraft.kowloon_core.model.Tile;
import com.ixvitia.minecraft.kowloon_core.model.Vec3i;
import com.ixvitia.minecraft.kowloon_core.paper.PaperSinks;

import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Structure;

/// Finding templates on the maker grid.
final class TemplateGrid {
  /// The side of a template for the largest tile size.
  static final int MAX_SIDE = Template.sideFor(Tile.SIZES.getLast());

  private final MakerGrid grid;

  /// A template pasted into the build area, found by its own corner.
  record Found(Vec3i origin, int side) {
    /// The content inside the boundary, which is all the tile is made of.
    int cellSize() {
      // The side minus a fixed margin of 4: for example, a side of 12 gives content 8 blocks
      // across.
      return side - 4;
    }

    /// Whether a position is inside this template's boundary.
    boolean contains(final int x, final int y, final int z) {
      // The bounds are half-open: `origin` is inside and `origin + side` is just outside on each
      // axis.
      return x >= origin.x()
          && x < origin.x() + side
          && y >= origin.y()
          && y < origin.y() + side
          && z >= origin.z()
          && z < origin.z() + side;
    }

    /// Reads the template off the world.
    Template read(final World world) {
      return new Template(PaperSinks.read(world, origin, side, side, side));
    }
  }

  TemplateGrid(final MakerGrid grid) {
    this.grid = grid;
  }

  MakerGrid grid() {
    return grid;
  }

  /// Whether a position is on the workbench.
  static boolean inWorkbench(final int x, final int z) {
    // This tests only x and z, so a position counts at any height.
    return x >= MakerGrid.WORKBENCH_X && z < 0;
  }

  /// The template whose corner is at a cell's origin, if a structure block
  /// that spans exactly a template's boundary sits there.
  Optional<Found> at(final World world, final MakerGrid.Cell cell) {
    final var origin = grid.origin(cell);
    final var side = grid.side();
    // The structure block's position relative to the cell's corner depends only on the template
    // side.
    final var at = Template.blockAt(side);
    final var y = origin.y() + at.y();
    // The height is checked before `getBlockAt`, so a marker spot above or below the world's build
    // limits simply means no template.
    if (y < world.getMinHeight() || y >= world.getMaxHeight()) {
      return Optional.empty();
    }
    final var block = world.getBlockAt(origin.x() + at.x(), y, origin.z() + at.z());
    if (block.getType() != Material.STRUCTURE_BLOCK
        || !(block.getState() instanceof Structure structure)) {
      return Optional.empty();
    }
    final var size = structure.getStructureSize();
    // A missing structure size, or a size that differs from the side on any axis, means the cell
    // holds no template.
    final var marked = size != null
        && size.getBlockX() == side
        && size.getBlockY() == side
        && size.getBlockZ() == side;
    return marked ? Optional.of(new Found(origin, side)) : Optional.empty();
  }

  /// The template pasted around a position, if any, by reading the cell
  /// there.
  Optional<Found> around(final World world, final int x, final int y, final int z) {
    // Positions that `MakerGrid` places outside a template's space return empty before any cell
    // lookup or block read.
    if (!grid.inTemplate(x, y, z)) {
      return Optional.empty();
    }
    return grid.cellAt(x, y, z).flatMap(c -> at(world, c));
  }

  /// The template whose corner is exactly `origin`, if any.
  Optional<Found> atOrigin(final World world, final Vec3i origin) {
    // `around` finds a template anywhere inside the cell, so the filter keeps only a template
    // whose corner is exactly `origin`; a position inside the template but not at its corner gives
    // empty.
    return around(world, origin.x(), origin.y(), origin.z())
        .filter(f -> f.origin().equals(origin));
  }
}
