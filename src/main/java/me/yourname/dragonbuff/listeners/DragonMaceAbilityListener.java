/*
 * Lets a player holding an activated dragon mace charge up and fire a travelling wind gust, and
 * adds knockback to ordinary mace hits. A configured trigger, either a hand swap or a click, leads
 * to tryStartCharge, which checks activation, an existing charge and the cooldown before
 * startCharge schedules a repeating two-tick task. When the charge completes, releaseGust
 * schedules a per-tick task that walks a point forward from the eye. That task damages each living
 * entity once and spaces explosions along the path. chargingPlayers and chargeTasks hold
 * per-player charge state, cleared only through cancelCharge.
 */
package me.yourname.dragonbuff.listeners;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.yourname.dragonbuff.DragonBuffPlugin;
import me.yourname.dragonbuff.compat.ParticleCompat;
import me.yourname.dragonbuff.compat.SoundCompat;
import me.yourname.dragonbuff.items.DragonItems;
import me.yourname.dragonbuff.utils.AbilityTrigger;
import me.yourname.dragonbuff.utils.MessageManager;
import me.yourname.dragonbuff.utils.ParticleHelper;
import me.yourname.dragonbuff.utils.VectorHelper;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Wither;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class DragonMaceAbilityListener implements Listener {

    /**
     * Resolved once at class load from candidate names through ParticleCompat; the sounds below
     * are resolved the same way from three names each.
     */
    private static final Particle GUST_PARTICLE = ParticleCompat.resolve("GUST", "CLOUD");
    private static final Sound CHARGE_SOUND = SoundCompat.resolve(
        "ENTITY_BREEZE_CHARGE",
        "ENTITY_ENDER_DRAGON_FLAP",
        "BLOCK_RESPAWN_ANCHOR_CHARGE"
    );
    private static final Sound BURST_SOUND = SoundCompat.resolve(
        "ENTITY_BREEZE_WIND_BURST",
        "ENTITY_ENDER_DRAGON_FLAP",
        "ENTITY_GENERIC_EXPLODE"
    );

    private final DragonBuffPlugin plugin;
    private final MessageManager messages;
    /**
     * Both collections are keyed by player UUID and updated together: the set stops a second
     * charge, and the map keeps the runnable so cancelCharge can stop its timer.
     */
    private final Set<UUID> chargingPlayers = new HashSet<>();
    private final Map<UUID, BukkitRunnable> chargeTasks = new HashMap<>();

    public DragonMaceAbilityListener(DragonBuffPlugin plugin) {
        this.plugin = plugin;
        this.messages = plugin.getMessageManager();
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onAbilityUse(PlayerSwapHandItemsEvent event) {
        if (!maceTrigger().matchesSwap(event)) {
            return;
        }

        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        if (!DragonItems.isDragonMace(mainHand)) {
            return;
        }

        // Cancelling the swap keeps the mace in the main hand instead of moving it to the off
        // hand.
        event.setCancelled(true);
        tryStartCharge(player, mainHand);
    }

    /**
     * Unlike the swap handler, this one has no ignoreCancelled, so it also runs for interact
     * events that are already cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onAbilityUseInteract(PlayerInteractEvent event) {
        if (!maceTrigger().matchesInteract(event)) {
            return;
        }

        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        if (!DragonItems.isDragonMace(mainHand)) {
            return;
        }

        event.setCancelled(true);
        tryStartCharge(player, mainHand);
    }

    /**
     * The checks run in order: activation, then an existing charge, then the cooldown, so a held
     * mace still on cooldown never starts a charge.
     */
    private void tryStartCharge(Player player, ItemStack mainHand) {
        if (!DragonItems.isMaceActive(mainHand)) {
            messages.sendMessage(player, "ability.require-activation");
            return;
        }

        UUID uuid = player.getUniqueId();
        if (chargingPlayers.contains(uuid)) {
            messages.sendMessage(player, "mace.already-charging");
            return;
        }

        // A positive remainder means the mace is still cooling down; the lore is refreshed and
        // written back to the hand, and no message is sent.
        long remaining = DragonItems.computeMaceRemaining(DragonItems.getMaceLastUse(mainHand));
        if (remaining > 0) {
            DragonItems.refreshMaceLore(mainHand);
            player.getInventory().setItemInMainHand(mainHand);
            return;
        }

        startCharge(player);
    }

    /**
     * Resolved again on every event rather than cached; the config path and the three allowed
     * triggers are passed to AbilityTrigger.resolve.
     */
    private AbilityTrigger maceTrigger() {
        return AbilityTrigger.resolve(
            "items.mace.ability-trigger",
            AbilityTrigger.SNEAK_SWAP,
            AbilityTrigger.SNEAK_LEFT_CLICK,
            AbilityTrigger.SNEAK_RIGHT_CLICK
        );
    }

    /**
     * Because of ignoreCancelled, hits cancelled by earlier handlers get neither the knockback nor
     * the particles.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onHit(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player player)) {
            return;
        }
        if (!DragonItems.isDragonMace(player.getInventory().getItemInMainHand())) {
            return;
        }

        double passiveKb = plugin.getConfig().getDouble("items.mace.passive-knockback", 0.55);
        if (!shouldBlockBossLaunch(event.getEntity())) {
            // The look direction includes pitch, so looking down shrinks the push. For example,
            // facing +X level with knockback 0.55 gives (0.55, 0.22, 0). Y is always overwritten
            // with 0.22, and (0,0,1) is the fallback when normalising fails.
            Vector launch = VectorHelper.safeNormalize(player.getLocation().getDirection(), new Vector(0, 0, 1))
                .multiply(passiveKb)
                .setY(0.22);
            // A non-finite vector is never applied as velocity.
            if (VectorHelper.isFinite(launch)) {
                event.getEntity().setVelocity(event.getEntity().getVelocity().add(launch));
            }
        }

        // Particles spawn even on dragons and withers, which only skip the launch.
        ParticleHelper.spawn(
            event.getEntity().getWorld(),
            GUST_PARTICLE,
            event.getEntity().getLocation().add(0, 1.0, 0),
            5,
            0.25,
            0.2,
            0.25,
            0.01
        );
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Quitting clears the charge state and stops the timer.
        cancelCharge(event.getPlayer().getUniqueId());
    }

    private void startCharge(Player player) {
        UUID uuid = player.getUniqueId();
        chargingPlayers.add(uuid);
        // Seconds are clamped to at least 1 and then converted at 20 ticks each; the default of 2
        // gives 40 ticks.
        int seconds = Math.max(1, plugin.getConfig().getInt("items.mace.charge-seconds", 2));
        int chargeTicks = seconds * 20;

        BukkitRunnable runnable = new BukkitRunnable() {
            // Counts game ticks, not runs; it advances by 2 per run to match the two-tick timer
            // period.
            int livedTicks = 0;

            @Override
            public void run() {
                if (!player.isOnline() || player.isDead()) {
                    cancelCharge(uuid);
                    return;
                }

                // The hand is read fresh on every run, so switching away from the mace cancels the
                // charge.
                ItemStack mainHand = player.getInventory().getItemInMainHand();
                if (!DragonItems.isDragonMace(mainHand)) {
                    messages.sendMessage(player, "mace.charge-cancelled");
                    cancelCharge(uuid);
                    return;
                }

                Location particleAt = player.getLocation().add(0, 1.1, 0);
                ParticleHelper.spawn(player.getWorld(), GUST_PARTICLE, particleAt, 8, 0.45, 0.35, 0.45, 0.01);
                ParticleHelper.spawn(player.getWorld(), Particle.CLOUD, particleAt, 10, 0.35, 0.25, 0.35, 0.02);

                // The sound plays at livedTicks 0, 10, 20 and so on, which is every fifth run, or
                // every half second.
                if (livedTicks % 10 == 0) {
                    player.getWorld().playSound(player.getLocation(), CHARGE_SOUND, 0.9f, 1.05f);
                }

                // With 40 charge ticks, the twentieth run brings the count to 40 and releases the
                // gust.
                livedTicks += 2;
                if (livedTicks >= chargeTicks) {
                    releaseGust(player);
                    // The cooldown timestamp goes onto the stack read during this run, and that
                    // stack is then written back to the hand.
                    DragonItems.setMaceLastUse(mainHand, System.currentTimeMillis());
                    player.getInventory().setItemInMainHand(mainHand);
                    messages.sendMessage(player, "mace.charged");
                    cancelCharge(uuid);
                }
            }
        };

        runnable.runTaskTimer(plugin, 0L, 2L);
        // Stored so cancelCharge, which this runnable itself calls on finishing or failing, can
        // stop the timer.
        chargeTasks.put(uuid, runnable);
        messages.sendMessage(player, "mace.charging", "%seconds%", String.valueOf(seconds));
    }

    private void releaseGust(Player player) {
        FileConfiguration config = plugin.getConfig();
        World world = player.getWorld();
        // The origin and direction are fixed at release, so later turning or moving does not bend
        // the gust.
        Location origin = player.getEyeLocation().clone();
        Vector direction = VectorHelper.safeNormalize(origin.getDirection(), new Vector(0, 0, 1));
        // Range, step, spacing and radius have floors of 10, 0.5, 2 and 0.8; explosion power,
        // damage and knockback are used unclamped.
        double maxRange = Math.max(10.0, config.getDouble("items.mace.gust-range-blocks", 50.0));
        double stepBlocks = Math.max(0.5, config.getDouble("items.mace.gust-step-blocks", 1.25));
        double explosionSpacingBlocks = Math.max(2.0, config.getDouble("items.mace.gust-explosion-spacing-blocks", 5.0));
        float explosionPower = (float) config.getDouble("items.mace.gust-explosion-power", 2.2);
        boolean breakBlocks = config.getBoolean("items.mace.gust-explosion-break-blocks", false);
        double hitRadius = Math.max(0.8, config.getDouble("items.mace.gust-hit-radius", 2.3));
        double damage = config.getDouble("items.mace.gust-damage", 8.0);
        double knockback = config.getDouble("items.mace.gust-knockback", 1.0);

        world.playSound(player.getLocation(), BURST_SOUND, 1.2f, 0.8f);

        new BukkitRunnable() {
            // Neighbouring steps overlap their hit boxes, so this set limits each entity to one
            // hit per gust.
            final Set<UUID> damagedTargets = new HashSet<>();
            // With the defaults, points fall at 2, 3.25, 4.5 and so on. The first explosion is at
            // 7.0, the first point at or past 6, which moves the threshold to 11. The next
            // explosion is at 12.0. The run stops after 49.5, since 50.75 is beyond 50.
            double travelled = 2.0;
            double nextExplosion = 6.0;

            @Override
            public void run() {
                if (!player.isOnline() || player.isDead()) {
                    cancel();
                    return;
                }

                if (travelled > maxRange) {
                    cancel();
                    return;
                }

                Location point = origin.clone().add(direction.clone().multiply(travelled));
                ParticleHelper.spawn(world, GUST_PARTICLE, point, 7, 0.45, 0.45, 0.45, 0.01);
                ParticleHelper.spawn(world, Particle.CLOUD, point, 10, 0.35, 0.35, 0.35, 0.02);

                // getNearbyEntities searches a box with half-size hitRadius on each axis, not a
                // sphere.
                for (Entity entity : world.getNearbyEntities(point, hitRadius, hitRadius, hitRadius)) {
                    if (!(entity instanceof LivingEntity living)) {
                        continue;
                    }
                    if (living.getUniqueId().equals(player.getUniqueId())) {
                        continue;
                    }
                    if (!damagedTargets.add(living.getUniqueId())) {
                        continue;
                    }

                    // Passing the player credits them as the source of the damage.
                    living.damage(damage, player);
                    if (!shouldBlockBossLaunch(living)) {
                        Vector launch = direction.clone().multiply(knockback).setY(0.35);
                        if (VectorHelper.isFinite(launch)) {
                            living.setVelocity(living.getVelocity().add(launch));
                        }
                    }
                }

                if (travelled >= nextExplosion) {
                    // Arguments: no fire, block breaking from config, and the player as source.
                    world.createExplosion(point, explosionPower, false, breakBlocks, player);
                    world.playSound(point, Sound.ENTITY_GENERIC_EXPLODE, 0.8f, 1.2f);
                    nextExplosion += explosionSpacingBlocks;
                }

                travelled += stepBlocks;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Only the launch is skipped; both paths still damage dragons and withers.
     */
    private boolean shouldBlockBossLaunch(Entity entity) {
        return entity instanceof EnderDragon || entity instanceof Wither;
    }

    /**
     * Clears both collections whether or not a task exists, so repeat calls do nothing further.
     */
    private void cancelCharge(UUID uuid) {
        chargingPlayers.remove(uuid);
        BukkitRunnable runnable = chargeTasks.remove(uuid);
        if (runnable != null) {
            runnable.cancel();
        }
    }
}
