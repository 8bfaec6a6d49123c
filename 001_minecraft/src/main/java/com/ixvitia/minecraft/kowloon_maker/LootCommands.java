/*
 * Lets a user mark containers inside a template's core with a loot mark, clear those marks, and
 * report them, through both the /km loot chat command (run) and the maker_loot tool (tool). Both
 * paths turn a world block into a core position 2 blocks in from the template origin and check it
 * against the cell size. Both then go through mark(), which reads the old mark, writes the new one
 * and updates the block. containers() scans the whole core cube to list what is there. A result
 * string starting with '!' is a refusal: run passes it on as it is, and the tool turns it into
 * ToolKit.refused.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.LootMark;
import com.ixvitia.minecraft.kowloon_core.model.Template;
import com.ixvitia.minecraft.kowloon_core.model.Vec3i;
import com.ixvitia.minecraft.kowloon_core.paper.PaperBlockEntities;
import com.ixvitia.minecraft.kowloon_core.tools.ToolKit;

import io.papermc.paper.block.TileStateInventoryHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.TileState;
import org.bukkit.inventory.ItemStack;

/**
 * {@code /km loot} and the {@code maker_loot} tool: marks a template's containers with the name of
 * the loot they hold wherever their tile is built, in place of the items built in them, clears
 * such marks and lists them.
 */
final class LootCommands {

	private LootCommands() {}

	/**
	 * Returned with a leading '!' when more than two arguments are given.
	 */
	static final String USAGE =
		"Usage: /km loot [<name> [table] | none]. Look at a container in a template. With a name it's marked, with 'none' its mark is cleared, "
			+ "and with nothing its mark is said, or with no container looked at, the template's marked containers are listed.";

	/** A container inside a template's core, its mark (empty for none) and how many slots hold something. */
	record Marked(Vec3i at, String kind, Optional<LootMark> mark, int items) {}

	/**
	 * Where a mark's loot comes from when PhatLoots has none of its name: the vanilla loot table its
	 * key names, which a datapack supplies when the mark names no table itself.
	 */
	static String fallsBack(LootMark mark) {
		// The datapack clause is added only when the mark carries no table of its own. A mark
		// given a table gets just "the vanilla loot table " and its key.
		return "the vanilla loot table " + mark.tableKey() + (mark.table() == null ? ", which a datapack supplies" : "");
	}

	private static String kind(Block block) {
		// Uses the material key without its namespace, with underscores turned to spaces. A
		// trapped chest reads as "trapped chest". listed() turns the spaces back into underscores.
		return block.getType().getKey().getKey().replace('_', ' ');
	}

	/** A block's position in a template's core, which starts 2 blocks in from the template's origin on each axis. */
	private static Vec3i inCore(TemplateGrid.Found template, Block block) {
		// Can give negative values or values of at least cellSize for blocks outside the core, so
		// callers check the result with inCore(Found, Vec3i). Example: origin (100, 64, 200) and
		// block (103, 70, 202) give (1, 4, 0).
		return new Vec3i(
			block.getX() - template.origin().x() - Template.BORDER,
			block.getY() - template.origin().y() - Template.BORDER,
			block.getZ() - template.origin().z() - Template.BORDER);
	}

	private static boolean inCore(TemplateGrid.Found template, Vec3i at) {
		int size = template.cellSize();
		// Each axis must lie in 0 to cellSize - 1. With a cell size of 16, (15, 0, 15) passes and
		// (16, 0, 0) fails.
		return at.x() >= 0 && at.y() >= 0 && at.z() >= 0 && at.x() < size && at.y() < size && at.z() < size;
	}

	private static String said(Vec3i at) {
		// Gives "x, y, z", the form every message here uses for a core position.
		return at.x() + ", " + at.y() + ", " + at.z();
	}

	/**
	 * Every container that can hold items inside the template's core, with its mark if it carries one
	 * and how many of its slots hold something.
	 * <p>
	 * <b>Thread:</b> main.
	 */
	static List<Marked> containers(World world, TemplateGrid.Found template) {
		// The loops nest y, then z, then x, so the list comes out layer by layer and row by row
		// within each layer.
		List<Marked> found = new ArrayList<>();
		int size = template.cellSize();
		Vec3i corner = template.origin().add(Template.BORDER, Template.BORDER, Template.BORDER);
		for (int y = 0; y < size; y++) {
			for (int z = 0; z < size; z++) {
				for (int x = 0; x < size; x++) {
					Block block = world.getBlockAt(corner.x() + x, corner.y() + y, corner.z() + z);
					// Air is skipped before taking a block state, so empty space costs no state
					// snapshot.
					if (block.getType().isAir()) {
						continue;
					}
					// Only blocks whose state holds an inventory are listed. Any other block, air
					// or not, is left out.
					if (!(block.getState() instanceof TileStateInventoryHolder holder)) {
						continue;
					}
					int items = 0;
					// Counts filled slots, not item amounts. A chest with a stack of 64 and a
					// single item counts 2. Null and air entries are empty slots.
					for (ItemStack item : holder.getSnapshotInventory().getContents()) {
						if (item != null && !item.getType().isAir()) {
							items++;
						}
					}
					// The position is relative to the core corner, the same frame inCore(Found,
					// Block) gives.
					found.add(new Marked(new Vec3i(x, y, z), kind(block), PaperBlockEntities.mark(holder), items));
				}
			}
		}
		return found;
	}

