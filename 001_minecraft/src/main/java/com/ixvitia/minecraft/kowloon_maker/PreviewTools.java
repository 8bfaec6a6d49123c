/*
 * Builds two tools over the last preview built in a tileset's maker world: a reader that answers
 * from the layout kept when the preview finished and from the blocks standing in the world, and a
 * renderer that draws a picture of it. Each tool's handler resolves the world through
 * MakerTools.authoring, asks the host for its preview, and refuses when either is missing. The
 * reader then picks exactly one mode from the arguments (follow, explain, find, cell, layers, or
 * the summary with an optional closed-run count) and hands the shared layout, the 'built' facts
 * map and an opening sentence to PreviewRuns, PreviewExplain or CellGrids. The renderer checks
 * nothing is still building, works out the slice line in world blocks and hands colors and options
 * to Pictures. builtAt, standsFor, subject, cell and number are helpers shared by the two
 * handlers.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.Connector;
import com.ixvitia.minecraft.kowloon_core.model.Vec3i;
import com.ixvitia.minecraft.kowloon_core.paper.PaperSinks;
import com.ixvitia.minecraft.kowloon_core.render.Renderer;
import com.ixvitia.minecraft.kowloon_core.tools.BlockLayers;
import com.ixvitia.minecraft.kowloon_core.tools.CellGrids;
import com.ixvitia.minecraft.kowloon_core.tools.Pictures;
import com.ixvitia.minecraft.kowloon_core.tools.ToolKit;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.World;

/**
 * Reading the last preview back: what it made, cell by cell, from the layout kept when it finished,
 * and from the blocks standing in its world.
 */
final class PreviewTools {
    /** Most cells, or blocks of a cell, one read returns. */
    static final int CELL_LIMIT = 4096;

    static final int FIND_LIMIT = 100;

    /**
     * Only static members are used, so instances are never made.
     */
    private PreviewTools() {}

