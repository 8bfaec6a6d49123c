/*
 * Decides and carries out what may be done to the worlds this plugin generates: creating, listing,
 * loading, unloading and deleting them. Each request runs its refusals first, such as the name
 * rule, ownership, the main world and folder safety. It then hands the work to the first
 * WorldManager that knows the world, and only when none does acts through Host and keeps the world
 * in WorldRecords. Asking who owns a world goes through managing, which drops this plugin's record
 * once a manager knows the same name, so most public methods can shrink the record as they run.
 */
package com.ixvitia.minecraft.kowloon_core.paper.worlds;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * The policy for worlds: who holds one, what may be done to it, where its record keeps it, and
 * how much of it is safe to touch.
 *
 * <p>It reaches the server through {@link Host}, and world managers such as Multiverse-Core
 * through {@link WorldManager}.
 *
 * <p>Three rules stand above the rest. The server's main world is never unloaded or deleted;
 * unloading a world never deletes its folder; and a recorded world's folder is checked to be
 * inside the world folder and clear of the main world before anything deletes it.
 */
public final class ManagedWorlds {

  /** The only characters a world's name may hold, so that it can't leave its folder. */
  public static final Pattern NAME = Pattern.compile("[a-z0-9_]+");

  /** That rule, as one may say it back. */
  public static final String NAME_RULE =
      "A world's name may hold lowercase letters, digits and underscores.";

  /** One world there is to ask after, and everything known of it at once. */
  public record Listed(String name, String generator, boolean loaded, String owner) {}

  /** Whatever ManagedWorlds asks of the server. */
  public interface Host {

    /** The loaded world of that name, if one is. */
    World world(String name);

    /** The server's primary world, which nothing of this plugin may ever unload or delete. */
    World main();

    /** Whether {@code world} is one this plugin generated. */
    boolean ours(World world);

    /** Whether {@code generator} is a generator id of this plugin. */
    boolean ours(String generator);

    /** The generator's id by which {@code world} was generated. */
    String generator(World world);

    /** Why {@code generator} can't build a world right now, or {@code null} if it can. */
    String unusable(String generator);

    /** Creates or loads world {@code name} through {@code generator}; {@code null} if it failed. */
    World create(String name, String generator, OptionalLong seed);

    /** Unloads {@code world}, saving it if {@code save}, and whether the server did. */
    boolean unload(World world, boolean save);

    /** The folder under which the server keeps its worlds. */
    Path container();

    /** Whether a folder for a world of that name is already on disk. */
    boolean folderExists(String name);
  }

  /**
   * The name given as a world's owner in list and owner, and in messages.
   */
  private final String plugin;
  private final Host host;
  private final WorldRecords records;
  /**
   * Asked anew on every use, so the next request sees a manager that has appeared or gone; the
   * list's order decides which manager is first.
   */
  private final Supplier<List<WorldManager>> managers;
  private final Logger logger;

  public ManagedWorlds(
      String plugin,
      Host host,
      WorldRecords records,
      Supplier<List<WorldManager>> managers,
      Logger logger) {
    this.plugin = plugin;
    this.host = host;
    this.records = records;
    this.managers = managers;
    this.logger = logger;
  }

  /** The first world manager there is, if there is one. */
  private Optional<WorldManager> manager() {
    // The list's order alone picks this manager, and create hands it every new world even when
    // other managers are present.
    return managers.get().stream().findFirst();
  }

  /**
   * The world manager that looks after {@code world}, if any of them does.
   *
   * <p>When a manager knows a world this plugin still has a record of, the record is dropped and
   * the manager looks after the world from then on.
   */
  private Optional<WorldManager> managing(String world) {
    // Only the first manager that knows the name counts; later ones that also know it are never
    // asked.
    var knows = managers.get().stream().filter(manager -> manager.knows(world)).findFirst();
    if (knows.isPresent() && records.get(world).isPresent()) {
      // Dropping the record keeps the world from being looked after twice: from here on load,
      // unload and delete go to the manager, and loadRecorded no longer loads it itself.
      records.remove(world);
      logger.info(
          "'" + world + "' is known to " + knows.get().name()
              + ", which looks after it from now on.");
    }
    return knows;
  }

