/*
 * Spawns a configured wither boss and drives it with two repeating scheduler tasks. The attack
 * task recomputes a health-based phase and passes the current phase to WitherAttackManager. The
 * movement task steers the wither's velocity so it circles a chosen player at a preferred
 * horizontal distance, raised above them. Both tasks cancel themselves once the wither is dead or
 * invalid. State kept between runs lives in entity metadata: the phase, the orbit sign (+1 or -1)
 * and the world full time at which a close-approach swoop ends.
 */
package me.yourname.dragonbuff.bosses;

import java.util.concurrent.ThreadLocalRandom;

import me.yourname.dragonbuff.DragonBuffPlugin;
import me.yourname.dragonbuff.utils.TextSanitizer;
import me.yourname.dragonbuff.utils.VectorHelper;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.bukkit.entity.Wither;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public final class DragonWither {

    /**
     * Metadata key for the orbit sign; resolveOrbitDirection creates it on first use, and
     * maybeStartSwoop may overwrite it.
     */
    private static final String MOVEMENT_ORBIT_DIRECTION = "dragon_wither_orbit_direction";
    /**
     * Metadata key for the world full time, in ticks, when the current swoop ends; isSwooping
     * compares it against the current full time.
     */
    private static final String MOVEMENT_SWOOP_UNTIL = "dragon_wither_swoop_until";

    private DragonWither() {
    }

    public static void spawnCustomWither(Location location) {
        DragonBuffPlugin plugin = DragonBuffPlugin.getInstance();
        Wither wither = location.getWorld().spawn(location, Wither.class);

        wither.setCustomName(text(plugin.getConfig().getString("wither.display-name", "&5&lДраконий иссушитель")));
        wither.setCustomNameVisible(plugin.getConfig().getBoolean("wither.custom-name-visible", true));
        wither.setMetadata("dragon_wither", new FixedMetadataValue(plugin, true));
        // Phase metadata starts at 1, matching the attack task's initial currentPhase, so no phase
        // announcement fires at spawn.
        wither.setMetadata("dragon_wither_phase", new FixedMetadataValue(plugin, 1));

        double health = Math.max(1.0D, plugin.getConfig().getDouble("wither.health", 1600.0D));
        var attribute = wither.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        if (attribute != null) {
            attribute.setBaseValue(health);
            // Health is capped by the attribute's effective value, which modifiers can make differ
            // from the base; Bukkit rejects health above the maximum.
            wither.setHealth(Math.min(health, attribute.getValue()));
        }

        // The broadcast is sent only when the message key exists.
        if (plugin.getMessageManager().contains("wither.spawn-broadcast")) {
            Bukkit.broadcastMessage(text(plugin.getMessageManager().getMessage("wither.spawn-broadcast")));
        }

        startAttackAI(wither);
        startMovementAI(wither);
    }

    private static void startAttackAI(Wither wither) {
        DragonBuffPlugin plugin = DragonBuffPlugin.getInstance();
        // Floors keep the attack loop from running faster than every 10 ticks or starting within
        // the first second.
        long interval = Math.max(10L, plugin.getConfig().getLong("wither.attack-interval-ticks", 32L));
        long startDelay = Math.max(20L, plugin.getConfig().getLong("wither.attack-start-delay-ticks", 60L));

        new BukkitRunnable() {
            // Tracked per task so the metadata update and announcement happen only on a phase
            // change; if health rises back, the phase can drop again, and phase 2 is then
            // announced again.
            private int currentPhase = 1;

            @Override
            public void run() {
                if (wither.isDead() || !wither.isValid()) {
                    cancel();
                    return;
                }

                int phase = resolvePhase(wither);
                if (phase != currentPhase) {
                    currentPhase = phase;
                    wither.setMetadata("dragon_wither_phase", new FixedMetadataValue(plugin, currentPhase));
                    if (currentPhase > 1) {
                        announcePhase(wither, currentPhase);
                    }
                }

                // The attack still runs on the same run in which a phase change was handled, using
                // the new phase.
                WitherAttackManager.executeAttack(wither, currentPhase);
            }
        }.runTaskTimer(plugin, startDelay, interval);
    }

    private static void startMovementAI(Wither wither) {
        DragonBuffPlugin plugin = DragonBuffPlugin.getInstance();
        // This interval also reaches maybeStartSwoop, where it gates how often a swoop can be
        // rolled.
        long interval = Math.max(2L, plugin.getConfig().getLong("wither.movement.interval-ticks", 4L));

        new BukkitRunnable() {
            @Override
            public void run() {
                if (wither.isDead() || !wither.isValid()) {
                    cancel();
                    return;
                }

                // Read on every run instead of once, so the task stays alive and resumes steering
                // when the flag is true again.
                if (!plugin.getConfig().getBoolean("wither.movement.enabled", true)) {
                    return;
                }

                Player target = selectMovementTarget(wither);
                if (target == null) {
                    return;
                }

                applyMovement(wither, target, plugin, interval);
            }
        }.runTaskTimer(plugin, 20L, interval);
    }

    private static void applyMovement(Wither wither, Player target, DragonBuffPlugin plugin, long interval) {
        // Clamps keep the corridor at least 2 blocks wide, keep retreat at least as fast as
        // approach and keep smoothing below 1, so some desired velocity always mixes in.
        double minDistance = Math.max(8.0D, plugin.getConfig().getDouble("wither.movement.preferred-min-distance", 30.0D));
        double maxDistance = Math.max(minDistance + 2.0D, plugin.getConfig().getDouble("wither.movement.preferred-max-distance", 50.0D));
        double orbitSpeed = Math.max(0.02D, plugin.getConfig().getDouble("wither.movement.orbit-speed", 0.22D));
        double approachSpeed = Math.max(0.02D, plugin.getConfig().getDouble("wither.movement.approach-speed", 0.28D));
        double retreatSpeed = Math.max(approachSpeed, plugin.getConfig().getDouble("wither.movement.retreat-speed", 0.34D));
        double verticalSpeed = Math.max(0.01D, plugin.getConfig().getDouble("wither.movement.vertical-speed", 0.12D));
        double targetHeight = plugin.getConfig().getDouble("wither.movement.height-offset", 12.0D);
        double smoothing = Math.max(0.0D, Math.min(0.95D, plugin.getConfig().getDouble("wither.movement.smoothing", 0.72D)));
        double randomDrift = Math.max(0.0D, plugin.getConfig().getDouble("wither.movement.random-drift", 0.04D));
        double closeApproachChance = Math.max(0.0D, Math.min(1.0D, plugin.getConfig().getDouble("wither.movement.close-approach-chance", 0.16D)));
        double closeApproachDistance = Math.max(10.0D, plugin.getConfig().getDouble("wither.movement.close-approach-distance", 18.0D));
        long closeApproachDuration = Math.max(20L, plugin.getConfig().getLong("wither.movement.close-approach-duration-ticks", 50L));

        Location currentLocation = wither.getLocation();
        // The aim point is the player's position raised by height-offset.
        Location targetLocation = target.getLocation().clone().add(0.0D, targetHeight, 0.0D);
        Vector horizontalToTarget = targetLocation.toVector().subtract(currentLocation.toVector());
        // Y is zeroed so distance and forward are horizontal only.
        horizontalToTarget.setY(0.0D);

        double distance = horizontalToTarget.length();
        Vector forward = VectorHelper.safeNormalize(horizontalToTarget, currentLocation.getDirection());
        Vector retreatDirection = forward.clone().multiply(-1.0D);

        // Runs before isSwooping is read, so a swoop started here already narrows the corridor on
        // this run.
        maybeStartSwoop(wither, target, distance, minDistance, closeApproachDistance, closeApproachChance, closeApproachDuration, plugin, interval);

        boolean swooping = isSwooping(wither);
        double effectiveMinDistance = swooping ? closeApproachDistance : minDistance;
        // While swooping, the corridor with defaults becomes 18 to 24 blocks instead of 30 to 50.
        double effectiveMaxDistance = swooping ? Math.max(closeApproachDistance + 6.0D, effectiveMinDistance + 2.0D) : maxDistance;

        // Rotating forward (x, z) by 90 degrees to (-z, x) gives the tangent of a circle around
        // the target, and the stored sign picks the turning direction.
        Vector orbitDirection = new Vector(-forward.getZ(), 0.0D, forward.getX());
        orbitDirection.multiply(resolveOrbitDirection(wither, plugin));

        Vector desiredVelocity = orbitDirection.multiply(orbitSpeed);
        if (distance < effectiveMinDistance) {
            desiredVelocity.add(retreatDirection.multiply(retreatSpeed));
        } else if (distance > effectiveMaxDistance) {
            desiredVelocity.add(forward.multiply(approachSpeed));
        } else {
            // Inside the corridor, the wither drifts toward its center: with defaults at distance
            // 45, the center is 40, drift is (45-40)/20 = 0.25, and the push is 0.25 * 0.28 * 0.75
            // = 0.0525 forward. Below the center, the drift is negative and pushes it outward.
            double corridorCenter = (effectiveMinDistance + effectiveMaxDistance) * 0.5D;
            double driftToCenter = (distance - corridorCenter) / Math.max(1.0D, effectiveMaxDistance - effectiveMinDistance);
            desiredVelocity.add(forward.clone().multiply(driftToCenter * approachSpeed * 0.75D));
        }

        // Corrects by 8% of the height gap, clamped; with defaults, a gap of 5 blocks gives 0.4,
        // which is clamped to 0.12.
        double verticalCorrection = (targetLocation.getY() - currentLocation.getY()) * 0.08D;
        verticalCorrection = Math.max(-verticalSpeed, Math.min(verticalSpeed, verticalCorrection));
        // Replaces, not adds, so the only vertical motion besides drift comes from this
        // correction.
        desiredVelocity.setY(verticalCorrection);

        if (randomDrift > 0.0D) {
            // Vertical jitter uses 35% of the horizontal amplitude.
            desiredVelocity.add(new Vector(
                    randomOffset(randomDrift),
                    randomOffset(randomDrift * 0.35D),
                    randomOffset(randomDrift)));
        }

        // Blends old and desired velocity; with smoothing 0.72, each run keeps 72% of the current
        // velocity and takes 28% of the desired one.
        Vector newVelocity = wither.getVelocity().clone().multiply(smoothing)
                .add(desiredVelocity.multiply(1.0D - smoothing));
        // Horizontal speed is capped at 1.35 times the fastest configured speed (0.34 * 1.35 =
        // 0.459 with defaults), and the direction is kept by scaling X and Z together.
        double maxHorizontalSpeed = Math.max(retreatSpeed, Math.max(approachSpeed, orbitSpeed)) * 1.35D;
        double horizontalSpeed = Math.sqrt(newVelocity.getX() * newVelocity.getX()
                + newVelocity.getZ() * newVelocity.getZ());
        if (horizontalSpeed > maxHorizontalSpeed && horizontalSpeed > 0.0D) {
            double scale = maxHorizontalSpeed / horizontalSpeed;
            newVelocity.setX(newVelocity.getX() * scale);
            newVelocity.setZ(newVelocity.getZ() * scale);
        }
        // Vertical speed is clamped to 1.4 times verticalSpeed, which is plus or minus 0.168 with
        // defaults.
        newVelocity.setY(Math.max(-verticalSpeed * 1.4D, Math.min(verticalSpeed * 1.4D, newVelocity.getY())));

        // A velocity with a non-finite component is skipped, leaving the current one.
        if (VectorHelper.isFinite(newVelocity)) {
            wither.setVelocity(newVelocity);
        }
        // Setting the target on every run keeps the same player chosen by the first branch of
        // selectMovementTarget.
        wither.setTarget(target);
    }

    /**
     * Maximum health is floored at 1 to avoid dividing by zero. The lower threshold is tested
     * first, so it wins; for example, 500 of 1600 is 31.25%, which gives phase 3 with defaults.
     */
    private static int resolvePhase(Wither wither) {
        var maxHealthAttribute = wither.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        double maxHealth = maxHealthAttribute != null ? maxHealthAttribute.getValue() : 1.0D;
        double healthPercent = (wither.getHealth() / Math.max(1.0D, maxHealth)) * 100.0D;

        DragonBuffPlugin plugin = DragonBuffPlugin.getInstance();
        double phaseTwoPercent = plugin.getConfig().getDouble("wither.phase-two-threshold-percent", 66.0D);
        double phaseThreePercent = plugin.getConfig().getDouble("wither.phase-three-threshold-percent", 33.0D);

        if (healthPercent <= phaseThreePercent) {
            return 3;
        }
        if (healthPercent <= phaseTwoPercent) {
            return 2;
        }
        return 1;
    }

    /**
     * Broadcasts the phase message if it is configured, then plays the wither sound only to
     * players within the radius, comparing squared distances. Pitch defaults to 0.8 for phase 2
     * and 0.55 for phase 3.
     */
    private static void announcePhase(Wither wither, int phase) {
        DragonBuffPlugin plugin = DragonBuffPlugin.getInstance();
        String messagePath = phase == 2 ? "wither.phase2-broadcast" : "wither.phase3-broadcast";
        if (plugin.getMessageManager().contains(messagePath)) {
            Bukkit.broadcastMessage(text(plugin.getMessageManager().getMessage(messagePath)));
        }

        double radius = plugin.getConfig().getDouble("wither.phase-sound-radius", 50.0D);
        double radiusSquared = radius * radius;
        float volume = (float) plugin.getConfig().getDouble("wither.phase-sound-volume", 1.8D);
        float pitch = (float) plugin.getConfig().getDouble(phase == 2 ? "wither.phase2-sound-pitch" : "wither.phase3-sound-pitch", phase == 2 ? 0.8D : 0.55D);

        for (Player player : wither.getWorld().getPlayers()) {
            if (player.getLocation().distanceSquared(wither.getLocation()) <= radiusSquared) {
                player.playSound(wither.getLocation(), Sound.ENTITY_WITHER_AMBIENT, volume, pitch);
            }
        }
    }

    /**
     * Keeps the current target while it is a live, online player in neither creative nor spectator
     * mode, with no radius check. Otherwise it picks the nearest qualifying player within
     * target-radius, comparing squared distances, or returns null if there is none.
     */
    private static Player selectMovementTarget(Wither wither) {
        if (wither.getTarget() instanceof Player target && !target.isDead() && target.isOnline()
                && target.getGameMode() != GameMode.CREATIVE && target.getGameMode() != GameMode.SPECTATOR) {
            return target;
        }

        double targetRadius = DragonBuffPlugin.getInstance().getConfig().getDouble("wither.target-radius", 36.0D);
        double bestDistance = Double.MAX_VALUE;
        Player closestPlayer = null;
        for (Player player : wither.getWorld().getPlayers()) {
            if (player.isDead() || player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) {
                continue;
            }
            double distance = player.getLocation().distanceSquared(wither.getLocation());
            if (distance > targetRadius * targetRadius) {
                continue;
            }
            if (distance < bestDistance) {
                bestDistance = distance;
                closestPlayer = player;
            }
        }
        return closestPlayer;
    }

    /**
     * Starts a swoop only when the wither is not already swooping and is farther than the larger
     * of the preferred minimum and close-approach distance plus 4, which is 30 with defaults.
     */
    private static void maybeStartSwoop(Wither wither, Player target, double distance, double preferredMinDistance,
                                        double closeApproachDistance, double closeApproachChance,
                                        long closeApproachDuration, DragonBuffPlugin plugin, long interval) {
        if (distance <= Math.max(preferredMinDistance, closeApproachDistance + 4.0D) || isSwooping(wither)) {
            return;
        }

        // Between runs, ticksLived advances by the interval, so with interval 4 the residue modulo
        // 20 passes below 4 once in every five runs, giving about one chance roll per second. Any
        // interval of 20 or more lets every run roll.
        if (wither.getTicksLived() % 20 >= interval || ThreadLocalRandom.current().nextDouble() >= closeApproachChance) {
            return;
        }

        // The end time is stored as world full time, so it stays comparable across runs.
        long until = wither.getWorld().getFullTime() + closeApproachDuration;
        wither.setMetadata(MOVEMENT_SWOOP_UNTIL, new FixedMetadataValue(plugin, until));

        // Half the time, the orbit sign is re-rolled; the new value may equal the old one.
        if (ThreadLocalRandom.current().nextBoolean()) {
            wither.setMetadata(MOVEMENT_ORBIT_DIRECTION,
                    new FixedMetadataValue(plugin, ThreadLocalRandom.current().nextBoolean() ? 1 : -1));
        }

        // The sound cue is played only to the target.
        target.playSound(target.getLocation(), Sound.ENTITY_WITHER_AMBIENT, 0.8F, 1.15F);
    }

    /**
     * Expired metadata is left in place; a swoop simply counts as over once full time reaches the
     * stored value.
     */
    private static boolean isSwooping(Wither wither) {
        if (!wither.hasMetadata(MOVEMENT_SWOOP_UNTIL)) {
            return false;
        }
        long fullTime = wither.getWorld().getFullTime();
        return wither.getMetadata(MOVEMENT_SWOOP_UNTIL).get(0).asLong() > fullTime;
    }

    /**
     * A stored value is normalized to a sign, with 0 treated as 1. If none is stored, a random
     * sign is chosen and saved so the orbit stays consistent.
     */
    private static int resolveOrbitDirection(Wither wither, DragonBuffPlugin plugin) {
        if (wither.hasMetadata(MOVEMENT_ORBIT_DIRECTION)) {
            int direction = wither.getMetadata(MOVEMENT_ORBIT_DIRECTION).get(0).asInt();
            return direction == 0 ? 1 : Integer.signum(direction);
        }
        int direction = ThreadLocalRandom.current().nextBoolean() ? 1 : -1;
        wither.setMetadata(MOVEMENT_ORBIT_DIRECTION, new FixedMetadataValue(plugin, direction));
        return direction;
    }

    /**
     * Returns a uniform value in [-amplitude, amplitude).
     */
    private static double randomOffset(double amplitude) {
        return (ThreadLocalRandom.current().nextDouble() * 2.0D - 1.0D) * amplitude;
    }

    /**
     * Null becomes empty, and section signs are turned into ampersands so already-colored text and
     * &-codes are both translated in one pass.
     */
    private static String text(String value) {
        return ChatColor.translateAlternateColorCodes('&', TextSanitizer.normalizeText(value == null ? "" : value).replace('§', '&'));
    }
}
