/*
 * Where a maker world's in-world panels stand: rows of plots along the positive-z side of the
 * world, clear of both grid areas. Each row runs toward negative x from x 2, one plot every four
 * blocks, two blocks wide; plot 0 holds the row's label sign. A plot's sign hangs on the front line
 * (the row's z + 1) at y 1, on a base block behind it on the row's line, above a floor at y 0.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.Vec3i;

import java.util.List;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.persistence.PersistentDataType;

/** The rows of panels in a maker world. */
final class MakerPanels {

  private MakerPanels() {}

  /** The block panels are built on. */
  static final Material BASE = Material.SMOOTH_STONE;

  /** The tag a row's label sign carries, naming the row. */
  static final NamespacedKey LABEL = NamespacedKey.fromString("kowloonmaker:panel_label");

  /** Plots are this far apart along a row. */
  static final int SPACING = 4;

  /** The x of plot 0's left column. */
  static final int FIRST_X = 2;

  /** The rows, each at its own z. */
  enum Row {
    BIOMES(4, "Biomes"),
    CONNECTORS(14, "Connectors"),
    VARIANTS(24, "Kit variants");

    private final int z;
    private final String label;

    Row(int z, String label) {
      this.z = z;
      this.label = label;
    }

    /** The row's back line; its signs hang on the line after it. */
    int z() {
      return z;
    }
  }

  /** One plot of a row: two columns, its sign on the left one. */
  record Plot(Row row, int index) {
    /** The plot's left column. */
    int x() {
      return FIRST_X - index * SPACING;
    }

    /** Whether this is the plot holding the row's label. */
    boolean isLabel() {
      return index == 0;
    }

    /** Where the plot's sign hangs. */
    Vec3i sign() {
      return new Vec3i(x(), 1, row.z() + 1);
    }
  }

  /** Lays the floor under a row's first {@code plots} plots. */
  static void floor(World world, Row row, int plots) {
    for (int x = new Plot(row, plots - 1).x(); x <= FIRST_X + 1; x++) {
      for (int z = row.z(); z <= row.z() + 1; z++) {
        world.getBlockAt(x, 0, z).setType(BASE, false);
      }
    }
  }

  /** Puts the base a plot's signs hang on. */
  static void base(World world, Plot plot) {
    for (int x = plot.x(); x < plot.x() + 2; x++) {
      world.getBlockAt(x, 1, plot.row().z()).setType(BASE, false);
    }
  }

  /** Puts a row's label on its plot 0. */
  static void label(World world, Row row) {
    var plot = new Plot(row, 0);
    base(world, plot);
    var at = plot.sign();
    TileMap.wallSign(world.getBlockAt(at.x(), at.y(), at.z()), List.of(row.label, "", "", ""),
        data -> data.set(LABEL, PersistentDataType.STRING, row.name()));
  }

  /** Labels each of the rows. */
  static void labels(World world, Row... rows) {
    for (var row : rows) {
      label(world, row);
    }
  }

  /** The row a label sign names, if the block is one. */
  static Optional<Row> labelOf(Block block) {
    if (!(block.getState() instanceof Sign sign)) {
      return Optional.empty();
    }
    var named = sign.getPersistentDataContainer().get(LABEL, PersistentDataType.STRING);
    try {
      return named == null ? Optional.empty() : Optional.of(Row.valueOf(named));
    } catch (IllegalArgumentException unknown) {
      return Optional.empty();
    }
  }

  /** The plot a block stands in, if it is within a row's two lines and a plot's two columns. */
  static Optional<Plot> plotOf(Block block) {
    for (var row : Row.values()) {
      if (block.getZ() < row.z() || block.getZ() > row.z() + 1) {
        continue;
      }
      var index = Math.floorDiv(FIRST_X + 1 - block.getX(), SPACING);
      var plot = new Plot(row, index);
      var column = block.getX() - plot.x();
      if (index >= 0 && column >= 0 && column <= 1) {
        return Optional.of(plot);
      }
    }
    return Optional.empty();
  }
}
