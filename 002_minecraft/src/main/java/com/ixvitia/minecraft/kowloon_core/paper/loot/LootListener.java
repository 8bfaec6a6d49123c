/*
 * Intercepts right-clicks on containers so that a loot source can fill them in place of the game.
 * onInteract filters the click and opened decides. takeOver empties and marks the container before
 * the source is asked to loot, and if the source gives nothing or throws an IllegalStateException,
 * putBack restores what was taken. Loot tables are read and written through Tables. Failures are
 * logged once per loot name through a set kept across calls.
 */
package com.ixvitia.minecraft.kowloon_core.paper.loot;

import com.ixvitia.minecraft.kowloon_core.paper.PaperBlockEntities;

import io.papermc.paper.block.TileStateInventoryHolder;

import java.util.Optional;

import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Opens marked containers in built structures through a {@link LootSource}: when
 * the source has loot for the container's mark, the container's own loot table and
 * items are taken out and the source gives the loot instead. Otherwise the
 * container opens as the game opens it.
 */
public final class LootListener implements Listener {
    /** Stored under {@link PaperBlockEntities#LOOT_GIVEN_BY} on a taken-over container. */
    static final String PHATLOOTS = "phatloots";

    /**
     * Asked on every open, so a source that appears later, or turns out unusable, is picked up.
     */
    private final java.util.function.Supplier<Optional<LootSource>> sources;
    /**
     * Whether a block belongs to a built structure; a container outside one is left to the game.
     */
    private final java.util.function.Predicate<Block> built;
    private final java.util.logging.Logger logger;

    /**
     * How a container's loot table is read, cleared and set back; replaceable in tests.
     */
    interface Tables {
        Tables SERVER = new Tables() {
            @Override
            public Taken.Table read(org.bukkit.loot.Lootable lootable) {
                // Null when no table is set, which putBack takes to mean there is no table to
                // restore.
                return lootable.getLootTable() == null
                        ? null
                        : new Taken.Table(lootable.getLootTable(), lootable.getSeed());
            }

            @Override
            public void clear(org.bukkit.loot.Lootable lootable) {
                lootable.clearLootTable();
            }

            @Override
            public void set(org.bukkit.loot.Lootable lootable, Taken.Table table) {
                lootable.setLootTable(table.table(), table.seed());
            }
        };

        /** The table in place, or null, and its seed. */
        Taken.Table read(org.bukkit.loot.Lootable lootable);

        void clear(org.bukkit.loot.Lootable lootable);

        void set(org.bukkit.loot.Lootable lootable, Taken.Table table);
    }

    private final Tables tables;
    /**
     * A concurrent set, so add is atomic and only the first failure for each name is logged.
     */
    private final java.util.Set<String> failed =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    public LootListener(
            java.util.function.Supplier<Optional<LootSource>> sources,
            java.util.function.Predicate<Block> built,
            java.util.logging.Logger logger) {
        this(sources, built, logger, Tables.SERVER);
    }

    LootListener(
            java.util.function.Supplier<Optional<LootSource>> sources,
            java.util.function.Predicate<Block> built,
            java.util.logging.Logger logger,
            Tables tables) {
        this.sources = sources;
        this.built = built;
        this.logger = logger;
        this.tables = tables;
    }

    /**
     * ignoreCancelled skips clicks that are already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        // The event fires once for each hand; handling only the main hand keeps it to one pass per
        // click.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK
                || event.getHand() != EquipmentSlot.HAND
                || event.getClickedBlock() == null) {
            return;
        }
        // Sneaking with an item in hand places it rather than opening the container.
        if (event.getPlayer().isSneaking() && event.getItem() != null) {
            return;
        }
        if (opened(event.getClickedBlock(), event.getPlayer())) {
            // Cancelling stops the game from opening the container with its own contents.
            event.setCancelled(true);
        }
    }

    /**
     * Gives the loot for {@code block} through the loot source if it is a marked
     * container in a built structure and the source has loot for its mark. True
     * when the source gave the loot, so the game's own open is cancelled.
     */
    boolean opened(Block block, org.bukkit.entity.Player player) {
        // The pattern binding yields the state snapshot that mark and takeOver work on.
        if (!built.test(block)
                || !(block.getState() instanceof TileStateInventoryHolder holder)) {
            return false;
        }
        var marked = PaperBlockEntities.mark(holder);
        if (marked.isEmpty()) {
            return false;
        }
        var source = sources.get();
        if (source.isEmpty()) {
            return false;
        }
        String name = marked.get().name();
        Taken taken = null;
        // takeOver runs before loot, so the source fills a container with no items and no table
        // left. taken is null when the container was already marked, and the source then loots
        // with nothing cleared.
        try {
            if (!source.get().has(name)) {
                return false;
            }
            taken = takeOver(holder);
            boolean given = source.get().loot(name, block, player);
            if (!given) {
                putBack(block, taken);
            }
            return given;
        } catch (IllegalStateException e) {
            // Restore what was taken, so the game's open runs untouched.
            putBack(block, taken);
            // Logged once per name.
            if (failed.add(name)) {
                logger.warning("A container marked '" + name + "' in '"
                        + block.getWorld().getName() + "' opened as the game opens it: "
                        + e.getMessage());
            }
            return false;
        }
    }

    /** The items and loot table taken out of a container. */
    record Taken(ItemStack[] items, Taken.Table table) {
        /** A container's loot table and its seed. */
        record Table(org.bukkit.loot.LootTable table, long seed) {
        }
    }

    /**
     * Takes the container's loot table and items out and marks it as given by
     * PhatLoots. Returns null, changing nothing, when it is already marked.
     */
    private Taken takeOver(org.bukkit.block.TileState container) {
        // Starts with no items and no table, for a container that is neither Lootable nor an
        // inventory holder.
        var take = new Taken(new ItemStack[0], null);
        if (container.getPersistentDataContainer().has(PaperBlockEntities.LOOT_GIVEN_BY)) {
            return null;
        }
        if (container instanceof org.bukkit.loot.Lootable lootable) {
            // The table is read before it is cleared, so it can be put back.
            take = new Taken(take.items(), tables.read(lootable));
            tables.clear(lootable);
        }
        var items = new ItemStack[0];
        if (container instanceof TileStateInventoryHolder held) {
            // Each stack is cloned as well as the array, so clearing the snapshot inventory leaves
            // the copies intact.
            items = held.getSnapshotInventory().getContents().clone();
            for (int i = 0; i < items.length; i++) {
                if (items[i] != null) {
                    items[i] = items[i].clone();
                }
            }
            held.getSnapshotInventory().clear();
        }
        container.getPersistentDataContainer().set(
                PaperBlockEntities.LOOT_GIVEN_BY,
                org.bukkit.persistence.PersistentDataType.STRING,
                PHATLOOTS);
        // Writes the cleared table, the emptied inventory and the mark to the block in one forced
        // update without physics.
        container.update(true, false);
        return new Taken(items, take.table());
    }

    /**
     * Puts back what {@link #takeOver} took out and removes the mark it set; nothing when it took
     * nothing or the block no longer holds a container.
     */
    private void putBack(Block block, Taken taken) {
        if (taken == null || !(block.getState() instanceof TileStateInventoryHolder container)) {
            return;
        }
        // Items go back into their original slots.
        container.getSnapshotInventory().setContents(taken.items());
        if (taken.table() != null && container instanceof org.bukkit.loot.Lootable lootable) {
            tables.set(lootable, taken.table());
        }
        container.getPersistentDataContainer().remove(PaperBlockEntities.LOOT_GIVEN_BY);
        container.update(true, false);
    }
}
