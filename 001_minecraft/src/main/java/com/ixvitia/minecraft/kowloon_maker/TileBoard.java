/*
 * Files templates on shelves by band. band sorts a tile by its down and up edges, slotCell and
 * slot turn a band and slot number into a grid cell and origin, and filed tells whether a template
 * already sits on a slot of its band. plan gives every entry a target, keeping filed ones and
 * giving the rest the lowest free slot that overlaps no blocker, with blocked doing the box
 * overlap test. moveJob then turns templates and targets into a KitLoad job that clears moved
 * templates and places their cubes at the new origins, and firstFree picks single slots the same
 * way for other callers.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.BlockVolume;
import com.ixvitia.minecraft.kowloon_core.model.Direction;
import com.ixvitia.minecraft.kowloon_core.model.Tile;
import com.ixvitia.minecraft.kowloon_core.model.TileGeometry;
import com.ixvitia.minecraft.kowloon_core.model.Vec3i;
import com.ixvitia.minecraft.kowloon_core.paper.PaperSinks;
import com.ixvitia.minecraft.kowloon_core.solver.BlockSink;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.IntFunction;

import org.bukkit.World;

/**
 * Where templates are filed on the maker grid: one shelf layer per band,
 * slots filled in order and wrapping every {@link #ROW} slots, and the
 * math that plans and builds moves between slots.
 */
final class TileBoard {
    /** Slots per shelf row. */
    static final int ROW = 8;

    private TileBoard() {
    }

    /** Which band a tile's edges put it in. */
    enum Band {
        /** A down (floor) edge. */
        FLOOR,
        /** Neither a floor nor a ceiling edge. */
        MIDDLE,
        /** An up (ceiling) edge. */
        CEILING
    }

    /** The band of a tile: floor edge first, then ceiling edge, else middle. */
    static Band band(Tile tile) {
        // A tile with both a floor and a ceiling edge counts as FLOOR, since the down edge is
        // tested first.
        return TileGeometry.isEdge(tile, Direction.DOWN) ? Band.FLOOR
                : TileGeometry.isEdge(tile, Direction.UP) ? Band.CEILING : Band.MIDDLE;
    }

    /** The shelf cell of {@code slot} in {@code band}, wrapping at eight. */
    static MakerGrid.Cell slotCell(Band band, int slot) {
        // The band's ordinal is the shelf layer, so FLOOR, MIDDLE and CEILING use layers 0, 1 and
        // 2; slot 11 lands at position 11 % 8 = 3 in row 11 / 8 = 1.
        return new MakerGrid.Cell(MakerGrid.Area.TILE_SET, slot % ROW, band.ordinal(), slot / ROW);
    }

    /** The origin of {@code slot} in {@code band}'s shelf, wrapping at eight. */
    static Vec3i slot(MakerGrid grid, Band band, int slot) {
        return grid.origin(slotCell(band, slot));
    }

    /** Whether a template's origin is a slot origin on its band's shelf. */
    static boolean filed(MakerGrid grid, Vec3i origin, Band band) {
        // False when the point is outside the grid; otherwise true only for a TILE_SET cell on the
        // band's layer whose origin is exactly this point, so a template one block off, or on
        // another band's shelf, counts as unfiled.
        return grid.cellAt(origin.x(), origin.y(), origin.z())
                .filter(cell -> cell.area() == MakerGrid.Area.TILE_SET
                        && cell.layer() == band.ordinal()
                        && grid.origin(cell).equals(origin))
                .isPresent();
    }

    /** The origin of {@code slot} on the workbench, wrapping at eight. */
    static Vec3i workbenchSlot(MakerGrid grid, int slot) {
        // Same wrapping as the shelves, on layer 0 of the workbench area.
        return grid.origin(new MakerGrid.Cell(MakerGrid.Area.WORKBENCH, slot % ROW, 0, slot / ROW));
    }

    /** One tile to file: where it stands, if anywhere, and its band. */
    record Entry(Optional<Vec3i> at, Band band) {
    }

    /** A found template as an entry. */
    static Entry entry(World world, TemplateGrid.Found found) {
        // The band comes from the tile read from the template's blocks, not from its settings.
        return new Entry(Optional.of(found.origin()), band(Tile.extract(found.read(world))));
    }

    /**
     * A filing plan: one target per entry, and how many entries move.
     * Entries already filed on their band's shelf keep their place; the rest
     * take the first slot of their band that is neither taken nor overlapping
     * one of the {@code blockers}.
     */
    record Plan(List<Vec3i> targets, int moved) {
    }

