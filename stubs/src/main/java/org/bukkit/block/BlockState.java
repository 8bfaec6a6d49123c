/* Stand-in for the Paper server API: a snapshot of a block, written back by update. */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public class BlockState {
    protected final Block block;
    protected BlockData data;
    protected final standin.TileData tile;

    public BlockState(Block block, BlockData data, standin.TileData tile) { this.block = block; this.data = data; this.tile = tile; }

    public Block getBlock() { return block; }
    public World getWorld() { return block.getWorld(); }
    public int getX() { return block.getX(); }
    public int getY() { return block.getY(); }
    public int getZ() { return block.getZ(); }
    public Location getLocation() { return block.getLocation(); }
    public BlockData getBlockData() { return data; }
    public void setBlockData(BlockData data) { this.data = data; }
    public Material getType() { return data.getMaterial(); }
    public void setType(Material type) { data = type.createBlockData(); }
    public boolean update() { return update(false, true); }
    public boolean update(boolean force) { return update(force, true); }

    /** Writes the snapshot back; unless forced, only while the block is still the same type. */
    public boolean update(boolean force, boolean physics) {
        if (!force && block.getType() != data.getMaterial()) return false;
        block.setBlockData(data, physics);
        if (tile != null) block.getWorld().setTile(getX(), getY(), getZ(), tile.copy());
        return true;
    }
}
