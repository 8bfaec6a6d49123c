/*
 * Holds a tileset name and tile size, and from them builds the world's `MakerGrid` and the
 * `TemplateGrid` over it. `of` takes these terms from a world whose generator is a
 * `MakerChunkGenerator`. `parse` builds them from the tail of a generator id, checking the name
 * with `KitStore.isValidName` and the size against `Tile.SIZES`, and reports each kind of bad
 * shape through its callback.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.kit.KitStore;
import com.ixvitia.minecraft.kowloon_core.model.Tile;

import java.util.Optional;
import java.util.function.Consumer;

import org.bukkit.World;

/** A maker world's terms: the tileset it authors and the size of its tiles. */
record MakerWorld(String tileset, int size) {

  /** The shape of a maker world's generator id. */
  static final String USAGE = "KowloonMaker:<tileset>:<size>";

  /** This world's maker terms, when its generator is the maker's and authors a tileset. */
  static Optional<MakerWorld> of(World world) {
    return world.getGenerator() instanceof MakerChunkGenerator generator ? generator.world() : Optional.empty();
  }

  /** The grid for this world's tile size. */
  MakerGrid grid() {
    return new MakerGrid(size);
  }

  /** The template grid over this world's grid. */
  TemplateGrid templates() {
    return new TemplateGrid(grid());
  }

  /** Reads the part of a generator id after "KowloonMaker:" into its terms. A blank id gives nothing without
   * complaint; any other wrong shape is reported through {@code problem} and also gives nothing. */
  static Optional<MakerWorld> parse(String id, Consumer<String> problem) {
    if (id == null || id.isBlank()) {
      return Optional.empty();
    }
    // The -1 limit keeps trailing empty parts. So "shops:" splits into "shops" and "" and fails
    // the size check with the size message, while "shops:16:" gives three parts and fails the
    // shape check.
    var parts = id.split(":", -1);
    if (parts.length != 2) {
      problem.accept("the generator must be " + USAGE + " (got KowloonMaker:" + id + ")");
      return Optional.empty();
    }
    if (!KitStore.isValidName(parts[0])) {
      problem.accept("tileset names may only use letters, digits, '_' and '-', up to 64 (got '" + parts[0] + "')");
      return Optional.empty();
    }
    int size;
    try {
      size = Integer.parseInt(parts[1]);
    } catch (NumberFormatException ignored) {
      // A non-number becomes -1 so it goes through the same `Tile.SIZES` check and message as any
      // other number.
      size = -1;
    }
    if (!Tile.SIZES.contains(size)) {
      problem.accept("the tile size must be one of " + Tile.sizes("or") + " (got '" + parts[1] + "')");
      return Optional.empty();
    }
    return Optional.of(new MakerWorld(parts[0], size));
  }
}
