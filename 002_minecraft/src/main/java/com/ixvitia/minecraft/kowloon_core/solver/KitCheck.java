/*
 * Checks a compiled kit for sides where the solver would have little or no choice, reading the
 * same allowed-neighbour masks the generator uses. check first groups tiles into families by
 * template origin, or by name when a tile has none, and maps each tile index to its family; the
 * four analyses then share that map. unmet looks at every tile and side, while forced and
 * unreachable test only the first tile of each family, and clashes looks at weighted tiles only.
 * All results are gathered into one Report.
 */
package com.ixvitia.minecraft.kowloon_core.solver;

import com.ixvitia.minecraft.kowloon_core.model.Connector;
import com.ixvitia.minecraft.kowloon_core.model.Direction;
import com.ixvitia.minecraft.kowloon_core.model.Kit;
import com.ixvitia.minecraft.kowloon_core.model.Range;
import com.ixvitia.minecraft.kowloon_core.model.Tile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Looks at a compiled kit and finds the places where the solver will have no choice, or
 * nothing it is allowed to put. It reads the compiled masks the generator itself uses.
 */
public final class KitCheck {
    /** A side with at most this many weighted partner families is forced. */
    public static final int FORCED = 2;
    /** Layers checked past the lowest and highest height any range names. */
    private static final int BEYOND = 2;

    private KitCheck() {}

    /** Tiles that came from one template, grouped as one answer. */
    public record Family(String name, List<Integer> tiles) {
    }
    /**
     * A side with a joint in it and no neighbour whose matching side is a real joint;
     * {@code glass} counts the wildcard neighbours it does allow.
     */
    public record Unmet(String template, int turn, Direction side, List<String> patch,
                        int glass) {
    }
    /** The end of a forced chain, and the heights it is limited to. */
    public record End(String template, String heights) {
    }

    /** A side with so few weighted partners that its neighbours are forced. */
    public record Forced(String template, Direction side, List<String> patch,
            List<String> forces, List<String> chain, List<End> ends, boolean endless) {
    }

    /** A height run where the tile is allowed but none of its weighted partners is. */
    public record Layers(Integer from, Integer to) {
    }

    /**
     * needs holds the names of the partner families; each entry in layers is a run of the tile's
     * own heights where none of those partners may stand on the matching neighbour layer.
     */
    public record Unreachable(String template, Direction side, List<String> needs,
                              List<Layers> layers) {
    }

    /**
     * Two patches that weighted tiles show toward different sides, with the names of the families
     * showing each; each patch has weighted tiles that may sit against it, but no weighted tile is
     * allowed against both.
     */
    public record Clash(Direction one, List<String> patchOne, List<String> showOne,
                        Direction other, List<String> patchOther, List<String> showOther) {

    }

    public record Report(List<Unmet> unmet, List<Forced> forced,
                         List<Unreachable> unreachable, List<Clash> clashes) {

        /**
         * True only when all four lists are empty.
         */
        public boolean clean() {
            return unmet.isEmpty()
                    && forced.isEmpty() 
                    && unreachable.isEmpty()
                    && clashes.isEmpty();
        }
    }

    /**
     * Groups tile indices by the template they were made from, or by tile name when a tile has no
     * origin. Families and their tile lists keep first-seen order, so each list ascends by index.
     */
    public static List<Family> families(CompiledKit compiled) {
        Kit kit = compiled.kit();
        Map<String, List<Integer>> byTemplate = new LinkedHashMap<>();
        for (int t = 0; t < kit.size(); t++) {
            String name = kit.tiles().get(t).name();
            // The key prefixes keep a template and a tile name that happen to share text in
            // separate families.
            byTemplate.computeIfAbsent(kit.origin(t).map(origin -> "template " + origin.template())
                    .orElse("name " + name), template -> new ArrayList<>()).add(t);
        }
        List<Family> families = new ArrayList<>();
        for (List<Integer> tiles : byTemplate.values()) {
            // The family is named after its first tile, not after the template.
            families.add(new Family(kit.tiles().get(tiles.getFirst()).name(), tiles));
        }
        return families;
    }

    // A tile counts when its own weight or any of its other weights is positive.

