/*
 * Maps world positions to rooms, a room being a cell whose column holds a tile id of zero or more.
 * Every lookup asks the Cells callback for the whole column again, and the layer is the index into
 * it. Rooms are identified by a long packing the biased cell x and z and the layer, which origin
 * and tile unpack again. -1 means no room, and -2, from tileHolding, a box spanning more than one
 * room.
 */
package com.ixvitia.minecraft.kowloon_core.world;

import com.ixvitia.minecraft.kowloon_core.model.Vec3i;
import com.ixvitia.minecraft.kowloon_core.solver.CompiledKit;

import java.util.ArrayList;
import java.util.List;

/**
 * Rooms read out of solved tile columns: one room is one tile's cell, and an empty cell is
 * no room. Each reading asks {@link Cells} for a whole column's layers at once.
 */
public final class TileCells implements CellSpace {

	/** Room ids pack the biased cell x and z and the layer into one long. */
	private static final int HORIZONTAL_BITS = 26, LAYER_BITS = 11;
	/**
	 * The bias is 2^25 = 33,554,432, so cell coordinates from -2^25 to 2^25 - 1 fit in 26 bits
	 * without a sign; with 26 + 26 + 11 = 63 bits, the top bit stays 0, so ids are never negative
	 * and can't clash with -1 or -2.
	 */
	private static final int HORIZONTAL_OFFSET = 1 << (HORIZONTAL_BITS - 1);
	private static final long HORIZONTAL_MASK = (1L << HORIZONTAL_BITS) - 1;
	/**
	 * Layers must lie between 0 and 2047 to read back from an id.
	 */
	private static final long LAYER_MASK = (1L << LAYER_BITS) - 1;

	/** A column's tile ids, bottom layer first, or {@code null} where nothing was generated. */
	@FunctionalInterface
	public interface Cells {
		int[] column(int cx, int cz);
	}

	private final CompiledKit kit;
	private final Cells cells;
	private final int minY, size;

	/** Whether a kit has any tiles. */
	public static boolean hasTiles(CompiledKit kit) {
		return kit.size() > 0;
	}

	/** @throws IllegalArgumentException where the kit has no tiles */
	public TileCells(CompiledKit kit, Cells cells, int worldMinY) {
		// The kit is checked first, so a kit with no tiles never gets as far as storing fields.
		if (!hasTiles(kit)) throw new IllegalArgumentException("A kit with no tiles has no cells");
		this.kit = kit;
		this.cells = cells;
		minY = worldMinY;
		size = kit.cellSize();
	}

	@Override public int size() { return size; }

	@Override
	public long room(int x, int y, int z) {
		// floorDiv puts negative positions in negative cells: x -1 with size 8 is cell -1.
		int cx = Math.floorDiv(x, size), cz = Math.floorDiv(z, size);
		// Heights below minY give a negative layer, which tileIn treats as no tile.
		int layer = Math.floorDiv(y - minY, size);
		// Empty cells, and positions below the floor, are no room.
		return tileIn(cx, layer, cz) < 0 ? -1 : id(cx, layer, cz);
	}

	@Override
	public long tileHolding(double minX, double boxMinY, double minZ, double maxX, double maxY, double maxZ) {
		// The upper corner uses ceil minus 1, so a box ending exactly on a block edge stays in its
		// block: maxX 16.0 gives block 15, while 16.2 gives 16.
		long floor = room((int) Math.floor(minX), (int) Math.floor(boxMinY), (int) Math.floor(minZ));
		long ceiling = room((int) Math.ceil(maxX) - 1, (int) Math.ceil(maxY) - 1, (int) Math.ceil(maxZ) - 1);
		// Only these two corners are compared, and a box with exactly one of them outside any room
		// comes out as -2.
		if (floor < 0 && ceiling < 0) return -1;
		// -2 marks a box spanning more than one room.
		return floor == ceiling ? floor : -2L;
	}

	@Override
	public Vec3i origin(long room) {
		// Reverses the packing, measuring the layer up from minY.
		return new Vec3i(cellX(room) * size, minY + layer(room) * size, cellZ(room) * size);
	}

	// --- Conveniences -----------------------------------------------------------------

	/** The world's floor, which {@code origin} measures from. */
	public int minY() { return minY; }
	/** Whether a column of the world has been generated. */
	public boolean generated(int blockX, int blockZ) {
		return cells.column(Math.floorDiv(blockX, size), Math.floorDiv(blockZ, size)) != null;
	}
	/** Every room in a block column, lowest first. */
	public List<Long> roomsAt(int blockX, int blockZ) {
		int cx = Math.floorDiv(blockX, size), cz = Math.floorDiv(blockZ, size);
		int[] column = cells.column(cx, cz);
		List<Long> rooms = new ArrayList<>();
		if (column == null) return rooms;
		for (int layer = 0; layer < column.length; layer++)
			if (column[layer] >= 0) rooms.add(id(cx, layer, cz));
		return rooms;
	}
	/** A room's tile id, or {@code -1} for no room. */
	public int tile(long room) { return room < 0 ? -1 : tileIn(cellX(room), layer(room), cellZ(room)); }

	/** The kit the cells come from. */
	public CompiledKit kit() { return kit; }

	// --- Reading the column ----------------------------------------------------------

	/** The tile at a column's layer, or {@code -1} where there is none. */
	private int tileIn(int cx, int layer, int cz) {
		if (layer < 0) return -1;
		int[] column = cells.column(cx, cz);
		// Layers past the top of the column, and columns not generated, are no tile.
		return column != null && layer < column.length ? column[layer] : -1;
	}

	// --- Room ids ------------------------------------------------------------------

	/** Packs a cell into a room id. */
	private static long id(int cx, int layer, int cz) {
		// For example, cell 0, layer 3, cell 0 packs to (2^25 << 37) | (2^25 << 11) | 3.
		return ((long) (cx + HORIZONTAL_OFFSET) << (LAYER_BITS + HORIZONTAL_BITS))
				| ((long) (cz + HORIZONTAL_OFFSET) << LAYER_BITS) | layer;
	}
	/**
	 * The unsigned shift leaves only the x bits, since the top bit of an id is always 0.
	 */
	private static int cellX(long id) { return (int) (id >>> (LAYER_BITS + HORIZONTAL_BITS)) - HORIZONTAL_OFFSET; }
	private static int cellZ(long id) { return (int) ((id >>> LAYER_BITS) & HORIZONTAL_MASK) - HORIZONTAL_OFFSET; }
	private static int layer(long id) { return (int) (id & LAYER_MASK); }
}
