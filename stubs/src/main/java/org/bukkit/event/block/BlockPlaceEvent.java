/* Stand-in for the Paper server API: a player places a block. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;

public class BlockPlaceEvent extends standin.CancellableEvent {
    private final Block placed;
    private final BlockState replaced;
    private final Player player;

    public BlockPlaceEvent(Block placed, BlockState replaced, Player player) { this.placed = placed; this.replaced = replaced; this.player = player; }

    public Block getBlock() { return placed; }
    public Block getBlockPlaced() { return placed; }
    public BlockState getBlockReplacedState() { return replaced; }
    public Player getPlayer() { return player; }
}
