/*
 * The layout of a maker world: two areas of equal cubic cells, each cell holding one template.
 * The tile set lies at negative x and z, its cells counted away from the origin; the workbench
 * lies at x from 16 and negative z, counted the same way from its corner. Layers stack upward from
 * y 0. A cell's pitch is its template's side plus a margin, rounded up to whole chunks, so that a
 * glass post can stand at each cell's low corner and a template sits one block in from it.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.Template;
import com.ixvitia.minecraft.kowloon_core.model.Vec3i;

import java.util.Optional;

/// The maker world's grid of template cells for one tile size.
final class MakerGrid {

    /// Where the workbench begins on x; x from 0 to 15 belongs to neither area.
    static final int WORKBENCH_X = 16;

    /// The two areas of cells.
    enum Area {
        /// The templates of the tile set, at negative x and z.
        TILE_SET,
        /// The workbench for drafts, at x from 16 and negative z.
        WORKBENCH
    }

    /// One cell: its area, its column (x, z counted from the area's corner) and its layer.
    record Cell(Area area, int x, int layer, int z) {
    }

    private final int side;
    private final int cell;

    MakerGrid(final int size) {
        this.side = Template.sideFor(size);
        this.cell = (side + 2 + 15) / 16 * 16;
    }

    /// A template's side: the tile size plus its border.
    int side() {
        return side;
    }

    /// The pitch of the grid: the width of a cell on every axis.
    int cell() {
        return cell;
    }

    /// The cell a position is in, if it is in either area.
    Optional<Cell> cellAt(final int x, final int y, final int z) {
        if (y < 0 || z >= 0 || (x >= 0 && x < WORKBENCH_X)) {
            return Optional.empty();
        }
        final var area = x < 0 ? Area.TILE_SET : Area.WORKBENCH;
        final var column = area == Area.TILE_SET ? Math.floorDiv(-x - 1, cell) : Math.floorDiv(x - WORKBENCH_X, cell);
        return Optional.of(new Cell(area, column, y / cell, Math.floorDiv(-z - 1, cell)));
    }

    /// The lowest corner of a cell, where its post stands.
    private Vec3i corner(final Cell c) {
        final var x = c.area() == Area.TILE_SET ? -(c.x() + 1) * cell : WORKBENCH_X + c.x() * cell;
        return new Vec3i(x, c.layer() * cell, -(c.z() + 1) * cell);
    }

    /// Where a cell's template has its corner: one block in from the post on every axis.
    Vec3i origin(final Cell c) {
        return corner(c).add(1, 1, 1);
    }

    /// Whether a position is a post: the low corner of a cell.
    boolean isPost(final int x, final int y, final int z) {
        return cellAt(x, y, z).map(c -> corner(c).equals(new Vec3i(x, y, z))).orElse(false);
    }

    /// Whether a position lies where its cell's template goes.
    boolean inTemplate(final int x, final int y, final int z) {
        return cellAt(x, y, z).map(c -> {
            final var o = origin(c);
            return x >= o.x() && x < o.x() + side && y >= o.y() && y < o.y() + side && z >= o.z() && z < o.z() + side;
        }).orElse(false);
    }
}
