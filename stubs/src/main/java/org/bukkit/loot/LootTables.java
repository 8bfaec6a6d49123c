/* Stand-in for the Paper server API: some of the game's loot tables. */
package org.bukkit.loot;

import org.bukkit.NamespacedKey;

import java.util.Locale;

public enum LootTables {
    SIMPLE_DUNGEON, ABANDONED_MINESHAFT, VILLAGE_WEAPONSMITH, DESERT_PYRAMID, JUNGLE_TEMPLE, BURIED_TREASURE;

    public NamespacedKey getKey() { return NamespacedKey.minecraft("chests/" + name().toLowerCase(Locale.ROOT)); }
    public LootTable getLootTable() { return new LootTable(getKey()); }
}
