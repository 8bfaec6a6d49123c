/* Stand-in for the Paper server API: a crafting or cooking recipe. The stand-in server registers none. */
package org.bukkit.inventory;

public interface Recipe {
    ItemStack getResult();
}
