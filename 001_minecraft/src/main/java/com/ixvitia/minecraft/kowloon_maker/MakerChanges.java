/*
 * Holds listeners for changes to maker worlds, all as static state used from the main thread. told
 * builds a field map (tileset, world, kind, and optionally template and at) and hands it to every
 * listener. block and box record changed grid cells per world, and flush later turns them into one
 * BLOCKS change per template found in those cells. The lookup from a Paper world to its maker
 * world can be replaced, and clear restores it along with dropping all listeners and cells.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.Vec3i;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.World;

/**
 * Tells registered listeners about changes to maker worlds. Block changes are gathered per grid cell
 * and told once per template on {@link #flush}.
 * <p>
 * <b>Thread:</b> main. A listener that throws is ignored, so it never reaches the listeners beside it.
 */
final class MakerChanges {

	private MakerChanges() {}

	/** The kinds a change is told as. */
	static final String SETTINGS = "settings";
	static final String TEMPLATES = "templates";
	static final String BLOCKS = "blocks";
	static final String BIOMES = "biomes";
	static final String SEA_LEVEL = "sealevel";
	static final String SAVED = "saved";
	static final String BUILDING = "building";
	static final String CLOSED = "closed";

	/** Everything listening for changes. */
	private static final List<Consumer<Map<String, Object>>> LISTENERS = new CopyOnWriteArrayList<>();

	/** The cells whose blocks changed, per world, kept until the next {@link #flush}. */
	private static final Map<World, Set<MakerGrid.Cell>> DIRTY = new LinkedHashMap<>();

	/** How a Paper world is mapped to its maker world; replaceable for tests or simulations. */
	private static Function<World, Optional<MakerWorld>> worlds = MakerWorld::of;

	/**
	 * Replaces how a Paper world is mapped to its maker world.
	 * <p>
	 * <b>Thread:</b> main.
	 *
	 * @param known how to find a world's maker
	 */
	static void worlds(Function<World, Optional<MakerWorld>> known) {
		worlds = known;
	}

	/**
	 * Registers a listener until the returned handle is run.
	 * <p>
	 * <b>Thread:</b> main.
	 *
	 * @param heard told of each change, as an unmodifiable map of its fields
	 * @return the handle that withdraws this listener
	 */
	static Runnable listen(Consumer<Map<String, Object>> heard) {
		LISTENERS.add(heard);
		// The handle removes by equality. A consumer registered twice gets two entries, and each
		// handle removes one of them.
		return () -> LISTENERS.remove(heard);
	}

	/**
	 * Whether anything is listening.
	 *
	 * @return a listener is registered
	 */
	static boolean heard() {
		return !LISTENERS.isEmpty();
	}

	/**
	 * Tells a change of the given kind that names no template. Nothing is told when nothing is
	 * listening or the world is not a maker world.
	 * <p>
	 * <b>Thread:</b> main.
	 *
	 * @param world the world that changed
	 * @param kind  the kind of change, one of this class's constants
	 */
	static void told(World world, String kind) {
		told(world, kind, null, null);
	}

	/**
	 * Tells a change with the {@code tileset}, the {@code world} name and the {@code kind}, plus the
	 * {@code template} name and where it stands as {@code at} when given. Nothing is told when nothing
	 * is listening or the world is not a maker world.
	 * <p>
	 * <b>Thread:</b> main.
	 *
	 * @param world    the world that changed
	 * @param kind     the kind of change, one of this class's constants
	 * @param template the changed template's name, or {@code null}
	 * @param at       where it stands, or {@code null}
	 */
	static void told(World world, String kind, String template, Vec3i at) {
		// Returning before the world lookup keeps every change cheap while nothing listens.
		if (LISTENERS.isEmpty()) { return; }
		Optional<MakerWorld> authored = worlds.apply(world);
		if (authored.isEmpty()) { return; }
		Map<String, Object> change = new LinkedHashMap<>();
		change.put("tileset", authored.get().tileset());
		change.put("world", world.getName());
		change.put("kind", kind);
		if (template != null) { change.put("template", template); }
		// The position is sent as a nested map of plain x, y and z, not as a Vec3i.
		if (at != null) {
			Map<String, Object> position = new LinkedHashMap<>();
			position.put("x", at.x());
			position.put("y", at.y());
			position.put("z", at.z());
			change.put("at", position);
		}
		for (Consumer<Map<String, Object>> each : LISTENERS) {
			// Each listener gets its own unmodifiable view of the same map.
			try { each.accept(Collections.unmodifiableMap(change)); }
			catch (RuntimeException ignored) { } // one listener failing must not stop the others or the edit
		}
	}

