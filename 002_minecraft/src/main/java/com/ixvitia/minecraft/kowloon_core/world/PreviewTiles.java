/*
 * Solves a square of tiles into an in-memory store at construction and serves block states,
 * filtered states and block entities from it without saving anything. Preview cell indices start
 * at zero, while the store is indexed from minCell, so every read adds minCell to x and z. stateAt
 * gives the built state, and shownAt passes it through the filters; when a place is hinted, the
 * filters and biomes work in that place's coordinates. blockEntities fills its data from the
 * addresses only after address(long) has been called, and zone room contents are cached in a
 * bounded least-recently-used map.
 */
package com.ixvitia.minecraft.kowloon_core.world;

import com.ixvitia.minecraft.kowloon_core.model.AddressText;
import com.ixvitia.minecraft.kowloon_core.model.BlockVolume;
import com.ixvitia.minecraft.kowloon_core.model.SeaLevel;
import com.ixvitia.minecraft.kowloon_core.model.Vec3i;
import com.ixvitia.minecraft.kowloon_core.nbt.CompoundTag;
import com.ixvitia.minecraft.kowloon_core.solver.ChunkTiles;
import com.ixvitia.minecraft.kowloon_core.solver.CompiledKit;
import com.ixvitia.minecraft.kowloon_core.world.addresses.Addresses;
import com.ixvitia.minecraft.kowloon_core.world.addresses.BorderCells;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * An in-memory square of solved tiles for <strong>preview</strong>, where nothing is saved.
 * Block entities come out filled from the derived {@link Addresses} once
 * {@link #address(long)} has been called.
 */
public final class PreviewTiles {

	/** How many filled zone rooms are kept. */
	private static final int FILLED_ROOMS = 64;

	/** A block entity at its world position. */
	public record PlacedBlockEntity(Vec3i at, CompoundTag data) {}

	private final CompiledKit kit;
	/**
	 * The solved tile ids, indexed by store cell coordinates that run from minCell rather than
	 * from zero.
	 */
	private final BorderStore tiles;
	/** The tile contents, built once for the kit and seed. */
	private final ChunkTiles.Contents contents;
	/**
	 * Cells the solver left with tile id -1, counted once when the preview is built.
	 */
	private final int contradictions;
	private final Vec3i origin;
	/**
	 * across is the square's width in cells, a whole number of regions; layers is the number of
	 * whole cells between origin.y and topY; size is the kit's cell size; minCell is the store
	 * index of preview cell 0.
	 */
	private final int across, layers, size, minCell;
	/** How far the cell grid is shifted east and south. */
	private final int east, south;
	/** The hinted place, or null when there was none. */
	private final Place place;

	/** A hinted place in the world. */
	public record Place(int x, int z) {}
	private final long seed;
	/** The biomes, when a place was hinted and the kit has any; otherwise null. */
	private final BiomeRegions regions;
	/**
	 * Stays null until address(long) runs, and until then block entities come out unfilled.
	 */
	private Addresses addresses;
	/** Contents of zone rooms, the least recently used dropped beyond {@link #FILLED_ROOMS}. */
	private final Map<Integer, BlockVolume> filled = new LinkedHashMap<>(FILLED_ROOMS, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Integer, BlockVolume> eldest) {
			return size() > FILLED_ROOMS;
		}
	};
	/** The active filters, or null when none apply. */
	private Filters filters;
	/** Blocks the filters changed, in total and per filter. */
	private long changed;
	/**
	 * Indexed like names, and null when no filters are set.
	 */
	private long[] changedBy;

	/** A preview with no shift. */
	public PreviewTiles(CompiledKit kit, int tiles, long seed, Vec3i origin, int topY, FillKits fills) {
		this(kit, tiles, seed, origin, topY, fills, 0);
	}

	/** A preview with the grid shifted east by the given amount. */
	public PreviewTiles(CompiledKit kit, int tiles, long seed, Vec3i origin, int topY, FillKits fills, int east) {
		this(kit, tiles, seed, origin, topY, fills, east, null);
	}
	/**
	 * A preview hinted to a place: with one, the grid is shifted so that the first cell starts
	 * at the place, and biomes are read.
	 */
	public PreviewTiles(CompiledKit kit, int tiles, long seed, Vec3i origin, int topY, FillKits fills,
			int east, Place place) {
		this.kit = kit;
		size = kit.cellSize();
		this.origin = origin;
		// Integer division drops a partial top layer; for example origin.y -64, topY 319 and size
		// 8 give (319 + 64 + 1) / 8 = 48 layers.
		layers = (topY - origin.y() + 1) / size;
		int perRegion = TileBlock.perRegion(size);
		// The width is rounded up to whole regions: size 4 gives 4 cells per region, so 10 tiles
		// need (10 + 3) / 4 = 3 regions, which is 12 cells.
		int wide = TileBlock.regions(size, tiles) * perRegion;
		across = wide;
		// This centres the square on cell 0 by whole regions: with 3 regions of 4 cells, minCell
		// is -(3 / 2) * 4 = -4, so the store holds cells -4 to 7.
		minCell = -(wide / perRegion / 2) * perRegion;
		this.tiles = BorderStore.inMemory(layers, perRegion);
		this.seed = seed;
		this.place = place;
		// With a place, the grid is shifted so that its first cell starts there.
		this.east = place == null ? east : place.x() - minCell * size;
		this.south = place == null ? 0 : place.z() - minCell * size;
		contents = fills.contents(kit, seed);
		// Biomes only apply when a place was hinted and the kit has any.
		this.regions = place != null && kit.kit().biomes().any()
				? new BiomeRegions(kit.kit().biomes(), seed) : null;
		// The square is solved here, once; wide / perRegion is its width in regions.
		contradictions = TileBlock.solve(kit, seed, origin.y(), topY, wide / perRegion, this.tiles,
				new TileRegions.Moved(this.east, south, place != null)).contradictions();
	}

	public CompiledKit kit() { return kit; }
	/** The layer the sea level falls in. */
	public int seaLayer() {
		return com.ixvitia.minecraft.kowloon_core.model.SeaLevel
				.layer(origin.y(), layers * size, size, kit.seaLevel());
	}
	/** The horizontal distance from the world origin to a cell's centre. */
	public double distance(int x, int z) {
		// The preview's own shift is applied; for cell 0 with minCell -4, size 4 and east 116, dx
		// is -16 + 116 + 2 = 102.
		double dx = (double) (minCell + x) * size + east + size / 2.0;
		double dz = (double) (minCell + z) * size + south + size / 2.0;
		return Math.hypot(dx, dz);
	}
	/** The hinted place, or null when there was none. */
	public Place place() { return place; }
	/** The seed the tiles were solved with. */
	public long seed() { return seed; }
	/** The biome name at a cell's centre, or null without biomes. */
	public String biome(int x, int y, int z) {
		if (regions == null) return null;
		// regions is only built when a place was hinted, so place is never null past the check
		// above; coordinates come from the place itself, not from origin.
		return regions.biome((int) Math.floor(place.x() + x * size + size / 2.0),
				(int) Math.floor(origin.y() + y * size + size / 2.0),
				(int) Math.floor(place.z() + z * size + size / 2.0)).name();
	}
	/** A preview position mapped to the hinted place, or returned as given without one. */
	private int thereX(int x) { return place == null ? x : x - origin.x() + place.x(); }
	private int thereZ(int z) { return place == null ? z : z - origin.z() + place.z(); }

	/**
	 * Derives the addresses for the whole square; block entities are filled from them
	 * afterwards.
	 */
	public Addresses address(long seed) {
		// The cells handed over span store indices minCell to minCell + across - 1, the same
		// indices blockEntities later uses to look the values up.
		addresses = Addresses.of(kit.kit(), new BorderCells(tiles, minCell, minCell + across - 1), seed, null);
		return addresses;
	}

	public int across() { return across; }
	public int layers() { return layers; }
	public int contradictions() { return contradictions; }

	/** The solved tile id at a cell, negative for an empty one. */
	public int tile(int x, int y, int z) { return tiles.tile(minCell + x, y, minCell + z); }

	/** The number of empty cells. */
	public int empty() {
		// Walks every cell of the square, across * layers * across of them.
		int count = 0;
		for (int x = 0; x < across; x++)
			for (int y = 0; y < layers; y++)
				for (int z = 0; z < across; z++)
					if (tile(x, y, z) < 0) count++;
		return count;
	}

	/**
	 * The block state at a world position, or null outside the square or in an empty cell;
	 * markers show as air.
	 */
	public String stateAt(int x, int y, int z) {
		// floorDiv keeps positions west of or below the origin negative, so they are rejected
		// below: with size 4, x one block before origin.x gives cell -1, where plain division
		// would give 0.
		int cx = Math.floorDiv(x - origin.x(), size);
		int cy = Math.floorDiv(y - origin.y(), size);
		int cz = Math.floorDiv(z - origin.z(), size);
		if (cx < 0 || cx >= across || cy < 0 || cy >= layers || cz < 0 || cz >= across) return null;
		int tile = tile(cx, cy, cz);
		if (tile < 0) return null;
		// The offsets passed are the position within the cell, each from 0 to size - 1.
		String state = contentOf(tile, cx, cy, cz).get(
				x - origin.x() - cx * size, y - origin.y() - cy * size, z - origin.z() - cz * size);
		return ChunkTiles.isMarker(state) ? "minecraft:air" : state;
	}

	/** Each spawn tile's arrival spot, by cell, computed once. */
	private final Map<Integer, Optional<Vec3i>> spots = new HashMap<>();

	/** Sets the filters to show the preview through; returns this. */
	public PreviewTiles withFilters(Filters filters) {
		// Filters with nothing active count as no filters, so shownAt falls back to stateAt.
		this.filters = filters != null && filters.any() ? filters : null;
		names = filters == null ? List.of() : filters.names();
		// A fresh array, so per-filter counts start again from zero each time filters are set.
		changedBy = filters == null ? null : new long[names.size()];
		return this;
	}
	/** How many shown blocks differed from the built ones. */
	public long changed() { return changed; }
	/** The changes counted per filter name. */
	public Map<String, Long> changedBy() {
		Map<String, Long> by = new LinkedHashMap<>();
		// Entries keep the order of the filter names; with no filters, names is empty and the null
		// array is never read.
		for (int f = 0; f < names.size(); f++) by.put(names.get(f), changedBy[f]);
		return by;
	}
	private List<String> names = List.of();

	/**
	 * The block state shown at a world position: filtered and, where the filters grow,
	 * grown from the filtered neighbours. Counts the blocks that differ from the built ones.
	 */
	public String shownAt(int x, int y, int z) {
		// Without filters nothing is counted, neither in changed nor per filter.
		if (filters == null) return stateAt(x, y, z);
		// changedBy is passed so that this block's own filtering adds to the per-filter counts.
		First first = first(x, y, z, changedBy);
		if (first == null) return null;
		String shown = first.left();
		// Neighbours are read from this preview, shifted back from the place.
		if (!first.kept() && filters.grows()) {
			// grow works in the place's coordinates, and dx and dz shift each neighbour it asks
			// for back into this preview before reading it.
			int dx = thereX(x) - x, dz = thereZ(z) - z;
			shown = filters.grow(shown, thereX(x), y, thereZ(z), (gx, gy, gz) -> {
				// Neighbours are read with null counts so they don't add to the per-filter totals;
				// one outside the square or in an empty cell the filters skip reads as air.
				First beside = first(gx - dx, gy, gz - dz, null);
				return beside == null ? "minecraft:air" : beside.left();
			}, null, changedBy);
		}
		// Every call that shows a different state adds one, so reading the same position twice
		// counts it twice.
		if (!shown.equals(first.built())) changed++;
		return shown;
	}

	/** A built state, what the filters left of it, and whether it was kept unfiltered. */
	private record First(String built, String left, boolean kept) {}

	/**
	 * Null outside the square, or in an empty cell where the filters don't work on air at
	 * that height. Block entities and the blocks around a spawn spot are kept unfiltered.
	 */
	private First first(int x, int y, int z, long[] counts) {
		// The same mapping from world position to cell as in stateAt.
		int cx = Math.floorDiv(x - origin.x(), size);
		int cy = Math.floorDiv(y - origin.y(), size);
		int cz = Math.floorDiv(z - origin.z(), size);
		if (cx < 0 || cx >= across || cy < 0 || cy >= layers || cz < 0 || cz >= across) return null;
		int tile = tile(cx, cy, cz);
		int originX = origin.x() + cx * size;
		int originY = origin.y() + cy * size;
		int originZ = origin.z() + cz * size;
		String built;
		if (tile < 0) {
			// An empty cell is air, if the filters work on air at this height.
			if (!filters.onAir(y)) return null;
			built = "minecraft:air";
		} else {
			BlockVolume content = contentOf(tile, cx, cy, cz);
			String state = content.get(x - originX, y - originY, z - originZ);
			built = ChunkTiles.isMarker(state) ? "minecraft:air" : state;
			// Checking for an empty map first avoids building a position key for the many tiles
			// with no block entities.
			if (!content.blockEntities().isEmpty()
					&& content.blockEntities().containsKey(
							new Vec3i(x - originX, y - originY, z - originZ)))
				// Block entity positions are kept as built.
				return new First(built, built, true);
			// Where arrival puts this tile's spawn, computed once per cell.
			if (kit.tile(tile).spawn()) {
				// The key packs the cell as (cy * across + cz) * across + cx, unique within the
				// square: with across 12, the cell (1, 2, 3) gives (2 * 12 + 3) * 12 + 1 = 325.
				Vec3i spot = spots.computeIfAbsent((cy * across + cz) * across + cx, key ->
						Optional.ofNullable(FilteredSink.arrival(kit, tile, content, originX, originY, originZ)))
						.orElse(null);
				// The spot and one block above and below it are kept as built.
				if (spot != null && x == spot.x() && z == spot.z()
						&& y >= spot.y() - 1 && y <= spot.y() + 1)
					return new First(built, built, true);
			}
		}
		// Filters see the position at the hinted place, with y unchanged, and add their changes to
		// counts when it is not null.
		return new First(built, filters.apply(built, thereX(x), y, thereZ(z), null, counts), false);
	}

	/**
	 * Every block entity in the square at its world position, filled from the addresses once
	 * they are derived.
	 */
	public List<PlacedBlockEntity> blockEntities() {
		List<PlacedBlockEntity> out = new ArrayList<>();
		for (int cx = 0; cx < across; cx++)
			for (int cy = 0; cy < layers; cy++)
				for (int cz = 0; cz < across; cz++) {
					int tile = tile(cx, cy, cz);
					// Empty cells have no content and are skipped.
					if (tile < 0) continue;
					Vec3i cell = new Vec3i(origin.x() + cx * size, origin.y() + cy * size, origin.z() + cz * size);
					BlockVolume content = contentOf(tile, cx, cy, cz);
					// Addresses are looked up by the cell's index in the store.
					Vec3i address = new Vec3i(minCell + cx, cy, minCell + cz);
					content.blockEntities().forEach((p, data) -> {
						// Block entities at marker positions are left out, since markers show as
						// air.
						if (ChunkTiles.isMarker(content.get(p))) return;
						CompoundTag filled = addresses == null ? data.copy()
								: AddressText.filled(data, addresses.values(address)).copy();
						out.add(new PlacedBlockEntity(
								new Vec3i(cell.x() + p.x(), cell.y() + p.y(), cell.z() + p.z()), filled));
					});
				}
		return out;
	}

	/** A tile's content at a cell; zone rooms are cached in {@link #filled}. */
	private BlockVolume contentOf(int tile, int cx, int cy, int cz) {
		int originX = origin.x() + cx * size;
		int originY = origin.y() + cy * size;
		int originZ = origin.z() + cz * size;
		// Only zone tiles are cached, one entry per cell under the packed index used by spots;
		// other tiles' contents are asked for again on each call.
		if (kit.zone(tile) == null) return contents.of(tile, originX, originY, originZ);
		return filled.computeIfAbsent((cy * across + cz) * across + cx,
				cell -> contents.of(tile, originX, originY, originZ));
	}
}
