/* Stand-in for the Paper server API: a player clicks a block. */
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends standin.CancellableEvent {
    private final Player player;
    private final Action action;
    private final ItemStack item;
    private final Block clicked;
    private final EquipmentSlot hand;
    private Result useBlock = Result.DEFAULT, useItem = Result.DEFAULT;

    public PlayerInteractEvent(Player player, Action action, ItemStack item, Block clicked, EquipmentSlot hand) {
        this.player = player; this.action = action; this.item = item; this.clicked = clicked; this.hand = hand;
    }

    public Player getPlayer() { return player; }
    public Action getAction() { return action; }
    public ItemStack getItem() { return item; }
    public Block getClickedBlock() { return clicked; }
    public EquipmentSlot getHand() { return hand; }
    public Result useInteractedBlock() { return useBlock; }
    public void setUseInteractedBlock(Result result) { useBlock = result; }
    public Result useItemInHand() { return useItem; }
    public void setUseItemInHand(Result result) { useItem = result; }
    /**
     * Uncancelling here leaves DENY in place, and isCancelled keeps its own flag; Paper reads
     * isCancelled from the block result and resets DENY to DEFAULT.
     */
    @Override public void setCancelled(boolean cancel) { super.setCancelled(cancel); if (cancel) useBlock = useItem = Result.DENY; }
}
