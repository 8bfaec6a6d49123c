/*
 * Keeps, in the world's persistent data, the largest grid coordinates at which a template has been
 * noted, so that scans know how far they must look at the least. The values are one flat int array
 * stored as a single comma-separated string: three numbers per grid area, then one slot number per
 * tile-board band. `read` falls back to all `NONE` for missing or malformed data, and `note`
 * raises the stored values and writes them back only when something grew.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.Vec3i;

import java.util.Arrays;

import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataType;

/// How far into the maker grid templates have been found, stored on the
/// world, so that a scan that wants every template knows how far it must
/// look.
final class TemplateReach {
  /// On the build world, where the data it describes lives.
  static final NamespacedKey KEY =
      NamespacedKey.fromString("kowloonmaker:template_reach");

  /// Nothing recorded.
  static final int NONE = -1;

  private static final int AREAS = MakerGrid.Area.values().length;

  private static final int BANDS = TileBoard.Band.values().length;

  /**
   * For example, the area with ordinal 1 uses entries 3, 4 and 5, and the first band's slot comes
   * right after the last area's three numbers.
   */
  private static final int NUMBERS = AREAS * 3 + BANDS;

  /// `[x, z, layer]` per area index, then `[slot]` per band index.
  private final int[] farthest;

  private TemplateReach(final int[] farthest) {
    this.farthest = farthest;
  }

  int x(final MakerGrid.Area area) {
    return farthest[area.ordinal() * 3];
  }

  int z(final MakerGrid.Area area) {
    return farthest[area.ordinal() * 3 + 1];
  }

  int layer(final MakerGrid.Area area) {
    return farthest[area.ordinal() * 3 + 2];
  }

  int slot(final TileBoard.Band band) {
    return farthest[AREAS * 3 + band.ordinal()];
  }

  /// The recorded reach, all [#NONE] when nothing valid is stored.
  static TemplateReach read(final World world) {
    final var farthest = new int[NUMBERS];
    Arrays.fill(farthest, NONE);
    final var stored = world.getPersistentDataContainer()
        .get(KEY, PersistentDataType.STRING);
    if (stored == null) {
      return new TemplateReach(farthest);
    }
    // A limit of -1 keeps trailing empty parts, so "1,2," splits into three parts, and the empty
    // part then fails to parse.
    final var parts = stored.split(",", -1);
    // A stored string with the wrong count, such as one written when the areas or bands numbered
    // differently, is dropped as a whole.
    if (parts.length != NUMBERS) {
      return new TemplateReach(farthest);
    }
    // The numbers are parsed into a separate array, so one bad number drops the whole record
    // instead of leaving it half-filled.
    final var read = new int[NUMBERS];
    try {
      for (var i = 0; i < NUMBERS; i++) {
        // Negative values are clamped up to `NONE`, so -5 is read as -1.
        read[i] = Math.max(NONE, Integer.parseInt(parts[i].trim()));
      }
    } catch (final NumberFormatException e) {
      return new TemplateReach(farthest);
    }
    return new TemplateReach(read);
  }

  /// Records the template whose corner is at `origin`; true when that raised
  /// the stored reach. Positions that aren't a cell's origin are ignored.
  static boolean note(
      final World world, final MakerGrid grid, final Vec3i origin) {
    // A cell is found only if `origin` is that cell's exact corner; any other point inside a cell
    // is ignored.
    final var found = grid.cellAt(origin.x(), origin.y(), origin.z())
        .filter(cell -> grid.origin(cell).equals(origin));
    if (found.isEmpty()) {
      return false;
    }
    final var cell = found.get();
    final var reach = read(world);
    // The array is copied so the updated values can be compared with the stored ones below.
    final var farthest = reach.farthest.clone();
    final var at = cell.area().ordinal() * 3;
    // Each coordinate is raised on its own, so the reach is a bounding corner and not one
    // template's position.
    farthest[at] = Math.max(farthest[at], cell.x());
    farthest[at + 1] = Math.max(farthest[at + 1], cell.z());
    farthest[at + 2] = Math.max(farthest[at + 2], cell.layer());
    // Tile-set cells in the first 8 columns of a band's layer are also that
    // band's slots, numbered 8 to a row.
    if (cell.area() == MakerGrid.Area.TILE_SET
        && cell.layer() < BANDS
        && cell.x()
        < TileBoard.ROW) {
      final var band = AREAS * 3 + cell.layer();
      // For example, a cell with x 3 and z 2 is slot 2 * 8 + 3 = 19 of the band that has the same
      // index as its layer.
      farthest[band] = Math.max(farthest[band], cell.z() * TileBoard.ROW + cell.x());
    }
    // Nothing is written, and false is returned, when the template lies inside the reach already.
    if (Arrays.equals(farthest, reach.farthest)) {
      return false;
    }
    final var stored = new StringBuilder();
    for (final var n : farthest) {
      stored.append(stored.isEmpty() ? "" : ",").append(n);
    }
    world.getPersistentDataContainer()
        .set(KEY, PersistentDataType.STRING, stored.toString());
    return true;
  }
}