    /** The maker_preview_read tool. */
    static ToolKit.Tool read(MakerTools.Host host, ToolKit.Argument tileset) {
        // Schema for 'layers': an object with a required 'from' and an optional 'to'; the handler
        // below fills a missing 'to' with 'from'.
        Map<String, Object> layers = ToolKit.object(
                "The layers to draw, counted from 0 at the bottom of the preview.",
                List.of(
                        ToolKit.integer("from", "The lowest layer to draw."),
                        ToolKit.optional(ToolKit.integer(
                                "to", "The highest, included. The same as 'from' if not given."))));
        // Schema for a point with no description of its own, reused as the optional 'from' and
        // 'to' of 'cell', where it is read in the tile's own block coordinates, not the world's.
        Map<String, Object> corner = ToolKit.object(null, List.of(
                ToolKit.integer("x", "East."),
                ToolKit.integer("y", "Up."),
                ToolKit.integer("z", "South.")));
        // Schema for 'cell': the cell's x, layer and z, plus an optional box inside it given by
        // the two corners above.
        Map<String, Object> cell = ToolKit.object(
                "One cell, to read the blocks standing in it.",
                List.of(
                        ToolKit.integer("x", "The cell's place along its row, from 0 at the west."),
                        ToolKit.integer("layer", "Its layer, from 0 at the bottom."),
                        ToolKit.integer("z", "Its row, from 0 at the north."),
                        ToolKit.optional(
                                new ToolKit.Argument("from", corner, false)),
                        ToolKit.optional(
                                new ToolKit.Argument("to", corner, false))));
        // The long description is the contract callers read, so the limits it quotes come from
        // CELL_LIMIT where they are constants here. 'closed' and 'explain' are given as raw schema
        // maps with anyOf, because each takes either a string or a structured value (four block
        // ids, or a cell), which the ToolKit helpers used elsewhere don't express.
        return ToolKit.tool(
                "maker_preview_read",
                "What the last preview in a tileset's maker world made: which template's tile is in each cell. "
                        + "With no 'layers' it describes every layer in a line, as runs of layers: the one template that "
                        + "fills them, or how many cells each template has and how many are empty. Most of a preview is "
                        + "layers of one tile, so start there. "
                        + "With 'layers' it draws those layers: a legend from one character to a template's name, and "
                        + "each layer as rows from the north, each row a string with a character per cell from the west, "
                        + "'.' for a cell nothing could fill. turns: true adds rows of digits, 0 to 3, for how many quarter "
                        + "turns clockwise each cell's tile is turned from its template as built. At most "
                        + CELL_LIMIT
                        + " cells a call. The layout is kept until the next preview there or the server stops. "
                        + "With 'find' and a template's name it lists the cells holding that template's tiles, nearest "
                        + "the middle first, with their turns. "
                        + "With 'cell' it gives the blocks standing in that one cell, read from the world as built: the "
                        + "tile turned as it was placed, with any fill zone filled and its marker gone. The blocks come "
                        + "as maker_blocks_read gives a template's, with the same limit of "
                        + CELL_LIMIT
                        + ", and 'from' and 'to' inside 'cell' pick a box within it, in the tile's own coordinates. "
                        + "A cell holding a last resort, a tile whose weight there is 0, says so, and one whose tile has "
                        + "no blocks says that in place of a drawing: a tile of nothing fills a cell as surely as a tile "
                        + "of stone. The summary counts last resorts too. "
                        + "With 'explain' and a cell it says why that cell holds what it holds: each neighbor as placed "
                        + "and the patch it shows, the templates that fit among those neighbors with their weights there, "
                        + "and for each that doesn't, what rules it out: a side, with the patch wanted and the patch it "
                        + "has, or its height or distance range. With 'explain' and a template's name it says where that "
                        + "template could have gone: how many cells it fit, what was placed in them and at what weight, "
                        + "and how many cells each side or range ruled it out of, with the patches most often wanted "
                        + "there. "
                        + "Both describe the finished preview, not what the solver had settled when it chose; a last "
                        + "resort standing where something else now fits was chosen before its neighbors were. "
                        + "With 'follow', a cell and one of its sides, it traces the run of cells joined from there by "
                        + "facing patches that match and aren't glass: each cell's template and turn in order, until the "
                        + "run ends at a tile whose other sides are glass, meets a patch that isn't its own, leaves the "
                        + "preview, reaches an empty cell, branches at a tile with more than one other painted side, or "
                        + "returns to a cell already in it, and it says which. It stops at " + PreviewRuns.RUN_LIMIT
                        + " cells. A run reads glass as \"no connection\": that's a convention of kits, since glass fits "
                        + "anything, and not something the generator knows. "
                        + "With 'closed' and a patch, a block's id or the four of a patch, the summary also counts the "
                        + "runs of that patch that return to themselves and gives a cell of each: the way to find out "
                        + "whether a kit makes loops. "
                        + "Give one of 'layers', 'find', 'cell', 'explain' or 'follow', or none for the "
                        + "summary. For a tileset with biomes, 'biome' says which the preview was built as. A preview "
                        + "built as a place has many: then each cell found, read or explained gives its own 'biome', "
                        + "and drawn layers add rows of the cells' biomes, a character each, with their own legend.",
                List.of(
                        tileset,
                        ToolKit.optional(new ToolKit.Argument("layers", layers, false)),
                        ToolKit.flag("turns", "True to give each drawn cell's quarter turns too."),
                        ToolKit.optional(ToolKit.string(
                                "find", "A template's name, to list the cells holding its tiles.")),
                        ToolKit.optional(
                                new ToolKit.Argument("cell", cell, false)),
                        ToolKit.optional(new ToolKit.Argument(
                                "follow",
                                ToolKit.object(
                                        "A cell and a side of it, to follow the run that leaves by that side.",
                                        List.of(
                                                ToolKit.integer(
                                                        "x",
                                                        "The cell's place along its row, from 0 at the west."),
                                                ToolKit.integer("layer", "Its layer, from 0 at the bottom."),
                                                ToolKit.integer("z", "Its row, from 0 at the north."),
                                                ToolKit.with(
                                                        ToolKit.string(
                                                                "side", "The side the run leaves the cell by."),
                                                        "enum",
                                                        BuildTools.SIDES))),
                                false)),
                        new ToolKit.Argument(
                                "closed",
                                Map.of(
                                        "description",
                                        "With the summary: a patch to count the closed runs of, as a block's id for a "
                                                + "patch of one block, or its four blocks.",
                                        "anyOf",
                                        List.of(
                                                Map.of("type", "string"),
                                                Map.of(
                                                        "type",
                                                        "array",
                                                        "items",
                                                        Map.of("type", "string"),
                                                        "minItems",
                                                        4,
                                                        "maxItems",
                                                        4))),
                                false),
                        new ToolKit.Argument(
                                "explain",
                                Map.of(
                                        "description",
                                        "A cell as {x, layer, z}, to say why it holds what it holds; or a template's "
                                                + "name, to say where it could have gone.",
                                        "anyOf",
                                        List.of(
                                                Map.of("type", "string"),
                                                ToolKit.object(
                                                        null,
                                                        List.of(
                                                                ToolKit.integer(
                                                                        "x",
                                                                        "The cell's place along its row, from 0 at the west."),
                                                                ToolKit.integer("layer", "Its layer, from 0 at the bottom."),
                                                                ToolKit.integer("z", "Its row, from 0 at the north."))))),
                                false)),
                given -> {
                    // Resolves the tileset to its maker world; a null world means it isn't open
                    // for authoring, and MakerTools.unopened words that answer.
                    var tilesetName = ToolKit.text(given, "tileset");
                    World world = MakerTools.authoring(host, tilesetName);
                    if (world == null) {
                        return MakerTools.unopened(host, tilesetName);
                    }
                    // A null preview means none has been built in this world since the server
                    // started, so there is no layout to read.
                    var preview = host.preview(world);
                    if (preview == null) {
                        return ToolKit.refused("No preview has been built in '" + world.getName()
                                + "' since the server started. Build one with maker_preview.");
                    }

                    // The layout is the one kept when the preview finished; sea level comes from
                    // the host per world and may be null, which is passed on as it is.
                    PreviewLayout layout = preview.layout();
                    Integer seaLevel = host.seaLevel(world);
                    // These facts go into the structured part of every answer from this tool. The
                    // seed is given as text. 'biomes' is a copy of the preview's biome counts in
                    // their own order, and null when there are none; 'builtAt' and 'standsFor' are
                    // filled only for a preview built as a place, and 'border' only when the
                    // preview has one.
                    Map<String, Object> built = ToolKit.map(
                            "world", world.getName(),
                            "seed", String.valueOf(preview.seed()),
                            "across", layout.across(),
                            "layers", layout.layers(),
                            "tileSize", preview.tileSize(),
                            "built", Instant.ofEpochMilli(layout.built()).toString(),
                            "biome", preview.biome(),
                            "place",
                                    preview.place() == null
                                            ? null
                                            : ToolKit.map(
                                                    "x",
                                                    preview.place().x(),
                                                    "z",
                                                    preview.place().z()),
                            "biomes",
                                    preview.biomes() != null && !preview.biomes().isEmpty()
                                            ? new java.util.LinkedHashMap<>(preview.biomes())
                                            : null,
                            "builtAt", preview.place() == null ? null : builtAt(preview),
                            "standsFor", standsFor(preview),
                            "border",
                                    preview.border() == null
                                            ? null
                                            : ToolKit.map(
                                                    "from", preview.border().from(),
                                                    "to", preview.border().to(),
                                                    "x", preview.border().x(),
                                                    "z", preview.border().z(),
                                                    "direction",
                                                            preview.border().direction()));
                    // The sentence that opens the drawn and summary answers. For a preview 8 cells
                    // across, 4 layers and 16-block tiles it reads "... 8 x 8 cells of 16-block
                    // tiles, 4 layers."; a biome of "default" is said as the default weights, any
                    // other as its name, and a place adds its x and z, then each biome as "name
                    // count" joined by commas.
                    String opening = "The preview in '"
                            + world.getName()
                            + "', seed "
                            + preview.seed()
                            + ", built "
                            + built.get("built")
                            + ": "
                            + layout.across()
                            + " x "
                            + layout.across()
                            + " cells of "
                            + preview.tileSize()
                            + "-block tiles, " + layout.layers()
                            + " layers." + (preview.biome() == null
                            ? ""
                            : preview.biome().equals("default")
                            ? " It was built with the default weights."
                            : " It was built as the biome '"
                            + preview.biome()
                            + "'.") + (preview.place() == null
                            ? ""
                            : " It was built as the place " + preview.place().x() + ", " + preview.place().z() + " of a world with that seed"
                            + (preview.biomes() == null || preview.biomes().isEmpty()
                            ? "."
                            : ", whose biomes in the square, by cells, are: " + String.join(
                            ", ",
                            preview.biomes().entrySet().stream()
                                    .map(e -> e.getKey() + " " + e.getValue())
                                    .toList()) + ".")) ;

                    // Counts how many modes were asked for: 'layers', 'cell' and 'follow' only
                    // count when they are objects, 'find' when it is text, and 'explain' whenever
                    // it is present, since it may be a string or an object.
                    var explain = given.get("explain");
                    int ways =
                            (given.get("layers") instanceof Map ? 1 : 0)
                                    + (ToolKit.text(given, "find") != null ? 1 : 0)
                                    + (given.get("cell") instanceof Map ? 1 : 0)
                                    + (explain != null ? 1 : 0)
                                    + (given.get("follow") instanceof Map ? 1 : 0);
                    // More than one mode at once is refused rather than choosing one, so the order
                    // of the checks below never silently drops a request.
                    if (ways > 1) {
                        return ToolKit.refused(
                                "Give one of 'layers', 'find', 'cell', 'explain' or 'follow' in a call.");
                    }
                    // 'closed' only adds to the summary, so it is refused alongside any mode that
                    // replaces the summary.
                    if (given.get("closed") != null && ways > 0) {
                        return ToolKit.refused(
                                "'closed' goes with the summary: give it with none of 'layers', 'find', "
                                        + "'cell', 'explain' or 'follow'.");
                    }

                    // Missing coordinates become -1 through number, and a side that isn't text
                    // becomes null; PreviewRuns is left to refuse those, not this handler.
                    if (given.get("follow") instanceof Map<?, ?> onward) {
                        return PreviewRuns.followed(
                                world.getName(),
                                layout,
                                built,
                                number(onward.get("x")),
                                number(onward.get("layer")),
                                number(onward.get("z")),
                                onward.get("side") instanceof String side ? side : null);
                    }

                    // An object for 'explain' is a cell to explain; anything else that is present
                    // is turned into text and taken as a template's name.
                    if (explain instanceof Map<?, ?> why) {
                        return PreviewExplain.cell(
                                world.getName(),
                                layout,
                                built,
                                number(why.get("x")),
                                number(why.get("layer")),
                                number(why.get("z")));
                    }
                    if (explain != null) {
                        return PreviewExplain.template(
                                world.getName(), layout, built, String.valueOf(explain));
                    }

                    // Lists the cells holding the named template's tiles, with the same subject
                    // and opening the drawing and summary use.
                    if (ToolKit.text(given, "find") != null) {
                        return CellGrids.find(layout, subject(preview, seaLevel, built, opening), ToolKit.text(given, "find"));
                    }

                    // A cell read goes to the world's blocks as well as the layout, so it needs
                    // the world and preview and not only the layout.
                    if (given.get("cell") instanceof Map<?, ?> where) {
                        return cell(world, preview, layout, built, where);
                    }

                    // A 'from' that isn't a number becomes 0 and a missing 'to' becomes 'from', so
                    // {from: 2} draws layer 2 alone; CellGrids.drawn checks the range and the cell
                    // limit.
                    if (given.get("layers") instanceof Map<?, ?> span) {
                        int from =
                                span.get("from") instanceof Number n
                                        ? n.intValue()
                                        : 0;
                        int to =
                                span.get("to") instanceof Number n
                                        ? n.intValue()
                                        : from;
                        return CellGrids.drawn(
                                layout, subject(preview, seaLevel, built, opening), from, to, ToolKit.flag(given, "turns"));
                    }

                    // With no mode the summary is the answer, and it is returned as it is unless
                    // 'closed' was given.
                    var text = CellGrids.summary(layout, subject(preview, seaLevel, built, opening));
                    if (given.get("closed") == null) {
                        return text;
                    }
                    // Counting closed runs needs the kit the layout was solved from; a layout that
                    // kept none is refused before the patch is even parsed.
                    if (layout.solved() == null) {
                        return ToolKit.refused(
                                "This preview kept nothing of the kit it was solved from, so it can't "
                                        + "be explained. Build another with maker_preview.");
                    }
                    // A null patch means 'closed' was neither a single block id nor four block ids
                    // in a form PreviewRuns accepts.
                    Connector patch = PreviewRuns.patch(given.get("closed"));
                    if (patch == null) {
                        return ToolKit.refused(
                                "'closed' is a patch: a block's id, such as red_wool, or the four blocks of a "
                                        + "patch in its own order.");
                    }
                    // The summary's text and structured map are copied so the closed-run count can
                    // be added: closedSaid appends its sentences to the text builder and returns
                    // the value stored under 'closedRuns'.
                    var status = new StringBuilder((String) text.get("text"));
                    var data = new java.util.LinkedHashMap<String, Object>((Map<String, Object>) text.get("structured"));
                    data.put("closedRuns", PreviewRuns.closedSaid(layout, patch, status));
                    return ToolKit.done(status.toString(), data);
                });
    }

