/*
 * Assigns addresses to traced lines and their member tiles, and answers per-cell lookups of the
 * resulting values. A build matches the traced lines against an earlier result, lets Naming give
 * each line a name and serial, and indexes every line cell as a place. It then scans member tiles
 * for marks whose faces meet a line of the mark's kind, keeps the nearest joint per mark, and
 * numbers the joints per line and mark. Lookups merge a cell's own member numbers with the values
 * of the lines they meet and of the lines at the cell, with earlier sources winning. The result
 * also serves as the Earlier for the next build, and a report tallies counts and ambiguous
 * choices.
 */
package com.ixvitia.minecraft.kowloon_core.world.addresses;

import com.ixvitia.minecraft.kowloon_core.model.AddressMarks;
import com.ixvitia.minecraft.kowloon_core.model.Connector;
import com.ixvitia.minecraft.kowloon_core.model.Direction;
import com.ixvitia.minecraft.kowloon_core.model.Kit;
import com.ixvitia.minecraft.kowloon_core.model.Vec3i;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.IntFunction;

/**
 * Addresses of the traced lines: each line's name and serial from {@link Naming}, and the numbers
 * that address marks on member tiles take from the lines they meet, looked up by cell.
 */
public final class Addresses implements Earlier {

  /**
   * Centre distance of a joint whose mark does not count from the centre; fromCenter also returns
   * it for a purely vertical run.
   */
  private static final int NO_CENTER = Integer.MIN_VALUE;
  /**
   * Ends every place and member chain, and stands for no line, no place or no mark in lookups and
   * tables.
   */
  private static final int NONE = -1;
  /**
   * Position of a member whose number cannot be given yet; number() returns null for it and the
   * report tallies it under waiting.
   */
  private static final int WAITING = Integer.MIN_VALUE + 1;

  /** A mark on a member cell that meets a line. */
  private static final class Joint {
    /**
     * Index of the mark in the kit's member marks; it is also the bit used in the open-face masks.
     */
    final int mark;
    final long member;
    /**
     * Index of the touched line; at is the touched place's index along it.
     */
    final int line;
    final int at;
    final boolean right;
    /** The line owning the member cell, or -1 for a tile on no line. */
    final int owner;
    /**
     * Index of the member cell on owner, or -1 for a tile on no line; the nearest comparator sorts
     * lower indices first, and number() takes the lowest per line as that line's origin.
     */
    final int from;
    /**
     * Tiles from the centre for a CENTER-counted mark, otherwise NO_CENTER.
     */
    final int center;
    /**
     * Set when the same mark, on another face of this tile or on any tile of the same owner line,
     * faces ungenerated world.
     */
    boolean unsettled;
    /**
     * Filled in by number(): the 1-based count, doubled or doubled minus one for odd/even marks,
     * or WAITING.
     */
    int position;

    Joint(final int mark, final long member, final int line, final int at, final boolean right,
        final int owner, final int from, final int center) {
      this.mark = mark;
      this.member = member;
      this.line = line;
      this.at = at;
      this.right = right;
      this.owner = owner;
      this.from = from;
      this.center = center;
    }
  }

  /**
   * Oriented lines; every int parameter named line indexes this list.
   */
  private final List<Line> lines;
  /**
   * Per line: a loop, a line with no open start, or one kept from a settled earlier line; a count
   * from the start waits until this holds.
   */
  private final boolean[] settled;
  /**
   * Per line, the index of the earlier named line it kept, or negative; null without an earlier
   * result.
   */
  private final int[] kept;
  /** Cells to look for members at; null to scan every tile. */
  private final long[] memberCells;

  /**
   * Per-line serials from Naming; they break ties between lines, lower first.
   */
  private final int[] serials;
  private final Naming naming;
  private final List<AddressMarks.Member> marks;

  /** Every place: what the line owns at each of its blocks, in line order. */
  private final LongIntMap placeOf;
  /**
   * Parallel arrays indexed by place: owning line, index on that line, and the next place at the
   * same cell. Places are numbered line by line in ascending index, and each chain from placeOf
   * runs in that order.
   */
  private final int[] placeLine;
  private final int[] placeIndex;
  private final int[] placeNext;

  /** Members of tiles on no line, by cell; members on a line's cells hang from that line. */
  private final LongIntMap memberOf;
  /**
   * Per line, the head of the memberNext chain of members whose own cell lies on that line; NONE
   * when there are none.
   */
  private final int[] lineMember;

  /**
   * Parallel arrays indexed by membership, in the order joints() returned them: mark, touched
   * line, position, and the next membership in the same cell chain or owner chain.
   */
  private int[] memberMark;
  private int[] memberLine;
  private int[] memberPosition;
  private int[] memberNext;

