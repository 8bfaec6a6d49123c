/*
 * Turns a ColorSource, a square footprint of columns over a vertical span that answers a colour
 * per block, into raster pictures. Plan views scan each column from the top for its first non-zero
 * colour, then either tint it by height against the mean surface or paint it with the colour of
 * the depth band that height falls in. Slices read one row of blocks at a fixed x or z, and the
 * corner view draws exposed block faces as shaded rhombi. The Picture methods pick a scale with
 * pixelsFor, count drawn pixels per colour and id in a Tally, optionally overlay a grid and encode
 * PNG bytes in memory, while render writes three files to disk. opened and between wrap a source
 * to hide or bound its blocks before drawing.
 */
package com.ixvitia.minecraft.kowloon_core.render;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Renders a colour source as images: a top-down heightmap, vertical slices, depth-banded plans and a
 * corner axonometric, each picture with a key of the colours it shows and the ids behind them.
 */
public final class Renderer {

    /** Default pixels per block. */
    public static final int PIXELS = 4;
    /** Largest source, in blocks across, that {@link #render} accepts. */
    public static final int MAX_SIZE = 256;
    /** Default background, as opaque ARGB. */
    public static final int AIR = 0xFF1B1D22;
    /** The id tallied for cells where nothing stands. */
    public static final String AIR_ID = "minecraft:air";
    /** Most colours a legend lists; the rest are only counted. */
    public static final int LEGEND = 20;
    /** Colour of grid overlay lines, as opaque ARGB. */
    public static final int GRID = 0xFF8D8E90;

    /** What a picture samples: a square footprint, a vertical span, and a colour per block. */
    public interface ColorSource {
        /**
         * The footprint runs size() blocks from minX and from minZ, so it is always square.
         */
        int minX();
        int minZ();
        int size();
        /** Lowest rendered height. */
        int minY();
        /**
         * Inclusive: every drawing loop runs y up to and including maxY.
         */
        int maxY();
        /** ARGB of what stands at these coordinates, or 0 for nothing. */
        int argb(int x, int y, int z);
        /** The namespaced id behind this colour, or null where none is known. */
        default String id(int x, int y, int z) { return null; }
    }

    /**
     * How a picture is drawn. {@code background} fills open cells; {@code depth} colours a plan by the
     * {@link #DEPTHS} band of each column's highest block instead of by surface height; {@code grid} is an
     * optional overlay.
     */
    public record Look(int background, boolean depth, Grid grid) {
        /**
         * AIR background with no depth colouring and no grid.
         */
        public static final Look DEFAULT = new Look(AIR, false, null);
        /** See-through background. */
        public static final Look TRANSPARENT = new Look(0x00000000, false, null);

        /**
         * Each wither returns a new record, so a shared Look such as DEFAULT is never changed.
         */
        public Look background(int v) { return new Look(v, depth, grid); }
        public Look depth(boolean v) { return new Look(background, v, grid); }
        public Look grid(Grid v) { return new Look(background, depth, v); }
    }

    /** A grid overlay: a tile size in blocks and the world origin its lines line up with. */
    public record Grid(int tile, int x, int y, int z) {
        /**
         * Rejecting tiles under one block keeps the floorMod and floorDiv calls in edge from
         * dividing by zero.
         */
        public Grid { if (tile < 1) throw new IllegalArgumentException("A tile is at least a block across."); }
    }

    /** Which grid lines are drawn at a scale: every one from 2 pixels per block up, every second below. */
    public static int gridEvery(int pixels) { return pixels >= 2 ? 1 : 2; }

    /** Whether a cell edge on the tile grid should be drawn: ON a gridline, and one that this scale keeps. */
    private static boolean edge(int at, int corner, int tile, int every) {
        // floorMod and floorDiv keep negative coordinates on the same lattice. With tile 16,
        // corner 0 and every 2, at 32 gives tile index 2 and is drawn, at 16 gives index 1 and is
        // skipped, and at -16 gives index -1, whose floorMod is 1, so it is skipped as well.
        return Math.floorMod(at - corner, tile) == 0
            && Math.floorMod(Math.floorDiv(at - corner, tile), every) == 0;
    }

