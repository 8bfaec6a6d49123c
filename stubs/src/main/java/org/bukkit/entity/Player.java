/* Stand-in for the Paper server API: a player joined through the stand-in server's console. What the player is
 * sent is printed as "[to <name>] ..."; the dialog last shown is kept so it can be answered. */
package org.bukkit.entity;

import io.papermc.paper.dialog.Dialog;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class Player extends Entity implements CommandSender {
    private final String name;
    private GameMode gameMode = GameMode.SURVIVAL;
    /**
     * Starts as op, unlike a Paper player; since hasPermission follows isOp, every permission
     * check passes until setOp(false).
     */
    private boolean op = true, online = true, sneaking;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Set<UUID> hidden = new HashSet<>();
    private Dialog lastDialog;
    private Block target;

    public Player(String name, Location at) {
        super(at, UUID.nameUUIDFromBytes(("player:" + name).getBytes()));
        this.name = name;
    }

    @Override public String getName() { return name; }
    @Override public void sendMessage(String message) { System.out.println("[to " + name + "] " + message); }
    @Override public void sendMessage(Component message) { sendMessage(PlainTextComponentSerializer.plainText().serialize(message)); }
    @Override public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode mode) { gameMode = mode; sendMessage("(game mode " + mode + ")"); }
    public PlayerInventory getInventory() { return inventory; }

    /** Shows a dialog: printed, and kept for the console's answer verb. */
    public void showDialog(Dialog dialog) {
        lastDialog = dialog;
        System.out.println("[to " + name + "] " + dialog.describe());
    }

    public Dialog lastDialog() { return lastDialog; }

    /** The block the player looks at: the one the console last clicked for them. */
    public Block getTargetBlockExact(int range) { return target; }
    public void setTarget(Block target) { this.target = target; }

    /** The chunks around the player, as a client within view distance 2 would have been sent. */
    public Collection<Chunk> getSentChunks() {
        List<Chunk> chunks = new ArrayList<>();
        int cx = location.getBlockX() >> 4, cz = location.getBlockZ() >> 4;
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) chunks.add(getWorld().getChunkAt(cx + x, cz + z));
        return chunks;
    }

    public void sendBlockChanges(Collection<BlockState> changes) {
        System.out.println("[to " + name + "] (" + changes.size() + " block changes shown)");
    }

    /**
     * The plugin argument is ignored: one set of hidden ids is shared, so any plugin's showEntity
     * undoes another plugin's hideEntity, unlike Paper, which tracks hiding per plugin.
     */
    public void hideEntity(Plugin plugin, Entity entity) { hidden.add(entity.getUniqueId()); }
    public void showEntity(Plugin plugin, Entity entity) { hidden.remove(entity.getUniqueId()); }
    /**
     * An entity not visible by default stays unseen even after showEntity, whereas Paper lets
     * showEntity reveal it.
     */
    public boolean canSee(Entity entity) { return !hidden.contains(entity.getUniqueId()) && entity.isVisibleByDefault(); }

    @Override
    public boolean teleport(Location to) {
        Location from = getLocation();
        var event = new PlayerTeleportEvent(this, from, to.clone());
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        super.teleport(event.getTo());
        if (from.getWorld() != to.getWorld()) Bukkit.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from.getWorld()));
        return true;
    }
}