    /** The box a preview was built in, in its world, to the blocks. */
    static Map<String, Object> builtAt(MakerCommands.PreviewReport preview) {
        // Gives the lowest and highest corners of the preview's box in world blocks, each as x, y
        // and z.
        return ToolKit.map(
                "from",
                ToolKit.map("x", preview.min().x(), "y", preview.min().y(), "z", preview.min().z()),
                "to",
                ToolKit.map("x", preview.max().x(), "y", preview.max().y(), "z", preview.max().z()));
    }

    /**
     * The square a preview built as a place stands for in the seed's world, to the blocks, with the
     * seed; null where it wasn't built as one.
     */
    static Map<String, Object> standsFor(MakerCommands.PreviewReport preview) {
        // Only a preview built as a place stands for a square of the seed's world.
        if (preview.place() == null) {
            return null;
        }
        // The square's side in blocks is cells across times tile size: 8 cells of 16 blocks gives
        // 128, so a place at x 256 runs to 256 + 128 - 1 = 383, with both ends included.
        int side = preview.layout().across() * preview.tileSize();
        return ToolKit.map(
                "from",
                ToolKit.map("x", preview.place().x(), "z", preview.place().z()),
                "to",
                ToolKit.map("x", preview.place().x() + side - 1,
                        "z", preview.place().z() + side - 1),
                "seed", String.valueOf(preview.seed()));
    }

