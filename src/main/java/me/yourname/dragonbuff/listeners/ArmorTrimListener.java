/*
 * Puts the configured default trim onto dragon armor: each slot of a joining player's inventory is
 * checked, and so is the clicked item on every inventory click. A true result from applyArmorTrim
 * marks an item as changed. Only a changed item is written back to its slot or to the click.
 */
package me.yourname.dragonbuff.listeners;

import me.yourname.dragonbuff.items.DragonItems;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class ArmorTrimListener implements Listener {

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        PlayerInventory inventory = event.getPlayer().getInventory();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (applyConfiguredTrim(item)) {
                inventory.setItem(slot, item);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onClick(InventoryClickEvent event) {
        ItemStack item = event.getCurrentItem();
        if (applyConfiguredTrim(item)) {
            event.setCurrentItem(item);
        }
    }

    private boolean applyConfiguredTrim(ItemStack item) {
        // The && skips applyArmorTrim for anything that isn't dragon armor. Both trim names are
        // fetched from DragonItems on every call.
        return DragonItems.isDragonArmor(item)
                && DragonItems.applyArmorTrim(item, DragonItems.defaultTrimMaterialName(), DragonItems.defaultTrimPatternName());
    }
}
