/*
 * Gives the dragon trident its hit effects by tagging the thrown trident entity's persistent data
 * at launch and reading those tags at hit. Every dragon trident gets the projectile tag. The
 * explosive tag is added only when the throw matches the configured trigger, the trident is active
 * and its cooldown is over. The state carried from throw to hit therefore lives on the entity. The
 * hit handler then removes the entity and gives the item back or drops it.
 */
package me.yourname.dragonbuff.listeners;

import me.yourname.dragonbuff.DragonBuffPlugin;
import me.yourname.dragonbuff.items.DragonItems;
import me.yourname.dragonbuff.utils.AbilityTrigger;

import org.bukkit.GameMode;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.entity.Trident;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public class DragonTridentAbilityListener implements Listener {

    private static final float EXPLOSION_POWER = 3.0F;

    /**
     * Keys in the plugin's namespace for the two boolean tags set on thrown trident entities.
     */
    private final NamespacedKey projectileKey;
    private final NamespacedKey explosiveKey;

    public DragonTridentAbilityListener(DragonBuffPlugin plugin) {
        this.projectileKey = new NamespacedKey(plugin, "dragon_trident_projectile");
        this.explosiveKey = new NamespacedKey(plugin, "dragon_trident_explosive");
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTridentThrow(ProjectileLaunchEvent event) {
        if (!(event.getEntity() instanceof Trident trident) || !(trident.getShooter() instanceof Player player)) return;
        ItemStack item = trident.getItem();
        if (!DragonItems.isDragonTrident(item)) return;
        // Set even for throws that won't explode; onTridentHit ignores any trident lacking this
        // tag.
        trident.getPersistentDataContainer().set(projectileKey, PersistentDataType.BOOLEAN, true);

        // The trigger is resolved from items.trident.active-trigger on each throw, among
        // SNEAK_THROW and THROW. matchesThrow gets whether the player is sneaking at launch.
        AbilityTrigger trigger = AbilityTrigger.resolve("items.trident.active-trigger", AbilityTrigger.SNEAK_THROW, AbilityTrigger.THROW);
        // The remaining time must be exactly 0, computed from the last use stored on the item
        // itself.
        if (trigger.matchesThrow(player.isSneaking()) && DragonItems.isTridentActive(item)
                && DragonItems.computeTridentRemaining(DragonItems.getTridentLastUse(item)) == 0) {
            trident.getPersistentDataContainer().set(explosiveKey, PersistentDataType.BOOLEAN, true);
        }
    }

    /**
     * Every dragon-trident hit strikes lightning; an explosive throw also explodes and sets the
     * last use. The trident then comes back to its thrower without Loyalty.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onTridentHit(ProjectileHitEvent event) {
        if (!(event.getEntity() instanceof Trident trident)) return;
        if (!trident.getPersistentDataContainer().has(projectileKey, PersistentDataType.BOOLEAN)) return;

        // A non-player shooter or no shooter leaves player null. The explosion then has no source
        // entity, and the item is dropped where the trident hit.
        Player player = trident.getShooter() instanceof Player p ? p : null;
        ItemStack item = trident.getItem();
        trident.getWorld().strikeLightning(trident.getLocation());
        if (trident.getPersistentDataContainer().has(explosiveKey, PersistentDataType.BOOLEAN)) {
            // Power 3 with no fire and no block breaking, with the thrower as the source.
            trident.getWorld().createExplosion(trident.getLocation(), EXPLOSION_POWER, false, false, player);
            // The last use is written to the item taken from the entity. That same stack is the
            // one given back or dropped below, so the cooldown travels with it.
            DragonItems.setTridentLastUse(item, System.currentTimeMillis());
        }
        // The entity is removed before the item is handed out, so the trident does not remain in
        // the world as a thrown entity alongside the returned item.
        trident.remove();
        if (player == null || !player.isValid()) {
            trident.getWorld().dropItemNaturally(trident.getLocation(), item);
            return;
        }
        // A creative-mode thrower gets nothing added and nothing is dropped, so the trident just
        // vanishes.
        if (player.getGameMode() == GameMode.CREATIVE) return;
        // addItem returns the stacks that did not fit. Each one is dropped at the player's feet,
        // so a full inventory still gets the trident on the ground.
        player.getInventory().addItem(item).values()
                .forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
    }
}
