/*
 * Sizes squares of tiles from the tile size and solves them region by region. order lists a
 * square's cells ring by ring from the centre, then reorders them so that every cell after the
 * first borders one already taken. solve turns the tile range into a region range, solves each
 * region through TileRegions in that order while summing the backtracks, and then scans the saved
 * columns for cells holding -1.
 */
package com.ixvitia.minecraft.kowloon_core.world;

import com.ixvitia.minecraft.kowloon_core.solver.CompiledKit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Solves a near-square block of tiles region by region, from the centre outward, each
 * region after the first touching one already solved. The result is kept in a
 * {@link BorderStore}.
 */
public final class TileBlock {

	/** The span of a square of tiles, in blocks. */
	private static final int SPAN = 384;

	private TileBlock() {}

	/** A square's width in tiles, at a tile size. */
	public static int width(int tileSize) {
		// For example, size 8 gives 384 / 8 = 48 tiles across.
		return SPAN / tileSize;
	}

	/** How many tiles fit across a 16-block region, at least one. */
	public static int perRegion(int tileSize) {
		// Tiles wider than 16 blocks still count as one, as 16 / 32 would give 0.
		return Math.max(1, 16 / tileSize);
	}

	/** How many regions it takes to hold the given number of tiles across. */
	public static int regions(int tileSize, int tiles) {
		// Rounds up: 10 tiles of size 4, 4 per region, need (10 + 3) / 4 = 3 regions.
		return (tiles + perRegion(tileSize) - 1) / perRegion(tileSize);
	}

	/**
	 * The cells of a square in solving order: ring by ring from the centre out, every cell
	 * after the first touching one before it.
	 */
	public static List<int[]> order(int width) {
		// Cells run from -max to -max + width - 1: width 5 gives -2 to 2, and width 4 gives -2 to
		// 1.
		int max = width / 2;
		// span is 0 for an odd width and -1 for an even one, so 2c - span is twice the distance
		// from the true centre; with width 4, cells -1 and 0 both score 1, and cells -2 and 1 both
		// score 3.
		int span = -max * 2 + width - 1;
		List<int[]> todo = new ArrayList<>(width * width);
		for (int x = -max; x < -max + width; x++)
			for (int z = -max; z < -max + width; z++) todo.add(new int[]{x, z});
		// Ties within a ring are broken by x and then z, so the order is the same on every run.
		todo.sort(Comparator.comparingInt((int[] c) ->
				Math.max(Math.abs(2 * c[0] - span), Math.abs(2 * c[1] - span)))
				.thenComparingInt(c -> c[0]).thenComparingInt(c -> c[1]));
		boolean[][] placed = new boolean[width][width];
		List<int[]> order = new ArrayList<>(width * width);
		while (!todo.isEmpty()) {
			int pick = 0;
			while (!order.isEmpty() && !touchesTaken(todo.get(pick), max, placed)) pick++;
			int[] c = todo.remove(pick);
			// The array is indexed from zero, so each coordinate is shifted by max.
			placed[c[0] + max][c[1] + max] = true;
			order.add(c);
		}
		return order;
	}

	private static boolean touchesTaken(int[] c, int max, boolean[][] placed) {
		int x = c[0] + max, z = c[1] + max, width = placed.length;
		// Each bounds check comes before its index, and && binds tighter than ||, so no neighbour
		// outside the grid is read.
		return x > 0 && placed[x - 1][z] || x < width - 1 && placed[x + 1][z]
				|| z > 0 && placed[x][z - 1] || z < width - 1 && placed[x][z + 1];
	}

	/** The outcome of solving a square. */
	public record Solved(int contradictions, int backtracks) {}

	/** Solves a square of tiles centred on cell (0,0) into a {@link BorderStore}, unshifted. */
	public static Solved solve(CompiledKit kit, long seed, int minY, int maxY, int width, BorderStore edges) {
		return solve(kit, seed, minY, maxY, width, edges, 0);
	}

	/** Solves a square of tiles with the grid shifted east by the given amount. */
	public static Solved solve(CompiledKit kit, long seed, int minY, int maxY, int width, BorderStore tiles,
			int eastCells) {
		return solve(kit, seed, minY, maxY, width, tiles, new TileRegions.Moved(eastCells, 0, false));
	}

	/**
	 * Solves a square of tiles under a move, region by region in {@link #order(int)}, and
	 * counts the cells left without a tile.
	 */
	public static Solved solve(CompiledKit kit, long seed, int minY, int maxY, int width, BorderStore tiles,
			TileRegions.Moved moved) {
		// per is the store's width, in cells per tile; with width 3 and per 4, the cells run from
		// -4 to (-1 + 3) * 4 - 1 = 7.
		int per = tiles.width();
		int minTile = -width / 2;
		int minCell = minTile * per;
		int maxCell = (minTile + width) * per - 1;
		int minRegion = TileRegions.regionOf(minCell), maxRegion = TileRegions.regionOf(maxCell);
		int regions = maxRegion - minRegion + 1;
		int backtracks = 0;
		// order gives coordinates centred on zero, and adding regions / 2 + minRegion moves them
		// onto real regions: with 3 regions, -1 to 1 becomes minRegion to minRegion + 2.
		for (int[] at : order(regions))
			backtracks += TileRegions.solve(kit, seed, minY, maxY,
					at[0] + regions / 2 + minRegion, at[1] + regions / 2 + minRegion, tiles, moved)
					.backtracks();
		int contradictions = 0;
		for (int tileX = minTile; tileX < minTile + width; tileX++)
			for (int tileZ = minTile; tileZ < minTile + width; tileZ++) {
				// Columns with nothing saved are skipped, and only the value -1 counts as a
				// contradiction.
				int[] columns = tiles.savedCells(tileX, tileZ);
				if (columns != null)
					for (int tile : columns)
						if (tile == -1) contradictions++;
			}
		return new Solved(contradictions, backtracks);
	}
}
