/*
 * Gives a dragon totem three effects. Holding it in the offhand adds configured bonus damage to
 * the holder's attacks and subtracts configured defense from damage they take. A totem anywhere in
 * the inventory cancels a lethal hit, sets health to 1, plays the totem effects and uses up one of
 * the charges stored on the item, removing the item when none are left. onFatalDamage runs at
 * LOWEST priority, ahead of the NORMAL handlers, so it judges lethality before the defense bonus
 * is taken off.
 */
package me.yourname.dragonbuff.listeners;

import me.yourname.dragonbuff.DragonBuffPlugin;
import me.yourname.dragonbuff.items.DragonItems;
import me.yourname.dragonbuff.utils.MessageManager;
import me.yourname.dragonbuff.utils.ParticleHelper;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class DragonTotemListener implements Listener {

    private final DragonBuffPlugin plugin;

    private final MessageManager messages;

    public DragonTotemListener(DragonBuffPlugin plugin) {
        this.plugin = plugin;
        this.messages = plugin.getMessageManager();
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onAttack(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player player)) return;
        if (!hasOffhandTotem(player.getInventory())) return;
        // The bonus is added to whatever damage the event already carries, and it defaults to 3.
        event.setDamage(event.getDamage() + plugin.getConfig().getDouble("items.totem.bonus-damage", 3.0));
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onPlayerDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (!hasOffhandTotem(player.getInventory())) return;
        double bonusDefense = plugin.getConfig().getDouble("items.totem.bonus-defense", 2.0);
        // The result is clamped at zero. With the default defense of 2, a hit of 1.5 becomes 0,
        // not -0.5.
        event.setDamage(Math.max(0, event.getDamage() - bonusDefense));
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onFatalDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        // Only lethal hits go on. For example, health 4 against final damage 5 leaves -1, so the
        // totem is used.
        if (player.getHealth() - event.getFinalDamage() > 0) return;

        PlayerInventory inv = player.getInventory();
        int slot = findDragonTotem(inv);
        if (slot < 0) return;

        ItemStack item = inv.getItem(slot);
        if (item == null) return;

        // Cancelling drops the whole hit, and health is then set to 1 directly.
        event.setCancelled(true);
        activateTotemEffect(player);
        handleTotemUse(player, inv, item, slot);
    }

    private int findDragonTotem(PlayerInventory inv) {
        // The scan runs in slot index order and returns the first dragon totem found, or -1 if
        // there is none.
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (DragonItems.isDragonTotem(stack)) return i;
        }
        return -1;
    }

    private void activateTotemEffect(Player player) {
        player.setHealth(1.0);
        World world = player.getWorld();
        Location loc = player.getLocation();
        world.playSound(loc, Sound.ITEM_TOTEM_USE, 1.0f, 1.0f);
        ParticleHelper.spawn(world, Particle.TOTEM_OF_UNDYING, loc.clone().add(0, 1, 0), 120, 0.5, 1.0, 0.5, 0.5);
    }

    private boolean hasOffhandTotem(PlayerInventory inv) {
        return DragonItems.isDragonTotem(inv.getItemInOffHand());
    }

    private void handleTotemUse(Player player, PlayerInventory inv, ItemStack totem, int slot) {
        // One charge is taken off. For example, 3 charges leave 2, and the message shows "2". At 1
        // charge, the result is 0 and the item is removed.
        int uses = DragonItems.getTotemUses(totem) - 1;
        if (uses <= 0) {
            inv.setItem(slot, null);
            messages.sendMessage(player, "totem.broken");
        } else {
            DragonItems.updateTotemUses(totem, uses);
            inv.setItem(slot, totem);
            messages.sendMessage(player, "totem.used", "%uses%", String.valueOf(uses));
        }
    }
}
