/*
 * Maps a world's vertical extent, split into layers of cellSize blocks, onto layer numbers counted
 * from sea level. layer finds the sea-level layer counted from the bottom, and layers and y build
 * on it to give the numbered span and Y positions.
 */
package com.ixvitia.minecraft.kowloon_core.model;

import java.util.OptionalInt;

/// Where sea level falls among a world's layers of cells.
///
/// Without a sea level, the middle of the world stands in for it.
public final class SeaLevel {
    private SeaLevel() {
    }

    /// The layer, counted up from the bottom of the world, that sea level falls in.
    public static int layer(int minY, int height, int cellSize, OptionalInt seaLevel) {
        // At least one layer, so the clamp below always has an upper bound of 0 or more.
        int layers = Math.max(1, height / cellSize);
        // Example: minY -64, height 384, cellSize 16 and sea level 63 give floorDiv(127, 16) = 7,
        // inside 0 to 23.
        return seaLevel.isEmpty() ? height / 2 / cellSize
                // floor, not truncation, so a sea level below minY counts below layer 0
                : Math.clamp(Math.floorDiv((long) seaLevel.getAsInt() - minY, cellSize),
                // kept within the world's layers
                0, layers - 1);
    }

    /// A world's layers numbered from sea level: the lowest and highest, the Y of layer 0, and a layer's size.
    public record Layers(int lowest, int highest, int zeroY, int size) {
        /// The Y a layer stands at.
        public int y(int layer) {
            return zeroY + layer * size;
        }
    }

    /// The world's layers, numbered from sea level.
    public static Layers layers(int minY, int height, int cellSize, OptionalInt seaLevel) {
        int zero = layer(minY, height, cellSize, seaLevel);
        // With the example's zero of 7, layers run from -7 to 16 and layer 0 stands at Y 48.
        return new Layers(-zero, Math.max(1, height / cellSize) - 1 - zero, minY + zero * cellSize, cellSize);
    }

    /// The Y the sea level's layer stands at.
    public static int y(int minY, int height, int cellSize, OptionalInt seaLevel) {
        return minY + layer(minY, height, cellSize, seaLevel) * cellSize;
    }
}
