/* Stand-in for the Paper server API: the item data components asked for. */
package io.papermc.paper.datacomponent;

public final class DataComponentTypes {
    public static final class Valued<T> { private Valued() { } }
    public record Food(int nutrition, float saturation) { }
    public static final Valued<Food> FOOD = new Valued<>();

    private DataComponentTypes() { }
}
