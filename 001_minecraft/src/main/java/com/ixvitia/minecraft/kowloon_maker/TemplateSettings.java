/*
 * Loads and saves a template's settings through the grid lookup. Each read finds the template at
 * an origin with grid.atOrigin and parses its settings, falling back to TileSettings.DEFAULTS when
 * no template is there. A save first merges the entered values with the stored ones through
 * inBiome. apply then writes the result into the structure block at the offset Template.blockAt
 * gives for the template's side, rewrites the sign at Template.signAt, and posts change notices
 * through MakerChanges. weightSays builds the weight part of the message a save returns, and never
 * recognises the word that leaves a template out of a biome.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.StateRotator;
import com.ixvitia.minecraft.kowloon_core.model.Template;
import com.ixvitia.minecraft.kowloon_core.model.Tile;
import com.ixvitia.minecraft.kowloon_core.model.TileSettings;
import com.ixvitia.minecraft.kowloon_core.model.Vec3i;

import java.util.List;
import java.util.Optional;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.Structure;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.block.structure.UsageMode;

/**
 * Reads and writes a template's settings.
 *
 * <p>The settings live in the metadata of the template's structure block
 * ({@code DATA} mode). Writing them also rewrites the template's sign from
 * {@link TileSettings#labelLines()}, placing a sign first if the spot is
 * empty. The sign is never read back.
 */
final class TemplateSettings {
    /** Refusal for a never weight entered as the default weight. */
    static final String NEVER_IS_IN_A_BIOME = "Never is a weight in a biome, not a default weight: select a biome to leave this template out of it.";

    /** What a save reports back: saved, or why it was not. */
    record Outcome(boolean ok, String message) {
        /**
         * Failures built here carry ok as false and the reason, worded for the player, as the
         * message.
         */
        static Outcome failed(String why) {
            return new Outcome(false, why);
        }
    }

    private TemplateSettings() {
    }

    /** The origin of the template containing the given block, if any. */
    static Optional<Vec3i> templateAt(TemplateGrid grid, World world, int x, int y, int z) {
        // Empty when the block lies in no template; otherwise it gives the template's origin,
        // whichever of the template's blocks was passed in.
        return grid.around(world, x, y, z).map(TemplateGrid.Found::origin);
    }

    /** Whether a template sits at {@code origin}. */
    static boolean isTemplate(TemplateGrid grid, World world, Vec3i origin) {
        return grid.atOrigin(world, origin).isPresent();
    }

    /** The settings of the template at {@code origin}, or the defaults if there is none. */
    static TileSettings read(TemplateGrid grid, World world, Vec3i origin) {
        return grid.atOrigin(world, origin)
                .map(found -> Tile.settings(found.read(world)))
                .orElse(TileSettings.DEFAULTS);
    }

    /** The rotation note for a template's turns, when there is one. */
    static Optional<TemplateScanner.TurnsNote> turnsNote(TemplateGrid grid, World world, Vec3i origin,
                                                         StateRotator rotator) {
        return grid.atOrigin(world, origin)
                .flatMap(found -> TemplateScanner.turnsNote(found.read(world), rotator));
    }

    /** How a save changes the weight of the biome being edited. */
    enum WeightChange {
        /** Set the biome's weight to the entered one. */
        SET,
        /** Set it only if it differs from the current weight in the biome, or the template was left out of it. */
        IF_CHANGED,
        /** Take the biome's own weight away: it falls back to the default. */
        CLEAR,
        /** Leave the template out of the biome. */
        NEVER
    }

    /** Whether a weight field spells never, the word that leaves a tile out of a biome. */
    static boolean never(String weight) {
        // Surrounding spaces and letter case are ignored, so " Never " counts; null is simply not
        // never.
        return weight != null && weight.trim().equalsIgnoreCase("never");
    }

    /**
     * {@code entered} merged onto {@code before} for one place. For the
     * default, {@code entered} is kept along with {@code before}'s biome
     * weights and left-out biomes. For a biome, the default weight, biome
     * weights and left-out biomes stay {@code before}'s and only
     * {@code biome}'s entry changes, as {@code change} says.
     */
    static TileSettings inBiome(TileSettings before, TileSettings entered, String biome,
                                WeightChange change) {
        // The name "default" selects the default weight rather than a biome, so no biome can be
        // edited under that name.
        if (biome.equals("default")) {
            if (change == WeightChange.NEVER) {
                // Callers are expected to catch this case first: TileEditor.save turns it into a
                // reopened form before ever calling here.
                throw new IllegalArgumentException(NEVER_IS_IN_A_BIOME);
            }
            // The entered name, weight, rotations and other fields replace the stored ones
            // wholesale, while the per-biome entries and left-out biomes are carried over so that
            // editing the default keeps them.
            return entered.withBiomeWeights(before.biomeWeights()).withLeftOutOf(before.leftOutOf());
        }
        // A biome edit must not touch the default weight, so before's weight replaces the number
        // the form carried; every other entered field still applies to the template as a whole.
        TileSettings result = entered.withWeight(before.weight())
                .withBiomeWeights(before.biomeWeights())
                .withLeftOutOf(before.leftOutOf());
        return switch (change) {
            case SET -> result.withBiomeWeight(biome, entered.weight());
            case CLEAR -> result.withBiomeWeight(biome, null);
            case NEVER -> result.withNever(biome);
            // An unchanged weight leaves the biome weights as they were.
            case IF_CHANGED -> before.leftOutOf().contains(biome)
                    || entered.weight() != before.weightIn(biome)
                    ? result.withBiomeWeight(biome, Double.valueOf(entered.weight()))
                    : result;
        };
    }

