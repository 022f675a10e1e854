/*
 * Turns a dragon item active when a player right-clicks holding a void ingot in one hand and an
 * activatable item with no active flag in the other, spending one ingot. The handler runs at
 * highest priority and checks the action, the two hands and the item's flags. It then cancels the
 * click, sets every active flag DragonItems offers on the item and writes both stacks back to
 * their hands.
 */
package me.yourname.dragonbuff.listeners;

import me.yourname.dragonbuff.DragonBuffPlugin;
import me.yourname.dragonbuff.items.DragonItems;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class ArmorActivationListener implements Listener {

    private final DragonBuffPlugin plugin;

    public ArmorActivationListener(DragonBuffPlugin plugin) {
        this.plugin = plugin;
    }

    // No ignoreCancelled: Spigot fires RIGHT_CLICK_AIR already cancelled (no clicked block).
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onActivate(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        PlayerInventory inventory = event.getPlayer().getInventory();
        // The hand that fired the event is taken as the ingot's hand and the other as the item's,
        // e.g. an off-hand event expects the ingot in the off hand and the item in the main hand.
        boolean ingotInMainHand = event.getHand() == EquipmentSlot.HAND;
        ItemStack ingot = ingotInMainHand ? inventory.getItemInMainHand() : inventory.getItemInOffHand();
        ItemStack item = ingotInMainHand ? inventory.getItemInOffHand() : inventory.getItemInMainHand();
        // An item with any active flag already set is skipped, so an ingot is not spent on an item
        // that isRActive counts as active.
        if (!DragonItems.isVoidIngot(ingot) || !DragonItems.isVoidIngotActivatable(item) || isActive(item)) {
            return;
        }

        event.setCancelled(true);
        // All six setters are called whatever kind of item this is; isActive below reads the same
        // six flags.
        DragonItems.setSwordActive(item, true);
        DragonItems.setPickaxeActive(item, true);
        DragonItems.setMaceActive(item, true);
        DragonItems.setSpearActive(item, true);
        DragonItems.setTridentActive(item, true);
        DragonItems.activateArmor(item);
        // One ingot is taken, e.g. 5 becomes 4. Both changed stacks are then set back into their
        // own hands so the inventory holds the new count and the activated item.
        ingot.setAmount(ingot.getAmount() - 1);
        if (ingotInMainHand) {
            inventory.setItemInMainHand(ingot);
            inventory.setItemInOffHand(item);
        } else {
            inventory.setItemInOffHand(ingot);
            inventory.setItemInMainHand(item);
        }
    }

    /**
     * True when any single one of the six flags is set, so an item with only some flags set still
     * counts as active.
     */
    private boolean isActive(ItemStack item) {
        return DragonItems.isSwordActive(item) || DragonItems.isPickaxeActive(item) || DragonItems.isMaceActive(item)
                || DragonItems.isSpearActive(item) || DragonItems.isTridentActive(item) || DragonItems.isArmorActive(item);
    }
}
