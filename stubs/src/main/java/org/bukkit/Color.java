/* Stand-in for the Paper server API: an RGB colour. */
package org.bukkit;

public record Color(int asRGB) {
    public static Color fromRGB(int rgb) { return new Color(rgb & 0xFFFFFF); }
    public int asRGB() { return asRGB; }
}
