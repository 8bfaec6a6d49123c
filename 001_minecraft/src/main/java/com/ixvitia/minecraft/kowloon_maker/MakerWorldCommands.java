/*
 * Handles the open, close, delete and worlds subcommands of /km. `run` dispatches on the first
 * argument once it has checked that the managed worlds are available. Everything it needs from the
 * plugin comes through `Host`, and a world is always named from its tileset by
 * `MakerWorldHost.worldFor`. `opening`, `closing` and `deletable` take no sender and return a
 * refusal or a result as values, which `open`, `close` and `delete` turn into coloured replies.
 * `complete` offers tab completions drawn from the same world listing and the kit library.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.kit.KitException;
import com.ixvitia.minecraft.kowloon_core.kit.KitStore;
import com.ixvitia.minecraft.kowloon_core.model.Tile;
import com.ixvitia.minecraft.kowloon_core.paper.worlds.ManagedWorlds;
import com.ixvitia.minecraft.kowloon_core.paper.worlds.WorldManager;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** The worlds end of {@code /km}: {@code open} to enter or make one, {@code close} to put it away, {@code delete}
 * and {@code worlds} to clean up and see them. */
final class MakerWorldCommands {

  /** The world subcommands of {@code /km}. */
  static final List<String> SUBCOMMANDS = List.of("open", "close", "delete", "worlds");

  /** The usage of {@code /km open}. */
  static final String OPEN_USAGE =
    "Usage: /km open <tileset> [size]. The size, " + Tile.sizes("or")
      + ", is for a tileset with no saved kit.";

  /**
   * The plugin side that every command asks for managed worlds, loaded worlds, kits, build state
   * and kit comparisons.
   */
  private final Host host;

  /** The refusal while something is still being built in a world, formatted with the world's name. */
  static final String BUILDING = "A preview, load, update or move is still being built in '%s'; wait for it to finish.";

  MakerWorldCommands(Host host) {
    this.host = host;
  }

  /** What these commands need of the plugin. */
  interface Host {

    /** The managed worlds, or null when they aren't available. */
    ManagedWorlds worlds();

    /** What to say while the managed worlds aren't available. */
    String broken();

    /** The loaded world by name. */
    World world(String name);

    /** What's loaded, for the listing. */
    List<World> loaded();

    /** The maker world this is, with its tileset and size when it is one. */
    Optional<MakerWorld> authored(World world);

    /** The library, for whether a tileset has a kit to make at its own size. */
    KitStore kits();

    /** Whether something is still being built in the world. */
    boolean building(World world);

    /** How the world compares with the tileset's saved kit. */
    MakerCommands.Saved saved(World world, MakerWorld authored);

    /** Lays out a tileset's saved kit in its newly made world.
     *
     * @param sender who opened the world, said to
     * @param world its maker world
     * @param authored what it authors
     */
    void layOut(CommandSender sender, World world, MakerWorld authored);
  }

  /**
   * Expects at least one argument, whose first entry is one of `SUBCOMMANDS` in any case. An empty
   * list fails in `getFirst`, and any other word throws `IllegalArgumentException`, so only these
   * subcommands may be routed here. Unavailable managed worlds are reported before the subcommand
   * is looked at.
   */
  void run(CommandSender sender, List<String> args) {
    var worlds = host.worlds();
    if (worlds == null) {
      sender.sendMessage(error(host.broken()));
      return;
    }
    switch (args.getFirst().toLowerCase(Locale.ROOT)) {
      case "open" -> open(sender, args, worlds);
      case "close" -> close(sender, args, worlds);
      case "delete" -> delete(sender, args, worlds);
      case "worlds" -> list(sender, args, worlds);
      default -> throw new IllegalArgumentException(args.getFirst());
    }
  }

  /** The size a saved kit was cut at, when the tileset has one. A kit that can't be read throws rather than being
   * guessed at. */
  private OptionalInt savedSize(String tileset) throws KitException {
    // Only a kit that exists is loaded, and a `KitException` from loading it goes up to `opening`,
    // which turns it into a refusal.
    return host.kits().exists(tileset)
      ? OptionalInt.of(host.kits().loadKit(tileset).cellSize())
      : OptionalInt.empty();
  }

  /** What opening a tileset came to: a refusal, or the world, what it authors and whether it was just made. */
  record Opened(String refusal, World world, MakerWorld authored, boolean made) {

    /**
     * A refusal carries no world, so callers test `refusal` for null before reading the other
     * fields.
     */
    static Opened refused(String why) {
      return new Opened(why, null, null, false);
    }
  }

