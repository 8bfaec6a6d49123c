/* Stand-in for the Paper server API: a copied box of blocks (with their block entities) that can be placed again. */
package org.bukkit.structure;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.structure.Mirror;
import org.bukkit.block.structure.StructureRotation;
import org.bukkit.util.BlockVector;

import java.util.Random;

public class Structure {
    private BlockVector size = new BlockVector(0, 0, 0);
    private BlockData[] blocks = new BlockData[0];
    private standin.TileData[] tiles = new standin.TileData[0];

    public BlockVector getSize() { return size.clone(); }

    /** Copies the box of {@code size} from {@code corner}. */
    public void fill(Location corner, BlockVector size, boolean entities) {
        this.size = size.clone();
        int n = size.getBlockX() * size.getBlockY() * size.getBlockZ();
        blocks = new BlockData[n];
        tiles = new standin.TileData[n];
        World world = corner.getWorld();
        forEach((i, x, y, z) -> {
            int wx = corner.getBlockX() + x, wy = corner.getBlockY() + y, wz = corner.getBlockZ() + z;
            blocks[i] = world.getBlockData(wx, wy, wz);
            standin.TileData tile = world.tileAt(wx, wy, wz, false);
            tiles[i] = tile == null ? null : tile.copy();
        });
    }

    /** Places the copy with its corner at {@code at}, unrotated; integrity below 1 skips blocks at random. */
    public void place(Location at, boolean entities, StructureRotation rotation, Mirror mirror, int palette, float integrity, Random random) {
        World world = at.getWorld();
        forEach((i, x, y, z) -> {
            if (integrity < 1 && random.nextFloat() >= integrity) return;
            int wx = at.getBlockX() + x, wy = at.getBlockY() + y, wz = at.getBlockZ() + z;
            BlockData data = blocks[i].clone();
            data.rotate(rotation);
            world.setBlockData(wx, wy, wz, data);
            world.setTile(wx, wy, wz, tiles[i] == null ? null : tiles[i].copy());
        });
    }

    private interface Cell { void at(int i, int x, int y, int z); }

    private void forEach(Cell cell) {
        int i = 0;
        for (int y = 0; y < size.getBlockY(); y++)
            for (int z = 0; z < size.getBlockZ(); z++)
                for (int x = 0; x < size.getBlockX(); x++) cell.at(i++, x, y, z);
    }
}