    private static boolean weighted(Tile tile) {
        if (tile.weight() > 0.0) {
            return true;
        }
        for (double weight : tile.weights().values()) {
            if (weight > 0.0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every tile lands in exactly one family, so familyOf holds an entry for each index before the
     * analyses read it.
     */
    public static Report check(CompiledKit kit) {
        List<Family> families = families(kit);
        int[] familyOf = new int[kit.size()];
        for (int family = 0; family < families.size(); family++) {
            for (int tile : families.get(family).tiles()) {
                familyOf[tile] = family;
            }
        }
        return new Report(
                unmet(kit, families),
                forced(kit, families, familyOf),
                unreachable(kit, families, familyOf),
                clashes(kit, families, familyOf));
    }

    private static List<Integer> beside(CompiledKit kit, int tile, Direction side) {
        List<Integer> beside = new ArrayList<>();
        // The mask has one bit per tile index; reading it in index order keeps the list ascending.
        long[] allowed = kit.allowed(side, tile);
        for (int other = 0; other < kit.size(); other++) {
            if (CompiledKit.has(allowed, other)) {
                beside.add(other);
            }
        }
        return beside;
    }

    private static int turn(CompiledKit kit, Family family, int tile) {
        // Without an origin, the turn reported is the tile's position in its family's list,
        // starting at 0.
        return kit.kit().origin(tile).map(Kit.Origin::turn).orElse(family.tiles().indexOf(tile));
    }

    private static List<Unmet> unmet(CompiledKit kit, List<Family> families) {
        List<Unmet> unmet = new ArrayList<>();
        for (Family family : families) {
            for (int tile : family.tiles()) {
                for (Direction side : Direction.values()) {
                    Connector patch = kit.tile(tile).connector(side);
                    // Wildcard and bedrock sides are left out, so only sides with real blocks can
                    // be unmet.
                    if (patch.isWildcard() || patch.blocks().equals(Connector.BEDROCK.blocks())) {
                        continue;
                    }
                    int same = 0;
                    int glass = 0;
                    for (int other : beside(kit, tile, side)) {
                        // A neighbour counts as glass when its side facing back is a wildcard;
                        // anything else counts toward same.
                        if (kit.tile(other).connector(side.opposite()).isWildcard()) {
                            glass++;
                        } else {
                            same++;
                        }
                    }
                    // A side with no allowed neighbour at all also lands here, with glass 0.
                    if (same == 0) {
                        unmet.add(new Unmet(family.name(), turn(kit, family, tile), side,
                                patch.blocks(), glass));
                    }
                }
            }
        }
        return unmet;
    }

    /** Families of the weighted tiles allowed beside the tile on this side. */
    private static Set<Integer> partners(CompiledKit kit, int[] familyOf, int tile, Direction side) {
        // The TreeSet orders families by index and collapses several tiles of one family into one
        // partner.
        Set<Integer> partners = new TreeSet<>();
        for (int other : beside(kit, tile, side)) {
            if (weighted(kit.tile(other))) {
                partners.add(familyOf[other]);
            }
        }
        return partners;
    }

    private static boolean forcing(CompiledKit kit, int[] familyOf, int tile, Direction side) {
        Connector patch = kit.tile(tile).connector(side);
        if (patch.isWildcard() || patch.blocks().equals(Connector.BEDROCK.blocks())) {
            return false;
        }
        int partners = partners(kit, familyOf, tile, side).size();
        // A side with no weighted partner at all is not counted as forcing; with FORCED at 2, one
        // or two partner families are.
        return partners >= 1 && partners <= FORCED;
    }

    private static List<Forced> forced(CompiledKit kit, List<Family> families, int[] familyOf) {
        List<Forced> forced = new ArrayList<>();
        for (Family family : families) {
            // Only the family's first tile is checked, so other turns of the same template are not
            // followed separately.
            int tile = family.tiles().getFirst();
            for (Direction side : Direction.values()) {
                if (!forcing(kit, familyOf, tile, side)) {
                    continue;
                }
                Set<Integer> first = partners(kit, familyOf, tile, side);
                Set<Integer> chain = new LinkedHashSet<>();
                Set<Integer> ends = new LinkedHashSet<>();
                Set<Integer> seen = new LinkedHashSet<>();
                List<Integer> queue = new ArrayList<>();
                for (int other : beside(kit, tile, side)) {
                    if (weighted(kit.tile(other))) {
                        queue.add(other);
                    }
                }
                // Follow the forced neighbours on the same side until one is free to choose.
                while (!queue.isEmpty()) {
                    // Taking from the end makes the walk depth-first; chain and ends are sorted
                    // before use, so visiting order does not change the report.
                    int at = queue.removeLast();
                    // seen stops the walk from looping when forced sides lead back to a tile
                    // already visited.
                    if (!seen.add(at)) {
                        continue;
                    }
                    // Every tile reached adds its family to the chain, starting neighbours
                    // included, and each step keeps following the same side.
                    chain.add(familyOf[at]);
                    // A tile whose same side is not forcing is where the chain stops; its family
                    // becomes an end and its own neighbours are not followed.
                    if (!forcing(kit, familyOf, at, side)) {
                        ends.add(familyOf[at]);
                        continue;
                    }
                    for (int next : beside(kit, at, side)) {
                        if (weighted(kit.tile(next))) {
                            queue.add(next);
                        }
                    }
                }
                List<End> stops = new ArrayList<>();
                for (int end : new TreeSet<>(ends)) {
                    // Heights come from the end family's first tile; a tile with no range gives
                    // null, which allowedAt treats as every layer.
                    Range heights = kit.tile(families.get(end).tiles().getFirst()).height();
                    stops.add(new End(families.get(end).name(), heights == null ? null : heights.text()));
                }
                // endless is true when every tile reached was itself forcing, so the walk never
                // met a free tile; forcing guarantees at least one weighted partner, so the walk
                // never starts empty.
                forced.add(new Forced(family.name(), side, kit.tile(tile).connector(side).blocks(),
                        first.stream().map(each -> families.get(each).name()).toList(),
                        new TreeSet<>(chain).stream().map(each -> families.get(each).name()).toList(),
                        stops, ends.isEmpty()));
            }
        }
        return forced;
    }

    private static boolean allowedAt(Tile tile, int relHeight) {
        // A tile with no height range is allowed on every layer; otherwise its range must give a
        // non-zero multiplier at that height.
        return tile.height() == null
                || tile.height()
                .multiplier(relHeight)  != 0.0;
    }

    private static List<Unreachable> unreachable(CompiledKit kit, List<Family> families, int[] familyOf) {
        // low and high start at 0, so layer 0 is always inside the scanned span.
        int low = 0;
        int high = 0;
        boolean ranged = false;
        for (Tile tile : kit.tiles()) {
            if (tile.height() == null) {
                continue;
            }
            ranged = true;
            Range range = tile.height();
            if (range.from() != null) {
                // A from bound reaches below itself by its fade: from -10 with fade 2 sets low to
                // -12 while high stays at least 0.
                low = Math.min(low, range.from() - range.fade());
                high = Math.max(high, range.from());
            }
            if (range.to() != null) {
                low = Math.min(low, range.to());
                // A to bound reaches above itself by its fade: to 40 with fade 4 makes high at
                // least 44.
                high = Math.max(high, range.to() + range.fade());
            }
        }
        List<Unreachable> unreachable = new ArrayList<>();
        // With no height range anywhere, every tile is allowed on every layer, so no forcing side
        // could be stuck.
        if (!ranged) {
            return unreachable;
        }
        // The BEYOND layers on each side let a run that continues past every named bound show up
        // as open-ended.
        low -= BEYOND;
        high += BEYOND;
        for (Family family : families) {
            int tile = family.tiles().getFirst();
            if (!weighted(kit.tile(tile))) {
                continue;
            }
            for (Direction side : Direction.values()) {
                if (!forcing(kit, familyOf, tile, side)) {
                    continue;
                }
                // These are single tiles rather than the families partners returns, so each tile's
                // own height range is tested.
                List<Integer> partners = beside(kit, tile, side).stream()
                        .filter(other -> weighted(kit.tile(other)))
                        .toList();
                List<Layers> spans = new ArrayList<>();
                Integer start = null;
                // One layer past the top closes a run still open there.
                for (int layer = low; layer <= high + 1; layer++) {
                    // The partner's layer is this one shifted by the side's y offset.
                    int theirs = layer + side.offset().y();
                    boolean stuck = layer <= high && allowedAt(kit.tile(tile), layer)
                            && partners.stream().noneMatch(other -> allowedAt(kit.tile(other), theirs));
                    if (stuck && start == null) {
                        start = layer;
                    }
                    if (!stuck && start != null) {
                        // A run touching the bottom of the span gets a null start and one touching
                        // the top a null end; with low -12 and high 46, a run from -12 to 7
                        // becomes Layers(null, 7).
                        spans.add(new Layers(start == low ? null : start,
                                layer - 1 == high ? null : Integer.valueOf(layer - 1)));
                        start = null;
                    }
                }
                if (!spans.isEmpty()) {
                    unreachable.add(new Unreachable(family.name(), side,
                            partners(kit, familyOf, tile, side).stream()
                                    .map(each -> families.get(each).name()).toList(),
                            spans));
                }
            }
        }
        return unreachable;
    }

    /** A patch shown toward a side, one tile that shows it, and the families that do. */
    private record Shown(Direction side, List<String> patch, int tile, Set<Integer> families) {
    }

    private static List<Clash> clashes(CompiledKit kit, List<Family> families, int[] familyOf) {
        // Weighted tiles as a bit set laid out in the same words as the allowed masks, so masks
        // can be tested a word at a time.
        long[] weighted = new long[kit.words()];
        for (int tile = 0; tile < kit.size(); tile++) {
            if (weighted(kit.tile(tile))) {
                // tile >> 6 picks the 64-bit word, and a long shift uses only the low six bits of
                // tile, so tile 70 sets bit 6 of word 1.
                weighted[tile >> 6] |= 1L << tile;
            }
        }
        List<Shown> shown = new ArrayList<>();
        for (Direction side : Direction.values()) {
            // For each side, weighted tiles are grouped by the non-wildcard, non-bedrock patch on
            // their side.opposite() face.
            Map<List<String>, Shown> byPatch = new LinkedHashMap<>();
            for (int tile = 0; tile < kit.size(); tile++) {
                Connector patch = kit.tile(tile).connector(side.opposite());
                if (weighted(kit.tile(tile)) && !patch.isWildcard()
                        && !patch.blocks().equals(Connector.BEDROCK.blocks())) {
                    // The loop variable cannot be captured by the lambda, so it is copied; the
                    // first tile found with a patch becomes that patch's representative.
                    int neighbor = tile;
                    byPatch.computeIfAbsent(patch.blocks(),
                            blocks -> new Shown(side, blocks, neighbor, new TreeSet<>()))
                            .families().add(familyOf[tile]);
                }
            }
            shown.addAll(byPatch.values());
        }
        List<Clash> clashes = new ArrayList<>();
        for (int a = 0; a < shown.size(); a++) {
            for (int b = a + 1; b < shown.size(); b++) {
                Shown one = shown.get(a);
                Shown other = shown.get(b);
                if (one.side() == other.side()) {
                    continue;
                }
                // Only the representative tile's mask is read, so other tiles with the same patch
                // on that side do not change the result.
                long[] first = kit.allowed(one.side().opposite(), one.tile());
                long[] second = kit.allowed(other.side().opposite(), other.tile());
                boolean both = false;
                boolean firstAny = false;
                boolean secondAny = false;
                // firstAny and secondAny check that each mask holds some weighted tile, and both
                // that a single weighted tile sits in both masks.
                for (int word = 0; word < kit.words(); word++) {
                    firstAny |= (first[word] & weighted[word]) != 0L;
                    secondAny |= (second[word] & weighted[word]) != 0L;
                    both |= (first[word] & second[word] & weighted[word]) != 0L;
                }
                boolean eachHasWeighted = firstAny && secondAny;
                // Each patch has weighted tiles to sit against, but no one tile fits both.
                if (eachHasWeighted && !both) {
                    clashes.add(new Clash(one.side(), one.patch(),
                            one.families().stream().map(each -> families.get(each).name()).toList(),
                            other.side(), other.patch(),
                            other.families().stream().map(each -> families.get(each).name()).toList()));
                }
            }
        }
        // Largest clashes first, by how many families show the two patches; List.sort is stable,
        // so ties keep the order they were found in.
        clashes.sort(Comparator.comparingInt(clash -> -(clash.showOne().size() + clash.showOther().size())));
        return clashes;
    }
}
