/*
 * Checks whether a position lies inside a template's core, and points a structure block's save
 * region at the template's cell. Both use a fixed border of 2 blocks from the template origin.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.Template;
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
        int border = Template.BORDER;
        int far = template.side() - border;
        // The lower bounds are inclusive and the upper ones exclusive. With side 20, far is 18, so
        // the core runs from o+2 to o+17 on each axis.
        return x >= o.x() + border && x < o.x() + far
                && y >= o.y() + border && y < o.y() + far
                && z >= o.z() + border && z < o.z() + far;
    }

    /** Sets a freshly placed structure block to save mode, pointing at the template's cell
     * (past the border) with the cell's size, and shows its bounding box. */
    static void ready(Block block, TemplateGrid.Found template) {
        // If the placed block's state is not a structure, nothing is changed.
        Structure structure = block.getState() instanceof Structure s ? s : null;
        if (structure == null) {
            return;
        }
        int border = Template.BORDER;
        int size = template.cellSize();
        Vec3i o = template.origin();
        structure.setUsageMode(UsageMode.SAVE);
        // The offset is taken from the block to the cell corner at origin + 2. A block at o.x() +
        // 5 gets a relative x of -3.
        structure.setRelativePosition(new BlockVector(
                o.x() + border - block.getX(),
                o.y() + border - block.getY(),
                o.z() + border - block.getZ()));
        structure.setStructureSize(new BlockVector(size, size, size));
        structure.setBoundingBoxVisible(true);
        // Forces the state onto the block without applying physics.
        structure.update(true, false);
    }
}
