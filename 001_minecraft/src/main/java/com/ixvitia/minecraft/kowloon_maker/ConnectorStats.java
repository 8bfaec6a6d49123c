/*
 * Counts how the tile set's and the workbench's templates use each connector, reading every side's
 * connector in the form a north side would hold it, so one connector seen from different sides is
 * tallied once. count builds every rotation of the tile-set templates into a Kit to find faces
 * that nothing fits. It tallies faces, templates and directions per connector in two separate maps
 * and weights tile-set use by each template's weight times its rotations. It then turns the
 * tallies into Use records sorted by faces. One North instance per count call caches the north
 * forms and mirror images it computes.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.Connector;
import com.ixvitia.minecraft.kowloon_core.model.Direction;
import com.ixvitia.minecraft.kowloon_core.model.Kit;
import com.ixvitia.minecraft.kowloon_core.model.StateRotator;
import com.ixvitia.minecraft.kowloon_core.model.Template;
import com.ixvitia.minecraft.kowloon_core.model.Tile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ConnectorStats {
    private ConnectorStats() {}

    /// How much of it the tile set and the workbench show, and from which directions.
    record Area(int templates, int faces, Map<Direction, Integer> directions) {
        /**
         * Stands for no use in one area: zero counts and no directions.
         */
        static final Area NONE = new Area(0, 0, Map.of());
    }

    /// One connector, and how much of the tile set and the workbench uses it.
    record Use(Connector connector, Kind kind, Area tileSet, Area workbench, double share,
               Set<Direction> unmatched, Connector mirror) {
        /**
         * For callers without mirror images: mirror is null.
         */
        Use(Connector connector, Kind kind, Area tileSet, Area workbench, double share,
            Set<Direction> unmatched) {
            this(connector, kind, tileSet, workbench, share, unmatched, null);
        }

        /**
         * Faces in tile set and workbench together; count sorts on this.
         */
        int faces() {return tileSet.faces() + workbench.faces();}
    }

    /**
     * WILDCARD is a connector that isWildcard, EDGE one with bedrock's blocks, ORDINARY any other;
     * only ordinary ones get unmatched faces and a mirror.
     */
    enum Kind {ORDINARY, WILDCARD, EDGE}

    /**
     * Running counts for one connector in one area; weight and unmatched are only filled for the
     * tile set.
     */
    private static final class Tally {
        int templates;
        int faces;
        final Map<Direction, Integer> directions = new EnumMap<>(Direction.class);
        /**
         * Sum of the weights of tile-set templates using the connector on any face, each template
         * added once.
         */
        double weight;
        final Set<Direction> unmatched = EnumSet.noneOf(Direction.class);

        Area area() {
            return new Area(templates, faces, Map.copyOf(directions));
        }
    }

    static List<Use> count(List<Template> tileSet, List<Template> workbench, StateRotator rotator) {
        Map<List<String>, Tally> inTileSet = new LinkedHashMap<>();
        Map<List<String>, Tally> inWorkbench = new LinkedHashMap<>();
        Map<List<String>, Connector> connectors = new LinkedHashMap<>();
        North north = new North(rotator);
        List<Tile> turned = new ArrayList<>();
        // firstTurn holds, for template t, the index in turned of its first rotated tile; its
        // tiles run up to the next entry, or to the end for the last template.
        List<Integer> firstTurn = new ArrayList<>();
        for (Template template : tileSet) {
            firstTurn.add(turned.size());
            turned.addAll(TemplateScanner.tiles(List.of(template), rotator));
        }
        // Null only when no template yields any rotated tile.
        Kit kit = turned.isEmpty() ? null : Kit.of("connectors", turned);
        double total = 0;
        for (int t = 0; t < tileSet.size(); t++) {
            Template template = tileSet.get(t);
            Tile tile = Tile.extract(template);
            // Example: weight 2 with 4 rotations adds 8 to total, weight 3 with 1 rotation adds 3;
            // a connector used only by the first gets a share of 8 / 11.
            double weight = Tile.settings(template).weight() * rotationsOf(t, firstTurn, turned.size());
            total += weight;
            for (Tally tally : tallyFaces(tile, inTileSet, connectors, north)) tally.weight += weight;
            for (Direction face : Direction.values()) {
                // Asks the kit about the template's first rotated tile; each face it doesn't match
                // is recorded, by direction, on the tally of that face's north-form connector.
                if (kit != null && !kit.matches(firstTurn.get(t), face))
                    inTileSet.get(north.of(tile.connector(face), face).blocks()).unmatched.add(face);
            }
        }
        // Workbench templates add no weight, no total and no unmatched faces.
        for (Template template : workbench)
            tallyFaces(Tile.extract(template), inWorkbench, connectors, north);
        List<Use> uses = new ArrayList<>();
        // connectors holds the first instance seen per north-form block list, tile set first, so a
        // connector used only on the workbench is listed too.
        for (var e : connectors.entrySet()) {
            Tally here = inTileSet.get(e.getKey());
            Tally there = inWorkbench.get(e.getKey());
            Kind kind = kind(e.getValue());
            // Share is 0 for connectors missing from the tile set or when all weights sum to 0.
            uses.add(new Use(e.getValue(), kind,
                    here == null ? Area.NONE : here.area(),
                    there == null ? Area.NONE : there.area(),
                    here == null || total == 0 ? 0 : here.weight / total,
                    here == null || kind != Kind.ORDINARY ? Set.of() : Set.copyOf(here.unmatched),
                    kind == Kind.ORDINARY ? north.mirror(e.getValue()) : null));
        }
        // Ties on faces fall back to the block list's text, so equal counts come out in a fixed
        // order.
        uses.sort(Comparator.<Use>comparingInt(Use::faces).reversed()
                .thenComparing(use -> use.connector().blocks().toString()));
        return uses;
    }

    /**
     * Example: firstTurn [0, 4, 5] with end 6 gives 4 rotations for template 0, 1 for template 1
     * and 1 for template 2.
     */
    private static int rotationsOf(int t, List<Integer> firstTurn, int end) {
        return (t + 1 < firstTurn.size() ? firstTurn.get(t + 1) : end) - firstTurn.get(t);
    }

    /**
     * Records every face of one tile under its north-form connector and returns the tallies
     * touched, so the caller can add weight once per tally.
     */
    private static Set<Tally> tallyFaces(Tile tile, Map<List<String>, Tally> tallies,
                                         Map<List<String>, Connector> connectors, North north) {
        Set<Tally> touched = new LinkedHashSet<>();
        for (Direction face : Direction.values()) {
            Connector connector = north.of(tile.connector(face), face);
            connectors.putIfAbsent(connector.blocks(), connector);
            Tally tally = tallies.computeIfAbsent(connector.blocks(), key -> new Tally());
            tally.faces++;
            tally.directions.merge(face, 1, Integer::sum);
            // Tally keeps identity equality, so the set holds each tally once and templates rises
            // once per tile, not once per face.
            if (touched.add(tally)) tally.templates++;
        }
        return touched;
    }

    /// A side's connector, read as the north side holds it.
    private static final class North {
        private final StateRotator rotator;
        private final Map<List<Object>, Connector> known = new HashMap<>();
        private final Map<List<String>, Connector> mirrors = new HashMap<>();

        North(StateRotator rotator) {
            this.rotator = rotator;
        }

        Connector of(Connector patch, Direction face) {
            // North sides and faces Patches.side rejects are taken as they are; other sides are
            // turned, and the result is cached per direction and block list.
            if (!Patches.side(face) || face == Direction.NORTH) return patch;
            return known.computeIfAbsent(List.of(face, patch.blocks()),
                    key -> Patches.northForm(patch, face, rotator));
        }

        /// Its mirror image, or null for a connector that is its own mirror image.
        Connector mirror(Connector northForm) {
            Connector mirror = mirrors.computeIfAbsent(northForm.blocks(),
                    key -> Patches.mirror(northForm, rotator));
            // Compared by blocks, so a connector whose mirror holds the same blocks gives null.
            return mirror.blocks().equals(northForm.blocks()) ? null : mirror;
        }
    }

    private static Kind kind(Connector connector) {
        if (connector.isWildcard()) return Kind.WILDCARD;
        return Connector.BEDROCK.blocks().equals(connector.blocks()) ? Kind.EDGE : Kind.ORDINARY;
    }
}
