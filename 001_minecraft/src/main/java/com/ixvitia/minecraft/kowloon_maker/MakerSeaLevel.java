/*
 * Stores one integer per world under a single namespaced key in that world's persistent data
 * container. `read` only looks it up, while `write` sets or removes it and then always passes the
 * "sealevel" tag to `MakerChanges.told`.
 */
package com.ixvitia.minecraft.kowloon_maker;

import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataType;

/** The maker world's sea level, kept in the world's own persistent data. */
final class MakerSeaLevel {

  private MakerSeaLevel() {}

  /** Where it lives, in the world's own container. */
  static final NamespacedKey KEY = NamespacedKey.fromString("kowloonmaker:sea_level");

  /** The sea level recorded in a world, or nothing when it was never set. */
  static Integer read(World world) {
    return world.getPersistentDataContainer().get(KEY, PersistentDataType.INTEGER);
  }

  /** Records a sea level for a world, overwriting any before it, or clears it when given none. */
  static void write(World world, Integer y) {
    // A null `y` removes the key, so a later `read` gives null again instead of an old value.
    if (y == null) {
      world.getPersistentDataContainer().remove(KEY);
    } else {
      world.getPersistentDataContainer().set(KEY, PersistentDataType.INTEGER, y);
    }
    // Reports the change for this world.
    MakerChanges.told(world, "sealevel");
  }
}