  /**
   * Whether {@code name} already belongs to a world: one loaded, one in the record (loaded or
   * not), or one a manager knows.
   */
  public boolean known(String name) {
    // A loaded world answers without asking any manager; unlike managing, this check drops no
    // record.
    return host.world(name) != null
        || records.get(name).isPresent()
        || managers.get().stream().anyMatch(manager -> manager.knows(name));
  }

  /**
   * Creates a world through the first world manager or, failing that, through the server, in
   * which case its record is kept here. Every refusal lands before anything is asked to create it.
   */
  public WorldManager.Outcome create(String name, String generator, OptionalLong seed) {
    // Example: "skylands_2" passes, while "Skylands" fails on its capital and "../void" on its
    // dots and slash, so no name can point a world's folder elsewhere.
    if (!NAME.matcher(name).matches()) {
      return WorldManager.Outcome.failed("'" + name + "' can't be a world's name. " + NAME_RULE);
    }
    if (known(name)) {
      return WorldManager.Outcome.failed("There's already a world '" + name + "'.");
    }
    // Refused even when no world stands behind the folder, so a new world never starts from files
    // already on disk.
    if (host.folderExists(name)) {
      return WorldManager.Outcome.failed(
          "There's already a folder for a world '" + name + "'. Nothing was overwritten.");
    }
    // Checked before a manager is chosen, so an unusable generator gives its own reason on either
    // path.
    var unusable = host.unusable(generator);
    if (unusable != null) {
      return WorldManager.Outcome.failed(unusable);
    }
    var manager = manager();
    if (manager.isPresent()) {
      // No record is written for a world a manager creates; that manager's knows is what later
      // finds it.
      return manager.get().create(name, generator, seed);
    }
    var made = host.create(name, generator, seed);
    if (made == null) {
      return WorldManager.Outcome.failed("The server couldn't create '" + name + "'.");
    }
    // Recorded as loaded, so loadRecorded loads it again until unload marks it otherwise.
    records.put(name, new WorldRecords.Entry(generator, folder(made), true));
    return WorldManager.Outcome.DONE;
  }

  /**
   * A loaded world's folder, as the record says it: a path within the world folder,
   * {@code /}-separated, so it reads alike on every server. A folder outside the world folder
   * keeps its absolute path.
   */
  private String folder(World world) {
    // Example: with the container at /srv/mc and the world in /srv/mc/skylands, the record keeps
    // "skylands"; a world in /data/void keeps "/data/void", which resolve later hands back
    // unchanged because resolving an absolute path yields that path.
    var folder = world.getWorldFolder().toPath().toAbsolutePath().normalize();
    var container = host.container().toAbsolutePath().normalize();
    // startsWith compares whole path parts, so /srv/mc2/w is not inside /srv/mc and keeps its
    // absolute path.
    var relative = folder.startsWith(container) ? container.relativize(folder) : folder;
    return relative.toString().replace('\\', '/');
  }

  /**
   * Who looks after {@code world}: the world manager that knows it, this plugin if it has a record
   * of it, or {@code null} for neither.
   */
  private String owner(String world) {
    var manager = managing(world);
    // A manager wins over the record, and since this goes through managing, asking who owns a
    // world can drop its record.
    return manager.isPresent() ? manager.get().name() : records.get(world).isPresent() ? plugin : null;
  }

