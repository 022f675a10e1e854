/*
 * Turns a configurable player input into the guardian ability of a worn dragon chestplate. The
 * swap-hands, interact and sneak-toggle handlers each ask the trigger resolved from config whether
 * the input matches, and a match leads to activateGuardianAbility. That method checks the
 * chestplate, its activation flag and its cooldown timestamp stored on the item. It then grants
 * potion effects and starts a repeating aura task that damages nearby living entities. The
 * lastSneakTap map is shared state handed to the double-sneak check across separate sneak events.
 */
package me.yourname.dragonbuff.listeners;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.yourname.dragonbuff.DragonBuffPlugin;
import me.yourname.dragonbuff.items.DragonItems;
import me.yourname.dragonbuff.utils.AbilityTrigger;
import me.yourname.dragonbuff.utils.MessageManager;
import me.yourname.dragonbuff.utils.ParticleHelper;
import me.yourname.dragonbuff.utils.TextSanitizer;

import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

public class ChestplateAbilityListener implements Listener {

    private final DragonBuffPlugin plugin;
    private final MessageManager messages;
    /**
     * Per-player time of the last sneak tap, passed with the 450 ms window to matchesDoubleSneak
     * so two taps in separate events can be paired.
     */
    private final Map<UUID, Long> lastSneakTap = new HashMap<>();
    private static final long DOUBLE_SNEAK_WINDOW_MS = 450L;

