/* Stand-in for the Paper server API: a loot table known by key. The stand-in has no loot data, so a table gives
 * nothing. */
package org.bukkit.loot;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;

import java.util.Collection;
import java.util.List;
import java.util.Random;

public record LootTable(NamespacedKey getKey) {
    public NamespacedKey getKey() { return getKey; }
    public Collection<ItemStack> populateLoot(Random random, LootContext context) { return List.of(); }
}
