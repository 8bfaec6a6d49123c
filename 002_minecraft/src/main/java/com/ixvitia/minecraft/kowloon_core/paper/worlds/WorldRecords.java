/*
 * Holds a map from world name to its generator, folder and loaded flag, read once from a YAML file
 * and rewritten in full on every change through put, loaded or remove. Construction fails on any
 * entry missing a generator or folder and on any read or parse error, throwing
 * IllegalStateException, so no partly read record is ever built. loaded routes its change through
 * put, so each change costs one save.
 */
package com.ixvitia.minecraft.kowloon_core.paper.worlds;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/**
 * The worlds this server keeps a record of, kept in a YAML file.
 *
 * <p>The file is read once at construction. A missing file is an empty record; an unreadable
 * file, or a world in it without a generator and a folder, stops construction.
 */
public final class WorldRecords {

  /**
   * A recorded world: the generator it was made with, the folder it sits in, and whether it is
   * loaded.
   */
  public record Entry(String generator, String folder, boolean loaded) {
    /**
     * Returns a copy with only the flag changed; records can't be edited, so the map entry is
     * replaced.
     */
    Entry withLoaded(boolean now) {
      return new Entry(generator, folder, now);
    }
  }

  private final Path file;

  private final Map<String, Entry> worlds = new LinkedHashMap<>();

  public WorldRecords(Path file) {
    this.file = file;
    if (!Files.isRegularFile(file)) {
      return;
    }
    try {
      Object parsed = yaml().load(Files.readString(file));
      // A file with no top-level mapping, or no worlds mapping, is read as an empty record rather
      // than an error.
      if (!(parsed instanceof Map<?, ?> root) || !(root.get("worlds") instanceof Map<?, ?> listed)) {
        return;
      }
      for (Map.Entry<?, ?> world : listed.entrySet()) {
        // Any non-null generator and folder are taken and turned into strings, so a folder written
        // as 42 is kept as "42". Only the boolean false marks a world unloaded; any other value
        // counts as loaded.
        if (world.getValue() instanceof Map<?, ?> at
            && at.get("generator") != null
            && at.get("folder") != null) {
          worlds.put(
              String.valueOf(world.getKey()),
              new Entry(
                  String.valueOf(at.get("generator")),
                  String.valueOf(at.get("folder")),
                  // A missing flag reads as loaded.
                  !Boolean.FALSE.equals(at.get("loaded"))));
        } else {
          // IllegalStateException is not among the caught types, so it leaves the constructor
          // unwrapped, naming the bad world.
          throw new IllegalStateException(
              file
                  + " has a world '"
                  + world.getKey()
                  + "' without a generator and a folder");
        }
      }
    } catch (IOException | YAMLException e) {
      // Read and parse failures get the same exception type as bad entries, keeping the cause.
      throw new IllegalStateException("Could not read " + file + ": " + e.getMessage(), e);
    }
  }

  /**
   * The record of one world, or empty for one not recorded.
   */
  public Optional<Entry> get(String world) {
    return Optional.ofNullable(worlds.get(world));
  }

  /**
   * All recorded worlds, as {@code world -> record}, in file order.
   */
  public Map<String, Entry> all() {
    return new LinkedHashMap<>(worlds);
  }

  /**
   * Records the world, saved at once.
   */
  public void put(String world, Entry entry) {
    worlds.put(world, entry);
    save();
  }

  /**
   * Flags the world loaded or unloaded, saved at once. A no-op for a world with no record or
   * whose flag already holds.
   */
  public void loaded(String world, boolean now) {
    Entry entry = worlds.get(world);
    if (entry != null && entry.loaded() != now) {
      put(world, entry.withLoaded(now));
    }
  }

  /**
   * Forgets a world's record, saved at once when there was one.
   */
  public void remove(String world) {
    if (worlds.remove(world) != null) {
      save();
    }
  }

  /**
   * Writes the records to the file, whole, replacing it by a move.
   */
  private void save() {
    Map<String, Object> listed = new LinkedHashMap<>();
    worlds.forEach(
        (world, entry) -> {
          Map<String, Object> at = new LinkedHashMap<>();
          at.put("generator", entry.generator());
          at.put("folder", entry.folder());
          // The flag is always written, true included, so a saved file never relies on the
          // missing-flag default.
          at.put("loaded", entry.loaded());
          listed.put(world, at);
        });
    Map<String, Object> root = new LinkedHashMap<>();
    root.put("worlds", listed);
    try {
      Files.createDirectories(file.toAbsolutePath().getParent());
      // The content goes to a sibling ending in .new and is then moved over the file, so a reader
      // sees either the whole old file or the whole new one.
      Path next = file.resolveSibling(file.getFileName() + ".new");
      Files.writeString(next, yaml().dump(root));
      Files.move(
          next, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch (IOException e) {
      // The committed file stays intact.
      throw new UncheckedIOException("Could not write " + file, e);
    }
  }

  private static Yaml yaml() {
    DumperOptions dump = new DumperOptions();
    dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
    dump.setIndent(2);
    // SafeConstructor builds only plain maps, lists, strings, numbers and booleans from the file;
    // a fresh instance serves each load and dump.
    return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(dump), dump);
  }
}
