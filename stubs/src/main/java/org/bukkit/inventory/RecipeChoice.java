/* Stand-in for the Paper server API: what a recipe slot accepts. */
package org.bukkit.inventory;

import org.bukkit.Material;

import java.util.List;

public interface RecipeChoice {
    record MaterialChoice(List<Material> getChoices) implements RecipeChoice { }
    record ExactChoice(List<ItemStack> getChoices) implements RecipeChoice { }
}
