/*
 * Runs two optional area attacks, starfall and rift bombardment, during an Ender Dragon fight,
 * with their settings read from the plugin config when a phase starts. Each attack starts a
 * repeating Bukkit task that picks random eligible players. For each pick it spawns a short task
 * that shows particles and sounds for a warning window, then deals damage and effects within a
 * radius. Every task checks isActiveForPhase on each run and cancels itself once that fails.
 * Nothing tracks started tasks, so calling startConfiguredAttacks twice for one phase runs two
 * sets of attacks.
 */
package me.yourname.dragonbuff.phase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BooleanSupplier;

import me.yourname.dragonbuff.DragonBuffPlugin;
import me.yourname.dragonbuff.compat.ParticleCompat;
import me.yourname.dragonbuff.utils.ParticleHelper;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

public class DragonExtraAttackManager {

    /**
     * Resolved once at class load by ParticleCompat from two candidate names, and shared by every
     * starfall warning ring.
     */
    private static final Particle SMALL_FLAME_PARTICLE = ParticleCompat.resolve("SMALL_FLAME", "FLAME");

    private final EnderDragon dragon;
    private final DragonBuffPlugin plugin;
    /**
     * May be null. When set, it replaces the phase-metadata check in isActiveForPhase, but only
     * after the dragon passes the dead/invalid check.
     */
    private final BooleanSupplier activeSupplier;

    public DragonExtraAttackManager(EnderDragon dragon, DragonBuffPlugin plugin) {
        // With no supplier, activity falls back to the "phase2"/"phase3" metadata keys on the
        // dragon.
        this(dragon, plugin, null);
    }

    public DragonExtraAttackManager(EnderDragon dragon,
                                    DragonBuffPlugin plugin,
                                    BooleanSupplier activeSupplier) {
        this.dragon = dragon;
        this.plugin = plugin;
        this.activeSupplier = activeSupplier;
    }

        /** Starts all configured extra attacks for the given phase number. */
        public void startConfiguredAttacks(int phaseNumber) {
            // Numbers below 1 clamp to 1, so 0 becomes "phase1" and 3 becomes "phase3".
            startConfiguredAttacks("phase" + Math.max(1, phaseNumber));
        }

        /**
         * Each attack decides on its own whether to run. An id that does not start with "phase" is
         * handled as a custom phase.
         */
        public void startConfiguredAttacks(String phaseId) {
        startStarfall(phaseId);
        startRiftBombardment(phaseId);
    }