	/**
	 * Marks or clears the mark of the container at a template-core position.
	 * <p>
	 * <b>Thread:</b> main.
	 *
	 * @param mark the mark, or {@code null} to clear it
	 * @return what was done, or a line starting {@code '!'} saying why not
	 */
	static String set(World world, TemplateGrid.Found template, Vec3i at, LootMark mark) {
		// The bounds check comes first, so no block is read for a position outside the core. With
		// a cell size of 16 the message says the core runs "0 to 15".
		if (!inCore(template, at)) {
			return "!" + said(at) + " is outside the template's core, which runs 0 to "
				+ (template.cellSize() - 1) + " each way.";
		}
		// Adding 2 on each axis to the origin reverses inCore(Found, Block), giving the world
		// block at the core position.
		Vec3i corner = template.origin().add(Template.BORDER, Template.BORDER, Template.BORDER);
		return mark(world.getBlockAt(corner.x() + at.x(), corner.y() + at.y(), corner.z() + at.z()), at, mark);
	}

	private static String mark(Block block, Vec3i at, LootMark mark) {
		// The old mark is read before the new one is written, so the reply can name what was
		// cleared. update(true, false) forces the changed state back onto the block without
		// applying physics to its neighbours.
		if (block.getState() instanceof TileStateInventoryHolder holder) {
			Optional<LootMark> was = PaperBlockEntities.mark(holder);
			PaperBlockEntities.mark(holder, mark);
			holder.update(true, false);
			// A null mark clears. The state is written and updated even when there was no mark,
			// and only the reply tells the two cases apart.
			if (mark == null) {
				return was.isEmpty()
					? "The " + kind(block) + " at " + said(at) + " had no loot mark."
					: "Cleared the loot mark on the " + kind(block) + " at " + said(at) + ". It was " + was.get().name()
						+ ". It holds what's built in it wherever its tile is built.";
			}
			return "Marked the " + kind(block) + " at " + said(at) + " as " + mark.name()
				+ ". Where PhatLoots is installed and has a PhatLoot '" + mark.name() + "', a player who opens it gets that. "
				+ "Otherwise it falls back to " + fallsBack(mark) + ", and where there's no such table, to the items built in it. "
				+ "A save keeps the mark.";
		}
		// Any block without an inventory-holding state ends up here as a refusal, whether it is
		// marked or cleared.
		return "!The " + kind(block) + " at " + said(at)
			+ " holds no items, so it can't be marked. Mark a chest, a barrel or another container.";
	}

