/*
 * Turns the tiles of a CellSource into address lines: for each mark it finds the cells whose tile
 * carries the mark on some face, splits each cell's marked faces into paths, and walks each path
 * from cell to neighbour until the line stops, loops or runs into ungenerated ground. trace scans
 * the whole source through forEach, while through looks up only the cells the walks reach. The
 * walks of one trace share a map of walked path bits, so a path already in a line never starts
 * another.
 */
package com.ixvitia.minecraft.kowloon_core.world.addresses;

import com.ixvitia.minecraft.kowloon_core.model.AddressMarks;
import com.ixvitia.minecraft.kowloon_core.model.Direction;
import com.ixvitia.minecraft.kowloon_core.model.Kit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntUnaryOperator;

/// Traces the runs of address marks through the cells of a [CellSource].
public final class Lines
{
    /**
     * Faces are indexed by ordinal throughout, both here and in the bit masks.
     */
    private static final Direction[] FACES = Direction.values();

    /// What [walk] returns when it comes back round to the cell and path it started from.
    private static final int LOOPS = -2;

    private Lines()
    {
    }

    /// Every line of every address mark in the kit.
    public static List<Line> trace(Kit kit, CellSource tiles)
    {
        var lines = new ArrayList<Line>();
        for (var mark : kit.addresses().lines())
        {
            lines.addAll(trace(kit, tiles, mark));
        }

        return lines;
    }

    /// The faces of a tile the mark is on, as a bit mask by face ordinal. The kit's tiles are worked out up front;
    /// tiles that are not the kit's (negative) are asked of `tiles` once each.
    private static IntUnaryOperator facesOfTiles(Kit kit, CellSource tiles, AddressMarks.Line mark)
    {
        var faces = new int[kit.size()];
        for (var tile = 0; tile < kit.size(); tile++)
        {
            for (var face : FACES)
            {
                if (mark.on(kit.tiles().get(tile).connector(face), kit.builtConnector(tile, face), face))
                {
                    // Bit i is set when the mark is on the face with ordinal i; a tile with no
                    // marked face keeps 0.
                    faces[tile] |= 1 << face.ordinal();
                }
            }
        }

        // The cache belongs to the returned operator, so each trace or through call asks about
        // each foreign id once.
        Map<Integer, Integer> gone = new HashMap<>();
        return index -> index >= 0 ? faces[index] :
                gone.computeIfAbsent(index, tile ->
                {
                    var found = 0;
                    var built = tiles.built(tile);
                    var placed = tiles.placed(tile);
                    for (var face : FACES)
                    {
                        if (mark.on(placed.get(face), built.get(face), face))
                        {
                            found |= 1 << face.ordinal();
                        }
                    }

                    return found;
                });
    }

    private static List<Line> trace(Kit kit, CellSource tiles, AddressMarks.Line mark)
    {
        var ofTile = facesOfTiles(kit, tiles, mark);

        /// Every marked cell and its marked faces.
        var cells = new LongIntMap();
        tiles.forEach((x, layer, z, tile) ->
        {
            var marked = ofTile.applyAsInt(tile);
            // Cells with no marked face are left out, so they never start a line.
            if (marked != 0)
            {
                cells.put(Cells.pack(x, layer, z), marked);
            }
        });

        // A cell not in the map reads as no faces, so a walk stops there.
        return trace(mark, cells.sortedKeys(), cell -> cells.get(cell, 0), tiles);
    }

    /// The lines of one mark through the given cells. Only the cells the walks reach are asked of `tiles`, each once.
    public static List<Line> through(Kit kit, CellSource tiles, AddressMarks.Line mark, long[] cells)
    {
        var ofTile = facesOfTiles(kit, tiles, mark);
        var known = new LongIntMap();
        var faces = (Faces) cell ->
        {
            // -1 marks a cell not yet asked about, since 0 is a real answer meaning no marked
            // face.
            var found = known.get(cell, -1);
            if (found < 0)
            {
                var tile = tiles.tile(Cells.x(cell), Cells.layer(cell), Cells.z(cell));
                found = tile == CellSource.NONE ? 0 : ofTile.applyAsInt(tile);
                known.put(cell, found);
            }

            return found;
        };

        var with = new LongList(cells.length);
        for (var cell : cells)
        {
            // Besides filtering, this fills the cache for every given cell.
            if (faces.at(cell) != 0)
            {
                with.add(cell);
            }
        }

        /// Sorted so duplicates sit together and can be dropped in place.
        var order = with.toArray();
        Arrays.sort(order);
        var kept = 0;
        for (var i = 0; i < order.length; i++)
        {
            if (i == 0 || order[i] != order[i - 1])
            {
                order[kept++] = order[i];
            }
        }

        return trace(mark, Arrays.copyOf(order, kept), faces, tiles);
    }

