/*
 * Handles connector names for the panel: showing, setting and clearing a name, moving names when a
 * patch's blocks are replaced, laying a name out on a four-line sign, and splitting names between
 * kit and world when saving. Every operation takes a ConnectorNames value and returns a new one
 * through with, leaving the input untouched. Patch and markable come from ConnectorMarkEdit, so
 * names follow the same glass and bedrock rule and the same north-plus-turned-sides layout as
 * marks. moved applies move twice, first to the patch and then to its mirror image, threading the
 * names through both steps.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.Connector;
import com.ixvitia.minecraft.kowloon_core.model.ConnectorNames;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * The connector panel's names: what the box shows, what saving it does, what replacing a patch
 * does to names, and the lines a station's sign shows.
 *
 * <p>Glass and bedrock are reserved (see {@link ConnectorNames}): glass is always Glass and bedrock
 * always Bedrock, so neither takes a name.
 */
final class ConnectorNameEdit {
    /** How many characters one sign line holds. */
    private static final int LINE = 15;

    /** Why glass and bedrock can't be named. */
    static final String RESERVED = "Glass and Bedrock are reserved names: glass is always Glass,"
            + " which fits anything, and bedrock is always Bedrock, a world's floor or ceiling.";

    /**
     * A save's result: a reason it is refused, the names after it, and what to say, which is
     * {@code null} when there is nothing to say.
     */
    record Result(String refusal, ConnectorNames names, String message) {}

    private ConnectorNameEdit() {}

    /** What the box shows for a station: its connector's name, or empty. */
    static String name(ConnectorNames names, List<String> station) {
        // Looks up the station's blocks as given, so a name stored on another rotation of them is
        // not found here.
        return names.name(new Connector(station)).orElse("");
    }

    /**
     * Names the patch's connector, or takes its name away when the typed name is blank; it speaks
     * only when something changed.
     */
    static Result set(ConnectorNames names, ConnectorMarkEdit.Patch patch, String typed) {
        // Surrounding whitespace is stripped, so a name of only spaces counts as blank and clears
        // the name.
        var name = typed == null ? "" : typed.strip();
        var connector = new Connector(patch.north());
        var had = names.name(connector);
        // Clearing runs before the glass and bedrock check, so a blank save never meets the
        // reserved refusal.
        if (name.isEmpty()) {
            return new Result(null, names.with(connector, null, null),
                    had.isPresent() ? "Took away this connector's name, '" + had.get() + "'." : null);
        }
        if (!ConnectorMarkEdit.markable(patch.north())) {
            return new Result(RESERVED, null, null);
        }
        try {
            // The name is stored on the north connector with the patch's turned sides, null for a
            // uniform patch; a ConnectorNames.NameError becomes the refusal.
            var after = names.with(connector, patch.turned(), name);
            // Saving the same name again succeeds quietly with a null message.
            return new Result(null, after, had.isPresent() && had.get().equals(name)
                    ? null : "Named this connector '" + name + "'.");
        } catch (ConnectorNames.NameError e) {
            return new Result(e.getMessage() + ".", null, null);
        }
    }

    /** The patch as seen from its south side. */
    private static ConnectorMarkEdit.Patch mirror(ConnectorMarkEdit.Patch patch) {
        // Same half turn as ConnectorMarkEdit's mirror: the old south side becomes north, so move
        // finds the mirror image's name by its blocks.
        return new ConnectorMarkEdit.Patch(patch.south(), patch.west(), patch.north(), patch.east());
    }

    /** The names after a patch is replaced, and what to say about them. */
    record Moved(ConnectorNames names, List<String> lines) {}

