/*
 * Assigns each tile id a number in order of first use and keeps that table, with an optional
 * fingerprint string and column index, in an NBT file inside a folder of the save. The constructor
 * reads the file when a folder is given. add, setLegacy and setColumn mark the state dirty, and
 * save writes it only then. Entry turns connector maps into complete read-only maps, and KitTiles
 * looks up indices by id over a kit or a bare id list. The public accessors are synchronized on
 * the instance, so numbers, entries and the dirty flag change together.
 */
package com.ixvitia.minecraft.kowloon_core.world;

import com.ixvitia.minecraft.kowloon_core.model.Connector;
import com.ixvitia.minecraft.kowloon_core.model.Direction;
import com.ixvitia.minecraft.kowloon_core.model.Kit;
import com.ixvitia.minecraft.kowloon_core.model.Tile;
import com.ixvitia.minecraft.kowloon_core.nbt.CompoundTag;
import com.ixvitia.minecraft.kowloon_core.nbt.NbtIO;
import com.ixvitia.minecraft.kowloon_core.nbt.Tag;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The tiles a world has used, each under a fixed number, kept in a file in the save together
 * with a fingerprint and a column.
 */
public final class WorldTiles {

	/** The folder the file goes in. */
	public static final String FOLDER = "kowloon-tiles";

	/** The file's name. */
	private static final String FILE = "tiles.nbt";

	/** The only format this version reads and writes. */
	private static final int FORMAT = 1;

	/** Where the file lives, null in memory. */
	private final Path folder;

	/** Where a file that cannot be read is reported. */
	private final Logger logger;

	/**
	 * One tile: its id, its connectors on all six sides, and the connectors of its built
	 * content on all six sides.
	 */
	public record Entry(String id, Map<Direction, Connector> faces, Map<Direction, Connector> built) {

		/**
		 * Both maps are replaced by complete read-only copies, so blocks() and save can call get
		 * on any direction without meeting null.
		 */
		public Entry {
			faces = whole(faces);
			built = whole(built);
		}

		/**
		 * Copies in Direction order and fails on the first side with no connector, so an
		 * incomplete map never makes an Entry.
		 */
		private static Map<Direction, Connector> whole(Map<Direction, Connector> faces) {
			var all = new EnumMap<Direction, Connector>(Direction.class);
			for (var face : Direction.values()) {
				var connector = faces.get(face);
				if (connector == null)
					throw new IllegalArgumentException("A tile has a connector on every side; none for " + face);
				all.put(face, connector);
			}
			return Collections.unmodifiableMap(all);
		}

		/** The entry for one tile of a kit. */
		public static Entry of(Kit kit, int tile) {
			var faces = new EnumMap<Direction, Connector>(Direction.class);
			var built = new EnumMap<Direction, Connector>(Direction.class);
			for (var face : Direction.values()) {
				faces.put(face, kit.tiles().get(tile).connector(face));
				built.put(face, kit.builtConnector(tile, face));
			}
			return new Entry(kit.ids().get(tile), faces, built);
		}

		/** Whether the other has the same id and the same connector blocks. */
		boolean sameAs(Entry other) {
			// Compares ids and the block lists side by side, not the Connector objects themselves.
			return id.equals(other.id) && blocks(faces).equals(blocks(other.faces))
					&& blocks(built).equals(blocks(other.built));
		}

		/**
		 * One block list per direction, in declaration order, so two such lists are equal only
		 * when every side matches.
		 */
		private static List<List<String>> blocks(Map<Direction, Connector> faces) {
			var out = new ArrayList<List<String>>(6);
			for (var face : Direction.values())
				out.add(faces.get(face).blocks());
			return out;
		}
	}

	/** A kit's tiles, by index and by id. */
	public interface KitTiles {

		/** How many tiles are known. */
		int size();

		/** The number of one by its id, or -1. */
		int indexOf(String id);

		/** The entry for one tile. */
		Entry entry(int tile);

		/** A kit known by its ids only, with no entries. */
		static KitTiles reading(List<String> ids) {
			// If an id appears twice, the later index overwrites the earlier, so indexOf returns
			// the last position.
			var byId = new HashMap<String, Integer>();
			for (int tile = 0; tile < ids.size(); tile++)
				byId.put(ids.get(tile), tile);
			return new KitTiles() {
				@Override
				public int size() { return ids.size(); }

				@Override
				public int indexOf(String id) { return byId.getOrDefault(id, -1); }

				@Override
				public Entry entry(int tile) {
					// Any caller that needs entries must use of(kit) instead.
					throw new UnsupportedOperationException("This kit is known by its ids only");
				}
			};
		}