  private static final int RECENT = 4096;
  /** Recently assembled line values; the least recently used are dropped first. */
  private final Map<Integer, Map<String, String>> recent =
      new LinkedHashMap<Integer, Map<String, String>>(RECENT * 4 / 3 + 1, 0.75F, true) {
        // Access order is on, so a get moves a line to the newest end; after each put the eldest
        // entry is evicted once more than RECENT lines are held. The initial capacity is sized so
        // RECENT entries fit at the 0.75 load factor.
        @Override
        protected boolean removeEldestEntry(final Map.Entry<Integer, Map<String, String>> eldest) {
          return size() > RECENT;
        }
      };
  /** Marks that met no line, per key. */
  private final Map<String, Integer> unaddressed = new TreeMap<>();
  /**
   * Numbered members per mark key; the next map holds members left WAITING. Both are filled in the
   * constructor.
   */
  private final Map<String, Integer> counted = new TreeMap<>();
  private final Map<String, Integer> waiting = new TreeMap<>();
  /**
   * Tallies of ambiguous choices: several candidate lines at a touched cell, a mark met twice, and
   * member chains leading back onto their own path.
   */
  private final Map<Choice, Integer> choices = new EnumMap<>(Choice.class);
  /**
   * Copied from Naming at construction.
   */
  private final Map<String, Integer> reusedNames;

  public enum Choice {BETWEEN_LINES, JOINED_TWICE, LOOPED}

  /**
   * Tallies for one build: lines is the number of lines per key, and changed is the number of
   * earlier cells whose values now differ.
   */
  public record Report(Map<String, Integer> lines,
                       Map<String, Integer> members,
                       Map<String, Integer> unaddressed,
                       Map<Choice, Integer> choices, Map<String, Integer> reusedNames,
                       int changed,
                       Map<String, Integer> waiting) {

  }

  /**
   * One member's mark key, touched line, position and shown number; number is null and position is
   * WAITING while it waits.
   */
  public record Membership(String key, int line, int position, String number) {

  }

  /**
   * Full build with seed 0 and no earlier result, so nothing is kept, oriented or compared.
   */
  public static Addresses of(final Kit kit, final CellSource tiles) {
    return of(kit, tiles, 0L, null);
  }

  public static Addresses of(final Kit kit, final CellSource tiles, final long seed,
      final Earlier earlier) {
    // Traces lines from the tiles and scans every tile for members; the live flag is false here
    // and is passed only to Naming.
    return of(kit, tiles, seed, earlier, Lines.trace(kit, tiles), null, false);
  }

  public static Addresses live(final Kit kit, final CellSource tiles, final long seed,
      final Earlier earlier) {
    return of(kit, tiles, seed, earlier, Lines.trace(kit, tiles), null, true);
  }

  /** Looks for members only at {@code memberCells}. */
  public static Addresses live(final Kit kit, final CellSource tiles, final long seed,
      final Earlier earlier, final List<Line> lines, final long[] memberCells) {
    return of(kit, tiles, seed, earlier, lines, memberCells, true);
  }

  private static Addresses of(final Kit kit, final CellSource tiles, final long seed,
      final Earlier earlier, final List<Line> lines, final long[] memberCells, final boolean live) {
    // Kept and the oriented lines come from Naming, matched against the earlier named lines; with
    // no earlier result both are skipped and the lines are used as traced.
    final List<Earlier.Named> named = earlier == null ? null : earlier.named();
    final int[] kept = earlier == null ? null : Naming.kept(lines, named);
    final List<Line> oriented = kept == null ? lines : Naming.oriented(lines, kept, named);
    final boolean[] settled = new boolean[oriented.size()];
    for (int l = 0; l < settled.length; l++) {
      final Line line = oriented.get(l);
      // A loop or a line with no open start can be counted from its start now; otherwise only a
      // kept earlier line that was settled carries the settled state over.
      settled[l] =
          line.loop() || line.startOpen() == Line.REAL || (kept != null && kept[l] >= 0 &&
              named.get(kept[l]).settled());
    }
    // Earlier is passed on only for a full scan, so changed stays 0 when members are looked for at
    // given cells only.
    return new Addresses(kit, tiles, oriented, new Naming(kit, oriented, seed, earlier, named, kept,
            live), memberCells == null ? earlier : null, settled, memberCells, kept);
  }