    static Plan plan(MakerGrid grid, List<Entry> entries, List<TemplateGrid.Found> blockers) {
        // target[i] pairs with entries.get(i); null means the entry has no target yet.
        Vec3i[] target = new Vec3i[entries.size()];
        Set<Vec3i> taken = new HashSet<>();
        // First pass: filed entries keep their spot and reserve it, so the second pass cannot hand
        // that slot to another entry, whatever the list order.
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            if (entry.at().isPresent() && filed(grid, entry.at().get(), entry.band())) {
                target[i] = entry.at().get();
                taken.add(target[i]);
            }
        }
        int moved = 0;
        for (int i = 0; i < entries.size(); i++) {
            if (target[i] == null) {
                Entry entry = entries.get(i);
                Vec3i slot = null;
                // Counts up from slot 0 with no upper limit, stopping at the first slot that is
                // neither reserved nor overlapping a blocker.
                for (int n = 0; slot == null; n++) {
                    Vec3i candidate = slot(grid, entry.band(), n);
                    if (!taken.contains(candidate) && !blocked(candidate, grid.side(), blockers)) {
                        slot = candidate;
                    }
                }
                target[i] = slot;
                taken.add(slot);
                // An entry with no position always counts as moved.
                if (!entry.at().equals(Optional.of(slot))) {
                    moved++;
                }
            }
        }
        // List.of rejects nulls, and by this point every entry has a target.
        return new Plan(List.of(target), moved);
    }

    /** Whether the {@code side}³ box at {@code origin} overlaps any of {@code others}. */
    static boolean blocked(Vec3i origin, int side, List<TemplateGrid.Found> others) {
        for (TemplateGrid.Found other : others) {
            Vec3i at = other.origin();
            // Boxes overlap only when their ranges overlap on all three axes, with strict bounds:
            // a box at x 0 with side 8 and another at x 8 with side 8 give 8 < 8, which is false,
            // so boxes that only touch do not block.
            if (origin.x() < at.x() + other.side() && at.x() < origin.x() + side
                    && origin.y() < at.y() + other.side() && at.y() < origin.y() + side
                    && origin.z() < at.z() + other.side() && at.z() < origin.z() + side) {
                return true;
            }
        }
        return false;
    }

    /** The first slot, walking {@code slots} by index, that overlaps none of {@code staying}. */
    static Vec3i firstFree(IntFunction<Vec3i> slots, int side, List<TemplateGrid.Found> staying) {
        // The same search as in plan but without a reserved set; the caller supplies the slot
        // sequence, such as slot for a fixed band or workbenchSlot.
        for (int n = 0; ; n++) {
            Vec3i candidate = slots.apply(n);
            if (!blocked(candidate, side, staying)) {
                return candidate;
            }
        }
    }

    /** The first free slot, also skipping slots already in {@code claimed}. */
    static Vec3i firstFree(IntFunction<Vec3i> slots, int side, List<TemplateGrid.Found> staying,
                           Set<Vec3i> claimed) {
        for (int n = 0; ; n++) {
            Vec3i candidate = slots.apply(n);
            // claimed lets a caller picking several slots in turn keep them apart.
            if (!claimed.contains(candidate) && !blocked(candidate, side, staying)) {
                return candidate;
            }
        }
    }

    /** A band as words: "floor row", "ceiling row". */
    static String describe(Band band) {
        // MIDDLE reads as "middle row".
        return band.name().toLowerCase(Locale.ROOT) + " row";
    }

    /**
     * {@link #moveJob(MakerGrid, List, List, List, BlockSink)} with each
     * template's cube read from the world.
     */
    static KitLoad.Job moveJob(World world, MakerGrid grid, List<TemplateGrid.Found> from,
                               List<Vec3i> to, BlockSink sink) {
        // Each cube is read now, while every template still stands at its origin, in the same
        // order as from.
        List<BlockVolume> volumes = new ArrayList<>(from.size());
        for (TemplateGrid.Found found : from) {
            volumes.add(PaperSinks.read(world, found.origin(), found.side(), found.side(), found.side()));
        }
        return moveJob(grid, from, volumes, to, sink);
    }

    /**
     * A job carrying {@code from} to {@code to}: templates whose target
     * differs from their origin are cleared and their volumes placed at the
     * target; templates already in place are left alone.
     */
    static KitLoad.Job moveJob(MakerGrid grid, List<TemplateGrid.Found> from,
                               List<BlockVolume> volumes, List<Vec3i> to, BlockSink sink) {
        List<TemplateGrid.Found> clear = new ArrayList<>();
        List<KitLoad.Placed> place = new ArrayList<>();
        for (int m = 0; m < from.size(); m++) {
            // from, volumes and to are matched by index; a template whose target is its own origin
            // is neither cleared nor placed.
            if (!from.get(m).origin().equals(to.get(m))) {
                clear.add(from.get(m));
                place.add(new KitLoad.Placed(to.get(m), volumes.get(m)));
            }
        }
        return new KitLoad.Job(grid, clear, place, sink);
    }
}
