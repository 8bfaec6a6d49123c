/* Stand-in for the Paper server API: an item's display name. */
package org.bukkit.inventory.meta;

import net.kyori.adventure.text.Component;

public class ItemMeta {
    private Component displayName;

    public Component displayName() { return displayName; }
    public void displayName(Component name) { this.displayName = name; }
    public ItemMeta copy() { ItemMeta m = new ItemMeta(); m.displayName = displayName; return m; }
}