    /** Describes the weight in {@code biome}, or the default weight. */
    static String weightSays(TileSettings settings, String biome) {
        if (biome.equals("default")) {
            return "weight " + TileSettings.describeWeight(settings.weight());
        }
        // Being left out is checked before own weights, so a biome listed in leftOutOf reads as
        // never even if biomeWeights also holds it.
        if (settings.leftOutOf().contains(biome)) {
            return "never in '" + biome + "' (default " + TileSettings.formatWeight(settings.weight()) + ")";
        }
        // Without its own entry the biome uses the default, and the message says so rather than
        // naming a biome weight.
        return settings.biomeWeights().containsKey(biome)
                ? "weight " + TileSettings.describeWeight(settings.weightIn(biome)) + " in '" + biome
                + "' (default " + TileSettings.formatWeight(settings.weight()) + ")"
                : "its default weight " + TileSettings.describeWeight(settings.weight()) + " in '" + biome + "'";
    }

    /** {@link #apply(TemplateGrid, World, Vec3i, TileSettings, String)} for the default weight. */
    static Outcome apply(TemplateGrid grid, World world, Vec3i origin, TileSettings settings) {
        return apply(grid, world, origin, settings, "default");
    }

    /**
     * Writes {@code settings} into the template's settings block, refreshes
     * its sign and reports the change, describing the weight for
     * {@code biome}.
     */
    static Outcome apply(TemplateGrid grid, World world, Vec3i origin, TileSettings settings,
                         String biome) {
        // The template is looked up again rather than trusted from the caller, which covers one
        // removed since the form opened; the side found here fixes where the settings block and
        // sign sit.
        Optional<TemplateGrid.Found> found = grid.atOrigin(world, origin);
        if (found.isEmpty()) {
            return Outcome.failed("That template is gone.");
        }
        int side = found.get().side();

        Vec3i blockAt = Template.blockAt(side);
        if (world.getBlockAt(origin.x() + blockAt.x(), origin.y() + blockAt.y(), origin.z() + blockAt.z())
                .getState() instanceof Structure block) {
            // The previous name is read before the metadata is overwritten, so the name check
            // below can compare old and new.
            String was = TileSettings.fromMetadata(block.getMetadata()).name();
            // The block is put in DATA mode, whose metadata holds the settings, on every save
            // whatever mode it had.
            block.setUsageMode(UsageMode.DATA);
            block.setMetadata(settings.toMetadata());
            // update(true, false) forces the state onto the block without physics; a false result
            // stops the save before the sign or any change notice is touched.
            if (!block.update(true, false)) {
                return Outcome.failed("Could not edit the template's block.");
            }
            // The sign is rewritten only after the settings block took the new data, so a failed
            // write leaves both as they were.
            label(world, origin, side, settings);
            MakerChanges.told(world, "settings", settings.name(), origin);
            // The template list only hears of a save when the name changed.
            if (!settings.name().equals(was)) {
                MakerChanges.told(world, "templates", settings.name(), origin);
            }
            // For a template named alley with spawn on and no fill, this reads "Saved alley: "
            // then the weight part, ", rotations " with the turns text, then ", spawn tile"; a
            // null fill leaves out the fills-from clause.
            return new Outcome(true, "Saved " + settings.name() + ": "
                    + weightSays(settings, biome)
                    + ", rotations " + settings.turns().text()
                    + (settings.spawn() ? ", spawn tile" : "")
                    + (settings.fill() != null ? ", fills from " + settings.fill() : ""));
        }
        // Reached when the block at the settings offset is not a structure block.
        return Outcome.failed("Could not edit the template's block.");
    }

    // Writes the settings' label lines onto the template's sign, replacing
    // whatever the sign said.
    private static void label(World world, Vec3i origin, int side, TileSettings settings) {
        Vec3i signAt = Template.signAt(side);
        Block block = world.getBlockAt(origin.x() + signAt.x(), origin.y() + signAt.y(), origin.z() + signAt.z());
        if (block.getType().isAir()) {
            // No sign there yet: place one.
            BlockData data = Bukkit.createBlockData("minecraft:oak_sign[rotation=14,waterlogged=false]");
            // Physics stays off for both calls, as for the settings block update.
            block.setType(data.getMaterial(), false);
            block.setBlockData(data, false);
        }
        // If the spot holds some other block, neither air nor a sign, nothing is written.
        if (block.getState() instanceof Sign sign) {
            sign.setBlockData(block.getBlockData());
            SignSide front = sign.getSide(Side.FRONT);
            List<String> lines = settings.labelLines();
            // Line i of the label goes to line i of the front side; the back side is not touched.
            for (int i = 0; i < lines.size(); i++) {
                front.line(i, Component.text(lines.get(i)));
            }
            // Forced and without physics; the result is not checked, so a failed sign write does
            // not fail the save.
            sign.update(true, false);
        }
    }

}
