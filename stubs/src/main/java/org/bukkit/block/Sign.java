/* Stand-in for the Paper server API: a sign's two sides and its wax. */
package org.bukkit.block;

import net.kyori.adventure.text.Component;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

import java.util.List;

public class Sign extends TileState {
    public Sign(Block block, BlockData data, standin.TileData tile) { super(block, data, tile); }

    public SignSide getSide(Side side) { return new SignSide(tile.lines[side.ordinal()]); }
    public List<Component> lines() { return getSide(Side.FRONT).lines(); }
    public boolean isWaxed() { return tile.waxed; }
    public void setWaxed(boolean waxed) { tile.waxed = waxed; }
}
