/*
 * Replaces the drops of withers tagged "dragon_wither" with boss reward items and awards an
 * advancement to the player who killed one.
 */
package me.yourname.dragonbuff.listeners;

import me.yourname.dragonbuff.DragonBuffPlugin;

import org.bukkit.entity.Player;
import org.bukkit.entity.Wither;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;

public class WitherDeathListener implements Listener {
    @EventHandler
    public void onWitherDeath(EntityDeathEvent event) {
        if (!(event.getEntity() instanceof Wither wither)) return;
        // Withers without this metadata key keep their normal drops.
        if (!wither.hasMetadata("dragon_wither")) return;

        DragonBuffPlugin plugin = DragonBuffPlugin.getInstance();
        // Clearing first makes the reward replace the default drops rather than add to them.
        event.getDrops().clear();
        event.getDrops().addAll(plugin.getBossDropManager().getWitherDropsForReward());

        // Null when no player killed the wither.
        Player killer = wither.getKiller();
        if (killer != null && plugin.getAdvancementManager() != null) {
            plugin.getAdvancementManager().award(killer, "dragon_wither_slayer");
        }
    }
}
