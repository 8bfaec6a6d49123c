/* Stand-in for the Paper server API: a position in a World, reading and writing what is there. */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

import java.util.Collection;
import java.util.List;

public class Block {
    private final World world;
    private final int x, y, z;

    public Block(World world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public BlockData getBlockData() { return world.getBlockData(x, y, z); }
    public Material getType() { return getBlockData().getMaterial(); }
    public boolean isEmpty() { return getType().isAir(); }
    public boolean isLiquid() { return getType() == Material.WATER || getType() == Material.LAVA; }
    public Biome getBiome() { return world.getBiome(x, y, z); }
    public void setBiome(Biome biome) { world.setBiome(x, y, z, biome); }
    public void setBlockData(BlockData data) { setBlockData(data, true); }
    /**
     * The physics flag is ignored: no neighbour updates happen here, as they do in Paper.
     */
    public void setBlockData(BlockData data, boolean physics) { world.setBlockData(x, y, z, data); }
    public void setType(Material type) { setType(type, true); }
    public void setType(Material type, boolean physics) { setBlockData(type.createBlockData(), physics); }
    public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }
    public Block getRelative(BlockFace face) { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }

    /** A snapshot of the block, typed by the block entity it holds. */
    public void fluidTick() { }
    public BlockState getState(boolean snapshot) { return getState(); }

    public BlockState getState() {
        standin.TileData tile = world.tileAt(x, y, z, true);
        BlockData data = getBlockData();
        if (tile == null) return new BlockState(this, data, null);
        tile = tile.copy();
        return switch (tile.kind) {
            case "sign" -> new Sign(this, data, tile);
            case "command" -> new CommandBlock(this, data, tile);
            case "structure" -> new Structure(this, data, tile);
            case "skull" -> new Skull(this, data, tile);
            default -> new io.papermc.paper.block.TileStateInventoryHolder(this, data, tile);
        };
    }

    /** What breaking the block drops: the block itself as an item, or nothing for air and liquids. */
    public Collection<ItemStack> getDrops(ItemStack tool) { return getDrops(); }

    /**
     * Paper's drops come from the block's loot table and the tool, so stone gives cobblestone and
     * glass nothing; here the block itself always drops.
     */
    public Collection<ItemStack> getDrops() {
        Material type = getType();
        return type.isAir() || isLiquid() ? List.of() : List.of(new ItemStack(type));
    }

    @Override public boolean equals(Object o) { return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z; }
    @Override public int hashCode() { return (x * 31 + y) * 31 + z; }
    @Override public String toString() { return "Block{" + world.getName() + "," + x + "," + y + "," + z + "=" + getBlockData().getAsString() + "}"; }
}