  private Addresses(final Kit kit, final CellSource tiles, final List<Line> lines,
      final Naming naming, final Earlier earlier, final boolean[] settled, final long[] memberCells,
      final int[] kept) {
    this.lines = List.copyOf(lines);
    this.settled = settled;
    this.kept = kept;
    this.memberCells = memberCells;
    serials = naming.serials;

    this.naming = naming;

    reusedNames = Map.copyOf(naming.reused);
    highest = Map.copyOf(naming.highest);

    marks = kit.addresses().members();

    // Places total the lengths of all lines, so a cell on several lines gets one place per line
    // visit.
    int total = 0;
    for (final Line line : lines) {
      total += line.length();
    }

    placeOf = new LongIntMap(total);
    placeLine = new int[total];
    placeIndex = new int[total];
    placeNext = new int[total];
    // Filling backwards and prepending each place makes every chain read from placeOf list its
    // places in ascending line, then index, order; linesAt therefore returns lines in ascending
    // order.
    int place = total;
    for (int l = lines.size() - 1; l >= 0; l--) {
      final Line line = lines.get(l);
      for (int i = line.length() - 1; i >= 0; i--) {
        place--;
        final long cell = line.cell(i);
        placeLine[place] = l;
        placeIndex[place] = i;
        placeNext[place] = placeOf.get(cell, NONE);
        placeOf.put(cell, place);
      }
    }

    // Joints must be numbered before their positions are copied into the member arrays below.
    final List<Joint> joints = joints(kit, tiles);
    number(joints);

    final int n = joints.size();
    memberMark = new int[n];
    memberLine = new int[n];
    memberPosition = new int[n];
    memberNext = new int[n];
    memberOf = new LongIntMap(n);
    lineMember = new int[lines.size()];
    Arrays.fill(lineMember, NONE);
    // Members are chained backwards so each chain runs in joint order. A member whose cell lies on
    // a line hangs only from its owner line and is not found by cell in memberOf.
    for (int m = n - 1; m >= 0; m--) {
      final Joint joint = joints.get(m);
      memberMark[m] = joint.mark;
      memberLine[m] = joint.line;
      memberPosition[m] = joint.position;
      (joint.position == WAITING ? waiting : counted).merge(marks.get(joint.mark).key(), 1,
          Integer::sum);
      if (joint.from < 0) {
        memberNext[m] = memberOf.get(joint.member, NONE);
        memberOf.put(joint.member, m);
      } else {
        memberNext[m] = lineMember[joint.owner];
        lineMember[joint.owner] = m;
      }
    }

    // Only lines with members can lead anywhere; countLoops adds to the LOOPED tally.
    for (int l = 0; l < lines.size(); l++) {
      if (lineMember[l] != NONE) {
        countLoops(l, new HashSet<>(), l);
      }
    }

    // Every cell the earlier result knew is compared with its values now; this also fills the line
    // cache.
    final int[] differ = {0};
    if (earlier != null) {
      earlier.visit((cell, was) -> {
        if (!was.equals(values(cell))) {
          differ[0]++;
        }
      });
    }
    changed = differ[0];
  }

