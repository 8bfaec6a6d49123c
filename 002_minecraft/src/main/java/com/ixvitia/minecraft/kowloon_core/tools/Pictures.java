/*
 * Serves the tools that draw the world: it declares the arguments a picture takes, reads them into
 * a Renderer look or a refusal, and turns a drawn picture into a tool result. A tool lists its
 * arguments through arguments(). When it is called, it passes them to asked(), and on success
 * hands the look to rendered(). rendered() draws a plan or a slice through Renderer, then builds
 * both the describing text and a structured map from the picture, using thickness(), legend() and
 * legendSaid(). The text and the structure carry the same facts, so a change to one usually needs
 * the same change to the other.
 */
package com.ixvitia.minecraft.kowloon_core.tools;

import com.ixvitia.minecraft.kowloon_core.render.Renderer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/// What the tools that draw the ground share: the arguments a picture takes,
/// how they are read, and the text and structure that come back with it.
public final class Pictures {
    /// What the pictures are, for a tool's description.
    public static final String SAYS =
            // the three views
            "view: plan is from above: each column's highest block within the heights "
                    + "'from' and 'to', shaded by its height, so a slab of heights shows what "
                    + "a solid top would hide. view: north is a vertical slice seen looking "
                    + "north, west to east across the picture, and view: west one seen looking "
                    + "west, north to south across it; both run from the bottom of the world to "
                    + "the top. "
                    // the colors
                    + "A block is the flat color the game's own maps give its kind: not its "
                    + "texture, and no brighter for being lit, so glass, light and detail "
                    + "don't show. "
                    // the size
                    + "A wide square is drawn whole at fewer pixels a block, never more than "
                    + "1024 pixels a side. "
                    // air and the legend
                    + "Air is drawn in one dark color of its own, which the result names as "
                    + "background. "
                    + "The result's legend gives each color in the picture with the blocks "
                    + "drawn in it and how many pixels each has, most first, 20 colors at "
                    + "most: two kinds of block often share a map color, and the legend is "
                    + "where that shows. "
                    // the optional arguments
                    + "background: none leaves air transparent instead. For a plan, shade: "
                    + "depth colors each column only by how far below the slab's top its "
                    + "highest block is, in bands the result gives, and not by what the block "
                    + "is: use it to tell a pit from a floor, which a color picture's "
                    + "brightness only hints at. A plan's text says how thick its slab is; a "
                    + "thick slab draws floors at different heights over one another. "
                    + "grid: true draws the edges of the kit's tiles as thin lines, to see "
                    + "where one tile ends and the next begins. "
                    + "The result's text says what the picture is of, for a client that can't "
                    + "show one.";

    private Pictures() {
    }

    static final int THIN = 4;

    /// The look the arguments ask for, or, when they can't be drawn, why not,
    /// written for the caller.
    public record Asked(
            Renderer.Look look,
            /// Why the arguments can't be drawn; null when they can.
            String problem
    ) {
    }

    /// Reads `shade`, `background` and `grid`. `view` is the picture asked
    /// for, since `shade: depth` is only for a plan; `grid` is the kit's
    /// tiles, drawn when the arguments ask for a grid.
    public static Asked asked(Map<String, Object> arguments, String view, Renderer.Grid grid) {
        // Both are read through ToolKit.text, so a value that isn't a string counts as not given:
        // shade: 3 reads as null and falls back to color shading rather than being refused.
        var shade = ToolKit.text(arguments, "shade");
        var background = ToolKit.text(arguments, "background");

        // A null shade means color; any other string is refused, quoting what was given, before
        // any look is built.
        if (shade != null && !shade.equals("color") && !shade.equals("depth")) {
            return new Asked(null, "shade is color or depth, and '" + shade + "' was given.");
        }

        // Only "none" is accepted, since air is either drawn in its own color or left transparent.
        if (background != null && !background.equals("none")) {
            return new Asked(null,
                    "background is none, for transparent air, or left out; '" + background
                            + "' was given.");
        }

        // a slice shows height directly, so depth shading is refused there
        if ("depth".equals(shade) && !view.equals("plan")) {
            return new Asked(null,
                    "shade: depth is for a plan. A slice seen looking " + view + " shows depth "
                            + "as it is: up is up in it.");
        }

        // Left-out background gives DEFAULT and "none" gives TRANSPARENT; depth is on only for
        // shade "depth". For example, {shade: depth} on a plan gives DEFAULT.depth(true).
        var look = (background == null ? Renderer.Look.DEFAULT : Renderer.Look.TRANSPARENT)
                .depth("depth".equals(shade));
        // The grid is added only when the argument is exactly Boolean true, and the kit's grid is
        // passed on as given.
        return new Asked(ToolKit.flag(arguments, "grid") ? look.grid(grid) : look, null);
    }