  /**
   * Every world of this plugin there is to talk about, whether or not it is loaded.
   *
   * <p>Loaded worlds the host calls this plugin's come first, then the unloaded worlds the
   * managers know with one of this plugin's generators, then this plugin's own record. Ordered by
   * name.
   */
  public List<Listed> list(List<World> loaded) {
    // Insertion with putIfAbsent sets precedence: a loaded world's entry is never replaced by a
    // manager's unloaded one, nor a manager's by the record's; the final sort then discards the
    // insertion order.
    var found = new LinkedHashMap<String, Listed>();
    for (var world : loaded) {
      // Only loaded worlds the host reports as this plugin's are listed, even when a manager or
      // the record knows other names.
      if (!host.ours(world)) {
        continue;
      }
      var owner = owner(world.getName());
      found.put(
          world.getName(),
          new Listed(
              world.getName(),
              host.generator(world),
              true,
              owner == null ? "the server" : owner));
    }
    for (var manager : managers.get()) {
      manager.unloaded().forEach((name, generator) -> {
        // A name loaded now was already kept or skipped by the first loop; for an unloaded world
        // only its generator id can show that it is this plugin's.
        if (host.world(name) == null && host.ours(generator)) {
          found.putIfAbsent(name, new Listed(name, generator, false, manager.name()));
        }
      });
    }
    // An entry added here is always shown as unloaded and owned by this plugin, because a loaded
    // recorded world already has its entry from the first loop.
    records.all().forEach((name, entry) -> found.putIfAbsent(
        name, new Listed(name, entry.generator(), false, plugin)));
    var listed = new ArrayList<>(found.values());
    listed.sort(Comparator.comparing(Listed::name));
    return listed;
  }

  /**
   * Why {@code name} may not be unloaded or deleted, or {@code null} when it may.
   *
   * <p>A world that isn't loaded can only be handled here if this plugin's record holds it; one a
   * manager knows has to be loaded first.
   */
  private String refusal(String name, String doing) {
    var world = host.world(name);
    // The main world is refused first, even if the host counts it as this plugin's.
    if (world != null && world.equals(host.main())) {
      return "'" + name + "' is the server's main world, and can't be " + doing + ".";
    }
    if (world != null && !host.ours(world)) {
      return "'" + name + "' isn't a world generated by " + plugin + ".";
    }
    // Because owner goes through managing, a record that a manager now shares is dropped before
    // anything is decided.
    var owner = owner(name);
    // Example: "void" is not loaded and has no manager and no record, so owner is null and the
    // answer is "There's no world 'void'."
    if (world == null && owner == null) {
      return "There's no world '" + name + "'.";
    }
    // Here owner is non-null and not this plugin, so it names a manager; an unloaded world can't
    // be passed to host.ours(World), so it has to be loaded first.
    if (world == null && !owner.equals(plugin)) {
      return "'" + name + "' isn't loaded, so it can't be seen to be a world generated by "
          + plugin + ". Load it first.";
    }
    // Reached only for a loaded world of this plugin, where a null owner means neither a manager
    // nor the record holds it.
    if (owner == null) {
      return "'" + name + "' is loaded by something other than " + plugin
          + " or a world manager it works with; it has to be " + doing + " from there.";
    }
    return null;
  }

  /**
   * Moves everyone standing in {@code world} to the main world's spawn; {@code null} when all of
   * them left, otherwise why not.
   */
  private String empty(World world) {
    // Copied first, since each teleport can change the world's own player list while the loop
    // walks it.
    for (var player : List.copyOf(world.getPlayers())) {
      // Stops at the first player who can't be moved; those moved before stay at the main world's
      // spawn.
      if (!player.teleport(host.main().getSpawnLocation())) {
        return player.getName() + " couldn't be moved out of '" + world.getName() + "'.";
      }
    }
    return null;
  }

  /** Unloads a world through whatever manages it or, failing that, the server. */
  public WorldManager.Outcome unload(String name) {
    // The refusal comes before the loaded check, so an unloaded name with no owner reads as no
    // world at all, not as already unloaded.
    var refusal = refusal(name, "unloaded");
    if (refusal != null) {
      return WorldManager.Outcome.failed(refusal);
    }
    var world = host.world(name);
    if (world == null) {
      return WorldManager.Outcome.failed("'" + name + "' is already unloaded.");
    }
    var stuck = empty(world);
    if (stuck != null) {
      return WorldManager.Outcome.failed(stuck);
    }
    var manager = managing(name);
    if (manager.isPresent()) {
      return manager.get().unload(name);
    }
    // The server path saves while unloading; the record entry stays, marked unloaded, so
    // loadRecorded skips it and load can still bring it back.
    if (!host.unload(world, true)) {
      return WorldManager.Outcome.failed("The server wouldn't unload '" + name + "'.");
    }
    records.loaded(name, false);
    return WorldManager.Outcome.DONE;
  }