	/**
	 * Marks the grid cell holding a changed block, to be told on the next {@link #flush}. Nothing is
	 * kept when nothing is listening, the world is not a maker world or the block is in no cell.
	 * <p>
	 * <b>Thread:</b> main.
	 */
	static void block(World world, int x, int y, int z) {
		// Cells are marked only while something listens. Cells already marked stay until flush
		// even if the last listener leaves.
		if (LISTENERS.isEmpty()) { return; }
		worlds.apply(world)
			.flatMap(authored -> authored.grid().cellAt(x, y, z))
			.ifPresent(cell -> DIRTY.computeIfAbsent(world, w -> new LinkedHashSet<>()).add(cell));
	}

	/**
	 * Tells a change to a box of blocks. A box within one cell is marked like a block; any other box
	 * is told at once as a {@link #TEMPLATES} change.
	 * <p>
	 * <b>Thread:</b> main.
	 *
	 * @param world  the world that changed
	 * @param first  the box's least corner
	 * @param second its other
	 */
	static void box(World world, Vec3i first, Vec3i second) {
		if (LISTENERS.isEmpty()) { return; }
		Optional<MakerWorld> authored = worlds.apply(world);
		if (authored.isEmpty()) { return; }
		Optional<MakerGrid.Cell> low = authored.get().grid().cellAt(first.x(), first.y(), first.z());
		Optional<MakerGrid.Cell> high = authored.get().grid().cellAt(second.x(), second.y(), second.z());
		// Only the two corners are looked up. The box counts as one cell's change when both
		// corners lie in the same cell. When the corners lie in different cells, or either lies in
		// no cell, one TEMPLATES change is told at once.
		if (low.isPresent() && low.equals(high)) {
			DIRTY.computeIfAbsent(world, w -> new LinkedHashSet<>()).add(low.get());
		} else {
			told(world, TEMPLATES);
		}
	}

	/**
	 * Tells a {@link #BLOCKS} change once for each template standing in a marked cell, and forgets the
	 * marked cells. A cell no template stands in tells nothing.
	 * <p>
	 * <b>Thread:</b> main.
	 */
	static void flush() {
		if (DIRTY.isEmpty()) { return; }
		// The marks are copied and cleared before anything is told. A listener that marks cells
		// during flush adds them for the next flush, not to the map being walked.
		Map<World, Set<MakerGrid.Cell>> marked = new LinkedHashMap<>(DIRTY);
		DIRTY.clear();
		marked.forEach((world, cells) -> {
			Optional<MakerWorld> authored = worlds.apply(world);
			if (authored.isEmpty()) { return; }
			TemplateGrid grid = authored.get().templates();
			List<Vec3i> told = new ArrayList<>();
			for (MakerGrid.Cell cell : cells) {
				Optional<TemplateGrid.Found> found = grid.at(world, cell);
				// Several marked cells can belong to one template. The list of told origins makes
				// a template spanning three changed cells produce a single BLOCKS change.
				if (found.isEmpty() || told.contains(found.get().origin())) { continue; }
				told.add(found.get().origin());
				// The template's name is read from its stored settings at its origin each time it
				// is told.
				told(world, BLOCKS, TemplateSettings.read(grid, world, found.get().origin()).name(), found.get().origin());
			}
		});
	}

	/**
	 * Forgets every listener and marked cell, and restores the default world lookup.
	 * <p>
	 * <b>Thread:</b> main.
	 */
	static void clear() {
		LISTENERS.clear();
		DIRTY.clear();
		worlds = MakerWorld::of;
	}
}