  /**
   * Every mark on a member tile that meets a line, and whether the cell beyond it is still
   * ungenerated.
   */
  private List<Joint> joints(final Kit kit, final CellSource tiles) {
    // Mark index per tile and face, NONE where the face carries none, and whether a tile has any
    // mark at all, so the scan can skip unmarked tiles.
    final int faces = Direction.values().length;
    final int[] marked = new int[kit.size() * faces];
    final boolean[] any = new boolean[kit.size()];
    for (int tile = 0; tile < kit.size(); tile++) {
      for (final Direction face : Direction.values()) {
        final AddressMarks.Member mark =
            kit.addresses().member(kit.tiles().get(tile).connector(face),
                    kit.builtConnector(tile, face), face)
                .orElse(null);
        marked[tile * faces + face.ordinal()] = mark == null ? NONE : marks.indexOf(mark);
        any[tile] |= mark != null;
      }
    }

    /* Marks of tiles outside the kit, per code; the last slot tells whether there is any. */
    final Map<Integer, int[]> gone = new HashMap<>();
    // Negative tile codes are resolved from the source's placed and built connectors and cached,
    // since one code may recur at many cells.
    final IntFunction<int[]> ofGone = code -> gone.computeIfAbsent(code, c -> {
      final int[] found = new int[faces + 1];
      final Map<Direction, Connector> built = tiles.built(c);
      final Map<Direction, Connector> placed = tiles.placed(c);
      for (final Direction face : Direction.values()) {
        final AddressMarks.Member mark =
            kit.addresses().member(placed.get(face), built.get(face), face).orElse(null);
        found[face.ordinal()] = mark == null ? NONE : marks.indexOf(mark);
        if (mark != null) {
          found[faces] = 1;
        }
      }
      return found;
    });

    /* Cells to look at: every tile that can carry a mark, or only the given cells. */
    final LongList visits = new LongList();
    if (memberCells == null) {
      tiles.forEach((x, layer, z, tileIndex) -> {
        if (tileIndex >= 0 ? any[tileIndex] : ofGone.apply(tileIndex)[faces] == 1) {
          visits.add(Cells.pack(x, layer, z));
        }
      });
    } else {
      // Given cells are copied, sorted and deduplicated, and cells with no tile or no marked face
      // are dropped.
      final long[] given = memberCells.clone();
      Arrays.sort(given);
      for (int i = 0; i < given.length; i++) {
        if (i <= 0 || given[i] != given[i - 1]) {
          final int tile =
              tiles.tile(Cells.x(given[i]), Cells.layer(given[i]), Cells.z(given[i]));
          if (tile != NONE && (tile >= 0 ? any[tile] : ofGone.apply(tile)[faces] == 1)) {
            visits.add(given[i]);
          }
        }
      }
    }
    // Visiting in nearest order fixes the order of the kept joints and the order in which owner
    // lines enter ofMemberLines.
    final long[] order = visits.toArray();
    Cells.sortNearest(order);

    /* Among joints of one mark the nearest wins. */
    final Comparator<Joint> nearest =
        Comparator.<Joint>comparingInt(j -> j.from).thenComparingInt(j -> serials[j.line])
            .thenComparingInt(j -> j.at).thenComparing((a, b) -> Cells.compareNearest(a.member,
                b.member));

    // ofTile collects the joints of one cell whose tile is on no line. ofMemberLines collects, per
    // owner line, the joints of all member cells on that line, so each owner line keeps at most
    // one joint per mark across all its cells.
    final List<Joint> kept = new ArrayList<>();
    final Map<Integer, List<Joint>> ofMemberLines = new LinkedHashMap<>();
    final List<Joint> ofTile = new ArrayList<>(6);
    final Map<Integer, Long> openOfLines = new HashMap<>();
    for (final long cell : order) {
      // Head of the places at this cell; NONE for a tile on no line.
      final int own = placeOf.get(cell, NONE);
      final int tile = tiles.tile(Cells.x(cell), Cells.layer(cell), Cells.z(cell));

      ofTile.clear();
      long openOfTile = 0L;
      for (final Direction face : Direction.values()) {
        final int code = tile >= 0 ? marked[tile * faces + face.ordinal()] : ofGone.apply(tile)[face.ordinal()];
        if (code == NONE) {
          continue;
        }
        final AddressMarks.Member mark = marks.get(code);
        /* A mark of the kind of line the member cell itself lies on is no joint. */
        boolean lineSide = false;
        for (int p = own; p != NONE; p = placeNext[p]) {
          lineSide |= lines.get(placeLine[p]).key().equals(mark.of());
        }
        if (lineSide) {
          continue;
        }
        // The cell beyond the marked face is where a line must pass for the mark to meet it.
        final Vec3i step = face.offset();
        final long beyond = Cells.add(cell, step.x(), step.y(), step.z());
        /* Beyond ungenerated world the mark cannot be settled yet. */
        if (!tiles.generated(Cells.x(beyond), Cells.layer(beyond), Cells.z(beyond))) {
          // The open bit is per mark, not per face, so a mark open on any face marks every kept
          // joint of that mark on this tile, or on this owner line, as unsettled.
          if (own == NONE) {
            openOfTile |= 1L << code;
          } else {
            for (int p = own; p != NONE; p = placeNext[p]) {
              openOfLines.merge(placeLine[p], 1L << code, (a, b) -> a | b);
            }
          }
          continue;
        }

        // The line is looked up at the cell beyond, with the face turned back toward the member.
        final int touched = touched(beyond, face.opposite(), mark.of());
        if (touched == NONE) {
          // A mark facing generated world with no line of its kind there counts as unaddressed and
          // makes no joint.
          unaddressed.merge(mark.key(), 1, Integer::sum);
        } else {
          // CENTER marks take a distance from the origin and a side relative to it; other marks
          // take their side from the line's heading.
          final int center =
              mark.count() == AddressMarks.Count.CENTER ? fromCenter(touched, face) : NO_CENTER;
          final boolean right =
              center == NO_CENTER ? right(touched, face.opposite()) : rightFromCenter(touched, face);
          if (own == NONE) {
            ofTile.add(new Joint(code, cell, placeLine[touched], placeIndex[touched], right, NONE,
                NONE, center));
          } else {
            /* A member on lines hangs from every line owning its cell. */
            for (int p = own; p != NONE; p = placeNext[p]) {
              ofMemberLines.computeIfAbsent(placeLine[p], l -> new ArrayList<>(1))
                  .add(new Joint(code, cell, placeLine[touched], placeIndex[touched], right,
                      placeLine[p], placeIndex[p], center));
            }
          }
        }
      }

      // Deduplicates per mark among this tile's joints only, then flags those whose mark is also
      // open on the tile.
      int from = kept.size();
      keep(ofTile, nearest, kept);
      for (int k = from; k < kept.size(); k++) {
        kept.get(k).unsettled = (openOfTile & (1L << kept.get(k).mark)) != 0L;
      }
    }
    // Owner lines are handled after the scan, so joints from every cell on a line compete for one
    // slot per mark.
    for (final Map.Entry<Integer, List<Joint>> owned : ofMemberLines.entrySet()) {
      int from = kept.size();
      keep(owned.getValue(), nearest, kept);
      final long open = openOfLines.getOrDefault(owned.getKey(), 0L);
      for (int k = from; k < kept.size(); k++) {
        kept.get(k).unsettled = (open & (1L << kept.get(k).mark)) != 0L;
      }
    }
    return kept;
  }

  /** Adds the joints, keeping only the nearest of those with the same mark. */
  private void keep(final List<Joint> owned, final Comparator<Joint> nearest, final List<Joint> kept) {
    // Only joints added during this call are compared with each other. Every repeat counts as
    // JOINED_TWICE whether or not it replaces the kept joint, and ties keep the earlier one.
    final int from = kept.size();
    for (final Joint joint : owned) {
      int same = NONE;
      for (int k = from; k < kept.size(); k++) {
        if (kept.get(k).mark == joint.mark) {
          same = k;
        }
      }
      if (same == NONE) {
        kept.add(joint);
      } else {
        choices.merge(Choice.JOINED_TWICE, 1, Integer::sum);
        if (nearest.compare(joint, kept.get(same)) < 0) {
          kept.set(same, joint);
        }
      }
    }
  }

