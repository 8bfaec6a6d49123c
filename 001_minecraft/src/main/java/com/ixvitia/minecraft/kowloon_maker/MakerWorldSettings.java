/*
 * Stores a tileset's world settings in the world's persistent data as one string of
 * newline-separated name=value lines, and reads that string back into a WorldSettings built up
 * from NONE. Each read line is applied in turn through a with call. write emits only lines that
 * read understands, and read skips lines it cannot place. The other helpers serve callers that
 * edit settings: they match a gamerule name against the world's own rules, check a value against
 * the kind of value that rule holds now, and describe the settings as readable lines.
 */
package com.ixvitia.minecraft.kowloon_maker;

import com.ixvitia.minecraft.kowloon_core.model.WorldSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataType;

/**
 * The choices a tileset has about its worlds, kept on a world as lines of {@code name=value}: the game
 * mode, difficulty, gamerules, the blocks that may be broken or placed, and whether fire spreads.
 */
final class MakerWorldSettings {

    /**
     * Names the single string entry that holds every line; write removes the entry when there is
     * nothing to keep.
     */
    static final NamespacedKey KEY = NamespacedKey.fromString("kowloonmaker:world_settings");

    private MakerWorldSettings() {}

    /**
     * What the world remembers of its settings: none of it at all where nothing was ever said, or where
     * what was kept can't be read.
     */
    static WorldSettings read(World world) {
        String kept = world.getPersistentDataContainer().get(KEY, PersistentDataType.STRING);
        WorldSettings settings = WorldSettings.NONE;
        if (kept == null) {
            return settings;
        }
        try {
            for (String line : kept.split("\n")) {
                int at = line.indexOf('=');
                // The split is at the first '=', so a value may itself contain '='. A line with no
                // '=', or with nothing before it (such as an empty string), gives at <= 0 and is
                // skipped.
                if (at <= 0) {
                    continue;
                }
                String name = line.substring(0, at);
                String value = line.substring(at + 1);
                if (name.equals("difficulty")) {
                    settings = settings.withDifficulty(value);
                } else if (name.equals("gamemode")) {
                    settings = settings.withGameMode(value);
                } else if (name.startsWith("rule ")) {
                    // 'rule ' is five characters, so 'rule doFireTick=false' keeps the rule name
                    // 'doFireTick'.
                    settings = settings.withRule(name.substring(5), value);
                } else if (name.equals("fire spreads")) {
                    // Only the exact text 'false' turns spreading off; any other value, including
                    // an empty one, reads as spreading.
                    settings = settings.withFireSpreads(!value.equals("false"));
                } else if (name.equals("allow break") || name.equals("allow place")) {
                    // 'allow ' is six characters, which leaves 'break' or 'place' for
                    // withAllowList. An empty value becomes an empty list rather than a list of
                    // one empty name.
                    settings = withAllowList(settings, name.substring(6),
                            value.isEmpty() ? List.of() : List.of(value.split(",")));
                }
            }
            return settings;
        } catch (IllegalArgumentException e) {
            return WorldSettings.NONE;
        }
    }

    /** Kept, or the world's memory of its choices cleared, where there are none. */
    static void write(World world, WorldSettings settings) {
        // Removing the entry, rather than writing an empty string, makes a cleared world come back
        // as NONE through read's null check.
        if (!settings.any()) {
            world.getPersistentDataContainer().remove(KEY);
            return;
        }
        StringBuilder kept = new StringBuilder();
        if (settings.difficulty() != null) {
            kept.append("difficulty=").append(settings.difficulty()).append('\n');
        }
        if (settings.gameMode() != null) {
            kept.append("gamemode=").append(settings.gameMode()).append('\n');
        }
        // Each rule becomes 'rule <name>=<value>', the form that read's startsWith check strips
        // back to the name.
        settings.rules().forEach((rule, value) -> kept.append("rule ").append(rule).append('=').append(value).append('\n'));
        if (!settings.allowed().breaks().isEmpty()) {
            kept.append("allow break=").append(String.join(",", settings.allowed().breaks())).append('\n');
        }
        if (!settings.allowed().places().isEmpty()) {
            kept.append("allow place=").append(String.join(",", settings.allowed().places())).append('\n');
        }
        // Only the off case is written; read calls withFireSpreads just when this line is present.
        if (!settings.fireSpreads()) {
            kept.append("fire spreads=false\n");
        }
        world.getPersistentDataContainer().set(KEY, PersistentDataType.STRING, kept.toString());
    }

