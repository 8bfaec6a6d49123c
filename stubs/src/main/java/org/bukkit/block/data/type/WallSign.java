/* Stand-in for the Paper server API: a wall sign. */
package org.bukkit.block.data.type;

public interface WallSign extends org.bukkit.block.data.Directional {
}