  /** Loads a world back, through whatever manages it or, failing that, the server. */
  public WorldManager.Outcome load(String name) {
    // No refusal runs here: any loaded name, the main world included, just fails as already
    // loaded.
    if (host.world(name) != null) {
      return WorldManager.Outcome.failed("'" + name + "' is already loaded.");
    }
    // A manager that knows the name loads it even if the record had it too, since managing drops
    // the record first.
    var manager = managing(name);
    if (manager.isPresent()) {
      return manager.get().load(name);
    }
    var entry = records.get(name);
    if (entry.isEmpty()) {
      return WorldManager.Outcome.failed("There's no world '" + name + "'.");
    }
    var missing = missing(name, entry.get());
    if (missing != null) {
      return WorldManager.Outcome.failed(missing);
    }
    // No seed is given, since missing has just found the world's folder on disk.
    if (host.create(name, entry.get().generator(), OptionalLong.empty()) == null) {
      return WorldManager.Outcome.failed("The server couldn't load '" + name + "'.");
    }
    records.loaded(name, true);
    return WorldManager.Outcome.DONE;
  }

  /**
   * Why a recorded world can't be brought back, or {@code null} when it can: its generator has to
   * be usable and its folder has to be there.
   */
  private String missing(String name, WorldRecords.Entry entry) {
    // The generator is checked before the folder, so an unusable generator is the reason given
    // even when the folder is gone too.
    var unusable = host.unusable(entry.generator());
    if (unusable != null) {
      return "'" + name + "' can't be loaded: " + unusable;
    }
    // A recorded absolute folder resolves to itself, so a world kept outside the world folder is
    // looked for where it is.
    if (!Files.isDirectory(host.container().resolve(entry.folder()))) {
      return "'" + name + "' can't be loaded: its folder, " + entry.folder() + ", is gone.";
    }
    return null;
  }

  /** Whether {@code name} may be deleted: done if so, otherwise failed with the reason. */
  public WorldManager.Outcome deletable(String name) {
    // Runs the same refusal as delete but moves, unloads and removes nothing, though managing
    // inside it can still drop a record.
    var refusal = refusal(name, "deleted");
    return refusal == null ? WorldManager.Outcome.DONE : WorldManager.Outcome.failed(refusal);
  }

  /**
   * The generator by which {@code name} was made: the loaded world's own if it is this plugin's,
   * otherwise the record's. {@code null} when neither knows it.
   */
  public String generator(String name) {
    var world = host.world(name);
    if (world != null) {
      // A loaded world that isn't this plugin's gives null even when the record holds the name.
      return host.ours(world) ? host.generator(world) : null;
    }
    return records.get(name).map(WorldRecords.Entry::generator).orElse(null);
  }

