/* Stand-in for the Paper server API: a display entity. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.util.Transformation;

public class Display extends Entity {
    public record Brightness(int getBlockLight, int getSkyLight) { }

    /**
     * Null until set, whereas a Paper display starts with an identity transformation.
     */
    private Transformation transformation;
    private Brightness brightness;

    public Display(Location location) { super(location); }

    public Transformation getTransformation() { return transformation; }
    public void setTransformation(Transformation transformation) { this.transformation = transformation; }
    public Brightness getBrightness() { return brightness; }
    public void setBrightness(Brightness brightness) { this.brightness = brightness; }
}
