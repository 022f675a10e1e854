/*
 * Awards plugin advancements when a player crafts a dragon sword or dragon totem. It reads the
 * crafted item from the result slot, falls back to the recipe's result, and ignores non-player
 * clickers and empty results.
 */
package me.yourname.dragonbuff.listeners;

import me.yourname.dragonbuff.DragonBuffPlugin;
import me.yourname.dragonbuff.items.DragonItems;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.inventory.ItemStack;

public class DragonAdvancementListener implements Listener {

    private final DragonBuffPlugin plugin;

    public DragonAdvancementListener(DragonBuffPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(ignoreCancelled = true)
    public void onCraft(CraftItemEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        ItemStack result = event.getCurrentItem();
        // The result slot can be null or air when a craft is handled, so the recipe's declared
        // result is used instead.
        if (result == null || result.getType().isAir()) {
            result = event.getRecipe() == null ? null : event.getRecipe().getResult();
        }
        if (result == null || result.getType().isAir()) {
            return;
        }

        if (DragonItems.isDragonSword(result)) {
            plugin.getAdvancementManager().award(player, "dragon_sword_crafted");
            // The sword check comes first and returns, so a single craft awards at most one
            // advancement.
            return;
        }

        if (DragonItems.isDragonTotem(result)) {
            plugin.getAdvancementManager().award(player, "dragon_totem_crafted");
        }
    }
}
