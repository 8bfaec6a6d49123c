/* Stand-in for the Paper server API: a mob head. */
package org.bukkit.block;

import org.bukkit.block.data.BlockData;

public class Skull extends TileState {
    public Skull(Block block, BlockData data, standin.TileData tile) { super(block, data, tile); }
}