  /** Brings a tileset's maker world up from wherever its files stand, making it at the size a saved kit was cut at
   * or, failing one, the size asked, and reopening it rather than making a second. */
  Opened opening(ManagedWorlds worlds, String tileset, OptionalInt asked) {
    // Works in a fixed order: check the name, look for another loaded world already authoring the
    // tileset, load a known world or create an unknown one, then confirm that the result authors
    // this tileset at any size asked. Each failure comes back as a refusal, not an exception.
    var name = MakerWorldHost.worldFor(tileset);
    // The world is named after the tileset, so the tileset's name must also be usable in a world's name.
    if (!ManagedWorlds.NAME.matcher(tileset).matches() || !KitStore.isValidName(tileset)) {
      return Opened.refused("'" + tileset
        + "' can't be opened this way: its world is named after it, and a world's name may hold lowercase letters,"
        + " digits and underscores. A tileset of another name still works in a world made with the generator "
        + MakerWorld.USAGE + ".");
    }
    // The world with the expected name is skipped here and checked below. Any other loaded world
    // whose generator authors the same tileset stops the opening, so this path makes no second
    // world for a tileset already authored elsewhere.
    for (var other : host.loaded()) {
      if (!other.getName().equals(name)
        && host.authored(other).filter(found -> found.tileset().equals(tileset)).isPresent()) {
        return Opened.refused("The tileset '" + tileset + "' is already authored in the world '" + other.getName()
          + "', so no second world was made for it. Go there, or unload that world first.");
      }
    }
    var world = host.world(name);
    var made = false;
    // Three cases: a loaded world is used as it is, a known but unloaded one is loaded, and an
    // unknown one is created. Only the last sets `made`, which later leads to the saved kit being
    // laid out.
    if (world == null && worlds.known(name)) {
      var loaded = worlds.load(name);
      if (!loaded.done()) {
        return Opened.refused(loaded.why());
      }
      world = host.world(name);
    } else if (world == null) {
      OptionalInt saved;
      try {
        saved = savedSize(tileset);
      } catch (KitException e) {
        return Opened.refused("The saved kit '" + tileset + "' can't be read, so no world was made for it: "
          + e.getMessage());
      }
      // A saved kit fixes the size, so asking any other size is refused with the command that
      // opens it at its own size.
      if (saved.isPresent() && asked.isPresent() && saved.getAsInt() != asked.getAsInt()) {
        return Opened.refused("The saved kit '" + tileset + "' has " + saved.getAsInt() + "-block tiles, not "
          + asked.getAsInt() + ". Run /km open " + tileset + " to open it at its own size.");
      }
      // With neither a kit nor an asked size there is nothing to make the world at.
      if (saved.isEmpty() && asked.isEmpty()) {
        return Opened.refused("'" + tileset + "' is a new tileset, so say how big its tiles are: /km open "
          + tileset + " <size>, with a size of " + Tile.sizes("or") + ".");
      }
      // Past the checks above, a saved size equals any asked one. For example, a tileset "shops"
      // with no kit and `/km open shops 16` creates "shops_maker" with the generator
      // "KowloonMaker:shops:16".
      var size = saved.isPresent() ? saved.getAsInt() : asked.getAsInt();
      // An empty seed leaves the seed unset; `MakerWorldHost.create` only calls `seed` when one is
      // present.
      var created = worlds.create(name, MakerWorldHost.generatorFor(tileset, size), OptionalLong.empty());
      if (!created.done()) {
        return Opened.refused(created.why());
      }
      world = host.world(name);
      made = true;
    }
    // The world is looked up again after a load or create, and a success that still leaves no
    // loaded world is refused here.
    if (world == null) {
      return Opened.refused("The world '" + name + "' didn't load.");
    }
    // A world with the expected name may have another generator or author another tileset, so it
    // is accepted only when it authors exactly this tileset.
    var authored = host.authored(world);
    if (authored.isEmpty() || !authored.get().tileset().equals(tileset)) {
      return Opened.refused("There's a world '" + name + "' that isn't the maker world for '" + tileset
        + "', so it wasn't opened.");
    }
    // This holds for worlds that were already there as well as new ones, so a size may be repeated
    // but never changed.
    if (asked.isPresent() && asked.getAsInt() != authored.get().size()) {
      return Opened.refused("'" + name + "' has " + authored.get().size() + "-block tiles, not "
        + asked.getAsInt() + ". A tileset's size can't be changed.");
    }
    return new Opened(null, world, authored.get(), made);
  }

