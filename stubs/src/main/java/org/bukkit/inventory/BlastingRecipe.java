/* Stand-in for the Paper server API: a recipe with one input. */
package org.bukkit.inventory;

public class BlastingRecipe implements Recipe {
    private final ItemStack result;
    private final RecipeChoice input;

    public BlastingRecipe(ItemStack result, RecipeChoice input) { this.result = result; this.input = input; }

    public ItemStack getResult() { return result; }
    public RecipeChoice getInputChoice() { return input; }
}
