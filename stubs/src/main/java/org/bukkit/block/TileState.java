/* Stand-in for the Paper server API: a block state with a block entity and persistent data. */
package org.bukkit.block;

import org.bukkit.block.data.BlockData;
import org.bukkit.persistence.PersistentDataContainer;

public class TileState extends BlockState {
    public TileState(Block block, BlockData data, standin.TileData tile) { super(block, data, tile); }

    public PersistentDataContainer getPersistentDataContainer() { return tile.data; }
}