  /** Opens, named by its tileset: enters the maker world already loaded, reopens it once put away, or makes one at the
   * size the tileset was saved at. The size is only needed the first time, for the tileset that's never been kept. */
  private void open(CommandSender sender, List<String> args, ManagedWorlds worlds) {
    // Takes the tileset alone, or the tileset and a size. The size is checked here, so `opening`
    // only ever receives sizes in `Tile.SIZES`.
    if (args.size() != 2 && args.size() != 3) {
      sender.sendMessage(error(OPEN_USAGE));
      return;
    }
    var tileset = args.get(1);
    var name = MakerWorldHost.worldFor(tileset);
    var asked = OptionalInt.empty();
    if (args.size() == 3) {
      try {
        asked = OptionalInt.of(Integer.parseInt(args.get(2)));
      } catch (NumberFormatException ignored) {
        // A non-number becomes -1 so it meets the same `Tile.SIZES` check and reply as any other
        // number.
        asked = OptionalInt.of(-1);
      }
      if (!Tile.SIZES.contains(asked.getAsInt())) {
        sender.sendMessage(error("'" + args.get(2) + "' isn't a tile size. The sizes are " + Tile.sizes("and") + "."));
        return;
      }
    }
    var opened = opening(worlds, tileset, asked);
    if (opened.refusal() != null) {
      sender.sendMessage(error(opened.refusal()));
      return;
    }
    var world = opened.world();
    var made = opened.made();
    var authored = Optional.of(opened.authored());
    // Only a `Player` is teleported below, so other senders are told that nobody was moved.
    sender.sendMessage(ok((made ? "Made the maker world '" : "Opened the maker world '") + name
      + "' for the tileset '" + tileset + "', with " + authored.get().size() + "-block tiles."
      + (sender instanceof org.bukkit.entity.Player ? "" : " Nobody was moved.")));
    // A failed teleport is reported, but the world stays open.
    if (sender instanceof org.bukkit.entity.Player player && !player.teleport(world.getSpawnLocation())) {
      sender.sendMessage(error("You couldn't be sent to '" + name + "'."));
    }
    // Only a freshly made world gets the saved kit laid out; reopening keeps whatever is already
    // built in it.
    if (made && host.kits().exists(tileset)) {
      host.layOut(sender, world, authored.get());
    }
  }

  /** Puts a maker world away, refusing while something is still being built in it.
   *
   * @param worlds the managed worlds to ask
   * @param name the world to put away
   * @return how that came
   */
  WorldManager.Outcome closing(ManagedWorlds worlds, String name) {
    // The build check applies only to a loaded world; an unloaded name goes straight to `unload`,
    // which reports its own outcome.
    var world = host.world(name);
    if (world != null && host.building(world)) {
      return WorldManager.Outcome.failed(String.format(BUILDING, name));
    }
    return worlds.unload(name);
  }

  /** Whether a tileset's maker world may be deleted, and what deleting it would lose. */
  record Deletable(String refusal, String world, MakerCommands.Saved saved, boolean kit) {}

  /** Checks whether a tileset's maker world may be deleted and, when it's loaded, how it compares with the saved
   * kit. */
  Deletable deletable(ManagedWorlds worlds, String tileset) {
    // Refusals come back in the same record, with the world's name filled in, no comparison and
    // `kit` false.
    var name = MakerWorldHost.worldFor(tileset);
    if (!worlds.known(name)) {
      return new Deletable("There's no maker world for the tileset '" + tileset + "'.", name, null, false);
    }
    // The managed worlds decide first whether deletion is allowed at all; the build state and kit
    // comparison are read only after that.
    var may = worlds.deletable(name);
    if (!may.done()) {
      return new Deletable(may.why(), name, null, false);
    }

    // Only a loaded world can be compared with the saved kit; an unloaded one leaves the comparison null.
    var world = host.world(name);
    if (world != null && host.building(world)) {
      return new Deletable(String.format(BUILDING, name), name, null, false);
    }
    var authored = world == null ? Optional.<MakerWorld>empty() : host.authored(world);
    // A loaded world that authors no tileset gives `UNKNOWN` rather than null, so `prompt` can
    // tell it apart from an unloaded one.
    var saved = world == null
      ? null
      : (authored.isEmpty() ? MakerCommands.Saved.UNKNOWN : host.saved(world, authored.get()));
    // `kit` records whether a saved kit exists, which `prompt` and `deleted` use to say that it is
    // left alone.
    return new Deletable(null, name, saved, host.kits().exists(tileset));
  }

