/*
 * Builds and reads the cube a tile is edited in: the tile's content wrapped in a border of BORDER
 * blocks, a connector patch on each of the six outer faces, and a structure block in a bottom
 * corner whose DATA-mode metadata holds the tile's settings, with a label sign above it. fromTile
 * and blank build a template and hand the structure block and sign to write, which places them
 * through blockAt, signAt and blockData; with rewrites them in place. rotated turns every block
 * and block entity, so the structure block can end up in any bottom corner, and blockData searches
 * all four. Tile.extract reads the result back through volume, side and blockData.
 */
package com.ixvitia.minecraft.kowloon_core.model;

import com.ixvitia.minecraft.kowloon_core.nbt.CompoundTag;

import java.util.Map;
import java.util.Set;

/// A tile baked into something a user can see and work with: its volume, with the connector
/// patches written into its faces, the structure block carrying the tile's settings, and a label
/// sign on top of that block showing what the tile is.
///
/// The content sits inside a border of [#BORDER] blocks on every side, which extraction drops.
public final class Template {

        /// Blocks of border on every side of the content; extraction drops them.
        public static final int BORDER = 2;

        /**
         * The whole cube, border and face patches included; with() writes into it in place.
         */
        private final BlockVolume volume;
        /**
         * The cube's side, equal to the volume's width, height and length; cellSize() subtracts
         * the border from it.
         */
        private final int side;

        /// Take a finished volume.
        ///
        /// A template is a cube whose content holds one of the supported cell sizes.
        ///
        /// The rest is the border, so the size follows from it.
        public Template(BlockVolume volume) {
                final int side = volume.width();
                // For example, a cube of side 12 holds content of 12 - 4 = 8, which is a supported
                // size; a cube of side 10 leaves 6 and is refused, as is any volume that is not a
                // cube.
                if (volume.height() != side || volume.length() != side || !Tile.SIZES.contains(side - 2 * BORDER)) {
                        throw new IllegalArgumentException(
                                        "A template must be a cube of side 6, 8, 12 or 20, got " + volume);
                }

                this.volume = volume;
                this.side = side;
        }

        /// The cube a tile of this cell size lives in.
        public static int sideFor(final int cellSize) {
                // For example, a cell size of 16 gives a cube of side 20.
                return cellSize + 2 * BORDER;
        }

        /// Command block ids whose commands are rotated along with the template.
        public static final Set<String> COMMAND_BLOCKS = Set.of(
                        "minecraft:command_block",
                        "minecraft:chain_command_block",
                        "minecraft:repeating_command_block");

        /// The label sign's block state, placed on top of the structure block.
        public static final String SIGN = "minecraft:oak_sign[rotation=14,waterlogged=false]";

        /// Where the structure block sits: the bottom corner at the far x and z.
        public static Vec3i blockAt(final int side) {
                // For side 12 this is (11, 0, 11), the corner with the largest x and z on the
                // bottom layer.
                return new Vec3i(side - 1, 0, side - 1);
        }

        /// The structure block's data: DATA mode, the settings as metadata, and a box covering the
        /// whole template.
        public static CompoundTag blockData(
                        final int side,
                        final TileSettings settings) {
                // The pos fields are offsets from the structure block itself: the block sits at x
                // = side - 1, so -(side - 1) moves the box start to x = 0. With side 12 that is
                // posX -11 and size 12, a box spanning 0..11, the whole cube. blockData() later
                // matches on these sizes.
                return new CompoundTag()
                                .putString("mode", "DATA")
                                .putByte("showboundingbox", (byte) 0)
                                .putString("metadata", settings.toMetadata())
                                .putInt("posX", -(side - 1))
                                .putInt("posY", 0)
                                .putInt("posZ", -(side - 1))
                                .putInt("sizeX", side)
                                .putInt("sizeY", side)
                                .putInt("sizeZ", side);
        }

        /// The block above the structure block the label sits on.
        public static Vec3i signAt(final int side) {
                // One block above blockAt, so with side 12 the sign stands at (11, 1, 11).
                return new Vec3i(side - 1, 1, side - 1);
        }

        /// Stamp a tile into a template, recording the given count of rotations in its settings.
        public static Template fromTile(final Tile tile, final int rotations) {
                // Turns.ofCount yields an empty result for a count it does not accept, and that
                // case is refused here before the Turns overload runs.
                return fromTile(tile, Turns.ofCount(rotations)
                                .orElseThrow(() -> new IllegalArgumentException(
                                                "a count of rotations is 1, 2 or 4, not " + rotations)));
        }

