/*
 * Picks and runs one attack for a phase-based Wither boss each time executeAttack is called with
 * the boss's current phase. chooseAttack builds a weight table from per-phase config values with
 * built-in defaults, rolls on it, and executeAttack dispatches the winning name. Some attacks hit
 * at once; others start BukkitRunnable timers that keep running over later ticks and cancel
 * themselves once finished or once the wither is dead or invalid. Each attack reads its settings
 * from the plugin config when it is called. One static Random is shared by all of them, and
 * players are always gathered through getPlayersNearLocation, which skips creative, spectator and
 * dead players.
 */
package me.yourname.dragonbuff.bosses;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import me.yourname.dragonbuff.DragonBuffPlugin;
import me.yourname.dragonbuff.utils.ParticleHelper;
import me.yourname.dragonbuff.utils.VectorHelper;

import org.bukkit.GameMode;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Wither;
import org.bukkit.entity.WitherSkull;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Attacks for the custom phase-based Wither.
 */
public final class WitherAttackManager {
    /**
     * Shared by the attack roll, position jitter, target picks and charged-skull chances.
     */
    private static final Random RANDOM = new Random();

    /**
     * Static-only holder; no instances.
     */
    private WitherAttackManager() {
    }

    /**
     * Makes one weighted random pick for the given phase and runs it. This method adds no
     * cooldown, so callers decide how often attacks happen.
     */
    public static void executeAttack(Wither wither, int phase) {
        String attack = chooseAttack(phase);
        switch (attack) {
            case "dark-pulse" -> darkPulse(wither);
            case "summon-minions" -> summonMinions(wither);
            case "skull-barrage" -> skullBarrage(wither);
            case "meteor-strike" -> meteorStrike(wither);
            case "shadow-pull" -> shadowPull(wither);
            case "void-burst" -> voidBurst(wither);
            case "wither-nova" -> witherNova(wither);
            case "soul-drain" -> soulDrain(wither);
            case "decay-rain" -> decayRain(wither);
            case "spiral-skulls" -> spiralSkulls(wither);
            case "graviton-cage" -> gravitonCage(wither);
            default -> skullBarrage(wither);
        }
    }

    /**
     * Weighted roulette pick. With default weights, phase 1 gives dark-pulse 4, summon-minions 3,
     * skull-barrage 4 and meteor-strike 2, a total of 13. A roll of 0–3 picks dark-pulse, 4–6
     * summon-minions, 7–10 skull-barrage and 11–12 meteor-strike. Phase 2 totals 18 and phase 3
     * totals 25. spiral-skulls and graviton-cage default to 0 in every phase, so they appear only
     * when config gives them a weight.
     */
    private static String chooseAttack(int phase) {
        // Insertion order fixes which roll range maps to which attack, so the cumulative
        // subtraction below sees the entries in the order they were added.
        Map<String, Integer> weights = new LinkedHashMap<>();
        addAttackWeight(weights, "dark-pulse", phase, phase == 1 ? 4 : 2);
        addAttackWeight(weights, "summon-minions", phase, phase == 1 ? 3 : 1);
        addAttackWeight(weights, "skull-barrage", phase, 4);
        addAttackWeight(weights, "meteor-strike", phase, phase == 1 ? 2 : 3);
        addAttackWeight(weights, "shadow-pull", phase, phase >= 2 ? 3 : 0);
        addAttackWeight(weights, "void-burst", phase, phase == 3 ? 4 : 0);
        addAttackWeight(weights, "wither-nova", phase, phase == 3 ? 3 : 0);
        addAttackWeight(weights, "soul-drain", phase, phase >= 2 ? 3 : 0);
        addAttackWeight(weights, "decay-rain", phase, phase >= 2 ? 2 : 0);
        addAttackWeight(weights, "spiral-skulls", phase, 0);
        addAttackWeight(weights, "graviton-cage", phase, 0);

        int totalWeight = weights.values().stream().mapToInt(Integer::intValue).sum();
        // If every attack is disabled or weighted 0, skull-barrage runs anyway. This guard also
        // keeps nextInt from getting a non-positive bound, which it rejects.
        if (totalWeight <= 0) {
            return "skull-barrage";
        }

        // roll lies in [0, totalWeight). Subtracting each weight in turn lands on an entry with
        // probability weight/total.
        int roll = RANDOM.nextInt(totalWeight);
        for (Map.Entry<String, Integer> entry : weights.entrySet()) {
            roll -= entry.getValue();
            if (roll < 0) {
                return entry.getKey();
            }
        }
        return "skull-barrage";
    }

