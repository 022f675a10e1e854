/*
 * Each run launches dragon fireballs at the nearest eligible players in the dragon's world, aimed
 * ahead of their motion, and the task cancels itself once the dragon is gone. The volley size
 * comes from the dragon's "phase3" metadata, and in that phase each fireball may also be tagged
 * "charged" by a configured percent chance. Config values are read on every run, so edits take
 * effect on the next run.
 */
package me.yourname.dragonbuff.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import me.yourname.dragonbuff.DragonBuffPlugin;
import me.yourname.dragonbuff.utils.VectorHelper;

import org.bukkit.GameMode;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.DragonFireball;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class DragonFireballTask extends BukkitRunnable {

    private final EnderDragon dragon;

    public DragonFireballTask(EnderDragon dragon) {
        this.dragon = dragon;
    }

    @Override
    public void run() {
        // Cancelling stops the scheduled repeats, so the task does not outlive its dragon.
        if (dragon == null || dragon.isDead() || !dragon.isValid()) {
            cancel();
            return;
        }

        FileConfiguration cfg = DragonBuffPlugin.getInstance().getConfig();
        double speed = cfg.getDouble("dragon.fireball.speed", 1.4);

        // The volley size is also how many nearest players are sought; with fewer eligible
        // players, fewer fireballs are fired.
        int volleySize = dragon.hasMetadata("phase3") ? 2 : 1;
        List<Player> targets = getNearestPlayers(volleySize);

        for (Player target : targets) {
            if (target == null) {
                continue;
            }

            // The fireball is launched before aiming so that its spawn location can serve as the
            // start of the aim vector.
            DragonFireball fireball = dragon.launchProjectile(DragonFireball.class);
            Vector direction = getPredictedDirection(fireball, target, speed);
            boolean charged = dragon.hasMetadata("phase3")
                    && ThreadLocalRandom.current().nextInt(100)
                    < cfg.getInt("dragon.phase3-charged-shot-chance", 40);
            if (charged) {
                fireball.setMetadata("charged",
                        new FixedMetadataValue(DragonBuffPlugin.getInstance(), true));
            }
            // The aimed direction is scaled by the configured speed to set the launch velocity.
            fireball.setVelocity(direction.multiply(speed));
        }
    }

    /**
     * With amount 2 and players at 30, 10 and 20 blocks, the slots go [30, 9999], then [10, 30],
     * then [10, 20].
     */
    private List<Player> getNearestPlayers(int amount) {
        List<Player> players = dragon.getWorld().getPlayers();
        List<Player> nearest = new ArrayList<>();

        // Slots start at 9999, so a player 9999 or more blocks away is never picked.
        double[] bestDist = new double[amount];
        Player[] bestPlayer = new Player[amount];
        for (int i = 0; i < amount; i++) {
            bestDist[i] = 9999.0;
        }

        for (Player p : players) {
            if (p.getGameMode() == GameMode.CREATIVE
                    || p.getGameMode() == GameMode.SPECTATOR
                    || p.isDead()) {
                continue;
            }
            double dist = p.getLocation().distance(dragon.getLocation());
            // Insert into the closest-first list, shifting farther entries down.
            for (int i = 0; i < amount; i++) {
                if (dist < bestDist[i]) {
                    for (int j = amount - 1; j > i; j--) {
                        bestDist[j] = bestDist[j - 1];
                        bestPlayer[j] = bestPlayer[j - 1];
                    }
                    bestDist[i] = dist;
                    bestPlayer[i] = p;
                    break;
                }
            }
        }

        // Null slots are left when fewer eligible players exist than requested, and they are
        // dropped here.
        for (Player p : bestPlayer) {
            if (p != null) {
                nearest.add(p);
            }
        }

        return nearest;
    }

    private Vector getPredictedDirection(DragonFireball fireball, Player target, double speed) {
        Vector to = target.getEyeLocation().toVector().subtract(fireball.getLocation().toVector());
        double distance = to.length();
        // Within one block the lead is skipped, and the target's facing is passed as the second
        // argument.
        if (distance < 1.0) {
            return VectorHelper.safeNormalize(to, target.getLocation().getDirection());
        }

        // Lead the target by its velocity over the estimated travel time.
        double travelTicks = distance / (speed * 1.8);
        Vector predictedLead = target.getVelocity().multiply(travelTicks);
        Vector aimPoint = to.add(predictedLead);
        return VectorHelper.safeNormalize(aimPoint, to);
    }
}