    private void startStarfall(String phaseId) {
        String root = "dragon.extra-attacks.starfall.";
        boolean customEnabled = isCustomAttackEnabled(phaseId, "starfall");
        // The attack runs if either the global enabled flag or this custom phase's attack flag is
        // true.
        if (!plugin.getConfig().getBoolean(root + "enabled", false) && !customEnabled) {
            return;
        }

        String configuredPhase = normalizeConfiguredPhase(root + "phase", "phase3");
        // Custom phases skip the phase match. Built-in ids must equal the configured phase,
        // ignoring case, with "phase3" as the default.
        if (!customEnabled && !matchesPhase(phaseId, configuredPhase)) {
            return;
        }

        // In phase two the defaults give longer waits, 90/220 ticks instead of 60/180. Config
        // values override either set.
        boolean phaseTwoOnly = "phase2".equals(phaseId);
        long initialDelay = Math.max(1L, plugin.getConfig().getLong(root + "initial-delay-ticks", phaseTwoOnly ? 90L : 60L));
        long interval = Math.max(20L, plugin.getConfig().getLong(root + "interval-ticks", phaseTwoOnly ? 220L : 180L));
        int targetsPerWave = Math.max(1, plugin.getConfig().getInt(root + "targets-per-wave", 2));
        double scatterRadius = Math.max(0.0, plugin.getConfig().getDouble(root + "spread-radius", 2.5));
        int warningTicks = Math.max(10, plugin.getConfig().getInt(root + "warning-ticks", 28));
        double damageRadius = Math.max(1.0, plugin.getConfig().getDouble(root + "damage-radius", 4.5));
        double damage = plugin.getConfig().getDouble(root + "damage", 12.0);
        int fireTicks = Math.max(0, plugin.getConfig().getInt(root + "fire-ticks", 60));
        float explosionPower = (float) plugin.getConfig().getDouble(root + "explosion-power", 3.4);
        boolean breakBlocks = plugin.getConfig().getBoolean(root + "break-blocks", false);
        int slownessTicks = Math.max(0, plugin.getConfig().getInt(root + "slowness-duration-ticks", 60));

        new BukkitRunnable() {
            @Override
            public void run() {
                // Checked before each wave. Once it is false, the repeating timer stops for good
                // rather than pausing.
                if (!isActiveForPhase(phaseId)) {
                    cancel();
                    return;
                }

                List<Player> players = availablePlayers();
                if (players.isEmpty()) {
                    // A wave with no eligible players is skipped, but the timer keeps running for
                    // later waves.
                    return;
                }

                Collections.shuffle(players);
                // Shuffling and then taking the first entries gives distinct targets. For example,
                // 2 per wave with 5 players hits 2 random players, and with 1 player hits only
                // that one.
                int amount = Math.min(targetsPerWave, players.size());
                for (int i = 0; i < amount; i++) {
                    Player target = players.get(i);
                    // nextDouble rejects an empty range, so a zero radius means no scatter
                    Location strike = target.getLocation().clone()
                            .add(scatterRadius > 0 ? ThreadLocalRandom.current().nextDouble(-scatterRadius, scatterRadius) : 0,
                                    0,
                                    scatterRadius > 0 ? ThreadLocalRandom.current().nextDouble(-scatterRadius, scatterRadius) : 0);
                    // Each target gets its own strike task, so several strikes can count down at
                    // the same time.
                    scheduleStarfallStrike(phaseId,
                            strike,
                            warningTicks,
                            damageRadius,
                            damage,
                            fireTicks,
                            explosionPower,
                            breakBlocks,
                            slownessTicks);
                }
            }
        }.runTaskTimer(plugin, initialDelay, interval);
    }

