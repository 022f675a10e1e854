/*
 * Watches damage to Ender Dragons at highest priority and skips events that are already cancelled.
 * When a hit would bring health to zero or below and the phase service advances the phase, the
 * damage is cancelled so the dragon survives into its next phase. While the dragon is in phase3,
 * every hit recalculates its health percentage and can escalate a lightning storm through three
 * threshold levels. The storm state lives in the dragon's metadata keys stormLevel, lightningStorm
 * and lightningStormTask, so the state lasts across separate damage events.
 */
package me.yourname.dragonbuff.listeners;

import java.util.List;

import me.yourname.dragonbuff.DragonBuffPlugin;
import me.yourname.dragonbuff.phase.DragonPhaseService;
import me.yourname.dragonbuff.phase3.DragonPhase3Manager;
import me.yourname.dragonbuff.utils.MessageManager;

import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.scheduler.BukkitTask;

public class DragonPhaseListener implements Listener {
    
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDragonDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof EnderDragon dragon) || dragon.isDead()) return;
        DragonBuffPlugin plugin = DragonBuffPlugin.getInstance();
        if (plugin == null) return;

        AttributeInstance maxHpAttr = dragon.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        if (maxHpAttr == null) return;
        MessageManager msg = plugin.getMessageManager();

        DragonPhaseService phaseService = plugin.getDragonPhaseService();
        double finalDamage = event.getFinalDamage();
        // Health is not yet reduced when this event fires, so subtracting the final damage gives
        // the health the dragon would have after the hit.
        double projectedHealth = dragon.getHealth() - finalDamage;

        // tryAdvancePhase is only asked on a lethal hit. If it returns false, the lethal damage
        // goes through unchanged.
        if (projectedHealth <= 0.0 && phaseService.tryAdvancePhase(dragon)) {
            event.setCancelled(true);
            return;
        }

        // The storm check uses health from before this hit, so the percentage lags by one hit.
        if ("phase3".equals(phaseService.getCurrentPhaseId(dragon))) {
            handleLightningStorm(dragon, plugin, msg, maxHpAttr);
        }
    }

    private void handleLightningStorm(EnderDragon dragon, DragonBuffPlugin plugin, MessageManager msg, AttributeInstance maxHpAttr) {
        if (!plugin.getConfig().getBoolean("lightning-storm.enabled", true)) return;

        // The base max health is clamped to at least 1, which prevents division by zero.
        double maxHp = Math.max(1.0, maxHpAttr.getBaseValue());
        double hpPercent = (dragon.getHealth() / maxHp) * 100.0;
        
        // Определяем текущий уровень шторма
        int currentLevel = 0;
        if (dragon.hasMetadata("stormLevel")) {
            currentLevel = dragon.getMetadata("stormLevel").get(0).asInt();
        }

        // Each threshold falls back to the previous one minus 10, with a minimum of 1. With no
        // keys set, level1 comes from trigger-percent or 50, which gives thresholds of 50, 40 and
        // 30.
        int level1Percent = plugin.getConfig().getInt(
                "lightning-storm.thresholds.level1",
                plugin.getConfig().getInt("lightning-storm.trigger-percent", 50)
        );
        int level2Percent = plugin.getConfig().getInt(
                "lightning-storm.thresholds.level2",
                Math.max(1, level1Percent - 10)
        );
        int level3Percent = plugin.getConfig().getInt(
                "lightning-storm.thresholds.level3",
                Math.max(1, level2Percent - 10)
        );

        // Определяем уровень на основе здоровья
        int newLevel = 0;
        // Thresholds are tested from the lowest upward, so the deepest level reached wins. For
        // example, 35% health with thresholds 50/40/30 gives level 2.
        if (hpPercent <= level3Percent) newLevel = 3;
        else if (hpPercent <= level2Percent) newLevel = 2;
        else if (hpPercent <= level1Percent) newLevel = 1;
        
        // Если новый уровень выше текущего, запускаем шторм
        if (newLevel > currentLevel) {
            dragon.setMetadata("stormLevel", new FixedMetadataValue(plugin, newLevel));
            dragon.setMetadata("lightningStorm", new FixedMetadataValue(plugin, true));
            
            // Останавливаем предыдущую задачу если есть
            if (dragon.hasMetadata("lightningStormTask")) {
                // Any earlier storm task is cancelled and its metadata removed before the new one
                // is stored, so each escalation replaces the old storm rather than stacking on it.
                List<MetadataValue> tasks = dragon.getMetadata("lightningStormTask");
                if (!tasks.isEmpty() && tasks.get(0).value() instanceof BukkitTask task) {
                    task.cancel();
                }
                dragon.removeMetadata("lightningStormTask", plugin);
            }
            
            // Звуки начала бури
            dragon.getWorld().playSound(dragon.getLocation(), Sound.ITEM_TRIDENT_THUNDER, 2.0f, 0.3f);
            dragon.getWorld().playSound(dragon.getLocation(), Sound.ENTITY_WITHER_SPAWN, 1.0f, 0.5f);
            
            // Информируем игроков
            String titleKey = "lightning-storm.level" + newLevel + ".title";
            String subtitleKey = "lightning-storm.level" + newLevel + ".subtitle";
            String actionbarKey = "lightning-storm.level" + newLevel + ".actionbar";
            
            for (Player p : dragon.getWorld().getPlayers()) {
                msg.sendTitle(p, titleKey, subtitleKey, 10, 60, 20);
                msg.sendActionBar(p, actionbarKey);
                p.playSound(p.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 2.0f, 0.3f);
            }
            
            // Запускаем шторм для фазы 3
            DragonPhase3Manager phase3Manager = new DragonPhase3Manager(dragon, plugin);
            BukkitTask stormTask = phase3Manager.startLightningStorm(newLevel);
            dragon.setMetadata("lightningStormTask", new FixedMetadataValue(plugin, stormTask));
        }
    }
}
