/*
 * Assigns one tile to each cell of an nx by ny by nz grid, keeping every cell's candidate tiles as
 * a bitset in one flat array. Callers narrow cells through restrict, hold, pin and exclude before
 * calling solve. solve propagates every cell, then repeatedly takes a random cell among those with
 * the fewest distinct choices, picks a weighted tile, and propagates the choice. Each domain
 * change is journaled as the cell plus its prior words, and decision frames mark journal
 * positions. This lets recover roll back decisions, drop the failed tile and retry, voiding a cell
 * once the budget or stack runs out.
 */
package com.ixvitia.minecraft.kowloon_core.solver;

import com.ixvitia.minecraft.kowloon_core.model.Connector;
import com.ixvitia.minecraft.kowloon_core.model.Direction;
import com.ixvitia.minecraft.kowloon_core.model.Vec3i;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Solves tile placement over an explicit cell grid by wave function collapse
 * with bounded backtracking: when propagation empties a cell, recent decisions
 * are undone until the budget runs out, after which the failing cell is voided
 * and propagation starts over.
 *
 * <p>Every void is reported by its grid position. Cells reserved through
 * {@link #hold} are never narrowed by propagation.
 */
public final class GridSolver {

    /** Default backtrack budget. */
    public static final int DEFAULT_BUDGET = 64;

    /**
     * chosen holds -1 for cells that are voided or never decided; voids lists grid positions in
     * the order they were voided.
     */
    public record Result(int[] chosen, List<Vec3i> voids, int backtracks, int decisions) {}

    /** Budget for a grid of {@code cells}: at least the default, 64 per thousand cells beyond. */
    public static int budgetFor(int cells) {
        // The product is computed in long to avoid overflow. For example, 10,000 cells give 640,
        // while 500 cells give 32, which is raised to 64.
        return Math.max(DEFAULT_BUDGET, (int) ((long) cells * DEFAULT_BUDGET / 1000L));
    }

    /** Per-cell multipliers on the kit's tile weights, applied when picking a tile. */
    @FunctionalInterface
    public interface CellWeights {
        double multiplier(int cell, int tile);

        /** The weight for this cell: {@code usual} times its multiplier. */
        default double weight(int cell, int tile, double usual) {
            return usual * multiplier(cell, tile);
        }
    }

    private static final Direction[] DIRS = Direction.values();
    private final CompiledKit kit;
    private final Random random;
    private final int nx, ny, nz, cells, words;
    /**
     * Limits the number of frames recover may pop over the whole solve, not per contradiction.
     */
    private int budget = DEFAULT_BUDGET;

    /** Domains flattened: {@code cand[c*words + w]}. */
    private final long[] cand;
    /**
     * -1 until a decision assigns the cell a tile; recover and voiding reset it to -1.
     */
    private final int[] chosen;
    private final boolean[] voided;
    /**
     * Held cells still propagate to their neighbours, but drain never narrows them.
     */
    private final boolean[] held;

    // Change journal: (cell, prior domain) records, rolled back to a saved mark.
    private int[] trailCell = new int[1024];
    /**
     * Parallel to trailCell: entry i's prior domain occupies words longs starting at i * words.
     */
    private long[] trailWords; // sized in the constructor from `words`
    private int trailSize;
    /**
     * One entry per open decision: the cell, the tile tried, and the trail size just before the
     * decision.
     */
    private int[] frameCell, frameTile, frameMark;
    private int depth;
    // Propagation queue as a circular buffer (no head-shift on poll).
    private int[] queue;
    private boolean[] queued;
    private int qHead, qTail;

    /**
     * Scratch bitset reused by supportFrom for each neighbour.
     */
    private final long[] support;
    private int backtracks, decisions;

    /** Entropy buckets: one bitset per choice count, so the lowest tier is found at word speed. */
    private long[][] bucket;
    /**
     * inBucket[n] counts the cells in tier n; bucketOf[c] is c's tier, or -1 when c is decided or
     * voided.
     */
    private int[] inBucket;
    private int[] bucketOf;
    /** Scratch for live-group counting: a stamp per group avoids clearing between cells. */
    private final int[] groupSeen;
    /**
     * Incremented on each choices call, so a group counts as seen only when its stamp equals the
     * current value.
     */
    private int groupStamp;

    private final List<Vec3i> voids = new ArrayList<>();
    private CellWeights cellWeights;

    public GridSolver(CompiledKit kit, Random random, int nx, int ny, int nz) {
        this.kit = kit;
        this.random = random;
        // Negative sizes are treated as zero, which makes the grid empty.
        this.nx = Math.max(nx, 0);
        this.ny = Math.max(ny, 0);
        this.nz = Math.max(nz, 0);
        this.cells = this.nx * this.ny * this.nz;
        this.words = kit.words();
        this.groupSeen = new int[kit.size()];
        this.support = new long[words];
        // The trail starts with room for 1024 entries; record doubles both arrays together.
        this.trailWords = new long[1024 * words];
        this.cand = new long[cells * words];
        this.chosen = new int[cells];
        this.voided = new boolean[cells];
        this.held = new boolean[cells];
        Arrays.fill(chosen, -1);
        long[] all = kit.all();
        // Every cell starts with the full tile set.
        for (int c = 0; c < cells; c++) System.arraycopy(all, 0, cand, c * words, words);
    }

    /** Biases the solve's tile picks; see {@link CellWeights}. */
    public GridSolver withCellWeights(CellWeights weights) {
        this.cellWeights = weights;
        return this;
    }

    public GridSolver withBudget(int budget) { this.budget = budget; return this; }

    public int cells() { return cells; }
    /**
     * x varies fastest, then z, then y. For example, with nx = 4 and nz = 3, (1, 2, 2) gives (2*3
     * + 2)*4 + 1 = 33, and x, z and y recover 1, 2 and 2.
     */
    public int index(int x, int y, int z) { return (y * nz + z) * nx + x; }
    public int x(int cell) { return cell % nx; }
    public int z(int cell) { return (cell / nx) % nz; }
    public int y(int cell) { return cell / (nx * nz); }

    /** Narrows a cell's domain to a precomputed mask (e.g. the edge-class set). */
    public void restrict(int cell, long[] mask) {
        // Neither journaled nor propagated. When called before solve, the first touch and
        // propagateAll pass pick up the narrowed domain.
        int base = cell * words;
        for (int w = 0; w < words; w++) cand[base + w] &= mask[w];
    }

    /** Narrows the cell to the tiles allowed in {@code toCell} of {@code neighborTile}; out-of-range tiles are ignored. */
    public void restrictBy(int cell, Direction toCell, int neighborTile) {
        // Indices outside 0 to size - 1 leave the cell unchanged.
        if (neighborTile >= 0 && neighborTile < kit.size()) {
            restrict(cell, kit.allowed(toCell, neighborTile));
        }
    }

    /** Narrows the cell to the tiles {@link CompiledKit#facing} gives for {@code toCell} and {@code neighborFace}. */
    public void restrictByFace(int cell, Direction toCell, Connector neighborFace) {
        restrict(cell, kit.facing(toCell, neighborFace));
    }

    /** Removes a cell from solving entirely (it becomes an authored void). */
    public void exclude(int cell) {
        // A repeat call returns early, so each cell adds at most one entry to voids.
        if (voided[cell]) return;
        voided[cell] = true;
        chosen[cell] = -1;
        Arrays.fill(cand, cell * words, cell * words + words, 0L);
        voids.add(new Vec3i(x(cell), y(cell), z(cell)));
    }

    /** Pins a cell to a tile that propagation never narrows (a reservation). */
    public void hold(int cell, int tile) {
        // The tile is not checked against the current domain. chosen stays -1, so the held cell
        // sits in the one-choice tier and is later decided like any other cell.
        held[cell] = true;
        int base = cell * words;
        Arrays.fill(cand, base, base + words, 0L);
        cand[base + (tile >>> 6)] = 1L << (tile & 63);
    }

    /**
     * Narrows a cell to {@code tile}, or empties it if the tile was no longer
     * a candidate; unlike {@link #hold}, propagation may still contradict it.
     */
    public void pin(int cell, int tile) {
        int base = cell * words;
        // Tests membership before clearing; a tile that was already ruled out leaves the cell
        // empty, and the first propagation reports it as a contradiction.
        boolean had = (cand[base + (tile >>> 6)] & (1L << (tile & 63))) != 0;
        Arrays.fill(cand, base, base + words, 0L);
        if (had) cand[base + (tile >>> 6)] = 1L << (tile & 63);
    }

    public Result solve() {
        // With no tiles or no cells, every entry is -1 and nothing is counted.
        if (kit.size() == 0 || cells == 0) {
            int[] none = new int[cells];
            Arrays.fill(none, -1);
            return new Result(none, List.of(), 0, 0);
        }
        // Frame storage is allocated per solve, sized from the cell count plus the budget.
        frameCell = new int[cells + budget + 1];
        frameTile = new int[frameCell.length];
        frameMark = new int[frameCell.length];
        queue = new int[cells + 1];
        queued = new boolean[cells];
        // Tiers 0 to size, indexed by the number of distinct choices left in a cell.
        bucket = new long[kit.size() + 1][];
        inBucket = new int[kit.size() + 1];
        bucketOf = new int[cells];
        Arrays.fill(bucketOf, -1);
        // Places every cell in its tier before the first propagation, so touch can move cells from
        // then on.
        for (int c = 0; c < cells; c++) touch(c);

        // A non-negative value is a contradicted cell. Recovery runs before any new decision, and
        // the loop ends only when no undecided cell remains.
        int failed = propagateAll();
        while (true) {
            if (failed >= 0) {
                failed = recover(failed);
                continue;
            }
            int cell = lowestEntropyCell();
            if (cell < 0) break;
            failed = decide(cell, pickTile(cell));
        }
        // Copies are returned, so later changes to the solver do not reach the result.
        return new Result(chosen.clone(), List.copyOf(voids), backtracks, decisions);
    }

    /** The neighbour cell in {@code dir}, or -1 past the build edge. */
    private int neighbor(int cell, Direction dir) {
        // Offsets come from each direction's unit offset; any coordinate outside the grid gives
        // -1.
        int x = x(cell) + dir.offset().x(), y = y(cell) + dir.offset().y(), z = z(cell) + dir.offset().z();
        if (x < 0 || x >= nx || z < 0 || z >= nz || y < 0 || y >= ny) return -1;
        return index(x, y, z);
    }

    /** Propagates every cell; returns the first cell contradicted, or -1 if stable. */
    private int propagateAll() {
        // Every cell is queued so all of them are rechecked, as at the start and after a cell is
        // voided.
        for (int c = 0; c < cells; c++) enqueue(c);
        return drain();
    }

    private void enqueue(int c) {
        if (queued[c]) return;
        queued[c] = true;
        queue[qTail] = c;
        qTail = (qTail + 1) % queue.length;
    }

    /** Processes the queue; returns a contradicted cell or -1. */
    private int drain() {
        // A voided cell is skipped. A cell found empty when dequeued is itself the contradiction.
        while (qHead != qTail) {
            int c = queue[qHead];
            qHead = (qHead + 1) % queue.length;
            queued[c] = false;
            if (voided[c]) continue;
            if (isEmpty(c)) return clearQueue(c);
            for (Direction dir : DIRS) {
                int nb = neighbor(c, dir);
                // Voided and held neighbours are never narrowed.
                if (nb < 0 || voided[nb] || held[nb]) continue;
                // Computes the support once per direction, from this cell's chosen tile or its
                // current candidates.
                supportFrom(c, dir);
                int base = nb * words;
                boolean changed = false, empty = true;
                for (int w = 0; w < words; w++) {
                    // A first pass only detects change and emptiness, so an unchanged neighbour is
                    // neither journaled nor requeued.
                    long next = cand[base + w] & support[w];
                    if (next != cand[base + w]) changed = true;
                    if (next != 0) empty = false;
                }
                if (!changed) continue;
                // The prior domain must be recorded before the AND, or undoTo could not restore
                // it.
                record(nb);
                for (int w = 0; w < words; w++) cand[base + w] &= support[w];
                touch(nb);
                // An emptied neighbour ends the drain at once and is returned as the failed cell.
                if (empty) return clearQueue(nb);
                enqueue(nb);
            }
        }
        return -1;
    }

    /**
     * Resets the flags of every cell still queued, so a later enqueue is not skipped as a
     * duplicate.
     */
    private int clearQueue(int failed) {
        while (qHead != qTail) {
            queued[queue[qHead]] = false;
            qHead = (qHead + 1) % queue.length;
        }
        return failed;
    }

    /** Tiles that may sit at the {@code dir} neighbour, judged by the cell's known tile: its chosen tile if set, else the union over the remaining candidates. */
    private void supportFrom(int c, Direction dir) {
        // A chosen cell uses its tile's row directly. Otherwise the rows of all candidates are
        // ORed; for candidates {2, 5}, the support is allowed(dir, 2) | allowed(dir, 5).
        if (chosen[c] >= 0) {
            System.arraycopy(kit.allowed(dir, chosen[c]), 0, support, 0, words);
            return;
        }
        Arrays.fill(support, 0L);
        int base = c * words;
        for (int w = 0; w < words; w++) {
            long bits = cand[base + w];
            while (bits != 0) {
                int t = (w << 6) + Long.numberOfTrailingZeros(bits);
                bits &= bits - 1;
                long[] a = kit.allowed(dir, t);
                for (int v = 0; v < words; v++) support[v] |= a[v];
            }
        }
    }

    private boolean isEmpty(int c) {
        int base = c * words;
        for (int w = 0; w < words; w++) if (cand[base + w] != 0) return false;
        return true;
    }

    private int count(int c) {
        int n = 0, base = c * words;
        for (int w = 0; w < words; w++) n += Long.bitCount(cand[base + w]);
        return n;
    }

    /**
     * Distinct choices remaining in {@code c}: candidates sharing a group
     * count once. Kits without look-alike tiles answer the plain count.
     */
    int choices(int c) {
        // For example, candidates {0, 2, 3} with group[2] = 0 give 2 choices.
        if (!kit.lookAlikes()) return count(c);
        int n = 0, base = c * words;
        groupStamp++;
        for (int w = 0; w < words; w++) {
            for (long bits = cand[base + w]; bits != 0; bits &= bits - 1) {
                int group = kit.group((w << 6) + Long.numberOfTrailingZeros(bits));
                if (groupSeen[group] != groupStamp) {
                    groupSeen[group] = groupStamp;
                    n++;
                }
            }
        }
        return n;
    }

    private void record(int c) {
        // Both arrays double together, so trailWords always has words longs per trailCell slot.
        if (trailSize == trailCell.length) {
            trailCell = Arrays.copyOf(trailCell, trailSize * 2);
            trailWords = Arrays.copyOf(trailWords, trailSize * 2 * words);
        }
        trailCell[trailSize] = c;
        System.arraycopy(cand, c * words, trailWords, trailSize * words, words);
        trailSize++;
    }

    /**
     * Restores newest first, so a cell recorded several times after the mark ends with its oldest
     * recorded domain. Every restored cell is retiered, but chosen is left for recover to reset.
     */
    private void undoTo(int mark) {
        while (trailSize > mark) {
            trailSize--;
            System.arraycopy(trailWords, trailSize * words, cand, trailCell[trailSize] * words, words);
            touch(trailCell[trailSize]);
        }
    }

    /** Settles a cell's bucket membership from its current domain, so observation and propagation cannot disagree about who is free. */
    private void touch(int c) {
        // Decided or voided cells get tier -1, which removes them from every bucket.
        int now = chosen[c] < 0 && !voided[c] ? choices(c) : -1;
        int was = bucketOf[c];
        if (now == was) return;
        if (was >= 0) { bucket[was][c >>> 6] &= ~(1L << (c & 63)); inBucket[was]--; }
        if (now >= 0) {
            // A tier's bitset is allocated the first time any cell enters it.
            if (bucket[now] == null) bucket[now] = new long[(cells + 63) >>> 6];
            bucket[now][c >>> 6] |= 1L << (c & 63);
            inBucket[now]++;
        }
        bucketOf[c] = now;
    }

    /** The lowest occupied tier, random within it: one count test per empty tier, word scans only to find the member. */
    private int lowestEntropyCell() {
        // Decisions only happen once drain has emptied the queue, so rewinding both indices to 0
        // loses nothing.
        qTail = 0;
        qHead = 0; // the queue is drained before decisions; reset its indices
        for (int n = 0; n < inBucket.length; n++) {
            int ties = inBucket[n];
            if (ties == 0) continue;
            // Skip selects a uniform member among the ties. Whole words are passed by popcount,
            // then low bits are cleared. For example, word counts of 3 and 2 with skip 4 land in
            // word 1 with skip 1, which returns that word's second member.
            int skip = ties == 1 ? 0 : random.nextInt(ties);
            long[] cellsWith = bucket[n];
            int w = 0;
            while (true) {
                // Popcount sized the tier, so the cursor cannot leave the words
                // holding its members.
                int here = Long.bitCount(cellsWith[w]);
                if (skip < here) break;
                skip -= here;
                w++;
            }
            long bits = cellsWith[w];
            while (skip > 0) { bits &= bits - 1; skip--; }
            return (w << 6) + Long.numberOfTrailingZeros(bits);
        }
        return -1;
    }

    /** Picks a tile from the cell's candidates in proportion to their weights, adjusted by any cell weights. */
    private int pickTile(int c) {
        int base = c * words;
        // weights is indexed by tile so the second pass can reuse each candidate's weight.
        double total = 0, last = -1;
        double[] weights = new double[kit.size()];
        for (int w = 0; w < words; w++) {
            long bits = cand[base + w];
            while (bits != 0) {
                int t = (w << 6) + Long.numberOfTrailingZeros(bits);
                bits &= bits - 1;
                double weight = kit.tile(t).weight();
                if (cellWeights != null) weight = cellWeights.weight(c, t, weight);
                weights[t] = weight;
                total += weight;
                last = t;
            }
        }
        // The negated test also catches a NaN total, as well as zero or negative totals; those
        // cases fall back to a uniform pick.
        if (!(total > 0)) return lastResort(c);
        // A roulette pick: with weights 1 and 3 the total is 4, and v = 2.5 falls to 1.5 and then
        // -1.5, selecting the second tile.
        double v = random.nextDouble() * total;
        for (int w = 0; w < words; w++) {
            long bits = cand[base + w];
            while (bits != 0) {
                int t = (w << 6) + Long.numberOfTrailingZeros(bits);
                bits &= bits - 1;
                v -= weights[t];
                if (v < 0) return t;
            }
        }
        // Reached only when rounding keeps v from going below zero; the last candidate is then
        // returned.
        return (int) last;
    }

    /** Uniform pick among the cell's candidates, for when no weight is positive. */
    private int lastResort(int c) {
        // The cell must have at least one candidate, because nextInt rejects a bound of 0.
        int base = c * words, skip = random.nextInt(count(c));
        for (int w = 0; w < words; w++) {
            long bits = cand[base + w];
            int here = Long.bitCount(bits);
            if (skip >= here) { skip -= here; continue; }
            while (skip > 0) { bits &= bits - 1; skip--; }
            return (w << 6) + Long.numberOfTrailingZeros(bits);
        }
        return -1;
    }

    /** Records the decision point, applies the assignment, and propagates. */
    private int decide(int cell, int tile) {
        decisions++;
        // The mark is taken before the cell's own record, so undoing to it also restores the
        // cell's domain from before the decision.
        frameCell[depth] = cell;
        frameTile[depth] = tile;
        frameMark[depth] = trailSize;
        depth++;
        record(cell);
        int base = cell * words;
        Arrays.fill(cand, base, base + words, 0L);
        cand[base + (tile >>> 6)] = 1L << (tile & 63);
        // chosen is set before touch so the cell leaves the buckets, and support from this cell
        // then uses its single tile's row.
        chosen[cell] = tile;
        touch(cell);
        enqueue(cell);
        return drain();
    }

    /** The real backtrack: rolls stack frames back until the failing cell's domain survives, discharging the attempt budget. */
    private int recover(int failed) {
        // Each popped frame costs one backtrack from the budget shared across the whole solve.
        while (depth != 0 && backtracks < budget) {
            backtracks++;
            depth--;
            int cell = frameCell[depth], tile = frameTile[depth];
            undoTo(frameMark[depth]);
            chosen[cell] = -1;
            // Recorded after undoTo, so this narrowing sits above the earlier frame's mark and is
            // undone if that frame is popped later.
            record(cell);
            cand[cell * words + (tile >>> 6)] &= ~(1L << (tile & 63));
            touch(cell);
            // Removing the tried tile left nothing, so this cell becomes the failure and the next
            // frame down is popped.
            if (isEmpty(cell)) { failed = cell; continue; }
            enqueue(cell);
            int next = drain();
            if (next < 0) return -1;
            failed = next;
        }
        // Budget spent or nothing left to undo: void the failing cell and propagate again.
        voidCell(failed);
        return propagateAll();
    }

    private void voidCell(int c) {
        voided[c] = true;
        chosen[c] = -1;
        Arrays.fill(cand, c * words, c * words + words, 0L);
        voids.add(new Vec3i(x(c), y(c), z(c)));
        // touch moves the cell out of its tier; it is skipped when no buckets have been allocated
        // yet.
        if (bucketOf != null) touch(c);
    }
}