        /// Stamp a tile into a blank template: its content inside the border, its connector patches
        /// on the faces, and its settings on the structure block and label sign.
        public static Template fromTile(final Tile tile, final Turns turns) {
                // blank already fills the cube with air, default settings and glass face patches;
                // the steps below overwrite the content, the patches and the settings.
                final Template template = blank(tile.size());
                final BlockVolume v = template.volume();
                final BlockVolume c = tile.content();
                
                // The content's side is the tile's cell size and the cube is cellSize + 2 * BORDER
                // wide, so shifting by BORDER puts the content at BORDER..side - BORDER - 1 on
                // every axis and leaves the border untouched.
                for (int x = 0; x < c.width(); x++) {
                        for (int y = 0; y < c.height(); y++) {
                                for (int z = 0; z < c.length(); z++) {
                                        v.set(x + BORDER, y + BORDER, z + BORDER, c.get(x, y, z));
                                }
                        }
                }

                // Block entities move by the same BORDER offset as their blocks. Each tag is
                // copied, so editing the template's tags does not reach the tile's.
                c.blockEntities().forEach((p, data) -> v.setBlockEntity(new Vec3i(
                                p.x() + BORDER, p.y() + BORDER, p.z() + BORDER), data.copy()));

                // writeFacePatch sizes the patch from v's width, so the patches land on the
                // template's outer faces, in the border, and replace blank's glass.
                for (final Direction d : Direction.values()) {
                        Tile.writeFacePatch(v, d, tile.connector(d));
                }

                // Replaces the DEFAULTS that blank wrote. The tile's name passes through
                // cleanName, and the given turns are recorded in place of anything the tile had.
                write(v, template.side(), new TileSettings(
                                TileSettings.cleanName(tile.name()),
                                tile.weight(),
                                turns,
                                tile.spawn(),
                                tile.fill(),
                                tile.height(),
                                tile.distance(),
                                tile.weights(),
                                tile.script(),
                                tile.leftOutOf()));
                
                return template;
        }

        /// Write a set of settings to the structure block and their label to the sign.
        public Template with(final TileSettings settings) {
                // Changes this template's own volume and returns the same instance, not a copy.
                write(volume, side, settings);
                return this;
        }

        /**
         * Each block state is set before its block entity. blockData sizes the box from side, so
         * the box always covers the whole cube.
         */
        private static void write(final BlockVolume v, final int side, final TileSettings settings) {
                final Vec3i block = blockAt(side);
                final Vec3i sign = signAt(side);

                v.set(block.x(), block.y(), block.z(), "minecraft:structure_block");
                v.setBlockEntity(block, blockData(side, settings));
                v.set(sign.x(), sign.y(), sign.z(), SIGN);
                v.setBlockEntity(sign, SignText.front(settings.labelLines()));
        }

        /// An air-filled template with the structure block, the default label, and a glass patch
        /// in the middle of each face.
        public static Template blank(final int cellSize) {
                // Checked before any sizing, so an unsupported size never reaches the volume or
                // the Template constructor.
                if (!Tile.SIZES.contains(cellSize)) {
                        throw new IllegalArgumentException("Unsupported cell size " + cellSize);
                }

                // With cell size 8: side 12, edge 11, and lo..hi = 5..6, a 2x2 patch straddling
                // the middle of each face. The same lo and hi are used by Tile.facePatchBlocks, so
                // the glass sits exactly where connector patches are later written and read.
                final int side = sideFor(cellSize);
                final int edge = side - 1;
                final int lo = side / 2 - 1;
                final int hi = side / 2;
                final BlockVolume v = new BlockVolume(side, side, side);

                for (int x = 0; x < side; x++) {
                        for (int y = 0; y < side; y++) {
                                for (int z = 0; z < side; z++) {
                                        // Every position is set explicitly to air, so no cell
                                        // keeps whatever state a new BlockVolume starts with.
                                        v.set(x, y, z, "minecraft:air");
                                }
                        }
                }

                // Written before the glass. The structure block and sign sit at x = z = side - 1,
                // outside any lo..hi patch range, so the glass does not overwrite them.
                write(v, side, TileSettings.DEFAULTS);

                // A 2x2 glass patch centred on each of the six faces.
                for (int a = lo; a <= hi; a++) {
                        for (int b = lo; b <= hi; b++) {
                                v.set(a, b, 0, "minecraft:glass");
                                v.set(a, b, edge, "minecraft:glass");
                                v.set(0, a, b, "minecraft:glass");
                                v.set(edge, a, b, "minecraft:glass");
                                v.set(a, 0, b, "minecraft:glass");
                                v.set(a, edge, b, "minecraft:glass");
                        }
                }

                // Built to a supported side, so the constructor's checks pass.
                return new Template(v);
        }

        /// The volume holding the whole placed tile, content, faces and all.
        public BlockVolume volume() {
                return volume;
        }

        /// The cube's side.
        public int side() {
                return side;
        }

        /// The side of the content in between, the same cell size the template was built for.
        public int cellSize() {
                // For side 20 this gives 16.
                return side - 2 * BORDER;
        }

        /// Whether the volume holds a structure block whose box covers the whole template.
        public boolean isMarked() {
                // A template is marked when blockData() finds a matching structure block.
                // Tile.settings falls back to defaults when it does not.
                return blockData() != null;
        }

