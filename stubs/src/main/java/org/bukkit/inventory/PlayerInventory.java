/* Stand-in for the Paper server API: a player's inventory; slot 0 is the main hand. */
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {
    public PlayerInventory() { super(new ItemStack[36]); }

    public ItemStack getItemInMainHand() { return slots[0] == null ? new ItemStack(Material.AIR, 0) : slots[0]; }
    public void setItemInMainHand(ItemStack item) { slots[0] = item; }
}
