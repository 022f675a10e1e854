/*
 * Turns a configurable sneak-based input (drop, left or right click, or hand swap) into a fireball
 * shot from the dragon sword, and makes those fireballs deal fixed damage and explode on impact.
 * Each of the three input handlers checks the trigger from swordTrigger, confirms the main-hand
 * item is the dragon sword, cancels the vanilla action, then calls useSword. useSword checks
 * activation and the cooldown stored on the item, launches the fireball, tags it with
 * projectileKey and writes the use time back. onHit and onProjectileHit recognise sword fireballs
 * only by that tag.
 */
package me.yourname.dragonbuff.listeners;

import me.yourname.dragonbuff.DragonBuffPlugin;
import me.yourname.dragonbuff.items.DragonItems;
import me.yourname.dragonbuff.utils.AbilityTrigger;
import me.yourname.dragonbuff.utils.MessageManager;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public class SwordAbilityListener implements Listener {
    private final DragonBuffPlugin plugin;
    /**
     * Marker key in the projectile's persistent data; both hit handlers test only for its
     * presence, not its value.
     */
    private final NamespacedKey projectileKey;
    /**
     * Flat damage that onHit puts in place of whatever the event computed.
     */
    private final double damage;
    private final MessageManager messages;

    public SwordAbilityListener(DragonBuffPlugin plugin, NamespacedKey projectileKey, double damage) {
        this.plugin = plugin;
        this.projectileKey = projectileKey;
        this.damage = damage;
        this.messages = plugin.getMessageManager();
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSwordUse(PlayerDropItemEvent event) {
        // The trigger is resolved again on each event rather than kept in a field.
        if (!swordTrigger().matchesDrop(event)) {
            return;
        }
        Player player = event.getPlayer();
        // The drop key has already emptied the hand: the sword is in the dropped item, and goes back once the drop is cancelled.
        ItemStack dropped = event.getItemDrop().getItemStack();
        if (!DragonItems.isDragonSword(dropped)) return;
        event.setCancelled(true);
        event.getItemDrop().remove();
        // Deferred by one tick so the main hand is read after the cancelled drop has put the sword
        // back, not while the hand is still empty.
        plugin.getServer().getScheduler().runTask(plugin, () -> useSword(player, player.getInventory().getItemInMainHand()));
    }

    /**
     * Without ignoreCancelled, interactions that arrive already cancelled, as Bukkit does for
     * clicks at air, can still fire the ability.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onSwordInteract(PlayerInteractEvent event) {
        if (!swordTrigger().matchesInteract(event)) {
            return;
        }
        Player player = event.getPlayer();
        ItemStack main = player.getInventory().getItemInMainHand();
        if (!DragonItems.isDragonSword(main)) return;
        event.setCancelled(true);
        useSword(player, main);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSwordSwap(PlayerSwapHandItemsEvent event) {
        if (!swordTrigger().matchesSwap(event)) {
            return;
        }
        Player player = event.getPlayer();
        ItemStack main = player.getInventory().getItemInMainHand();
        if (!DragonItems.isDragonSword(main)) return;
        event.setCancelled(true);
        useSword(player, main);
    }

    private void useSword(Player player, ItemStack item) {
        // An inactive sword only gets a message; its cooldown is untouched.
        if (!DragonItems.isSwordActive(item)) {
            messages.sendMessage(player, "sword.not-activated");
            return;
        }
        long now = System.currentTimeMillis();
        long remaining = DragonItems.computeSwordRemaining(DragonItems.getSwordLastUse(item));
        // A positive value means the cooldown has not run out: only the lore is refreshed and
        // written back to the hand, with no shot and no message.
        if (remaining > 0) {
            DragonItems.refreshSwordLore(item);
            player.getInventory().setItemInMainHand(item);
            return;
        }
        Fireball fb = player.launchProjectile(Fireball.class);
        double speed = plugin.getConfig().getDouble("items.sword.projectile-speed", 1.4);
        // Replaces the launch velocity with the unit look direction times the speed, e.g. the
        // default 1.4 gives 1.4 blocks per tick.
        fb.setVelocity(player.getLocation().getDirection().normalize().multiply(speed));
        fb.setIsIncendiary(true);
        fb.setYield(0); // no block damage on impact

        fb.getPersistentDataContainer().set(projectileKey, PersistentDataType.BOOLEAN, true);

        // The cooldown starts at the time taken before launch, and the item is written back so the
        // stored use time stays on the held sword.
        DragonItems.setSwordLastUse(item, now);
        player.getInventory().setItemInMainHand(item);
        player.swingMainHand();
    }

    private AbilityTrigger swordTrigger() {
        // Passes the config path and the four sneak-based triggers this sword allows to
        // AbilityTrigger.resolve.
        return AbilityTrigger.resolve(
                "items.sword.ability-trigger",
                AbilityTrigger.SNEAK_SWAP,
                AbilityTrigger.SNEAK_LEFT_CLICK,
                AbilityTrigger.SNEAK_RIGHT_CLICK,
                AbilityTrigger.SNEAK_DROP
        );
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
        // Any tagged projectile qualifies here, not only a Fireball.
        if (!(event.getDamager() instanceof Projectile proj)) return;

        if (!proj.getPersistentDataContainer().has(projectileKey, PersistentDataType.BOOLEAN)) return;
        event.setDamage(damage);
    }

    /**
     * Replaces the fireball's impact with an explosion whose power is set by
     * config items.sword.projectile-explosion-power.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onProjectileHit(ProjectileHitEvent event) {
        if (!(event.getEntity() instanceof Projectile proj)) return;
        if (!proj.getPersistentDataContainer().has(projectileKey, PersistentDataType.BOOLEAN)) return;

        // Defaults: power 2.5, fire on, no block breaking.
        float power = (float) plugin.getConfig().getDouble("items.sword.projectile-explosion-power", 2.5);
        boolean fire = plugin.getConfig().getBoolean("items.sword.projectile-explosion-set-fire", true);
        boolean breakBlocks = plugin.getConfig().getBoolean("items.sword.projectile-explosion-break-blocks", false);

        // The vanilla impact is cancelled and replaced by the explosion below.
        event.setCancelled(true);
        proj.getWorld().createExplosion(
                proj.getLocation(),
                power,
                fire,
                breakBlocks,
                proj.getShooter() instanceof Player p ? p : null
        );
        // Removed here because cancelling the hit event does not remove the projectile.
        proj.remove();
    }
}
