/*
 * Turns a block volume into text layers. A first pass over y, z and x gives each distinct state
 * other than "minecraft:air" a symbol from SYMBOLS, in first-seen order. A second pass writes one
 * string per z row for each y, with air as '.'. Drawn holds the symbol-to-state legend, the layers
 * and the count of distinct non-air states. When there are more states than symbols, only the
 * count is filled.
 */
package com.ixvitia.minecraft.kowloon_core.tools;

import com.ixvitia.minecraft.kowloon_core.model.BlockVolume;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A {@link BlockVolume} read as one ASCII grid per Y. The symbol a state carries is assigned at
 * draw time and handed back in the legend.
 */
public final class BlockLayers {

	public static final char AIR = '.';

	/**
	 * 62 symbols: digits, then lower case, then upper case.
	 */
	public static final String SYMBOLS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

	public record Drawn(Map<String, String> legend, List<List<String>> layers, int states) {}

	private BlockLayers() {}

	/** Draw a volume, or return only how many states it holds when there are more than symbols. */
	public static Drawn draw(BlockVolume box) {
		Map<String, Character> symbols = new LinkedHashMap<>();
		boolean air = false;

		for (int y = 0; y < box.height(); y++) {
			for (int z = 0; z < box.length(); z++) {
				for (int x = 0; x < box.width(); x++) {
					String state = box.get(x, y, z);

					// Only this exact state counts as air; cave or void air gets a symbol like any
					// other state.
					if (state.equals("minecraft:air")) {
						air = true;
					}
					else if (!symbols.containsKey(state)) {
						// States past the 62nd get '.' as a placeholder; once there are more than
						// 62, the check below returns before any row is drawn.
						symbols.put(
							state,
							symbols.size() < SYMBOLS.length() ? SYMBOLS.charAt(symbols.size()) : AIR
						);
					}
				}
			}
		}

		// Example: 63 distinct states give Drawn(null, null, 63).
		if (symbols.size() > SYMBOLS.length()) {
			return new Drawn(null, null, symbols.size());
		}

		List<List<String>> layers = new ArrayList<>(box.height());

		for (int y = 0; y < box.height(); y++) {
			List<String> rows = new ArrayList<>(box.length());

			for (int z = 0; z < box.length(); z++) {
				StringBuilder row = new StringBuilder(box.width());

				for (int x = 0; x < box.width(); x++) {
					String state = box.get(x, y, z);
					row.append(state.equals("minecraft:air") ? AIR : symbols.get(state));
				}

				rows.add(row.toString());
			}

			layers.add(rows);
		}

		Map<String, String> legend = new LinkedHashMap<>();

		// '.' leads the legend only when air was actually seen.
		if (air) {
			legend.put(String.valueOf(AIR), "minecraft:air");
		}

		symbols.forEach((state, symbol) -> legend.put(String.valueOf(symbol), state));
		return new Drawn(legend, layers, symbols.size());
	}
}
