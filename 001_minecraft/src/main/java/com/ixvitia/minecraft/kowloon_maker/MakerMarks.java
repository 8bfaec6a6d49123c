/*
 * The address marks being authored in a maker world, kept in the world's persistent data as YAML
 * text. Unlike a kit's AddressMarks, the lists may hold a member whose line no connector is marked
 * as yet; `saved` leaves such members out, and builds the AddressMarks a kit saves, which refuses
 * a broken mark with a MarkError. `write` records the marks and tells MakerChanges.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.AddressMarks;
import com.ixvitia.minecraft.kowloon_core.model.Connector;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataType;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** A maker world's address marks, as the builder has them so far. */
record MakerMarks(List<AddressMarks.Line> lines, List<AddressMarks.Member> members) {

  /** Where they live, in the world's own container. */
  static final NamespacedKey KEY = NamespacedKey.fromString("kowloonmaker:address_marks");

  /** What a save keeps: the marks, and the members left out because their line isn't marked. */
  record Saved(AddressMarks marks, List<AddressMarks.Member> dropped) {}

  MakerMarks {
    lines = List.copyOf(lines);
    members = List.copyOf(members);
  }

  /** The marks a kit has. */
  static MakerMarks of(AddressMarks marks) {
    return new MakerMarks(marks.lines(), marks.members());
  }

  /** Whether any connector is marked. */
  boolean any() {
    return !lines.isEmpty() || !members.isEmpty();
  }

  /** The marks a save keeps; throws AddressMarks.MarkError when they can't be kept. */
  Saved saved() {
    var kept = new ArrayList<AddressMarks.Member>();
    var dropped = new ArrayList<AddressMarks.Member>();
    for (var member : members) {
      (lines.stream().anyMatch(l -> l.key().equals(member.of())) ? kept : dropped).add(member);
    }
    return new Saved(new AddressMarks(lines, kept), dropped);
  }

  /** The marks recorded in a world; none when nothing, or nothing readable, is recorded. */
  static MakerMarks read(World world) {
    var stored = world.getPersistentDataContainer().get(KEY, PersistentDataType.STRING);
    if (stored == null) {
      return new MakerMarks(List.of(), List.of());
    }
    try {
      Map<?, ?> all = new Yaml(new SafeConstructor(new LoaderOptions())).load(stored);
      var lines = new ArrayList<AddressMarks.Line>();
      for (var each : (List<?>) all.get("lines")) {
        var entry = (Map<?, ?>) each;
        lines.add(new AddressMarks.Line((String) entry.get("key"), connector(entry.get("connector")),
            Boolean.TRUE.equals(entry.get("center")), turned(entry.get("turned"))));
      }
      var members = new ArrayList<AddressMarks.Member>();
      for (var each : (List<?>) all.get("members")) {
        var entry = (Map<?, ?>) each;
        members.add(new AddressMarks.Member((String) entry.get("key"), connector(entry.get("connector")),
            (String) entry.get("of"), AddressMarks.Count.valueOf((String) entry.get("count")),
            (Integer) entry.get("first"), (Integer) entry.get("step"), (Integer) entry.get("pad"),
            AddressMarks.Sides.valueOf((String) entry.get("sides")), turned(entry.get("turned"))));
      }
      return new MakerMarks(lines, members);
    } catch (RuntimeException malformed) {
      return new MakerMarks(List.of(), List.of());
    }
  }

  /** Records these marks in the world, replacing what was there. */
  void write(World world) {
    var lines = new ArrayList<Map<String, Object>>();
    for (var line : this.lines) {
      var entry = new LinkedHashMap<String, Object>();
      entry.put("key", line.key());
      entry.put("connector", line.connector().blocks());
      entry.put("center", line.center());
      entry.put("turned", turned(line.turned()));
      lines.add(entry);
    }
    var members = new ArrayList<Map<String, Object>>();
    for (var member : this.members) {
      var entry = new LinkedHashMap<String, Object>();
      entry.put("key", member.key());
      entry.put("connector", member.connector().blocks());
      entry.put("of", member.of());
      entry.put("count", member.count().name());
      entry.put("first", member.first());
      entry.put("step", member.step());
      entry.put("pad", member.pad());
      entry.put("sides", member.sides().name());
      entry.put("turned", turned(member.turned()));
      members.add(entry);
    }
    world.getPersistentDataContainer().set(KEY, PersistentDataType.STRING,
        new Yaml().dump(Map.of("lines", lines, "members", members)));
    MakerChanges.told(world, "marks");
  }

  private static Connector connector(Object blocks) {
    return new Connector(((List<?>) blocks).stream().map(String::valueOf).toList());
  }

  private static AddressMarks.Turned turned(Object stored) {
    return stored instanceof List<?> sides
        ? new AddressMarks.Turned(connector(sides.get(0)), connector(sides.get(1)), connector(sides.get(2)))
        : null;
  }

  private static List<List<String>> turned(AddressMarks.Turned turned) {
    return turned == null ? null
        : List.of(turned.east().blocks(), turned.south().blocks(), turned.west().blocks());
  }
}
