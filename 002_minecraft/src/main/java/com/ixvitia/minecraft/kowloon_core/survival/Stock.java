/*
 * Tallies, for each distinct template in a kit, the items held in its block entities' "Items"
 * lists and its non-air, non-marker block ids, and records which templates carry a loot mark or a
 * fill. of(Kit) walks the tiles once and reads a template only from the first tile bearing its
 * name. held and standing then look up those tallies, answering 0 for anything absent.
 */
package com.ixvitia.minecraft.kowloon_core.survival;

import com.ixvitia.minecraft.kowloon_core.model.BlockStates;
import com.ixvitia.minecraft.kowloon_core.model.BlockVolume;
import com.ixvitia.minecraft.kowloon_core.model.Kit;
import com.ixvitia.minecraft.kowloon_core.model.LootMark;
import com.ixvitia.minecraft.kowloon_core.model.Tile;
import com.ixvitia.minecraft.kowloon_core.model.Vec3i;
import com.ixvitia.minecraft.kowloon_core.nbt.CompoundTag;
import com.ixvitia.minecraft.kowloon_core.nbt.Tag;
import com.ixvitia.minecraft.kowloon_core.solver.ChunkTiles;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * What each template of a kit comes loaded with: the items held in its block entities' "Items"
 * lists, the non-air blocks it is built of, and whether it carries a loot mark or a fill.
 */
public record Stock(
	Map<String, Map<String, Integer>> held,
	Map<String, Map<String, Integer>> standing,
	Set<String> withLoot,
	Set<String> withFill
) {

	/**
	 * Block ids counted as empty space and left out of standing; compared against the id of each
	 * state.
	 */
	private static final Set<String> AIR = Set.of(
		"minecraft:air", "minecraft:cave_air", "minecraft:void_air"
	);

	/**
	 * Read the contents of each template once, from the first tile of that name in the kit.
	 * Marker blocks and their block entities are skipped.
	 */
	public static Stock of(Kit kit) {
		// Insertion order keeps templates in the order first met in the kit, which templates()
		// hands back.
		Map<String, Map<String, Integer>> held = new LinkedHashMap<>();
		Map<String, Map<String, Integer>> standing = new LinkedHashMap<>();
		Set<String> withLoot = new TreeSet<>();
		Set<String> withFill = new TreeSet<>();
		// add returns false for a later tile of an already read name, so only the first tile's
		// content is counted.
		Set<String> read = new LinkedHashSet<>();

		for (Tile tile : kit.tiles()) {
			String template = tile.name();

			if (!read.add(template)) {
				continue;
			}

			// Tallies are sorted by id; each visited state adds 1 under its block id, whatever its
			// other properties.
			Map<String, Integer> items = new TreeMap<>();
			Map<String, Integer> blocks = new TreeMap<>();
			BlockVolume content = tile.content();

			for (int y = 0; y < content.height(); y++) {
				for (int z = 0; z < content.length(); z++) {
					for (int x = 0; x < content.width(); x++) {
						String state = content.get(x, y, z);

						if (
							!AIR.contains(BlockStates.blockId(state)) &&
							!ChunkTiles.isMarker(state)
						) {
							blocks.merge(BlockStates.blockId(state), 1, Integer::sum);
						}
					}
				}
			}

			// Block entities are keyed by position, and the state at that position decides whether
			// one is a marker.
			for (Map.Entry<Vec3i, CompoundTag> entity : content.blockEntities().entrySet()) {
				if (ChunkTiles.isMarker(content.get(entity.getKey()))) {
					continue;
				}

				CompoundTag data = entity.getValue();

				// Only a list under "Items" is read; entries that are not compounds, or lack a
				// string "id", are skipped. Counts for one id add up across slots and entities.
				if (data.get("Items") instanceof Tag.ListTag) {
					for (Tag each : data.getList("Items")) {
						if (each instanceof CompoundTag item) {
							item.findString("id").ifPresent(
								id -> items.merge(id, count(item), Integer::sum)
							);
						}
					}
				}

				// A block entity carrying a loot mark marks the whole template as holding loot.
				if (LootMark.of(data).isPresent()) {
					withLoot.add(template);
				}
			}

			// Only the presence of a fill is recorded; what it holds is not counted.
			if (tile.fill() != null) {
				withFill.add(template);
			}

			// Stored even when empty, so every template read has an entry in both maps.
			held.put(template, items);
			standing.put(template, blocks);
		}

		return new Stock(held, standing, withLoot, withFill);
	}

	/** A stack's count from its "count" or "Count" tag, never below 0, and 1 when it has none. */
	private static int count(CompoundTag item) {
		// "count" is tried before "Count", and the first int, byte or short found decides. A tag
		// of another type falls through to the next key. Example: {Count: 3b} gives 3, {count: -2}
		// gives 0, and neither gives 1.
		for (String key : new String[] { "count", "Count" }) {
			Tag tag = item.get(key);

			if (tag instanceof Tag.IntTag whole) {
				return Math.max(0, whole.value());
			}

			if (tag instanceof Tag.ByteTag small) {
				return Math.max(0, small.value());
			}

			if (tag instanceof Tag.ShortTag shorter) {
				return Math.max(0, shorter.value());
			}
		}

		return 1;
	}

	/** How much of an item a template's block entities hold. */
	public int held(String template, String item) {
		// Gives 0 for an unknown template as well as for an unknown item.
		return held.getOrDefault(template, Map.of()).getOrDefault(item, 0);
	}

	/** How much of a block a template is built of. */
	public int standing(String template, String block) {
		// The block is reduced to its id first, so a full state string matches the id-keyed
		// tallies.
		return standing.getOrDefault(template, Map.of()).getOrDefault(BlockStates.blockId(block), 0);
	}

	/** Every template read from the kit. */
	public Set<String> templates() {
		// The key set of held, in the order the templates were first met in the kit.
		return held.keySet();
	}
}
