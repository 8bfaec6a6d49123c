/*
 * Builds the maker_connectors tool, which lists a tileset's connectors and can name them. Its
 * handler finds the tileset's authoring world and reads the connector uses from the host and the
 * stored names. When given a non-empty 'set' list, it checks every row against a working copy of
 * the names before writing anything, so either all rows take effect or none does. It then lists
 * the uses in the host's order, numbered as stations from 1, each with its name or reserved name,
 * counts, mirror station and mark, once as text lines and once as structured rows. find turns a
 * row into a patch, and said and plural shape the text.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.Connector;
import com.ixvitia.minecraft.kowloon_core.model.ConnectorNames;
import com.ixvitia.minecraft.kowloon_core.tools.ToolKit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.World;

final class ConnectorsTool {
    private ConnectorsTool() {}

    static ToolKit.Tool tool(MakerTools.Host host, ToolKit.Argument tileset) {
        // Schema for one 'set' row: three optional ways to pick the connector, of which find
        // accepts exactly one, and a 'name' that isn't wrapped as optional and whose type allows
        // null.
        Map<String, Object> row = ToolKit.object(
                "One connector and its name.",
                List.of(
                        ToolKit.optional(ToolKit.string("connector",
                                "The connector by the name it has now.")),
                        ToolKit.optional(ToolKit.string("block",
                                "The connector by its patch, when all four blocks are one block state.")),
                        ToolKit.optional(ToolKit.list("blocks",
                                "The connector by its patch: four block states, as this tool lists them.",
                                Map.of("type", "string"))),
                        new ToolKit.Argument("name", new LinkedHashMap<>(Map.of(
                                "type", List.of("string", "null"), "description",
                                "Its name: 1 to 32 letters, digits, _ or spaces. null takes its name away.")), true)));
        return ToolKit.tool(
                "maker_connectors",
                "A tileset's connectors, most used first, as its connector panel's stations show them: "
                        + "each one's name or that it has none, its patch as a north side holds it, "
                        + "how many sides and templates use it in the tile set and on the workbench, "
                        + "which station holds its mirror image if another does, and its address mark "
                        + "if it has one. It says how many have no name. "
                        + "A name, such as wall or tunnel, is a label an author gives a connector: it "
                        + "changes no template, nothing about what fits what and no tile of the kit, "
                        + "and tools show it before the blocks, as wall (brown_concrete). "
                        + "Glass and bedrock are listed as Glass, with the role anything, and Bedrock, with "
                        + "the role max_boundary: those names are reserved, can't be changed and can't be "
                        + "given to another connector, and every saved kit lists the two. "
                        + "With 'set' it first names connectors: rows of a connector, given by its name or its "
                        + "patch, and a 'name', such as {\"block\": \"minecraft:brown_concrete\", \"name\": "
                        + "\"wall\"} or {\"connector\": \"wall\", \"name\": null}. No two connectors share "
                        + "a name, and Wall and wall are one name. A patch and its mirror image are two "
                        + "connectors, each with its own name. All rows are applied or none: if one is "
                        + "refused, nothing is named, and the refusal says which row and why. maker_save "
                        + "writes the names into the kit.",
                List.of(tileset, ToolKit.optional(ToolKit.list("set", "Connectors to name.", row))),
                given -> {
                    String name = ToolKit.text(given, "tileset");
                    // A null world means the tileset isn't open for authoring, which gets the
                    // host's unopened reply instead of a listing.
                    World world = MakerTools.authoring(host, name);
                    if (world == null) return MakerTools.unopened(host, name);
                    // orElseThrow throws if the host keeps no authored data for this world.
                    MakerWorld authored = host.authored(world).orElseThrow();
                    // Uses are read once, before any naming; rows are resolved against them and
                    // the same list is printed afterwards.
                    List<ConnectorStats.Use> uses = host.connectors(world, authored);
                    ConnectorNames names = MakerNames.read(world);
                    int named = 0;
                    Object rowsObject = given.get("set");
                    // A missing, empty or non-list 'set' skips naming and only lists.
                    if (rowsObject instanceof List<?> rows && !rows.isEmpty()) {
                        // Naming is refused as a whole while the world is still building, before
                        // any row is checked.
                        if (host.building(world)) return ToolKit.refused(
                                ("A preview, load, update or move is still being built in '%s'; " +
                                        "wait for it to finish.").formatted(world.getName()));
                        // Added to every refusal in the loop, since nothing is written until all
                        // rows pass.
                        String untouched = " No connector is named.";
                        // after gathers the rows applied so far, so a later row can find a
                        // connector by a name an earlier row gave, and clashes between rows are
                        // caught; names keeps the stored state until every row passes.
                        ConnectorNames after = names;
                        for (int r = 0; r < rows.size(); r++) {
                            String which = "Row " + (r + 1);
                            if (!(rows.get(r) instanceof Map<?, ?> its)) return ToolKit.refused(
                                    which + " isn't a connector and its name." + untouched);
                            Found found = find(its, after, uses);
                            if (found.refusal() != null) return ToolKit.refused(
                                    which + ": " + found.refusal() + untouched);
                            // containsKey tells an absent 'name' apart from an explicit null,
                            // which takes the name away.
                            if (!its.containsKey("name")) return ToolKit.refused(which
                                    + " has no 'name'. Give one, or null to take the connector's name away."
                                    + untouched);
                            Object wanted = its.get("name");
                            // Only text or null pass; a number or list is refused, not turned into
                            // text.
                            if (wanted != null && !(wanted instanceof String)) return ToolKit.refused(
                                    which + ": a name is text, or null to take it away." + untouched);
                            ConnectorNameEdit.Result result = ConnectorNameEdit.set(after,
                                    ConnectorMarkEdit.Patch.of(found.blocks(), host.rotator()), (String) wanted);
                            if (result.refusal() != null) return ToolKit.refused(
                                    which + ": " + result.refusal() + untouched);
                            after = result.names();
                            named++;
                        }
                        // Reached only when every row passed, so the names are written once and
                        // the panel's marks are shown again.
                        names = after;
                        MakerNames.write(world, names);
                        ConnectorPanel.showMarks(world, MakerMarks.read(world), host.rotator());
                    }
                    // Read after any write, for the listing.
                    MakerMarks marks = MakerMarks.read(world);
                    List<Map<String, Object>> listed = new ArrayList<>();
                    StringBuilder lines = new StringBuilder();
                    int unnamed = 0;
                    int nameable = 0;
                    // Station numbers are 1-based positions in uses; the value from
                    // ConnectorPanel.mirrorOf is used as a station directly, with 0 read as none.
                    for (int i = 0; i < uses.size(); i++) {
                        ConnectorStats.Use use = uses.get(i);
                        boolean ordinary = use.kind() == ConnectorStats.Kind.ORDINARY;
                        // Glass and bedrock are never looked up in names and don't count as
                        // nameable; they take their reserved name below.
                        Optional<String> its = ordinary ? names.name(use.connector()) : Optional.empty();
                        if (ordinary) nameable++;
                        if (ordinary && its.isEmpty()) unnamed++;
                        int mirror = ConnectorPanel.mirrorOf(uses, i);
                        // Only ordinary connectors can show a mark; its patch key is built the
                        // same way as for naming.
                        String mark = ordinary ? marked(marks, ConnectorMarkEdit.Patch.of(use.connector().blocks(), host.rotator())) : null;
                        // Stands in for the name on glass and bedrock lines; null for ordinary
                        // ones, which use said instead.
                        String kind = switch (use.kind()) {
                            case ORDINARY -> null;
                            case WILDCARD -> "Glass (glass), a reserved name: it fits anything";
                            case EDGE -> "Bedrock (bedrock), a reserved name: a world's floor or ceiling";
                        };
                        ConnectorNames.Reserved reserved = ConnectorNames.Reserved.of(use.connector()).orElse(null);
                        // Fields that don't apply are null, not false or 0: unnamed only for an
                        // ordinary connector without a name, workbenchSides only when the
                        // workbench uses it, mirrorStation only when another station holds the
                        // mirror image.
                        listed.add(ToolKit.map(
                                "station", i + 1,
                                "name", reserved != null ? reserved.reservedName() : its.orElse(null),
                                "role", reserved == null ? null : reserved.role(),
                                "unnamed", ordinary && its.isEmpty() ? true : null,
                                "patch", use.connector().blocks(),
                                "kind", ordinary ? null : use.kind() == ConnectorStats.Kind.WILDCARD ? "glass" : "bedrock",
                                "sides", use.tileSet().faces(),
                                "templates", use.tileSet().templates(),
                                "workbenchSides", use.workbench().faces() == 0 ? null : use.workbench().faces(),
                                "mirrorStation", mirror == 0 ? null : mirror,
                                "mark", mark));
                        // A line reads like 3. unnamed (blocks): 5 sides of 2 templates, and 1
                        // side on the workbench; its mirror image is 4; marked as ..., with the
                        // workbench, mirror and mark parts only when they apply.
                        lines.append("\n  ").append(i + 1).append(". ")
                                .append(kind != null ? kind : said(names, use.connector(), true)).append(": ")
                                .append(plural(use.tileSet().faces(), "side")).append(" of ")
                                .append(plural(use.tileSet().templates(), "template"));
                        if (use.workbench().faces() > 0)
                            lines.append(", and ").append(plural(use.workbench().faces(), "side"))
                                    .append(" on the workbench");
                        if (mirror > 0) lines.append("; its mirror image is ").append(mirror);
                        if (mark != null) lines.append("; marked as ").append(mark);
                    }
                    // With nothing nameable this says so; otherwise it is all named or the number
                    // with no name.
                    String count = unnamed == 0 ? nameable == 0 ? "none that can be named" : "all named"
                            : unnamed + " with no name";
                    // Example: 2 rows named, 3 nameable, 1 unnamed and 5 uses give Named 2
                    // connectors. 'w' has 3 connectors, 1 with no name, besides glass and bedrock:
                    // and then the lines; with no uses the sentence ends in a full stop.
                    String text = (named > 0 ? "Named " + plural(named, "connector") + ". " : "")
                            + "'" + world.getName() + "' has " + plural(nameable, "connector") + ", " + count
                            + (uses.size() > nameable ? ", besides glass and bedrock" : "")
                            + (uses.isEmpty() ? "." : ":") + lines;
                    // named is null in the structured result when no row was applied.
                    return ToolKit.done(text, ToolKit.map("world", world.getName(), "connectors", listed,
                            "unnamed", unnamed, "named", named == 0 ? null : named));
                });
    }

    /// The patch a row names, or why it names none.
    private record Found(List<String> blocks, String refusal) {}

    /**
     * Exactly one of 'connector', 'block' and 'blocks' must be given; a key holding null counts as
     * not given, since get returns null for both.
     */
    private static Found find(Map<?, ?> row, ConnectorNames names, List<ConnectorStats.Use> uses) {
        Object byName = row.get("connector");
        Object one = row.get("block");
        Object four = row.get("blocks");
        if ((byName == null ? 0 : 1) + (one == null ? 0 : 1) + (four == null ? 0 : 1) != 1)
            return new Found(null, "say which connector with one of 'connector', its name now, " +
                    "or 'block' or 'blocks', its patch.");
        if (byName != null) {
            // A stored name wins; a name that isn't stored but is reserved gets the reserved-name
            // refusal, and any other gets the not-found one. Non-text values are turned into text
            // first.
            return names.named(String.valueOf(byName))
                    .<Found>map(its -> new Found(its.connector().blocks(), null))
                    .orElseGet(() -> ConnectorNames.Reserved.named(String.valueOf(byName)).isPresent()
                            ? new Found(null, ConnectorNameEdit.RESERVED)
                            : new Found(null, "no connector is named '" + byName + "'. Give its patch " +
                            "with 'block' or 'blocks', as this tool lists it."));
        }
        // A single block stands for all four positions; 'blocks' must be a list of exactly four.
        List<String> blocks = new ArrayList<>(4);
        if (one != null) {
            for (int b = 0; b < 4; b++) blocks.add(state(String.valueOf(one)));
        } else if (four instanceof List<?> list && list.size() == 4) {
            for (Object each : list) blocks.add(state(String.valueOf(each)));
        } else return new Found(null, "a patch is four blocks, as this tool lists them.");
        // Patches that ConnectorMarkEdit won't take are refused with the reserved-name message.
        if (!ConnectorMarkEdit.markable(blocks)) return new Found(null, ConnectorNameEdit.RESERVED);
        // The patch must equal a listed connector's blocks exactly, in the same order.
        for (ConnectorStats.Use use : uses)
            if (use.connector().blocks().equals(blocks)) return new Found(blocks, null);
        return new Found(null, "no template has a connector of "
                + PreviewExplain.said(new Connector(blocks)) + ". Give a patch as a north side " +
                "holds it, as this tool lists it.");
    }

    /**
     * Example: stone becomes minecraft:stone, while a state that already has a namespace is kept
     * as given.
     */
    private static String state(String given) {
        return given.contains(":") ? given : "minecraft:" + given;
    }

    /**
     * A line takes precedence over a member; null when the patch has neither.
     */
    private static String marked(MakerMarks marks, ConnectorMarkEdit.Patch patch) {
        ConnectorMarkEdit.Shown shown = ConnectorMarkEdit.shown(marks, patch);
        if (shown.line() != null) return "the line '" + shown.line().key() + "'" +
                (shown.mirror() ? ", through its mirror image" : "");
        return shown.member() == null ? null
                : "the member '" + shown.member().key() + "' of '" + shown.member().of() + "'";
    }

    /// A north-form connector as a tool speaks of one: its name and blocks when it has one,
    /// else its blocks, said as unnamed when asked to.
    static String said(ConnectorNames names, Connector northForm, boolean sayUnnamed) {
        // Glass and bedrock never take a name from names, so they are said by their blocks alone.
        String blocks = PreviewExplain.said(northForm);
        Optional<String> name = northForm.isWildcard() || Connector.BEDROCK.blocks().equals(northForm.blocks())
                ? Optional.empty() : names.name(northForm);
        return name.map(its -> its + " (" + blocks + ")")
                .orElse(sayUnnamed ? "unnamed (" + blocks + ")" : blocks);
    }

    /**
     * Example: 1 gives 1 side, while 0 and 2 give 0 sides and 2 sides.
     */
    private static String plural(int count, String noun) {
        return count + " " + noun + (count == 1 ? "" : "s");
    }
}
