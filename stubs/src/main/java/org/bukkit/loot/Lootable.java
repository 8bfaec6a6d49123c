/* Stand-in for the Paper server API: a container that rolls a loot table when first opened. */
package org.bukkit.loot;

public interface Lootable {
    LootTable getLootTable();
    void setLootTable(LootTable table);
    void setLootTable(LootTable table, long seed);
    void clearLootTable();
    long getSeed();
}