    /**
     * What replacing a patch does to names: the old connector's name goes to the new one, and for a
     * patch that isn't uniform, its mirror image's name goes to the new mirror image. A name that
     * can't follow is dropped, and the lines say so.
     */
    static Moved moved(ConnectorNames names, ConnectorMarkEdit.Patch from, ConnectorMarkEdit.Patch to) {
        var lines = new ArrayList<String>();
        // The mirror step receives the names after the first move, so both changes build on one
        // value and their lines come out in order.
        var after = move(names, from, to, "This connector", "the new patch", lines);
        if (!from.uniform()) {
            after = move(after, mirror(from), mirror(to), "Its mirror image", "the new patch's mirror image", lines);
        }
        // The lines are copied into a list that can't be changed.
        return new Moved(after, List.copyOf(lines));
    }

    private static ConnectorNames move(ConnectorNames names, ConnectorMarkEdit.Patch from,
            ConnectorMarkEdit.Patch to, String which, String target, List<String> lines) {
        var old = new Connector(from.north());
        var mine = names.name(old);
        // Nothing to move when the old connector has no name or the new patch has the same north
        // blocks.
        if (mine.isEmpty() || from.north().equals(to.north())) {
            return names;
        }
        // The old name is always taken off once it exists; each branch below either drops it or
        // moves it.
        var without = names.with(old, null, null);
        if (!ConnectorMarkEdit.markable(to.north())) {
            lines.add(which + " is named '" + mine.get() + "'. Glass and bedrock keep their own"
                    + " names, so the name is dropped.");
            return without;
        }
        var next = new Connector(to.north());
        var theirs = names.name(next);
        // When both connectors are named, the new patch's name wins and the old one is dropped,
        // with a line saying which was kept.
        if (theirs.isPresent()) {
            lines.add(which + " is named '" + mine.get() + "' and " + target + " is already named '"
                    + theirs.get() + "'. The name '" + theirs.get() + "' is kept.");
            return without;
        }
        lines.add(which + "'s name, '" + mine.get() + "', goes to " + target + ".");
        // The moved name takes the new patch's turned sides, not the old ones.
        return without.with(next, to.turned(), mine.get());
    }

    /**
     * What a station's sign shows: glass's and bedrock's own words, the connector's name wrapped to
     * four lines, or an offer to name it.
     */
    static List<String> sign(ConnectorNames names, List<String> station) {
        // Reserved connectors show their fixed words in place of any name.
        var reserved = ConnectorNames.Reserved.of(new Connector(station));
        if (reserved.isPresent()) {
            return reserved.get() == ConnectorNames.Reserved.GLASS
                    ? List.of("Glass", "", "Fits", "anything")
                    : List.of("Bedrock", "", "World's floor", "or ceiling");
        }
        // Blocks equal to glass or bedrock that Reserved.of does not report get an empty sign, not
        // an offer to name them.
        if (!ConnectorMarkEdit.markable(station)) {
            return List.of();
        }
        var name = names.name(new Connector(station));
        return name.isEmpty() ? List.of("Unnamed", "", "Right-click", "to name") : wrapped(name.get());
    }

