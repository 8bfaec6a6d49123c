/* Stand-in for the Paper server API: a command block's command and name. */
package org.bukkit.block;

import net.kyori.adventure.text.Component;
import org.bukkit.block.data.BlockData;

public class CommandBlock extends TileState {
    public CommandBlock(Block block, BlockData data, standin.TileData tile) { super(block, data, tile); }

    public String getCommand() { return tile.command; }
    public void setCommand(String command) { tile.command = command == null ? "" : command; }
    public Component name() { return tile.name == null ? Component.text("@") : tile.name; }
    public void name(Component name) { tile.name = name; }
}