    /** The plan-view grid: lines at the tile edges along X and along Z, across the whole image. */
    private static void gridPlan(BufferedImage image, ColorSource s, int pixels, Grid grid) {
        // At one pixel per block only every second tile line is drawn, which keeps lines from
        // covering the whole image at small scales.
        int every = gridEvery(pixels);
        for (int d = 0; d < s.size(); d++) {
            // Plan images put X across the width and Z down the height, matching how the plan
            // drawers fill cells. The line takes the left pixel column of the cell.
            if (edge(s.minX() + d, grid.x(), grid.tile(), every))
                for (int py = 0; py < image.getHeight(); py++) image.setRGB(d * pixels, py, GRID);
            // The Z line takes the top pixel row of cell d, spanning the full width.
            if (edge(s.minZ() + d, grid.z(), grid.tile(), every))
                for (int px = 0; px < image.getWidth(); px++) image.setRGB(px, d * pixels, GRID);
        }
    }

    /**
     * The elevation grid: vertical lines at the tile edges along the slice, plus horizontal lines at the
     * tile edges in Y.
     */
    private static void gridSlice(BufferedImage image, ColorSource s, boolean alongX, int pixels, Grid grid) {
        int every = gridEvery(pixels);
        for (int d = 0; d < s.size(); d++) {
            // Vertical lines follow whichever horizontal axis the slice runs along.
            if (edge(alongX ? s.minX() + d : s.minZ() + d, alongX ? grid.x() : grid.z(), grid.tile(), every))
                for (int py = 0; py < image.getHeight(); py++) image.setRGB(d * pixels, py, GRID);
        }
        // Y lines use the same tile and every rule, but with the grid's y as their origin.
        for (int y = s.minY(); y <= s.maxY(); y++)
            if (edge(y, grid.y(), grid.tile(), every))
                for (int px = 0; px < image.getWidth(); px++)
                    image.setRGB(px, (s.maxY() - y) * pixels + pixels - 1, GRID);
    }

    /** The depth palette, from the top band down. */
    public static final List<Integer> DEPTHS = List.of(
        0xFFFDE725, 0xFFA0DA39, 0xFF4AC16D, 0xFF1FA187,
        0xFF277F8E, 0xFF365C8D, 0xFF46327E, 0xFF440154);

    /** The largest picture dimension, in pixels, that {@link #pixelsFor} scales toward. */
    public static final int PICTURE = 1024;
    /** Largest pixel unit of the corner view. */
    public static final int CORNER_MOST = 16;
    /** Smallest pixel unit of the corner view. */
    public static final int CORNER_LEAST = 2;
    /** Width, in pixels, the corner view scales toward. */
    public static final int CORNER_WIDE = 512;

    /** One depth band: its colour and the inclusive Y range it covers. */
    public record Band(int argb, int from, int to) {}

    /** Depth bands for one rendered vertical span, top-down inside that span. */
    public static List<Band> bands(int minY, int maxY) {
        // The span is inclusive, so a single layer has a thickness of 1.
        int thick = maxY - minY + 1;
        // A span thinner than the palette gets one band per layer.
        int count = Math.min(DEPTHS.size(), thick);
        List<Band> bands = new ArrayList<>();
        for (int b = 0; b < count; b++) {
            // Palette indices spread evenly from first to last: four bands take indices 0, 2, 4
            // and 7. A single band takes index 0, which also avoids dividing by zero.
            int color = DEPTHS.get(count == 1 ? 0 : b * (DEPTHS.size() - 1) / (count - 1));
            // Integer division splits the span into contiguous ranges with no gaps or overlaps.
            // For minY 0 and maxY 9 with eight bands, these run [9,9], [8,8], [7,7], [5,6] and so
            // on down to [0,1]. The last band always ends at minY.
            bands.add(new Band(color, maxY - (b + 1) * thick / count + 1, maxY - b * thick / count));
        }
        return List.copyOf(bands);
    }

    /**
     * The colour key of a picture: the colours drawn, ordered by area covered, with the ids behind each
     * (largest first), and the count of colours left out.
     */
    public record Legend(List<Legend.Shown> colors, int more) {
        /** One colour and the pixels it covers, with the ids that drew it. */
        public record Shown(int argb, int pixels, List<Block> blocks) {}
        /** One id behind a colour and the pixels it covers. */
        public record Block(String id, int pixels) {}

        /** The colour as six hex digits, or "transparent" for 0. */
        public static String hex(int argb) {
            // Alpha is dropped, so 0xFF1B1D22 prints as #1b1d22. Only exactly 0 reads as
            // transparent.
            return argb == 0 ? "transparent" : String.format("#%06x", argb & 0xFFFFFF);
        }
    }