  /**
   * The place at the cell, on a line of the given key, that a mark meets. With several, lines
   * crossing the face are preferred, then the lowest serial, then the lowest index.
   */
  private int touched(final long cell, final Direction face, final String key) {
    // count is the number of places of the key at the cell; across is how many of them do not run
    // along the face's axis and so are preferred.
    int count = 0, first = NONE, across = 0;
    for (int p = placeOf.get(cell, NONE); p != NONE; p = placeNext[p]) {
      if (lines.get(placeLine[p]).key().equals(key)) {
        if (count++ == 0) {
          first = p;
        }
        if (!runsAlong(p, face)) {
          across++;
        }
      }
    }
    // With no candidate this returns NONE; with one, that place.
    if (count <= 1) {
      return first;
    }
    // An ambiguity is tallied only when the preferred group (across if any, else all) still holds
    // more than one place; for example, two candidates, one along and one across, yield the across
    // one without a tally.
    if ((across == 0 ? count : across) > 1) {
      choices.merge(Choice.BETWEEN_LINES, 1, Integer::sum);
    }
    int best = NONE;
    // Among the preferred group, the lowest serial wins, then the lowest index.
    for (int p = placeOf.get(cell, NONE); p != NONE; p = placeNext[p]) {
      if (lines.get(placeLine[p]).key().equals(key) && (across <= 0 || !runsAlong(p, face))) {
        final boolean better =
            best == NONE || serials[placeLine[p]] < serials[placeLine[best]] || (serials[placeLine[p]] == serials[placeLine[best]] && placeIndex[p] < placeIndex[best]);
        if (better) {
          best = p;
        }
      }
    }
    return best;
  }

  /** Whether the line runs along the face's axis into or out of the place. */
  private boolean runsAlong(final int place, final Direction face) {
    return along(heading(place, false), face) || along(heading(place, true), face);
  }

  private static boolean along(final int[] heading, final Direction face) {
    // True when the heading equals the face's offset or its negation; a null heading never
    // matches.
    final Vec3i f = face.offset();
    return heading != null && ((heading[0] == f.x() && heading[1] == f.y() && heading[2] == f.z()) || (heading[0] == -f.x() && heading[1] == -f.y() && heading[2] == -f.z()));
  }

  /** The step into the place, or out of it; null past an end of a line that is no loop. */
  private int[] heading(final int place, final boolean out) {
    final Line line = lines.get(placeLine[place]);
    final int n = line.length();
    int i = placeIndex[place];
    // Out is the step from i to i+1, in the step from i-1 to i; at index 0 of an open line the in
    // step is null, while on a loop of length 5 it runs from index 4.
    int from = out ? i : i - 1;
    int to = out ? i + 1 : i;
    // A one-cell loop falls through to the bounds check, so both of its headings are null.
    if (line.loop() && n > 1) {
      from = Math.floorMod(from, n);
      to = Math.floorMod(to, n);
    } else if (from < 0 || to >= n) {
      return null;
    } // no segment, no heading
    final long a = line.cell(from);
    final long b = line.cell(to);
    return new int[]{Cells.x(b) - Cells.x(a), Cells.layer(b) - Cells.layer(a), Cells.z(b) - Cells.z(a)};
  }

  /** Whether the member lies to the right of the line; the outgoing heading is asked first. */
  private boolean right(final int touched, final Direction towardMember) {
    final Vec3i m = towardMember.offset();
    // With heading +x and the member at +z, cross is 1·1 − 0 = 1, so right; with the member at −z
    // it is −1, so left. A vertical face or a parallel heading gives 0, so the in heading is tried
    // next, and if both fail the member counts as left.
    for (final boolean out : new boolean[]{true, false}) {
      final int[] h = heading(touched, out);
      if (h == null) {
        continue;
      }
      final int cross = h[0] * m.z() - h[2] * m.x();
      if (cross != 0) {
        return cross > 0;
      }
    }
    return false;
  }

  /**
   * Counts tiles from the origin with both sides starting at 1: 0 gives 1, −1 gives 1, 4 gives 5
   * and −4 gives 4.
   */
  private static int tilesFromCenter(final int coordinate) {
    return coordinate >= 0 ? coordinate + 1 : -coordinate;
  }

  /**
   * The axis the count runs along at the touched place: 0 for x, 2 for z, 1 for either, -1 for a
   * purely vertical run.
   */
  private int runs(final int touched, final Direction face) {
    boolean alongX = false, alongZ = false, upright = false;
    for (final boolean out : new boolean[]{true, false}) {
      final int[] h = heading(touched, out);
      if (h != null) {
        alongX |= h[0] != 0;
        alongZ |= h[2] != 0;
        upright |= h[1] != 0;
      }
    }
    // -1 only when the line moves purely vertically at this place.
    if (upright && !alongX && !alongZ) {
      return -1;
    }
    final Vec3i f = face.offset();
    // A horizontal face crosses the line, so the count runs along the other horizontal axis: an x
    // face gives 2 (z) and a z face gives 0 (x). A vertical face follows the line's own heading,
    // giving 1 if it moves along both axes or neither.
    return f.x() != 0 ? 2 : f.z() != 0 ? 0 : alongX == alongZ ? 1 : (alongX ? 0 : 2);
  }

  /** How many tiles the touched place lies from the centre along the run's axis. */
  private int fromCenter(final int touched, final Direction face) {
    // At x = 3, z = −2, a run along x gives 4, and a run along both gives max(4, 2) = 4. A
    // vertical run gives NO_CENTER, so the joint is numbered as if its mark did not count from the
    // centre.
    final long cell = lines.get(placeLine[touched]).cell(placeIndex[touched]);
    final int x = tilesFromCenter(Cells.x(cell)), z = tilesFromCenter(Cells.z(cell));
    return switch (runs(touched, face)) {
      case 0 -> x;
      case -1 -> NO_CENTER;
      case 2 -> z;
      default -> Math.max(x, z);
    };
  }

