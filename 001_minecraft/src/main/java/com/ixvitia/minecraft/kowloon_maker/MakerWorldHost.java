/*
 * Implements `ManagedWorlds.Host` over a Bukkit `Server`: world lookup, creation from a generator
 * id, unloading, folder checks, and the rules for what a maker generator id looks like. Ids have
 * the shape "KowloonMaker:<tileset>:<size>", built by `generatorFor` and read back by `authored`
 * and `unusable` through `MakerWorld.parse`. Whether a loaded world is a maker world comes from
 * the injected `maker` function, never from parsing the world's own id.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.paper.worlds.ManagedWorlds;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.function.Function;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldCreator;

/** The Bukkit hooks the managed worlds reach for maker worlds. */
class MakerWorldHost implements ManagedWorlds.Host {

  /** The generator's id, without the tileset and size. */
  static final String GENERATOR = "KowloonMaker";

  /** The name of the world a tileset is authored in. */
  static String worldFor(String tileset) {
    return tileset + "_maker";
  }

  /** The generator id that opens a tileset's world. */
  static String generatorFor(String tileset, int size) {
    return GENERATOR + ":" + tileset + ":" + size;
  }

  private final Server server;
  /**
   * An empty outer Optional means the world isn't a maker world; a present one with an empty inner
   * Optional means a maker world that authors no tileset.
   */
  private final Function<World, Optional<Optional<MakerWorld>>> maker;

  MakerWorldHost(Server server, Function<World, Optional<Optional<MakerWorld>>> maker) {
    this.server = server;
    this.maker = maker;
  }

  @Override
  public World world(String name) {
    return server.getWorld(name);
  }

  @Override
  public World main() {
    // The first loaded world is taken as the main one, and null when none is loaded.
    return server.getWorlds().isEmpty() ? null : server.getWorlds().getFirst();
  }

  @Override
  public boolean ours(World world) {
    return maker.apply(world).isPresent();
  }

  @Override
  public boolean ours(String generator) {
    // Accepts the bare id and any id with the prefix, whether or not the rest parses;
    // "KowloonMaker:bad" counts as ours here but is rejected by `unusable`.
    return generator != null && (generator.equals(GENERATOR) || generator.startsWith(GENERATOR + ":"));
  }

  @Override
  public String generator(World world) {
    // A maker world that authors no tileset answers the bare id.
    return maker.apply(world).orElseThrow().map(authored -> generatorFor(authored.tileset(), authored.size()))
      .orElse(GENERATOR);
  }

  /** The tileset and size a generator id names, when it names any at all and names them in a shape that parses. */
  static Optional<MakerWorld> authored(String generator) {
    if (generator == null || !generator.startsWith(GENERATOR + ":")) {
      return Optional.empty();
    }
    // Problems are discarded, so a malformed or blank tail just reads as no tileset.
    return MakerWorld.parse(generator.substring(GENERATOR.length() + 1), problem -> {});
  }

  @Override
  public String unusable(String generator) {
    if (generator == null || !generator.startsWith(GENERATOR + ":")) {
      return "A maker world's generator must be " + MakerWorld.USAGE + " (got " + generator + ").";
    }
    // A one-slot array lets the lambda record the problem, since a captured local must be
    // effectively final.
    var why = new String[] { null };
    if (MakerWorld.parse(generator.substring(GENERATOR.length() + 1), problem -> why[0] = problem).isEmpty()) {
      // No recorded problem means the tail was blank, as in "KowloonMaker:", which `parse` rejects
      // silently, so the general usage message is given instead.
      return why[0] != null
        ? "A maker world can't be made as " + generator + ": " + why[0] + "."
        : "A maker world's generator must be " + MakerWorld.USAGE + " (got " + generator + ").";
    }
    // Null means the generator id is usable.
    return null;
  }

  @Override
  public World create(String name, String generator, OptionalLong seed) {
    // Structure generation is turned off for every world made here; the seed is set only when one
    // is supplied.
    var creator = new WorldCreator(name).generator(generator).generateStructures(false);
    if (seed.isPresent()) {
      creator.seed(seed.getAsLong());
    }
    return creator.createWorld();
  }

  @Override
  public boolean unload(World world, boolean save) {
    return server.unloadWorld(world, save);
  }

  @Override
  public Path container() {
    return server.getWorldContainer().toPath();
  }

  @Override
  public boolean folderExists(String name) {
    // Looks in the world container and also beside each loaded world's folder.
    if (Files.exists(container().resolve(name))) {
      return true;
    }
    for (var world : server.getWorlds()) {
      // The parent of a loaded world's absolute folder is the directory holding it, so a folder
      // named `name` beside it counts as existing even outside the world container.
      var folder = world.getWorldFolder().toPath().toAbsolutePath().getParent();
      if (folder != null && Files.exists(folder.resolve(name))) {
        return true;
      }
    }

    return false;
  }
}