    /** Counts the pixels drawn per colour and, under each colour, per id. */
    private static final class Tally {
        /**
         * Colour, then id, then pixel count.
         */
        private final Map<Integer, Map<String, Integer>> byColor = new HashMap<>();
        private final int each;
        /**
         * Each tally entry adds the area of one block cell. In the corner view that area is u
         * squared, whatever number of faces the block shows.
         */
        Tally(int pixels) { each = pixels * pixels; }
        void drew(int argb, String id) {
            byColor.computeIfAbsent(argb, c -> new HashMap<>())
                .merge(id == null ? "" : id, each, Integer::sum);
        }
        Legend legend() {
            List<Legend.Shown> shown = new ArrayList<>();
            byColor.forEach((argb, ids) -> {
                List<Legend.Block> blocks = new ArrayList<>();
                ids.forEach((id, pixels) -> { if (!id.isEmpty()) blocks.add(new Legend.Block(id, pixels)); });
                // heaviest id first; ties by name for determinism.
                blocks.sort(java.util.Comparator.<Legend.Block>comparingInt(Legend.Block::pixels).reversed()
                    .thenComparing(Legend.Block::id));
                // The colour total adds every id's pixels, including unnamed ones, so it can
                // exceed the sum of the listed blocks.
                shown.add(new Legend.Shown(argb, ids.values().stream().mapToInt(Integer::intValue).sum(), List.copyOf(blocks)));
            });
            // heaviest colour first; ties by colour for determinism.
            shown.sort(java.util.Comparator.comparingInt(Legend.Shown::pixels).reversed()
                .thenComparingInt(Legend.Shown::argb));
            // After sorting, the first LEGEND colours are kept and the rest are counted in more.
            // With 23 colours, 20 are shown and more is 3.
            return new Legend(List.copyOf(shown.subList(0, Math.min(LEGEND, shown.size()))),
                Math.max(0, shown.size() - LEGEND));
        }
    }

    private Renderer() {}

    /** Writes the top-down view and the two centre slices as PNGs into {@code dir} and returns their paths. */
    public static List<Path> render(ColorSource source, Path dir, String label) throws IOException {
        // The size check runs before any directory is made, so a refused source writes nothing.
        if (source.size() > MAX_SIZE) {
            throw new IllegalArgumentException(
                "Renders are capped at " + MAX_SIZE + " blocks, asked for " + source.size());
        }
        Files.createDirectories(dir);
        Path top = dir.resolve(label + "-top.png");
        // The x slice runs along X at the centre z, and the z slice runs along Z at the centre x.
        Path north = dir.resolve(label + "-slice-x.png");
        Path west = dir.resolve(label + "-slice-z.png");
        ImageIO.write(topDown(source), "png", top.toFile());
        // Half the size, rounded down: size 5 gives offset 2, the middle block, and size 4 gives
        // offset 2, the upper of the two middle blocks.
        int center = source.size() / 2;
        // These files use PIXELS, a transparent background and no legend.
        ImageIO.write(slice(source, true, source.minZ() + center), "png", north.toFile());
        ImageIO.write(slice(source, false, source.minX() + center), "png", west.toFile());
        return List.of(top, north, west);
    }

    /** An encoded PNG with its size, scale, background, legend and depth bands. */
    public record Picture(byte[] png, int width, int height, int pixels,
                          int background, Legend legend, List<Band> bands) {}

    /** The pixel scale a picture of {@code across}×{@code tall} blocks can afford within the bounds. */
    public static int pixelsFor(int across, int tall) {
        // Scale is PICTURE divided by the longer side, kept between 1 and PIXELS. 300 blocks gives
        // 3, 100 blocks gives 4, and 2000 blocks gives 1, so that picture is wider than PICTURE.
        // The inner max keeps a zero size from dividing by zero.
        return Math.max(1, Math.min(PIXELS, PICTURE / Math.max(1, Math.max(across, tall))));
    }

    /** A top-down picture of the Y span between {@code fromY} and {@code toY}. */
    public static Picture plan(ColorSource s, int fromY, int toY) { return plan(s, fromY, toY, Look.DEFAULT); }

