/*
 * Lowers damage to a player according to which dragon armor piece covers the damage cause. An
 * active helmet cuts projectile damage to 75%, an active chestplate cuts block and entity
 * explosion damage to 70%, and dragon leggings halve fall damage. Only the piece tied to the cause
 * is checked, at highest priority, and cancelled events are skipped.
 */
package me.yourname.dragonbuff.listeners;

import me.yourname.dragonbuff.items.DragonItems;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.PlayerInventory;

public class ArmorBonusListener implements Listener {

    private static final double PROJECTILE_DAMAGE_MULTIPLIER = 0.75D;
    private static final double EXPLOSION_DAMAGE_MULTIPLIER = 0.7D;
    private static final double FALL_DAMAGE_MULTIPLIER = 0.5D;

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        PlayerInventory inventory = player.getInventory();
        double multiplier = switch (event.getCause()) {
            case PROJECTILE -> DragonItems.isArmorActive(inventory.getHelmet()) ? PROJECTILE_DAMAGE_MULTIPLIER : 1.0D;
            case BLOCK_EXPLOSION, ENTITY_EXPLOSION -> DragonItems.isArmorActive(inventory.getChestplate()) ? EXPLOSION_DAMAGE_MULTIPLIER : 1.0D;
            // Fall damage needs only dragon leggings, active or not, unlike the other two causes;
            // e.g. 8 fall damage becomes 4.
            case FALL -> DragonItems.isDragonLeggings(inventory.getLeggings()) ? FALL_DAMAGE_MULTIPLIER : 1.0D;
            default -> 1.0D;
        };
        // A multiplier of 1 means no matching piece, and the event's damage is left as it is.
        if (multiplier < 1.0D) {
            event.setDamage(event.getDamage() * multiplier);
        }
    }
}
