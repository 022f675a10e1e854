/* Stand-in of the Spigot 1.21.1 API (org.bukkit), written for DragonBuff from its calls; not Spigot's code. */
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    private final ItemStack item;
    private final Block clickedBlock;
    private final BlockFace clickedFace;
    private final EquipmentSlot hand;
    // Use of the clicked block is denied from the start when there is none (an air click), so such an event starts cancelled.
    private boolean blockUseDenied;
    // The held item may be used unless a listener cancels the event.
    private boolean itemUseDenied;

    public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clickedBlock, BlockFace clickedFace, EquipmentSlot hand) {
        super(who);
        this.action = action;
        this.item = item;
        this.clickedBlock = clickedBlock;
        this.clickedFace = clickedFace;
        this.hand = hand;
        blockUseDenied = clickedBlock == null;
    }

    public Action getAction() { return action; }
    public ItemStack getItem() { return item; }
    public EquipmentSlot getHand() { return hand; }
    public Event.Result useItemInHand() { return itemUseDenied ? Event.Result.DENY : Event.Result.DEFAULT; }
    public boolean isCancelled() { return blockUseDenied; }
    public void setCancelled(boolean cancel) { blockUseDenied = cancel; itemUseDenied = cancel; }
}
