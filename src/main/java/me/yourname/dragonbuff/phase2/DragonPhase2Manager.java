/*
 * Runs the ender dragon's second-phase attacks: timed lightning strikes, a telegraphed beam
 * explosion, a roar that hurts and knocks back nearby players, and acid-rain clouds. Each public
 * start method reads its settings from the plugin config and schedules a repeating task, which
 * cancels itself once isPhase2Active reports false. Warnings and delayed hits are separate
 * one-shot or per-tick tasks started from inside those loops. Every attack picks victims only from
 * players in the dragon's world who are not in creative or spectator mode and not dead. Calling a
 * start method twice schedules a second, parallel loop.
 */
package me.yourname.dragonbuff.phase2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BooleanSupplier;

import me.yourname.dragonbuff.DragonBuffPlugin;
import me.yourname.dragonbuff.compat.ParticleCompat;
import me.yourname.dragonbuff.utils.MessageManager;
import me.yourname.dragonbuff.utils.ParticleHelper;
import me.yourname.dragonbuff.utils.VectorHelper;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class DragonPhase2Manager {
    /**
     * Resolved once, when the class loads, from three candidate names, and shared by every
     * instance.
     */
    private static final Particle EXPLOSION_PARTICLE = ParticleCompat.resolve("EXPLOSION_EMITTER", "EXPLOSION_HUGE", "EXPLOSION_LARGE");
    private final EnderDragon dragon;
    private final DragonBuffPlugin plugin;
    private final MessageManager messages;
    /**
     * May be null; isPhase2Active then falls back to the dragon's own metadata.
     */
    private final BooleanSupplier activeSupplier;

    public DragonPhase2Manager(EnderDragon dragon, DragonBuffPlugin plugin) {
        // Passes a null supplier, so phase state comes only from the "phase2"/"phase3" metadata.
        this(dragon, plugin, null);
    }

    public DragonPhase2Manager(EnderDragon dragon, DragonBuffPlugin plugin, BooleanSupplier activeSupplier) {
        this.dragon = dragon;
        this.plugin = plugin;
        this.messages = plugin.getMessageManager();
        this.activeSupplier = activeSupplier;
    }

    public void startPhase2Lightning() {
        // Returns before scheduling anything, so a disabled storm costs no task at all.
        if (!plugin.getConfig().getBoolean("lightning-storm.phase2.enabled", true)) {
            return;
        }

        long initialDelayTicks = Math.max(1L, plugin.getConfig().getLong("lightning-storm.phase2.initial-delay-ticks", 20L));
        // The setting is in seconds and is multiplied by 20 to get ticks, with a floor of one
        // second; the default 9 gives 180 ticks.
        long intervalTicks = Math.max(20L, plugin.getConfig().getLong("lightning-storm.phase2.interval-seconds", 9L) * 20L);
        final int warningTicks = Math.max(10, plugin.getConfig().getInt("lightning-storm.phase2.warning-time", 20));
        // The dragon.phase2 key wins; the older lightning-storm key is read only as its default,
        // and 3 is used when neither is set. The result is at least 1.
        final int maxTargets = Math.max(1, plugin.getConfig().getInt(
                "dragon.phase2.lightning-targets",
                plugin.getConfig().getInt("lightning-storm.phase2.phase2-lightning-targets", 3)
        ));
        final double damage = plugin.getConfig().getDouble("lightning-storm.phase2.damage", 8.0);

        new BukkitRunnable() {
            @Override
            public void run() {
                if (!isPhase2Active()) {
                    cancel();
                    return;
                }

                // Copied into an ArrayList because availablePlayers returns Stream.toList's
                // unmodifiable list, which Collections.shuffle would reject.
                List<Player> candidates = new ArrayList<>(availablePlayers());
                if (candidates.isEmpty()) {
                    return;
                }
                Collections.shuffle(candidates);
                // Takes the first maxTargets of the shuffled list; with 5 players and the default
                // 3, three random players are warned and two are spared this wave.
                List<Player> targets = candidates.subList(0, Math.min(maxTargets, candidates.size()));

                for (Player player : targets) {
                    player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_BELL, 1.0f, 0.5f);
                    messages.sendMessage(player, "phase2-lightning.warning");
                    spawnWarningEffect(player, warningTicks);
                    // The strike lands where the player stood when warned, so moving away dodges it.
                    Location lightningLocation = player.getLocation().clone();

                    // Each strike fires warningTicks plus a random 0 to 9 ticks later, so strikes
                    // in the same wave land at slightly different times.
                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        // The phase and the player are checked again at strike time, since either
                        // may have changed during the delay.
                        if (!isPhase2Active()) {
                            return;
                        }
                        if (!player.isOnline() || player.isDead()) {
                            return;
                        }
                        for (int i = 0; i < 3; i++) {
                            ParticleHelper.spawn(
                                    dragon.getWorld(),
                                    Particle.ELECTRIC_SPARK,
                                    lightningLocation.clone().add(0, i * 2.0, 0),
                                    30,
                                    0.5,
                                    0.5,
                                    0.5,
                                    0.1
                            );
                        }
                        dragon.getWorld().strikeLightning(lightningLocation);
                        // The world check runs first so that Location.distance, which throws when
                        // the two locations are in different worlds, is never reached for a player
                        // who changed worlds. Only a player still within 4 blocks of the captured
                        // spot is hurt.
                        if (lightningLocation.getWorld().equals(player.getWorld()) && lightningLocation.distance(player.getLocation()) < 4.0) {
                            player.damage(damage, dragon);
                            player.setFireTicks(60);
                            player.setVelocity(new Vector(0, 1.2, 0));
                            messages.sendMessage(player, "phase2-lightning.hit");
                        }
                    }, warningTicks + ThreadLocalRandom.current().nextInt(0, 10));
                }
            }
        }.runTaskTimer(plugin, initialDelayTicks, intervalTicks);
    }

    /**
     * Draws a spinning ring around the player and plays rising ticks until warningTicks runs have
     * passed, or stops early if the player dies or goes offline.
     */
    private void spawnWarningEffect(Player target, int warningTicks) {
        new BukkitRunnable() {
            private int livedTicks = 0;

            @Override
            public void run() {
                // The ring follows the player's current position, unlike the strike, which uses
                // the position captured at the warning.
                if (livedTicks >= warningTicks || target.isDead() || !target.isOnline()) {
                    cancel();
                    return;
                }
                // Four points sit a quarter turn apart, and the angle advances an eighth of a turn
                // each tick, so the pattern repeats every 2 ticks.
                double angle = livedTicks * Math.PI / 4;
                double radius = 2.0;
                for (int i = 0; i < 4; i++) {
                    double x = Math.cos(angle + i * Math.PI / 2) * radius;
                    double z = Math.sin(angle + i * Math.PI / 2) * radius;
                    ParticleHelper.spawn(
                            target.getWorld(),
                            Particle.ELECTRIC_SPARK,
                            target.getLocation().clone().add(x, 1, z),
                            5,
                            0.1,
                            0.1,
                            0.1,
                            0.01
                    );
                }
                if (livedTicks % 5 == 0) {
                    // Played every 5 ticks with pitch rising 0.05 per tick; with the default 20
                    // warning ticks the pitches are 0.5, 0.75, 1.0 and 1.25.
                    target.playSound(target.getLocation(), Sound.BLOCK_NOTE_BLOCK_HAT, 0.5f, 0.5f + livedTicks * 0.05f);
                }
                livedTicks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    public void startPhase2BeamAttacks() {
        long initialDelayTicks = Math.max(1L, plugin.getConfig().getLong("dragon.phase2.beam.initial-delay-ticks", 40L));
        long intervalTicks = Math.max(40L, plugin.getConfig().getLong("dragon.phase2.beam.interval-ticks", 260L));
        final double range = plugin.getConfig().getDouble("dragon.phase2.beam.target-range", 35.0);

        new BukkitRunnable() {
            @Override
            public void run() {
                if (!isPhase2Active()) {
                    cancel();
                    return;
                }
                Player target = getNearestPlayer();
                // getNearestPlayer returns null when no combat player is present; a nearest player
                // beyond range skips this cycle without cancelling the loop.
                if (target == null || target.getLocation().distance(dragon.getLocation()) > range) {
                    return;
                }
                performBeamAttack(target);
            }
        }.runTaskTimer(plugin, initialDelayTicks, intervalTicks);
    }

    private void performBeamAttack(Player player) {
        // Cloned so the blast lands where the player stood when the attack began, not where they
        // run to.
        Location targetLocation = player.getLocation().clone();
        // About half of the attacks are offset by up to 5 blocks on x and z and raised 0.5, so
        // standing still is not always fatal.
        if (ThreadLocalRandom.current().nextDouble() >= 0.5) {
            targetLocation.add(
                    ThreadLocalRandom.current().nextDouble(-5.0, 5.0),
                    0.5,
                    ThreadLocalRandom.current().nextDouble(-5.0, 5.0)
            );
        }

        // The beam settings are read on each attack rather than once in startPhase2BeamAttacks, so
        // config changes apply from the next beam onward.
        int warningDurationTicks = Math.max(20, plugin.getConfig().getInt("dragon.phase2.beam.warning-duration-ticks", 60));
        float explosionPower = (float) plugin.getConfig().getDouble("dragon.phase2.beam.explosion-power", 6.0);
        boolean breakBlocks = plugin.getConfig().getBoolean("dragon.phase2.beam.break-blocks", true);
        double damageRadius = plugin.getConfig().getDouble("dragon.phase2.beam.damage-radius", 6.0);
        double damage = plugin.getConfig().getDouble("dragon.phase2.beam.damage", 20.0);
        int fireTicks = plugin.getConfig().getInt("dragon.phase2.beam.fire-ticks", 100);

        // The warning and the explosion share warningDurationTicks, so the visual ends on the tick
        // the blast fires.
        spawnBeamWarning(player, targetLocation, warningDurationTicks);

        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Only the phase is checked here; the blast fires even if the original target has died
            // or left.
            if (!isPhase2Active()) {
                return;
            }
            dragon.getWorld().createExplosion(targetLocation, explosionPower, true, breakBlocks, dragon);
            dragon.getWorld().playSound(targetLocation, Sound.ENTITY_GENERIC_EXPLODE, 2.0f, 0.8f);
            ParticleHelper.spawn(dragon.getWorld(), EXPLOSION_PARTICLE, targetLocation, 1);

            // getNearbyEntities searches a box, not a sphere, so with radius 6 a player near a
            // corner, about 10.4 blocks away, is still hit.
            dragon.getWorld().getNearbyEntities(targetLocation, damageRadius, damageRadius, damageRadius).stream()
                    .filter(Player.class::isInstance)
                    .map(Player.class::cast)
                    .filter(this::isCombatPlayer)
                    .forEach(hitPlayer -> {
                        hitPlayer.damage(damage, dragon);
                        // Keeps the longer of the existing burn and the configured one, so a
                        // shorter setting never cuts short a fire already burning.
                        hitPlayer.setFireTicks(Math.max(hitPlayer.getFireTicks(), fireTicks));
                        // Adds to the current velocity rather than replacing it, so horizontal
                        // momentum from the blast is kept.
                        hitPlayer.setVelocity(hitPlayer.getVelocity().add(new Vector(0, 1.2, 0)));
                    });
        }, warningDurationTicks);
    }

    /**
     * Draws a widening ring at the impact point and a line of sparks from the dragon's eye to it,
     * for warningTicks runs, whatever the target or phase does meanwhile.
     */
    private void spawnBeamWarning(Player target, Location beamLocation, int warningTicks) {
        new BukkitRunnable() {
            private int livedTicks = 0;

            @Override
            public void run() {
                if (livedTicks >= warningTicks) {
                    cancel();
                    return;
                }
                // The ring grows one block every 30 ticks; with the default 60 ticks it widens
                // from 2.0 to about 3.97.
                double beamRadius = 2.0 + (livedTicks / 30.0);
                for (int i = 0; i < 8; i++) {
                    double angle = livedTicks * 0.3 + (i * Math.PI / 4);
                    double x = Math.cos(angle) * beamRadius;
                    double z = Math.sin(angle) * beamRadius;
                    // Eight points 45 degrees apart turn 0.3 radians per tick and bob between 0
                    // and 1 block above the impact point.
                    Location particleLoc = beamLocation.clone().add(x, 0.5 + Math.sin(livedTicks * 0.5) * 0.5, z);
                    ParticleHelper.spawn(dragon.getWorld(), Particle.END_ROD, particleLoc, 3, 0, 0, 0, 0);
                    ParticleHelper.spawn(dragon.getWorld(), Particle.SOUL_FIRE_FLAME, particleLoc, 2, 0.1, 0.1, 0.1, 0.01);
                }

                Location dragonEye = dragon.getEyeLocation();
                // The eye direction is passed to VectorHelper.direction as a fallback vector, and
                // the eye is re-read each tick, so the beam tracks the moving dragon.
                Vector beamDirection = VectorHelper.direction(dragonEye, beamLocation, dragonEye.getDirection());
                double beamLength = dragonEye.distance(beamLocation);
                // One spark per block of distance; a 30-block beam spawns 30 particles each tick.
                for (double i = 0; i < beamLength; i += 1.0) {
                    ParticleHelper.spawn(dragon.getWorld(), Particle.ELECTRIC_SPARK, dragonEye.clone().add(beamDirection.clone().multiply(i)), 1, 0, 0, 0, 0);
                }

                if (livedTicks % 10 == 0) {
                    dragon.getWorld().playSound(beamLocation, Sound.ENTITY_ENDER_DRAGON_GROWL, 1.5f, 0.4f);
                    target.playSound(target.getLocation(), Sound.BLOCK_NOTE_BLOCK_BELL, 1.0f, 0.8f);
                }
                livedTicks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    public void startPhase2Roar() {
        long initialDelayTicks = Math.max(1L, plugin.getConfig().getLong("dragon.phase2.roar.initial-delay-ticks", 60L));
        // Both the delay and interval have floors, 1 and 40 ticks, so a zero or negative config
        // value cannot make the roar fire every tick.
        long intervalTicks = Math.max(40L, plugin.getConfig().getLong("dragon.phase2.roar.interval-ticks", 240L));
        final double radius = plugin.getConfig().getDouble("dragon.phase2.roar.radius", 22.0);
        final double damage = plugin.getConfig().getDouble("dragon.phase2.roar.damage", 6.0);

        new BukkitRunnable() {
            @Override
            public void run() {
                if (!isPhase2Active()) {
                    cancel();
                    return;
                }
                Location roarLoc = dragon.getLocation();
                dragon.getWorld().playSound(roarLoc, Sound.ENTITY_ENDER_DRAGON_GROWL, 2.0f, 0.6f);
                ParticleHelper.spawn(dragon.getWorld(), Particle.LARGE_SMOKE, roarLoc, 60, 2.0, 1.0, 2.0, 0.04);

                for (Player player : availablePlayers()) {
                    // Distance is measured from the dragon's position when the roar starts;
                    // availablePlayers comes from the dragon's world, so the distance call never
                    // spans two worlds.
                    if (player.getLocation().distance(roarLoc) > radius) {
                        continue;
                    }
                    player.damage(damage, dragon);
                    // Amplifier 1 is Slowness II and amplifier 0 is Weakness I, each lasting 80
                    // ticks, or 4 seconds.
                    player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 80, 1, true, true, true));
                    player.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 80, 0, true, true, true));
                    Vector knockback = VectorHelper.direction(roarLoc, player.getLocation(), player.getLocation().getDirection());
                    // Y is overwritten after the direction is computed, so every hit player is
                    // lifted by the same amount whatever their height relative to the dragon.
                    knockback.setY(0.6);
                    player.setVelocity(knockback);
                }
            }
        }.runTaskTimer(plugin, initialDelayTicks, intervalTicks);
    }

    public void startPhase2AcidRain() {
        long initialDelayTicks = Math.max(1L, plugin.getConfig().getLong("dragon.phase2.acid-rain.initial-delay-ticks", 40L));
        long intervalTicks = Math.max(40L, plugin.getConfig().getLong("dragon.phase2.acid-rain.interval-ticks", 220L));
        final int targetsPerWave = Math.max(1, plugin.getConfig().getInt("dragon.phase2.acid-rain.targets-per-wave", 2));
        final int cloudsPerTarget = Math.max(1, plugin.getConfig().getInt("dragon.phase2.acid-rain.clouds-per-target", 3));
        final double spread = plugin.getConfig().getDouble("dragon.phase2.acid-rain.spread-radius", 3.0);

        new BukkitRunnable() {
            @Override
            public void run() {
                if (!isPhase2Active()) {
                    cancel();
                    return;
                }
                List<Player> candidates = new ArrayList<>(availablePlayers());
                if (candidates.isEmpty()) {
                    return;
                }
                Collections.shuffle(candidates);
                // With the defaults, 2 random players get 3 clouds each, 6 clouds per wave; fewer
                // players than targetsPerWave means every player is targeted.
                int chosen = Math.min(targetsPerWave, candidates.size());
                for (int i = 0; i < chosen; i++) {
                    Player target = candidates.get(i);
                    for (int c = 0; c < cloudsPerTarget; c++) {
                        // Clouds scatter on x and z only and stay at the player's feet height.
                        Location spot = target.getLocation().clone().add(
                                ThreadLocalRandom.current().nextDouble(-spread, spread),
                                0,
                                ThreadLocalRandom.current().nextDouble(-spread, spread)
                        );
                        spawnAcidCloud(spot);
                    }
                }
            }
        }.runTaskTimer(plugin, initialDelayTicks, intervalTicks);
    }

    private void spawnAcidCloud(Location location) {
        // The cloud is spawned in the target location's world, not necessarily the dragon's, and
        // configured right after spawning.
        AreaEffectCloud cloud = location.getWorld().spawn(location, AreaEffectCloud.class);
        cloud.setRadius((float) plugin.getConfig().getDouble("dragon.phase2.acid-rain.cloud-radius", 4.0));
        cloud.setDuration(plugin.getConfig().getInt("dragon.phase2.acid-rain.cloud-duration-ticks", 160));
        // A negative rate shrinks the cloud; with the defaults it goes from radius 4 to 4 - 160 ×
        // 0.02 = 0.8 by the time it expires.
        cloud.setRadiusPerTick((float) plugin.getConfig().getDouble("dragon.phase2.acid-rain.cloud-radius-per-tick", -0.02));
        applyAcidCloudParticle(cloud);
        // Instant damage ignores duration, so 1 tick is enough; the default amplifier 1 gives
        // Harming II, and true replaces any existing effect of the same type.
        cloud.addCustomEffect(new PotionEffect(
                PotionEffectType.INSTANT_DAMAGE,
                1,
                Math.max(0, plugin.getConfig().getInt("dragon.phase2.acid-rain.damage-amplifier", 1))
        ), true);
        // Setting the dragon as source credits the cloud's damage to the dragon.
        cloud.setSource(dragon);
    }

    private List<Player> availablePlayers() {
        // Stream.toList gives an unmodifiable list, so callers that shuffle or edit it must copy
        // it first.
        return dragon.getWorld().getPlayers().stream()
                .filter(this::isCombatPlayer)
                .toList();
    }

    private boolean isCombatPlayer(Player player) {
        return player.getGameMode() != GameMode.CREATIVE
                && player.getGameMode() != GameMode.SPECTATOR
                && !player.isDead();
    }

    private Player getNearestPlayer() {
        Player nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (Player player : availablePlayers()) {
            double distance = player.getLocation().distance(dragon.getLocation());
            // Strict comparison keeps the earliest player on equal distances; with no players the
            // initial MAX_VALUE is never beaten and null is returned.
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = player;
            }
        }
        return nearest;
    }

    private boolean isPhase2Active() {
        // When a supplier is given it alone decides the phase, and the metadata check is skipped
        // entirely.
        if (activeSupplier != null) {
            return activeSupplier.getAsBoolean();
        }
        // Phase 2 counts as active only while the dragon is alive and valid, carries "phase2"
        // metadata, and does not yet carry "phase3", so entering phase 3 stops every loop here.
        return !dragon.isDead() && dragon.isValid() && dragon.hasMetadata("phase2") && !dragon.hasMetadata("phase3");
    }

    private void applyAcidCloudParticle(AreaEffectCloud cloud) {
        ParticleHelper.applyCloudParticle(cloud, resolveAcidCloudParticle(
                plugin.getConfig().getString("dragon.phase2.acid-rain.cloud-particle", "DRAGON_BREATH")
        ));
    }

    private Particle resolveAcidCloudParticle(String name) {
        // A null or blank name falls back to dragon breath, the same as the config default.
        if (name == null || name.isBlank()) {
            return Particle.DRAGON_BREATH;
        }
        try {
            // Trimmed and uppercased, so " dragon_breath " resolves; an unknown name makes valueOf
            // throw, which is caught below.
            Particle particle = Particle.valueOf(name.trim().toUpperCase());
            // Particles that need extra data fall back to dragon breath
            if (particle.getDataType() != Void.class && particle != Particle.DRAGON_BREATH) {
                return Particle.DRAGON_BREATH;
            }
            return particle;
        } catch (IllegalArgumentException ignored) {
            return Particle.DRAGON_BREATH;
        }
    }
}