  /**
   * Deletes a world, folder and all, through whatever manages it or, failing that, the server.
   *
   * <p>A world in this plugin's record is deleted from its recorded folder, after that folder is
   * checked to be safe to delete, and a loaded one is unloaded first without saving.
   */
  public WorldManager.Outcome delete(String name) {
    // A step that fails stops all steps after it, so a refused folder leaves the world loaded and
    // its files untouched.
    var refusal = refusal(name, "deleted");
    if (refusal != null) {
      return WorldManager.Outcome.failed(refusal);
    }
    var world = host.world(name);
    if (world != null) {
      // Players are moved even when a manager will do the deleting; an unloaded world has no one
      // in it to move.
      var stuck = empty(world);
      if (stuck != null) {
        return WorldManager.Outcome.failed(stuck);
      }
    }
    var manager = managing(name);
    if (manager.isPresent()) {
      return manager.get().delete(name);
    }
    // The refusal has ruled out a world with no owner, and no manager claims it now, so at this
    // point the record holds it.
    var entry = records.get(name).orElseThrow();
    // An absolute recorded folder takes the place of the container in resolve, which is why unsafe
    // checks the result and not the record.
    var folder = host.container().resolve(entry.folder());
    // Checked before unloading, so a folder refused here leaves the world loaded.
    var unsafe = unsafe(folder);
    if (unsafe != null) {
      return WorldManager.Outcome.failed("'" + name + "' wasn't deleted: " + unsafe);
    }
    // unload without saving: its files are about to go
    if (world != null && !host.unload(world, false)) {
      return WorldManager.Outcome.failed(
          "The server wouldn't unload '" + name + "', so nothing was deleted.");
    }
    try {
      if (Files.exists(folder)) {
        try (var files = Files.walk(folder)) {
          // Reverse order puts every path ahead of the folder holding it. For w, w/region and
          // w/region/r.0.0.mca it deletes r.0.0.mca, then region, then w, so each folder is empty
          // by the time it is deleted.
          for (var path : files.sorted(Comparator.reverseOrder()).toList()) {
            Files.delete(path);
          }
        }
      }
    } catch (IOException e) {
      // Some files may already be gone; the record stays, marked unloaded, so loadRecorded won't
      // try to load what remains while the name stays taken.
      records.loaded(name, false);
      return WorldManager.Outcome.failed("'" + name
          + "' was unloaded, but not all of its files could be deleted: " + e.getMessage());
    }
    // If the folder was already missing, nothing is deleted and the record is still dropped, which
    // frees the name for create.
    records.remove(name);
    return WorldManager.Outcome.DONE;
  }

  /** Why a world's folder can't be deleted, or {@code null} when it can: it has to be below the
   * world folder and not hold the server's main world. Symlinks of an existing folder are
   * followed, since deleting through one would delete its target. */
  private String unsafe(Path folder) {
    try {
      // Real paths on both sides, so a folder reached through a symlink is judged by where it
      // points.
      var container = host.container().toRealPath();
      // A folder that isn't there has no real path, but normalizing still removes any ".." parts,
      // so /srv/mc/../etc becomes /srv/etc and is refused below.
      var real = Files.exists(folder) ? folder.toRealPath() : folder.toAbsolutePath().normalize();
      // A folder equal to the container would delete every world at once.
      if (real.equals(container) || !real.startsWith(container)) {
        return "its folder, " + folder + ", isn't inside the server's world folder.";
      }
      var main = host.main();
      // True when real is the main world's folder or any folder above it; for a main world in
      // /srv/mc/world, both /srv/mc/world and any parent of it are refused.
      if (main != null && main.getWorldFolder().toPath().toRealPath().startsWith(real)) {
        return "its folder, " + folder + ", holds the server's main world.";
      }
      return null;
    } catch (IOException e) {
      return "its folder, " + folder + ", couldn't be checked: " + e.getMessage();
    }
  }

  /** Loads every recorded, unmanaged world that is recorded as loaded and isn't loaded yet. */
  public void loadRecorded() {
    records.all().forEach((name, entry) -> {
      // Skips managed worlds, worlds recorded as unloaded and worlds already loaded; the managing
      // call also drops records a manager has since taken over.
      if (managing(name).isPresent() || !entry.loaded() || host.world(name) != null) {
        return;
      }
      var missing = missing(name, entry);
      // The server is asked to load only once missing finds nothing wrong, and a failed load leads
      // to the same warning.
      if (missing == null && host.create(name, entry.generator(), OptionalLong.empty()) == null) {
        missing = "The server couldn't load '" + name + "'.";
      }
      if (missing != null) {
        // a world that can't be loaded keeps its record
        logger.warning(missing + " It stays in " + plugin + "'s record of worlds.");
      }
    });
  }
}