    /**
     * fromY and toY may come in either order, and both are clamped to the source's span. A request
     * wholly outside that span leaves minY above maxY, so every column reads as empty and no bands
     * are made.
     */
    public static Picture plan(ColorSource s, int fromY, int toY, Look look) {
        ColorSource slab = between(s, Math.max(s.minY(), Math.min(fromY, toY)),
            Math.min(s.maxY(), Math.max(fromY, toY)));
        // A plan is one cell tall per column, so only the footprint limits the scale.
        int pixels = pixelsFor(s.size(), 1);
        Tally tally = new Tally(pixels);
        // Bands are built over the clamped slab, so the full palette covers just the chosen range.
        List<Band> bands = look.depth() ? bands(slab.minY(), slab.maxY()) : List.of();
        var image = look.depth() ? byDepth(slab, pixels, look.background(), bands, tally)
            : topDown(slab, pixels, look.background(), tally);
        // The grid is drawn after the cells, so its lines lie on top of them.
        if (look.grid() != null) gridPlan(image, slab, pixels, look.grid());
        return picture(image, pixels, look, tally, bands);
    }

    /** Top-down, each column coloured by the depth band of its highest block. */
    private static BufferedImage byDepth(ColorSource s, int pixels, int background, List<Band> bands, Tally tally) {
        int n = s.size();
        BufferedImage image = new BufferedImage(n * pixels, n * pixels, BufferedImage.TYPE_INT_ARGB);
        for (int dx = 0; dx < n; dx++)
            for (int dz = 0; dz < n; dz++) {
                int color = background;
                // An empty column keeps the air id and the background colour.
                String id = AIR_ID;
                for (int y = s.maxY(); y >= s.minY(); y--) {
                    if (s.argb(s.minX() + dx, y, s.minZ() + dz) == 0) continue;
                    // bands() gives disjoint ranges, so at most one band matches this height.
                    for (Band band : bands) if (y >= band.from() && y <= band.to()) color = band.argb();
                    // The id may be null; the tally keeps it out of the block list.
                    id = s.id(s.minX() + dx, y, s.minZ() + dz);
                    break;
                }
                // A zero background is skipped because a new ARGB image already starts
                // transparent.
                if (color != 0) fill(image, dx, dz, color, pixels);
                // Every column is tallied, empty ones under the background colour.
                tally.drew(color, id);
            }
        return image;
    }

    /** A vertical slice at {@code line}, bounded, with its legend. */
    public static Picture elevation(ColorSource s, boolean alongX, int line) {
        return elevation(s, alongX, line, Look.DEFAULT);
    }

    public static Picture elevation(ColorSource s, boolean alongX, int line, Look look) {
        // Unlike a plan, a slice must fit its height as well as its width.
        int pixels = pixelsFor(s.size(), s.maxY() - s.minY() + 1);
        Tally tally = new Tally(pixels);
        // line is a world coordinate, not an offset into the footprint.
        BufferedImage image = slice(s, alongX, line, pixels, look.background(), tally);
        if (look.grid() != null) gridSlice(image, s, alongX, pixels, look.grid());
        return picture(image, pixels, look, tally, List.of());
    }

