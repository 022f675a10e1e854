/*
 * Adds an explosion wherever a dragon fireball lands, on top of anything else its hit causes. The
 * power is read from the config on every hit, and metadata named charged on the fireball raises it
 * by half.
 */
package me.yourname.dragonbuff.listeners;

import me.yourname.dragonbuff.DragonBuffPlugin;

import org.bukkit.entity.DragonFireball;
import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ProjectileHitEvent;

public class ProjectileHitListener implements Listener {

    private static final float CHARGED_POWER_MULTIPLIER = 1.5F;

    /**
     * A dragon fireball explodes where it lands, with power dragon.fireball.explosion-power;
     * a "charged" one (phase 3 shots) explodes harder.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDragonFireballHit(ProjectileHitEvent event) {
        if (!(event.getEntity() instanceof DragonFireball fireball)) return;

        // The default is 4.5, so a charged fireball at the default gets 4.5 × 1.5 = 6.75.
        float power = (float) DragonBuffPlugin.getInstance().getConfig().getDouble("dragon.fireball.explosion-power", 4.5);
        if (fireball.hasMetadata("charged")) {
            power *= CHARGED_POWER_MULTIPLIER;
        }
        // The two false arguments mean no fire and no broken blocks. An entity shooter becomes the
        // explosion's source; otherwise the source is null.
        fireball.getWorld().createExplosion(fireball.getLocation(), power, false, false,
                fireball.getShooter() instanceof Entity shooter ? shooter : null);
    }
}