    /** The name in four lines, wrapped at word breaks and splitting words too long for a line;
     *  anything past four lines is joined onto the last. */
    static List<String> wrapped(String name) {
        // Words are split on runs of spaces and packed greedily into lines of at most LINE
        // characters. For example "Harbour Street North" gives "Harbour Street" (7 + 1 + 6 = 14)
        // and "North", since adding it would make 20.
        var lines = new ArrayList<String>();
        var line = new StringBuilder();
        for (var word : name.split(" +")) {
            // A word longer than a line first ends the current line, then is cut into LINE-sized
            // pieces, each on its own line. A 21-letter word gives 15 letters, and the last 6 go
            // on to start the next line.
            while (word.length() > LINE) {
                if (!line.isEmpty()) {
                    lines.add(line.toString());
                }
                line.setLength(0);
                lines.add(word.substring(0, LINE));
                word = word.substring(LINE);
            }
            // Starting a new line when the space plus the word would pass LINE; the check is
            // skipped on an empty line so a word is never preceded by an empty line.
            if (!line.isEmpty() && line.length() + 1 + word.length() > LINE) {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (!line.isEmpty()) {
                line.append(' ');
            }
            line.append(word);
        }
        if (!line.isEmpty()) {
            lines.add(line.toString());
        }
        // Lines past the fourth are joined onto it with spaces, so the fourth line can be longer
        // than LINE characters.
        while (lines.size() > 4) {
            lines.set(3, lines.get(3) + " " + lines.remove(4));
        }
        // The result is always exactly four lines, padded with blanks; an empty name gives four
        // blank lines.
        while (lines.size() < 4) {
            lines.add("");
        }
        return lines;
    }

    /**
     * What a save keeps of the names: those for the kit and those for the world, the names it
     * dropped and those it left out of the kit, and how many of the tile set's connectors have no
     * name.
     */
    record Saved(ConnectorNames kit, ConnectorNames world, List<String> gone,
            List<String> benched, int unnamed, int connectors) {
        /** What the save says about the names. */
        List<String> lines() {
            // Each non-empty part adds one line, so the result has zero to three lines, in the
            // order dropped, left out, unnamed.
            var lines = new ArrayList<String>();
            if (!gone.isEmpty()) {
                lines.add("Dropped the name" + (gone.size() == 1 ? " " : "s ") + quoted(gone)
                        + ": no template has " + (gone.size() == 1 ? "that connector" : "those connectors")
                        + " any more.");
            }
            if (!benched.isEmpty()) {
                lines.add("Left the name" + (benched.size() == 1 ? " " : "s ") + quoted(benched)
                        + " out of the kit: only the workbench has " + (benched.size() == 1
                        ? "that connector" : "those connectors") + ".");
            }
            // Grammar follows each count separately, for example "1 of the tile set's 3 connectors
            // has no name".
            if (unnamed > 0) {
                lines.add(unnamed + " of the tile set's " + connectors + " connector"
                        + (connectors == 1 ? "" : "s") + (unnamed == 1 ? " has" : " have")
                        + " no name. Name one at its station on the connector panel; a station"
                        + " with none says Unnamed.");
            }
            return lines;
        }

        /**
         * Joins as 'a', 'b'.
         */
        private static String quoted(List<String> names) {
            return "'" + String.join("', '", names) + "'";
        }
    }

    /**
     * Splits the names by the connectors in use: a name whose connector is unused is dropped, one
     * whose connector has faces in the tile set goes to the kit, and every used one to the world.
     */
    static Saved saved(ConnectorNames names, List<ConnectorStats.Use> uses) {
        // Both sets start from ConnectorNames.NONE and grow through with, so a name can end up in
        // both, one or neither.
        var kit = ConnectorNames.NONE;
        var world = ConnectorNames.NONE;
        var gone = new ArrayList<String>();
        var benched = new ArrayList<String>();
        for (var named : names.named()) {
            ConnectorStats.Use use = null;
            // Looks up the name's connector by comparing block lists; if more than one use
            // matches, the last one wins.
            for (var each : uses) {
                if (each.connector().blocks().equals(named.connector().blocks())) {
                    use = each;
                }
            }
            if (use == null) {
                gone.add(named.name());
                continue;
            }
            // Every name whose connector is in use goes to the world, whether or not the tile set
            // has faces for it.
            world = world.with(named.connector(), named.turned(), named.name());
            // Only connectors with tile-set faces go to the kit; the rest are reported as left out
            // of the kit.
            if (use.tileSet().faces() > 0) {
                kit = kit.with(named.connector(), named.turned(), named.name());
            } else {
                benched.add(named.name());
            }
        }
        var unnamed = 0;
        var connectors = 0;
        // Only ordinary connectors with tile-set faces are counted, and each counts as unnamed
        // when the original names have no entry for its exact blocks.
        for (var use : uses) {
            if (use.kind() == ConnectorStats.Kind.ORDINARY && use.tileSet().faces() != 0) {
                connectors++;
                if (names.name(use.connector()).isEmpty()) {
                    unnamed++;
                }
            }
        }
        return new Saved(kit, world, List.copyOf(gone), List.copyOf(benched),
                unnamed, connectors);
    }
}
