/*
 * The block filters being authored in a maker world, kept in the world's persistent data as JSON.
 * `applied` puts filters in the order a kit applies them: those with no condition on their
 * surroundings first, then the conditioned ones, each group in its own order. `ready` keeps only
 * the filters complete enough to be saved into a kit.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.ixvitia.minecraft.kowloon_core.model.KitFilters;

import java.util.Comparator;
import java.util.List;

import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataType;

/** A maker world's block filters. */
final class MakerFilters {

  private MakerFilters() {}

  /** Where they live, in the world's own container. */
  static final NamespacedKey KEY = NamespacedKey.fromString("kowloonmaker:filters");

  private static final Gson GSON = new Gson();

  /** The filters recorded in a world; none when nothing readable is recorded. */
  static KitFilters read(World world) {
    var stored = world.getPersistentDataContainer().get(KEY, PersistentDataType.STRING);
    try {
      var filters = stored == null ? null : GSON.fromJson(stored, KitFilters.class);
      return filters == null ? KitFilters.NONE : filters;
    } catch (JsonParseException | IllegalArgumentException | NullPointerException malformed) {
      return KitFilters.NONE;
    }
  }

  /** Records the filters in the world, replacing what was there. */
  static void write(World world, KitFilters filters) {
    if (filters.filters().isEmpty()) {
      world.getPersistentDataContainer().remove(KEY);
    } else {
      world.getPersistentDataContainer().set(KEY, PersistentDataType.STRING, GSON.toJson(filters));
    }
    MakerChanges.told(world, "filters");
  }

  /** The filters in the order they are applied: unconditioned first. */
  static List<KitFilters.Filter> applied(List<KitFilters.Filter> filters) {
    return filters.stream().sorted(Comparator.comparing(KitFilters.Filter::conditioned)).toList();
  }

  /** The filters that are ready to be saved, in the order they are applied. */
  static KitFilters ready(KitFilters filters) {
    return new KitFilters(applied(filters.filters().stream().filter(KitFilters.Filter::ready).toList()));
  }
}