  /** Puts a maker world away, named by its tileset or, with none, the one the player is in. It stays closed until
   * it's opened again. */
  private void close(CommandSender sender, List<String> args, ManagedWorlds worlds) {
    // With a tileset, only a world the managed worlds know of is closed. Without one, the player's
    // own world is closed by its name.
    if (args.size() > 2) {
      sender.sendMessage(error("Usage: /km close [tileset]. With no tileset, it closes the maker world you're in."));
      return;
    }
    String name;
    if (args.size() == 2) {
      name = MakerWorldHost.worldFor(args.get(1));
      if (!worlds.known(name)) {
        sender.sendMessage(error("There's no maker world for the tileset '" + args.get(1) + "'."));
        return;
      }
    } else {
      // Non-players, and players in a world the managed worlds give no generator for, must name
      // the tileset.
      if (!(sender instanceof Player player) || worlds.generator(player.getWorld().getName()) == null) {
        sender.sendMessage(error("Say which tileset's maker world to close: /km close <tileset>."));
        return;
      }
      name = player.getWorld().getName();
    }

    // Read before the world is put away, while it can still be asked what it authors.
    var world = host.world(name);
    var tileset = world == null ? null : host.authored(world).map(MakerWorld::tileset).orElse(null);
    // Going through `closing` means a world still being built is refused instead of unloaded.
    var outcome = closing(worlds, name);
    sender.sendMessage(!outcome.done() ? error(outcome.why()) : ok("Closed the maker world '" + name
      + "'. It stays unloaded until it's opened again"
      + (tileset == null ? "." : ", with /km open " + tileset + ".")));
  }

  /** Deletes a tileset's maker world once confirmed; without the confirmation, says what deleting it would lose. */
  private void delete(CommandSender sender, List<String> args, ManagedWorlds worlds) {
    // Only "delete <tileset> confirm", with "confirm" in any case, deletes. Two arguments only
    // describe the loss, and three with any other last word is a usage error.
    var confirmed = args.size() == 3 && args.get(2).equalsIgnoreCase("confirm");
    if (args.size() != 2 && !confirmed) {
      sender.sendMessage(error("Usage: /km delete <tileset>. It deletes the tileset's maker world, and leaves its saved kit."));
      return;
    }
    var tileset = args.get(1);
    var deletable = deletable(worlds, tileset);
    if (deletable.refusal() != null) {
      sender.sendMessage(error(deletable.refusal()));
      return;
    }
    var name = deletable.world();
    // `deletable` is asked even when confirmed, so its refusals, such as a build in progress,
    // still stop the deletion.
    if (confirmed) {
      var outcome = worlds.delete(name);
      sender.sendMessage(!outcome.done() ? error(outcome.why()) : ok(deleted(tileset, name, deletable.kit())));
      return;
    }
    // The unconfirmed form changes nothing; it only describes the loss and the exact command that
    // goes ahead.
    sender.sendMessage(Component.text(prompt(tileset, deletable) + " To go ahead: /km delete " + tileset
      + " confirm", NamedTextColor.YELLOW));
  }

  /** The wording to confirm a deletion with, from what was read of the world: what would be lost, and whether the
   * saved kit stays.
   *
   * @param tileset the tileset to delete
   * @param deletable what was read of the world
   * @return what deleting it would cost
   */
  static String prompt(String tileset, Deletable deletable) {
    // The null case is needed because an unloaded world leaves `saved` null. As a switch
    // expression over the enum it must also be exhaustive, so adding a `Saved` constant needs a
    // case here.
    var unsaved = switch (deletable.saved()) {
      case null -> "It isn't loaded, so it can't be compared with the saved kit: anything in it that wasn't"
        + " saved will be lost.";
      case SAME -> "It matches the tileset's saved kit, so no template is lost.";
      case CHANGED -> "It has changes that aren't saved, which will be lost. Run /km save there first to keep"
        + " them.";
      case NEVER_SAVED -> "The tileset has never been saved, so every template in it will be lost. Run /km save"
        + " there first to keep them.";
      case EMPTY -> "It has no templates.";
      case UNKNOWN -> "It couldn't be compared with the saved kit: anything in it that wasn't saved will be"
        + " lost.";
    };
    // The kit sentence is added only when a kit exists. For example, an unloaded world of a
    // tileset with no kit reads: the deletion, the not-loaded warning, then "It can't be undone."
    return "This deletes the maker world '" + deletable.world() + "' and everything built in it. " + unsaved
      + (deletable.kit() ? " The saved kit, and anything published from it, isn't touched." : "")
      + " It can't be undone.";
  }