    /** The settings with one of its two allowed lists replaced: "break" or "place". */
    static WorldSettings withAllowList(WorldSettings settings, String list, List<String> blocks) {
        WorldSettings.Allowed had = settings.allowed();
        // The list that isn't named keeps the blocks it had.
        if (list.equals("break")) {
            return settings.withAllowed(new WorldSettings.Allowed(blocks, had.places()));
        }
        if (list.equals("place")) {
            return settings.withAllowed(new WorldSettings.Allowed(had.breaks(), blocks));
        }
        // read depends on this being an IllegalArgumentException, which its catch turns into NONE.
        throw new IllegalArgumentException(
                "A world allows blocks to break and to place (got '" + list + "').");
    }

    /**
     * The gamerule a name means here, matched regardless of case and of a "minecraft:" prefix, or
     * {@code null} where the world has none by that name.
     */
    static String rule(World world, String asked) {
        // Both names pass through plain, so 'minecraft:DoFireTick' and 'dofiretick' match the same
        // rule, and the world's own spelling is what comes back.
        String wanted = plain(asked);
        for (String known : world.getGameRules()) {
            if (plain(known).equals(wanted)) {
                return known;
            }
        }
        return null;
    }

    private static String plain(String rule) {
        String lower = rule.toLowerCase(Locale.ROOT);
        return lower.startsWith("minecraft:") ? lower.substring("minecraft:".length()) : lower;
    }

    /**
     * What is wrong with giving a gamerule a value, judged by the kind of value it holds now, or
     * {@code null}.
     */
    static String valueProblem(World world, String rule, String value) {
        // A rule the world doesn't report gives null here, and no problem is reported for it.
        String now = world.getGameRuleValue(rule);
        if (now == null) {
            return null;
        }
        if (now.equals("true") || now.equals("false")) {
            return value.equals("true") || value.equals("false") ? null : "'" + rule + "' is true or false.";
        }
        if (now.matches("-?\\d+")) {
            // At most nine digits keeps any accepted number inside an int: '999999999' passes and
            // '1000000000' is refused.
            return value.matches("-?\\d{1,9}") ? null : "'" + rule + "' is a whole number.";
        }
        // A rule whose current value is neither a boolean nor a whole number accepts any value.
        return null;
    }

    /** The settings told as lines a person can read. */
    static List<String> says(WorldSettings settings) {
        if (!settings.any()) {
            return List.of(
                    "This tileset says nothing of its worlds: a world made from it keeps what the server "
                            + "gives it, and players keep their game mode.");
        }
        List<String> lines = new ArrayList<>();
        lines.add("A world made from this tileset:");
        if (settings.gameMode() != null) {
            lines.add("  game mode: " + settings.gameMode() + ", given to players as they arrive");
        }
        if (settings.difficulty() != null) {
            lines.add("  difficulty: " + settings.difficulty());
        }
        settings.rules().forEach((rule, value) -> lines.add("  " + rule + ": " + value));
        if (!settings.allowed().breaks().isEmpty()) {
            lines.add("  only these may be broken: " + String.join(", ", settings.allowed().breaks())
                    + ", where WorldGuard is installed");
        }
        if (!settings.allowed().places().isEmpty()) {
            lines.add("  only these may be placed: " + String.join(", ", settings.allowed().places())
                    + ", where WorldGuard is installed");
        }
        if (!settings.fireSpreads()) {
            lines.add("  fire doesn't spread, where WorldGuard is installed");
        }
        return lines;
    }
}
