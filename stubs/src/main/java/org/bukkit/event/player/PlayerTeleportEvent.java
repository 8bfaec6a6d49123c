/* Stand-in for the Paper server API: a player is about to be moved. */
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerTeleportEvent extends standin.CancellableEvent {
    private final Player player;
    private final Location from;
    private Location to;

    public PlayerTeleportEvent(Player player, Location from, Location to) { this.player = player; this.from = from; this.to = to; }

    public Player getPlayer() { return player; }
    public Location getFrom() { return from; }
    public Location getTo() { return to; }
    public void setTo(Location to) { this.to = to; }
}
