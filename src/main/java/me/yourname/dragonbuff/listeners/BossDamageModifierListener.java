/*
 * Scales down the damage that an Ender Dragon, or a Wither tagged with "dragon_wither" metadata,
 * takes from this plugin's dragon weapons. onBossDamaged runs at HIGHEST priority, skips cancelled
 * events, and checks the victim type first. It then asks the weapon predicates whether the damager
 * holds, or is, a matching weapon. The mace and spear checks, and the trident check for any
 * damager that is not a Trident, go through hasCustomWeapon, which reads the damager's main hand.
 * Multipliers come from the plugin config and default to 0.7.
 */
package me.yourname.dragonbuff.listeners;

import me.yourname.dragonbuff.DragonBuffPlugin;
import me.yourname.dragonbuff.items.DragonItems;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Trident;
import org.bukkit.entity.Wither;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public class BossDamageModifierListener implements Listener {

    /**
     * Tags thrown trident projectiles. This class only reads it, so a thrown trident counts only
     * if the entity already carries a boolean under this key.
     */
    private final NamespacedKey tridentProjectileKey =
            new NamespacedKey(DragonBuffPlugin.getInstance(), "dragon_trident_projectile");

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBossDamaged(EntityDamageByEntityEvent event) {
        // The dragon branch always returns, so the Wither check never runs for a dragon, and mace
        // hits on the dragon are never scaled. For example, a 20-damage spear hit at the default
        // 0.7 becomes 14.
        if (event.getEntity() instanceof EnderDragon) {
            if (isDragonTridentDamage(event) || isDragonSpearDamage(event)) {
                double multiplier = DragonBuffPlugin.getInstance().getConfig()
                        .getDouble("boss-damage-modifiers.dragon.spear-and-trident-multiplier", 0.7);
                event.setDamage(event.getDamage() * multiplier);
            }
            return;
        }

        // Plain withers without the dragon_wither metadata take normal damage. Unlike the dragon
        // branch, mace hits are scaled here.
        if (event.getEntity() instanceof Wither wither && wither.hasMetadata("dragon_wither")) {
            if (isDragonMaceDamage(event) || isDragonTridentDamage(event) || isDragonSpearDamage(event)) {
                double multiplier = DragonBuffPlugin.getInstance().getConfig()
                        .getDouble("boss-damage-modifiers.wither.mace-spear-trident-multiplier", 0.7);
                event.setDamage(event.getDamage() * multiplier);
            }
        }
    }

    private boolean isDragonMaceDamage(EntityDamageByEntityEvent event) {
        return hasCustomWeapon(event.getDamager(), WeaponType.MACE);
    }

    private boolean isDragonTridentDamage(EntityDamageByEntityEvent event) {
        Entity damager = event.getDamager();

        // A thrown trident is itself the damager, so there is no hand to inspect. Its tag alone
        // decides, and an untagged trident returns false without checking any holder.
        if (damager instanceof Trident trident) {
            return trident.getPersistentDataContainer().has(tridentProjectileKey, PersistentDataType.BOOLEAN);
        }

        return hasCustomWeapon(damager, WeaponType.TRIDENT);
    }

    private boolean isDragonSpearDamage(EntityDamageByEntityEvent event) {
        return hasCustomWeapon(event.getDamager(), WeaponType.SPEAR);
    }

    /**
     * For non-living damagers such as arrows, or living ones with no equipment, weapon stays null
     * and is handed to the DragonItems check unchanged.
     */
    private boolean hasCustomWeapon(Entity damager, WeaponType weaponType) {
        ItemStack weapon = null;

        if (damager instanceof Player player) {
            weapon = player.getInventory().getItemInMainHand();
        } else if (damager instanceof LivingEntity livingEntity && livingEntity.getEquipment() != null) {
            weapon = livingEntity.getEquipment().getItemInMainHand();
        }

        return switch (weaponType) {
            case MACE -> DragonItems.isDragonMace(weapon);
            case SPEAR -> DragonItems.isDragonSpear(weapon);
            case TRIDENT -> DragonItems.isDragonTrident(weapon);
        };
    }

    private enum WeaponType {
        MACE,
        SPEAR,
        TRIDENT
    }
}
