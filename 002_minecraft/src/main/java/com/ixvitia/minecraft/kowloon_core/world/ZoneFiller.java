/*
 * Fills a host tile's zone, a box inside its content, by running a grid solver over cells of the
 * fill kit's cell size and stamping the chosen tiles' content in. Before solving, it scans the
 * host's own content for ports: fully painted 2x2 patches in the middle of each outer cell face,
 * the rest of that face holding only air or markers. Cells with ports are limited to tiles whose
 * connectors match. When the kit has edge tiles, other cells are limited to tiles whose edge sides
 * match their outer faces. Chosen tiles with zones of their own are filled recursively with a seed
 * mixed from the cell index, and structure-block markers become air in the output.
 */
package com.ixvitia.minecraft.kowloon_core.world;

import com.ixvitia.minecraft.kowloon_core.model.BlockStates;
import com.ixvitia.minecraft.kowloon_core.model.BlockVolume;
import com.ixvitia.minecraft.kowloon_core.model.Connector;
import com.ixvitia.minecraft.kowloon_core.model.Direction;
import com.ixvitia.minecraft.kowloon_core.model.Kit;
import com.ixvitia.minecraft.kowloon_core.model.Tile;
import com.ixvitia.minecraft.kowloon_core.model.TileGeometry;
import com.ixvitia.minecraft.kowloon_core.model.Vec3i;
import com.ixvitia.minecraft.kowloon_core.model.Zone;
import com.ixvitia.minecraft.kowloon_core.solver.CompiledKit;
import com.ixvitia.minecraft.kowloon_core.solver.GridSolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;

/**
 * Fills the zones of built tiles with tiles of their fill kits. Complete connector patches
 * on a zone's outer faces are ports, and the tiles in those cells must match them.
 */
public final class ZoneFiller {

	private ZoneFiller() {}

	/** Why a zone cannot be made of tiles of this size; or null, if it can be. */
	public static String sizeProblem(Zone zone, int hostSize, int fillSize) {
		// Example: a 16-block host with 8-block fill tiles and a 16 x 8 x 16 zone passes; a zone
		// 12 wide would not divide into 8-block tiles.
		if (fillSize >= hostSize)
			return "its fill kit's " + fillSize + "-block tiles aren't smaller than the "
					+ hostSize + "-block tile";
		if (zone.width() % fillSize != 0 || zone.height() % fillSize != 0 || zone.length() % fillSize != 0)
			return "its " + zone.width() + " x " + zone.height() + " x " + zone.length()
					+ " zone isn't a whole number of " + fillSize + "-block tiles";
		return null;
	}

	/** Fill a tile's zone, starting from the tile's own content. */
	public static BlockVolume fill(Tile host, Zone zone, FillKits kits, long seed) {
		return fill(host, host.content(), zone, kits, seed);
	}

