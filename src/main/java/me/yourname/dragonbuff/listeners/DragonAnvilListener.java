/*
 * Keeps dragon swords out of anvil work by clearing the anvil result and setting the repair cost
 * to 999 whenever a dragon sword is involved.
 */
package me.yourname.dragonbuff.listeners;

import me.yourname.dragonbuff.items.DragonItems;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.view.AnvilView;

public class DragonAnvilListener implements Listener {

    @EventHandler
    public void onAnvil(PrepareAnvilEvent event) {
        AnvilView view = event.getView();

        ItemStack left = view.getItem(0);
        ItemStack right = view.getItem(1);

        // Checking both inputs blocks renaming, repairing or combining any dragon sword.
        if (DragonItems.isDragonSword(left) || DragonItems.isDragonSword(right)) {
            event.setResult(null);
            view.setRepairCost(999);
            return;
        }

        // Also blocks the case where neither input is a dragon sword but the computed result is
        // one.
        ItemStack result = event.getResult();
        if (DragonItems.isDragonSword(result)) {
            event.setResult(null);
            view.setRepairCost(999);
        }
    }
}