    /// The legend as structure: an entry a color, with its pixels and the
    /// blocks drawn in it.
    public static Map<String, Object> legend(Renderer.Legend legend) {
        var colors = new ArrayList<Map<String, Object>>();

        // Colors keep the order of legend.colors(), and each color's blocks keep their order too.
        for (var shown : legend.colors()) {
            var blocks = new ArrayList<Map<String, Object>>();
            for (var block : shown.blocks())
                blocks.add(ToolKit.map("id", block.id(), "pixels", block.pixels()));

            // an empty list of blocks is left out
            colors.add(ToolKit.map(
                    "color", Renderer.Legend.hex(shown.argb()),
                    "pixels", shown.pixels(),
                    "blocks", blocks.isEmpty() ? null : blocks));
        }

        // more is left out when no colors were dropped
        return ToolKit.map(
                "colors", colors,
                "more", legend.more() == 0 ? null : legend.more());
    }

    /// The same legend as text, a line a color.
    public static String legendSaid(Renderer.Legend legend) {
        // Each line starts with a newline, so the result reads correctly when appended directly
        // after a lead-in that ends in a colon, as in rendered().
        var said = new StringBuilder();

        for (var shown : legend.colors()) {
            said.append("\n").append(Renderer.Legend.hex(shown.argb())).append(": ");

            // A color with no blocks shows only its pixel count; otherwise it shows its blocks
            // with their pixels, as in "a (40), b (12)".
            if (shown.blocks().isEmpty())
                said.append(shown.pixels()).append(" pixels");
            else said.append(String.join(", ",
                    shown.blocks().stream()
                            .map(block -> block.id() + " (" + block.pixels() + ")")
                            .toList()));
        }

        // Singular only for exactly one dropped color.
        if (legend.more() > 0)
            said.append("\nand ").append(legend.more())
                    .append(legend.more() == 1 ? " more color." : " more colors.");

        return said.toString();
    }

    /// The picture arguments, after `first` and before the tool's own.
    public static List<ToolKit.Argument> arguments(ToolKit.Argument first, List<ToolKit.Argument> own) {
        // first leads, then the six picture arguments, then own; this order is the order of the
        // schema's properties. first must be non-null, since List.of rejects null.
        var arguments = new ArrayList<>(java.util.List.of(first));

        // rendered() treats any view other than "plan" as a slice, and "north" as one that runs
        // along X.
        arguments.add(ToolKit.with(ToolKit.optional(ToolKit.string("view",
                "Which way to look. plan if not given.")), "enum", java.util.List.of("plan", "north", "west")));
        arguments.add(ToolKit.optional(ToolKit.integer("from",
                "For a plan: the lowest Y of the slab. The bottom of the world if not given.")));
        arguments.add(ToolKit.optional(ToolKit.integer("to",
                "For a plan: the highest Y of the slab. The top of the world if not given.")));
        arguments.add(ToolKit.with(ToolKit.optional(ToolKit.string("shade",
                "For a plan: color, each block in its own color, or depth, each column by how "
                        + "deep its highest block is. color if not given.")), "enum", java.util.List.of("color", "depth")));
        arguments.add(ToolKit.with(ToolKit.optional(ToolKit.string("background",
                "none to leave air transparent. Left out, air is drawn in a dark color of its own.")),
                "enum", java.util.List.of("none")));
        // Built with ToolKit.flag, so it is never required.
        arguments.add(ToolKit.flag("grid", "True to draw the edges of the kit's tiles as lines."));

        arguments.addAll(own);

        return arguments;
    }