	/**
	 * Everything {@code /km loot} does.
	 * <p>
	 * <b>Thread:</b> main.
	 *
	 * @param looked the block looked at, or {@code null}
	 * @param stands where the player stands
	 */
	static List<String> run(World world, TemplateGrid grid, Block looked, Location stands, List<String> args) {
		// Too many arguments are refused before any template lookup.
		if (args.size() > 2) { return List.of("!" + USAGE); }
		// The template is looked for only around the block looked at. Where the player stands is
		// consulted only for the listing below.
		Optional<TemplateGrid.Found> around = looked == null
			? Optional.empty()
			: grid.around(world, looked.getX(), looked.getY(), looked.getZ());
		boolean container = looked != null && looked.getState() instanceof TileStateInventoryHolder;

		if (args.isEmpty()) {
			// Reports one container only when it is a container, a template surrounds it and its
			// converted position lies inside that template's core. Anything else falls through to
			// listing the template the player stands in.
			if (container && around.isPresent() && inCore(around.get(), inCore(around.get(), looked))) {
				Vec3i at = inCore(around.get(), looked);
				Optional<LootMark> mark = PaperBlockEntities.mark((TileState) looked.getState());
				return List.of(mark.isEmpty()
					? "The " + kind(looked) + " at " + said(at) + " has no loot mark: it holds what's built in it. Mark it with /km loot <name> [table]."
					: "The " + kind(looked) + " at " + said(at) + " is marked " + mark.get().name()
						+ ", falling back to " + fallsBack(mark.get()) + ".");
			}
			// Uses the player's block position. A player who looks at nothing, or at a
			// non-container, still gets the listing of the template they stand in.
			Optional<TemplateGrid.Found> here = grid.around(world, stands.getBlockX(), stands.getBlockY(), stands.getBlockZ());
			if (here.isEmpty()) {
				return List.of("!Look at a container in a template, or stand in a template to list its marked containers.");
			}
			// Only marked containers are listed here. The tool lists unmarked ones too.
			List<Marked> marked = containers(world, here.get()).stream().filter(entry -> entry.mark().isPresent()).toList();
			if (marked.isEmpty()) {
				return List.of("No container in this template is marked. Look at one and run /km loot <name> [table].");
			}
			List<String> lines = new ArrayList<>(List.of(
				"Marked containers in this template (" + marked.size() + "), by where they are in its core:"));
			for (Marked each : marked) {
				lines.add("  " + each.kind() + " at " + said(each.at()) + ": " + each.mark().get().name()
					+ ", falling back to " + fallsBack(each.mark().get()));
			}
			return lines;
		}

		// Clears only when the single argument is "none", in any case. With a second argument,
		// "none" is taken as a loot name and validated like any other.
		boolean clear = args.size() == 1 && args.getFirst().equalsIgnoreCase("none");
		LootMark mark = null;
		if (!clear) {
			// The name is checked first, and the table only when the name passes and a table is
			// given. Only the first problem is reported.
			String problem = LootMark.nameProblem(args.getFirst());
			if (problem == null && args.size() == 2) { problem = LootMark.tableProblem(args.get(1)); }
			if (problem != null) { return List.of("!" + problem + " Nothing was marked."); }
			mark = new LootMark(args.getFirst(), args.size() == 2 ? args.get(1) : null);
		}
		// Arguments are validated before the looked block, so a bad name is reported even when
		// nothing is looked at.
		if (looked == null || looked.getType().isAir()) {
			return List.of("!Look at the container to mark: a chest, a barrel or another block that holds items.");
		}
		// The block must lie in the core of the template found around it. A block in a template's
		// border is refused like one outside any template.
		if (around.isEmpty() || !inCore(around.get(), inCore(around.get(), looked))) {
			return List.of("!The " + kind(looked) + " there isn't in a template's core, so no tile would carry its mark. Mark a container inside a template.");
		}
		// mark() itself refuses a block without an inventory, so no container check is needed
		// here.
		return List.of(mark(looked, inCore(around.get(), looked), mark));
	}

	/**
	 * Builds the structured form of one listed container. "loot" and "table" are null for an
	 * unmarked container.
	 */
	private static java.util.Map<String, Object> listed(Marked each) {
		return ToolKit.map(
			"at", BuildTools.xyz(each.at()),
			"block", each.kind().replace(' ', '_'),
			"items", each.items(),
			"loot", each.mark().map(LootMark::name).orElse(null),
			"table", each.mark().map(LootMark::tableKey).orElse(null));
	}