  private boolean rightFromCenter(final int touched, final Direction face) {
    final long cell = lines.get(placeLine[touched]).cell(placeIndex[touched]);
    // m points from the line toward the member; at x = 3 with the member at +z, 1·1 = 1 gives
    // right, and at x = −3 the same member is left. A vertical face gives 0, so left.
    final Vec3i m = face.opposite().offset();
    final int awayX = m.z() != 0 ? (Cells.x(cell) >= 0 ? 1 : -1) : 0;
    final int awayZ = m.x() != 0 ? (Cells.z(cell) >= 0 ? 1 : -1) : 0;
    return awayX * m.z() - awayZ * m.x() > 0;
  }

  /** Gives every joint its position, counting per line and mark. */
  private void number(final List<Joint> joints) {
    // Per line, the lowest index on it that holds a member's own cell; a line with such members
    // counts its non-ORDER marks from there.
    final Map<Integer, Integer> origins = new HashMap<>();
    for (final Joint joint : joints) {
      if (joint.from >= 0) {
        origins.merge(joint.owner, joint.from, Math::min);
      }
    }

    // Sorting by touched line and mark makes each group one run; within a group joints go along
    // the line, left before right (false sorts first), then by nearest cell.
    final List<Joint> along = new ArrayList<>(joints);
    along.sort(Comparator.<Joint>comparingInt(j -> j.line).thenComparingInt(j -> j.mark)
        .thenComparingInt(j -> j.at).thenComparing(j -> j.right)
        .thenComparing((a, b) -> Cells.compareNearest(a.member, b.member)));

    int start = 0;
    while (start < along.size()) {
      final Joint first = along.get(start);
      final AddressMarks.Member mark = marks.get(first.mark);
      final boolean split = mark.sides() == AddressMarks.Sides.ODD_EVEN;
      // ORDER counts, and counts on lines without members, run from the line's start.
      final int origin = origins.getOrDefault(first.line, 0);
      final boolean fromStart =
          mark.count() == AddressMarks.Count.ORDER || !origins.containsKey(first.line);
      /* A count from the start waits while the line is not settled. */
      final boolean waits = fromStart && !settled[first.line];
      // Odd/even marks keep separate sequential counters per side; other marks share one counter.
      int left = 0, right = 0, both = 0;
      boolean stoppedLeft = false, stoppedRight = false;
      int end;
      for (end = start;
           end < along.size() && along.get(end).line == first.line && along.get(end).mark == first.mark;
           end++) {
        final Joint joint = along.get(end);
        /* An open joint stops the ordered count on its side from there on. */
        if (mark.count() == AddressMarks.Count.ORDER && joint.unsettled) {
          if (!split || joint.right) {
            stoppedRight = true;
          }
          if (!split || !joint.right) {
            stoppedLeft = true;
          }
        }
        // Once a side is stopped, every later joint on that side waits too, since the group runs
        // in order along the line.
        final boolean stopped =
            mark.count() == AddressMarks.Count.ORDER && (joint.right ? stoppedRight : stoppedLeft);
        if (joint.unsettled || stopped) {
          joint.position = WAITING;
          continue;
        }

        final int k;
        // A centre distance takes precedence over waiting on an unsettled line, but not over an
        // open or stopped joint.
        if (joint.center != NO_CENTER) {
          k = joint.center;
        } else if (waits) {
          joint.position = WAITING;
          continue;
        } else if (mark.count() != AddressMarks.Count.ORDER) {
          // at = 7 with origin 3 gives 5; a line without members has origin 0, so the count is at
          // + 1.
          k = joint.at - origin + 1;
        } else if (!split) {
          k = ++both;
        } else if (joint.right) {
          k = ++right;
        } else {
          k = ++left;
        }
        // For odd/even marks, right takes even and left takes odd positions; the third right joint
        // gets 6 and the second left gets 3, and centre distances are split the same way.
        joint.position = !split ? k : joint.right ? 2 * k : 2 * k - 1;
      }
      start = end;
    }
  }

  /** A number is first + (position − 1)·step, zero-padded to the mark's width. */
  static String shown(final AddressMarks.Member mark, final int position) {
    // First 1, step 2, position 3 and pad 3 give 5 and "005"; a number of −7 with pad 3 gives
    // "-007". The long arithmetic keeps the product from overflowing int.
    final long number = mark.first() + (position - 1L) * mark.step();
    String digits = Long.toString(Math.abs(number));
    if (digits.length() < mark.pad()) {
      digits = "0".repeat(mark.pad() - digits.length()) + digits;
    }
    return number < 0L ? "-" + digits : digits;
  }

  private String key(final int membership) {
    return marks.get(memberMark[membership]).key();
  }

  /**
   * Null while waiting; otherwise the mark's shown number at this position.
   */
  private String number(final int membership) {
    return waits(membership)
        ? null
        : shown(marks.get(memberMark[membership]), memberPosition[membership]);
  }

  private Membership membership(final int m) {
    return new Membership(key(m), memberLine[m], memberPosition[m], number(m));
  }

  private boolean waits(final int membership) {
    return memberPosition[membership] == WAITING;
  }

