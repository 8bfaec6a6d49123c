/* Stand-in for the Paper server API: a chunk was sent to (or dropped by) a player's client. */
package io.papermc.paper.event.packet;

import org.bukkit.Chunk;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerChunkUnloadEvent extends Event {
    private final Player player;
    private final Chunk chunk;

    public PlayerChunkUnloadEvent(Chunk chunk, Player player) { this.chunk = chunk; this.player = player; }

    public Player getPlayer() { return player; }
    public Chunk getChunk() { return chunk; }
}
