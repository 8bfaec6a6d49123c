/* Stand-in for the Paper server API: leaves. */
package org.bukkit.block.data.type;

public interface Leaves extends org.bukkit.block.data.BlockData {
    boolean isPersistent();
    void setPersistent(boolean persistent);
}