	/**
	 * Fill a built tile's zone with tiles of its fill kit. The same inputs and seed give the
	 * same result.
	 *
	 * @param host    the tile whose zone is filled
	 * @param built   the content to fill into
	 * @param zone    the zone, in the content's frame
	 * @param kits    the fill kits
	 * @param seed    the seed for the solver and the variant column
	 */
	public static BlockVolume fill(Tile host, BlockVolume built, Zone zone, FillKits kits, long seed) {
		// Works on a copy, so the caller's content is left unchanged.
		var out = built.copy();
		// Markers never stay in the content.
		clearMarkers(out);
		// A host without a fill kit only loses its markers; its zone keeps its blocks.
		if (host.fill() == null)
			return out; // no fill kit: nothing to fill

		// Clear the zone, then stamp the fill into the air.
		clear(out, zone);

		// From here a missing, empty or wrongly sized kit leaves the zone cleared to air rather
		// than half filled.
		var kit = kits.get(host.fill());
		if (kit == null || kit.size() == 0 || sizeProblem(zone, host.size(), kit.kit().cellSize()) != null)
			return out;
		int s = kit.kit().cellSize();
		// Example: a 16 x 8 x 16 zone with 4-block cells gives a 4 x 2 x 4 grid of 32 cells.
		int nx = zone.width() / s, ny = zone.height() / s, nz = zone.length() / s;

		var grid = new GridSolver(kit, new Random(seed), nx, ny, nz)
				.withBudget(GridSolver.budgetFor(nx * ny * nz));
		// Ports are read from the host's own content, not from built, so recursive fills use the
		// tile's unfilled patches.
		var ports = ports(host.content(), zone, s);
		boolean edges = hasEdgeTiles(kit);
		for (int x = 0; x < nx; x++)
			for (int y = 0; y < ny; y++)
				for (int z = 0; z < nz; z++) {
					int bits = boundaryFaces(x, y, z, nx, ny, nz);
					final int cx = x, cy = y, cz = z;
					int cell = grid.index(x, y, z);
					// Picks the ports of this cell from the whole list, which is scanned once per
					// cell.
					var here = ports.stream().filter(p -> p.x() == cx && p.y() == cy && p.z() == cz).toList();
					if (here.isEmpty()) {
						// No ports here: only the edge sides limit the cell.
						if (edges)
							grid.restrict(cell, kit.edgeMask(bits));
						continue;
					}

					var mask = fitting(kit, bits, here, edges);
					// When no tile satisfies the cell's ports, the cell is excluded rather than
					// given an empty mask.
					if (Arrays.stream(mask).allMatch(w -> w == 0))
						grid.exclude(cell);
					else
						grid.restrict(cell, mask);
				}

		int[] chosen = grid.solve().chosen();
		// One variant column for the whole fill, chosen by the seed.
		int column = kit.kit().variants().choose(seed);
		for (int c = 0; c < chosen.length; c++) {
			// An entry below zero leaves that cell as the air it was cleared to.
			if (chosen[c] < 0) continue;
			var content = kit.content(chosen[c], column);

			// A chosen tile with a zone of its own is filled in turn, with a seed of its own.
			var innerZone = kit.zone(chosen[c]);
			if (innerZone != null) {
				var tile = kit.tile(chosen[c]);
				content = fill(tile, content, innerZone, kits, Seeds.mix(seed, c));
			}

			// A cell's origin is the zone's min plus its grid coordinates times the cell size;
			// with 4-block cells, cell (1, 0, 2) starts at min + (4, 0, 8).
			place(content, out, zone.min().add(grid.x(c) * s, grid.y(c) * s, grid.z(c) * s));
		}
		return out;
	}

	/** A complete connector patch on an outer face of a zone cell. */
	public record Port(int x, int y, int z, Direction face, Connector patch) {}

	/** An outer face of a zone cell whose patch is only partly painted. */
	public record PartialPort(int x, int y, int z, Direction face) {}

	/** The complete ports on a zone's outer faces. */
	public static List<Port> ports(BlockVolume content, Zone zone, int cellSize) {
		var out = new ArrayList<Port>();
		// A null partial list makes scan collect complete ports only; partialPorts does the
		// reverse.
		scan(content, zone, cellSize, out, null);
		return out;
	}

	/**
	 * The patches on a zone's outer faces that are painted, with the rest of the face clear,
	 * but short of the full four blocks of a port.
	 */
	public static List<PartialPort> partialPorts(BlockVolume content, Zone zone, int cellSize) {
		var out = new ArrayList<PartialPort>();
		scan(content, zone, cellSize, null, out);
		return out;
	}

	/** Collects complete ports, partial ones, or both, from a zone's outer faces. */
	private static void scan(BlockVolume content, Zone zone, int s,
							 List<Port> ports, List<PartialPort> partial) {
		// The s <= 0 check also keeps the modulo and the divisions below from failing.
		if (s <= 0 || zone.width() % s != 0 || zone.height() % s != 0 || zone.length() % s != 0)
			return; // not a whole number of cells of this size: no ports
		int nx = zone.width() / s, ny = zone.height() / s, nz = zone.length() / s;
		// The patch is the 2x2 of blocks in the middle of the face.
		int lo = s / 2 - 1, hi = s / 2;
		for (int x = 0; x < nx; x++)
			for (int y = 0; y < ny; y++)
				for (int z = 0; z < nz; z++) {
					int bits = boundaryFaces(x, y, z, nx, ny, nz);
					for (var face : Direction.values()) {
						// Faces shared with a neighbouring cell of the zone are never ports.
						if ((bits & (1 << face.ordinal())) == 0)
							continue;
						// a and b are opposite corners of the patch as placed on this face by
						// TileGeometry.onFace; the per-axis min and max give its box whichever way
						// the face points.
						var a = TileGeometry.onFace(face, s, 0, lo, lo);
						var b = TileGeometry.onFace(face, s, 0, hi, hi);
						var base = zone.min().add(x * s, y * s, z * s);
						var min = base.add(Math.min(a.x(), b.x()), Math.min(a.y(), b.y()), Math.min(a.z(), b.z()));
						var max = base.add(Math.max(a.x(), b.x()), Math.max(a.y(), b.y()), Math.max(a.z(), b.z()));
						var patch = Connector.of(content, min, max);
						// The rest of the face must be clear for the patch to count.
						if (!clearAround(content, base, face, s))
							continue;
						// Air and markers don't count. Four painted blocks make a port, one to
						// three a partial port, and none neither.
						long painted = patch.blocks().stream()
								.filter(state -> !TileGeometry.isAir(state) && !isMarker(state)).count();
						if (painted == 4 && ports != null)
							ports.add(new Port(x, y, z, face, patch));
						else if (painted > 0 && painted < 4 && partial != null)
							partial.add(new PartialPort(x, y, z, face));
					}
				}
	}