    /// A picture in the default look, without a grid.
    public static Map<String, Object> rendered(
            Renderer.ColorSource colors,
            String view,
            Long from, Long to,
            Integer line,
            String of,
            Map<String, Object> already) {
        // A null tile leaves the tile count out of the slab text and the thickness facts.
        return rendered(colors, view, from, to, line, of, already, Renderer.Look.DEFAULT, null);
    }

    /// How thick a plan's slab is, in tiles as well when the tile size is known.
    static String thickness(int blocks, Integer tile) {
        // For example, 1 gives " The slab is 1 block thick".
        var said = " The slab is " + blocks + (blocks == 1 ? " block" : " blocks") + " thick";
        if (tile == null) return said + ".";

        // tile must not be zero, because blocks % tile would then throw ArithmeticException.
        var tiles = (double) blocks / tile;
        // 48 blocks of 16 gives "3"; 40 blocks of 16 gives 2.5, printed as "2.5". Locale.ROOT
        // keeps the decimal point a dot.
        var counted = blocks % tile == 0
                // a whole number of tiles is printed without a fraction
                ? String.valueOf(blocks / tile)
                : String.format(Locale.ROOT, "%.1f", tiles);

        // "tile" is singular only when the slab is exactly one tile; 8 blocks of 16 reads "0.5
        // tiles".
        said += ", " + counted + (blocks == tile ? " tile" : " tiles") + " of " + tile + ".";

        // a thick slab draws several floors over one another
        return tiles > 4
                ? said + " That's more than 4 tiles, so floors at different heights are drawn "
                + "over one another: a column shows only its highest, and a pattern across "
                + "the picture may be several floors' edges and not one floor's."
                : said;
    }