    private interface Faces
    {
        int at(long cell);
    }

    /// Starts a line at every path not yet walked, nearest cell first, then orders the lines by their first, second
    /// and last cells.
    private static List<Line> trace(AddressMarks.Line mark, long[] order, Faces cells, CellSource tiles)
    {
        Cells.sortNearest(order);

        /// The paths walked through each cell, one bit per path.
        var walked = new LongIntMap(order.length);
        var lines = new ArrayList<Line>();
        for (var cell : order)
        {
            // Each mask indexes its paths; mask 0 has none, so unmarked cells start nothing.
            var paths = PATHS[cells.at(cell)];
            for (var p = 0; p < paths.length; p++)
            {
                // A path reached by an earlier walk is already part of a line.
                if ((walked.get(cell, 0) & (1 << p)) == 0)
                {
                    lines.add(line(mark, cells, cell, p, walked, tiles));
                }
            }
        }

        lines.sort((a, b) ->
        {
            var c = Cells.compareNearest(a.cell(0), b.cell(0));
            if (c == 0)
            {
                // A one-cell line uses its only cell as its second.
                c = Cells.compareNearest(a.cell(Math.min(1, a.length() - 1)), b.cell(Math.min(1, b.length() - 1)));
            }
            return c != 0 ? c : Cells.compareNearest(a.cell(a.length() - 1), b.cell(b.length() - 1));
        });

        return lines;
    }

    private static void walk(LongIntMap walked, long cell, int path)
    {
        walked.put(cell, walked.get(cell, 0) | (1 << path));
    }

    /// The whole line through path `path` of `from`, walked out of both its faces. A loop starts at its nearest
    /// cell; any other line starts at whichever end is nearer.
    private static Line line(AddressMarks.Line mark, Faces cells, long from, int path,
                             LongIntMap walked, CellSource tiles)
    {
        var key = mark.key();
        var cut = mark.center();
        walk(walked, from, path);
        // The walk leaves by face a first; b is Line.REAL when the start cell is a dead end.
        var first = PATHS[cells.at(from)][path];

        var ahead = new LongList();
        var aheadEnds = walk(cells, from, path, first.a(), ahead, walked, cut, tiles);
        var all = new LongList(ahead.size() + 1);
        // The walk re-entered the start on the same path, so ahead holds every other cell of the
        // ring once.
        if (aheadEnds == LOOPS)
        {
            all.add(from);
            all.addAll(ahead);
            return new Line(key, CellList.of(fromNearest(all.toArray())), true);
        }

        var behind = new LongList();
        // At a dead end the start cell is itself a real end, so nothing lies behind.
        var behindEnds = first.b() == Line.REAL ? Line.REAL
                : walk(cells, from, path, first.b(), behind, walked, cut, tiles);
        // Reversed so the line runs from the far end ahead, through the start, to the far end
        // behind; the ahead walk's result thus describes the start.
        ahead.reverse();
        all.addAll(ahead);
        all.add(from);
        all.addAll(behind);

        var line = new Line(key, CellList.of(all.toArray()), false, aheadEnds, behindEnds);
        // Flipped when its last cell is nearer, so every non-loop line starts at its nearer end.
        return Cells.compareNearest(all.get(all.size() - 1), all.get(0)) < 0 ? line.reversed() : line;
    }

