/* Stand-in for the Paper server API: a stack of one item. Item components aren't kept: serializeAsBytes and
 * deserializeBytes refuse, so callers take their plain-item path. */
package org.bukkit.inventory;

import io.papermc.paper.datacomponent.DataComponentTypes;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta = new ItemMeta();

    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    public Material getType() { return type; }
    public void setType(Material type) { this.type = type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    /**
     * 1 or 64 only; Paper uses each material's own limit, such as 16.
     */
    public int getMaxStackSize() { return type.getMaxDurability() > 0 ? 1 : 64; }
    public ItemMeta getItemMeta() { return meta.copy(); }
    public boolean setItemMeta(ItemMeta meta) { this.meta = meta == null ? new ItemMeta() : meta.copy(); return true; }
    /**
     * Type only; Paper compares meta too.
     */
    public boolean isSimilar(ItemStack other) { return other != null && other.type == type; }

    /** The food an item restores, for edible items; null otherwise. */
    @SuppressWarnings("unchecked")
    public <T> T getData(DataComponentTypes.Valued<T> type) {
        // One fixed food value for every edible item, unlike Paper's per-item values.
        return type == DataComponentTypes.FOOD && this.type.isEdible() ? (T) new DataComponentTypes.Food(4, 2.4f) : null;
    }

    public byte[] serializeAsBytes() { throw new UnsupportedOperationException("Item bytes aren't kept by the stand-in"); }
    public static ItemStack deserializeBytes(byte[] bytes) { throw new UnsupportedOperationException("Item bytes aren't read by the stand-in"); }

    @Override public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta.copy();
        return copy;
    }
    @Override public String toString() { return "ItemStack{" + type.getKey() + " x " + amount + "}"; }
}