		/** A kit known with its entries. */
		static KitTiles of(Kit kit) {
			var byId = new HashMap<String, Integer>();
			for (int tile = 0; tile < kit.size(); tile++)
				byId.put(kit.ids().get(tile), tile);
			return new KitTiles() {
				@Override
				public int size() { return kit.size(); }

				@Override
				public int indexOf(String id) { return byId.getOrDefault(id, -1); }

				@Override
				public Entry entry(int tile) { return Entry.of(kit, tile); }
			};
		}
	}

	/**
	 * A tile's number is its index in entries; numbers maps its id back to that index, and add and
	 * read keep the two in step.
	 */
	private final List<Entry> entries = new ArrayList<>();
	private final Map<String, Integer> numbers = new HashMap<>();
	/**
	 * Set by add, setLegacy and setColumn; cleared only after save has moved the new file into
	 * place.
	 */
	private boolean dirty;

	/** A fingerprint kept with the world, or null. */
	private String legacy;

	/** The column kept with the world, or -1 while none is. */
	private int column = -1;

	/**
	 * With a null folder nothing is read and save does nothing. A file that can't be read does not
	 * throw here; read logs it, which is why inMemory can pass a null logger.
	 */
	public WorldTiles(Path folder, Logger logger) {
		this.folder = folder;
		this.logger = logger;
		if (folder != null)
			read();
	}

	/** An empty one, that saves nowhere. */
	public static WorldTiles inMemory() {
		return new WorldTiles(null, null);
	}

	public synchronized int size() {
		return entries.size();
	}

	/** The number of a tile by its id, or -1. */
	public synchronized int number(String id) {
		Integer number = numbers.get(id);
		return number == null ? -1 : number;
	}

	/**
	 * An unknown number throws IndexOutOfBoundsException rather than returning null.
	 */
	public synchronized Entry entry(int number) {
		return entries.get(number);
	}

	/** Take a tile, returning its number. A tile already known keeps its number. */
	public synchronized int add(Entry entry) {
		// Only the id is checked, so a repeated id returns its old number without comparing
		// connectors and without marking dirty. Example: add A gives 0, add B gives 1, add A again
		// gives 0.
		Integer known = numbers.get(entry.id());
		if (known != null)
			return known;
		entries.add(entry);
		numbers.put(entry.id(), entries.size() - 1);
		dirty = true;
		return entries.size() - 1;
	}

	/** Whether there is anything to {@link #save()}. */
	public synchronized boolean unsaved() {
		return dirty;
	}

	/** The fingerprint kept with this world, or null. */
	public synchronized String legacy() {
		return legacy;
	}

	/** Set the fingerprint kept with this world. */
	public synchronized void setLegacy(String fingerprint) {
		// Marks dirty even when the value is unchanged. A null fingerprint leaves the legacy key
		// out of the file.
		legacy = fingerprint;
		dirty = true;
	}

	/** The column kept with this world, or -1 (none is). */
	public synchronized int column() {
		return column;
	}

	/** Set the column kept with this world. */
	public synchronized void setColumn(int column) {
		// -1 means none, so negatives are refused; once a column is set it can't go back to none.
		if (column < 0)
			throw new IllegalArgumentException("A column is 0 or more, not " + column);
		// Setting the same column leaves dirty as it was, so nothing new is written.
		if (this.column == column)
			return;
		this.column = column;
		dirty = true;
	}

