/*
 * Gives a new build what an earlier one recorded: named lines with their serials, names taken per
 * key, and values stored at cells. Implementers supply named, cells and values; highest and visit
 * are worked out from those, and laneName and taken return nothing unless overridden.
 */
package com.ixvitia.minecraft.kowloon_core.world.addresses;

import com.ixvitia.minecraft.kowloon_core.model.Vec3i;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/// What an earlier build recorded about addresses, so a new build can carry on from it.
public interface Earlier
{
    /// A named line: the mark's key, its serial, its name, its cells and whether it is settled.
    record Named(String key, int serial, String name, List<Vec3i> cells, boolean settled)
    {
        public Named(String key, int serial, String name, List<Vec3i> cells)
        {
            // A line named without the flag counts as settled.
            this(key, serial, name, cells, true);
        }
    }

    @FunctionalInterface
    interface Visitor
    {
        void cell(Vec3i cell, Map<String, String> values);
    }

    record Taken(int open, List<String> names)
    {
        /// An unmodifiable copy, so the names can't be changed from outside.
        public Taken
        {
            // List.copyOf throws NullPointerException for a null list or a null name.
            names = List.copyOf(names);
        }
    }

    /// The name of the lane for `key` at a cell, if known; `null` by default.
    default String laneName(String key, Vec3i from, int along)
    {
        return null;
    }

    /// Every named line.
    List<Named> named();

    default Map<String, Taken> taken()
    {
        // An empty, unmodifiable map.
        return Map.of();
    }

    /// The highest serial named so far, per key.
    default Map<String, Integer> highest()
    {
        var highest = new HashMap<String, Integer>();
        for (var line : named())
        {
            // Keeps the larger serial, so serials 3 and 7 under one key give 7; a key with no line
            // is absent.
            highest.merge(line.key(), line.serial(), Math::max);
        }
        return highest;
    }

    /// Visits every recorded cell with its values.
    default void visit(Visitor visitor)
    {
        for (var cell : cells())
        {
            visitor.cell(cell, values(cell));
        }
    }

    /// The recorded cells.
    Set<Vec3i> cells();

    /// The values recorded at a cell.
    Map<String, String> values(Vec3i cell);
}
