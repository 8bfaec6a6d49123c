/*
 * Prepares a kit for loading and then runs the load a little at a time. groups decides, per
 * template, whether its members can load as one unrotated tile carrying a set of turns or must
 * each load as built. Job then works through three phases in a fixed order: clearing template
 * cubes, setting each volume's blocks, then that volume's block entities. It keeps an item index
 * and a cursor so each step call picks up exactly where the last stopped. Job also reports the box
 * around all its work and how much of it is done.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.BlockVolume;
import com.ixvitia.minecraft.kowloon_core.model.Kit;
import com.ixvitia.minecraft.kowloon_core.model.Tile;
import com.ixvitia.minecraft.kowloon_core.model.Turns;
import com.ixvitia.minecraft.kowloon_core.model.Vec3i;
import com.ixvitia.minecraft.kowloon_core.nbt.CompoundTag;
import com.ixvitia.minecraft.kowloon_core.solver.BlockSink;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.World;

/**
 * Turns a kit's members into what a load places back into the world, and runs that placement in steps.
 */
final class KitLoad {

    /**
     * A tile to load, with the turns it stands for.
     *
     * @param tile  the tile
     * @param turns its turns
     */
    record Group(Tile tile, Turns turns) {}

    /**
     * Static helpers only; never instantiated.
     */
    private KitLoad() {
    }

    /**
     * Groups a kit's tiles by template. A template whose members have distinct turns, one of them unrotated, loads as
     * its unrotated tile carrying all those turns; any other member, and every member without a template, loads as
     * built.
     *
     * @param kit the kit
     * @return the groups, templates first in kit order, then the loose tiles
     */
    static List<Group> groups(Kit kit) {
        // Insertion order keeps templates in the order their first member appears in the kit.
        Map<String, List<Integer>> byTemplate = new LinkedHashMap<>();
        List<Integer> loose = new ArrayList<>();
        for (int i = 0; i < kit.size(); i++) {
            // Copied into an effectively final local so the lambdas can use it.
            int index = i;
            kit.origin(i).ifPresentOrElse(
                    o -> byTemplate.computeIfAbsent(o.template(), k -> new ArrayList<>()).add(index),
                    () -> loose.add(index));
        }
        List<Group> out = new ArrayList<>();
        for (List<Integer> members : byTemplate.values()) {
            Integer unrotated = members.stream()
                    .filter(m -> kit.origin(m).orElseThrow().turn() == 0)
                    .findFirst().orElse(null);
            int turns = 0;
            // Builds a bit mask of the members' turns. Turns 0, 1 and 3 give 0b1011; three bits
            // for three members means no turn repeats.
            for (int i : members) turns |= 1 << kit.origin(i).orElseThrow().turn();
            // Both conditions must hold. Members with turns 0, 1, 1 give mask 0b11, whose two bits
            // differ from the three members, so each of them loads as built. Members without a
            // turn-0 tile also load as built.
            if (unrotated != null && Integer.bitCount(turns) == members.size()) {
                out.add(new Group(kit.tiles().get(unrotated), new Turns(turns)));
                continue;
            }
            for (int i : members) out.add(new Group(kit.tiles().get(i), Turns.AS_BUILT));
        }
        for (int i : loose) out.add(new Group(kit.tiles().get(i), Turns.AS_BUILT));
        return out;
    }

    /**
     * A volume to place, by its low corner.
     *
     * @param at     low corner
     * @param volume the blocks
     */
    record Placed(Vec3i at, BlockVolume volume) {}

    /**
     * A load run in steps: first clears the given templates (posts back to glass, the rest to air), then places each
     * volume's blocks followed by its block entities.
     */
    static final class Job {
        private final MakerGrid grid;
        private final List<TemplateGrid.Found> clear;
        private final List<Placed> place;
        private final BlockSink sink;
        /**
         * The number of blocks and block entities the job sets. It matches the increments of done,
         * so progress reaches 1 exactly when the work ends.
         */
        private final long total;
        private long done;
        /**
         * Index into clear during phase 0, and into place during phases 1 and 2.
         */
        private int item;
        /** 0 clearing, 1 placing blocks, 2 placing block entities, 3 finished. */
        private int phase;
        /**
         * Position inside the current item: a cell number in phases 0 and 1, a list index in phase
         * 2.
         */
        private long cursor;
        /**
         * The current volume's block entities, copied into a list on entering phase 2 so they can
         * be read by index.
         */
        private List<Map.Entry<Vec3i, CompoundTag>> entities;

        Job(MakerGrid grid, List<TemplateGrid.Found> clear, List<Placed> place, BlockSink sink) {
            this.grid = grid;
            this.clear = clear;
            this.place = place;
            this.sink = sink;
            long t = 0L;
            for (TemplateGrid.Found f : clear) t += (long) f.side() * f.side() * f.side();
            for (Placed p : place)
                t += (long) p.volume().width() * p.volume().height() * p.volume().length()
                        + p.volume().blockEntities().size();
            total = t;
            // With nothing to clear the job starts straight at placing.
            if (clear.isEmpty()) phase = 1;
        }

