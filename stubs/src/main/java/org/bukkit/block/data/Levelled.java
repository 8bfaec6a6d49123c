/* Stand-in for the Paper server API: a block with a level property. */
package org.bukkit.block.data;

public interface Levelled extends BlockData {
    int getLevel();
    void setLevel(int level);
    int getMaximumLevel();
}