	/** Save to disk, if anything has changed. {@link IOException} should be handled! */
	public synchronized void save() throws IOException {
		// In memory, or with no change, nothing is written.
		if (folder == null || !dirty)
			return;

		var tiles = new ArrayList<Tag>(entries.size());
		for (var entry : entries) {
			var tile = new CompoundTag()
					.putString("id", entry.id())
					.put("faces", faces(entry.faces()));
			// The built connectors are kept only where they differ from the faces.
			if (!Entry.blocks(entry.built()).equals(Entry.blocks(entry.faces())))
				tile.put("built", faces(entry.built()));
			tiles.add(tile);
		}

		var root = new CompoundTag()
				.putInt("format", FORMAT)
				.put("tiles", Tag.ListTag.of((byte) 10, tiles));
		if (legacy != null)
			root.putString("legacy", legacy);
		// The column key is only written once a column has been set.
		if (column >= 0)
			root.putInt("column", column);

		Files.createDirectories(folder);
		// Written beside, forced down, and only then moved over the old one, so a crash
		// mid-write leaves the old file whole.
		var file = folder.resolve(FILE);
		// A fixed temporary name; a leftover from an earlier run is truncated by the open below.
		var temp = folder.resolve(FILE + ".tmp");
		try (var channel = FileChannel.open(temp,
				StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
			channel.write(ByteBuffer.wrap(NbtIO.write("", root, true)));
			channel.force(true);
		}
		// If the move fails, the IOException reaches the caller and dirty stays true, so a later
		// save tries again.
		Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		dirty = false;
	}

	/**
	 * One string list (NBT type 8) per direction, keyed by the direction's lowercase name.
	 */
	private static CompoundTag faces(Map<Direction, Connector> faces) {
		var out = new CompoundTag();
		for (var face : Direction.values()) {
			var blocks = new ArrayList<Tag>(4);
			for (var block : faces.get(face).blocks())
				blocks.add(new Tag.StringTag(block));
			out.put(face.name().toLowerCase(java.util.Locale.ROOT),
					Tag.ListTag.of((byte) 8, blocks));
		}
		return out;
	}

	private static Map<Direction, Connector> faces(CompoundTag stored) {
		var faces = new EnumMap<Direction, Connector>(Direction.class);
		for (var face : Direction.values()) {
			var blocks = new ArrayList<String>(4);
			// A non-string element throws ClassCastException, which read catches with its
			// RuntimeException case.
			for (var block : stored.getList(face.name().toLowerCase(java.util.Locale.ROOT)))
				blocks.add(((Tag.StringTag) block).value());
			faces.put(face, new Connector(blocks));
		}
		return faces;
	}

	/**
	 * Read the file. One that cannot be read is moved aside under a free name and reported,
	 * and nothing of it is kept.
	 */
	private void read() {
		var file = folder.resolve(FILE);
		// No file is not an error: the table starts empty.
		if (!Files.isRegularFile(file))
			return; // no file yet

		try {
			var root = NbtIO.read(Files.readAllBytes(file)).tag();
			int format = root.getInt("format");
			// Any other format is treated like a damaged file and moved aside.
			if (format != FORMAT)
				throw new IOException("format " + format + " isn't one this version reads");

			var read = new ArrayList<Entry>();
			for (var tag : root.getList("tiles")) {
				var tile = (CompoundTag) tag;
				var faces = faces(tile.getCompound("faces"));
				// Without a built compound the faces map is reused, mirroring save, which leaves
				// out built when it equals the faces.
				read.add(new Entry(tile.getString("id"), faces,
						tile.findCompound("built").map(WorldTiles::faces).orElse(faces)));
			}

			for (var entry : read) {
				// putIfAbsent both records the id and spots a duplicate; throwing mid-loop sends
				// control to the catch, which clears what was added.
				if (numbers.putIfAbsent(entry.id(), entries.size()) != null)
					throw new IOException("tile " + entry.id() + " is listed twice");
				entries.add(entry);
			}

			legacy = root.findString("legacy").orElse(null);
			// Without a column key the column stays at none, -1.
			column = root.contains("column") ? root.getInt("column") : -1;
		} catch (IOException | RuntimeException e) {
			// Nothing from a file that couldn't be read whole is kept.
			entries.clear();
			numbers.clear();
			legacy = null;
			column = -1;

			// The damaged file is kept under a new name, so the next save can write a fresh file
			// without destroying it.
			var aside = aside(file);
			try {
				// Without REPLACE_EXISTING the move fails if the name is taken in the meantime,
				// and the second branch reports that.
				Files.move(file, aside, StandardCopyOption.ATOMIC_MOVE);
				logger.log(Level.SEVERE, "Kowloon couldn't read " + file + " and has moved it to " + aside.getFileName()
						+ ". This world's saved tiles can't be read without it.", e);
			} catch (IOException move) {
				// The move failure is attached to the read failure, so one log entry carries both.
				e.addSuppressed(move);
				logger.log(Level.SEVERE, "Kowloon couldn't read " + file
						+ ", nor move it aside. This world's saved tiles can't be read without it.", e);
			}
		}
	}

	/** A name beside the file, not yet taken, to move it to. */
	static Path aside(Path file) {
		// Tries suffixes 1, 2, 3 and so on: tiles.nbt.aside-1, then tiles.nbt.aside-2 if that
		// exists.
		for (int n = 1; ; n++) {
			var aside = file.resolveSibling(file.getFileName() + ".aside-" + n);
			if (!Files.exists(aside))
				return aside;
		}
	}
}
