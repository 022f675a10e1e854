/*
 * Cancels an Ender Dragon spawn when another living, valid dragon already exists in the same
 * world. Otherwise it records the world's vanilla crystal locations straight away. One tick later
 * it applies knockback resistance, a colored custom name, the starting phase and the spawn apples,
 * all read from config.
 */
package me.yourname.dragonbuff.listeners;

import java.util.List;
import java.util.stream.Collectors;

import me.yourname.dragonbuff.DragonBuffPlugin;
import me.yourname.dragonbuff.utils.AppleHelper;

import org.bukkit.ChatColor;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.EnderDragon;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.scheduler.BukkitRunnable;

public class DragonListener implements Listener {

    @EventHandler
    public void onDragonSpawn(EntitySpawnEvent event) {
        // Non-dragon spawns are ignored; the pattern binds the spawning entity as dragon.
        if (!(event.getEntity() instanceof EnderDragon dragon)) return;

        // The new dragon is excluded from the list, so only a second live, valid dragon causes the
        // spawn to be cancelled.
        List<EnderDragon> activeDragons = dragon.getWorld().getEntitiesByClass(EnderDragon.class).stream()
                .filter(other -> other != dragon && !other.isDead() && other.isValid())
                .collect(Collectors.toList());
        if (!activeDragons.isEmpty()) {
            event.setCancelled(true);
            return;
        }

        DragonBuffPlugin plugin = DragonBuffPlugin.getInstance();
        FileConfiguration config = plugin.getConfig();

        // Сохраняем стартовые ванильные кристаллы
        plugin.saveVanillaCrystalLocationsIfNeeded(dragon.getWorld());

        // Немного отложим (на 1 тик)
        new BukkitRunnable() {
            @Override
            public void run() {
                // The dragon may have died or been removed during the one-tick delay, and in that
                // case none of the setup is applied.
                if (dragon.isDead() || !dragon.isValid()) return;

                // Кб
                AttributeInstance kb = dragon.getAttribute(Attribute.GENERIC_KNOCKBACK_RESISTANCE);
                if (kb != null) {
                    kb.setBaseValue(config.getDouble("dragon.knockback-resistance", 1.0));
                }

                // Имя — из конфига
                String name = config.getString("dragon.custom-name", "&5&lДракон");
                // Any '§' in the configured name is first turned into '&', so names written with
                // either color prefix are translated the same way.
                dragon.setCustomName(ChatColor.translateAlternateColorCodes('&', name.replace('§', '&')));
                dragon.setCustomNameVisible(config.getBoolean("dragon.custom-name-visible", false));
                // The stored baseName is the raw config string, before any color translation.
                dragon.setMetadata("baseName", new FixedMetadataValue(plugin, name));

                // Стартовая фаза — используем DragonPhaseService
                plugin.getDragonPhaseService().activatePhase(dragon, "phase1", false);

                // Яблоки при старте (через AppleHelper)
                AppleHelper.giveApplesToAllInEnd(config.getConfigurationSection("dragon.apples.spawn"));
            }
        }.runTaskLater(plugin, 1L);
    }
}
