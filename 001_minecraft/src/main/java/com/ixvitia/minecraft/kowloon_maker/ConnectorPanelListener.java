/*
 * Handles right-clicks on connector stations and on template face patches, opening a name-and-mark
 * dialog through Host.show. A station click compares the painted patch with the stored connector.
 * The Offer carries replacement lines only when neither ConnectorEdit nor the mark move refuses.
 * Its replace callback writes marks and names, then lets Host.apply change the templates. Its save
 * callback stores a name and mark form, or reopens the same dialog with the refusals and the
 * player's entries.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.Connector;
import com.ixvitia.minecraft.kowloon_core.model.ConnectorNames;
import com.ixvitia.minecraft.kowloon_core.model.Direction;
import com.ixvitia.minecraft.kowloon_core.model.StateRotator;
import com.ixvitia.minecraft.kowloon_core.model.Template;
import com.ixvitia.minecraft.kowloon_core.model.Tile;
import com.ixvitia.minecraft.kowloon_core.model.TileGeometry;
import com.ixvitia.minecraft.kowloon_core.model.Vec3i;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

final class ConnectorPanelListener implements Listener {
	/**
	 * The default rotator returns each state unchanged.
	 */
	interface Host {
		boolean busy(World world);
		Optional<Integer> fillCellSize(String fill);
		void show(Player player, Offer offer);
		void apply(ConnectorReplacement.Plan plan, World world, TemplateGrid grid);

		default StateRotator rotator() {
			return (state, turns) -> state;
		}
	}

	/**
	 * replacement is empty when no replacement is offered; errors holds refusals from a failed
	 * save.
	 */
	record Offer(List<String> replacement, String note, String name, ConnectorMarkEdit.Form form,
			List<String> errors,
			Runnable replace, BiConsumer<String, ConnectorMarkEdit.Form> save) {}

	private final Function<World, Optional<MakerWorld>> worlds;
	private final Host host;

	ConnectorPanelListener(Function<World, Optional<MakerWorld>> worlds, Host host) {
		this.worlds = worlds;
		this.host = host;
	}

	@EventHandler
	public void onInteract(PlayerInteractEvent event) {
		Block block = event.getClickedBlock();
		if (event.getAction() != Action.RIGHT_CLICK_BLOCK || block == null) {
			return;
		}
		Optional<List<String>> station = ConnectorPanel.connector(block);
		// A bare-handed click anywhere on a station counts as a click on its sign.
		if (station.isEmpty()) {
			Optional<Block> left = ConnectorPanel.stationOf(block);
			if (left.isEmpty() || !event.getPlayer().getInventory()
					.getItemInMainHand().getType().isAir()) {
				return;
			}
			block = left.get();
			station = ConnectorPanel.connector(block);
		}
		// Deny the click for both hands so it neither uses the block nor the item.
		Player player = event.getPlayer();
		event.setUseInteractedBlock(Event.Result.DENY);
		event.setUseItemInHand(Event.Result.DENY);
		// Both hands' events are denied above, but only the main-hand one continues, so the dialog
		// opens once.
		if (event.getHand() != EquipmentSlot.HAND) {
			return;
		}
		if (!player.hasPermission("kowloon.maker")) {
			error(player, "You don't have permission to change connectors.");
			return;
		}
		World world = block.getWorld();
		Optional<MakerWorld> maker = worlds.apply(world);
		// Outside a maker world the click stays denied and nothing opens.
		if (maker.isEmpty()) {
			return;
		}
		if (host.busy(world)) {
			error(player, "A preview, load, update or move is still being built in this world; "
					+ "wait for it to finish.");
			return;
		}
		TemplateGrid grid = maker.get().templates();
		List<String> painted;
		// A runtime failure while reading the patch becomes a message instead of leaving the
		// handler.
		try {
			painted = ConnectorPanel.patch(world, block);
		} catch (RuntimeException e) {
			error(player, "Couldn't read this station's patch.");
			return;
		}
		// The message names glass when the station equals Connector.GLASS, bedrock otherwise.
		if (!ConnectorMarkEdit.markable(station.get())) {
			error(player, (station.get().equals(Connector.GLASS.blocks())
					? "Glass matches anything" : "Bedrock marks a world's floor and ceiling")
					+ ", so it can't be replaced, renamed or marked. "
					+ "Repaint a template's patch by hand.");
			return;
		}
		open(player, world, grid, block, station.get(), painted, null, null, List.of());
	}

	/**
	 * Builds the offer from the replacement decision, given the current plan and the connectors in
	 * use. A mark-move refusal is checked only if the decision had none. Any refusal empties the
	 * replacement and becomes the note, and an older-mark note follows it. Non-null typed and
	 * entered keep what the player entered before a failed save.
	 */
	private void open(Player player, World world, TemplateGrid grid, Block sign,
			List<String> station, List<String> painted, String typed,
			ConnectorMarkEdit.Form entered, List<String> errors) {
		MakerMarks marks = MakerMarks.read(world);
		ConnectorNames names = MakerNames.read(world);
		var decision = ConnectorEdit.decide(station, painted,
				plan(world, grid, station, painted), inUse(world, grid, host.rotator()));
		String note = decision.refusal();
		if (note == null) {
			note = ConnectorMarkEdit.moved(marks, patch(station), patch(painted)).refusal();
		}
		List<String> replacement = note == null ? decision.lines() : List.of();
		if (!replacement.isEmpty()) {
			// The name move lines go in before the last line.
			replacement = new ArrayList<>(replacement);
			replacement.addAll(replacement.size() - 1,
					ConnectorNameEdit.moved(names, patch(station), patch(painted)).lines());
		}
		ConnectorMarkEdit.Patch patch = ConnectorMarkEdit.Patch.of(station, host.rotator());
		String older = ConnectorMarkEdit.olderNote(marks, patch);
		if (older != null) {
			note = note == null ? older : note + " " + older;
		}
		ConnectorMarkEdit.Form form = entered != null
				? entered : ConnectorMarkEdit.form(marks, patch);
		// The callbacks capture sign, station and painted as they are now; replace recomputes its
		// plan when run.
		host.show(player, new Offer(replacement, note,
				typed != null ? typed : ConnectorNameEdit.name(names, station), form, errors,
				() -> replace(player, world, grid, station, painted),
				(name, chosen) -> save(player, world, grid, sign, station, painted,
						name, chosen)));
	}

	/**
	 * Opens the name and mark dialog for a clicked face-patch block of a template.
	 * Returns whether the block was an editable patch block.
	 */
	boolean openPatch(Player player, World world, TemplateGrid grid,
			TemplateGrid.Found found, Block block) {
		Template template = found.read(world);
		Vec3i origin = found.origin();
		// Find the face whose patch holds the clicked block.
		Direction on = null;
		// Every face is checked; if several patches held the block, the last face in
		// Direction.values() wins.
		for (Direction face : Direction.values()) {
			for (Vec3i at : Tile.facePatchBlocks(template.side(), face)) {
				if (origin.x() + at.x() == block.getX()
						&& origin.y() + at.y() == block.getY()
						&& origin.z() + at.z() == block.getZ()) {
					on = face;
				}
			}
		}
		if (on == null) {
			return false;
		}
		Connector held = Tile.extract(template).connector(on);
		if (!ConnectorMarkEdit.markable(held.blocks())
				|| held.blocks().stream().anyMatch(TileGeometry::isAir)) {
			return false;
		}
		// Returns true after the message, as the block was an editable patch block.
		if (host.busy(world)) {
			error(player, "A preview, load, update or move is still being built in this world; "
					+ "wait for it to finish.");
			return true;
		}
		// Edit the connector in its north-facing form.
		openPatch(player, world, grid, Patches.northForm(held, on, host.rotator()).blocks(),
				null, null, List.of());
		return true;
	}

	/**
	 * For a template's patch: no replacement is offered, replace does nothing, and save has no
	 * sign to recheck.
	 */
	private void openPatch(Player player, World world, TemplateGrid grid,
			List<String> station, String typed, ConnectorMarkEdit.Form entered,
			List<String> errors) {
		// The note tells how often this connector is used, then how to replace it.
		MakerMarks marks = MakerMarks.read(world);
		ConnectorMarkEdit.Patch patch = ConnectorMarkEdit.Patch.of(station, host.rotator());
		List<Template> workbench = TemplateScanner.workbench(world, grid).stream()
				.map(f -> f.read(world)).toList();
		String use = "";
		for (ConnectorStats.Use u : ConnectorStats.count(
				TemplateScanner.templates(world, grid), workbench, host.rotator())) {
			if (u.connector().blocks().equals(station)) {
				use = "This connector is on "
						+ ConnectorPanel.counts(u).get(1) + " of "
						+ ConnectorPanel.counts(u).get(2) + " in the tile set"
						+ (u.workbench().faces() > 0 ? ", and " + u.workbench().faces()
								+ " more in the workbench. " : ". ");
			}
		}
		String note = use + "To replace it everywhere, "
				+ "repaint its station on the connector panel.";
		String older = ConnectorMarkEdit.olderNote(marks, patch);
		if (older != null) {
			note = note + " " + older;
		}
		ConnectorMarkEdit.Form form = entered != null
				? entered : ConnectorMarkEdit.form(marks, patch);
		host.show(player, new Offer(List.of(), note,
				typed != null ? typed : ConnectorNameEdit.name(MakerNames.read(world), station),
				form, errors, () -> {},
				(name, chosen) -> save(player, world, grid, null, station, null, name, chosen)));
	}

	/**
	 * Busy state and plan are checked again, since the world may have changed after the dialog
	 * opened; zero faces means no template has the connector. A mark-move refusal stops before any
	 * write. Marks and names are written before Host.apply.
	 */
	private void replace(Player player, World world, TemplateGrid grid,
			List<String> station, List<String> painted) {
		if (host.busy(world)) {
			error(player, "A preview, load, update or move is still being built in this world; "
					+ "try again when it's finished.");
			return;
		}
		ConnectorReplacement.Plan now = plan(world, grid, station, painted);
		if (now.faces() == 0) {
			error(player, "No template has this connector any more. "
					+ "Run /km update to refresh the panel.");
			return;
		}
		var moved = ConnectorMarkEdit.moved(MakerMarks.read(world),
				patch(station), patch(painted));
		if (moved.refusal() != null) {
			error(player, moved.refusal());
			return;
		}
		moved.marks().write(world);
		MakerNames.write(world, ConnectorNameEdit.moved(MakerNames.read(world),
				patch(station), patch(painted)).names());
		host.apply(now, world, grid);
		player.sendMessage(Component.text("Replaced on " + now.faces() + " sides across "
				+ now.templates() + " templates. Run /km save to keep it.", NamedTextColor.GREEN));
	}

	private void save(Player player, World world, TemplateGrid grid, Block sign,
			List<String> station, List<String> painted, String typed,
			ConnectorMarkEdit.Form chosen) {
		// A sign whose data no longer equals station means the panel changed after the dialog
		// opened.
		if (sign != null && !ConnectorPanel.connector(sign).map(station::equals).orElse(false)) {
			error(player, "The panel changed while the dialog was open. "
					+ "Right-click the station's sign again.");
			return;
		}
		ConnectorMarkEdit.Patch patch = ConnectorMarkEdit.Patch.of(station, host.rotator());
		var named = ConnectorNameEdit.set(MakerNames.read(world), patch, typed);
		var marked = ConnectorMarkEdit.set(MakerMarks.read(world), patch, chosen);
		// Both refusals are gathered so the player sees every problem at once.
		List<String> errors = new ArrayList<>();
		if (named.refusal() != null) {
			errors.add(named.refusal());
		}
		if (marked.refusal() != null) {
			errors.add(marked.refusal());
		}
		if (!errors.isEmpty()) {
			// Stay in the dialog; nothing was stored.
			if (sign != null) {
				// A null name becomes "" so the reopened dialog shows the blank entry rather than
				// the stored name.
				open(player, world, grid, sign, station, painted, typed == null ? "" : typed,
						chosen, errors);
			} else {
				openPatch(player, world, grid, station, typed == null ? "" : typed, chosen, errors);
			}
			return;
		}
		// Written only when neither edit was refused; showMarks then redraws the panel with the
		// new marks.
		MakerNames.write(world, named.names());
		marked.marks().write(world);
		ConnectorPanel.showMarks(world, marked.marks(), host.rotator());
		player.sendMessage(Component.text(
				(named.message() == null ? "" : named.message() + " ") + marked.message()
						+ " Run /km save to keep it.", NamedTextColor.GREEN));
	}

	private ConnectorReplacement.Plan plan(World world, TemplateGrid grid, List<String> from,
			List<String> to) {
		return ConnectorReplacement.plan(placed(world, grid), new Connector(from),
				new Connector(to), host::fillCellSize, host.rotator());
	}

	/**
	 * Tile-set templates first, then workbench ones, each paired with its origin.
	 */
	private static List<ConnectorReplacement.Placed> placed(World world, TemplateGrid grid) {
		List<ConnectorReplacement.Placed> out = new ArrayList<>();
		for (TemplateGrid.Found found : TemplateScanner.found(world, grid)) {
			out.add(new ConnectorReplacement.Placed(found.origin(), found.read(world)));
		}
		for (TemplateGrid.Found found : TemplateScanner.workbench(world, grid)) {
			out.add(new ConnectorReplacement.Placed(found.origin(), found.read(world)));
		}
		return out;
	}

	private static Set<List<String>> inUse(World world, TemplateGrid grid,
			StateRotator rotator) {
		// Every connector on a placed template, in its north-facing form.
		Set<List<String>> used = new HashSet<>();
		// Covers all six faces of every tile-set and workbench template.
		for (ConnectorReplacement.Placed placed : placed(world, grid)) {
			Tile tile = Tile.extract(placed.template());
			for (Direction face : Direction.values()) {
				used.add(Patches.northForm(tile.connector(face), face, rotator).blocks());
			}
		}
		return used;
	}

	/**
	 * A patch with any air block uses Patch.plain; any other goes through Patch.of with the host's
	 * rotator.
	 */
	private ConnectorMarkEdit.Patch patch(List<String> blocks) {
		return blocks.stream().anyMatch(TileGeometry::isAir)
						? ConnectorMarkEdit.Patch.plain(blocks)
						: ConnectorMarkEdit.Patch.of(blocks, host.rotator());
	}

	private static void error(Player player, String message) {
		player.sendMessage(Component.text(message, NamedTextColor.RED));
	}
}
