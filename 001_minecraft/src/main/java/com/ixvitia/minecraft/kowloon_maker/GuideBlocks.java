/*
 * Works out which blocks in one chunk get a guide outline. inChunk returns nothing outside the
 * tile-set and workbench quarters. Otherwise it finds the templates touching the chunk by probing
 * every layer of each grid column under it, and collects each template's corner structure block
 * and face-patch glass, clipped to the chunk. It then adds glass on grid posts lying outside every
 * found template, and returns the ordered block set together with those templates.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.Vec3i;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.World;

/**
 * Which kit blocks get an outline: for one chunk, the structure block in each
 * template's corner, the glass of each template's face patches, and glass on the
 * grid's posts that no template found there holds.
 */
final class GuideBlocks {

    /** The side length of a chunk in blocks. */
    private static final int CHUNK = 16;

    /** What a chunk reads to: the block positions to outline, and the templates touching it. */
    record Guides(Set<Vec3i> blocks, List<TemplateGrid.Found> templates) {}

    private GuideBlocks() {}

    /** Whether a block is of a material the guides mark: structure blocks and glass. */
    static boolean kind(Material m) {
        return m == Material.STRUCTURE_BLOCK || m == Material.GLASS;
    }

    /**
     * Everything to outline in one chunk. Only chunks of the tile set (negative x
     * and z) and of the workbench (positive x, negative z) have any.
     */
    static Guides inChunk(World world, MakerGrid grid, int cx, int cz) {
        // Bounds are inclusive block coordinates: chunk cx = -1 covers x from -16 to -1.
        int minX = cx * CHUNK;
        int minZ = cz * CHUNK;
        int maxX = minX + CHUNK - 1;
        int maxZ = minZ + CHUNK - 1;
        // A chunk with cx or cz of zero falls in neither area, as does any chunk with cz of zero
        // or above.
        boolean tileSet = cx < 0 && cz < 0;
        boolean workbench = cx > 0 && cz < 0;
        if (!tileSet && !workbench) {
            return new Guides(Set.of(), List.of());
        }
        List<TemplateGrid.Found> templates = templates(world, grid, minX, maxX, minZ, maxZ);
        Set<Vec3i> blocks = new LinkedHashSet<>();
        for (TemplateGrid.Found t : templates) {
            templateGuides(world, t, minX, maxX, minZ, maxZ, blocks);
        }
        // Glass on the grid's posts that isn't inside any template found here.
        for (int y = 0; y < world.getMaxHeight(); y += grid.cell()) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    if (grid.isPost(x, y, z)
                            && world.getBlockAt(x, y, z).getType() == Material.GLASS) {
                        // Copies into effectively final locals so the lambda below can use them.
                        int px = x;
                        int py = y;
                        int pz = z;
                        if (templates.stream().noneMatch(t -> t.contains(px, py, pz))) {
                            blocks.add(new Vec3i(x, y, z));
                        }
                    }
                }
            }
        }
        return new Guides(blocks, templates);
    }

    /** The templates in every layer of the grid columns the area covers that touch the area. */
    private static List<TemplateGrid.Found> templates(World world, MakerGrid grid, int minX, int maxX,
                                                      int minZ, int maxZ) {
        // Columns are keyed at height zero in a linked set, so each grid column under the chunk is
        // probed once although many blocks share it.
        TemplateGrid templates = new TemplateGrid(grid);
        Set<MakerGrid.Cell> columns = new LinkedHashSet<>();
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                grid.cellAt(x, 0, z).ifPresent(columns::add);
            }
        }
        List<TemplateGrid.Found> found = new ArrayList<>();
        for (MakerGrid.Cell c : columns) {
            // Every layer whose bottom lies below the world's max height is probed, and a template
            // found there is kept only if its x-z footprint overlaps the chunk.
            for (int layer = 0; layer * grid.cell() < world.getMaxHeight(); layer++) {
                templates.at(world, new MakerGrid.Cell(c.area(), c.x(), layer, c.z()))
                        .filter(f -> touches(f, minX, maxX, minZ, maxZ))
                        .ifPresent(found::add);
            }
        }
        return found;
    }

    private static boolean touches(TemplateGrid.Found t, int minX, int maxX, int minZ, int maxZ) {
        Vec3i o = t.origin();
        // Overlap is checked on x and z only, inclusively: a template at x = -20 with side 8 spans
        // -20 to -13 and touches chunk -2, whose blocks run from -32 to -17.
        return o.x() <= maxX && o.x() + t.side() - 1 >= minX
                && o.z() <= maxZ && o.z() + t.side() - 1 >= minZ;
    }

    /** Template blocks worth outlining within the area: the glass of each face patch, and the
     * structure block in the corner at (edge, 0, edge). */
    private static void templateGuides(World world, TemplateGrid.Found t,
                                       int minX, int maxX, int minZ, int maxZ, Set<Vec3i> out) {
        Vec3i o = t.origin();
        int side = t.side();
        int edge = side - 1;
        // The patch covers the two middle rows of each face.
        int lo = side / 2 - 1;
        // For side 8, edge is 7 and the patch spans 3 to 4, a two-by-two square in the middle of
        // each face.
        int hi = side / 2;
        // Clips the template's local coordinates to the chunk, so a template spanning two chunks
        // has each part handled when its own chunk is read.
        int x0 = Math.max(0, minX - o.x());
        int x1 = Math.min(edge, maxX - o.x());
        int z0 = Math.max(0, minZ - o.z());
        int z1 = Math.min(edge, maxZ - o.z());

        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                boolean wall = x == 0 || x == edge || z == 0 || z == edge;
                for (int y = 0; y <= edge; y++) {
                    if (!wall && y != 0 && y != edge) {
                        continue;   // inside the template, not on its shell
                    }
                    Material m = world.getBlockAt(o.x() + x, o.y() + y, o.z() + z).getType();
                    // The corner holds the structure block; elsewhere only patch glass counts.
                    boolean guide = x == edge && y == 0 && z == edge
                            ? m == Material.STRUCTURE_BLOCK
                            : patch(x, y, z, edge, lo, hi) && m == Material.GLASS;
                    if (guide) {
                        out.add(new Vec3i(o.x() + x, o.y() + y, o.z() + z));
                    }
                }
            }
        }
    }

    /** Whether a face block is the square patch centred on its face. */
    private static boolean patch(int x, int y, int z, int edge, int lo, int hi) {
        // A block is in a patch when it lies on a face and its other two coordinates are both
        // within lo to hi.
        boolean ix = x >= lo && x <= hi;
        boolean iy = y >= lo && y <= hi;
        boolean iz = z >= lo && z <= hi;
        return ((x == 0 || x == edge) && iy && iz)
                || ((y == 0 || y == edge) && ix && iz)
                || ((z == 0 || z == edge) && ix && iy);
    }
}
