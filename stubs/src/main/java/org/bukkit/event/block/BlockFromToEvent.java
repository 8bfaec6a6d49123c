/* Stand-in for the Paper server API: a liquid flows from one block into another. */
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class BlockFromToEvent extends standin.CancellableEvent {
    private final Block from, to;

    public BlockFromToEvent(Block from, Block to) { this.from = from; this.to = to; }

    public Block getBlock() { return from; }
    public Block getToBlock() { return to; }
}