    /// Walks from `from` out of face `out`, marking and adding every cell reached, until the line ends. Returns
    /// [LOOPS] on coming back to `from` on `fromPath`, the face it left by when the next cell is not generated yet,
    /// and [Line.REAL] otherwise. With `cut`, the line ends where it would cross `x = 0` or `z = 0`.
    private static int walk(Faces cells, long from, int fromPath, int out,
                            LongList reached, LongIntMap walked, boolean cut, CellSource tiles)
    {
        var cell = from;
        while (true)
        {
            var step = FACES[out].offset();
            var next = Cells.add(cell, step.x(), step.y(), step.z());
            // Checked before the step is taken, so the cell on the far side of the axis is never
            // added; stepping from x = 0 to x = -1 counts as crossing.
            if (cut && acrossCenter(cell, next))
            {
                return Line.REAL;
            }

            var in = FACES[out].opposite().ordinal();
            var faces = cells.at(next);
            if ((faces & (1 << in)) == 0)
            {
                // The neighbour does not carry the mark on the facing side: in generated ground
                // the line truly ends, otherwise it stays open through out.
                return tiles.generated(Cells.x(next), Cells.layer(next), Cells.z(next)) ? Line.REAL : out;
            }

            var paths = PATHS[faces];
            var fresh = -1;
            // paths gives each face to at most one path, so at most one matches.
            for (var p = 0; p < paths.length; p++)
            {
                if (paths[p].has(in))
                {
                    fresh = p;
                }
            }

            if (fresh < 0)
            {
                // The entering face is marked but in no path, as when three faces are unpaired or
                // one sits beside a straight path.
                return Line.REAL;
            }

            if (next == from && fresh == fromPath)
            {
                // Checked before marking, so the start cell is not added to reached a second time.
                return LOOPS;
            }

            walk(walked, next, fresh);
            reached.add(next);
            out = paths[fresh].other(in);
            if (out == Line.REAL)
            {
                // The path just entered is a dead end.
                return Line.REAL;
            }

            cell = next;
        }
    }

    /// Whether two cells lie on different sides of `x = 0` or of `z = 0`.
    static boolean acrossCenter(long a, long b)
    {
        // x = 0 and x = -1 differ, so a step between them crosses; x = 0 and x = 1 do not.
        return (Cells.x(a) < 0) != (Cells.x(b) < 0) || (Cells.z(a) < 0) != (Cells.z(b) < 0);
    }

    /// A way through a cell between faces `a` and `b`; `b` is [Line.REAL] for a dead end.
    private record Path(int a, int b)
    {
        boolean has(int face)
        {
            return a == face || b == face;
        }

        int other(int face)
        {
            // For a dead end, the other face of a is Line.REAL.
            return a == face ? b : a;
        }
    }

    /// How many separate paths run through a cell with these faces marked.
    public static int pathsThrough(int faces)
    {
        return PATHS[faces].length;
    }

    /// The paths through a cell, for every mask of marked faces.
    private static final Path[][] PATHS = new Path[1 << FACES.length][];

    static
    {
        for (var faces = 0; faces < PATHS.length; faces++)
        {
            // Built once for every mask, so walks find a cell's paths with an array lookup.
            PATHS[faces] = paths(faces).toArray(Path[]::new);
        }
    }

    /// Opposite marked faces pair into straight paths. Of the faces left, two make a turn, and one alone is a dead
    /// end if nothing else passes through the cell.
    private static List<Path> paths(int faces)
    {
        var paths = new ArrayList<Path>(3);
        final var left = new ArrayList<Integer>(3);
        for (var face : FACES)
        {
            var f = face.ordinal();
            var opposite = face.opposite().ordinal();
            if ((faces & (1 << f)) != 0)
            {
                if ((faces & (1 << opposite)) == 0)
                {
                    left.add(f);
                }
                else if (f < opposite)
                {
                    // Each opposite pair is seen from both of its faces; f < opposite records it
                    // once.
                    paths.add(new Path(f, opposite));
                }
            }
        }

        if (left.size() == 2)
        {
            paths.add(new Path(left.get(0), left.get(1)));
        }
        else if (left.size() == 1 && paths.isEmpty())
        {
            // A lone unpaired face next to a straight path gets no path, so walks arriving through
            // it stop.
            paths.add(new Path(left.get(0), Line.REAL));
        }
        return paths;
    }

    /// The loop turned to start at its nearest cell and to run on towards the nearer of that cell's neighbours.
    private static long[] fromNearest(long[] loop)
    {
        var n = loop.length;
        var first = 0;
        for (var i = 1; i < n; i++)
        {
            if (Cells.compareNearest(loop[i], loop[first]) < 0)
            {
                first = i;
            }
        }

        var after = loop[(first + 1) % n];
        var before = loop[(first + n - 1) % n];
        // Example: a ring A, B, C, D with C nearest: after is D and before is B; if D is not
        // farther the result is C, D, A, B, otherwise C, B, A, D.
        var forwards = Cells.compareNearest(after, before) <= 0;

        var out = new long[n];
        for (var i = 0; i < n; i++)
        {
            // floorMod keeps first - i in range; first 2, i 3, n 4 gives index 3.
            out[i] = loop[Math.floorMod(forwards ? first + i : first - i, n)];
        }

        return out;
    }
}
