/* Stand-in for the Paper server API: a block with a facing property. */
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

import java.util.Set;

public interface Directional extends BlockData {
    BlockFace getFacing();
    void setFacing(BlockFace face);
    Set<BlockFace> getFaces();
}
