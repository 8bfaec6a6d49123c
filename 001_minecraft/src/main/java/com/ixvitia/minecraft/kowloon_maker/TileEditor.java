/*
 * Decides when the settings form opens and turns a submitted form into a settings save. Click
 * values are tested by opens and opensOnTemplateBlock, Form.of fills a form from stored settings,
 * and save validates the fields, merges them with the stored settings through
 * TemplateSettings.inBiome and writes them with TemplateSettings.apply. The outcome is a
 * SaveResult: Saved, Reopen with the form and its errors, or Failed with a message. The overload
 * taking a Mover runs the plain save first and then, when the done box no longer matches whether
 * the template sits on the workbench, asks the mover to carry it across unless a build is running.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.kit.KitStore;
import com.ixvitia.minecraft.kowloon_core.model.Range;
import com.ixvitia.minecraft.kowloon_core.model.Template;
import com.ixvitia.minecraft.kowloon_core.model.TileSettings;
import com.ixvitia.minecraft.kowloon_core.model.Vec3i;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.World;

/**
 * Editing a template's settings through a form.
 *
 * <p>This class holds the logic the form and the tests share: which clicks
 * open the form, what the form opens with, and what saving it means. Saving
 * writes through {@link TemplateSettings#apply}; with a {@link Mover}, a
 * change of the done status also moves the template between the workbench
 * and its shelf.
 */
final class TileEditor {
    /**
     * Filled with the biome's name through formatted.
     */
    private static final String GONE = "This tileset no longer has the biome '%s', which this weight was for. Nothing was changed.";

    /**
     * What the form holds, for the default weight or one biome's weight.
     * Script is not in the form: saving keeps the template's own.
     */
    record Form(String name, String weight, String rotations, boolean spawn,
                boolean done, String fill, String height, String distance, String biome) {
        /** A form editing the default weight. */
        Form(String name, String weight, String rotations, boolean spawn, boolean done, String fill, String height,
             String distance) {
            // Each shorter constructor calls the next longer one, ending here with the "default"
            // biome; fields left out become a blank fill, height and distance, spawn off and done
            // on.
            this(name, weight, rotations, spawn, done, fill, height, distance, "default");
        }

        /** A form with only name, weight and rotations: no spawn, done. */
        Form(String name, String weight, String rotations) {
            // Goes through the five-, six- and eight-field constructors in turn, then this
            // record's full one.
            this(name, weight, rotations, false, true);
        }

        /** A form without height or distance. */
        Form(String name, String weight, String rotations, boolean spawn, boolean done, String fill) {
            this(name, weight, rotations, spawn, done, fill, "", "");
        }

        /** A form without a done status: done. */
        Form(String name, String weight, String rotations, boolean spawn) {
            this(name, weight, rotations, spawn, true);
        }

        /** A form aimed at {@code biome} instead of the current place. */
        Form in(String biome) {
            return new Form(name, weight, rotations, spawn, done, fill, height, distance, biome);
        }

        /** A form without fill. */
        Form(String name, String weight, String rotations, boolean spawn, boolean done) {
            this(name, weight, rotations, spawn, done, "");
        }

        /**
         * The form a template opens with for {@code biome}. The weight field
         * shows the biome's weight, or {@code never} if the template is left
         * out of it; for the default, the default weight.
         */
        static Form of(TileSettings settings, Vec3i origin, String biome) {
            // The shared fields come from the two-argument of, so only the weight and the biome
            // differ; a left-out biome shows "never", which save reads back as the never choice.
            Form form = of(settings, origin);
            return biome.equals("default") ? form : new Form(form.name,
                    settings.leftOutOf().contains(biome) ? "never"
                            : TileSettings.formatWeight(settings.weightIn(biome)),
                    form.rotations, form.spawn, form.done, form.fill, form.height, form.distance, biome);
        }

        /**
         * Without an origin the form is marked done.
         */
        static Form of(TileSettings settings) {
            return of(settings, true);
        }

        /** The form for the template at {@code origin}: done unless it is on the workbench. */
        static Form of(TileSettings settings, Vec3i origin) {
            // Done follows position: on the workbench means not done, anywhere else means done,
            // which is what save with a Mover compares the ticked box against.
            return of(settings, !TemplateGrid.inWorkbench(origin.x(), origin.z()));
        }

        private static Form of(TileSettings settings, boolean done) {
            // Null fill, height and distance show as empty fields, so no form field is ever null.
            return new Form(settings.name(), TileSettings.formatWeight(settings.weight()), settings.turns().text(),
                    settings.spawn(), done, settings.fill() == null ? "" : settings.fill(),
                    settings.height() == null ? "" : settings.height().text(),
                    settings.distance() == null ? "" : settings.distance().text());
        }
    }