    /**
     * legend() runs only after drawing is done, so it sees every tallied cell.
     */
    private static Picture picture(BufferedImage image, int pixels, Look look, Tally tally, List<Band> bands) {
        var out = new java.io.ByteArrayOutputStream();
        try {
            // The write goes to memory, so an IOException is rethrown unchecked rather than
            // declared.
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return new Picture(out.toByteArray(), image.getWidth(), image.getHeight(), pixels,
            look.background(), tally.legend(), bands);
    }

    /**
     * The same source with covering blocks hidden: in each column, the solid run above its highest open
     * cell is taken away, so roofed space shows from above. With {@code nearWalls}, blocks on the east and
     * south edges (and their shared corner) that stand in front of roofed space are hidden too.
     */
    public static ColorSource opened(ColorSource s, boolean nearWalls) {
        int n = s.size();
        int tall = s.maxY() - s.minY() + 1;
        // These flat arrays are indexed as (dx * tall + dy) * n + dz, the same layout that index()
        // uses.
        boolean[] solid = new boolean[n * tall * n];
        boolean[] roofed = new boolean[n * tall * n];
        boolean[] off = new boolean[n * tall * n];
        for (int dx = 0; dx < n; dx++) {
            for (int dz = 0; dz < n; dz++) {
                boolean under = false;
                // Scanning down, under turns true at the first solid cell. A cell is roofed when
                // it is open with something solid anywhere above it.
                for (int dy = tall - 1; dy >= 0; dy--) {
                    int i = (dx * tall + dy) * n + dz;
                    solid[i] = s.argb(s.minX() + dx, s.minY() + dy, s.minZ() + dz) != 0;
                    roofed[i] = !solid[i] && under;
                    under = under || solid[i];
                }
                int run;
                // run walks down from the top while cells are solid. It stops at the highest open
                // cell, or at -1 if the column is solid all the way down.
                for (run = tall - 1; run >= 0 && solid[(dx * tall + run) * n + dz]; run--) {}
                // A cover is removed only when the column has an open cell and its top cell is
                // solid. With tall 6, solid at 5 and 4, open at 3 and solid below, run is 3 and
                // cells 5 and 4 are hidden. Fully solid columns and columns with an open top are
                // left whole.
                if (run >= 0 && run < tall - 1) {
                    for (int dy = tall - 1; dy > run; dy--) off[(dx * tall + dy) * n + dz] = true;
                }
            }
        }
        // The neighbour one cell inward needs n - 2 to exist, so a one-block footprint skips this
        // step.
        if (nearWalls && n > 1) {
            for (int d = 0; d < n; d++) {
                for (int dy = 0; dy < tall; dy++) {
                    // East edge cell at dx n - 1, checked against the cell just inside it at dx n
                    // - 2, on the same dy and dz.
                    int east = ((n - 1) * tall + dy) * n + d;
                    int behindEast = ((n - 2) * tall + dy) * n + d;
                    if (solid[east] && roofed[behindEast]) off[east] = true;
                    // South edge cell at dz n - 1, checked against dz n - 2.
                    int south = (d * tall + dy) * n + (n - 1);
                    int behindSouth = (d * tall + dy) * n + (n - 2);
                    if (solid[south] && roofed[behindSouth]) off[south] = true;
                }
            }
            // The shared corner column is tested against its diagonal neighbour at (n - 2, n - 2).
            for (int dy = 0; dy < tall; dy++) {
                int post = ((n - 1) * tall + dy) * n + (n - 1);
                if (solid[post] && roofed[((n - 2) * tall + dy) * n + (n - 2)]) off[post] = true;
            }
        }
        return new ColorSource() {
            @Override public int minX() { return s.minX(); }
            @Override public int minZ() { return s.minZ(); }
            @Override public int size() { return n; }
            @Override public int minY() { return s.minY(); }
            @Override public int maxY() { return s.maxY(); }
            @Override public int argb(int x, int y, int z) {
                // Coordinates outside the box skip the array lookup and fall through to the
                // wrapped source, which keeps index() in bounds.
                return inside(x, y, z) && off[index(x, y, z)] ? 0 : s.argb(x, y, z);
            }
            // Ids pass through unchanged. The drawers here ask for an id only where argb is
            // non-zero, and hidden cells read as 0.
            @Override public String id(int x, int y, int z) { return s.id(x, y, z); }
            private boolean inside(int x, int y, int z) {
                return x >= s.minX() && x < s.minX() + n
                    && z >= s.minZ() && z < s.minZ() + n
                    && y >= s.minY() && y <= s.maxY();
            }
            private int index(int x, int y, int z) {
                return ((x - s.minX()) * tall + (y - s.minY())) * n + (z - s.minZ());
            }
        };
    }

    /** A corner axonometric view drawing only exposed top, east and south faces. */
    public static Picture corner(ColorSource s, Look look) {
        int n = s.size();
        int tall = s.maxY() - s.minY() + 1;
        // The unit is 512 / (2n), kept between 2 and 16, then rounded down to even so that u / 2
        // is exact. n 20 gives 12, n 3 gives 16, and n 50 gives 5, which becomes 4.
        int u = Math.max(CORNER_LEAST, Math.min(CORNER_MOST, CORNER_WIDE / (2 * n))) & ~1;
        int width = 2 * n * u;
        // The footprint's diamond takes n * u in height, and the stacked layers add tall * u. For
        // n 2, u 16 and tall 1, the image is 64 by 48.
        int height = n * u + tall * u;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        var g = image.createGraphics();
        // A zero background is left unfilled because the image starts transparent.
        if (look.background() != 0) {
            g.setColor(new java.awt.Color(look.background(), true));
            g.fillRect(0, 0, width, height);
        }
        Tally tally = new Tally(u);
        // Later iterations paint over earlier ones. Rising dx, dz and dy each move toward the
        // viewer, who sees the top, east and south faces.
        for (int dx = 0; dx < n; dx++) {
            for (int dz = 0; dz < n; dz++) {
                for (int dy = 0; dy < tall; dy++) {
                    int x = s.minX() + dx;
                    int y = s.minY() + dy;
                    int z = s.minZ() + dz;
                    int color = s.argb(x, y, z);
                    if (color == 0) continue;
                    // Box edges always count as exposed. The short-circuit also means no neighbour
                    // outside the box is read.
                    boolean topExposed = dy == tall - 1 || s.argb(x, y + 1, z) == 0;
                    boolean eastExposed = dx == n - 1 || s.argb(x + 1, y, z) == 0;
                    boolean southExposed = dz == n - 1 || s.argb(x, y, z + 1) == 0;
                    // Fully buried blocks are neither drawn nor tallied.
                    if (!topExposed && !eastExposed && !southExposed) continue;
                    // (cx, cy) is the block's near top corner, the lowest vertex of its top
                    // rhombus. For n 2, u 16 and tall 1, block (0,0,0) gives (32, 16), and block
                    // (1,1,0) gives (32, 32), whose side faces reach the image's bottom at 48.
                    int cx = (dx - dz) * u + n * u;
                    int cy = (dx + dz + 2) * u / 2 + (tall - 1 - dy) * u;
                    // Top faces are drawn at full strength, south faces at 0.80 and east faces at
                    // 0.62, so the three sides stay apart.
                    if (topExposed) face(g, color, 1.00, cx, cy, cx + u, cy - u / 2, cx, cy - u, cx - u, cy - u / 2);
                    if (southExposed) face(g, color, 0.80, cx, cy, cx - u, cy - u / 2, cx - u, cy + u / 2, cx, cy + u);
                    if (eastExposed) face(g, color, 0.62, cx, cy, cx + u, cy - u / 2, cx + u, cy + u / 2, cx, cy + u);
                    tally.drew(color, s.id(x, y, z));
                }
            }
        }
        g.dispose();
        // The picture records u as its scale.
        return picture(image, u, look, tally, List.of());
    }

    /**
     * corners holds flat x, y pairs, so four pairs make one quadrilateral.
     */
    private static void face(java.awt.Graphics2D g, int argb, double shade, int... corners) {
        int[] xs = new int[corners.length / 2];
        int[] ys = new int[corners.length / 2];
        for (int i = 0; i < xs.length; i++) { xs[i] = corners[i * 2]; ys[i] = corners[i * 2 + 1]; }
        // Alpha is forced opaque, so translucent block colours still paint solid faces.
        g.setColor(new java.awt.Color(shaded(argb | 0xff000000, shade), true));
        g.fillPolygon(xs, ys, xs.length);
        // The outline is darker again: for an east face, 0.62 * 0.86 is about 0.53.
        g.setColor(new java.awt.Color(shaded(argb | 0xff000000, shade * 0.86), true));
        g.drawPolygon(xs, ys, xs.length);
    }

    /** The same source, limited to the vertical span from {@code minY} to {@code maxY}. */
    private static ColorSource between(ColorSource s, int minY, int maxY) {
        // Only the reported span changes. argb still answers at any y, so the bound holds only
        // because the drawers loop from minY to maxY.
        return new ColorSource() {
            @Override public int minX() { return s.minX(); }
            @Override public int minZ() { return s.minZ(); }
            @Override public int size() { return s.size(); }
            @Override public int minY() { return minY; }
            @Override public int maxY() { return maxY; }
            @Override public int argb(int x, int y, int z) { return s.argb(x, y, z); }
            @Override public String id(int x, int y, int z) { return s.id(x, y, z); }
        };
    }

    /** Heights rendered as tint: higher surfaces lighter. */
    public static BufferedImage topDown(ColorSource s) {
        return topDown(s, PIXELS);
    }

    /** {@link #topDown} at a chosen pixel scale. */
    public static BufferedImage topDown(ColorSource s, int pixels) {
        // Transparent background and no tally.
        return topDown(s, pixels, 0, null);
    }

    /**
     * First pass: find each column's highest block and sum those heights. Second pass: tint each
     * column against the mean.
     */
    private static BufferedImage topDown(ColorSource s, int pixels, int background, Tally tally) {
        int n = s.size();
        int minY = s.minY();
        int[] heights = new int[n * n];
        int[] colors = new int[n * n];
        long sum = 0;
        int columns = 0;
        for (int dx = 0; dx < n; dx++) {
            for (int dz = 0; dz < n; dz++) {
                int i = dx * n + dz;
                // MIN_VALUE marks a column with no block.
                heights[i] = Integer.MIN_VALUE;
                for (int y = s.maxY(); y >= minY; y--) {
                    int c = s.argb(s.minX() + dx, y, s.minZ() + dz);
                    if (c == 0) continue;
                    heights[i] = y;
                    colors[i] = c;
                    sum += y;
                    columns++;
                    break;
                }
            }
        }
        // The mean covers only columns that have a block. When there are none, no column is
        // tinted, so 0 is never used.
        double mean = columns == 0 ? 0 : (double) sum / columns;
        // At least 1, so a single-layer span does not divide by zero.
        double range = Math.max(1, s.maxY() - minY);
        BufferedImage image = new BufferedImage(n * pixels, n * pixels, BufferedImage.TYPE_INT_ARGB);
        for (int dx = 0; dx < n; dx++) {
            for (int dz = 0; dz < n; dz++) {
                int i = dx * n + dz;
                if (heights[i] == Integer.MIN_VALUE) {
                    if (background != 0) fill(image, dx, dz, background, pixels);
                    // Empty columns are tallied as air under the background, even when that
                    // background is 0.
                    if (tally != null) tally.drew(background, AIR_ID);
                } else {
                    // With span 0 to 100 and mean 50, height 100 gives 1.3 and height 0 gives 0.7.
                    // Because a height can sit at most range away from the mean, the factor stays
                    // between 0.4 and 1.6.
                    double shade = 1.0 + 0.6 * (heights[i] - mean) / range;
                    fill(image, dx, dz, shaded(colors[i], shade), pixels);
                    if (tally != null) tally.drew(colors[i], s.id(s.minX() + dx, heights[i], s.minZ() + dz));
                }
            }
        }
        return image;
    }

    /** A vertical slice: along X at z = {@code line}, or along Z at x = {@code line}. */
    public static BufferedImage slice(ColorSource s, boolean alongX, int line) {
        return slice(s, alongX, line, PIXELS);
    }

    /** {@link #slice} at a chosen pixel scale. */
    public static BufferedImage slice(ColorSource s, boolean alongX, int line, int pixels) {
        return slice(s, alongX, line, pixels, 0, null);
    }

    /** Draws the slice with empty cells in {@code background}, tallying into {@code tally} when given. */
    private static BufferedImage slice(ColorSource s, boolean alongX, int line, int pixels, int background, Tally tally) {
        int n = s.size();
        int height = s.maxY() - s.minY() + 1;
        BufferedImage image = new BufferedImage(n * pixels, height * pixels, BufferedImage.TYPE_INT_ARGB);
        for (int d = 0; d < n; d++) {
            for (int y = s.minY(); y <= s.maxY(); y++) {
                // line fixes the other axis for every cell of the slice.
                int x = alongX ? s.minX() + d : line;
                int z = alongX ? line : s.minZ() + d;
                int c = s.argb(x, y, z);
                // Rows are flipped so maxY is row 0, at the top of the image.
                if (c != 0 || background != 0) fill(image, d, s.maxY() - y, c != 0 ? c : background, pixels);
                if (tally != null) tally.drew(c != 0 ? c : background, c != 0 ? s.id(x, y, z) : AIR_ID);
            }
        }
        return image;
    }

    private static void fill(BufferedImage image, int cellX, int cellY, int argb, int pixels) {
        for (int px = 0; px < pixels; px++)
            for (int py = 0; py < pixels; py++)
                image.setRGB(cellX * pixels + px, cellY * pixels + py, argb);
    }

    /**
     * Alpha is kept and each channel is scaled, cut toward zero, then clamped. 0xFF804020 times
     * 1.5 gives 0xFFC06030.
     */
    static int shaded(int argb, double factor) {
        int r = clamp((int) (((argb >> 16) & 0xFF) * factor));
        int g = clamp((int) (((argb >> 8) & 0xFF) * factor));
        int b = clamp((int) ((argb & 0xFF) * factor));
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }
}