	/** One tool per call: list the containers, or give one a loot mark, or clear it. */
	static ToolKit.Tool tool(MakerTools.Host host, ToolKit.Argument tileset) {
		// Shared by the 'at' and 'clear' arguments, and copied as the start of 'set'.
		List<ToolKit.Argument> spot = List.of(
			ToolKit.integer("x", "East."),
			ToolKit.integer("y", "Up."),
			ToolKit.integer("z", "South."));
		List<ToolKit.Argument> marking = new ArrayList<>(spot);
		marking.add(ToolKit.string("name", "The loot's name: 1 to 64 lowercase letters, digits, '_' and '-'."));
		marking.add(ToolKit.optional(ToolKit.string("table", "A vanilla loot table's key to fall back on, such as minecraft:chests/simple_dungeon. "
			+ "With none, kowloon:<name>.")));
		return ToolKit.tool("maker_loot",
			"A template's containers and their loot marks, as /km loot gives them: each chest, barrel or other block that holds items, "
				+ "where it is in the template's core, how many of its slots hold something, and its mark. A mark says what kind of loot "
				+ "the container holds wherever its tile is built, in place of the items built in it. Where the PhatLoots plugin is installed "
				+ "and has a PhatLoot of the mark's name, a player who opens the container is given that. Otherwise the container is "
				+ "generated with a vanilla loot table: the one the mark names, or kowloon:<name>, which a "
				+ "datapack supplies. Where there's no such table either, it holds the items built in it, as a container with no mark always does. "
				+ "With 'set', a position and a name, it marks the container there, and with 'clear' and a position it takes the mark away. "
				+ "One of them a call. "
				+ "These tools can't see or change a PhatLoot or a datapack: a mark is only a name. A save keeps it.",
			List.of(tileset,
				ToolKit.optional(ToolKit.string("template", "The template's name.")),
				ToolKit.optional(new ToolKit.Argument("at",
					ToolKit.object("Where the template stands, as maker_templates gives it, for when two share a name.", spot), false)),
				ToolKit.optional(new ToolKit.Argument("set",
					ToolKit.object("A container to mark: where it is in the template's core, as maker_blocks_read counts, and its mark.", marking), false)),
				ToolKit.optional(new ToolKit.Argument("clear",
					ToolKit.object("A container whose mark to take away: where it is in the template's core.", spot), false))),
			given -> {
				// MakerTools.meant picks the world and template from the arguments. Any refusal it
				// gives is returned unchanged.
				MakerTools.Meant meant = MakerTools.meant(host, given);
				if (meant.refusal() != null) { return meant.refused(); }
				World world = meant.world();
				// The template is looked up again at the origin meant gives. If no template stands
				// there now, the call is refused instead of touching blocks.
				TemplateGrid.Found template = meant.authored().templates().atOrigin(world, meant.template().origin()).orElse(null);
				String name = meant.template().settings().name();
				if (template == null) {
					return ToolKit.refused("The template '" + name + "' isn't standing where it was listed. maker_templates gives where the templates are now.");
				}
				// 'set' and 'clear' count only when given as objects. Anything else is treated as
				// absent, and the call just lists.
				boolean set = given.get("set") instanceof Map;
				boolean clear = given.get("clear") instanceof Map;
				if (set && clear) { return ToolKit.refused("Give 'set' or 'clear' in a call, not both."); }
				String did = null;
				if (set || clear) {
					@SuppressWarnings("unchecked") Map<String, Object> change = (Map<String, Object>) given.get(set ? "set" : "clear");
					// Each coordinate must be a number. Fractions are cut by intValue, so 3.7
					// addresses 3.
					if (!(change.get("x") instanceof Number x)
						|| !(change.get("y") instanceof Number y)
						|| !(change.get("z") instanceof Number z)) {
						return ToolKit.refused("Say where the container is in the template's core, as its 'x', 'y' and 'z'.");
					}
					LootMark mark = null;
					if (set) {
						// Validates like run: the name first, then the table only when one is
						// given.
						String problem = LootMark.nameProblem(ToolKit.text(change, "name"));
						if (problem == null && change.get("table") != null) {
							problem = LootMark.tableProblem(String.valueOf(change.get("table")));
						}
						if (problem != null) { return ToolKit.refused(problem + " Nothing was marked."); }
						mark = new LootMark(ToolKit.text(change, "name"),
							change.get("table") == null ? null : String.valueOf(change.get("table")));
					}
					// set() returns a refusal with a leading '!', which is stripped before
					// refusing.
					did = set(world, template, new Vec3i(x.intValue(), y.intValue(), z.intValue()), mark);
					if (did.startsWith("!")) { return ToolKit.refused(did.substring(1)); }
				}
				// The containers are rescanned after any change, so the listing and counts include
				// the mark just set or cleared.
				List<Marked> containers = containers(world, template);
				long marked = containers.stream().filter(entry -> entry.mark().isPresent()).count();
				// Example: three containers with one marked give "'name' in 'world' has 3
				// containers, 1 marked, by where they are in its core:". With none, the line ends
				// "has 0 containers, 0 marked."
				StringBuilder text = new StringBuilder((did == null ? "" : did + "\n")
					+ "'" + name + "' in '" + world.getName() + "' has " + containers.size()
					+ (containers.size() == 1 ? " container, " : " containers, ") + marked + " marked"
					+ (containers.isEmpty() ? "." : ", by where they are in its core:"));
				for (Marked each : containers) {
					text.append("\n  ").append(each.kind()).append(" at ").append(said(each.at())).append(", ")
						.append(each.items()).append(each.items() == 1 ? " slot filled: " : " slots filled: ")
						.append(each.mark().isEmpty() ? "no mark, so it holds what's built in it" : each.mark().get().name()
							+ ", falling back to " + fallsBack(each.mark().get()));
				}
				// The count is narrowed from the stream's long to an int for the result map.
				return ToolKit.done(text.toString(), ToolKit.map("world", world.getName(), "template", name,
					"containers", containers.stream().map(LootCommands::listed).toList(), "marked", (int) marked));
			});
	}
}
