/*
 * Runs the third phase of a buffed ender dragon fight: for one dragon it builds breath, crystal
 * and lightning sub-managers, forwards calls to them, and itself runs a repeating void pulse. The
 * breath and lightning sub-managers receive the same activeSupplier as this class, so one
 * condition can stop the phase-3 timers they and this class start, while the crystal manager gets
 * only the dragon and plugin. Each call to a start method schedules a new timer. The void-pulse
 * and breath timers stop themselves once the dragon dies or the phase is no longer active.
 */
package me.yourname.dragonbuff.phase3;

import java.util.function.BooleanSupplier;

import me.yourname.dragonbuff.DragonBuffPlugin;
import me.yourname.dragonbuff.utils.ParticleHelper;
import me.yourname.dragonbuff.utils.VectorHelper;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class DragonPhase3Manager {

    private final EnderDragon dragon;
    private final DragonBuffPlugin plugin;
    private final Phase3BreathManager breathManager;
    private final Phase3CrystalManager crystalManager;
    private final Phase3LightningManager lightningManager;
    /**
     * Optional check for whether phase 3 is still running; when null, isActive falls back to the
     * dragon's phase3 metadata.
     */
    private final BooleanSupplier activeSupplier;

    public DragonPhase3Manager(EnderDragon dragon, DragonBuffPlugin plugin) {
        // Passing null here makes isActive depend only on the phase3 metadata.
        this(dragon, plugin, null);
    }

    public DragonPhase3Manager(EnderDragon dragon, DragonBuffPlugin plugin, BooleanSupplier activeSupplier) {
        this.dragon = dragon;
        this.plugin = plugin;
        this.activeSupplier = activeSupplier;
        this.breathManager = new Phase3BreathManager(dragon, plugin, activeSupplier);
        this.crystalManager = new Phase3CrystalManager(dragon, plugin);
        this.lightningManager = new Phase3LightningManager(dragon, plugin, activeSupplier);
    }

    public void respawnEndCrystals() {
        crystalManager.respawnEndCrystals();
    }

    public void startBreathAttack() {
        breathManager.startBreathAttack();
    }

    /**
     * Unlike the other start methods, this one hands the task back so the caller can keep or
     * cancel it.
     */
    public BukkitTask startLightningStorm(int stormLevel) {
        return lightningManager.startLightningStorm(stormLevel);
    }

    public void startVoidPulse() {
        // All settings are read once here, so config changes reach the pulse only on the next
        // call. The interval is clamped up to 20 ticks: a configured 5 becomes 20, one pulse per
        // second at the normal 20 ticks per second.
        long interval = Math.max(20, plugin.getConfig().getLong("dragon.phase3.void-pulse.interval-ticks", 200L));
        double radius = plugin.getConfig().getDouble("dragon.phase3.void-pulse.radius", 20.0);
        double damage = plugin.getConfig().getDouble("dragon.phase3.void-pulse.damage", 8.0);
        double pullStrength = plugin.getConfig().getDouble("dragon.phase3.void-pulse.pull-strength", 0.9);
        double verticalPull = plugin.getConfig().getDouble("dragon.phase3.void-pulse.vertical-pull", 0.6);
        int witherTicks = plugin.getConfig().getInt("dragon.phase3.void-pulse.wither-duration-ticks", 100);
        int slownessTicks = plugin.getConfig().getInt("dragon.phase3.void-pulse.slowness-duration-ticks", 80);

        // The first pulse fires 120 ticks after scheduling, then every interval ticks until run
        // cancels it.
        new BukkitRunnable() {
            @Override
            public void run() {
                if (dragon.isDead() || !isActive()) {
                    cancel();
                    return;
                }

                Location dragonLocation = dragon.getLocation();
                dragon.getWorld().playSound(dragonLocation, Sound.ENTITY_ENDER_DRAGON_GROWL, 2.0f, 0.4f);
                ParticleHelper.spawn(dragon.getWorld(), Particle.DRAGON_BREATH, dragonLocation, 120, 3.0, 1.5, 3.0, 0.04, 1.0f);

                for (Player player : dragon.getWorld().getPlayers()) {
                    if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR || player.isDead()) {
                        continue;
                    }

                    if (player.getLocation().distance(dragonLocation) <= radius) {
                        // The vector from VectorHelper.direction, given the player's facing as its
                        // last argument, is scaled by pullStrength for each player within radius
                        // of the dragon.
                        Vector pull = VectorHelper.direction(player.getLocation(), dragonLocation, player.getLocation().getDirection()).multiply(pullStrength);
                        // Overwriting Y gives every hit player the same upward lift: with the
                        // defaults the vector is scaled by 0.9, then its Y becomes 0.6 whatever
                        // the height gap to the dragon.
                        pull.setY(verticalPull);
                        player.setVelocity(pull);
                        player.damage(damage, dragon);
                        // Amplifier 1 means level II effects; the three true flags are ambient,
                        // particles and icon.
                        player.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, witherTicks, 1, true, true, true));
                        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, slownessTicks, 1, true, true, true));
                    }
                }
            }
        }.runTaskTimer(plugin, 120L, interval);
    }

    private boolean isActive() {
        if (activeSupplier != null) {
            return activeSupplier.getAsBoolean();
        }
        return dragon.hasMetadata("phase3");
    }
}