  private static Long packed(final Vec3i cell) {
    /* Cells outside the packable range have no address. */
    final boolean fits = Math.abs((long) cell.x()) <= Cells.MAX_ACROSS && Math.abs((long) cell.z()) <= Cells.MAX_ACROSS && Math.abs((long) cell.y()) <= Cells.MAX_LAYER;
    // Boxed so that out-of-range cells can return null.
    return fits ? Cells.pack(cell) : null;
  }

  /** The values of a line, cached. */
  private Map<String, String> lineValues(final int line) {
    // The lock covers only the cache, so two threads may both assemble the same line, and the
    // later put replaces the earlier entry.
    synchronized (recent) {
      final Map<String, String> known = recent.get(line);
      if (known != null) {
        return known;
      }
    }
    // Top-level calls start a fresh path with the line itself as the lower bound.
    final Map<String, String> values = lineValues(line, new HashSet<>(), line);
    synchronized (recent) {
      recent.put(line, values);
    }
    return values;
  }

  private Map<String, String> lineValues(final int line, final Set<Integer> above, final int asked) {
    // Name, serial under key + '#', own member numbers, then values of met lines, all with
    // putIfAbsent so earlier entries win. Lines below asked are fetched whole through the cache,
    // so recursion either lowers asked or stays on a path that above keeps from repeating.
    final Map<String, String> values = new LinkedHashMap<>();
    final String key = lines.get(line).key();
    final String name = naming.name(line);
    if (name != null) {
      values.put(key, name);
    }
    // The serial is always present, even when Naming gives no name.
    values.put(key + '#', Integer.toString(serials[line]));

    /* The line's own members first, then the values of the lines they meet. */
    above.add(line);
    for (int m = lineMember[line]; m != NONE; m = memberNext[m]) {
      if (!waits(m)) {
        values.putIfAbsent(key(m), number(m));
      }
      final int of = memberLine[m];
      if (!above.contains(of)) {
        (of < asked ? lineValues(of) : lineValues(of, above, asked)).forEach(values::putIfAbsent);
      }
    }
    above.remove(line);
    return values;
  }

  /** Counts members that lead back to a line already on the path. */
  private void countLoops(final int line, final Set<Integer> above, final int asked) {
    // As in lineValues, only lines at or above asked are followed; the constructor starts a
    // separate pass from every line that has members.
    above.add(line);
    for (int m = lineMember[line]; m != NONE; m = memberNext[m]) {
      final int of = memberLine[m];
      if (above.contains(of)) {
        choices.merge(Choice.LOOPED, 1, Integer::sum);
      } else if (of >= asked) {
        countLoops(of, above, asked);
      }
    }
    above.remove(line);
  }

  /** The values at the cell; empty for a cell that cannot be packed. */
  @Override
  public Map<String, String> values(final Vec3i cell) {
    final Long at = packed(cell);
    return at == null ? new LinkedHashMap<>() : values(at);
  }

  /**
   * Only tiles on no line have memberOf entries; member cells on lines show their members through
   * the owner line's values.
   */
  public Map<String, String> values(final long at) {
    final Map<String, String> values = new LinkedHashMap<>();
    /* The cell's own members first, then their lines, then the cell's lines by serial. */
    final int first = memberOf.get(at, NONE);
    for (int m = first; m != NONE; m = memberNext[m]) {
      if (!waits(m)) {
        values.putIfAbsent(key(m), number(m));
      }
    }
    for (int m = first; m != NONE; m = memberNext[m]) {
      lineValues(memberLine[m]).forEach(values::putIfAbsent);
    }
    final List<Integer> own = new ArrayList<>(2);
    for (int p = placeOf.get(at, NONE); p != NONE; p = placeNext[p]) {
      own.add(placeLine[p]);
    }
    // Serial order decides which line's values win for shared keys; the sort is stable, so equal
    // serials keep ascending line order.
    own.sort(Comparator.comparingInt(line -> serials[line]));
    for (final int line : own) {
      lineValues(line).forEach(values::putIfAbsent);
    }
    return values;
  }

  /** Keys at the cell still waiting for a number. */
  public Set<String> waiting(final Vec3i cell) {
    final Long packed = packed(cell);
    if (packed == null) {
      return Set.of();
    }
    final long at = packed;
    final Set<String> keys = new TreeSet<>();
    final Set<Integer> seen = new HashSet<>();
    // Follows members and met lines transitively through lineWaiting; seen is shared, so each line
    // is walked once per call.
    for (int m = memberOf.get(at, NONE); m != NONE; m = memberNext[m]) {
      if (waits(m)) {
        keys.add(key(m));
      }
      lineWaiting(memberLine[m], seen, keys);
    }
    for (int p = placeOf.get(at, NONE); p != NONE; p = placeNext[p]) {
      lineWaiting(placeLine[p], seen, keys);
    }
    if (!keys.isEmpty()) {
      /* A key that shows a value at the cell is not waiting there. */
      keys.removeAll(values(at).keySet());
    }
    return keys;
  }

  private void lineWaiting(final int line, final Set<Integer> seen, final Set<String> keys) {
    // Unlike lineValues, this follows every met line whatever its index; seen stops cycles.
    if (!seen.add(line)) {
      return;
    }
    for (int m = lineMember[line]; m != NONE; m = memberNext[m]) {
      if (waits(m)) {
        keys.add(key(m));
      }
      lineWaiting(memberLine[m], seen, keys);
    }
  }

