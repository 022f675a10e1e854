/*
 * Gives the wearer of a dragon helmet night vision when they perform the helmet's configured
 * trigger: swapping hands, a sneaking right-click or a double sneak. Each handler checks its
 * trigger through AbilityTrigger and then calls useNightVision, which requires the helmet to be
 * worn, activated and off cooldown before it adds the effect and stamps the item. Every use, and
 * every join, schedules a check that clears the helmet's effect-active flag once night vision has
 * run out, rescheduling itself while any effect remains. The sneak-tap map is shared state that
 * the double-sneak trigger reads.
 */
package me.yourname.dragonbuff.listeners;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.yourname.dragonbuff.DragonBuffPlugin;
import me.yourname.dragonbuff.items.DragonItems;
import me.yourname.dragonbuff.utils.AbilityTrigger;
import me.yourname.dragonbuff.utils.MessageManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class HelmetAbilityListener implements Listener {

    private final DragonBuffPlugin plugin;
    private final MessageManager messages;
    /**
     * Last sneak-tap time per player, passed to AbilityTrigger together with the window so it can
     * tell two taps from one.
     */
    private final Map<UUID, Long> lastSneakTap = new HashMap<>();
    private static final long DOUBLE_SNEAK_WINDOW_MS = 450L;
    /**
     * Five minutes in ticks: 5 × 60 × 20 = 6000, the duration the tests read back.
     */
    private static final int NIGHT_VISION_TICKS = 5 * 60 * 20;

    public HelmetAbilityListener(DragonBuffPlugin plugin) {
        this.plugin = plugin;
        this.messages = plugin.getMessageManager();
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSwap(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        if (!helmetTrigger().matchesSwap(event) || !DragonItems.isDragonHelmet(player.getInventory().getHelmet())) {
            return;
        }
        ItemStack hand = player.getInventory().getItemInMainHand();
        // When the main hand holds the dragon pickaxe, mace, sword or spear, the swap is left
        // uncancelled and the helmet does nothing.
        if (!DragonItems.isDragonPickaxe(hand) && !DragonItems.isDragonMace(hand)
                && !DragonItems.isDragonSword(hand) && !DragonItems.isDragonSpear(hand)) {
            // Cancelling stops the hands from actually swapping when the swap is spent on night
            // vision.
            event.setCancelled(true);
            useNightVision(player);
        }
    }

    /**
     * Unlike the other handlers this one does not ignore cancelled events, because Bukkit delivers
     * right-click-air interactions to listeners already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInteract(PlayerInteractEvent event) {
        if (!helmetTrigger().matchesInteract(event) || !DragonItems.isDragonHelmet(event.getPlayer().getInventory().getHelmet())) {
            return;
        }
        event.setCancelled(true);
        useNightVision(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDoubleSneak(PlayerToggleSneakEvent event) {
        // There is no helmet check here; useNightVision turns away players without the dragon
        // helmet.
        if (!helmetTrigger().matchesDoubleSneak(event, lastSneakTap, DOUBLE_SNEAK_WINDOW_MS)) {
            return;
        }
        useNightVision(event.getPlayer());
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // With no night vision the check runs after a zero delay, on a following tick, and clears
        // any effect-active flag left on items from an earlier session.
        PotionEffect nightVision = event.getPlayer().getPotionEffect(PotionEffectType.NIGHT_VISION);
        scheduleEffectEnd(event.getPlayer(), nightVision == null ? 0L : nightVision.getDuration());
    }

    private void useNightVision(Player player) {
        ItemStack helmet = player.getInventory().getHelmet();
        if (!DragonItems.isDragonHelmet(helmet)) return;
        if (!DragonItems.isArmorActive(helmet)) {
            messages.sendMessage(player, "ability.require-activation");
            return;
        }
        // On cooldown only the lore is refreshed, with no message and no effect.
        if (DragonItems.getHelmetRemainingCooldown(helmet) > 0) {
            DragonItems.refreshHelmetLore(helmet);
            player.getInventory().setHelmet(helmet);
            return;
        }
        player.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, NIGHT_VISION_TICKS, 0, true, false, true));
        DragonItems.setHelmetEffectActive(helmet, true);
        DragonItems.setHelmetLastUse(helmet, System.currentTimeMillis());
        player.getInventory().setHelmet(helmet);
        // Each use gets its own end check.
        scheduleEffectEnd(player, NIGHT_VISION_TICKS);
    }

    private void scheduleEffectEnd(Player player, long delayTicks) {
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // An offline player's flags stay set until the join handler schedules a new check.
            if (!player.isOnline()) return;
            PotionEffect left = player.getPotionEffect(PotionEffectType.NIGHT_VISION);
            if (left != null && left.getDuration() > 0) {
                // Example: if another source has left 1200 ticks of night vision when the
                // 6000-tick check fires, the next check runs 1200 ticks later.
                scheduleEffectEnd(player, left.getDuration()); // a later use still lasts
                return;
            }
            PlayerInventory inventory = player.getInventory();
            // Every slot is scanned, so the flag is cleared even if the helmet has been moved out
            // of the head slot.
            for (int slot = 0; slot < inventory.getSize(); slot++) {
                ItemStack item = inventory.getItem(slot);
                if (DragonItems.isHelmetEffectActive(item)) {
                    DragonItems.setHelmetEffectActive(item, false);
                    inventory.setItem(slot, item);
                }
            }
        }, delayTicks);
    }

    private AbilityTrigger helmetTrigger() {
        // The config path is read on every event, so a reload changes the trigger without
        // re-registering the listener; the three triggers listed are the choices passed to
        // resolve.
        return AbilityTrigger.resolve("items.helmet.ability-trigger", AbilityTrigger.DOUBLE_SNEAK, AbilityTrigger.SNEAK_SWAP, AbilityTrigger.SNEAK_EMPTY_RIGHT_CLICK);
    }
}