    /**
     * Gathers what CellGrids needs to word its answers about a preview: the noun used for it, the
     * shared facts, the opening sentence, the world height of its bottom layer, the tile size, sea
     * level, a hint appended after listed cells, and a final flag passed as true.
     */
    private static CellGrids.Subject subject(
            MakerCommands.PreviewReport preview,
            Integer seaLevel,
            Map<String, Object> built,
            String opening) {
        return new CellGrids.Subject(
                "preview",
                "preview",
                built,
                opening,
                preview.min().y(),
                preview.tileSize(),
                seaLevel,
                "\nGive one as 'cell' to see its blocks.",
                true);
    }

    /** The maker_preview_render tool. */
    static ToolKit.Tool render(MakerTools.Host host, ToolKit.Argument tileset) {
        // The description promises the picture is of the whole preview; the only argument added to
        // the common picture arguments is 'line', which has a minimum of 0 in its schema and is
        // checked against the preview's width in the handler.
        return ToolKit.tool(
                "maker_preview_render",
                "A picture of the last preview in a tileset's maker world, as it stands there, for looking "
                        + "at the whole of it from afar: whether it reads as what was meant, where the voids and "
                        + "the masses are. "
                        + "view: plan is from above: each column's highest block within the heights 'from' and "
                        + "'to', shaded by its height, so a slab of heights shows what a solid top would hide. "
                        + "view: north is a vertical slice seen looking north, west to east across the picture, and "
                        + "view: west one seen looking west, north to south across it; both run from the bottom of "
                        + "the world to the top. A block is the flat color the game's own maps give its kind: not "
                        + "its texture, and no brighter for being lit, so glass, light and detail don't show. "
                        + "A wide square is drawn whole at fewer pixels a block, never more than " + Renderer.PICTURE
                        + " pixels a side. "
                        + "Air is drawn in one dark color of its own, which the result names as background. The "
                        + "result's legend gives each color in the picture with the blocks drawn in it and how many "
                        + "pixels each has, most first, " + Renderer.LEGEND
                        + " colors at most: two kinds of block often share a map color, and the legend is where "
                        + "that shows. background: none leaves air transparent instead. "
                        + "For a plan, shade: depth colors each column only by how far below the slab's top its "
                        + "highest block is, in bands the result gives, and not by what the block is: use it to "
                        + "tell a pit from a floor, which a color picture's brightness only hints at. A plan's "
                        + "text says how thick its slab is; a thick slab draws floors at different heights over "
                        + "one another. "
                        + "grid: true draws the edges of the kit's tiles as thin lines, to see where one tile ends "
                        + "and the next begins. The result's text says what the picture is of, for a client that "
                        + "can't show one. The picture is of the whole preview. "
                        + "For north and west, 'line' is the row or column of cells the slice goes through, and it "
                        + "goes through their middle.",
                Pictures.arguments(
                        tileset,
                        List.of(
                                ToolKit.with(
                                ToolKit.optional(
                                ToolKit.integer(
                                        "line",
                                        "For north, the row of cells the slice is through, from 0 at the north; "
                                                + "for west, the column, from 0 at the west. The middle if not given.")),
                                "minimum",
                                0))),
                given -> {
                    // Resolves the world and its preview as the reader does, and refuses in the
                    // same words when either is missing.
                    var tilesetName = ToolKit.text(given, "tileset");
                    World world = MakerTools.authoring(host, tilesetName);
                    if (world == null) {
                        return MakerTools.unopened(host, tilesetName);
                    }
                    var preview = host.preview(world);
                    if (preview == null) {
                        return ToolKit.refused("No preview has been built in '" + world.getName()
                                + "' since the server started. Build one with maker_preview.");
                    }
                    // While the host is still building in this world the blocks are changing, so
                    // the picture is refused until that finishes.
                    if (host.building(world)) {
                        return ToolKit.refused(String.format(
                                "A preview, load, update or move is still being built in '%s'; wait for it to finish.",
                                world.getName()));
                    }
                    // With no 'view' the picture is a plan from above.
                    var view = ToolKit.text(given, "view") == null ? "plan" : ToolKit.text(given, "view");
                    var across = preview.layout().across();
                    var size = preview.tileSize();
                    // A 'line' given must name a row or column inside the preview: with 8 cells
                    // across, 0 to 7 are accepted and 8 is refused with that range in the message.
                    var lineIndex = ToolKit.whole(given, "line");
                    if (lineIndex != null && (lineIndex < 0 || lineIndex >= across)) {
                        return ToolKit.refused(
                                "The preview is " + across + " cells across: its rows and columns run 0 to "
                                        + (across - 1)
                                        + ", and "
                                        + lineIndex
                                        + " is outside it.");
                    }
                    // A north slice is fixed at one z and a west slice at one x, so the line is
                    // counted from the preview's lowest z or lowest x accordingly. For a north
                    // view, lowest z 100, 8 cells of 16 blocks and no line given, the row is 4 and
                    // the slice is at z 100 + 4 * 16 + 8 = 172.
                    boolean north = view.equals("north");
                    // The middle block of the chosen row or column of cells, the middle one unless told otherwise.
                    Integer line = view.equals("plan")
                            ? null
                            : (north ? preview.min().z() : preview.min().x())
                                    + (int) (lineIndex == null ? across / 2 : lineIndex) * size
                                    + size / 2;
                    // The last fact's key is 'row' for north, 'column' for west and 'cells'
                    // otherwise. Its value is the total cell count for a plan, across * across *
                    // layers (8 * 8 * 4 = 256), and the index of the sliced row or column for any
                    // other view.
                    Map<String, Object> facts = ToolKit.map(
                            "world", world.getName(),
                            "seed", String.valueOf(preview.seed()),
                            "across", across,
                            "layers", preview.layout().layers(),
                            "tileSize", size,
                            north ? "row" : view.equals("west") ? "column" : "cells",
                                    view.equals("plan")
                                            ? across * across * preview.layout().layers()
                                            : (lineIndex == null ? across / 2 : (int) (long) lineIndex));
                    // Pictures.asked reads the look options from the arguments with a grid
                    // matching the kit's tiles, anchored at the preview's lowest corner so tile
                    // edges fall on cell edges; any problem it finds is the refusal.
                    var asked = Pictures.asked(
                            given, view, new Renderer.Grid(
                                    size, preview.min().x(), preview.min().y(), preview.min().z()));
                    if (asked.problem() != null) {
                        return ToolKit.refused(asked.problem());
                    }
                    // Colors are fetched for the whole square of the preview, from its lowest x
                    // and z with a side of across * tileSize blocks; 'from' and 'to' are passed as
                    // given, and Pictures applies them along with the line.
                    return Pictures.rendered(
                            host.colors(world, preview.min().x(), preview.min().z(), across * size),
                            view,
                            ToolKit.whole(given, "from"),
                            ToolKit.whole(given, "to"),
                            line,
                            "the preview in '" + world.getName() + "', " + across + " x " + across + " cells of "
                                    + size + "-block tiles,",
                            facts,
                            asked.look(),
                            size);
                });
    }