        /// The structure block's tag, looked for on the bottom corners, or `null` when no structure
        /// block there has a box the size of the whole template.
        CompoundTag blockData() {
                // All four bottom corners are checked because rotated carries the structure block
                // around them. For example, one turn at side 12 moves it from (11, 0, 11) to (0,
                // 0, 11).
                for (int x : new int[] { 0, side - 1 }) {
                        for (int z : new int[] { 0, side - 1 }) {
                                if (!BlockStates.blockId(volume.get(x, 0, z)).equals("minecraft:structure_block")) {
                                        continue;
                                }

                                final CompoundTag data = volume.blockEntity(new Vec3i(x, 0, z));
                                // Requiring a box of exactly side on all three axes tells the
                                // template's own marker apart from other structure blocks that
                                // might sit in a corner.
                                if (data != null
                                                && data.contains("sizeX")
                                                && data.getInt("sizeX") == side
                                                && data.getInt("sizeY") == side
                                                && data.getInt("sizeZ") == side) {
                                        return data;
                                }
                        }
                }
                // No bottom corner has a structure block with a whole-cube box.
                return null;
        }

        /// A copy of this template turned a number of quarter turns about the vertical axis.
        ///
        /// Block states turn through the rotator. Block entities move too: command block commands
        /// are turned with a [CommandRotator], and structure block boxes are turned to match.
        public Template rotated(int quarterTurns, final StateRotator rotator) {
                // floorMod keeps negative and large counts in 0..3. For example, -1 becomes 3 and
                // 5 becomes 1.
                final int turns = Math.floorMod(quarterTurns, 4);
                if (turns == 0) {
                        // Even with no turn, the result is a new Template over volume.copy(), not
                        // this one.
                        return new Template(volume.copy());
                }

                final BlockVolume out = new BlockVolume(side, side, side);

                for (int x = 0; x < side; x++) {
                        for (int y = 0; y < side; y++) {
                                for (int z = 0; z < side; z++) {
                                        // Each position moves by the same rule as rotate, and its
                                        // state is turned by the rotator for the same number of
                                        // turns.
                                        final Vec3i to = rotate(new Vec3i(x, y, z), turns, side);
                                        out.set(to, rotator.rotate(volume.get(x, y, z), turns));
                                }
                        }
                }

                // Ids are looked up at the entity's old position p in the source volume, since out
                // may not hold that block yet at that point.
                for (final var e : volume.blockEntities().entrySet()) {
                        final Vec3i p = e.getKey();
                        final CompoundTag data = e.getValue().copy();

                        // A command block's command is turned along with the blocks.
                        if (COMMAND_BLOCKS.contains(BlockStates.blockId(volume.get(p.x(), p.y(), p.z())))
                                        && data.contains("Command")) {
                                // Only the Command string is replaced. The rest of the copied tag
                                // is kept as it was.
                                data.putString("Command", CommandRotator.rotate(
                                                data.getString("Command"), turns, rotator).command());
                        }

                        final Vec3i to = rotate(p, turns, side);
                        // Only structure blocks carry a box. For any other block entity box is
                        // null, and its data moves unchanged.
                        final Zone box = BlockStates.blockId(volume.get(p.x(), p.y(), p.z()))
                                        .equals("minecraft:structure_block")
                                                        ? Zone.boxOf(data, p)
                                                        : null;
                        if (box != null) {
                                // Turning both corners can swap which one is lower on an axis. At
                                // side 12, one turn takes (0, 0, 0) to (11, 0, 0) and (11, 11, 11)
                                // to (0, 11, 11). Taking the componentwise min and max restores a
                                // proper (0, 0, 0)..(11, 11, 11) box, which is written back for
                                // the block's new position to.
                                final Vec3i a = rotate(box.min(), turns, side);
                                final Vec3i b = rotate(box.max(), turns, side);
                                Zone.box(data, to,
                                                new Vec3i(Math.min(a.x(), b.x()), Math.min(a.y(), b.y()),
                                                                Math.min(a.z(), b.z())),
                                                new Vec3i(Math.max(a.x(), b.x()), Math.max(a.y(), b.y()),
                                                                Math.max(a.z(), b.z())));
                        }
                        // The tag goes to the turned position to, matching where its block was
                        // put.
                        out.setBlockEntity(to, data);
                }
                return new Template(out);
        }

        /// Turns a position a quarter turn at a time about the cube's vertical axis.
        static Vec3i rotate(final Vec3i p, final int turns, final int side) {
                Vec3i r = p;
                for (int i = 0; i < turns; i++) {
                        // One quarter turn maps (x, y, z) to (side - 1 - z, y, x) and leaves y
                        // unchanged. At side 12, (11, 0, 11) goes to (0, 0, 11), then (0, 0, 0),
                        // then (11, 0, 0), and a fourth turn returns to the start.
                        r = new Vec3i(side - 1 - r.z(), r.y(), r.x());
                }
                return r;
        }
}
