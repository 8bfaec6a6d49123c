/*
 * Plans and carries out swapping one connector for another on the sides of placed templates. plan
 * reads each template's tile and picks the faces whose connector matches the old one in the form
 * that face holds it. It pairs each block of those faces' patches, offset by the template's
 * origin, with the new connector's block state at the same index. It also counts faces, templates,
 * matching fill ports and fills with no known cell size. apply then writes the planned states into
 * a world in plan order; planning itself takes no world, so a Plan can be inspected before it is
 * applied.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.Connector;
import com.ixvitia.minecraft.kowloon_core.model.Direction;
import com.ixvitia.minecraft.kowloon_core.model.StateRotator;
import com.ixvitia.minecraft.kowloon_core.model.Template;
import com.ixvitia.minecraft.kowloon_core.model.Tile;
import com.ixvitia.minecraft.kowloon_core.model.Vec3i;
import com.ixvitia.minecraft.kowloon_core.model.Zone;
import com.ixvitia.minecraft.kowloon_core.paper.PaperBlocks;
import com.ixvitia.minecraft.kowloon_core.world.ZoneFiller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import org.bukkit.World;

final class ConnectorReplacement {
    private ConnectorReplacement() {}

    static Plan plan(List<Placed> templates, Connector from, Connector to,
                     Function<String, Optional<Integer>> fillCellSize) {
        // The rotator returns every state unchanged for any number of turns, so block states in
        // the per-face forms are not turned.
        return plan(templates, from, to, fillCellSize, (state, turns) -> state);
    }

    static Plan plan(List<Placed> templates, Connector from, Connector to,
                     Function<String, Optional<Integer>> fillCellSize, StateRotator rotator) {
        // Per-direction forms of the old and new connector, built from their north forms; each
        // side face is compared against and written with the form for its own direction.
        Map<Direction, Connector> was = Patches.forms(from, Direction.NORTH, rotator);
        Map<Direction, Connector> now = Patches.forms(to, Direction.NORTH, rotator);
        // A connector is handed when its north and south forms hold different blocks; only then
        // can a side hold the old connector mirrored, so only then is the second match below
        // tried.
        boolean handed = !same(was.get(Direction.NORTH), was.get(Direction.SOUTH));
        boolean nowHanded = !same(now.get(Direction.NORTH), now.get(Direction.SOUTH));
        List<Write> writes = new ArrayList<>();
        int faces = 0;
        int touched = 0;
        int ports = 0;
        int mirrored = 0;
        Set<String> unknown = new TreeSet<>();
        for (Placed placed : templates) {
            Template template = placed.template();
            Tile tile = Tile.extract(template);
            boolean here = false;
            for (Direction face : Direction.values()) {
                Connector held = tile.connector(face);
                Connector write;
                // Faces that Patches.side rejects have no per-face forms: they match and are
                // written with from and to as given.
                if (!Patches.side(face)) {
                    if (!same(held, from)) continue;
                    write = to;
                } else if (same(held, was.get(face))) {
                    write = now.get(face);
                } else if (handed && same(held, was.get(face.opposite()))) {
                    write = now.get(face.opposite());
                    mirrored++;
                } else continue;
                faces++;
                here = true;
                // Patch positions are relative to the template and line up by index with the
                // connector's block list, so block i goes to position i; the new connector needs
                // at least as many blocks as the patch has positions.
                List<Vec3i> blocks = Tile.facePatchBlocks(template.side(), face);
                for (int i = 0; i < blocks.size(); i++) {
                    writes.add(new Write(
                            placed.origin().add(blocks.get(i).x(), blocks.get(i).y(), blocks.get(i).z()),
                            write.blocks().get(i)));
                }
            }
            if (here) touched++;
            // A fill whose cell size can't be looked up is reported once by name, in sorted order,
            // and its ports count as 0.
            if (tile.fill() != null && fillCellSize.apply(tile.fill()).isEmpty()) unknown.add(tile.fill());
            // Ports are compared with the old connector's blocks as given, not with its per-face
            // forms.
            ports += ports(tile, from, fillCellSize);
        }
        List<Write> writesCopy = List.copyOf(writes);
        Set<String> unknownCopy = Collections.unmodifiableSet(unknown);
        // True when the new connector is handed but the old one isn't, so no side was matched as
        // mirrored and each side takes the new form for its own direction.
        boolean unfitting = nowHanded && !handed;
        return new Plan(writesCopy, faces, touched, ports, unknownCopy, mirrored, unfitting);
    }

    record Plan(List<Write> writes, int faces, int templates, int ports,
                Set<String> unknownFills, int mirrored, boolean unfitting) {
        /**
         * For callers that track no mirroring: no mirrored faces and never unfitting.
         */
        Plan(List<Write> writes, int faces, int templates, int ports, Set<String> unknownFills) {
            this(writes, faces, templates, ports, unknownFills, 0, false);
        }
    }

    /**
     * Connectors match by their block lists alone.
     */
    private static boolean same(Connector a, Connector b) {
        return a.blocks().equals(b.blocks());
    }

    /**
     * Returns 0 when the tile has no fill, no zone is found in its content or the fill's cell size
     * is unknown; otherwise counts the zone's fill ports whose patch has exactly the connector's
     * blocks.
     */
    private static int ports(Tile tile, Connector connector,
                             Function<String, Optional<Integer>> fillCellSize) {
        if (tile.fill() == null) return 0;
        Optional<Zone> zone = Zone.find(tile.content()).zone();
        Optional<Integer> cell = fillCellSize.apply(tile.fill());
        if (zone.isEmpty() || cell.isEmpty()) return 0;
        return (int) ZoneFiller.ports(tile.content(), zone.get(), cell.get()).stream()
                .filter(port -> port.patch().blocks().equals(connector.blocks()))
                .count();
    }

    /**
     * A later write to the same position overwrites an earlier one; the false argument places each
     * block without applying physics.
     */
    static void apply(Plan plan, World world, PaperBlocks blocks) {
        for (Write write : plan.writes()) {
            world.getBlockAt(write.at().x(), write.at().y(), write.at().z())
                    .setBlockData(blocks.data(write.state()), false);
        }
    }

    /**
     * Patch offsets are added to origin to get world positions.
     */
    record Placed(Vec3i origin, Template template) {}

    record Write(Vec3i at, String state) {}
}
