/*
 * Awards the dragon_full_set advancement to a player who wears the full active dragon set,
 * checking after every inventory click, interaction and join. Each event handler only queues a
 * task on the server scheduler for the next tick, and that task asks the plugin's advancement
 * manager to award the advancement.
 */
package me.yourname.dragonbuff.advancements;

import me.yourname.dragonbuff.DragonBuffPlugin;
import me.yourname.dragonbuff.items.DragonItems;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;

public class ArmorSetAdvancementListener implements Listener {

    private final DragonBuffPlugin plugin;

    public ArmorSetAdvancementListener(DragonBuffPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (event.getWhoClicked() instanceof Player player) {
            checkNextTick(player);
        }
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        checkNextTick(event.getPlayer());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        checkNextTick(event.getPlayer());
    }

    // Equipment changes land after these events, so the set is checked one tick later.
    private void checkNextTick(Player player) {
        Bukkit.getScheduler().runTask(plugin, () -> {
            // A missing advancement manager means nothing is awarded. The set is tested on the
            // player as they stand when the task runs, not when the event fired.
            if (plugin.getAdvancementManager() != null && DragonItems.hasFullActiveSet(player)) {
                plugin.getAdvancementManager().award(player, "dragon_full_set");
            }
        });
    }
}
