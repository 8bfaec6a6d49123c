/*
 * Builds the maker_fits tool, whose handler reports which tiles may stand against one side of a
 * template. The handler resolves the template through MakerTools.meant and checks the side name.
 * It then gathers a standing list: each distinct turn of every other template, with workbench
 * templates left out unless the flag is set, plus the asked template's own distinct turns marked
 * as itself. For each own turn it takes the patch on the side that faces out and compares it with
 * the opposite face of every standing turn, counting glass instead of listing it. The per-turn
 * maps, a text report and an overall self-fit verdict go back together through ToolKit.done.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.Connector;
import com.ixvitia.minecraft.kowloon_core.model.ConnectorNames;
import com.ixvitia.minecraft.kowloon_core.model.Direction;
import com.ixvitia.minecraft.kowloon_core.tools.ToolKit;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The fits tool: ask about a template's side, and the tile set says what rotations
 * give it there, what stands against that side, and whether the template fits
 * itself there.
 *
 * One template, one side, and answers from the kit as it stands.
 */
final class FitsTool {

    /** How many fitting templates to name before saying how many more there are. */
    static final int LISTED = 12;

    /**
     * Only the static factory is used, so the class is never instantiated.
     */
    private FitsTool() {}

    /**
     * host supplies the world's templates and their turns, and tileset is an argument built
     * elsewhere and placed first in the argument list.
     */
    static ToolKit.Tool tool(MakerTools.Host host, ToolKit.Argument tileset) {
        // The description tells the caller what sidesOfGlass, notCounted and workbench mean, so it
        // has to change along with the output keys the handler below writes.
        return ToolKit.tool(
                "maker_fits",
                "What fits one side of a template: for each turn its rotations give, where that side " +
                        "then faces, the patch it shows there, and every template and turn in the tile " +
                        "set whose facing side has the same patch, so may stand against it. It says " +
                        "whether the template fits itself there: whether some turn of it can stand on " +
                        "that side of it. A plain patch always does; a patch whose two columns differ " +
                        "doesn't, which is what makes a door fit a passage and never another door. A " +
                        "side of glass fits anything, and is said so without a list. It answers from " +
                        "the tile set as it stands, with the tiles a save would make, and needs no " +
                        "preview. A turn's sidesOfGlass is how many facing sides in the tile set are " +
                        "glass: each of those fits this side too, as glass fits anything, and they " +
                        "aren't in its list. The template asked about may be on the workbench; what's " +
                        "listed against it is the tile set alone, and notCounted says how many " +
                        "templates on the workbench were left out. They aren't part of the kit until " +
                        "they're moved to the tile set. workbench: true counts them as if they were, " +
                        "each marked workbench: true, for checking a set of templates before any is " +
                        "moved.",
                List.of(
                        tileset,
                        ToolKit.optional(ToolKit.string("template", "The template's name.")),
                        ToolKit.optional(new ToolKit.Argument("at", ToolKit.object(
                                "Where the template stands, as maker_templates gives it, for when two " +
                                        "share a name.",
                                List.of(ToolKit.integer("x", "East."), ToolKit.integer("y", "Up."),
                                        ToolKit.integer("z", "South."))), false)),
                        ToolKit.with(ToolKit.string("side", "Which side of the template as it's built."), "enum",
                                BuildTools.SIDES),
                        ToolKit.flag("workbench", "True to count the templates on the workbench as well as " +
                                "the tile set's.")),
                given -> {
                    // Resolves which world and template the call means; any refusal it carries is
                    // returned as is, before the side or the tile set is looked at.
                    MakerTools.Meant meant = MakerTools.meant(host, given);
                    if (meant.refusal() != null) {
                        return meant.refused();
                    }
                    // The side asked about, checked before the tile set is scanned.
                    String sideName = String.valueOf(ToolKit.text(given, "side")).toLowerCase(Locale.ROOT);
                    // String.valueOf gives the text "null" for a missing side, so an absent
                    // argument reaches this check instead of throwing here.
                    if (!BuildTools.SIDES.contains(sideName)) {
                        return ToolKit.refused("Say which side: " + String.join(", ", BuildTools.SIDES) + ".");
                    }
                    // The side names must be the lower-case names of Direction constants, or
                    // valueOf throws IllegalArgumentException.
                    Direction side = Direction.valueOf(sideName.toUpperCase(Locale.ROOT));
                    String name = meant.template().settings().name();

                    // What stands against the side: every turn of every other template that isn't the
                    // same as another of its turns. Workbench templates are counted either way, but
                    // only stand here when asked for, since they aren't part of the set until moved.
                    record Standing(String template, boolean itself, boolean workbench, TemplateScanner.TurnSides tile) {}
                    // Each Standing pairs one turn with its template's name, with itself marking
                    // the asked template's turns and workbench whether its template sits on the
                    // workbench.
                    List<Standing> standing = new ArrayList<>();
                    boolean withWorkbench = ToolKit.flag(given, "workbench");
                    int onWorkbench = 0;
                    // The asked template's own distinct turns: they are what's looked at, and they
                    // stand against it as well, so the scan below skips it and these are added after.
                    List<TemplateScanner.TurnSides> own = host.turns(
                            meant.world(), meant.authored(), meant.template().origin(), null).stream()
                            .filter(t -> t.sameAs() == null)
                            .toList();
                    // Templates are told apart by origin rather than name, since two may share a
                    // name.
                    for (MakerCommands.TemplateInfo each : host.templates(meant.world(), meant.authored())) {
                        if (each.origin().equals(meant.template().origin())) {
                            continue;   // the asked template, accounted for just below
                        }
                        // Counted before the filter below, so the total is the same with or
                        // without the flag; the asked template was skipped above and is never part
                        // of it.
                        if (each.workbench()) {
                            onWorkbench++;
                        }
                        if (each.workbench() && !withWorkbench) {
                            continue;
                        }
                        for (TemplateScanner.TurnSides turn : host.turns(
                                meant.world(), meant.authored(), each.origin(), null)) {
                            if (turn.sameAs() == null) {
                                standing.add(new Standing(
                                        each.settings().name(), false, each.workbench(), turn));
                            }
                        }
                    }
                    // The asked template's turns go in last, so its own matches come after the
                    // other templates in each list, and its workbench mark is never shown in the
                    // fits entries.
                    for (TemplateScanner.TurnSides turn : own) {
                        standing.add(new Standing(
                                name, true, meant.template().workbench(), turn));
                    }
                    // Both places are named only when workbench templates were actually let in;
                    // with the flag set and none there, it stays the tile set, and the header
                    // below picks "they stand" or "it stands" from this text's ending.
                    String against = withWorkbench && onWorkbench > 0
                            ? "the tile set and the workbench"
                            : "the tile set";

                    ConnectorNames names = MakerNames.read(meant.world());
                    List<Map<String, Object>> turns = new ArrayList<>();
                    StringBuilder text = new StringBuilder("What fits the " + sideName + " side of '"
                            + name + "' in '" + meant.world().getName() + "', against " + against
                            + " as " + (against.endsWith("workbench") ? "they stand:" : "it stands:"));
                    // everItself becomes true if any non-glass turn matched one of the asked
                    // template's own turns, and everGlass if any turn shows glass on the side;
                    // together they choose the closing verdict.
                    boolean everItself = false;
                    boolean everGlass = false;

                    for (TemplateScanner.TurnSides turn : own) {
                        // The side this rotation carries the asked one onto, and the patch it shows there.
                        Direction faces = side.turned(turn.turn());
                        // sides must hold a Connector for every direction, as patch is used with
                        // no null check.
                        Connector patch = turn.sides().get(faces);
                        text.append("\n  Turned ").append(turn.turn()).append(", it faces ")
                                .append(faces.key()).append(" showing ")
                                .append(names.shown(patch, faces, PreviewExplain.said(patch)))
                                .append(": ");

                        if (patch.isWildcard()) {
                            // Glass stands against anything, the template itself included.
                            everGlass = true;
                            // A glass turn's map carries fitsAnything in place of fits, count and
                            // fitsItself, and the standing list is not scanned for it.
                            turns.add(ToolKit.map("turn", turn.turn(), "faces", faces.key(),
                                    "patch", patch.blocks(), "fitsAnything", true));
                            text.append("glass, which fits anything.");
                            continue;
                        }

                        // fits keeps every exact match before trimming, so count reports the full
                        // total while the map and the text show at most LISTED.
                        List<Map<String, Object>> fits = new ArrayList<>();
                        int glass = 0;
                        boolean itself = false;
                        for (Standing other : standing) {
                            // A tile stands against this side with its face on the opposite side,
                            // so a match needs that face's blocks to equal this patch's blocks
                            // exactly, and a glass face is tallied first and never compared.
                            Connector theirs = other.tile().sides().get(faces.opposite());
                            if (theirs.isWildcard()) {
                                // Glass facing this side fits it; it's counted rather than listed.
                                glass++;
                                itself |= other.itself();
                            } else if (theirs.blocks().equals(patch.blocks())) {
                                // A match by any of the asked template's own turns, the turn being
                                // examined included, means two copies can meet face to face on
                                // this side.
                                itself |= other.itself();
                                // itself and workbench are left null when false, and workbench
                                // stays null on the asked template's own entries.
                                fits.add(ToolKit.map("template", other.template(),
                                        "turn", other.tile().turn(),
                                        "itself", other.itself() ? true : null,
                                        "workbench", other.workbench() && !other.itself() ? true : null));
                            }
                        }
                        everItself |= itself;
                        // name is null when the world's names give this patch none, and
                        // sidesOfGlass is null when no glass faced it.
                        turns.add(ToolKit.map("turn", turn.turn(), "faces", faces.key(),
                                "patch", patch.blocks(), "name", names.name(patch, faces).orElse(null),
                                "fits", fits.subList(0, Math.min(LISTED, fits.size())),
                                "count", fits.size(), "sidesOfGlass", glass == 0 ? null : glass,
                                "fitsItself", itself));

                        // With 15 matches the text names the first 12 and ends ", and 3 more";
                        // with none it says nothing in the tile set, or in both places, has that
                        // patch facing it.
                        text.append(fits.isEmpty()
                                ? "nothing in " + against + " has that patch facing it"
                                : String.join(", ", fits.stream().limit(LISTED).map(each ->
                                        each.get("template") + " turned " + each.get("turn")
                                                + (each.get("workbench") != null ? " (workbench)" : ""))
                                .toList())
                                + (fits.size() > LISTED ? ", and " + (fits.size() - LISTED) + " more" : ""));
                        text.append(glass == 0 ? "." : "; and " + glass
                                + (glass == 1 ? " side of glass, which fits anything." : " sides of glass, which fit anything."));
                        text.append(itself
                                ? " It fits itself there."
                                : " It doesn't fit itself there.");
                    }
                    // The verdict over all turns. Glass on the side fits anything, the template itself included.
                    String itselfSays = everGlass && !everItself
                            ? "Its " + sideName + " side is glass, so anything fits it, itself included."
                            : everItself
                            ? "'" + name + "' fits itself on its " + sideName + " side, so two of it "
                            + "can stand face to face there."
                            : "'" + name + "' doesn't fit itself on its " + sideName + " side: no turn "
                            + "of it has that patch facing back, so two of it never meet there.";
                    // Glass wins the verdict only when no turn matched itself, so a template with
                    // one glass turn and one self-matching turn gets the face-to-face message.
                    text.append('\n').append(itselfSays);
                    // Which workbench templates were left out, or counted when asked for.
                    int notCounted = withWorkbench ? 0 : onWorkbench;
                    // notCounted is zero whenever the flag is set, so at most one of the two
                    // workbench notes below is written.
                    if (notCounted > 0) {
                        text.append("\n").append(notCounted == 1
                                        ? "The 1 other template on the workbench wasn't counted: it isn't"
                                        : "None of the " + notCounted + " other templates on the workbench was counted: they aren't")
                                .append(" part of the kit until moved to the tile set. Ask with "
                                        + "workbench: true to count ").append(notCounted == 1 ? "it." : "them.");
                    } else if (withWorkbench && onWorkbench > 0) {
                        text.append("\n").append(onWorkbench == 1
                                        ? "The 1 other template on the workbench was counted, though it isn't"
                                        : "The " + onWorkbench + " other templates on the workbench were counted, though they aren't")
                                .append(" part of the kit until moved to the tile set.");
                    }
                    // Noted on its own because the asked template is left out of onWorkbench, so
                    // neither note above covers it.
                    if (meant.template().workbench()) {
                        text.append("\n'").append(name).append("' is on the workbench, so it isn't in the kit until it's moved to the tile set.");
                    }

                    // The top-level fitsItself is true for a glass side as well as for a real
                    // self-match, unlike the per-turn value, which glass turns don't carry;
                    // workbenchCounted stays null unless some workbench templates were counted.
                    return ToolKit.done(text.toString(), ToolKit.map(
                            "world", meant.world().getName(), "template", name, "side", sideName,
                            "fitsItself", everItself || everGlass, "fitsAnything", everGlass ? true : null,
                            "turns", turns, "notCounted", notCounted,
                            "workbenchCounted", withWorkbench && onWorkbench > 0 ? onWorkbench : null));
                });
    }
}