  /** The index of the earlier line this one kept, or -1. */
  public int kept(final int line) {
    return kept == null ? NONE : kept[line];
  }

  public record Lane(String key, Vec3i from, int along, String name) {

  }

  public List<Lane> lanes() {
    final List<Lane> out = new ArrayList<>();
    for (final Naming.Lane lane : naming.lanes()) {
      out.add(new Lane(lane.key(), lane.from(), lane.along(), lane.name()));
    }
    return out;
  }

  /** Whether the line's count may run from its start. */
  public boolean settled(final int line) {
    return settled[line];
  }

  /** Every cell with a line or a member, sorted. */
  public long[] packedCells() {
    // Member cells that are already on a line are skipped, so each cell comes once from the two
    // maps.
    final LongList all = new LongList(placeOf.size() + memberOf.size());
    placeOf.forEach((cell, place) -> all.add(cell));
    memberOf.forEach((cell, membership) -> {
      if (!placeOf.containsKey(cell)) {
        all.add(cell);
      }
    });
    final long[] cells = all.toArray();
    Arrays.sort(cells);
    return cells;
  }

  public int[] linesAt(final long at) {
    int n = 0;
    // Cells usually hold few lines, so a linear search dedupes them; the buffer doubles when full.
    int[] found = new int[2];
    /* Each line once, however many of its places lie at the cell. */
    for (int p = placeOf.get(at, NONE); p != NONE; p = placeNext[p]) {
      int i = 0;
      while (i < n && found[i] != placeLine[p]) {
        i++;
      }
      if (i == n) {
        if (n == found.length) {
          found = Arrays.copyOf(found, n * 2);
        }
        found[n++] = placeLine[p];
      }
    }
    return Arrays.copyOf(found, n);
  }

  /** Visits every cell with a line or a member, with its values. */
  @Override
  public void visit(final Earlier.Visitor visitor) {
    // Both maps are walked as in packedCells, so each cell is visited once; cell values are
    // assembled afresh each time, and only line values are cached.
    placeOf.forEach((cell, place) -> visitor.cell(Cells.unpack(cell), values(cell)));
    memberOf.forEach((cell, membership) -> {
      if (!placeOf.containsKey(cell)) {
        visitor.cell(Cells.unpack(cell), values(cell));
      }
    });
  }

  /** Every cell with a line or a member. */
  @Override
  public Set<Vec3i> cells() {
    // The set merges cells that appear in both maps.
    final Set<Vec3i> all = new HashSet<>(placeOf.size() + memberOf.size());
    placeOf.forEach((cell, place) -> all.add(Cells.unpack(cell)));
    memberOf.forEach((cell, membership) -> all.add(Cells.unpack(cell)));
    return all;
  }

  @Override
  public List<Earlier.Named> named() {
    // Exports what a later build needs as its Earlier: key, serial, name, cells and settled state
    // for each line.
    final List<Earlier.Named> named = new ArrayList<>(lines.size());
    for (int l = 0; l < lines.size(); l++) {
      named.add(new Earlier.Named(lines.get(l).key(), serials[l], naming.name(l), lines.get(l).cells(), settled[l]));
    }
    return named;
  }

  /**
   * Copied from Naming at construction.
   */
  private final Map<String, Integer> highest;
  /** How many earlier cells now read differently. */
  private final int changed;

  @Override
  public Map<String, Integer> highest() {
    return highest;
  }

  @Override
  public Map<String, Earlier.Taken> taken() {
    return naming.taken();
  }

  public List<Line> lines() {
    return lines;
  }

  public int serial(final int line) {
    return serials[line];
  }

  public String name(final int line) {
    return naming.name(line);
  }

  public List<Integer> linesAt(final Vec3i cell) {
    final Long at = packed(cell);
    final List<Integer> found = new ArrayList<>(2);
    if (at != null) {
      for (final int line : linesAt((long) at)) {
        found.add(line);
      }
    }
    return List.copyOf(found);
  }

  /** The memberships of the members at the cell. */
  public List<Membership> memberships(final Vec3i cell) {
    final Long at = packed(cell);
    final List<Membership> found = new ArrayList<>(1);
    if (at != null) {
      for (int m = memberOf.get((long) at, NONE); m != NONE; m = memberNext[m]) {
        found.add(membership(m));
      }
    }
    return List.copyOf(found);
  }

  /**
   * In chain order, which is the order joints() kept them.
   */
  public List<Membership> memberships(final int line) {
    final List<Membership> found = new ArrayList<>(1);
    for (int m = lineMember[line]; m != NONE; m = memberNext[m]) {
      found.add(membership(m));
    }
    return List.copyOf(found);
  }

  public Report report() {
    // Lines per key are counted fresh; the other tallies were fixed during construction and are
    // copied.
    final Map<String, Integer> perKey = new TreeMap<>();
    for (final Line line : lines) {
      perKey.merge(line.key(), 1, Integer::sum);
    }
    return new Report(perKey, Map.copyOf(counted), Map.copyOf(unaddressed), Map.copyOf(choices), reusedNames, changed, Map.copyOf(waiting));
  }
}
