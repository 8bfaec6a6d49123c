/* Stand-in for the Paper server API: a structure block's settings. */
package org.bukkit.block;

import org.bukkit.block.data.BlockData;
import org.bukkit.block.structure.UsageMode;
import org.bukkit.util.BlockVector;

public class Structure extends TileState {
    public Structure(Block block, BlockData data, standin.TileData tile) { super(block, data, tile); }

    public String getMetadata() { return tile.metadata; }
    public void setMetadata(String metadata) { tile.metadata = metadata; }
    public UsageMode getUsageMode() { return tile.mode; }
    public void setUsageMode(UsageMode mode) { tile.mode = mode; }
    public BlockVector getRelativePosition() { return tile.relative.clone(); }
    /**
     * Positions and sizes aren't bounds-checked here; Paper rejects values outside its limits.
     */
    public void setRelativePosition(BlockVector at) { tile.relative = at.clone(); }
    public BlockVector getStructureSize() { return tile.size.clone(); }
    public void setStructureSize(BlockVector size) { tile.size = size.clone(); }
    public boolean isBoundingBoxVisible() { return tile.boundingBox; }
    public void setBoundingBoxVisible(boolean visible) { tile.boundingBox = visible; }
}
