/* Stand-in for the Paper server API: slots of item stacks. */
package org.bukkit.inventory;

import java.util.HashMap;

public class Inventory {
    protected final ItemStack[] slots;

    public Inventory(ItemStack[] slots) { this.slots = slots; }

    public int getSize() { return slots.length; }
    public ItemStack getItem(int slot) { return slots[slot]; }
    public void setItem(int slot, ItemStack item) { slots[slot] = item; }
    public ItemStack[] getContents() { return slots.clone(); }
    public void clear() { java.util.Arrays.fill(slots, null); }
    public void setContents(ItemStack[] items) { clear(); System.arraycopy(items, 0, slots, 0, Math.min(items.length, slots.length)); }

    /** Adds the items to free or matching slots; returns what didn't fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i].clone();
            for (int s = 0; s < slots.length && item.getAmount() > 0; s++) {
                // An empty slot takes all that's left, past the stack limit, even before a later
                // partial stack; Paper tops up partial stacks first and caps each slot.
                if (slots[s] == null) { slots[s] = item.clone(); item.setAmount(0); }
                else if (slots[s].isSimilar(item) && slots[s].getAmount() < slots[s].getMaxStackSize()) {
                    int move = Math.min(item.getAmount(), slots[s].getMaxStackSize() - slots[s].getAmount());
                    slots[s].setAmount(slots[s].getAmount() + move);
                    item.setAmount(item.getAmount() - move);
                }
            }
            if (item.getAmount() > 0) left.put(i, item);
        }
        return left;
    }
}
