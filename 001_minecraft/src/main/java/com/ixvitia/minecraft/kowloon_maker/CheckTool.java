/*
 * The maker_check tool: compiles the kit that a tileset's maker world would save, and runs
 * KitCheck over it, answering with each kind of problem the check finds (sides nothing meets,
 * neighbours forced, heights a tile can't be reached at, clashing sides) or that the kit is clean.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.solver.CompiledKit;
import com.ixvitia.minecraft.kowloon_core.solver.KitCheck;
import com.ixvitia.minecraft.kowloon_core.tools.ToolKit;

import java.util.List;

/** Checks a tileset's kit for sides that can't be met. */
final class CheckTool {

    private CheckTool() {}

    static ToolKit.Tool tool(MakerTools.Host host, ToolKit.Argument tileset) {
        return ToolKit.tool("maker_check",
                "Checks the kit the tileset's maker world would save: sides no tile meets, sides so"
                        + " rarely met that their neighbours are forced, heights where a tile's partners"
                        + " can't stand, and tiles whose sides clash. Empty lists mean a clean kit.",
                List.of(tileset),
                given -> {
                    var name = ToolKit.text(given, "tileset");
                    var world = MakerTools.authoring(host, name);
                    if (world == null) return MakerTools.unopened(host, name);
                    var kit = host.tileSet(world, host.authored(world).orElseThrow());
                    if (kit == null || kit.size() == 0) return ToolKit.refused("'" + name + "' has no tiles to check.");
                    var report = KitCheck.check(new CompiledKit(kit));
                    var text = report.clean() ? "The kit of '" + name + "' is clean."
                            : "The kit of '" + name + "': " + report.unmet().size() + " sides nothing meets, "
                                    + report.forced().size() + " forced, " + report.unreachable().size()
                                    + " unreachable, " + report.clashes().size() + " clashes.";
                    return ToolKit.done(text, ToolKit.map("clean", report.clean(), "unmet", report.unmet(),
                            "forced", report.forced(), "unreachable", report.unreachable(), "clashes", report.clashes()));
                });
    }
}
