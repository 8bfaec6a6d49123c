/*
 * Keeps a maker world's biome map as one string in the world's persistent data, and the selected
 * biome's name under a second key. read parses either the current "2;" format or an older shares
 * format into KitBiomes. write always stores the current format and drops a selection the new map
 * no longer names. apply hands the stored map to the world's MakerChunkGenerator when the world
 * uses one. select and selected treat "default" as the key being absent.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.KitBiomes;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataType;

/**
 * A maker world's biome map, kept as a string in the world's persistent data, and which of its
 * named biomes is selected.
 * <p>
 * <b>Thread:</b> main.
 *
 * @see MakerChunkGenerator
 */
final class MakerBiomes {

	/** The world key the biome map is kept under. */
	static final NamespacedKey KEY = NamespacedKey.fromString("kowloonmaker:biomes");

	/** The world key holding the name of the selected biome; absent means {@code default}. */
	static final NamespacedKey SELECTED = NamespacedKey.fromString("kowloonmaker:biome_selected");

	private MakerBiomes() {}

	/** The version field that starts the current format. */
	private static final String STOPS = "2";

	/**
	 * Reads the world's biome map.
	 * <p>
	 * The current format is {@code "2;<size>;<octaves>;<dimensions>|<name>,<biome>,<at>/<at>..."},
	 * one {@code |}-separated entry per named biome. An older format, a single number followed by
	 * {@code |<name>,<biome>,<share>} entries, is read through {@link KitBiomes#fromShares}.
	 * Anything malformed reads as {@link KitBiomes#NONE}.
	 * <p>
	 * <b>Thread:</b> main.
	 *
	 * @param world the maker's world
	 * @return the biomes defined, empty if none
	 */
	static KitBiomes read(World world) {
		String stored = world.getPersistentDataContainer().get(KEY, PersistentDataType.STRING);
		if (stored == null) { return KitBiomes.NONE; }
		try {
			// Splitting with -1 keeps trailing empty fields, so an entry with no positions,
			// "name,biome,", still has three fields. Example: "2;4;3;2|a,plains,0.1/0.5" gives the
			// header "2;4;3;2" and one entry with positions [0.1, 0.5].
			String[] parts = stored.split("\\|", -1);
			String[] field = parts[0].split(";", -1);
			// The current format is recognised only when the header has exactly four ';' fields
			// and the first is "2". Any other header goes down the older path, where it must be a
			// single integer.
			boolean stops = field.length == 4 && field[0].equals(STOPS);
			List<KitBiomes.Biome> named = new ArrayList<>();
			List<KitBiomes.Shared> shared = new ArrayList<>();
			for (int i = 1; i < parts.length; i++) {
				String[] biome = parts[i].split(",", -1);
				// One entry without exactly three fields makes the whole map read as NONE.
				if (biome.length != 3) { return KitBiomes.NONE; }
				if (!stops) {
					shared.add(new KitBiomes.Shared(biome[0], biome[1], Double.parseDouble(biome[2])));
				} else {
					List<Double> at = new ArrayList<>();
					// An empty position field becomes an empty list rather than a parse of "".
					if (!biome[2].isEmpty()) {
						for (String position : biome[2].split("/")) { at.add(Double.parseDouble(position)); }
					}
					named.add(new KitBiomes.Biome(biome[0], biome[1], at));
				}
			}
			if (!stops) {
				// In the older format the header is one number. A header like "2;4" fails to parse
				// here and reads as NONE.
				return new KitBiomes(KitBiomes.fromShares(shared), Integer.parseInt(parts[0]));
			}
			return new KitBiomes(named,
				Integer.parseInt(field[1]), Integer.parseInt(field[2]), Integer.parseInt(field[3]));
		} catch (IllegalArgumentException malformed) {
			return KitBiomes.NONE;
		}
	}

	/**
	 * Keeps the world's biome map in the current format, and clears the selection when it names a
	 * biome the map no longer has.
	 *
	 * @param world the maker's world
	 * @param biomes what the maker wants
	 */
	static void write(World world, KitBiomes biomes) {
		// The header holds size, octaves and dimensions in that order, matching what read passes
		// to the four-argument KitBiomes constructor.
		StringBuilder stored = new StringBuilder(STOPS + ";" + biomes.size()
			+ ";" + biomes.octaves() + ";" + biomes.dimensions());
		for (KitBiomes.Biome biome : biomes.named()) {
			stored.append('|').append(biome.name()).append(',').append(biome.biome())
				.append(',').append(String.join("/", biome.at().stream().map(String::valueOf).toList()));
		}
		// Replaces whatever was stored, so a map kept in the older format is stored in the current
		// one from its first write.
		world.getPersistentDataContainer().set(KEY, PersistentDataType.STRING, stored.toString());
		// A selection no longer in the map falls back to the default.
		if (!selected(world).equals("default")
			&& biomes.named().stream().noneMatch(other -> other.name().equals(selected(world)))) {
			select(world, "default");
		}
	}

	/**
	 * Gives the world's generator its biome map, if the world keeps one.
	 * <p>
	 * <b>Thread:</b> main, with the world loaded.
	 */
	static void apply(World world) {
		// A world without a stored map leaves its generator untouched rather than resetting it to
		// NONE.
		if (!world.getPersistentDataContainer().has(KEY, PersistentDataType.STRING)) { return; }
		if (world.getGenerator() instanceof MakerChunkGenerator generator) {
			generator.biomes(read(world));
		}
	}

	/**
	 * The selected biome's name in this world.
	 * <p>
	 * <b>Thread:</b> main.
	 *
	 * @param world the world
	 * @return the selected name, {@code default} when none is kept
	 */
	static String selected(World world) {
		String name = world.getPersistentDataContainer().get(SELECTED, PersistentDataType.STRING);
		return name == null ? "default" : name;
	}

	/**
	 * Selects a biome by name in this world.
	 * <p>
	 * <b>Thread:</b> main.
	 *
	 * @param world the world
	 * @param name  the name; {@code null} or {@code default} clears the selection
	 */
	static void select(World world, String name) {
		// Removing the key makes selected() report "default" again.
		if (name == null || name.equals("default")) {
			world.getPersistentDataContainer().remove(SELECTED);
		} else {
			world.getPersistentDataContainer().set(SELECTED, PersistentDataType.STRING, name);
		}
	}
}
