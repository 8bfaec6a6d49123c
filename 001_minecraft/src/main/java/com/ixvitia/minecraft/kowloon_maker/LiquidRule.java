/*
 * Decides from positions alone whether a liquid flow in an authored world goes ahead, is refused,
 * or depends on a template. It reads the grid's cells and origins and the preview box, and changes
 * nothing. LiquidListener acts on the verdict.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.Template;
import com.ixvitia.minecraft.kowloon_core.model.Vec3i;

import java.util.Optional;

/**
 * Which way a liquid may flow in a world that is being authored.
 */
final class LiquidRule {

    /** What a flow may do. */
    enum Verdict {
        /** The flow goes ahead. */
        ALLOW,
        /** The flow goes ahead only where a template is around. */
        IF_TEMPLATE,
        /** The flow is cancelled. */
        REFUSE
    }

    private LiquidRule() {
    }

    static Verdict flow(MakerGrid grid, TilePreview.Box preview, Vec3i from, Vec3i to) {
        Optional<MakerGrid.Cell> source = grid.cellAt(from.x(), from.y(), from.z());
        Optional<MakerGrid.Cell> target = grid.cellAt(to.x(), to.y(), to.z());
        // Outside every cell, liquid may not leave the preview box.
        if (source.isEmpty() && target.isEmpty()) {
            // Refused only when the flow starts inside the preview box and ends outside it; flows
            // entirely outside the box, or entering it, are allowed.
            boolean into = preview != null && preview.contains(from.x(), from.y(), from.z()) && !preview.contains(to.x(), to.y(), to.z());
            return into ? Verdict.REFUSE : Verdict.ALLOW;
        }
        // Only a flow within one cell, and within its core, may go ahead.
        if (source.isEmpty() || !source.equals(target)) return Verdict.REFUSE;
        var origin = grid.origin(source.get());
        // Both ends must lie in the core, or the flow is refused even within one cell.
        return inCore(origin, grid.side(), from) && inCore(origin, grid.side(), to) ? Verdict.IF_TEMPLATE : Verdict.REFUSE;
    }

    private static boolean inCore(Vec3i origin, int side, Vec3i point) {
        int border = Template.BORDER;
        // Each axis keeps a band of two blocks on the low side and two on the high side. With side
        // 16, far is 14, so the core runs from origin+2 to origin+13: twelve blocks per axis.
        int far = side - border;
        return point.x() >= origin.x() + border && point.x() < origin.x() + far
                && point.y() >= origin.y() + border && point.y() < origin.y() + far
                && point.z() >= origin.z() + border && point.z() < origin.z() + far;
    }
}
