/*
 * Gathers user-facing warning strings about a tile set's address marks and the placeholders on its
 * signs. The mark keys are indexed first, then members dropped on save are reported. Next, each
 * placed template is walked: a mark whose covers test matches one of the template's connectors on
 * any face counts as used, and each distinct placeholder on the template's signs is checked
 * against the known keys. Missing names files are collected over all templates and reported once
 * each. Marks never used come last, so the warnings come out in that order.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.AddressMarks;
import com.ixvitia.minecraft.kowloon_core.model.AddressText;
import com.ixvitia.minecraft.kowloon_core.model.Direction;
import com.ixvitia.minecraft.kowloon_core.model.Template;
import com.ixvitia.minecraft.kowloon_core.model.Tile;
import com.ixvitia.minecraft.kowloon_core.model.Vec3i;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** Warnings about a tile set's address marks and the placeholders its signs hold. */
final class AddressWarnings {
    /** A template and where it's placed. */
    record Placed(Vec3i origin, Template template) { }

    private AddressWarnings() { }

    /**
     * Everything worth warning about in the marks and the templates' signs.
     *
     * @param named the line keys the folder has a non-empty names file for.
     */
    static List<String> of(
            MakerMarks marks, List<Placed> templates, Set<String> named, String folder) {
        List<String> warnings = new ArrayList<>();
        Set<String> lineKeys = new HashSet<>();
        Set<String> memberKeys = new HashSet<>();
        // Keys go into sets so each placeholder check below is a lookup, not a scan of the marks.
        for (AddressMarks.Line line : marks.lines()) lineKeys.add(line.key());
        for (AddressMarks.Member member : marks.members()) memberKeys.add(member.key());

        // Members whose line no connector is marked as; they weren't saved with the kit.
        for (AddressMarks.Member member : marks.saved().dropped()) {
            warnings.add("The address mark '" + member.key() + "' belongs to no line: no connector"
                    + " is marked as the line '" + member.of() + "'. It's kept in this world, and"
                    + " wasn't saved with the kit.");
        }

        // Shared by every template, so a mark counts as used if any one template has a connector
        // it covers.
        Set<String> used = new HashSet<>();
        // A sorted set, so each key missing its names file gets one warning in alphabetical order,
        // however many signs or templates hold it.
        Set<String> unnamed = new TreeSet<>();
        for (Placed placed : templates) {
            // The extracted tile gives both the connectors checked here and the block entities
            // searched for sign placeholders.
            Tile tile = Tile.extract(placed.template());
            // A mark that covers one of this template's connectors is in use.
            for (Direction face : Direction.values()) {
                for (AddressMarks.Line line : marks.lines()) {
                    if (line.covers(tile.connector(face), face)) used.add(line.key());
                }
                for (AddressMarks.Member member : marks.members()) {
                    if (member.covers(tile.connector(face), face)) used.add(member.key());
                }
            }

            // A placeholder repeated on several signs of one template is warned about once for
            // that template, in the order first found.
            Set<AddressText.Placeholder> held = new LinkedHashSet<>();
            tile.content().blockEntities().values()
                    .forEach(data -> held.addAll(AddressText.onSign(data)));
            String at = "Template at " + placed.origin().x() + ", " + placed.origin().y() + ", "
                    + placed.origin().z() + ": ";
            for (AddressText.Placeholder placeholder : held) {
                String key = placeholder.key();
                if (!lineKeys.contains(key) && !memberKeys.contains(key)) {
                    // No connector is marked with this key.
                    warnings.add(at + "a sign holds " + placeholder.text() + ", and no connector"
                            + " is marked '" + key + "'. It will show nothing.");
                    continue;
                }
                // Only lines have serial numbers.
                if (placeholder.serial() && memberKeys.contains(key)) {
                    warnings.add(at + "a sign holds " + placeholder.text() + ", but '" + key
                            + "' is a member, and only lines have serial numbers."
                            + " Use {" + key + "}.");
                    continue;
                }
                // Past the checks above, the key is a line or a member. Line serials and member
                // names need nothing more, so only a line's name placeholder goes on.
                if (placeholder.serial() || !lineKeys.contains(key)) continue;
                // A line's name placeholder needs a names file with names in it.
                if (!named.contains(key)) unnamed.add(key);
            }
        }
        for (String key : unnamed) {
            warnings.add("Signs hold {" + key + "}, but " + folder + " has no " + key
                    + "-names.txt, or an empty one, so its lines will have no names."
                    + " Write one name per line there.");
        }
        // A mark on no template's connector does nothing.
        for (AddressMarks.Line line : marks.lines()) {
            if (!used.contains(line.key())) warnings.add(unused(line.key()));
        }
        for (AddressMarks.Member member : marks.members()) {
            if (!used.contains(member.key())) warnings.add(unused(member.key()));
        }
        return warnings;
    }

    /**
     * One wording for unused lines and unused members alike.
     */
    private static String unused(String key) {
        return "The address mark '" + key + "' is on a connector no template in the tile set"
                + " has, so it does nothing.";
    }
}
