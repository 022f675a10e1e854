/*
 * Runs a repeating scheduler task that, while the dragon lives and phase three is active, fires
 * one dragon fireball at each eligible player in the dragon's world. Each launch is staggered by
 * its own random delay of 0 to 9 ticks. Activity comes from an optional supplier, or otherwise
 * from a "phase3" metadata flag on the dragon, and the task cancels itself once that turns false.
 * Each shot leads the player by their current velocity, and a configured percentage are tagged
 * with "charged" metadata.
 */
package me.yourname.dragonbuff.phase3;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BooleanSupplier;

import me.yourname.dragonbuff.DragonBuffPlugin;
import me.yourname.dragonbuff.utils.VectorHelper;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.DragonFireball;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class DragonPhase3FireballManager {

    private final EnderDragon dragon;
    private final DragonBuffPlugin plugin;
    private final BooleanSupplier activeSupplier;

    public DragonPhase3FireballManager(EnderDragon dragon, DragonBuffPlugin plugin) {
        this(dragon, plugin, null);
    }

    public DragonPhase3FireballManager(EnderDragon dragon, DragonBuffPlugin plugin, BooleanSupplier activeSupplier) {
        this.dragon = dragon;
        this.plugin = plugin;
        this.activeSupplier = activeSupplier;
    }

    public void startFireballBarrage() {
        // The period in ticks is read once, when the barrage starts, and clamped to at least 5, so
        // a configured 2 becomes 5; later config changes do not alter it.
        long interval = Math.max(5, plugin.getConfig().getLong("dragon.phase3-fireball-interval", 20L));

        new BukkitRunnable() {
            @Override
            public void run() {
                if (dragon.isDead() || !isActive()) {
                    cancel();
                    return;
                }

                // Speed and charged chance are re-read on every cycle, so a config reload applies
                // from the next volley.
                double fireballSpeed = plugin.getConfig().getDouble("dragon.fireball.speed", 1.4);
                int chargedChance = plugin.getConfig().getInt("dragon.phase3-charged-shot-chance", 33);
                List<Player> targets = new ArrayList<>();

                for (Player player : dragon.getWorld().getPlayers()) {
                    // Creative, spectator and dead players are never targeted.
                    if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR || player.isDead()) {
                        continue;
                    }
                    targets.add(player);
                }

                if (targets.isEmpty()) {
                    return;
                }

                for (Player player : targets) {
                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        // Up to 9 ticks may pass before this runs, so the dragon, phase and player
                        // are checked again before launching.
                        if (dragon.isDead() || !isActive() || player.isDead()) {
                            return;
                        }

                        DragonFireball fireball = dragon.launchProjectile(DragonFireball.class);
                        Vector predictedDirection = getPredictedDirection(fireball, player, fireballSpeed);
                        // nextInt(100) yields 0 to 99, so a chance of 33 tags about a third of
                        // shots, 0 tags none and 100 or more tags every shot.
                        if (ThreadLocalRandom.current().nextInt(100) < chargedChance) {
                            fireball.setMetadata("charged", new FixedMetadataValue(plugin, true));
                        }
                        // The direction is normalized before scaling, so the launch speed equals
                        // the configured speed.
                        fireball.setVelocity(predictedDirection.multiply(fireballSpeed));
                    }, ThreadLocalRandom.current().nextInt(0, 10));
                }
            }
        }.runTaskTimer(plugin, 0L, interval);
    }

    private Vector getPredictedDirection(DragonFireball fireball, Player player, double projectileSpeed) {
        // Aims from the fireball's spawn point at the player's eyes rather than their feet.
        Vector toPlayer = player.getEyeLocation().toVector().subtract(fireball.getLocation().toVector());
        double distance = toPlayer.length();
        if (distance < 1.0) {
            return VectorHelper.safeNormalize(toPlayer, player.getLocation().getDirection());
        }
        // Lead the target by its velocity scaled with the estimated flight time
        Vector velocity = player.getVelocity();
        // Flight time is estimated as distance over speed times 1.8; at 36 blocks and speed 1.4
        // that is 36 / 2.52 ≈ 14.3, so about 14 ticks of player velocity are added as lead.
        Vector predicted = toPlayer.add(velocity.multiply(distance / (projectileSpeed * 1.8)));
        return VectorHelper.safeNormalize(predicted, toPlayer);
    }

    private boolean isActive() {
        // A supplied check takes precedence; the two-argument constructor passes null, which falls
        // back to the metadata flag.
        if (activeSupplier != null) {
            return activeSupplier.getAsBoolean();
        }
        return dragon.hasMetadata("phase3");
    }
}