    /**
     * A click with everything the opening rules look at, as plain fields so
     * the logic tests without an event.
     */
    record Click(boolean rightClickBlock, boolean mainHand, boolean sneaking, boolean emptyHand, boolean makerWorld) {
    }

    private TileEditor() {
    }

    /** Whether the block at {@code (x, y, z)} is {@code template}'s settings block. */
    static boolean isTemplateBlock(TemplateGrid.Found template, int x, int y, int z) {
        // The same offset TemplateSettings.apply writes the settings to, so this matches exactly
        // the block that holds them.
        Vec3i blockAt = Template.blockAt(template.side());
        return x == template.origin().x() + blockAt.x()
                && y == template.origin().y() + blockAt.y()
                && z == template.origin().z() + blockAt.z();
    }

    /** A sneaking main-hand right-click on a block with an empty hand, in the maker world. */
    static boolean opens(Click click) {
        // An off-hand click, a standing click or a click with an item in hand does not open the
        // form this way.
        return click.rightClickBlock() && click.mainHand()
                && click.sneaking() && click.emptyHand() && click.makerWorld();
    }

    /**
     * Opening on the settings block itself: any main-hand right-click on a
     * block in the maker world, sneaking or not, whatever the hand holds.
     */
    static boolean opensOnTemplateBlock(Click click) {
        // Differs from opens only by dropping the sneak and empty-hand checks.
        return click.rightClickBlock() && click.mainHand() && click.makerWorld();
    }

    /** What saving the form came to: saved, reopened with errors, or failed. */
    sealed interface SaveResult permits Saved, Reopen, Failed {
    }

    /**
     * The comma-separated rotations from the form's checkboxes: 0 always,
     * plus 90, 180 and 270 for the boxes ticked.
     */
    static String rotations(boolean quarter, boolean half, boolean threeQuarters) {
        // Ticking quarter and threeQuarters gives "0,90,270"; with no box ticked the result is
        // just "0".
        return "0"
                + (quarter ? ",90" : "")
                + (half ? ",180" : "")
                + (threeQuarters ? ",270" : "");
    }

    /** @param note an extra message for the player, or null */
    record Saved(TemplateSettings.Outcome outcome, String note) implements SaveResult {
        Saved(TemplateSettings.Outcome outcome) {
            this(outcome, null);
        }
    }

    record Reopen(Form form, List<String> errors) implements SaveResult {
    }

    record Failed(String message) implements SaveResult {
    }

    /**
     * Applies a form to the template at {@code origin} through
     * {@link TemplateSettings#apply}, for the form's biome. Invalid values
     * hand the form back with the reasons; a missing template or a biome no
     * longer in the tileset fails.
     */
    static SaveResult save(TemplateGrid grid, World world, Vec3i origin, Form form) {
        // A null world counts as a missing template, so it is caught before anything else uses the
        // world.
        if (world == null || !TemplateSettings.isTemplate(grid, world, origin)) {
            return new Failed("That template is gone.");
        }
        // Never is only a biome weight; validation gets a stand-in number.
        boolean never = TemplateSettings.never(form.weight());
        // Rejected before validation, with the form handed back so the player can change the
        // weight.
        if (never && form.biome().equals("default")) {
            return new Reopen(form, List.of(TemplateSettings.NEVER_IS_IN_A_BIOME));
        }
        TileSettings.Validated parsed = TileSettings.validate(form.name(),
                never ? "1" : form.weight(), form.rotations(), form.spawn());
        // A null or blank fill means no fill; surrounding spaces are dropped before the name
        // check.
        String fill = form.fill() == null ? "" : form.fill().trim();
        boolean fillInvalid = !fill.isEmpty() && !KitStore.isValidName(fill);
        Range.Parsed height = Range.parse(form.height(), Range.Kind.HEIGHT);
        Range.Parsed distance = Range.parse(form.distance(), Range.Kind.DISTANCE);
        // Every field is checked before returning, so the reopened form lists all problems at
        // once, with name, weight, rotation and spawn errors first.
        if (!parsed.ok() || fillInvalid || !height.ok() || !distance.ok()) {
            List<String> errors = new ArrayList<>(parsed.errors());
            if (fillInvalid) {
                errors.add("Fill kit names may only use letters, digits, '_' and '-' (up to 64).");
            }
            if (!height.ok()) {
                errors.add("Height: " + height.error());
            }
            if (!distance.ok()) {
                errors.add("Distance: " + distance.error());
            }
            return new Reopen(form, errors);
        }
        String biome = form.biome();
        // The biome may have been removed from the tileset while the form was open.
        if (gone(world, biome)) {
            return new Failed(GONE.formatted(biome));
        }
        // Read before writing, so the stored script, default weight and other biomes' entries
        // carry into the save.
        TileSettings before = TemplateSettings.read(grid, world, origin);
        TileSettings entered = parsed.settings().withFill(fill)
                .withRanges(height.range(), distance.range()).withScript(before.script());
        TileSettings settings = TemplateSettings.inBiome(before, entered, biome,
                never ? TemplateSettings.WeightChange.NEVER : TemplateSettings.WeightChange.IF_CHANGED);
        TemplateSettings.Outcome applied = TemplateSettings.apply(grid, world, origin, settings, biome);
        // A failed apply passes on only its message.
        return applied.ok() ? new Saved(applied) : new Failed(applied.message());
    }