    /**
     * Reads keys such as "wither.attacks.dark-pulse.enabled" and
     * "wither.attacks.dark-pulse.phase-2-weight". A missing enabled flag counts as enabled.
     * Negative weights clamp to 0, and zero-weight attacks are left out of the map so they can
     * never be rolled. Config is read on every call, so a reloaded config applies from the next
     * roll.
     */
    private static void addAttackWeight(Map<String, Integer> weights, String attack, int phase, int defaultWeight) {
        FileConfiguration config = DragonBuffPlugin.getInstance().getConfig();
        String base = "wither.attacks." + attack + ".";
        if (!config.getBoolean(base + "enabled", true)) {
            return;
        }

        int weight = Math.max(0, config.getInt(base + "phase-" + phase + "-weight", defaultWeight));
        if (weight > 0) {
            weights.put(attack, weight);
        }
    }

    /**
     * Instant hit on every eligible player within radius of the wither. The damage is credited to
     * the wither, and the attack adds Wither at amplifier 1 (level II) and Blindness at amplifier
     * 0.
     */
    private static void darkPulse(Wither wither) {
        FileConfiguration config = DragonBuffPlugin.getInstance().getConfig();
        double radius = config.getDouble("wither.attacks.dark-pulse.radius", 15.0D);
        double damage = config.getDouble("wither.attacks.dark-pulse.damage", 8.0D);
        int witherTicks = config.getInt("wither.attacks.dark-pulse.wither-duration-ticks", 140);
        int blindTicks = config.getInt("wither.attacks.dark-pulse.blindness-duration-ticks", 60);

        for (Player player : getNearbyPlayers(wither, radius)) {
            player.damage(damage, wither);
            player.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, witherTicks, 1, true, true, true));
            player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, blindTicks, 0, true, true, true));
            ParticleHelper.spawn(player.getWorld(), Particle.LARGE_SMOKE, player.getLocation().add(0, 1, 0), 24, 0.4D, 0.5D, 0.4D, 0.02D);
        }

        ParticleHelper.spawn(wither.getWorld(), Particle.SMOKE, wither.getLocation().add(0, 1.2D, 0), 48, 1.4D, 0.8D, 1.4D, 0.03D);
        wither.getWorld().playSound(wither.getLocation(), Sound.ENTITY_WITHER_HURT, 1.4F, 0.65F);
    }

    /**
     * Count is at least 1 and radius at least 2. Each minion spawns at a random x/z offset inside
     * a square of side 2×radius around the wither, at the wither's own Y level, with no search for
     * ground.
     */
    private static void summonMinions(Wither wither) {
        FileConfiguration config = DragonBuffPlugin.getInstance().getConfig();
        int count = Math.max(1, config.getInt("wither.attacks.summon-minions.count", 3));
        double radius = Math.max(2.0D, config.getDouble("wither.attacks.summon-minions.spawn-radius", 5.0D));

        for (int i = 0; i < count; i++) {
            double x = randomOffset(radius);
            double z = randomOffset(radius);
            org.bukkit.Location location = wither.getLocation().clone().add(x, 0, z);
            location.getWorld().spawnEntity(location, EntityType.WITHER_SKELETON);
            ParticleHelper.spawn(location.getWorld(), Particle.SMOKE, location.clone().add(0, 1, 0), 18, 0.3D, 0.5D, 0.3D, 0.02D);
        }
    }

    /**
     * Does nothing if no eligible player is within target-radius. Each shot picks its target
     * independently at random, so one player can take several or all shots.
     */
    private static void skullBarrage(Wither wither) {
        FileConfiguration config = DragonBuffPlugin.getInstance().getConfig();
        double radius = config.getDouble("wither.attacks.skull-barrage.target-radius", 35.0D);
        List<Player> players = getNearbyPlayers(wither, radius);
        if (players.isEmpty()) {
            return;
        }

        int shots = Math.max(1, config.getInt("wither.attacks.skull-barrage.shots", 5));
        double speed = config.getDouble("wither.attacks.skull-barrage.speed", 1.25D);
        double spread = config.getDouble("wither.attacks.skull-barrage.spread", 0.08D);
        double chargedChance = config.getDouble("wither.attacks.skull-barrage.charged-chance", 0.25D);

        for (int i = 0; i < shots; i++) {
            Player target = players.get(RANDOM.nextInt(players.size()));
            // Aims from the wither's eye to the target's eye, with the wither's facing also passed
            // to the helper. The result is scaled by speed, then each axis is jittered by up to
            // ±spread.
            Vector direction = VectorHelper.direction(wither.getEyeLocation(), target.getEyeLocation(), wither.getLocation().getDirection())
                    .multiply(speed)
                    .add(new Vector(randomOffset(spread), randomOffset(spread), randomOffset(spread)));

            WitherSkull skull = wither.launchProjectile(WitherSkull.class);
            skull.setVelocity(direction);
            // chargedChance is not clamped here. A value of 1 or more charges every skull, and 0
            // or less charges none.
            if (RANDOM.nextDouble() < chargedChance) {
                skull.setCharged(true);
            }
        }
    }

    /**
     * Needs a target; without one nothing happens. Strike spots are fixed from the target's
     * position when the attack is cast and do not follow the player afterwards.
     */
    private static void meteorStrike(Wither wither) {
        Player target = getTargetPlayer(wither);
        if (target == null) {
            return;
        }

        FileConfiguration config = DragonBuffPlugin.getInstance().getConfig();
        int strikes = Math.max(1, config.getInt("wither.attacks.meteor-strike.strikes", 3));
        int warningTicks = Math.max(10, config.getInt("wither.attacks.meteor-strike.warning-ticks", 30));
        float explosionPower = (float) config.getDouble("wither.attacks.meteor-strike.explosion-power", 3.0D);
        boolean breakBlocks = config.getBoolean("wither.attacks.meteor-strike.break-blocks", false);
        double damageRadius = config.getDouble("wither.attacks.meteor-strike.damage-radius", 3.5D);
        double damage = config.getDouble("wither.attacks.meteor-strike.damage", 10.0D);
        double spread = config.getDouble("wither.attacks.meteor-strike.random-spread", 3.0D);

        for (int i = 0; i < strikes; i++) {
            org.bukkit.Location strikeLocation = target.getLocation().clone().add(randomOffset(spread), 0, randomOffset(spread));
            // Each strike's warning grows by 8 ticks. Because scheduleWarningExplosion counts in
            // 5-tick steps, the defaults of 30, 38 and 46 go off 25, 35 and 45 ticks after the
            // cast.
            scheduleWarningExplosion(
                    strikeLocation,
                    warningTicks + (i * 8),
                    Particle.FLAME,
                    explosionPower,
                    breakBlocks,
                    damage,
                    damageRadius,
                    wither,
                    false
            );
        }
    }

    /**
     * Pulls every eligible player in radius toward the wither's position, then damages them and
     * applies Wither II.
     */
    private static void shadowPull(Wither wither) {
        FileConfiguration config = DragonBuffPlugin.getInstance().getConfig();
        org.bukkit.Location center = wither.getLocation();
        double radius = config.getDouble("wither.attacks.shadow-pull.radius", 18.0D);
        double damage = config.getDouble("wither.attacks.shadow-pull.damage", 6.0D);
        double strength = config.getDouble("wither.attacks.shadow-pull.strength", 0.85D);
        int witherTicks = config.getInt("wither.attacks.shadow-pull.wither-duration-ticks", 120);

        ParticleHelper.spawn(wither.getWorld(), Particle.LARGE_SMOKE, center, 70, 2.0D, 1.0D, 2.0D, 0.03D);
        wither.getWorld().playSound(center, Sound.ENTITY_WITHER_SHOOT, 1.4F, 0.45F);

        for (Player player : getNearbyPlayers(wither, radius)) {
            // The horizontal pull comes from the helper scaled by strength. The fixed Y of 0.35
            // then replaces its vertical part, so players are always lifted slightly, whatever
            // their height relative to the wither.
            Vector pull = VectorHelper.direction(player.getLocation(), center, player.getLocation().getDirection()).multiply(strength);
            pull.setY(0.35D);
            // setVelocity replaces the player's current motion rather than adding to it.
            player.setVelocity(pull);
            player.damage(damage, wither);
            player.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, witherTicks, 1, true, true, true));
        }
    }

    /**
     * Opposite of shadowPull. The direction runs from the wither to each player, and the vertical
     * part is overwritten by vertical-knockback.
     */
    private static void voidBurst(Wither wither) {
        FileConfiguration config = DragonBuffPlugin.getInstance().getConfig();
        org.bukkit.Location center = wither.getLocation();
        double radius = config.getDouble("wither.attacks.void-burst.radius", 18.0D);
        double damage = config.getDouble("wither.attacks.void-burst.damage", 10.0D);
        double horizontalPush = config.getDouble("wither.attacks.void-burst.horizontal-knockback", 1.2D);
        double verticalPush = config.getDouble("wither.attacks.void-burst.vertical-knockback", 0.8D);

        ParticleHelper.spawn(wither.getWorld(), Particle.DRAGON_BREATH, center, 120, 2.0D, 1.0D, 2.0D, 0.05D, 1.0F);
        wither.getWorld().playSound(center, Sound.ENTITY_ENDER_DRAGON_GROWL, 1.0F, 1.6F);

        for (Player player : getNearbyPlayers(wither, radius)) {
            player.damage(damage, wither);
            Vector push = VectorHelper.direction(center, player.getLocation(), player.getLocation().getDirection()).multiply(horizontalPush);
            push.setY(verticalPush);
            player.setVelocity(push);
        }
    }

    /**
     * Sets off an explosion at the wither's own position that starts no fire and breaks blocks
     * only if configured, with the wither as its source.
     */
    private static void witherNova(Wither wither) {
        FileConfiguration config = DragonBuffPlugin.getInstance().getConfig();
        org.bukkit.Location center = wither.getLocation();
        double radius = config.getDouble("wither.attacks.wither-nova.radius", 14.0D);
        double damage = config.getDouble("wither.attacks.wither-nova.damage", 9.0D);
        float power = (float) config.getDouble("wither.attacks.wither-nova.explosion-power", 2.8D);
        boolean breakBlocks = config.getBoolean("wither.attacks.wither-nova.break-blocks", false);

        ParticleHelper.spawn(wither.getWorld(), Particle.SOUL_FIRE_FLAME, center, 120, 2.0D, 1.0D, 2.0D, 0.04D);
        wither.getWorld().createExplosion(center, power, false, breakBlocks, wither);
        wither.getWorld().playSound(center, Sound.ENTITY_GENERIC_EXPLODE, 1.0F, 0.7F);

        // This flat damage is separate from, and comes on top of, whatever the explosion itself
        // deals.
        for (Player player : getNearbyPlayers(wither, radius)) {
            player.damage(damage, wither);
        }
    }

    /**
     * Timer that starts on the current tick and repeats every interval ticks, at least 4. It stops
     * when the wither is gone, when no eligible player is in radius, or after the set number of
     * pulses. With defaults it pulses at ticks 0, 12, 24 and 36 and can heal up to 40 health in
     * total.
     */
    private static void soulDrain(Wither wither) {
        FileConfiguration config = DragonBuffPlugin.getInstance().getConfig();
        double radius = config.getDouble("wither.attacks.soul-drain.radius", 20.0D);
        int pulses = Math.max(1, config.getInt("wither.attacks.soul-drain.pulses", 4));
        int interval = Math.max(4, config.getInt("wither.attacks.soul-drain.interval-ticks", 12));
        double damagePerPulse = config.getDouble("wither.attacks.soul-drain.damage-per-pulse", 4.0D);
        double healPerPulse = config.getDouble("wither.attacks.soul-drain.heal-per-pulse", 10.0D);
        int maxTargets = Math.max(1, config.getInt("wither.attacks.soul-drain.max-targets", 3));

        new BukkitRunnable() {
            // Per-cast counter held by this runnable instance, so overlapping casts count
            // separately.
            int pulsesDone = 0;

            @Override
            public void run() {
                if (wither.isDead() || !wither.isValid()) {
                    cancel();
                    return;
                }

                // The player list is rebuilt each pulse, so players who leave the radius stop
                // being drained.
                List<Player> players = getNearbyPlayers(wither, radius);
                if (players.isEmpty()) {
                    cancel();
                    return;
                }

                int strikes = 0;
                for (Player player : players) {
                    player.damage(damagePerPulse, wither);
                    // Slowness lasts interval + 8 ticks (20 with defaults), long enough to overlap
                    // into the next pulse.
                    player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, interval + 8, 0, true, true, true));
                    drawSoulLine(wither.getEyeLocation(), player.getLocation().add(0, 1, 0));
                    strikes++;
                    // Only the first maxTargets players, in the order the world lists them, are
                    // drained in each pulse.
                    if (strikes >= maxTargets) {
                        break;
                    }
                }

                // Heals once per pulse however many players were hit. At least one was hit, since
                // an empty list cancels the timer above.
                healWither(wither, healPerPulse);

                pulsesDone++;
                if (pulsesDone >= pulses) {
                    cancel();
                }
            }
        }.runTaskTimer(DragonBuffPlugin.getInstance(), 0L, interval);
    }

    /**
     * Centers on the chosen target, or on the wither itself if there is none, and scatters zones
     * up to ±spread on x and z.
     */
    private static void decayRain(Wither wither) {
        FileConfiguration config = DragonBuffPlugin.getInstance().getConfig();
        Player target = getTargetPlayer(wither);
        org.bukkit.Location center = target != null ? target.getLocation() : wither.getLocation();
        int zones = Math.max(1, config.getInt("wither.attacks.decay-rain.zones", 5));
        int warningTicks = Math.max(10, config.getInt("wither.attacks.decay-rain.warning-ticks", 28));
        double spread = config.getDouble("wither.attacks.decay-rain.random-spread", 7.0D);
        float explosionPower = (float) config.getDouble("wither.attacks.decay-rain.explosion-power", 2.5D);
        boolean breakBlocks = config.getBoolean("wither.attacks.decay-rain.break-blocks", false);
        double damage = config.getDouble("wither.attacks.decay-rain.damage", 7.0D);
        double damageRadius = config.getDouble("wither.attacks.decay-rain.damage-radius", 3.0D);

        for (int i = 0; i < zones; i++) {
            org.bukkit.Location location = center.clone().add(randomOffset(spread), 0, randomOffset(spread));
            // Warnings grow by 4 ticks per zone. With the 5-tick counter, the defaults of 28, 32,
            // 36, 40 and 44 detonate at ticks 25, 30, 35, 35 and 40, so two zones go off together.
            // Each zone leaves a Wither cloud.
            scheduleWarningExplosion(
                    location,
                    warningTicks + (i * 4),
                    Particle.SOUL_FIRE_FLAME,
                    explosionPower,
                    breakBlocks,
                    damage,
                    damageRadius,
                    wither,
                    true
            );
        }
    }

    /**
     * Fires rings of skulls outward in a rotating spiral, one volley every interval ticks (at
     * least 2), starting right away.
     */
    private static void spiralSkulls(Wither wither) {
        FileConfiguration config = DragonBuffPlugin.getInstance().getConfig();
        int volleys = Math.max(1, config.getInt("wither.attacks.spiral-skulls.volleys", 3));
        int skullsPerVolley = Math.max(3, config.getInt("wither.attacks.spiral-skulls.skulls-per-volley", 8));
        int interval = Math.max(2, config.getInt("wither.attacks.spiral-skulls.interval-ticks", 6));
        double speed = Math.max(0.2D, config.getDouble("wither.attacks.spiral-skulls.speed", 1.15D));
        double yOffset = config.getDouble("wither.attacks.spiral-skulls.vertical-bias", 0.08D);
        // Clamped to [0, 1] before the per-skull check.
        double chargedChance = Math.max(0.0D, Math.min(1.0D, config.getDouble("wither.attacks.spiral-skulls.charged-chance", 0.2D)));

        new BukkitRunnable() {
            int volley = 0;
            // Picked once per cast, so every volley rotates from the same random starting angle.
            final double baseAngle = RANDOM.nextDouble() * Math.PI * 2.0D;

            @Override
            public void run() {
                if (wither.isDead() || !wither.isValid()) {
                    cancel();
                    return;
                }

                org.bukkit.Location eye = wither.getEyeLocation();
                for (int i = 0; i < skullsPerVolley; i++) {
                    // Skulls in a volley are spaced evenly: eight skulls sit 2π/8 apart, which is
                    // 45°. Each later volley turns the ring by a further 0.42 rad, about 24°,
                    // which gives the spiral.
                    double theta = baseAngle + ((Math.PI * 2.0D) * i / skullsPerVolley) + (volley * 0.42D);
                    Vector direction = new Vector(Math.cos(theta), yOffset, Math.sin(theta));
                    // vertical-bias is applied before normalizing, so it tilts the aim rather than
                    // adding a fixed upward speed. The wither's facing is passed as the helper's
                    // second argument.
                    direction = VectorHelper.safeNormalize(direction, wither.getLocation().getDirection()).multiply(speed);
                    WitherSkull skull = wither.launchProjectile(WitherSkull.class);
                    skull.setVelocity(direction);
                    if (RANDOM.nextDouble() < chargedChance) {
                        skull.setCharged(true);
                    }
                }

                ParticleHelper.spawn(wither.getWorld(), Particle.SOUL_FIRE_FLAME, eye, 28, 0.45D, 0.35D, 0.45D, 0.02D);
                wither.getWorld().playSound(eye, Sound.ENTITY_WITHER_SHOOT, 1.0F, 1.3F);

                volley++;
                if (volley >= volleys) {
                    cancel();
                }
            }
        }.runTaskTimer(DragonBuffPlugin.getInstance(), 0L, interval);
    }

    /**
     * Marks the target's position at cast time. A ring of particles is drawn there every 2 ticks
     * until the warning ends, and then players near that spot are pulled in, damaged and given
     * Levitation and Wither.
     */
    private static void gravitonCage(Wither wither) {
        Player target = getTargetPlayer(wither);
        if (target == null) {
            return;
        }

        FileConfiguration config = DragonBuffPlugin.getInstance().getConfig();
        org.bukkit.Location center = target.getLocation().clone();
        int warningTicks = Math.max(10, config.getInt("wither.attacks.graviton-cage.warning-ticks", 26));
        double radius = Math.max(2.0D, config.getDouble("wither.attacks.graviton-cage.radius", 6.0D));
        double damage = config.getDouble("wither.attacks.graviton-cage.damage", 8.0D);
        double pullStrength = Math.max(0.05D, config.getDouble("wither.attacks.graviton-cage.pull-strength", 1.05D));
        int levitationTicks = Math.max(0, config.getInt("wither.attacks.graviton-cage.levitation-duration-ticks", 40));
        int witherTicks = Math.max(0, config.getInt("wither.attacks.graviton-cage.wither-duration-ticks", 100));

        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                if (wither.isDead() || !wither.isValid()) {
                    cancel();
                    return;
                }

                org.bukkit.Location cage = center.clone().add(0, 0.15D, 0);
                // The ring grows from 75% to 100% of radius over the warning. With radius 6 and
                // warning 26 it is 4.5 at tick 0, 5.25 at tick 13, and 6 from tick 26 on.
                // warningTicks is at least 10, so the division is never by zero.
                double ringRadius = radius * (0.75D + ((double) Math.min(ticks, warningTicks) / warningTicks) * 0.25D);
                for (int i = 0; i < 10; i++) {
                    double angle = (Math.PI * 2.0D * i / 10.0D) + (ticks * 0.18D);
                    org.bukkit.Location point = cage.clone().add(
                            Math.cos(angle) * ringRadius,
                            0.2D + (Math.sin(ticks * 0.2D) * 0.4D),
                            Math.sin(angle) * ringRadius
                    );
                    ParticleHelper.spawn(wither.getWorld(), Particle.ELECTRIC_SPARK, point, 2, 0.02D, 0.02D, 0.02D, 0.0D);
                    ParticleHelper.spawn(wither.getWorld(), Particle.SOUL, point, 1, 0.02D, 0.02D, 0.02D, 0.0D);
                }

                // ticks steps by 2 to match the 2-tick period, so it tracks elapsed game ticks.
                // The charge sound plays when ticks is 0, 8, 16 or 24, and its pitch rises by 0.01
                // per tick.
                if (ticks < warningTicks) {
                    if (ticks % 8 == 0) {
                        wither.getWorld().playSound(center, Sound.BLOCK_RESPAWN_ANCHOR_CHARGE, 0.7F, 0.9F + (ticks * 0.01F));
                    }
                    ticks += 2;
                    return;
                }

                // The first run with ticks at or past warningTicks triggers the cage. With
                // defaults that is tick 26, after 13 warning runs.
                ParticleHelper.spawn(wither.getWorld(), Particle.DRAGON_BREATH, cage, 80, radius * 0.35D, 0.6D, radius * 0.35D, 0.03D, 1.0F);
                wither.getWorld().playSound(center, Sound.ENTITY_ZOGLIN_ATTACK, 1.0F, 0.65F);

                // Hits players within radius + 1.5 of the marked spot, not of the wither, so a
                // player who stayed put is caught even if the wither has moved.
                for (Player player : getPlayersNearLocation(center, radius + 1.5D)) {
                    Vector pull = VectorHelper.direction(player.getLocation(), center, player.getLocation().getDirection()).multiply(pullStrength);
                    // The lift is at least 0.25, and more if the pull already points upward.
                    pull.setY(Math.max(0.25D, pull.getY() + 0.25D));
                    // The velocity is applied only when every component is finite. The damage and
                    // effects below apply either way.
                    if (VectorHelper.isFinite(pull)) {
                        player.setVelocity(pull);
                    }
                    player.damage(damage, wither);

                    if (levitationTicks > 0) {
                        player.addPotionEffect(new PotionEffect(PotionEffectType.LEVITATION, levitationTicks, 0, true, true, true));
                    }
                    if (witherTicks > 0) {
                        player.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, witherTicks, 1, true, true, true));
                    }
                }
                // One-shot: the timer ends right after the cage triggers.
                cancel();
            }
        }.runTaskTimer(DragonBuffPlugin.getInstance(), 0L, 2L);
    }

    /**
     * Shows warning particles at a fixed spot every 5 ticks, starting at once, then explodes.
     * ticksRun reaches 5, 10, 15 and so on, and the blast goes off in the first run where it meets
     * warningTicks. For 28, that is the sixth run, 25 ticks in. If the wither dies or becomes
     * invalid first, the warning stops and nothing explodes.
     */
    private static void scheduleWarningExplosion(
            org.bukkit.Location location,
            int warningTicks,
            Particle warningParticle,
            float explosionPower,
            boolean breakBlocks,
            double damage,
            double damageRadius,
            Wither source,
            boolean createCloud
    ) {
        // A private copy, so later changes to the caller's Location cannot move the strike.
        org.bukkit.Location strikeLocation = location.clone();
        org.bukkit.World world = strikeLocation.getWorld();
        if (world == null) {
            return;
        }

        new BukkitRunnable() {
            int ticksRun = 0;

            @Override
            public void run() {
                if (!source.isValid() || source.isDead()) {
                    cancel();
                    return;
                }

                ParticleHelper.spawn(world, warningParticle, strikeLocation.clone().add(0, 0.15D, 0), 22, 0.65D, 0.15D, 0.65D, 0.02D);
                ParticleHelper.spawn(world, Particle.SMOKE, strikeLocation.clone().add(0, 0.15D, 0), 10, 0.45D, 0.05D, 0.45D, 0.01D);

                ticksRun += 5;
                if (ticksRun < warningTicks) {
                    return;
                }

                // The explosion itself starts no fire. The extra flat damage below goes only to
                // eligible players within damageRadius.
                world.createExplosion(strikeLocation, explosionPower, false, breakBlocks, source);
                world.playSound(strikeLocation, Sound.ENTITY_GENERIC_EXPLODE, 1.0F, 1.1F);

                for (Player player : getPlayersNearLocation(strikeLocation, damageRadius)) {
                    player.damage(damage, source);
                }

                if (createCloud) {
                    // The cloud radius is at least 1.5 and shrinks by 0.02 per tick over its
                    // 100-tick life, losing 2 blocks in all. Entities inside receive Wither II for
                    // 80 ticks.
                    AreaEffectCloud cloud = world.spawn(strikeLocation, AreaEffectCloud.class);
                    cloud.setRadius((float) Math.max(1.5D, damageRadius));
                    cloud.setDuration(100);
                    cloud.setRadiusPerTick(-0.02F);
                    ParticleHelper.applyCloudParticle(cloud, Particle.SMOKE);
                    cloud.addCustomEffect(new PotionEffect(PotionEffectType.WITHER, 80, 1, true, true, true), true);
                }

                cancel();
            }
        }.runTaskTimer(DragonBuffPlugin.getInstance(), 0L, 5L);
    }

    /**
     * Places particles every 0.6 blocks from start toward end. For a 3-block gap they land at 0,
     * 0.6, 1.2, 1.8 and 2.4 blocks, five spots in all. The 0.5 floor on length means at least one
     * spot is drawn even when the two points coincide.
     */
    private static void drawSoulLine(org.bukkit.Location start, org.bukkit.Location end) {
        org.bukkit.World world = start.getWorld();
        if (world == null) {
            return;
        }

        Vector delta = end.toVector().subtract(start.toVector());
        double length = Math.max(0.5D, delta.length());
        // The zero-vector fallback leaves the cursor in place when start and end are the same
        // point.
        Vector step = VectorHelper.safeNormalize(delta, new Vector(0, 0, 0)).multiply(0.6D);
        org.bukkit.Location cursor = start.clone();
        for (double traversed = 0; traversed < length; traversed += 0.6D) {
            ParticleHelper.spawn(world, Particle.SOUL, cursor, 2, 0.05D, 0.05D, 0.05D, 0.0D);
            cursor.add(step);
        }
    }

    /**
     * Adds healAmount without going above max health; Bukkit's setHealth rejects values above the
     * maximum. If the max-health attribute is missing, current health serves as the cap, so no
     * healing happens.
     */
    private static void healWither(Wither wither, double healAmount) {
        org.bukkit.attribute.AttributeInstance maxHealthAttribute = wither.getAttribute(org.bukkit.attribute.Attribute.GENERIC_MAX_HEALTH);
        double maxHealth = maxHealthAttribute != null ? maxHealthAttribute.getValue() : wither.getHealth();
        wither.setHealth(Math.min(maxHealth, wither.getHealth() + healAmount));
    }

    /**
     * Keeps the wither's current target if it is a living, non-creative, non-spectator player.
     * Otherwise it picks the nearest eligible player within wither.target-radius (36 by default),
     * or returns null if there is none.
     */
    private static Player getTargetPlayer(Wither wither) {
        if (wither.getTarget() instanceof Player target
                && target.getGameMode() != GameMode.CREATIVE
                && target.getGameMode() != GameMode.SPECTATOR
                && !target.isDead()) {
            return target;
        }

        List<Player> players = getNearbyPlayers(wither, DragonBuffPlugin.getInstance().getConfig().getDouble("wither.target-radius", 36.0D));
        if (players.isEmpty()) {
            return null;
        }

        Player best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Player player : players) {
            // Squared distance ranks players in the same order as true distance without a square
            // root.
            double distance = player.getLocation().distanceSquared(wither.getLocation());
            if (distance < bestDistance) {
                bestDistance = distance;
                best = player;
            }
        }
        return best;
    }

    /**
     * Measures from the wither's current position.
     */
    private static List<Player> getNearbyPlayers(Wither wither, double radius) {
        return getPlayersNearLocation(wither.getLocation(), radius);
    }

    /**
     * Only players in the origin's own world are checked. The result is a new mutable list, except
     * when the world is null, where an immutable empty list is returned.
     */
    private static List<Player> getPlayersNearLocation(org.bukkit.Location origin, double radius) {
        org.bukkit.World world = origin.getWorld();
        if (world == null) {
            return List.of();
        }

        List<Player> players = new ArrayList<>();
        for (Player player : world.getPlayers()) {
            if (player.getGameMode() == GameMode.CREATIVE
                    || player.getGameMode() == GameMode.SPECTATOR
                    || player.isDead()) {
                continue;
            }
            // Compares squared values. A radius of 15 accepts players up to a squared distance of
            // 225.
            if (player.getLocation().distanceSquared(origin) <= radius * radius) {
                players.add(player);
            }
        }
        return players;
    }

    /**
     * Uniform in [-maxOffset, maxOffset). A draw of 0.75 with maxOffset 4 gives (1.5 − 1) × 4 = 2.
     */
    private static double randomOffset(double maxOffset) {
        return (RANDOM.nextDouble() * 2.0D - 1.0D) * maxOffset;
    }
}
