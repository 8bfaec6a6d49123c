/*
 * Keeps a sign map of the templates: rebuild clears and rewrites one wall for the tile set and one
 * for the workbench, at positions from TileMapLayout. Each placed sign stores its template's
 * origin under TEMPLATE in its persistent data; target reads it back, and clear uses it to spot
 * the map's own signs. Templates are sorted by their grid cell before placing. Slots already taken
 * by other blocks are skipped, so slot numbers can run past the number of templates.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.Vec3i;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.block.sign.Side;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * The map: one sign per template on a wall of its work area, named after it.
 *
 * <p>Each sign is marked with the origin of the template it names.
 */
final class TileMap {

    /** The template origin a map sign names: three integers, absent on any other sign. */
    static final NamespacedKey TEMPLATE = NamespacedKey.fromString("kowloonmaker:map_template");

    /** Behind every sign, as the block it hangs from. */
    private static final Material BACKING = Material.SMOOTH_STONE;

    private TileMap() {}

    /** How many signs each wall got in one rebuild. */
    record Built(int tileSet, int workbench) {}

    /**
     * Clears each wall's old signs, then writes the current set.
     */
    static Built rebuild(World world, TemplateGrid grid) {
        // The tile-set wall is built first, then the workbench wall; each count is templates
        // listed, not slots used.
        return new Built(wall(world, grid, MakerGrid.Area.TILE_SET, TemplateScanner.found(world, grid)),
                wall(world, grid, MakerGrid.Area.WORKBENCH, TemplateScanner.workbench(world, grid)));
    }

    /** The template a map sign names, if this block is one of ours. */
    static Optional<Vec3i> target(Block block) {
        // Blocks that are not signs name no template.
        if (!(block.getState() instanceof Sign sign)) {
            return Optional.empty();
        }
        // Signs without the key, or with a value that is not three integers, are treated as not
        // ours.
        int[] at = sign.getPersistentDataContainer().get(TEMPLATE, PersistentDataType.INTEGER_ARRAY);
        return at == null || at.length != 3
                ? Optional.empty() : Optional.of(new Vec3i(at[0], at[1], at[2]));
    }

    private static int wall(World world, TemplateGrid grid, MakerGrid.Area area,
                            List<TemplateGrid.Found> templates) {
        // Clearing first means the old map signs do not make their own slots look taken.
        clear(world, area);
        // ordered by layer, then z, then x
        List<TileMapLayout.Entry> entries = templates.stream()
                .sorted(Comparator
                        .comparingInt((TemplateGrid.Found f) -> cell(grid, f).layer())
                        .thenComparingInt(f -> cell(grid, f).z())
                        .thenComparingInt(f -> cell(grid, f).x()))
                .map(f -> new TileMapLayout.Entry(
                        TemplateSettings.read(grid, world, f.origin()).name(), f.origin()))
                .toList();
        // place counts slots, not entries. Example: with slot 1 taken, three entries land in slots
        // 0, 2 and 3.
        int place = 0;
        for (TileMapLayout.Entry entry : entries) {
            TileMapLayout.Sign sign = TileMapLayout.sign(area, place++, entry);
            // skip slots that something else already occupies
            while (!free(world, sign)) {
                sign = TileMapLayout.sign(area, place++, entry);
            }
            put(world, sign);
        }
        return entries.size();
    }

    private static MakerGrid.Cell cell(TemplateGrid grid, TemplateGrid.Found found) {
        Vec3i o = found.origin();
        // A template's origin is expected to lie in a cell of the grid; otherwise orElseThrow
        // throws.
        return grid.grid().cellAt(o.x(), o.y(), o.z()).orElseThrow();
    }

    /**
     * Removes the map's signs and their backing, one column of four slots at a
     * time, until a column holds none of them.
     */
    private static void clear(World world, MakerGrid.Area area) {
        // Only positions are needed here, so the entry's name and origin are placeholders.
        TileMapLayout.Entry none = new TileMapLayout.Entry("", new Vec3i(0, 0, 0));
        // Works in columns of four, matching TileMapLayout.ROWS, and stops at the first column
        // holding no marked sign.
        for (int place = 0; ; place += TileMapLayout.ROWS) {
            boolean any = false;
            for (int i = 0; i < TileMapLayout.ROWS; i++) {
                TileMapLayout.Sign spot = TileMapLayout.sign(area, place + i, none);
                Block sign = at(world, spot.at());
                if (!target(sign).isEmpty()) {
                    any = true;
                    // The sign and its backing are removed without physics updates; unmarked
                    // blocks in a slot are kept.
                    sign.setType(Material.AIR, false);
                    at(world, spot.backing()).setType(Material.AIR, false);
                }
            }
            if (!any) {
                return;
            }
        }
    }

    /** A slot is free when both the sign block and its backing are air. */
    private static boolean free(World world, TileMapLayout.Sign sign) {
        return at(world, sign.at()).getType().isAir()
                && at(world, sign.backing()).getType().isAir();
    }

    private static void put(World world, TileMapLayout.Sign spot) {
        // The backing goes in before the sign that hangs from it.
        at(world, spot.backing()).setType(BACKING, false);
        Vec3i template = spot.template();
        wallSign(at(world, spot.at()), spot.lines(), data -> data.set(TEMPLATE,
                PersistentDataType.INTEGER_ARRAY, new int[] {template.x(), template.y(), template.z()}));
    }

    /**
     * Writes an oak wall sign facing {@code SOUTH} with the given lines, and lets
     * {@code mark} tag its data.
     */
    static void wallSign(Block block, List<String> lines, Consumer<PersistentDataContainer> mark) {
        wallSign(block, BlockFace.SOUTH, lines, mark);
    }

    /** {@link #wallSign(Block, List, Consumer)} on a given wall. */
    static void wallSign(Block block, BlockFace facing, List<String> lines,
                         Consumer<PersistentDataContainer> mark) {
        // The facing is set on fresh oak wall sign data before it is placed.
        WallSign data = (WallSign) Material.OAK_WALL_SIGN.createBlockData();
        data.setFacing(facing);
        // the type first, then the data; the sign state is built from the final block
        block.setType(data.getMaterial(), false);
        block.setBlockData(data, false);
        // The state is taken after the type and data are set, so it belongs to the final sign
        // block.
        Sign sign = (Sign) block.getState();
        // Copies the placed block's data into the state, so the later update keeps the same
        // facing.
        sign.setBlockData(block.getBlockData());
        for (int i = 0; i < lines.size(); i++) {
            sign.getSide(Side.FRONT).line(i, Component.text(lines.get(i)));
        }
        // Marking happens before the update, so the tag is written together with the text.
        mark.accept(sign.getPersistentDataContainer());
        // Forced, so the state is written even if the block changed since it was read, and without
        // physics updates.
        sign.update(true, false);
    }

    private static Block at(World world, Vec3i p) {
        return world.getBlockAt(p.x(), p.y(), p.z());
    }
}
