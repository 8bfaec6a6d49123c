/* Stand-in for the Paper server API. Paper's Material is an enum of every block and item; here any
 * well-formed minecraft id is a material, made on first use and kept, with the constants the
 * plugins name. */
package org.bukkit;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Material {
    private static final Map<String, Material> ALL = new ConcurrentHashMap<>();

    public static final Material AIR = of("air"), GLASS = of("glass"), WATER = of("water"), LAVA = of("lava"),
            STRUCTURE_BLOCK = of("structure_block"), WATER_CAULDRON = of("water_cauldron"),
            SMOOTH_STONE = of("smooth_stone"), OAK_WALL_SIGN = of("oak_wall_sign"), OAK_LEAVES = of("oak_leaves"),
            LODESTONE = of("lodestone"), LANTERN = of("lantern"), GRASS_BLOCK = of("grass_block"),
            STONE = of("stone"), BEDROCK = of("bedrock");

    private final NamespacedKey key;

    private Material(String id) { this.key = NamespacedKey.minecraft(id); }

    private static Material of(String id) { return ALL.computeIfAbsent(id, Material::new); }

    /** The material of an id such as {@code minecraft:stone}, {@code STONE} or {@code stone}; null if malformed. */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String id = name.strip().toLowerCase(Locale.ROOT);
        if (id.startsWith("minecraft:")) id = id.substring(10);
        return id.matches("[a-z0-9_]+") ? of(id) : null;
    }

    public NamespacedKey getKey() { return key; }
    public String name() { return key.getKey().toUpperCase(Locale.ROOT); }
    public boolean isAir() { return key.getKey().endsWith("air"); }
    /**
     * True for every material here; Paper answers false for item-only materials such as
     * diamond_sword.
     */
    public boolean isBlock() { return true; }
    public boolean isItem() { return !isAir() && !key.getKey().contains("wall_") && this != WATER && this != LAVA; }
    public boolean isEdible() {
        String k = key.getKey();
        return k.matches(".*(apple|bread|beef|porkchop|chicken|mutton|rabbit|cod|salmon|carrot|potato|cookie|melon_slice|stew|soup|berries|pie|kelp)$");
    }
    public boolean hasGravity() { String k = key.getKey(); return k.equals("sand") || k.equals("red_sand") || k.equals("gravel") || k.endsWith("concrete_powder") || k.endsWith("anvil") || k.equals("dragon_egg") || k.endsWith("scaffolding"); }
    public boolean isFuel() { String k = key.getKey(); return k.contains("planks") || k.contains("log") || k.equals("coal") || k.equals("charcoal") || k.equals("coal_block") || k.equals("stick"); }
    /**
     * Only wooden, stone, iron and diamond tools get a durability here; Paper also gives one to
     * golden and netherite tools and to armour.
     */
    public short getMaxDurability() {
        String k = key.getKey();
        return (short) (k.startsWith("wooden_") ? 59 : k.startsWith("stone_") && k.matches(".*_(pickaxe|axe|shovel|hoe|sword)") ? 131 : k.startsWith("iron_") && k.matches(".*_(pickaxe|axe|shovel|hoe|sword)") ? 250 : k.startsWith("diamond_") && k.matches(".*_(pickaxe|axe|shovel|hoe|sword)") ? 1561 : 0);
    }
    public org.bukkit.block.data.BlockData createBlockData() { return Bukkit.createBlockData(key.asString()); }
    @Override public String toString() { return name(); }
}
