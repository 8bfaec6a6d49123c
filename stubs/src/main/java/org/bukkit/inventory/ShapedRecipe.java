/* Stand-in for the Paper server API: a shaped crafting recipe. */
package org.bukkit.inventory;

import java.util.Map;

public class ShapedRecipe implements Recipe {
    private final ItemStack result;
    private final String[] shape;
    private final Map<Character, RecipeChoice> choices;

    public ShapedRecipe(ItemStack result, String[] shape, Map<Character, RecipeChoice> choices) {
        this.result = result; this.shape = shape; this.choices = choices;
    }

    public ItemStack getResult() { return result; }
    public String[] getShape() { return shape.clone(); }
    /**
     * Gives the stored map itself; Paper returns a copy.
     */
    public Map<Character, RecipeChoice> getChoiceMap() { return choices; }
}
