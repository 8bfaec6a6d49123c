/* Stand-in for the Paper server API: a block with one on/off property per face. */
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

import java.util.Set;

public interface MultipleFacing extends BlockData {
    boolean hasFace(BlockFace face);
    void setFace(BlockFace face, boolean on);
    Set<BlockFace> getFaces();
    Set<BlockFace> getAllowedFaces();
}
