/*
 * Works out how a patch connector on one face of a tile reads once the tile is turned so that face
 * lies on each of the four horizontal sides. It builds a small probe tile carrying the patch on
 * that face and glass everywhere else. It then turns the probe through four quarter-turns with a
 * StateRotator and reads the sides back. northForm and mirror are single lookups into that result.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.BlockVolume;
import com.ixvitia.minecraft.kowloon_core.model.Connector;
import com.ixvitia.minecraft.kowloon_core.model.Direction;
import com.ixvitia.minecraft.kowloon_core.model.StateRotator;
import com.ixvitia.minecraft.kowloon_core.model.Template;
import com.ixvitia.minecraft.kowloon_core.model.Tile;

import java.util.EnumMap;
import java.util.Map;

/**
 * A patch's shapes: the connector a patch becomes on each side when the face it is on is turned flat
 * onto that side.
 */
final class Patches {

    /** The four sides, as the rotations of a flat piece turn among them. */
    static final Direction[] SIDES = { Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST };

    private Patches() {}

    /** Whether a face is a side, and so takes a patch turned onto it. */
    static boolean side(Direction face) {
        // Sides have no vertical offset, so up and down are excluded.
        return face.offset().y() == 0;
    }

    /** Whether a patch looks the same whatever it is turned by: a wildcard, or bedrock. */
    private static boolean plain(Connector connector) {
        return connector.isWildcard() || Connector.BEDROCK.blocks().equals(connector.blocks());
    }

    /**
     * The connector a patch on a face becomes on each of the four sides, found by turning a probe tile
     * carrying it through the four flat rotations; a plain patch is the same on every side.
     */
    static Map<Direction, Connector> forms(Connector patch, Direction on, StateRotator rotator) {
        EnumMap<Direction, Connector> forms = new EnumMap<>(Direction.class);
        // A plain patch skips the probe, since turning would not change it.
        if (plain(patch)) {
            for (Direction side : SIDES) {
                forms.put(side, patch);
            }
            return forms;
        }
        EnumMap<Direction, Connector> faces = new EnumMap<>(Direction.class);
        for (Direction face : Direction.values()) {
            faces.put(face, Connector.GLASS);
        }
        faces.put(on, patch);
        // Glass fills every other face, so only the patch's face stands out on the 4-block cube.
        Template probe = Template.fromTile(new Tile(new BlockVolume(4, 4, 4), faces, "patch", 1.0), 4);
        for (int turn = 0; turn < 4; turn++) {
            Tile turned = Tile.extract(probe.rotated(turn, rotator));
            for (Direction side : SIDES) {
                // Wildcard readings are skipped. Each non-wildcard reading overwrites the value
                // from earlier turns, so the value kept for a side is the one from the last turn
                // that gives it one.
                if (!turned.connector(side).isWildcard()) {
                    forms.put(side, turned.connector(side));
                }
            }
        }
        return forms;
    }

    /**
     * A patch as it reads turned onto the north side; a patch on the north, top or bottom is returned as
     * it is.
     */
    static Connector northForm(Connector patch, Direction on, StateRotator rotator) {
        // For example, a patch on the east face goes through the probe and its north entry is
        // returned, while north, up and down pass through untouched.
        return side(on) && on != Direction.NORTH ? forms(patch, on, rotator).get(Direction.NORTH) : patch;
    }

    /** The shape a northern patch takes turned onto the south side. */
    static Connector mirror(Connector northForm, StateRotator rotator) {
        return forms(northForm, Direction.NORTH, rotator).get(Direction.SOUTH);
    }
}
