/*
 * Carries a container's loot name and optional loot table, checks both, and moves them in and out
 * of its NBT data. The constructor rejects a bad name or a non-null bad table; tableKey resolves
 * the table to use, into writes the mark under Loot and LootTable, and of reads it back, giving an
 * empty Optional for data it can't turn into a valid mark.
 */
package com.ixvitia.minecraft.kowloon_core.model;

import com.ixvitia.minecraft.kowloon_core.nbt.CompoundTag;

import java.util.Optional;
import java.util.regex.Pattern;

/// A container's loot mark: a name, and optionally the loot table it is bound to, written as a full
/// namespaced key such as 'minecraft:chests/simple_dungeon'. Without a table, the name stands for a table
/// under the mod's own namespace.
public record LootMark(String name, String table) {
    /// The longest a loot name can be.
    public static final int MAX_NAME = 64;

    /// The namespace a mark without a table names its table under.
    public static final String NAMESPACE = "kowloon";

    /// The tag that holds a container's loot name.
    public static final String NAME_KEY = "Loot";

    /// The tag that holds a container's loot table.
    public static final String TABLE_KEY = "LootTable";

    /**
     * Whole-string match of 1 to 64 lowercase letters, digits, '_' or '-', the same limit as
     * MAX_NAME.
     */
    private static final Pattern NAME = Pattern.compile("[a-z0-9_-]{1,64}");

    /// A namespaced key: a lowercase namespace, a colon, and a path.
    private static final Pattern KEY = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");

    /// How a loot name is written.
    public static final String NAME_SAYS =
            "A loot name is 1 to 64 lowercase letters, digits, '_' and '-', such as pantry or armory_2.";

    /// How a loot table is written.
    public static final String TABLE_SAYS =
            "A loot table is a vanilla key with its namespace, in lowercase, such as"
                    + " minecraft:chests/simple_dungeon or mykit:pantry.";

    public LootMark {
        String problem = nameProblem(name);
        // The name is checked first, and a null table is allowed, standing for the table under the
        // mod's namespace.
        if (problem == null && table != null) problem = tableProblem(table);
        if (problem != null) throw new IllegalArgumentException(problem);
    }

    /// A mark with no table.
    public LootMark(String name) {
        this(name, null);
    }

    public static String nameProblem(String name) {
        return name != null && NAME.matcher(name).matches() ? null
                : "'" + name + "' isn't a loot name. " + NAME_SAYS;
    }

    public static String tableProblem(String table) {
        return table != null && KEY.matcher(table).matches() ? null
                : "'" + table + "' isn't a loot table's key. " + TABLE_SAYS;
    }

    /// The table this mark names: the one given, or the name under the mod's namespace when none was.
    public String tableKey() {
        // Example: a mark named pantry with no table gives kowloon:pantry.
        return table != null ? table : NAMESPACE + ":" + name;
    }

    /// Writes the mark onto a container's data and returns the data.
    public CompoundTag into(CompoundTag data) {
        data.putString(NAME_KEY, name);
        // Without a table nothing is written under LootTable, and a value already there is left in
        // the data.
        if (table != null) data.putString(TABLE_KEY, table);
        return data;
    }

    /// The mark a container's data holds, or none when it holds no valid name or an invalid table.
    public static Optional<LootMark> of(CompoundTag data) {
        if (data == null) return Optional.empty();
        Optional<String> name = data.findString(NAME_KEY);
        // Both values go through the same problem methods before the mark is built, so the
        // constructor never throws here and bad data gives empty instead of an exception.
        if (name.isEmpty() || nameProblem(name.get()) != null) return Optional.empty();
        String table = data.findString(TABLE_KEY).orElse(null);
        if (table != null && tableProblem(table) != null) return Optional.empty();
        return Optional.of(new LootMark(name.get(), table));
    }
}
