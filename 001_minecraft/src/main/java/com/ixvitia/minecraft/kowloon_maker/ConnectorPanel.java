/*
 * Builds and reads a row of connector stations in the world, one per use counted by
 * ConnectorStats. Station i has its left sign at x = FIRST_X - 4i, y 1, on the front line ROW_Z +
 * 1. Behind it, on line ROW_Z, sit a backing row, a two-by-two block patch, a name row and a mark
 * row. Every sign written here stores the station's block states joined by "|" under CONNECTOR,
 * which is how connector and stationOf recognise a station. Every walk over the row stops at the
 * first index whose left sign lacks that data.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.Connector;
import com.ixvitia.minecraft.kowloon_core.model.ConnectorNames;
import com.ixvitia.minecraft.kowloon_core.model.Direction;
import com.ixvitia.minecraft.kowloon_core.model.StateRotator;
import com.ixvitia.minecraft.kowloon_core.model.Template;
import com.ixvitia.minecraft.kowloon_core.model.Vec3i;
import com.ixvitia.minecraft.kowloon_core.paper.PaperBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.persistence.PersistentDataType;

final class ConnectorPanel {
	/**
	 * String value is the station's block states joined by SEPARATOR; connector splits it back on
	 * the same character.
	 */
	static final NamespacedKey CONNECTOR = NamespacedKey.fromString("kowloonmaker:panel_connector");
	private static final String SEPARATOR = "|";

	static final int ROW_Z = MakerPanels.Row.CONNECTORS.z();
	private static final int FIRST_X = new MakerPanels.Plot(MakerPanels.Row.CONNECTORS, 1).x();
	/**
	 * Each station uses two columns, and the next two stay empty; stationOf rejects those gap
	 * columns.
	 */
	private static final int SPACING = 4;
	private static final int PATCH_Y = 2;
	private static final int OLD_ROW_Z = 20;
	private static final int OLD_FIRST_X = -2;
	static final int NAME_Y = 4;
	static final int MARK_Y = 5;
	private static final int OLD_MARK_Y = 4;
	private static final Material BACKING = MakerPanels.BASE;

	/**
	 * Order of directions on the details sign; the first letters N, E, S, W, U, D differ, so each
	 * letter names one direction.
	 */
	private static final Direction[] ORDER = {
			Direction.NORTH, Direction.EAST, Direction.SOUTH,
			Direction.WEST, Direction.UP, Direction.DOWN
	};

	private ConnectorPanel() {}

	/**
	 * Both layouts are cleared before counting so a shorter new row leaves no stale stations
	 * behind. Station i then gets its blocks, name row and mark row. Returns the number of
	 * stations drawn.
	 */
	static int rebuild(World world, TemplateGrid grid, PaperBlocks blocks, StateRotator rotator) {
		clearOld(world);
		clear(world);
		List<Template> workbench = TemplateScanner.workbench(world, grid).stream()
				.map(f -> f.read(world)).toList();
		List<ConnectorStats.Use> uses = ConnectorStats.count(TemplateScanner.templates(world, grid),
				workbench, rotator);
		MakerMarks marks = MakerMarks.read(world);
		ConnectorNames names = MakerNames.read(world);
		for (int i = 0; i < uses.size(); i++) {
			station(world, blocks, i, uses.get(i), mirrorOf(uses, i));
			name(world, station(i).x(), uses.get(i).connector().blocks(), names);
			mark(world, station(i).x(), uses.get(i).connector().blocks(), marks, rotator);
		}
		return uses.size();
	}

	/**
	 * Returns the 1-based number of the station whose blocks equal this use's mirror, or 0 when
	 * there is no mirror or it isn't listed. Example: a mirror matching uses.get(2) gives 3, shown
	 * as "Mirror of #3".
	 */
	static int mirrorOf(List<ConnectorStats.Use> uses, int i) {
		Connector mirror = uses.get(i).mirror();
		if (mirror != null) {
			for (int j = 0; j < uses.size(); j++) {
				if (uses.get(j).connector().blocks().equals(mirror.blocks())) {
					return j + 1;
				}
			}
		}
		return 0;
	}

	/**
	 * i 0 is at FIRST_X and i 2 at FIRST_X - 8, so the row grows towards negative x.
	 */
	static Vec3i station(int i) {
		return new Vec3i(FIRST_X - i * SPACING, 1, ROW_Z + 1);
	}

	static Optional<List<String>> connector(Block block) {
		if (!(block.getState() instanceof Sign sign)) {
			return Optional.empty();
		}
		String states = sign.getPersistentDataContainer().get(CONNECTOR, PersistentDataType.STRING);
		return states == null ? Optional.empty() : Optional.of(List.of(states.split("\\|")));
	}

	/**
	 * Maps any block of a station's two columns, from y 1 to MARK_Y on either z line, to its left
	 * sign. Example: x = FIRST_X - 3 gives floorMod(-3, 4) = 1, so the left sign is at FIRST_X -
	 * 4, station 1. Anything right of FIRST_X + 1 lies beyond station 0.
	 */
	static Optional<Block> stationOf(Block block) {
		int column = Math.floorMod(block.getX() - FIRST_X, SPACING);
		if (block.getX() > FIRST_X + 1) {
			return Optional.empty();
		}
		if (column > 1 || block.getY() < 1 || block.getY() > MARK_Y
				|| block.getZ() < ROW_Z || block.getZ() > ROW_Z + 1) {
			return Optional.empty();
		}
		Block left = block.getWorld().getBlockAt(block.getX() - column, 1, ROW_Z + 1);
		return connector(left).isPresent() ? Optional.of(left) : Optional.empty();
	}

	/**
	 * Reads the patch in the order station writes it: b 0 and 1 on the bottom row, b 2 and 3
	 * above, left column first. The sign may be either of the two y-1 signs.
	 */
	static List<String> patch(World world, Block sign) {
		int left = left(sign);
		List<String> states = new ArrayList<>(4);
		for (int b = 0; b < 4; b++) {
			states.add(world.getBlockAt(left + b % 2, PATCH_Y + b / 2, ROW_Z)
					.getBlockData().getAsString());
		}
		return states;
	}

	/**
	 * Redraws only the name and mark rows of standing stations; patches and counts stay as they
	 * are.
	 */
	static void showMarks(World world, MakerMarks marks, StateRotator rotator) {
		ConnectorNames names = MakerNames.read(world);
		for (int i = 0; ; i++) {
			Vec3i sign = station(i);
			Optional<List<String>> station = connector(world.getBlockAt(sign.x(), sign.y(), sign.z()));
			if (station.isEmpty()) {
				return;
			}
			name(world, sign.x(), station.get(), names);
			mark(world, sign.x(), station.get(), marks, rotator);
		}
	}

	/**
	 * An empty name leaves both positions as air; otherwise both backings are placed and only the
	 * left column gets a sign, which carries the key so it can be clicked.
	 */
	private static void name(World world, int left, List<String> station, ConnectorNames names) {
		List<String> lines = ConnectorNameEdit.sign(names, station);
		String key = String.join(SEPARATOR, station);
		for (int s = 0; s < 2; s++) {
			world.getBlockAt(left + s, NAME_Y, ROW_Z).setType(
					lines.isEmpty() ? Material.AIR : BACKING, false);
			Block at = world.getBlockAt(left + s, NAME_Y, ROW_Z + 1);
			if (s == 0 && !lines.isEmpty()) {
				TileMap.wallSign(at, lines, data -> data.set(CONNECTOR, PersistentDataType.STRING, key));
			} else {
				at.setType(Material.AIR, false);
			}
		}
	}

	private static void mark(World world, int left, List<String> station, MakerMarks marks, StateRotator rotator) {
		ConnectorMarkEdit.Patch patch = ConnectorMarkEdit.Patch.of(station, rotator);
		List<List<String>> signs = List.of(
				ConnectorMarkEdit.left(marks, patch), ConnectorMarkEdit.right(marks, patch));
		String key = String.join(SEPARATOR, station);
		for (int s = 0; s < 2; s++) {
			Block backing = world.getBlockAt(left + s, MARK_Y, ROW_Z);
			Block at = world.getBlockAt(left + s, MARK_Y, ROW_Z + 1);
			if (signs.get(s).isEmpty()) {
				at.setType(Material.AIR, false);
				// An empty right sign keeps its backing while the left sign has text; with an
				// empty left sign that backing goes.
				backing.setType(signs.getFirst().isEmpty() ? Material.AIR : BACKING, false);
			} else {
				backing.setType(BACKING, false);
				TileMap.wallSign(at, signs.get(s), data -> data.set(CONNECTOR, PersistentDataType.STRING, key));
			}
		}
	}

	/**
	 * A sign in column 0 is the left one; otherwise the left column is one block lower in x.
	 */
	private static int left(Block sign) {
		return Math.floorMod(sign.getX() - FIRST_X, SPACING) == 0 ? sign.getX() : sign.getX() - 1;
	}

	/**
	 * Blanks both y-1 signs, the name and mark positions in front, and every block from y 1 to
	 * MARK_Y on the back line, patch included.
	 */
	private static void clear(World world) {
		for (int i = 0; ; i++) {
			Vec3i sign = station(i);
			Block left = world.getBlockAt(sign.x(), sign.y(), sign.z());
			if (connector(left).isEmpty()) {
				return;
			}
			for (int x = sign.x(); x <= sign.x() + 1; x++) {
				world.getBlockAt(x, sign.y(), sign.z()).setType(Material.AIR, false);
				for (int y = NAME_Y; y <= MARK_Y; y++) {
					world.getBlockAt(x, y, sign.z()).setType(Material.AIR, false);
				}
				for (int y = sign.y(); y <= MARK_Y; y++) {
					world.getBlockAt(x, y, ROW_Z).setType(Material.AIR, false);
				}
			}
		}
	}

	// Removes stations still standing at the older panel layout.
	private static void clearOld(World world) {
		for (int i = 0; ; i++) {
			int x = OLD_FIRST_X - i * SPACING;
			if (connector(world.getBlockAt(x, 1, OLD_ROW_Z + 1)).isEmpty()) {
				return;
			}
			for (int dx = 0; dx <= 1; dx++) {
				// The back line is cleared from y 1 to OLD_MARK_Y; on the front line only y 1 and
				// OLD_MARK_Y are cleared.
				for (int y = 1; y <= OLD_MARK_Y; y++) {
					world.getBlockAt(x + dx, y, OLD_ROW_Z).setType(Material.AIR, false);
					if (y == 1 || y == OLD_MARK_Y) {
						world.getBlockAt(x + dx, y, OLD_ROW_Z + 1).setType(Material.AIR, false);
					}
				}
			}
		}
	}

	/**
	 * Both info signs get the same key, so a click on either opens the same station.
	 */
	private static void station(World world, PaperBlocks blocks, int i, ConnectorStats.Use use, int mirror) {
		Vec3i sign = station(i);
		MakerPanels.floor(world, MakerPanels.Row.CONNECTORS, i + 2);
		for (int x = sign.x(); x <= sign.x() + 1; x++) {
			world.getBlockAt(x, sign.y(), ROW_Z).setType(BACKING, false);
		}
		List<String> states = use.connector().blocks();
		// Block b goes to column b % 2 and height PATCH_Y + b / 2, matching patch's read order.
		for (int b = 0; b < states.size(); b++) {
			world.getBlockAt(sign.x() + b % 2, PATCH_Y + b / 2, ROW_Z)
					.setBlockData(blocks.data(states.get(b)), false);
		}
		String key = String.join(SEPARATOR, states);
		TileMap.wallSign(world.getBlockAt(sign.x(), sign.y(), sign.z()), counts(use),
				data -> data.set(CONNECTOR, PersistentDataType.STRING, key));
		TileMap.wallSign(world.getBlockAt(sign.x() + 1, sign.y(), sign.z()),
				details(use, mirror), data -> data.set(CONNECTOR, PersistentDataType.STRING, key));
	}

	/**
	 * An ordinary connector reads "Not in tile set" with zero tile-set faces, "Has a match" when
	 * no direction is unmatched, else "NO MATCH".
	 */
	static List<String> counts(ConnectorStats.Use use) {
		String kind = switch (use.kind()) {
			case WILDCARD -> "Matches all";
			case EDGE -> "World's edge";
			case ORDINARY -> use.tileSet().faces() == 0 ? "Not in tile set"
					: use.unmatched().isEmpty() ? "Has a match" : "NO MATCH";
		};
		return List.of(kind,
				plural(use.tileSet().faces(), "side"),
				plural(use.tileSet().templates(), "template"),
				"Bench: " + use.workbench().faces() + " sides");
	}

	static List<String> details(ConnectorStats.Use use) {
		return details(use, 0);
	}

	/**
	 * Example: share 0.237 gives "24% of weight"; the next lines look like "N3 E0 S2" and "W1 U0
	 * D0", with 0 for absent directions. Unmatched letters, e.g. "No match NU", take precedence
	 * over the mirror number.
	 */
	static List<String> details(ConnectorStats.Use use, int mirror) {
		List<String> lines = new ArrayList<>();
		lines.add(Math.round(use.share() * 100.0) + "% of weight");
		StringBuilder first = new StringBuilder();
		StringBuilder second = new StringBuilder();
		for (int d = 0; d < ORDER.length; d++) {
			StringBuilder line = d < 3 ? first : second;
			if (!line.isEmpty()) {
				line.append(' ');
			}
			line.append(ORDER[d].name().charAt(0))
					.append(use.tileSet().directions().getOrDefault(ORDER[d], 0));
		}
		lines.add(first.toString());
		lines.add(second.toString());
		StringBuilder missing = new StringBuilder();
		for (Direction d : ORDER) {
			if (use.unmatched().contains(d)) {
				missing.append(d.name().charAt(0));
			}
		}
		lines.add(!missing.isEmpty() ? "No match " + missing
				: mirror > 0 ? "Mirror of #" + mirror : "");
		return lines;
	}

	/**
	 * 1 gives "1 side"; 0 and 2 give "0 sides" and "2 sides".
	 */
	private static String plural(int count, String noun) {
		return count + " " + noun + (count == 1 ? "" : "s");
	}
}
