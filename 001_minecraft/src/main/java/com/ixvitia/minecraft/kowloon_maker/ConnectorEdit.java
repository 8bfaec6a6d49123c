/*
 * Decides, before any block is changed, whether a connector may be replaced and what the player
 * should be told. The decide method works through its refusals in a fixed order and returns at the
 * first that applies. Otherwise it gathers notes from the plan and from the connectors already in
 * use, and always ends with the warning that the change can't be undone.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.Connector;
import com.ixvitia.minecraft.kowloon_core.model.TileGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Whether replacing a connector may go ahead, and what it will change, decided before anything
 * is changed.
 */
final class ConnectorEdit {
    /**
     * @param refusal why the replacement must not run, when it must not.
     * @param lines   what it will do, and that it cannot be undone, in order.
     */
    record Decision(String refusal, List<String> lines) {
        /**
         * A refusal comes with no lines. A decision that lets the replacement run has a null
         * refusal.
         */
        static Decision no(String why) {
            return new Decision(why, List.of());
        }
    }

    private ConnectorEdit() {
    }

    /**
     * @param station the connector that was clicked.
     * @param painted the blocks now in its sign's patch.
     * @param plan    what replacing it would change.
     * @param inUse   the connectors templates already hold.
     */
    static Decision decide(List<String> station, List<String> painted, ConnectorReplacement.Plan plan,
                           Set<List<String>> inUse) {
        // Glass and bedrock are checked against the clicked connector first, before the painted
        // blocks are looked at.
        if (station.equals(Connector.GLASS.blocks())) {
            return Decision.no("Glass matches anything, so it can't be replaced. " +
                    "Repaint a template's patch by hand.");
        }

        if (station.equals(Connector.BEDROCK.blocks())) {
            return Decision.no("Bedrock marks a world's floor and ceiling, so it can't be replaced. " +
                    "Repaint a template's patch by hand.");
        }

        // A patch with any air is refused before it is compared, so a half-painted patch never
        // counts as a new connector.
        if (painted.stream().anyMatch(TileGeometry::isAir)) {
            return Decision.no("This patch has air in it. Paint all four blocks first.");
        }

        // Equal lists mean the patch still holds the old blocks, so nothing was repainted.
        if (painted.equals(station)) {
            return Decision.no("Repaint this patch with the new blocks first, then right-click its sign.");
        }

        // Zero faces means the panel is showing a connector that no template holds now.
        if (plan.faces() == 0) {
            return Decision.no("No template has this connector any more. Run /km update to refresh the panel.");
        }

        var lines = new ArrayList<String>();

        lines.add("Replace this connector on " + plural(plan.faces(), "side") +
                " across " + plural(plan.templates(), "template") + ", in the tile set and the workbench.");

        if (plan.mirrored() > 0) {
            lines.add(plural(plan.mirrored(), "side") + " of those " +
                    (plan.mirrored() == 1 ? "holds" : "hold") + " its mirror image, and " +
                    (plan.mirrored() == 1 ? "gets" : "get") +
                    " the new patch's, so what fitted still fits.");
        }

        if (plan.unfitting()) {
            lines.add("The new patch isn't its own mirror image, so two sides that have it won't " +
                    "fit each other as they did. Repaint one of each pair afterward.");
        }

        // Lists compare element by element, so only the same blocks in the same order count as the
        // same connector.
        if (inUse.contains(painted)) {
            lines.add("Templates already use the new patch, so the two connectors will become one.");
        }

        if (plan.ports() > 0) {
            lines.add(plural(plan.ports(), "port") + " inside zones use this connector and " +
                    "won't change. Repaint them yourself.");
        }

        if (!plan.unknownFills().isEmpty()) {
            lines.add("Couldn't find " + String.join(", ", plan.unknownFills()) +
                    ", so any ports for those fill kits aren't counted.");
        }

        lines.add("This can't be undone. /km load puts back the last saved kit.");

        return new Decision(null, List.copyOf(lines));
    }

    /**
     * plural(1, "side") gives "1 side", and counts of 0 and 2 give "0 sides" and "2 sides".
     */
    private static String plural(int count, String noun) {
        return count + " " + noun + (count == 1 ? "" : "s");
    }
}
