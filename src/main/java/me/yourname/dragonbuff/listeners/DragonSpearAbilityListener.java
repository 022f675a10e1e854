/*
 * Fires a damaging particle beam from a player who sneaks with a dragon spear that is switched on,
 * using whichever trigger is configured. useSpear checks the activation, any running channel and
 * the cooldown stored on the item, stamps the use time, and then startBeam schedules a repeating
 * task. Those tasks are kept in activeChannels, keyed by player UUID. Each run of the task traces
 * from the eye to the first block, spawns particles along the path and damages living entities
 * near each point, with a minimum delay between hits on the same target. stopBeam ends the task
 * once the duration passes, or when the player quits, dies, stops sneaking or lets go of the
 * spear.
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

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class DragonSpearAbilityListener implements Listener {

    private final DragonBuffPlugin plugin;
    private final MessageManager messages;

    /**
     * Holds at most one task per player. Entries are removed only in stopBeam, which also cancels
     * the task.
     */
    private final Map<UUID, BukkitRunnable> activeChannels = new HashMap<>();

    public DragonSpearAbilityListener(DragonBuffPlugin plugin) {
        this.plugin = plugin;
        this.messages = plugin.getMessageManager();
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onUse(PlayerAnimationEvent event) {
        // The arm-swing path serves only the sneak-left-click trigger. It checks sneaking itself
        // and does not cancel the swing.
        if (spearTrigger() != AbilityTrigger.SNEAK_LEFT_CLICK) return;
        if (event.getAnimationType() != PlayerAnimationType.ARM_SWING) return;
        Player player = event.getPlayer();
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (!DragonItems.isDragonSpear(hand)) return;
        if (!player.isSneaking()) return;

        useSpear(player, hand);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onUseInteract(PlayerInteractEvent event) {
        if (!spearTrigger().matchesInteract(event)) return;
        Player player = event.getPlayer();
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (!DragonItems.isDragonSpear(hand)) return;

        // The interact is cancelled so the spear's normal use does not happen as well.
        event.setCancelled(true);
        useSpear(player, hand);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onUseSwap(PlayerSwapHandItemsEvent event) {
        if (!spearTrigger().matchesSwap(event)) return;
        Player player = event.getPlayer();
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (!DragonItems.isDragonSpear(hand)) return;

        event.setCancelled(true);
        useSpear(player, hand);
    }

    private void useSpear(Player player, ItemStack hand) {
        if (!DragonItems.isSpearActive(hand)) {
            messages.sendMessage(player, "spear.not-activated");
            return;
        }

        // This check comes before the cooldown check, so triggering again during a beam never
        // stamps a new use time.
        if (activeChannels.containsKey(player.getUniqueId())) {
            messages.sendMessage(player, "spear.already-channeling");
            return;
        }

        long last = DragonItems.getSpearLastUse(hand);
        long remaining = DragonItems.computeSpearRemaining(last);
        if (remaining > 0) {
            DragonItems.refreshSpearLore(hand);
            player.getInventory().setItemInMainHand(hand);
            return;
        }

        // The cooldown starts when the beam is fired, not when it ends.
        DragonItems.setSpearLastUse(hand, System.currentTimeMillis());
        player.getInventory().setItemInMainHand(hand);

        startBeam(player);
    }

    private AbilityTrigger spearTrigger() {
        return AbilityTrigger.resolve(
                "items.spear.beam-trigger",
                AbilityTrigger.SNEAK_SWAP,
                AbilityTrigger.SNEAK_LEFT_CLICK,
                AbilityTrigger.SNEAK_RIGHT_CLICK
        );
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        stopBeam(event.getPlayer().getUniqueId());
    }

    private void startBeam(Player player) {
        UUID uuid = player.getUniqueId();

        int interval = Math.max(1, plugin.getConfig().getInt("items.spear.beam-tick-interval", 2));
        // The duration is at least one interval, so the task always runs at least once. With the
        // defaults of 2 and 16, it runs at livedTicks 0, 2 and so on up to 14, which is 8 pulses,
        // and stops when the count reaches 16.
        int duration = Math.max(interval, plugin.getConfig().getInt("items.spear.beam-duration-ticks", 16));
        double range = Math.max(4.0, plugin.getConfig().getDouble("items.spear.beam-range", 24.0));
        double step = Math.max(0.4, plugin.getConfig().getDouble("items.spear.beam-step", 0.7));
        double radius = Math.max(0.2, plugin.getConfig().getDouble("items.spear.beam-radius", 0.8));
        double baseDamage = plugin.getConfig().getDouble("items.spear.beam-damage", 9.0);
        // With interval 2 and a hit delay of 4, one target is hit at livedTicks 0, 4, 8 and 12.
        // That is 4 hits of 9 damage over a default beam.
        int hitDelayTicks = Math.max(1, plugin.getConfig().getInt("items.spear.beam-hit-delay-ticks", 4));
        int fireTicks = Math.max(0, plugin.getConfig().getInt("items.spear.beam-fire-ticks", 40));
        int particleCount = Math.max(1, plugin.getConfig().getInt("items.spear.beam-particle-count", 2));
        double particleSpread = Math.max(0, plugin.getConfig().getDouble("items.spear.beam-particle-spread", 0.02));
        double particleSpeed = Math.max(0, plugin.getConfig().getDouble("items.spear.beam-particle-speed", 0.0));
        Particle particle = resolveParticle(plugin.getConfig().getString("items.spear.beam-particle", "END_ROD"));

        messages.sendMessage(player, "spear.firing");
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_SHOOT, 1.0f, 1.2f);

        BukkitRunnable runnable = new BukkitRunnable() {
            int livedTicks = 0;
            // A fresh map for each cast, so hit delays never carry over between beams.
            final Map<UUID, Integer> lastHitTicks = new HashMap<>();

            @Override
            public void run() {
                if (!player.isOnline() || player.isDead()) {
                    stopBeam(uuid);
                    return;
                }

                ItemStack currentHand = player.getInventory().getItemInMainHand();
                // Switching items or releasing sneak ends the beam on the next run.
                if (!DragonItems.isDragonSpear(currentHand) || !player.isSneaking()) {
                    stopBeam(uuid);
                    return;
                }

                // livedTicks is passed before it is increased, so the first pulse counts as tick
                // 0.
                fireBeamTick(player, particle, particleCount, particleSpread, particleSpeed, range, step, radius, baseDamage, fireTicks, hitDelayTicks, lastHitTicks, livedTicks);
                livedTicks += interval;
                if (livedTicks >= duration) {
                    stopBeam(uuid);
                }
            }
        };

        activeChannels.put(uuid, runnable);
        // A delay of 0 fires the first pulse at once, and each later pulse comes every interval
        // ticks.
        runnable.runTaskTimer(plugin, 0L, interval);
    }

    private void fireBeamTick(Player player,
                              Particle particle,
                              int particleCount,
                              double particleSpread,
                              double particleSpeed,
                              double range,
                              double step,
                              double radius,
                              double baseDamage,
                              int fireTicks,
                              int hitDelayTicks,
                              Map<UUID, Integer> lastHitTicks,
                              int livedTicks) {
        World world = player.getWorld();
        Location eye = player.getEyeLocation();
        Vector direction = eye.getDirection().normalize();

        // The beam stops at the first block it hits.
        double distance = range;
        // rayTraceBlocks returns null when no block lies within range, and then the beam runs its
        // full length.
        RayTraceResult blockHit = world.rayTraceBlocks(eye, direction, range);
        if (blockHit != null && blockHit.getHitPosition() != null) {
            distance = eye.toVector().distance(blockHit.getHitPosition());
        }

        // Sampling starts 0.75 blocks in front of the eye. With range 24 and step 0.7, that gives
        // about 34 points.
        for (double traveled = 0.75; traveled <= distance; traveled += step) {
            Location point = eye.clone().add(direction.clone().multiply(traveled));
            spawnBeamParticle(world, particle, point, particleCount, particleSpread, particleSpeed);

            // The search is a box with half-size radius on each axis, not a sphere.
            for (Entity entity : world.getNearbyEntities(point, radius, radius, radius)) {
                if (!(entity instanceof LivingEntity living)) continue;
                if (living.getUniqueId().equals(player.getUniqueId())) continue;
                int lastTick = lastHitTicks.getOrDefault(living.getUniqueId(), -9999);
                // Setting the entry to the current livedTicks means a target near several points
                // of one pulse is hit only once, because the difference is 0 and hitDelayTicks is
                // at least 1.
                if (livedTicks - lastTick < hitDelayTicks) continue;
                lastHitTicks.put(living.getUniqueId(), livedTicks);
                living.damage(baseDamage, player);
                if (fireTicks > 0) {
                    // Math.max keeps a longer burn that is already running instead of cutting it
                    // short.
                    living.setFireTicks(Math.max(living.getFireTicks(), fireTicks));
                }
                ParticleHelper.spawn(world, Particle.CRIT, living.getLocation().add(0, 1, 0), 6, 0.15, 0.15, 0.15, 0.01);
            }
        }
    }

    private void spawnBeamParticle(World world, Particle particle, Location location, int count, double spread, double speed) {
        // DRAGON_BREATH goes through the ParticleHelper overload that takes an extra 1.0f value.
        // Every other particle uses the plain call.
        if (particle == Particle.DRAGON_BREATH) {
            ParticleHelper.spawn(world, Particle.DRAGON_BREATH, location, count, spread, spread, spread, speed, 1.0f);
            return;
        }
        ParticleHelper.spawn(world, particle, location, count, spread, spread, spread, speed);
    }

    private Particle resolveParticle(String raw) {
        // A null, blank or unknown name falls back to END_ROD. Names are trimmed and uppercased
        // first.
        if (raw == null || raw.isBlank()) return Particle.END_ROD;
        try {
            return Particle.valueOf(raw.trim().toUpperCase());
        } catch (IllegalArgumentException ignored) {
            return Particle.END_ROD;
        }
    }

    private void stopBeam(UUID uuid) {
        // Unknown UUIDs do nothing. When this is called from inside the task's own run, cancel
        // stops any further runs.
        BukkitRunnable runnable = activeChannels.remove(uuid);
        if (runnable != null) {
            runnable.cancel();
        }
    }
}