    /**
     * Reads one cell: the tile the layout holds there, and the blocks standing in it as built, or in
     * a box of it.
     */
    private static Map<String, Object> cell(
            World world,
            MakerCommands.PreviewReport preview,
            PreviewLayout layout,
            Map<String, Object> built,
            Map<?, ?> where) {
        // Missing or non-numeric coordinates become -1, which the range check below refuses, so a
        // cell with a coordinate left out never reaches the world.
        int x = number(where.get("x"));
        int y = number(where.get("layer"));
        int z = number(where.get("z"));
        int tileSize = preview.tileSize();
        // A cell must lie within the layout: x and z from 0 to across - 1 and layer from 0 to
        // layers - 1.
        if (x < 0
                || z < 0
                || y < 0
                || x >= layout.across()
                || z >= layout.across()
                || y >= layout.layers()) {
            return ToolKit.refused("The preview is " + layout.across() + " x " + layout.across() + " cells and "
                    + layout.layers()
                    + " layers: x and z run 0 to "
                    + (layout.across() - 1)
                    + " and layer 0 to "
                    + (layout.layers() - 1)
                    + ", and "
                    + x
                    + ", "
                    + y
                    + ", "
                    + z
                    + " is outside it.");
        }

        // 'from' and 'to' default to the whole tile, 0 to tileSize - 1 on each axis. Taking the
        // minimum and maximum per axis lets the corners come in either order: from (5, 0, 5) to
        // (2, 3, 1) becomes from (2, 0, 1) to (5, 3, 5).
        var box = (Map<String, Object>) where;
        var cellLow = BuildTools.point(box, "from", new Vec3i(0, 0, 0));
        var cellHigh = BuildTools.point(box, "to", new Vec3i(tileSize - 1, tileSize - 1, tileSize - 1));
        var cellFrom = new Vec3i(
                Math.min(cellLow.x(), cellHigh.x()), Math.min(cellLow.y(), cellHigh.y()), Math.min(cellLow.z(), cellHigh.z()));
        var cellTo = new Vec3i(
                Math.max(cellLow.x(), cellHigh.x()), Math.max(cellLow.y(), cellHigh.y()), Math.max(cellLow.z(), cellHigh.z()));
        // BuildTools.outside checks the box against the tile's size; its message speaks of a
        // template's core, so that wording is changed to speak of a cell.
        String stuck = BuildTools.outside(tileSize, cellFrom, cellTo);
        if (stuck != null) {
            return ToolKit.refused(stuck.replace("The core of ", "A cell of "));
        }
        // Each side counts both ends. A whole 16-block cell is 16 * 16 * 16 = 4096 blocks, exactly
        // CELL_LIMIT, so it reads in one call, while a whole 17-block cell, 4913 blocks, must be
        // read in boxes.
        int wide = cellTo.x() - cellFrom.x() + 1;
        int tall = cellTo.y() - cellFrom.y() + 1;
        int deep = cellTo.z() - cellFrom.z() + 1;
        int chosen = wide * tall * deep;
        if (chosen > CELL_LIMIT) {
            return ToolKit.refused("That's " + chosen
                    + " blocks, and one read gives at most "
                    + CELL_LIMIT
                    + ". A cell is "
                    + tileSize
                    + " blocks each way: read it in boxes, with 'from' and 'to' inside 'cell'.");
        }

        // The cell's lowest corner in the world is the preview's lowest corner plus the cell
        // indices times the tile size: with the preview at (0, 64, 0), 16-block tiles and cell 2,
        // 1, 3, it is (32, 80, 48).
        Vec3i corner = preview.min().add(x * tileSize, y * tileSize, z * tileSize);
        // Whether the tile chosen here had a weight of 0 in this cell, so the answer can mark it a
        // last resort.
        boolean lastResort = PreviewExplain.lastResort(layout, x, y, z);
        // This check needs the solved kit and a placed tile, with EMPTY meaning none, to count the
        // template tile's blocks; when it has no blocks the answer says so in place of reading the
        // world, and reports 0 blocks.
        if (layout.solved() != null
                && layout.tile(x, y, z) != PreviewLayout.EMPTY
                && PreviewExplain.blocks(layout.solved().kit().tile(layout.tile(x, y, z)))
                        == 0) {
            // A tile with no blocks still fills its cell, and the answer says so.
            String called = layout.name(x, y, z);
            // Reports the template, its turn, the last-resort flag (true or null), the biome and
            // the corner, with no legend or layers since nothing was read from the world.
            return ToolKit.done(
                    "Cell "
                            + x
                            + ", "
                            + y
                            + ", "
                            + z
                            + " of the preview in '"
                            + world.getName()
                            + "', whose lowest corner is at "
                            + BuildTools.said(corner)
                            + " in the world: a tile of '"
                            + called
                            + "', turned "
                            + layout.turn(x, y, z)
                            + " from its template"
                            + (lastResort
                                    ? ", which is a last resort (its weight there is 0) and"
                                    : ", which")
                            + " has no blocks. The cell is filled, with a tile of "
                            + "air. Ask with 'explain' why it's there.",
                    ToolKit.map(
                            "preview",
                            built,
                            "cell",
                            ToolKit.map("x", x, "layer", y, "z", z),
                            "template",
                            called,
                            "turns",
                            layout.turn(x, y, z),
                            "lastResort",
                            lastResort ? true : null,
                            "biome",
                            layout.biome(x, y, z),
                            "corner",
                            BuildTools.xyz(corner),
                            "blocks",
                            0));
        }

        // Reads the chosen box from the world, starting at the cell's corner offset by the box's
        // low corner, and draws it as layers of rows with a character per block state.
        var drawn = BlockLayers.draw(
                PaperSinks.read(world, corner.add(cellFrom.x(), cellFrom.y(), cellFrom.z()), wide, tall, deep));
        // A null legend means the box holds more distinct block states besides air than there are
        // characters in the string given here, one character each, so it can't be drawn and a
        // smaller box is asked for.
        if (drawn.legend() == null) {
            return ToolKit.refused("That box has "
                    + drawn.states()
                    + " different block states besides air, and a legend holds "
                    + BlockLayers.SYMBOLS.length()
                    + ". Read a smaller box.");
        }

        // A null name means the cell is empty in the layout, which the text says as nothing could
        // fill it; the structured turns are then null too.
        String called = layout.name(x, y, z);
        int turned = layout.turn(x, y, z);
        var text = new StringBuilder("Cell "
                + x
                + ", "
                + y
                + ", "
                + z
                + " of the preview in '"
                + world.getName()
                + "', whose lowest corner is at "
                + BuildTools.said(corner)
                + " in the world: "
                + (called == null
                        ? "nothing could fill it"
                        : "a tile of '"
                                + called
                                + "', turned "
                                + turned
                                + " from its template"
                                + (lastResort ? ", a last resort (its weight there is 0)" : ""))
                + (layout.biome(x, y, z) == null ? "" : ", in the biome '" + layout.biome(x, y, z) + "'")
                + ". Blocks "
                + BuildTools.said(cellFrom)
                + " to "
                + BuildTools.said(cellTo)
                + " as they stand, layers from the bottom up, rows from the north, each row west to east.\n"
                + "Legend:");
        // One legend line per character, in the order the drawing's legend gives them.
        drawn.legend().forEach((character, block) -> text.append("\n  ")
                .append(character)
                .append(' ')
                .append(block));
        // Each drawn layer is headed with its height in the tile's own coordinates, so a box
        // starting at y 5 labels its first layer y 5, not y 0.
        for (int layer = 0; layer < drawn.layers().size(); layer++) {
            text.append("\ny ").append(cellFrom.y() + layer);
            for (String row : drawn.layers().get(layer))
                text.append('\n').append(row);
        }
        // The structured answer repeats the text's facts and adds the box in tile coordinates, its
        // block count, the legend and the layers as rows of strings.
        return ToolKit.done(
                text.toString(),
                ToolKit.map(
                        "preview",
                        built,
                        "cell",
                        ToolKit.map("x", x, "layer", y, "z", z),
                        "template",
                        called,
                        "turns",
                        called == null ? null : turned,
                        "lastResort",
                        lastResort ? true : null,
                        "biome",
                        layout.biome(x, y, z),
                        "corner",
                        BuildTools.xyz(corner),
                        "from",
                        BuildTools.xyz(cellFrom),
                        "to",
                        BuildTools.xyz(cellTo),
                        "blocks",
                        chosen,
                        "legend",
                        drawn.legend(),
                        "layers",
                        drawn.layers()));
    }

    /** A whole number as given, or -1 where the value isn't a number. */
    private static int number(Object value) {
        // -1 lies outside every cell range, so callers that check ranges refuse a missing or
        // non-numeric value; fractional numbers are cut to their whole part.
        return value instanceof Number n ? n.intValue() : -1;
    }
}
