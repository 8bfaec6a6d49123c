/*
 * Checks whether a position lies inside a template's core, and points a structure block's save
 * region at the template's cell. Both use a fixed border of 2 blocks from the template origin.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.Vec3i;

import org.bukkit.block.Block;
import org.bukkit.block.Structure;
import org.bukkit.block.structure.UsageMode;
import org.bukkit.util.BlockVector;

/** Structure blocks set up at placement, so the player does not have to fill in their UI. */
final class ZoneBlocks {
    private ZoneBlocks() { }

    /** Whether a block sits in a template's core, i.e. inside it but not within the
     * two-block border. */
    static boolean inCore(TemplateGrid.Found template, int x, int y, int z) {
        Vec3i o = template.origin();
        int b = 2;
        int far = template.side() - b;
        // The lower bounds are inclusive and the upper ones exclusive. With side 20, far is 18, so
        // the core runs from o+2 to o+17 on each axis.
        return x >= o.x() + b && x < o.x() + far
                && y >= o.y() + b && y < o.y() + far
                && z >= o.z() + b && z < o.z() + far;
    }

    /** Sets a freshly placed structure block to save mode, pointing at the template's cell
     * (past the border) with the cell's size, and shows its bounding box. */
    static void ready(Block block, TemplateGrid.Found template) {
        // If the placed block's state is not a structure, nothing is changed.
        Structure structure = block.getState() instanceof Structure s ? s : null;
        if (structure == null) {
            return;
        }
        int b = 2;
        int size = template.cellSize();
        Vec3i o = template.origin();
        structure.setUsageMode(UsageMode.SAVE);
        // The offset is taken from the block to the cell corner at origin + 2. A block at o.x() +
        // 5 gets a relative x of -3.
        structure.setRelativePosition(new BlockVector(
                o.x() + b - block.getX(),
                o.y() + b - block.getY(),
                o.z() + b - block.getZ()));
        structure.setStructureSize(new BlockVector(size, size, size));
        structure.setBoundingBoxVisible(true);
        // Forces the state onto the block without applying physics.
        structure.update(true, false);
    }
}
