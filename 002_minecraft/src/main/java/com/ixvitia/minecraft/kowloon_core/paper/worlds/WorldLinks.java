/*
 * Holds a map from world name to portal link, filled once from a YAML file by the constructor and
 * rewritten in full by save after every link or unlink. Reading is lenient: a malformed entry is
 * skipped with a warning, and a read or parse failure clears every link and warns rather than
 * throwing. Callers get copies from all and Optionals from of, so only link and unlink change the
 * map.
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
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Which world each world's portals lead to, kept in a YAML file.
 *
 * <p>A link is {@code world-X: {to: world-Y, leave-items: true}}; {@code leave-items} is only
 * written when set.
 *
 * <p>The file is read once at construction: a missing file means no links, and an unreadable
 * one is warned about and likewise leaves no links.
 */
public final class WorldLinks {

  /** The world a link leads to, and whether items are left behind on the way. */
  public record Link(String to, boolean leaveItems) {}

  private final Path file;

  /**
   * A LinkedHashMap, so save writes worlds back in the order they were read or first linked;
   * relinking an existing world keeps its place.
   */
  private final Map<String, Link> links = new LinkedHashMap<>();

  public WorldLinks(Path file, Logger logger) {
    this.file = file;
    if (!Files.isRegularFile(file)) {
      return;
    }
    try {
      Object parsed = yaml().load(Files.readString(file));
      // A file without a top-level mapping, or whose links key is absent or not a mapping, is read
      // as having no links, with no warning.
      if (!(parsed instanceof Map<?, ?> root) || !(root.get("links") instanceof Map<?, ?> listed)) {
        return;
      }
      for (Map.Entry<?, ?> world : listed.entrySet()) {
        // Only a non-blank string to makes a link. leave-items counts only when it is the boolean
        // true, so a missing or non-boolean value reads as false. Keys go through String.valueOf,
        // so a world written as 7 is keyed "7".
        if (world.getValue() instanceof Map<?, ?> at
            && at.get("to") instanceof String to
            && !to.isBlank()) {
          links.put(
              String.valueOf(world.getKey()),
              new Link(to, Boolean.TRUE.equals(at.get("leave-items"))));
        } else {
          logger.warning(
              file
                  + " has a link for '"
                  + world.getKey()
                  + "' that names no world to lead to."
                  + " It's left out.");
        }
      }
    } catch (IOException | YAMLException e) {
      // An unreadable file leaves no links rather than a partial set.
      links.clear();
      logger.warning(
          "Could not read "
              + file
              + " ("
              + e.getMessage()
              + "). No world's portals are linked until a link is set again.");
    }
  }

  /** The link of this world, or empty when this world is linked to nothing. */
  public Optional<Link> of(String world) {
    return Optional.ofNullable(links.get(world));
  }

  /** All links as {@code world -> link}, in file order. */
  public Map<String, Link> all() {
    return new LinkedHashMap<>(links);
  }

  /** Links {@code world} as {@code link}, saved at once. */
  public void link(String world, Link link) {
    // The map changes before the write, so if save throws, the new link is still held in memory
    // while the file keeps its earlier contents.
    links.put(world, link);
    save();
  }

  /**
   * Forgets {@code world}'s link, saved at once. {@code true} when it had one.
   */
  public boolean unlink(String world) {
    if (links.remove(world) == null) {
      return false;
    }
    save();
    return true;
  }

  /**
   * Writes the links to the file, whole, replacing it by a move.
   */
  private void save() {
    Map<String, Object> listed = new LinkedHashMap<>();
    links.forEach(
        (world, link) -> {
          Map<String, Object> at = new LinkedHashMap<>();
          at.put("to", link.to());
          // Leaving the key out when false still reloads as false, since a missing leave-items
          // reads as false.
          if (link.leaveItems()) {
            at.put("leave-items", true);
          }
          listed.put(world, at);
        });
    Map<String, Object> root = new LinkedHashMap<>();
    root.put("links", listed);
    try {
      // The absolute path always has a parent here, where a bare relative file name would give
      // null.
      Files.createDirectories(file.toAbsolutePath().getParent());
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
    return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(dump), dump);
  }
}
