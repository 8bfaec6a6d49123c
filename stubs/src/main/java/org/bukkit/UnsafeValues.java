/* Stand-in for the Paper server API. */
package org.bukkit;

public class UnsafeValues {
    /** The data version of the game release the stand-in answers as (1.21.8). */
    public int getDataVersion() { return 4440; }
}
