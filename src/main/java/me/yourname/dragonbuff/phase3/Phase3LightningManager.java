/*
 * Runs a repeating lightning storm against every combat player in the dragon's world.
 * startLightningStorm reads its settings from config once and starts a timer; each wave splits a
 * strike budget among players, picks a target per strike, shows warning particles there, then
 * schedules the visual bolt after a random delay. A bolt near its player deals damage, fire and
 * knockback, and may start a chain of further bolts through createChainLightning. Both the timer
 * and each delayed bolt stop when the dragon is dead or isActive turns false.
 */
package me.yourname.dragonbuff.phase3;

import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BooleanSupplier;

import me.yourname.dragonbuff.DragonBuffPlugin;
import me.yourname.dragonbuff.utils.ParticleHelper;
import me.yourname.dragonbuff.utils.VectorHelper;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class Phase3LightningManager {

    private final EnderDragon dragon;
    private final DragonBuffPlugin plugin;
    /**
     * May be null; isActive then falls back to the dragon's "phase3" metadata.
     */
    private final BooleanSupplier activeSupplier;

    public Phase3LightningManager(EnderDragon dragon, DragonBuffPlugin plugin) {
        this(dragon, plugin, null);
    }

    public Phase3LightningManager(EnderDragon dragon, DragonBuffPlugin plugin, BooleanSupplier activeSupplier) {
        this.dragon = dragon;
        this.plugin = plugin;
        this.activeSupplier = activeSupplier;
    }

    /**
     * Returns the timer task so the caller can cancel it. Settings are read only here, so config
     * edits affect only storms started later; interval is at least 20 ticks and each chance is
     * clamped to 0–100.
     */
    public BukkitTask startLightningStorm(int stormLevel) {
        String levelPath = "lightning-storm.storm-levels.level" + stormLevel + ".";
        long interval = Math.max(20L, plugin.getConfig().getLong(levelPath + "interval", 200));
        int strikes = Math.max(1, plugin.getConfig().getInt(levelPath + "strikes", 60));
        // The wave total is the smaller of the level's strikes and strikes-per-wave: strikes 60
        // with strikes-per-wave 20 gives 20, and with strikes-per-wave unset it gives 60.
        int totalStrikes = Math.min(strikes, Math.max(1, plugin.getConfig().getInt("lightning-storm.strikes-per-wave", strikes)));
        int directHitChance = clampPercent(plugin.getConfig().getInt(levelPath + "direct-hit-chance", 10));
        int chainLightningChance = clampPercent(plugin.getConfig().getInt(levelPath + "chain-lightning-chance", 15));
        double damage = plugin.getConfig().getDouble(levelPath + "damage", 4.0);
        int rings = Math.max(1, plugin.getConfig().getInt(levelPath + "rings", 2));
        double stormRadius = Math.max(10.0, plugin.getConfig().getDouble("lightning-storm.radius", 100.0));
        int warningMin = Math.max(5, plugin.getConfig().getInt("lightning-storm.warning-delay-min-ticks", 5));
        // The maximum is never below the minimum, so the nextInt(warningMin, warningMax + 1) delay
        // range is never empty.
        int warningMax = Math.max(warningMin, plugin.getConfig().getInt("lightning-storm.warning-delay-max-ticks", 15));

        return new BukkitRunnable() {
            @Override
            public void run() {
                if (dragon.isDead() || !isActive()) {
                    cancel();
                    return;
                }

                World world = dragon.getWorld();
                world.playSound(dragon.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 2.0f, 0.5f);

                int combatPlayers = Math.max(1, combatPlayerCount());
                // Integer division: 60 strikes over 7 players gives 8 each, so 56 are used. With
                // more players than strikes each still gets 1, so the wave can exceed
                // totalStrikes. With no combat players the count becomes 1, but the loop below
                // skips everyone.
                int strikesPerPlayer = Math.max(1, totalStrikes / combatPlayers);
                for (Player p : world.getPlayers()) {
                    if (!isCombatPlayer(p)) {
                        continue;
                    }

                    // Ring strikes centre on where the player stood when the wave started, not
                    // where they are when the bolt lands.
                    Location center = p.getLocation().clone();
                    for (int i = 0; i < strikesPerPlayer; i++) {
                        Location target = chooseStrikeLocation(center, stormRadius, rings, directHitChance, p);

                        spawnLightningWarning(target, stormLevel);

                        Bukkit.getScheduler().runTaskLater(plugin, () -> {
                            // Checked again because the phase can end or the dragon can die during
                            // the warning delay.
                            if (dragon.isDead() || !isActive()) {
                                return;
                            }

                            world.strikeLightningEffect(target);

                            if (ThreadLocalRandom.current().nextInt(100) < chainLightningChance) {
                                createChainLightning(target, p, stormLevel);
                            }

                            // The same-world check comes first because Location.distance throws
                            // when the two worlds differ. The 4-block hit test uses the player's
                            // position when the bolt lands.
                            if (world.equals(p.getWorld()) && target.distance(p.getLocation()) < 4) {
                                p.damage(damage, dragon);
                                p.setFireTicks(Math.max(p.getFireTicks(), 40 * stormLevel));

                                // At storm level 2 the direction is scaled by 1.6 and the vertical
                                // part is replaced by 0.5.
                                Vector push = VectorHelper.direction(target, p.getLocation(), p.getLocation().getDirection())
                                        .multiply(1.0 + (stormLevel * 0.3))
                                        .setY(0.3 + (stormLevel * 0.1));
                                if (VectorHelper.isFinite(push)) {
                                    p.setVelocity(push);
                                }
                            }
                        }, ThreadLocalRandom.current().nextInt(warningMin, warningMax + 1));
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, interval);
    }

    /**
     * A direct hit returns the player's current location unchanged, with no snap to the surface.
     * Otherwise the radius is cut into equal rings, one ring is chosen uniformly, and then a
     * distance inside it: radius 100 with 2 rings gives ring 0 as 2–50 and ring 1 as 50–100.
     */
    private Location chooseStrikeLocation(Location center, double maxRadius, int rings, int directHitChance, Player target) {
        if (ThreadLocalRandom.current().nextInt(100) < directHitChance) {
            return target.getLocation().clone();
        }

        double ringSize = maxRadius / rings;
        int ring = ThreadLocalRandom.current().nextInt(rings);
        double minRadius = Math.max(2.0, ring * ringSize);
        // Keeps the outer bound at least 2 above the inner one, so nextDouble never gets an empty
        // range, even when many rings make ringSize smaller than 2.
        double outerRadius = Math.max(minRadius + 2.0, (ring + 1) * ringSize);
        double angle = ThreadLocalRandom.current().nextDouble(0, Math.PI * 2);
        double radius = ThreadLocalRandom.current().nextDouble(minRadius, outerRadius);

        Location loc = center.clone().add(
                Math.cos(angle) * radius,
                0,
                Math.sin(angle) * radius
        );
        // Drops the point onto the highest block so the bolt lands on the surface.
        loc.setY(center.getWorld().getHighestBlockYAt(loc));
        return loc;
    }

    private void spawnLightningWarning(Location loc, int stormLevel) {
        // At level 3 this gives 30 sparks, 15 flames and 10 end rods; at level 0 only the single
        // end rod from the max(1, …) floor.
        int particleCount = 10 * stormLevel;
        World world = loc.getWorld();

        ParticleHelper.spawn(world, Particle.ELECTRIC_SPARK, loc.clone().add(0, 1, 0),
                particleCount, 1.0, 2.0, 1.0, 0);

        ParticleHelper.spawn(world, Particle.SOUL_FIRE_FLAME, loc.clone().add(0, 1, 0),
                particleCount / 2, 0.5, 1.0, 0.5, 0);

        ParticleHelper.spawn(world, Particle.END_ROD, loc.clone().add(0, 2, 0),
                Math.max(1, particleCount / 3), 0.3, 0.5, 0.3, 0);

        world.playSound(loc, Sound.BLOCK_RESPAWN_ANCHOR_CHARGE, 0.5f, 1.0f + (stormLevel * 0.2f));
    }

    private void createChainLightning(Location start, Player target, int stormLevel) {
        World world = start.getWorld();
        // The upper bound of nextInt is exclusive, so a chain has 2+L to 3+2L hops: level 1 gives
        // 3 or 4.
        int chainCount = ThreadLocalRandom.current().nextInt(2 + stormLevel, 4 + (stormLevel * 2));
        Location current = start.clone();

        for (int i = 0; i < chainCount; i++) {
            double angle = ThreadLocalRandom.current().nextDouble(0, Math.PI * 2);
            // Each hop moves 3 to 5+2L blocks in a random horizontal direction from the last point
            // and is then snapped to the surface.
            double distance = ThreadLocalRandom.current().nextDouble(3.0, 5.0 + (stormLevel * 2.0));

            Location next = current.clone().add(
                    Math.cos(angle) * distance,
                    0,
                    Math.sin(angle) * distance
            );
            next.setY(world.getHighestBlockYAt(next));

            // Adding 0.1 ten times gives just under 1.0, so 11 trail points are drawn, including
            // the end point.
            for (double t = 0; t <= 1.0; t += 0.1) {
                Location point = current.clone().add(
                        (next.getX() - current.getX()) * t,
                        (next.getY() - current.getY()) * t,
                        (next.getZ() - current.getZ()) * t
                );
                ParticleHelper.spawn(world, Particle.ELECTRIC_SPARK, point,
                        Math.max(1, 3 * stormLevel), 0.1, 0.1, 0.1, 0);
            }

            world.strikeLightningEffect(next);

            // Each hop tests the player on its own, so one chain can hit the same player several
            // times for 2×level damage each.
            if (world.equals(target.getWorld()) && next.distance(target.getLocation()) < 3) {
                target.damage(2.0 * stormLevel, dragon);
                target.setFireTicks(Math.max(target.getFireTicks(), 20 * stormLevel));
            }

            current = next;
        }
    }

    /**
     * Counts over the dragon's world, the same world the wave loop walks, so the split matches the
     * players who are actually struck.
     */
    private int combatPlayerCount() {
        int count = 0;
        for (Player p : dragon.getWorld().getPlayers()) {
            if (isCombatPlayer(p)) {
                count++;
            }
        }
        return count;
    }

    private boolean isCombatPlayer(Player p) {
        // Survival and adventure players who are alive count; creative and spectator players are
        // never targeted.
        return p.getGameMode() != GameMode.CREATIVE
                && p.getGameMode() != GameMode.SPECTATOR
                && !p.isDead();
    }

    private int clampPercent(int value) {
        return Math.max(0, Math.min(100, value));
    }

    private boolean isActive() {
        if (activeSupplier != null) {
            return activeSupplier.getAsBoolean();
        }
        return dragon.hasMetadata("phase3");
    }
}
