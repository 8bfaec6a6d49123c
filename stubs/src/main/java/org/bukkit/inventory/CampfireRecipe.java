/* Stand-in for the Paper server API: a recipe with one input. */
package org.bukkit.inventory;

public class CampfireRecipe implements Recipe {
    private final ItemStack result;
    private final RecipeChoice input;

    public CampfireRecipe(ItemStack result, RecipeChoice input) { this.result = result; this.input = input; }

    public ItemStack getResult() { return result; }
    public RecipeChoice getInputChoice() { return input; }
}
