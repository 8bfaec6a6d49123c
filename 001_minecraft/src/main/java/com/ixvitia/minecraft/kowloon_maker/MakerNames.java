/*
 * The connector names being authored in a maker world, kept in the world's persistent data as
 * JSON. `read` gives none for nothing stored or anything unreadable; `write` replaces what was
 * stored, clears it for no names, and tells MakerChanges.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.ixvitia.minecraft.kowloon_core.model.ConnectorNames;

import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataType;

/** A maker world's connector names. */
final class MakerNames {

  private MakerNames() {}

  /** Where they live, in the world's own container. */
  static final NamespacedKey KEY = NamespacedKey.fromString("kowloonmaker:connector_names");

  private static final Gson GSON = new Gson();

  /** The names recorded in a world; none when nothing readable is recorded. */
  static ConnectorNames read(World world) {
    var stored = world.getPersistentDataContainer().get(KEY, PersistentDataType.STRING);
    try {
      var names = stored == null ? null : GSON.fromJson(stored, ConnectorNames.class);
      return names == null ? ConnectorNames.NONE : names;
    } catch (JsonParseException | IllegalArgumentException malformed) {
      return ConnectorNames.NONE;
    }
  }

  /** Records the names in the world, replacing what was there. */
  static void write(World world, ConnectorNames names) {
    if (names.any()) {
      world.getPersistentDataContainer().set(KEY, PersistentDataType.STRING, GSON.toJson(names));
    } else {
      world.getPersistentDataContainer().remove(KEY);
    }
    MakerChanges.told(world, "names");
  }
}
