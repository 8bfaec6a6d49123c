/* Stand-in for the Paper server API: an integer vector. */
package org.bukkit.util;

public class BlockVector implements Cloneable {
    /**
     * Immutable int fields; Paper's BlockVector is a mutable Vector of doubles.
     */
    private final int x, y, z;

    public BlockVector(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public int getBlockX() { return x; }
    public int getBlockY() { return y; }
    public int getBlockZ() { return z; }
    @Override public BlockVector clone() { return new BlockVector(x, y, z); }
    @Override public boolean equals(Object o) { return o instanceof BlockVector v && v.x == x && v.y == y && v.z == z; }
    @Override public int hashCode() { return (x * 31 + y) * 31 + z; }
    @Override public String toString() { return x + "," + y + "," + z; }
}