        /** Records each placed volume's position with {@link TemplateReach}. */
        void noteReach(World world) {
            for (Placed p : place) TemplateReach.note(world, grid, p.at());
        }

        /**
         * Sets up to {@code budget} blocks or block entities.
         *
         * @param budget how many to set in this step
         * @return whether the job is finished
         */
        boolean step(int budget) {
            int left = budget;
            // Each pass either sets one block or entity and spends one unit of budget, or moves
            // between items or phases with continue and spends none.
            while (left > 0 && phase < 3) {
                if (phase == 0) {
                    // When every template is cleared, next(1) resets item and cursor for placing.
                    if (item >= clear.size()) {
                        next(1);
                        continue;
                    }
                    TemplateGrid.Found f = clear.get(item);
                    int s = f.side();
                    // When the cursor passes the cube's last cell, it moves on to the next
                    // template.
                    if (cursor >= (long) s * s * s) {
                        item++;
                        cursor = 0L;
                        continue;
                    }
                    // The cursor walks x fastest, then z, then y. With side 4, cursor 21 gives x
                    // 1, z (21/4)%4 = 1, y 21/16 = 1.
                    int x = f.origin().x() + (int) (cursor % s);
                    int z = f.origin().z() + (int) (cursor / s % s);
                    int y = f.origin().y() + (int) (cursor / s / s);
                    cursor++;
                    // Cells where the grid has a post become glass; every other cell becomes air.
                    sink.setBlock(x, y, z, grid.isPost(x, y, z) ? "minecraft:glass" : "minecraft:air");
                } else {
                    // After the last volume the job is finished; break ends the loop without
                    // spending budget.
                    if (item >= place.size()) {
                        phase = 3;
                        break;
                    }
                    Placed p = place.get(item);
                    BlockVolume v = p.volume();
                    if (phase == 1) {
                        long n = (long) v.width() * v.height() * v.length();
                        if (cursor >= n) {
                            phase = 2;
                            cursor = 0L;
                            entities = new ArrayList<>(v.blockEntities().entrySet());
                            continue;
                        }
                        // Same walk order as clearing, relative to the volume. With width 3 and
                        // length 2, cursor 7 gives x 1, z (7/3)%2 = 0, y 7/3/2 = 1.
                        int x = (int) (cursor % v.width());
                        int z = (int) (cursor / v.width() % v.length());
                        int y = (int) (cursor / v.width() / v.length());
                        cursor++;
                        sink.setBlock(p.at().x() + x, p.at().y() + y, p.at().z() + z, v.get(x, y, z));
                    } else {
                        // Once its block entities are done, the next volume starts back at phase
                        // 1.
                        if (cursor >= entities.size()) {
                            item++;
                            phase = 1;
                            cursor = 0L;
                            continue;
                        }
                        Map.Entry<Vec3i, CompoundTag> e = entities.get((int) cursor++);
                        sink.setBlockEntity(p.at().x() + e.getKey().x(), p.at().y() + e.getKey().y(),
                                p.at().z() + e.getKey().z(), e.getValue().copy());
                    }
                }
                // Reached only after a block or entity is set, since every transition continues or
                // breaks first.
                done++;
                left--;
            }
            return phase >= 3;
        }

        /**
         * Called only for the move from clearing to placing. The other transitions set their
         * fields inline, because moving from phase 1 to 2 keeps item.
         */
        private void next(int phase) {
            this.phase = phase;
            item = 0;
            cursor = 0L;
        }

        /**
         * The box around everything the job clears or places.
         *
         * @return the box, or {@code null} when there is nothing
         */
        TilePreview.Box bounds() {
            int[] lo = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
            int[] hi = {Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
            for (TemplateGrid.Found f : clear) grow(lo, hi, f.origin(), f.side(), f.side(), f.side());
            for (Placed p : place)
                grow(lo, hi, p.at(), p.volume().width(), p.volume().height(), p.volume().length());
            // lo stays at MAX_VALUE only when there is nothing to clear and nothing to place.
            if (lo[0] == Integer.MAX_VALUE) return null;
            return new TilePreview.Box(new Vec3i(lo[0], lo[1], lo[2]), new Vec3i(hi[0], hi[1], hi[2]));
        }

        private static void grow(int[] lo, int[] hi, Vec3i at, int w, int h, int l) {
            lo[0] = Math.min(lo[0], at.x());
            lo[1] = Math.min(lo[1], at.y());
            lo[2] = Math.min(lo[2], at.z());
            // The high corner is inclusive: a volume at x 10 with width 5 reaches x 14.
            hi[0] = Math.max(hi[0], at.x() + w - 1);
            hi[1] = Math.max(hi[1], at.y() + h - 1);
            hi[2] = Math.max(hi[2], at.z() + l - 1);
        }

        /** The share of the work done so far, from 0 to 1. */
        double progress() {
            // A job with no work counts as complete, which also avoids dividing by zero.
            return total == 0L ? 1.0 : (double) done / total;
        }
    }
}