	/** Whether the face around its middle patch holds only air or markers. */
	private static boolean clearAround(BlockVolume content, Vec3i base, Direction face, int s) {
		// Skips the same middle 2x2 that scan treats as the patch.
		int lo = s / 2 - 1, hi = s / 2;
		for (int a = 0; a < s; a++)
			for (int b = 0; b < s; b++) {
				if (a >= lo && a <= hi && b >= lo && b <= hi)
					continue; // the patch itself
				String state = content.get(base.add(TileGeometry.onFace(face, s, 0, a, b)));
				if (!TileGeometry.isAir(state) && !isMarker(state))
					return false;
			}
		return true;
	}

	/**
	 * Whether a tile matches every port and, with edge tiles, has exactly the remaining outer
	 * faces as its edge sides.
	 */
	private static boolean fits(Tile tile, int bits, List<Port> ports, boolean edges) {
		// wanted starts as all the cell's outer faces and loses each face that has a port.
		// Example: a cell with three outer faces and a port on one of them needs a tile whose edge
		// sides are exactly the other two.
		int wanted = bits;
		for (var port : ports) {
			if (!tile.connector(port.face()).blocks().equals(port.patch().blocks()))
				return false;
			wanted &= ~(1 << port.face().ordinal());
		}
		return !edges || TileGeometry.edgeBits(tile) == wanted;
	}

	/** The tiles a cell's ports allow, as a bit mask in the solver's packing. */
	private static long[] fitting(CompiledKit kit, int bits, List<Port> ports, boolean edges) {
		// One bit per tile, 64 tiles per word. Example: 70 tiles need 2 words, and tile 65 sets
		// bit 1 of word 1, since a long shift uses the count modulo 64.
		var mask = new long[(kit.size() + 63) >>> 6];
		for (int t = 0; t < kit.size(); t++)
			if (fits(kit.tile(t), bits, ports, edges))
				mask[t >>> 6] |= 1L << t;
		return mask;
	}

	/**
	 * The sets of edge sides the zone's cells without ports need and no tile of the fill kit
	 * has, as messages. None if the kit has no edge tiles.
	 */
	public static List<String> edgeProblems(String fillName, Kit fill, BlockVolume content, Zone zone) {
		var have = new HashSet<Integer>();
		for (var t : fill.tiles())
			have.add(TileGeometry.edgeBits(t));
		// A kit whose tiles all have edge bits 0 has no edge tiles, and nothing is checked.
		if (have.stream().allMatch(bits -> bits == 0))
			return List.of(); // no edge tiles
		int size = fill.cellSize();
		// No divisibility check here; the division truncates any remainder.
		int nx = zone.width() / size, ny = zone.height() / size, nz = zone.length() / size;
		var portCells = new HashSet<String>();
		for (var port : ports(content, zone, size))
			portCells.add(port.x() + "," + port.y() + "," + port.z());
		var missing = new TreeSet<Integer>();
		for (int x = 0; x < nx; x++)
			for (int y = 0; y < ny; y++)
				for (int z = 0; z < nz; z++) {
					int bits = boundaryFaces(x, y, z, nx, ny, nz);
					// Cells with ports are skipped, because their tiles are chosen by connectors.
					// Interior cells need edge bits 0 to be among the kit's sets.
					if (portCells.contains(x + "," + y + "," + z) || have.contains(bits))
						continue;
					// The TreeSet reports each missing set once, in ascending order of its bits.
					missing.add(bits);
				}
		var problems = new ArrayList<String>();
		for (int bits : missing)
			problems.add("fill kit '" + fillName + "' has no tile with edge sides exactly "
					+ (bits == 0 ? "none" : TileGeometry.faceNames(bits))
					+ ", which its " + nx + " x " + ny + " x " + nz + " zone needs");
		return problems;
	}

