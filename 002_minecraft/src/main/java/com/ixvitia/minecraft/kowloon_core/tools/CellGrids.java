/*
 * Turns a solved grid of template indices, seen through Cells, into a text answer plus a data map.
 * drawn renders a range of layers as symbol grids with template and biome legends, find lists
 * cells holding a named template sorted by distance from the middle, and summary groups layers
 * into runs filled by one template or gives per-layer counts. Subject supplies the wording and the
 * world placement: bottom, tileSize and an optional seaLevel turn layer numbers into world Y and a
 * height counted from the sea's layer. The counting helpers scan layer, then z, then x, and
 * summary reuses lastResorts and empty.
 */
package com.ixvitia.minecraft.kowloon_core.tools;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * A grid of solved cells answered as text: layers drawn as ASCII grids, cells of a template
 * found, and a summary layer by layer. Every answer ends with a {@link ToolKit#done} carrying
 * the data, or a {@link ToolKit#refused}.
 */
public final class CellGrids {

	/**
	 * Template index of a cell with no tile; name() turns it into null.
	 */
	public static final int EMPTY = -1;

	/** The most cells one call to {@link #drawn} may draw. */
	public static final int CELL_LIMIT = 4096;

	/** The most cells {@link #find} lists. */
	public static final int FIND_LIMIT = 100;

	private CellGrids() {}

	/** A square grid of cells, {@code across} by {@code across}, stacked in layers. */
	public interface Cells {

		/**
		 * Cells per side: both x and z run from 0 to across() - 1.
		 */
		int across();

		int layers();

		List<String> names();

		/**
		 * An index into names(), or EMPTY.
		 */
		int template(int x, int layer, int z);

		/** The turn of the cell's tile: meaningless where the cell is EMPTY. */
		int turn(int x, int layer, int z);

		/** The cell's biome; may be null. */
		String biome(int x, int layer, int z);

		/** Whether the cell holds a template whose weight there is 0, placed where nothing with a weight fit. */
		boolean lastResort(int x, int layer, int z);

		/**
		 * Whether biome() carries data; biomes() and drawn skip all biome work when false.
		 */
		boolean biomed();

		default String name(int x, int layer, int z) {
			int index = template(x, layer, z);
			return index == EMPTY ? null : names().get(index);
		}
	}

	/** How the grid's owner is named and placed in the world, so one code can serve several kinds. */
	public record Subject(
		String noun,
		String key,
		Map<String, Object> facts,
		String opening,
		int bottom,
		int tileSize,
		Integer seaLevel,
		String afterFind,
		boolean explains
	) {}

	private static String capital(String noun) {
		return "The " + noun;
	}

	/** Last-resort cells per template in layers {@code from} to {@code to}, inclusive. */
	public static Map<String, Integer> lastResorts(Cells cells, int from, int to) {
		// Sorted by template name; layers outside the grid are not checked here.
		Map<String, Integer> counts = new TreeMap<>();

		for (int y = from; y <= to; y++) {
			for (int z = 0; z < cells.across(); z++) {
				for (int x = 0; x < cells.across(); x++) {
					if (cells.lastResort(x, y, z)) {
						counts.merge(cells.name(x, y, z), 1, Integer::sum);
					}
				}
			}
		}

		return counts;
	}

	/** The last-resort counts as one sentence. */
	public static String lastResortsSay(Map<String, Integer> counts) {
		// Example: {a=2, b=1} says "3 last resorts: 2 a, 1 b"; {a=1} says "1 last resort: all a".
		int all = counts.values().stream().mapToInt(Integer::intValue).sum();
		List<String> each = new ArrayList<>();
		counts.forEach((template, count) -> each.add(count + " " + template));

		return String.format(
			Locale.ROOT,
			"%d last %s: %s",
			all,
			all == 1 ? "resort" : "resorts",
			counts.size() == 1
				? "all " + counts.keySet().iterator().next()
				: String.join(", ", each)
		);
	}

	/**
	 * Counts EMPTY cells over every layer.
	 */
	public static int empty(Cells cells) {
		int empty = 0;

		for (int y = 0; y < cells.layers(); y++) {
			for (int z = 0; z < cells.across(); z++) {
				for (int x = 0; x < cells.across(); x++) {
					if (cells.template(x, y, z) == EMPTY) {
						empty++;
					}
				}
			}
		}

		return empty;
	}

	/**
	 * Cells per template name over every layer, sorted by name; empty cells are skipped.
	 */
	public static Map<String, Integer> counts(Cells cells) {
		Map<String, Integer> counts = new TreeMap<>();

		for (int y = 0; y < cells.layers(); y++) {
			for (int z = 0; z < cells.across(); z++) {
				for (int x = 0; x < cells.across(); x++) {
					String name = cells.name(x, y, z);

					if (name != null) {
						counts.merge(name, 1, Integer::sum);
					}
				}
			}
		}

		return counts;
	}

	/**
	 * Cells per biome over every layer, cells without a biome under null after the names; empty
	 * when the cells carry no biomes.
	 */
	public static Map<String, Integer> biomes(Cells cells) {
		Map<String, Integer> counts = new TreeMap<>(Comparator.nullsLast(Comparator.naturalOrder()));

		if (!cells.biomed()) {
			return counts;
		}

		for (int y = 0; y < cells.layers(); y++) {
			for (int z = 0; z < cells.across(); z++) {
				for (int x = 0; x < cells.across(); x++) {
					counts.merge(cells.biome(x, y, z), 1, Integer::sum);
				}
			}
		}

		return counts;
	}

	/**
	 * Example: bottom -64, tileSize 8, layers 2 to 3 give Y -48 to -33. With seaLevel 62 the sea
	 * sits in layer floorDiv(126, 8) = 15, so heights run -13 to -12. floorDiv rounds down, which
	 * keeps a sea level below bottom in a negative layer.
	 */
	public static Map<String, Object> heights(Subject of, int from, int to) {
		Map<String, Object> heights = new LinkedHashMap<>();

		heights.put("y", ToolKit.map(
			"from", of.bottom() + from * of.tileSize(),
			"to", of.bottom() + (to + 1) * of.tileSize() - 1
		));

		if (of.seaLevel() != null) {
			int sea = Math.floorDiv(of.seaLevel() - of.bottom(), of.tileSize());

			heights.put("height", ToolKit.map("from", from - sea, "to", to - sea));
		}

		return heights;
	}

	/**
	 * The same numbers as heights, in words; a single layer gives one height, such as "Y -48 to
	 * -41, height -13".
	 */
	private static String where(Subject of, int from, int to) {
		String y = "Y " + (of.bottom() + from * of.tileSize()) + " to "
			+ (of.bottom() + (to + 1) * of.tileSize() - 1);

		if (of.seaLevel() == null) {
			return y;
		}

		int sea = Math.floorDiv(of.seaLevel() - of.bottom(), of.tileSize());

		return y + ", height "
			+ (from == to ? from - sea : (from - sea) + " to " + (to - sea));
	}

	/**
	 * Layers {@code first} to {@code last}, inclusive, one ASCII grid each, with a legend of
	 * templates and, where the cells carry them, of biomes. An empty cell draws as '.'.
	 */
	public static Map<String, Object> drawn(
		Cells cells, Subject of, int first, int last, boolean turned
	) {
		// The layers may be given in either order.
		int from = Math.min(first, last);
		int to = Math.max(first, last);

		// Refuses any range reaching outside layers 0 to layers() - 1.
		if (from < 0 || to >= cells.layers()) {
			return ToolKit.refused(
				capital(of.noun()) + " has layers 0 to " + (cells.layers() - 1)
				+ ", and " + from + " to " + to + " reaches outside them."
			);
		}

		// Example: across 16 gives 256 cells a layer, so 16 layers fit the limit and 17 (4352
		// cells) are refused with a suggestion of 16. The suggestion never drops below 1.
		int count = (to - from + 1) * cells.across() * cells.across();

		if (count > CELL_LIMIT) {
			return ToolKit.refused(
				"That's " + count + " cells, and one call draws at most " + CELL_LIMIT + ". A layer of this "
				+ of.noun() + " is " + cells.across() * cells.across() + " cells: ask for at most "
				+ Math.max(1, CELL_LIMIT / (cells.across() * cells.across())) + " layers at a time."
			);
		}

		// Symbols go to templates in first-seen order within the asked layers only, so one
		// template's symbol can differ from call to call.
		Map<Integer, Character> symbols = new LinkedHashMap<>();

		for (int y = from; y <= to; y++) {
			for (int z = 0; z < cells.across(); z++) {
				for (int x = 0; x < cells.across(); x++) {
					int template = cells.template(x, y, z);

					if (template == EMPTY) {
						continue;
					}

					if (!symbols.containsKey(template)) {
						// '.' here is only a placeholder; more templates than symbols are refused
						// just below.
						symbols.put(
							template,
							symbols.size() < BlockLayers.SYMBOLS.length()
								? BlockLayers.SYMBOLS.charAt(symbols.size())
								: BlockLayers.AIR
						);
					}
				}
			}
		}

		// More templates than symbols cannot be told apart in a legend.
		if (symbols.size() > BlockLayers.SYMBOLS.length()) {
			return ToolKit.refused(
				"Those layers hold tiles of " + symbols.size() + " templates, and a legend holds "
				+ BlockLayers.SYMBOLS.length() + ". Ask for fewer layers."
			);
		}

		// Biomes past the last symbol share it.
		Map<String, Character> biomeSymbols = new LinkedHashMap<>();
		boolean places = cells.biomed();

		if (places) {
			for (int y = from; y <= to; y++) {
				for (int z = 0; z < cells.across(); z++) {
					for (int x = 0; x < cells.across(); x++) {
						String biome = cells.biome(x, y, z);

						if (!biomeSymbols.containsKey(biome)) {
							// Math.min clamps the index, so the 62nd biome and every later one get
							// 'Z'; in biomeLegend each overwrites the last, and only the last-seen
							// of them stays under 'Z'.
							biomeSymbols.put(
								biome,
								BlockLayers.SYMBOLS.charAt(
									Math.min(biomeSymbols.size(), BlockLayers.SYMBOLS.length() - 1)
								)
							);
						}
					}
				}
			}
		}

		Map<String, String> biomeLegend = new LinkedHashMap<>();
		biomeSymbols.forEach((biome, symbol) -> biomeLegend.put(String.valueOf(symbol), biome));

		Map<String, String> legend = new LinkedHashMap<>();
		symbols.forEach((index, symbol) -> legend.put(String.valueOf(symbol), cells.names().get(index)));

		// The text block opens with a space to follow the subject's opening sentence, and it has
		// no trailing newline.
		StringBuilder text = new StringBuilder(of.opening() + """
			 Rows run from the north, each row west to east; '.' is a cell nothing could fill.
			Legend:"""
		);

		legend.forEach(
			(symbol, template) -> text.append("\n  ").append(symbol).append(' ').append(template)
		);

		if (places) {
			text.append("\nBiomes:");
			biomeLegend.forEach(
				(symbol, biome) -> text.append("\n  ").append(symbol).append(' ').append(biome)
			);
		}

		List<Map<String, Object>> drawn = new ArrayList<>();

		for (int y = from; y <= to; y++) {
			List<String> rows = new ArrayList<>();
			List<String> turns = new ArrayList<>();
			List<String> biomes = new ArrayList<>();
			int empty = 0;

			for (int z = 0; z < cells.across(); z++) {
				StringBuilder row = new StringBuilder();
				StringBuilder turn = new StringBuilder();
				StringBuilder biome = new StringBuilder();

				for (int x = 0; x < cells.across(); x++) {
					int template = cells.template(x, y, z);

					if (places) {
						// Biome symbols are written for empty cells too, since a biome does not
						// depend on a tile.
						biome.append(biomeSymbols.get(cells.biome(x, y, z)));
					}

					if (template == EMPTY) {
						empty++;
					}

					row.append(template == EMPTY ? BlockLayers.AIR : symbols.get(template));
					// The turn is appended as its number; an empty cell shows '.' because its turn
					// has no meaning.
					turn.append(template == EMPTY ? String.valueOf(BlockLayers.AIR) : cells.turn(x, y, z));
				}

				rows.add(row.toString());
				turns.add(turn.toString());
				biomes.add(biome.toString());
			}

			// Each layer's map starts with its heights entries, then adds the drawn rows.
			Map<String, Object> each = heights(of, y, y);
			each.put("layer", y);
			each.put("rows", rows);

			if (turned) {
				each.put("turns", turns);
			}

			if (places) {
				each.put("biomes", biomes);
			}

			each.put("empty", empty);
			drawn.add(each);

			text.append("\nlayer ").append(y).append(" (").append(where(of, y, y)).append(')');
			rows.forEach(row -> text.append('\n').append(row));

			if (turned) {
				text.append("\nturns");
				turns.forEach(row -> text.append('\n').append(row));
			}

			if (places) {
				text.append("\nbiomes");
				biomes.forEach(row -> text.append('\n').append(row));
			}
		}

		// The data map is keyed by the subject's key and facts; biomeLegend is null when the cells
		// carry no biomes.
		return ToolKit.done(
			text.toString(),
			ToolKit.map(
				of.key(), of.facts(),
				"legend", legend,
				"biomeLegend", places ? biomeLegend : null,
				"layers", drawn
			)
		);
	}

	/** Every cell holding a template, at most {@link #FIND_LIMIT} listed, nearest the middle first. */
	public static Map<String, Object> find(Cells cells, Subject of, String name) {
		// Each found cell is kept as {x, layer, z}.
		List<int[]> found = new ArrayList<>();

		for (int y = 0; y < cells.layers(); y++) {
			for (int z = 0; z < cells.across(); z++) {
				for (int x = 0; x < cells.across(); x++) {
					if (name.equals(cells.name(x, y, z))) {
						found.add(new int[] { x, y, z });
					}
				}
			}
		}

		// Nearest the middle first (distances doubled to stay whole), then by layer, z and x.
		int middle = cells.across() - 1;

		// middle = across - 1 doubles the centre so distances stay whole: with across 4, x = 1 and
		// x = 2 both give ±1, and x = 0 gives -3, squared 9. The layer does not count toward
		// distance; it only breaks ties, then z, then x.
		found.sort(Comparator
			.comparingInt((int[] cell) -> (2 * cell[0] - middle) * (2 * cell[0] - middle) + (2 * cell[2] - middle) * (2 * cell[2] - middle))
			.thenComparingInt(cell -> cell[1])
			.thenComparingInt(cell -> cell[2])
			.thenComparingInt(cell -> cell[0])
		);

		List<Map<String, Object>> listed = new ArrayList<>();

		// Only the nearest FIND_LIMIT are listed, while count reports every match.
		for (int[] cell : found.subList(0, Math.min(FIND_LIMIT, found.size()))) {
			Map<String, Object> each = heights(of, cell[1], cell[1]);
			each.put("x", cell[0]);
			each.put("layer", cell[1]);
			each.put("z", cell[2]);
			each.put("turns", cells.turn(cell[0], cell[1], cell[2]));

			// biome is asked for even when the cells are not biomed, and is added only when not
			// null.
			if (cells.biome(cell[0], cell[1], cell[2]) != null) {
				each.put("biome", cells.biome(cell[0], cell[1], cell[2]));
			}

			listed.add(each);
		}

		String text;

		// With no match, the answer names every template so a caller can correct the name.
		if (found.isEmpty()) {
			text = capital(of.noun()) + " placed no tile of '" + name + "'. It placed tiles of: "
				+ String.join(", ", cells.names()) + ".";
		}
		else {
			StringBuilder said = new StringBuilder(
				capital(of.noun()) + " has " + found.size()
				+ (found.size() == 1 ? " cell" : " cells") + " holding a tile of '" + name + "'"
				+ (found.size() > FIND_LIMIT ? ", of which these are the " + FIND_LIMIT + " nearest its middle" : "")
				+ " (x, layer, z, turns):"
			);

			for (Map<String, Object> each : listed) {
				said.append("\n  ").append(each.get("x")).append(", ").append(each.get("layer")).append(", ")
					.append(each.get("z")).append(", turned ").append(each.get("turns"));
			}

			// The subject's afterFind text follows the last listed cell.
			text = said.append(of.afterFind()).toString();
		}

		return ToolKit.done(
			text,
			ToolKit.map(
				of.key(), of.facts(),
				"template", name,
				"count", found.size(),
				"cells", listed,
				"placed", found.isEmpty() ? cells.names() : null
			)
		);
	}

	/**
	 * A summary of every layer; a run of consecutive layers filled by exactly one template is
	 * told once, and any other layer, including one with an empty cell, is told layer by layer
	 * with its counts.
	 */
	public static Map<String, Object> summary(Cells cells, Subject of) {
		List<Map<String, Object>> runs = new ArrayList<>();

		// Counted over every layer for the opening sentence and the closing hint.
		Map<String, Integer> resorts = lastResorts(cells, 0, cells.layers() - 1);
		int emptyCells = empty(cells);

		StringBuilder text = new StringBuilder(
			of.opening() + " "  + emptyCells + " of its " + (cells.across() * cells.across() * cells.layers())
			+ " cells are empty."
			+ (resorts.isEmpty() ? "" : " " + lastResortsSay(resorts)
			+ ". A last resort is a template whose weight there is 0, placed where nothing with a weight fit.")
		);

		// filling is the template of the run still open, or null when none is open; start is the
		// run's first layer.
		int start = 0;
		String filling = null;

		// One pass past the last layer closes a run still open.
		for (int y = 0; y <= cells.layers(); y++) {
			Map<String, Integer> counts = new TreeMap<>();
			int empty = 0;

			if (y < cells.layers()) {
				for (int z = 0; z < cells.across(); z++) {
					for (int x = 0; x < cells.across(); x++) {
						String name = cells.name(x, y, z);

						if (name == null) {
							empty++;
						}
						else {
							counts.merge(name, 1, Integer::sum);
						}
					}
				}
			}

			// The layer's sole template when it has no empty cell; null for a mixed or partly
			// empty layer, and for the pass past the end.
			String only = y < cells.layers() && empty == 0 && counts.size() == 1
				? counts.keySet().iterator().next()
				: null;

			// Example: layers 0 to 2 all "stone", layer 3 all "dirt". At y = 3, only is "dirt", so
			// the run 0 to 2 is closed here and "dirt" opens a new run at 3.
			if (filling != null && !filling.equals(only)) {
				Map<String, Object> run = heights(of, start, y - 1);
				run.put("from", start);
				run.put("to", y - 1);
				run.put("template", filling);

				Map<String, Integer> inRun = lastResorts(cells, start, y - 1);

				if (!inRun.isEmpty()) {
					run.put("lastResorts", inRun.values().stream().mapToInt(Integer::intValue).sum());
				}

				runs.add(run);

				// Says "Layer" for a one-layer run and "Layers a to b" otherwise; since the run
				// holds one template, any last resort in it means that template is one.
				text.append("\n")
					.append(start == y - 1 ? "Layer " + start : "Layers " + start + " to " + (y - 1))
					.append(" (").append(where(of, start, y - 1)).append("): all ").append(filling)
					.append(inRun.isEmpty() ? "." : ", a last resort.");

				filling = null;
			}

			// The pass past the end exists only to close the open run above.
			if (y == cells.layers()) {
				break;
			}

			if (only != null) {
				// start moves only when a new run opens, so a run continuing into this layer keeps
				// its first layer.
				if (filling == null) {
					start = y;
				}

				filling = only;
			}
			else {
				// A layer that is mixed or has an empty cell closes nothing; any open run was
				// closed above, and this layer is told alone with its counts.
				Map<String, Object> run = heights(of, y, y);
				run.put("from", y);
				run.put("to", y);
				run.put("counts", new LinkedHashMap<>(counts));
				run.put("empty", empty);

				Map<String, Integer> inLayer = lastResorts(cells, y, y);

				if (!inLayer.isEmpty()) {
					run.put("lastResorts", inLayer.values().stream().mapToInt(Integer::intValue).sum());
				}

				runs.add(run);

				List<String> parts = new ArrayList<>();
				counts.forEach((templateName, count) -> parts.add(count + " " + templateName));

				if (empty > 0) {
					parts.add(empty + " empty");
				}

				text.append("\nLayer ").append(y).append(" (").append(where(of, y, y)).append("): ")
					.append(String.join(", ", parts)).append('.');

				if (!inLayer.isEmpty()) {
					text.append(' ').append(lastResortsSay(inLayer)).append('.');
				}
			}
		}

		// The closing hint names 'find' only when there are last resorts, and adds 'explain' when
		// the subject supports it.
		text.append("\nAsk for 'layers' to see where each tile is"
			+ (resorts.isEmpty() ? "."
			: of.explains() ? ", and with 'find' and then 'explain' why a last resort is where it is."
			: ", and with 'find' where a last resort is.")
		);

		// The last-resort entries are null when there are none, rather than 0 and an empty map.
		return ToolKit.done(
			text.toString(),
			ToolKit.map(
				of.key(), of.facts(),
				"emptyCells", emptyCells,
				"lastResorts", resorts.isEmpty() ? null : resorts.values().stream().mapToInt(Integer::intValue).sum(),
				"lastResortsByTemplate", resorts.isEmpty() ? null : new LinkedHashMap<>(resorts),
				"runs", runs
			)
		);
	}
}
