/* Stand-in for the Paper server API: a container block's state, its inventory and loot table. */
package io.papermc.paper.block;

import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.Inventory;
import org.bukkit.loot.LootTable;
import org.bukkit.loot.Lootable;

public class TileStateInventoryHolder extends TileState implements Lootable {
    public TileStateInventoryHolder(Block block, BlockData data, standin.TileData tile) { super(block, data, tile); }

    public Inventory getSnapshotInventory() { return new Inventory(tile.items); }
    public Inventory getInventory() { return new Inventory(block.getWorld().tileAt(getX(), getY(), getZ(), true).items); }
    public LootTable getLootTable() { return tile.lootTable == null ? null : new LootTable(NamespacedKey.fromString(tile.lootTable)); }
    public void setLootTable(LootTable table) { setLootTable(table, tile.lootSeed); }
    public void setLootTable(LootTable table, long seed) { tile.lootTable = table == null ? null : table.getKey().asString(); tile.lootSeed = seed; }
    public void clearLootTable() { tile.lootTable = null; }
    public long getSeed() { return tile.lootSeed; }
}