    /** Whether {@code biome} (not the default) is missing from the tileset's biomes. */
    private static boolean gone(World world, String biome) {
        // The tileset's biomes are read on every call, so a biome removed after the form opened is
        // caught here.
        return !biome.equals("default")
                && MakerBiomes.read(world).named().stream().noneMatch(entry -> entry.name().equals(biome));
    }

    /**
     * Whether {@code biome} has its own weight for this template, or leaves
     * it out. The default never does.
     */
    static boolean hasOwnWeight(TemplateGrid grid, World world, Vec3i origin, String biome) {
        if (biome.equals("default")) {
            return false;
        }
        TileSettings settings = TemplateSettings.read(grid, world, origin);
        // A left-out biome counts as well, not only a numeric entry.
        return settings.biomeWeights().containsKey(biome) || settings.leftOutOf().contains(biome);
    }

    /** Removes {@code biome}'s own weight from this template, so it falls back to the default. */
    static SaveResult useDefault(TemplateGrid grid, World world, Vec3i origin, String biome) {
        if (world == null || !TemplateSettings.isTemplate(grid, world, origin)) {
            return new Failed("That template is gone.");
        }
        TileSettings before = TemplateSettings.read(grid, world, origin);
        // A null weight removes the biome's entry, as inBiome does for CLEAR; the report describes
        // the weight for this biome.
        TemplateSettings.Outcome applied = TemplateSettings.apply(grid, world, origin,
                before.withBiomeWeight(biome, null), biome);
        return applied.ok() ? new Saved(applied) : new Failed(applied.message());
    }

    /** Moves templates between the workbench and the shelves. */
    interface Mover {
        /** Whether a build is running in the world. */
        boolean busy(World world);

        /** Moves the one template to its shelf ({@code toDone}) or to the workbench. */
        void move(World world, TemplateGrid.Found found, boolean toDone);
    }

    /**
     * {@link #save} plus the status move: the template moves when the form's
     * done status differs from where it stands, unless a build is running.
     */
    static SaveResult save(TemplateGrid grid, World world, Vec3i origin,
                           Form form, Mover mover) {
        // The plain save runs first; a move is considered only if it returned Saved.
        SaveResult result = save(grid, world, origin, form);
        // Status is taken from where the template stands before any move: anywhere off the
        // workbench counts as done.
        boolean doneNow = !TemplateGrid.inWorkbench(origin.x(), origin.z());
        if (result instanceof Saved saved && form.done() != doneNow) {
            if (mover.busy(world)) {
                // The settings stay saved and only the move is skipped; the note tells the player
                // to change the status again later.
                return new Saved(saved.outcome(), BUSY_STATUS);
            }
            // The template is looked up again after the save, and nothing moves if it is no longer
            // there; the result returned then carries no note.
            grid.atOrigin(world, origin).ifPresent(found -> mover.move(world, found, form.done()));
        }
        return result;
    }

    /** The note a save gives instead of a move while a build is running. */
    static final String BUSY_STATUS =
            "The settings are saved, but a build is running in this world, so the template stayed where it is; change its status again when the build finishes.";
}
