/* Stand-in for the Paper server API: one side of a sign, its four lines. */
package org.bukkit.block.sign;

import net.kyori.adventure.text.Component;

import java.util.List;

public class SignSide {
    private final Component[] lines;

    public SignSide(Component[] lines) { this.lines = lines; }

    public List<Component> lines() { return List.of(lines); }
    public Component line(int index) { return lines[index]; }
    public void line(int index, Component line) { lines[index] = line == null ? Component.empty() : line; }
}