	/** Whether any tile of {@code kit} fits {@code port}'s cell in a {@code nx * ny * nz} zone. */
	public static boolean canFill(CompiledKit kit, Port port, int nx, int ny, int nz) {
		boolean edges = hasEdgeTiles(kit);
		int bits = boundaryFaces(port.x(), port.y(), port.z(), nx, ny, nz);
		// Only this one port is checked; other ports the cell may have are not considered.
		return Arrays.stream(fitting(kit, bits, List.of(port), edges)).anyMatch(word -> word != 0);
	}

	/** Whether any tile of the kit has edge sides. */
	private static boolean hasEdgeTiles(CompiledKit kit) {
		// Edge sets are bits over the six faces, so 1 to 63 covers every set except none.
		for (int bits = 1; bits < 64; bits++)
			for (long word : kit.edgeMask(bits))
				if (word != 0)
					return true;
		return false;
	}

	/** Which of a zone cell's six faces face the outside, as a bit per face. */
	private static int boundaryFaces(int x, int y, int z, int nx, int ny, int nz) {
		// A face's bit, at its Direction ordinal, is set when the neighbouring cell in that
		// direction lies outside the grid.
		int bits = 0;
		for (var direction : Direction.values()) {
			int ax = x + direction.offset().x(), ay = y + direction.offset().y(), az = z + direction.offset().z();
			if (ax < 0 || ax >= nx || ay < 0 || ay >= ny || az < 0 || az >= nz)
				bits |= 1 << direction.ordinal();
		}
		return bits;
	}

	/** Stamp content in at a position; markers become air and drop their block entities. */
	private static void place(BlockVolume content, BlockVolume zone, Vec3i at) {
		// Copies the whole content block by block; block entities follow below.
		for (int x = 0; x < content.width(); x++)
			for (int y = 0; y < content.height(); y++)
				for (int z = 0; z < content.length(); z++) {
					String state = content.get(x, y, z);
					zone.set(at.x() + x, at.y() + y, at.z() + z,
							isMarker(state) ? "minecraft:air" : state);
				}
		// A block entity whose block is a marker is dropped along with the marker; the others are
		// copied.
		content.blockEntities().forEach((p, tag) -> {
			if (!isMarker(content.get(p)))
				zone.setBlockEntity(at.add(p), tag.copy());
		});
	}

	/** Empty a zone into air, block entities included. */
	private static void clear(BlockVolume out, Zone zone) {
		// The zone's max is inclusive, so every block from min through max becomes air.
		for (int x = zone.min().x(); x <= zone.max().x(); x++)
			for (int y = zone.min().y(); y <= zone.max().y(); y++)
				for (int z = zone.min().z(); z <= zone.max().z(); z++) {
					out.set(x, y, z, "minecraft:air");
					out.setBlockEntity(new com.ixvitia.minecraft.kowloon_core.model.Vec3i(x, y, z), null);
				}
	}

	/** Turn the markers in content into air, block entities included. */
	private static void clearMarkers(BlockVolume out) {
		for (int x = 0; x < out.width(); x++)
			for (int y = 0; y < out.height(); y++)
				for (int z = 0; z < out.length(); z++)
					if (isMarker(out.get(x, y, z))) {
						out.set(x, y, z, "minecraft:air");
						out.setBlockEntity(new com.ixvitia.minecraft.kowloon_core.model.Vec3i(x, y, z), null);
					}
	}

	/** Whether a block is a marker: a structure block. */
	private static boolean isMarker(String state) {
		// Only the block id is compared, so a structure block with any properties counts as a
		// marker.
		return BlockStates.blockId(state).equals("minecraft:structure_block");
	}
}
