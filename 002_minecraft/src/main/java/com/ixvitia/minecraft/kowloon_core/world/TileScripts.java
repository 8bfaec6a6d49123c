/*
 * Scans each tile's block entities for command blocks whose custom name parses as a TileEvent, and
 * returns them in a fixed coordinate order.
 */
package com.ixvitia.minecraft.kowloon_core.world;

import com.ixvitia.minecraft.kowloon_core.model.BlockStates;
import com.ixvitia.minecraft.kowloon_core.model.Kit;
import com.ixvitia.minecraft.kowloon_core.model.Template;
import com.ixvitia.minecraft.kowloon_core.model.Tile;
import com.ixvitia.minecraft.kowloon_core.model.Vec3i;
import com.ixvitia.minecraft.kowloon_core.nbt.CompoundTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Reads the events a kit's command blocks bind through their custom names ({@link TileEvent}).
 */
public final class TileScripts {

    /** A command block's position and the event its name binds. */
    public record Bound(Vec3i at, TileEvent event) {}

    private TileScripts() {}

    /**
     * Counts the bound command blocks across every tile of a kit.
     */
    public static int named(Kit kit) {
        int count = 0;
        // Each tile is scanned in full, so the count covers every bound command block in the kit.
        for (Tile tile : kit.tiles()) count += bound(tile).size();
        return count;
    }

    /**
     * The events a tile's command blocks bind, sorted by x, then y, then z.
     */
    public static List<Bound> bound(Tile tile) {
        List<Bound> out = new ArrayList<>();
        for (Map.Entry<Vec3i, CompoundTag> e : tile.content().blockEntities().entrySet()) {
            Vec3i p = e.getKey();
            // Block entities that are not on a command block are skipped, judged by the block id
            // at that position.
            if (!Template.COMMAND_BLOCKS.contains(BlockStates.blockId(tile.content().get(p.x(), p.y(), p.z())))) continue;
            // A missing CustomName is treated as an empty name and passed on to TileEvent.parse.
            String name = e.getValue().contains("CustomName") ? e.getValue().getString("CustomName") : "";
            Optional<TileEvent> event = TileEvent.parse(name);
            // Names that do not parse are dropped without error.
            if (event.isPresent()) out.add(new Bound(p, event.get()));
        }
        // Sorting by x, then y, then z gives the same order whatever order the map iterates in.
        out.sort((left, right) -> left.at().x() != right.at().x() ? Integer.compare(left.at().x(), right.at().x()) : left.at().y() != right.at().y() ? Integer.compare(left.at().y(), right.at().y()) : Integer.compare(left.at().z(), right.at().z()));
        // The result is an unmodifiable list.
        return List.copyOf(out);
    }
}