  /** The reply to a maker world deleted, saying whether the tileset had a saved kit. */
  static String deleted(String tileset, String name, boolean saved) {
    // `saved` here is whether a kit existed when the deletion was checked, not the world's
    // comparison with it.
    return "Deleted the maker world '" + name + "' and its files. " + (saved
      ? "The saved kit '" + tileset + "' is as it was."
      : "The tileset '" + tileset + "' had no saved kit.");
  }

  /** Lists the maker worlds, whether each is loaded, who is looking after it and what it's made for.
   *
   * @param sender who asked, told how many there are
   * @param args what was typed
   * @param worlds the managed worlds to read
   */
  private void list(CommandSender sender, List<String> args, ManagedWorlds worlds) {
    if (args.size() != 1) {
      sender.sendMessage(error("Usage: /km worlds"));
      return;
    }
    // The loaded worlds are passed in so each listed world can be marked loaded or unloaded.
    var listed = worlds.list(host.loaded());
    if (listed.isEmpty()) {
      sender.sendMessage(Component.text(
        "There are no maker worlds yet. Open one with /km open <tileset> <size>.", NamedTextColor.GRAY));
      return;
    }
    sender.sendMessage(Component.text("Maker worlds (" + listed.size() + "):", NamedTextColor.GRAY));
    for (var world : listed) {
      // The tileset and size are parsed from the stored generator id, so unloaded worlds are
      // described too. A bare or unparsable id shows "no tileset".
      var authors = MakerWorldHost.authored(world.generator())
        .map(authored -> "tileset " + authored.tileset() + ", " + authored.size() + "-block tiles")
        .orElse("no tileset");
      sender.sendMessage(Component.text(world.name(), NamedTextColor.WHITE)
        .append(Component.text("  " + authors + ", " + (world.loaded() ? "loaded" : "unloaded")
          + ", looked after by " + world.owner(), NamedTextColor.GRAY)));
    }
  }

  /** The tileset a listed maker world authors, read from its generator, when the world bears that tileset's
   * name. */
  private static Optional<String> tileset(ManagedWorlds.Listed world) {
    // Keeps only worlds reachable by their tileset, since the subcommands find a world through
    // `worldFor(tileset)`. For example, the generator "KowloonMaker:shops:16" on "shops_maker"
    // gives "shops", but on a world named "town" it gives nothing.
    return MakerWorldHost.authored(world.generator()).map(MakerWorld::tileset)
      .filter(tileset -> MakerWorldHost.worldFor(tileset).equals(world.name()));
  }

  /** What's worth typing next: tileset names for the subcommands that take one, tile sizes for {@code open} and the
   * confirmation for {@code delete}, filtered by what's typed. */
  List<String> complete(String[] args) {
    // With no managed worlds nothing is offered, as `run` would refuse anyway.
    var worlds = host.worlds();
    if (worlds == null) {
      return List.of();
    }
    var sub = args[0].toLowerCase(Locale.ROOT);
    // The last argument is the one being typed; when it is empty, every option passes the
    // `startsWith` filter.
    var typed = args[args.length - 1].toLowerCase(Locale.ROOT);
    Stream<String> options = Stream.empty();
    if (args.length == 2 && !sub.equals("worlds")) {
      // Maker worlds are offered by their tileset, which is what the subcommands take; close only offers loaded ones.
      var listed = worlds.list(host.loaded()).stream()
        .filter(world -> !sub.equals("close") || world.loaded())
        .flatMap(world -> tileset(world).stream());
      // Saved kits can be opened before their world exists, when their name can name a world.
      options = !sub.equals("open") ? listed
        : Stream.concat(listed, host.kits().names().stream()
          .filter(name -> ManagedWorlds.NAME.matcher(name).matches()));
    } else if (args.length == 3 && sub.equals("open")) {
      options = Tile.SIZES.stream().map(String::valueOf);
    } else if (args.length == 3 && sub.equals("delete")) {
      options = Stream.of("confirm");
    }
    // `distinct` drops a tileset offered both for its world and for its saved kit, and `sorted`
    // gives a steady order.
    return options.filter(option -> option.startsWith(typed)).distinct().sorted().toList();
  }

  /**
   * Red marks refusals and usage errors; `ok` below marks success in green.
   */
  private static Component error(String text) {
    return Component.text(text, NamedTextColor.RED);
  }

  private static Component ok(String text) {
    return Component.text(text, NamedTextColor.GREEN);
  }
}
