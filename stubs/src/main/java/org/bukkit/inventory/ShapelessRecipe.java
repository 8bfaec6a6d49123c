/* Stand-in for the Paper server API: a shapeless crafting recipe. */
package org.bukkit.inventory;

import java.util.List;

public class ShapelessRecipe implements Recipe {
    private final ItemStack result;
    private final List<RecipeChoice> choices;

    public ShapelessRecipe(ItemStack result, List<RecipeChoice> choices) { this.result = result; this.choices = choices; }

    public ItemStack getResult() { return result; }
    public List<RecipeChoice> getChoiceList() { return choices; }
}