    /**
     * Runs every 2 ticks, and lived advances by 2, so it counts game ticks. With warningTicks 28,
     * runs at lived 0, 2, …, 26 (14 runs) only show the warning, and the 15th run detonates.
     */
    private void scheduleStarfallStrike(String phaseId,
                                        Location strike,
                                        int warningTicks,
                                        double damageRadius,
                                        double damage,
                                        int fireTicks,
                                        float explosionPower,
                                        boolean breakBlocks,
                                        int slownessTicks) {
        World world = strike.getWorld();
        if (world == null) {
            return;
        }

        new BukkitRunnable() {
            int lived = 0;

            @Override
            public void run() {
                // Cancelling during the warning means the strike never explodes.
                if (!isActiveForPhase(phaseId)) {
                    cancel();
                    return;
                }

                Location lock = strike.clone().add(0, 0.15, 0);
                // The ring bobs up and down with a sine of lived, and adding lived * 0.12 to each
                // angle makes it rotate.
                double ringHeight = 0.4 + Math.sin(lived * 0.25) * 0.25;
                for (int i = 0; i < 8; i++) {
                    double angle = (Math.PI * 2 * i / 8) + (lived * 0.12);
                    Location point = lock.clone().add(Math.cos(angle) * 2.3,
                            ringHeight,
                            Math.sin(angle) * 2.3);
                    ParticleHelper.spawn(world, Particle.END_ROD, point, 1, 0.02, 0.02, 0.02, 0);
                    ParticleHelper.spawn(world, SMALL_FLAME_PARTICLE, point, 1, 0.02, 0.02, 0.02, 0);
                }

                if (lived < warningTicks) {
                    // Because lived steps by 2, this is true every fourth run, that is, every 8
                    // ticks.
                    if (lived % 8 == 0) {
                        world.playSound(lock, Sound.BLOCK_BEACON_POWER_SELECT, 0.7f, 1.35f);
                    }
                    lived += 2;
                    return;
                }

                // Draws a column from y=14 down to 0 in steps of 2, which is 8 points above the
                // strike.
                for (int y = 14; y >= 0; y -= 2) {
                    Location beam = strike.clone().add(0, y, 0);
                    ParticleHelper.spawn(world, Particle.END_ROD, beam, 8, 0.18, 0.18, 0.18, 0.01);
                    ParticleHelper.spawn(world, Particle.SOUL_FIRE_FLAME, beam, 5, 0.12, 0.12, 0.12, 0.01);
                }

                // The explosion is credited to the dragon and sets fire; breakBlocks decides
                // whether terrain is destroyed.
                world.createExplosion(strike, explosionPower, true, breakBlocks, dragon);
                world.playSound(strike, Sound.ENTITY_LIGHTNING_BOLT_IMPACT, 1.4f, 0.8f);

                // The direct damage below is added on top of whatever the explosion itself does.
                for (Player player : world.getPlayers()) {
                    if (!isCombatPlayer(player)) {
                        continue;
                    }
                    // Compares squared distances; the default radius 4.5 gives a limit of 20.25.
                    if (player.getLocation().distanceSquared(strike) > damageRadius * damageRadius) {
                        continue;
                    }
                    player.damage(damage, dragon);
                    if (fireTicks > 0) {
                        // Keeps a longer burn already on the player instead of shortening it.
                        player.setFireTicks(Math.max(player.getFireTicks(), fireTicks));
                    }
                    if (slownessTicks > 0) {
                        // Amplifier 1 is Slowness II, with the ambient, particle and icon flags
                        // all set.
                        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS,
                                slownessTicks,
                                1,
                                true,
                                true,
                                true));
                    }
                }
                // One-shot: the task ends right after detonating.
                cancel();
            }
        }.runTaskTimer(plugin, 0, 2);
    }

    private void startRiftBombardment(String phaseId) {
        String root = "dragon.extra-attacks.rift-bombardment.";
        boolean customEnabled = isCustomAttackEnabled(phaseId, "rift-bombardment");
        if (!plugin.getConfig().getBoolean(root + "enabled", false) && !customEnabled) {
            return;
        }
        // The same gating as starfall: custom phases skip the phase match, and built-in ids must
        // equal the configured phase.
        if (!customEnabled && !matchesPhase(phaseId, normalizeConfiguredPhase(root + "phase", "phase3"))) {
            return;
        }

        long initialDelay = Math.max(1L, plugin.getConfig().getLong(root + "initial-delay-ticks", 80L));
        long interval = Math.max(20L, plugin.getConfig().getLong(root + "interval-ticks", 210L));
        // At least 2 projectiles, so the impact ring always has several points.
        int projectileCount = Math.max(2, plugin.getConfig().getInt(root + "projectiles", 5));
        // Unlike starfall, damage here is floored at 1.
        double damage = Math.max(1, plugin.getConfig().getDouble(root + "damage", 10.0));
        double hitRadius = Math.max(1, plugin.getConfig().getDouble(root + "hit-radius", 3.0));
        int levitationTicks = Math.max(0, plugin.getConfig().getInt(root + "levitation-ticks", 30));
        int warningTicks = Math.max(10, plugin.getConfig().getInt(root + "warning-ticks", 26));

        new BukkitRunnable() {
            @Override
            public void run() {
                if (!isActiveForPhase(phaseId)) {
                    cancel();
                    return;
                }

                List<Player> targets = availablePlayers();
                if (targets.isEmpty()) {
                    return;
                }

                Collections.shuffle(targets);
                // Only one random player is targeted per wave.
                Player targetPlayer = targets.get(0);
                // The location is cloned once, so the ring lands where the target stood when
                // picked, even if they move.
                Location target = targetPlayer.getLocation().clone();

                new BukkitRunnable() {
                    int lived = 0;

                    @Override
                    public void run() {
                        if (!isActiveForPhase(phaseId)) {
                            cancel();
                            return;
                        }

                        Location rally = target.clone().add(0, 0.35, 0);
                        // Effects use the dragon's world, which is also where targets come from.
                        ParticleHelper.spawn(dragon.getWorld(), Particle.PORTAL, rally, 22, 1.4, 0.5, 1.4, 0.02);
                        ParticleHelper.spawn(dragon.getWorld(), Particle.DRAGON_BREATH, rally, 12, 1, 0.25, 1, 0.01, 1f);

                        // Same tick counting as starfall; the sound plays every third run, that
                        // is, every 6 ticks.
                        if (lived < warningTicks) {
                            if (lived % 6 == 0) {
                                dragon.getWorld().playSound(rally, Sound.BLOCK_PORTAL_AMBIENT, 0.7f, 1.4f);
                            }
                            lived += 2;
                            return;
                        }

                        for (int i = 0; i < projectileCount; i++) {
                            // Impacts sit evenly on a circle of radius 2.2; with 5 projectiles
                            // they are 72 degrees apart.
                            double angle = Math.PI * 2 / projectileCount * i;
                            Location impact = target.clone().add(Math.cos(angle) * 2.2, 0, Math.sin(angle) * 2.2);
                            // A visual lightning strike only. Damage comes from the loop below.
                            dragon.getWorld().strikeLightningEffect(impact);
                            ParticleHelper.spawn(dragon.getWorld(), Particle.END_ROD, impact.clone().add(0, 1.6, 0), 18, 0.2, 0.8, 0.2, 0.02);

                            // Damage is applied once for each impact in range. With the default
                            // 3.0 hit radius, a player at the ring's centre is 2.2 from every
                            // impact, so all 5 hit them.
                            for (Player player : dragon.getWorld().getPlayers()) {
                                if (!isCombatPlayer(player)) {
                                    continue;
                                }
                                if (player.getLocation().distanceSquared(impact) > hitRadius * hitRadius) {
                                    continue;
                                }
                                player.damage(damage, dragon);
                                if (levitationTicks > 0) {
                                    // Amplifier 0 is Levitation I.
                                    player.addPotionEffect(new PotionEffect(PotionEffectType.LEVITATION,
                                            levitationTicks,
                                            0,
                                            true,
                                            true,
                                            true));
                                }
                            }
                        }

                        dragon.getWorld().playSound(target, Sound.ENTITY_ENDERMAN_SCREAM, 1.2f, 0.7f);
                        cancel();
                    }
                }.runTaskTimer(plugin, 0, 2);
            }
        }.runTaskTimer(plugin, initialDelay, interval);
    }

    /**
     * Builds a new mutable list so callers can shuffle it without touching the world's player
     * list.
     */
    private List<Player> availablePlayers() {
        List<Player> players = new ArrayList<>();
        for (Player player : dragon.getWorld().getPlayers()) {
            if (isCombatPlayer(player)) {
                players.add(player);
            }
        }
        return players;
    }

    /**
     * Survival and adventure players count; creative, spectator and dead players do not.
     */
    private boolean isCombatPlayer(Player player) {
        return player.getGameMode() != GameMode.CREATIVE
                && player.getGameMode() != GameMode.SPECTATOR
                && !player.isDead();
    }

    /**
     * A dead or invalid dragon stops every attack, even when a supplier would report active.
     */
    private boolean isActiveForPhase(String phaseId) {
        if (dragon.isDead() || !dragon.isValid()) {
            return false;
        }

        if (activeSupplier != null) {
            return activeSupplier.getAsBoolean();
        }

        // "phase3" only needs the phase3 key. Any other id, including custom ones without a
        // supplier, needs phase2 present and phase3 absent.
        if ("phase3".equalsIgnoreCase(phaseId)) {
            return dragon.hasMetadata("phase3");
        }

        return dragon.hasMetadata("phase2") && !dragon.hasMetadata("phase3");
    }

    private boolean matchesPhase(String phaseId, String expectedPhase) {
        // Returns false rather than throwing when either id is null.
        return phaseId != null && expectedPhase != null && phaseId.equalsIgnoreCase(expectedPhase);
    }

    /**
     * For example, " 3 " becomes "phase3" and "PHASE3" becomes "phase3". "Phase_3" becomes
     * "phase-3", which does not match "phase3".
     */
    private String normalizeConfiguredPhase(String path, String fallback) {
        String raw = plugin.getConfig().getString(path, fallback);
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        String normalized = raw.trim().toLowerCase(Locale.ROOT).replace('_', '-');
        if (normalized.matches("\\d+")) {
            return "phase" + normalized;
        }
        return normalized;
    }

    /**
     * Ids starting with "phase" never read custom flags. For a custom id such as "frenzy", the
     * path is dragon.custom-phases.phases.frenzy.attacks.starfall.
     */
    private boolean isCustomAttackEnabled(String phaseId, String attackId) {
        return phaseId != null
                && !phaseId.startsWith("phase")
                && plugin.getConfig().getBoolean("dragon.custom-phases.phases." + phaseId + ".attacks." + attackId, false);
    }
}