    public ChestplateAbilityListener(DragonBuffPlugin plugin) {
        this.plugin = plugin;
        this.messages = plugin.getMessageManager();
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSwap(PlayerSwapHandItemsEvent event) {
        // The trigger is resolved again on each event rather than cached in a field.
        if (!guardianTrigger().matchesSwap(event)) {
            return;
        }
        Player player = event.getPlayer();
        // The swap is taken over only when the main hand holds neither a dragon pickaxe nor a
        // dragon mace; otherwise the event passes through unchanged.
        if (!DragonItems.isDragonPickaxe(player.getInventory().getItemInMainHand())
                && !DragonItems.isDragonMace(player.getInventory().getItemInMainHand())) {
            event.setCancelled(true);
            activateGuardianAbility(player);
        }
    }

    /**
     * Without ignoreCancelled this handler also runs for interactions that earlier handlers or the
     * server already marked cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInteract(PlayerInteractEvent event) {
        if (!guardianTrigger().matchesInteract(event)) {
            return;
        }
        // Cancelling first keeps the matching click from also using the held item or block.
        event.setCancelled(true);
        activateGuardianAbility(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDoubleSneak(PlayerToggleSneakEvent event) {
        if (!guardianTrigger().matchesDoubleSneak(event, lastSneakTap, DOUBLE_SNEAK_WINDOW_MS)) {
            return;
        }
        activateGuardianAbility(event.getPlayer());
    }

    /**
     * Checks run in a fixed order: wearing dragon armor, armor activated, cooldown expired. A
     * player not wearing dragon armor gets no message at all.
     */
    private void activateGuardianAbility(Player player) {
        ItemStack chestplate = player.getInventory().getChestplate();
        if (!DragonItems.isDragonArmor(chestplate)) return;
        if (!DragonItems.isArmorActive(chestplate)) {
            messages.sendMessage(player, "ability.require-activation");
            return;
        }
        long remaining = DragonItems.computeChestRemaining(DragonItems.getChestLastUse(chestplate));
        if (remaining > 0) {
            // Even on cooldown the lore is refreshed and the chestplate is put back, so the item's
            // shown cooldown updates on each attempt.
            DragonItems.refreshChestplateLore(chestplate);
            player.getInventory().setChestplate(chestplate);
            messages.sendMessage(player, "chestplate.cooldown",
                    "%time%", TextSanitizer.normalizeText(DragonItems.formatDuration(remaining)));
            return;
        }
        activateGuardian(player);
        // The new use time is stored on the item, and the item is set back into the armor slot so
        // the worn chestplate carries it.
        DragonItems.setChestLastUse(chestplate, System.currentTimeMillis());
        player.getInventory().setChestplate(chestplate);
        messages.sendMessage(player, "chestplate.activated");
    }

    private AbilityTrigger guardianTrigger() {
        return AbilityTrigger.resolve("items.chestplate.guardian-trigger", AbilityTrigger.SNEAK_EMPTY_RIGHT_CLICK, AbilityTrigger.SNEAK_SWAP, AbilityTrigger.DOUBLE_SNEAK);
    }

    private void activateGuardian(Player player) {
        long durationSeconds = plugin.getConfig().getLong("items.chestplate.guardian-duration-seconds", 12L);
        double auraDamage = plugin.getConfig().getDouble("items.chestplate.guardian-aura-damage", 2.0D);
        // Config values are clamped: the radius is at least 1.5 blocks, the pulse interval is at
        // least 1 tick, and the particle count is at least 0.
        double auraRadius = Math.max(1.5D, plugin.getConfig().getDouble("items.chestplate.guardian-aura-radius", 4.0D));
        int pulseIntervalTicks = Math.max(1, plugin.getConfig().getInt("items.chestplate.guardian-pulse-interval-ticks", 10));
        int particleCount = Math.max(0, plugin.getConfig().getInt("items.chestplate.guardian-particle-count", 12));
        // Converts seconds to game ticks at 20 per second, so the default 12 s gives 240 ticks for
        // both the effects and the aura.
        int ticks = (int) (durationSeconds * 20L);

        addConfiguredEffect(player, PotionEffectType.RESISTANCE, ticks, "items.chestplate.guardian-resistance-level", 2);
        addConfiguredEffect(player, PotionEffectType.STRENGTH, ticks, "items.chestplate.guardian-strength-level", 2);
        addConfiguredEffect(player, PotionEffectType.SPEED, ticks, "items.chestplate.guardian-speed-level", 1);
        addConfiguredEffect(player, PotionEffectType.REGENERATION, ticks, "items.chestplate.guardian-regeneration-level", 1);
        addConfiguredEffect(player, PotionEffectType.ABSORPTION, ticks, "items.chestplate.guardian-absorption-level", 4);

        player.getWorld().playSound(player.getLocation(), Sound.ITEM_TRIDENT_THUNDER, 1.0f, 0.6f);

        new BukkitRunnable() {
            // Ticks elapsed so far, advanced by one interval per pulse. With the defaults, pulses
            // run at lived 0, 10, …, 230, which is 24 pulses, and the task cancels at 240.
            int lived = 0;

            @Override
            public void run() {
                // The aura also ends early when the player dies or logs off.
                if (lived >= ticks || player.isDead() || !player.isOnline()) {
                    cancel();
                    return;
                }

                World world = player.getWorld();
                if (particleCount > 0) {
                    ParticleHelper.spawn(world, Particle.END_ROD, player.getLocation(),
                            particleCount, auraRadius * 0.2D, 0.8D, auraRadius * 0.2D, 0.01D);
                }

                // Read on every pulse, so a config change takes effect during a running aura.
                boolean affectPlayers = plugin.getConfig().getBoolean("items.chestplate.guardian-affect-players", false);
                for (Entity entity : world.getNearbyEntities(player.getLocation(), auraRadius, auraRadius, auraRadius)) {
                    if (!(entity instanceof LivingEntity living)) {
                        continue;
                    }
                    if (living == player) {
                        continue;
                    }
                    // Other players are hit only when guardian-affect-players is true.
                    if (living instanceof Player otherPlayer) {
                        if (otherPlayer.getUniqueId().equals(player.getUniqueId()) || !affectPlayers) {
                            continue;
                        }
                    }
                    // The damage is credited to the wearer as its source.
                    living.damage(auraDamage, player);
                }

                lived += pulseIntervalTicks;
            }
        }.runTaskTimer(plugin, 0L, pulseIntervalTicks);
    }

    /**
     * The configured level is 1-based: level 2 becomes amplifier 1, and a level of 0 or below
     * skips the effect. The three true flags mark the effect ambient, with particles and with an
     * icon.
     */
    private void addConfiguredEffect(Player player, PotionEffectType type, int durationTicks, String path, int defaultLevel) {
        int level = plugin.getConfig().getInt(path, defaultLevel);
        if (level <= 0) {
            return;
        }
        player.addPotionEffect(new PotionEffect(type, durationTicks, level - 1, true, true, true));
    }
}
