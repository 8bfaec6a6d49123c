/* Stand-in for the Paper server API: a block's type and properties. */
package org.bukkit.block.data;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.block.structure.StructureRotation;

public interface BlockData extends Cloneable {
    Material getMaterial();
    /** The state as {@code minecraft:id[key=value,...]}, properties sorted by name. */
    String getAsString();
    BlockData clone();
    void rotate(StructureRotation rotation);
    Color getMapColor();
    boolean requiresCorrectToolForDrops();
    boolean isPreferredTool(org.bukkit.inventory.ItemStack tool);
    float getDestroySpeed(org.bukkit.inventory.ItemStack tool);
    org.bukkit.block.BlockState createBlockState();
}
