/*
 * Fires the dragon's phase-3 breath on a repeating timer. Each run picks the nearest player who is
 * not creative, spectator or dead, and sweeps a line of particles from the dragon's eye toward
 * that player's eye. It damages and ignites players near each point of the line, then leaves a
 * lingering harmful cloud at the target's feet. The timer stops itself when the dragon dies or
 * isActive turns false, and every call to startBreathAttack adds one more timer.
 */
package me.yourname.dragonbuff.phase3;

import java.util.function.BooleanSupplier;

import me.yourname.dragonbuff.DragonBuffPlugin;
import me.yourname.dragonbuff.utils.ParticleHelper;
import me.yourname.dragonbuff.utils.VectorHelper;

import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class Phase3BreathManager {

    private final EnderDragon dragon;
    private final DragonBuffPlugin plugin;
    private final BooleanSupplier activeSupplier;

    public Phase3BreathManager(EnderDragon dragon, DragonBuffPlugin plugin) {
        this(dragon, plugin, null);
    }

    public Phase3BreathManager(EnderDragon dragon, DragonBuffPlugin plugin, BooleanSupplier activeSupplier) {
        this.dragon = dragon;
        this.plugin = plugin;
        this.activeSupplier = activeSupplier;
    }

    public void startBreathAttack() {
        // The interval is clamped up to 20 ticks; the first breath comes 80 ticks after
        // scheduling.
        long interval = Math.max(20, plugin.getConfig().getLong("dragon.phase3.breath.interval-ticks", 40L));
        new BukkitRunnable() {
            @Override
            public void run() {
                if (dragon.isDead() || !isActive()) {
                    cancel();
                    return;
                }
                breathAttack();
            }
        }.runTaskTimer(plugin, 80L, interval);
    }

    private void breathAttack() {
        Player target = getNearestPlayer();
        // With no eligible player the run does nothing: no particles, no damage and no cloud.
        if (target == null) {
            return;
        }

        Location start = dragon.getEyeLocation();
        Vector direction = VectorHelper.direction(start, target.getEyeLocation(), start.getDirection());
        World world = dragon.getWorld();
        double range = plugin.getConfig().getDouble("dragon.phase3.breath.range", 25.0);
        double step = plugin.getConfig().getDouble("dragon.phase3.breath.step", 0.5);
        double damageRadius = plugin.getConfig().getDouble("dragon.phase3.breath.hit-radius", 2.0);
        double damage = plugin.getConfig().getDouble("dragon.phase3.breath.damage", 12.0);
        int fireTicks = plugin.getConfig().getInt("dragon.phase3.breath.fire-ticks", 100);

        // The step is clamped to at least 0.2 so the loop always advances; with range 25 and step
        // 0.5 it visits distances 0, 0.5 up to 24.5, which is 50 points.
        for (double distance = 0; distance < range; distance += Math.max(0.2, step)) {
            Location point = start.clone().add(direction.clone().multiply(distance));
            ParticleHelper.spawn(world, Particle.DRAGON_BREATH, point, 15, 0.5, 0.5, 0.5, 0.02, 1.0f);
            ParticleHelper.spawn(world, Particle.FLAME, point, 8, 0.3, 0.3, 0.3, 0.01);

            // Hits are checked in a box reaching damageRadius along each axis around every point.
            // A player close to the line can therefore be damaged at several consecutive points of
            // one breath: with hit-radius 2 and step 0.5 the box spans 4 blocks of line, about
            // eight points.
            world.getNearbyEntities(point, damageRadius, damageRadius, damageRadius).stream()
                    .filter(Player.class::isInstance)
                    .map(Player.class::cast)
                    .filter(this::isCombatPlayer)
                    .forEach(player -> {
                        player.damage(damage, dragon);
                        // Taking the larger value keeps a longer existing burn from being
                        // shortened.
                        player.setFireTicks(Math.max(player.getFireTicks(), fireTicks));
                    });
        }

        spawnBreathCloud(target.getLocation());
    }

    private void spawnBreathCloud(Location location) {
        AreaEffectCloud cloud = location.getWorld().spawn(location, AreaEffectCloud.class);
        cloud.setRadius((float) plugin.getConfig().getDouble("dragon.phase3.breath.cloud-radius", 6.0));
        cloud.setDuration(plugin.getConfig().getInt("dragon.phase3.breath.cloud-duration-ticks", 200));
        // The radius changes by this amount each tick; with the defaults a 6-block cloud loses
        // 0.01 per tick for 200 ticks and ends near 4 blocks.
        cloud.setRadiusPerTick((float) plugin.getConfig().getDouble("dragon.phase3.breath.cloud-radius-per-tick", -0.01));
        ParticleHelper.applyCloudParticle(cloud, Particle.DRAGON_BREATH);
        cloud.setColor(Color.PURPLE);
        // Negative amplifiers from config are raised to 0. The default 2 means Instant Damage III,
        // and a duration of 1 is enough because instant effects apply at once.
        cloud.addCustomEffect(new PotionEffect(PotionEffectType.INSTANT_DAMAGE, 1, Math.max(0, plugin.getConfig().getInt("dragon.phase3.breath.cloud-amplifier", 2))), true);
        cloud.setSource(dragon);
    }

    /**
     * Used by both target selection and the hit filter, so creative, spectator and dead players
     * are neither aimed at nor damaged.
     */
    private boolean isCombatPlayer(Player player) {
        return player.getGameMode() != GameMode.CREATIVE
                && player.getGameMode() != GameMode.SPECTATOR
                && !player.isDead();
    }

    private Player getNearestPlayer() {
        Player nearest = null;
        double nearestDistance = Double.MAX_VALUE;

        for (Player player : dragon.getWorld().getPlayers()) {
            if (!isCombatPlayer(player)) {
                continue;
            }
            double distance = player.getLocation().distance(dragon.getLocation());
            // Strict comparison keeps the first player found when two are equally close.
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = player;
            }
        }

        return nearest;
    }

    private boolean isActive() {
        if (activeSupplier != null) {
            return activeSupplier.getAsBoolean();
        }
        return dragon.hasMetadata("phase3");
    }
}