    /// A picture as a tool result: the PNG, a text saying what it shows, and
    /// `already` with the picture's facts added.
    public static Map<String, Object> rendered(
            Renderer.ColorSource colors,
            String view,
            Long from, Long to,
            Integer line,
            String of,
            Map<String, Object> already,
            Renderer.Look look,
            Integer tile) {
        // Inclusive last column of the square: minX 100 with size 64 gives toX 163.
        int toX = colors.minX() + colors.size() - 1;
        int toZ = colors.minZ() + colors.size() - 1;

        // A copy, so the caller's map is left unchanged; its keys come first, in their own order,
        // before the picture's facts.
        var shape = new LinkedHashMap<String, Object>(already);
        shape.put("view", view);

        Renderer.Picture picture;
        String said;

        if (view.equals("plan")) {
            // the slab, clamped to the world
            int lowest = from == null ? colors.minY()
                    : (int) Math.max(colors.minY(), Math.min(colors.maxY(), from));
            int highest = to == null ? colors.maxY()
                    : (int) Math.max(colors.minY(), Math.min(colors.maxY(), to));

            // lowest and highest go to the renderer as given, even if from was above to.
            picture = Renderer.plan(colors, lowest, highest, look);

            // The text and facts use them in order, so from 80 and to 60 is reported as Y 60 to Y
            // 80.
            int bottom = Math.min(lowest, highest);
            int top = Math.max(lowest, highest);

            said = "A plan of " + of + " from above, X " + colors.minX() + " to " + toX
                    + " across and Z " + colors.minZ() + " to " + toZ + " down, north at the top: "
                    + "each column's highest block from Y " + bottom + " to Y " + top
                    + (look.depth()
                    ? ", colored only by how far below Y " + top + " it is and not by what it is."
                    : ", brighter the higher it is.") + thickness(top - bottom + 1, tile);

            shape.put("y", ToolKit.map("from", bottom, "to", top));

            // tiles here is the unrounded fraction: 50 blocks of 16 gives 3.125, where the text
            // says "3.1".
            shape.put("thickness", ToolKit.map(
                    "blocks", top - bottom + 1,
                    "tiles", tile == null ? null : (double) (top - bottom + 1) / tile));

            shape.put("shade", look.depth() ? "depth" : "color");

            // the depth bands, both as structure and in the text
            if (look.depth()) {
                var bands = new ArrayList<Map<String, Object>>();
                var banded = new StringBuilder(" Its bands, from the top:");

                // Bands are read only for a depth plan; a color plan's result has no bands key.
                for (var band : picture.bands()) {
                    bands.add(ToolKit.map(
                            "color", Renderer.Legend.hex(band.argb()),
                            "from", band.from(),
                            "to", band.to()));

                    // A band one block tall reads " Y n"; a taller one reads " Y top down to
                    // bottom". Each band is followed by a comma.
                    banded.append(' ').append(Renderer.Legend.hex(band.argb()))
                            .append(band.from() == band.to()
                                    ? " Y " + band.to()
                                    : " Y " + band.to() + " down to " + band.from())
                            .append(',');
                }

                // Turns the last band's comma into the sentence's closing period.
                banded.setCharAt(banded.length() - 1, '.');

                said += banded;
                shape.put("bands", bands);
            }
        } else {
            // For north, the slice is a fixed Z running across X; for any other view it is a fixed
            // X running across Z.
            boolean along = view.equals("north");
            // the slice runs through the middle unless a line is given
            int at = line != null
                    ? line
                    : along
                    ? colors.minZ() + colors.size() / 2
                    : colors.minX() + colors.size() / 2;

            picture = Renderer.elevation(colors, along, at, look);

            said = "A slice through " + of + " at " + (along ? "Z " : "X ") + at
                    + ", seen looking " + view + ": "
                    + (along ? "X " + colors.minX() + " to " + toX : "Z " + colors.minZ() + " to " + toZ)
                    + " across, and Y " + colors.minY() + " at the bottom to Y " + colors.maxY()
                    + " at the top.";

            shape.put("line", at);
            // A slice always spans the whole world's height, so from and to have no effect on it.
            shape.put("y", ToolKit.map("from", colors.minY(), "to", colors.maxY()));
        }

        // These corners are the whole square's X and Z, whichever view was drawn.
        shape.put("from", ToolKit.map("x", colors.minX(), "z", colors.minZ()));
        shape.put("to", ToolKit.map("x", toX, "z", toZ));

        shape.put("width", picture.width());
        shape.put("height", picture.height());
        shape.put("pixelsPerBlock", picture.pixels());
        shape.put("type", "image/png");

        shape.put("background", Renderer.Legend.hex(picture.background()));

        // the grid is said only when one is drawn
        var drawn = "";
        // A grid is present only when asked() added one.
        if (look.grid() != null) {
            // The spacing depends on the picture's pixels per block; when every isn't 1, the text
            // says only every other tile is drawn.
            int every = Renderer.gridEvery(picture.pixels());
            int size = look.grid().tile();

            // The grid lines' color, which the text below names too.
            shape.put("grid", ToolKit.map(
                    "tile", size,
                    "every", every,
                    "color", Renderer.Legend.hex(Renderer.GRID)));

            drawn = " The edges of the tiles, " + size + (size == 1 ? " block" : " blocks") + " each way, "
                    + "are drawn as lines one pixel wide in " + Renderer.Legend.hex(Renderer.GRID)
                    + (every == 1 ? ""
                    : ", at every other tile only, since a block is one pixel here and a line a tile would hide too much")
                    + "; the legend counts what's under them.";
        }

        shape.put("legend", legend(picture.legend()));

        // Depth plans drop "in the game's map colors", because their colors are bands. The
        // legend's lead-in also changes with view and shade, and legendSaid's lines follow its
        // colon.
        said += " The picture is " + picture.width() + " x " + picture.height() + " pixels, "
                + picture.pixels() + (picture.pixels() == 1 ? " pixel" : " pixels") + " a block"
                + (view.equals("plan") && look.depth() ? "" : ", in the game's map colors")
                + ". Air is " + Renderer.Legend.hex(picture.background()) + "." + drawn + " Its colors, "
                + "with the pixels of each block drawn in them"
                + (!view.equals("plan") ? ""
                : look.depth() ? ", a band each" : ", before a plan lightens or darkens them by height") + ":"
                + legendSaid(picture.legend());

        // The PNG goes under ToolKit.PICTURE beside the text and the shape.
        return ToolKit.pictured(said, shape, picture.png());
    }
}
