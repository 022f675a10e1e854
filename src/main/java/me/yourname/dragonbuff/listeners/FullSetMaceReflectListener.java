/*
 * Reflects mace hits back at the attacker when the player hit wears the full active dragon set.
 * The original hit is cancelled, and its damage is dealt to the attacker with the victim as the
 * damager. MACE is resolved through MaterialCompat from the name MACE, with NETHERITE_AXE given as
 * the alternative.
 */
package me.yourname.dragonbuff.listeners;

import me.yourname.dragonbuff.compat.MaterialCompat;
import me.yourname.dragonbuff.items.DragonItems;

import org.bukkit.Material;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

public class FullSetMaceReflectListener implements Listener {

    private static final Material MACE = MaterialCompat.resolve("MACE", "NETHERITE_AXE");

    /**
     * True only while reflected damage is being dealt. attacker.damage raises a new damage event,
     * and this flag makes onMaceHit ignore it, so a victim holding a mace cannot bounce the hit
     * back again and loop.
     */
    private boolean reflecting;

    /**
     * A mace strike on a wearer of the full active dragon set hits the attacker instead.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMaceHit(EntityDamageByEntityEvent event) {
        if (reflecting || !(event.getEntity() instanceof Player victim)) return;
        if (!(event.getDamager() instanceof LivingEntity attacker) || attacker.getEquipment() == null) return;
        if (attacker.getEquipment().getItemInMainHand().getType() != MACE || !DragonItems.hasFullActiveSet(victim)) return;

        // The damage is read before cancelling, so the attacker takes the full amount the victim
        // would have taken at this priority.
        double damage = event.getDamage();
        event.setCancelled(true);
        reflecting = true;
        try {
            attacker.damage(damage, victim);
        } finally {
            reflecting = false;
        }
    }
}
