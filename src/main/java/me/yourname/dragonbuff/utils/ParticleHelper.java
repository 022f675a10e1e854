/*
 * Spawns particles and sets area-cloud particles only when the inputs are usable and the plugin's
 * performance.particles config allows it. Each spawn first passes canSpawn, then has its count
 * scaled by adjustCount, and a count that drops to zero skips the spawn. An
 * IllegalArgumentException from Bukkit is absorbed: a spawn with data retries without data, and a
 * plain spawn shows a few END_ROD particles instead.
 */
package me.yourname.dragonbuff.utils;

import me.yourname.dragonbuff.DragonBuffPlugin;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.AreaEffectCloud;

/**
 * Small safety wrapper around Bukkit's particle API.
 *
 * When a particle cannot be spawned with the given data, a simple fallback effect is shown
 * instead of letting the exception propagate.
 */
public final class ParticleHelper {
    private ParticleHelper() {
    }

    public static void spawn(World world, Particle particle, Location at, int count) {
        spawn(world, particle, at, count, 0, 0, 0, 0);
    }

    public static void spawn(World world, Particle particle, Location at, int count, double offsetX, double offsetY, double offsetZ, double speed) {
        if (!canSpawn(world, particle, at, count)) return;
        int adjustedCount = adjustCount(count);
        if (adjustedCount <= 0) return;
        try {
            world.spawnParticle(particle, at, adjustedCount, offsetX, offsetY, offsetZ, speed);
        } catch (IllegalArgumentException ex) {
            // Passes the already-scaled count, which safeFallback clamps again to between 1 and 4.
            safeFallback(world, at, adjustedCount);
        }
    }

    public static <T> void spawn(World world, Particle particle, Location at, int count, double offsetX, double offsetY, double offsetZ, double speed, T data) {
        if (!canSpawn(world, particle, at, count)) return;
        int adjustedCount = adjustCount(count);
        if (adjustedCount <= 0) return;
        try {
            world.spawnParticle(particle, at, adjustedCount, offsetX, offsetY, offsetZ, speed, data);
        } catch (IllegalArgumentException ex) {
            // Retries without data using the original count, which the plain overload checks and
            // scales again; if that also fails, it ends in the END_ROD fallback.
            spawn(world, particle, at, count, offsetX, offsetY, offsetZ, speed);
        }
    }

    public static void applyCloudParticle(AreaEffectCloud cloud, Particle particle) {
        if (cloud == null || particle == null) return;
        try {
            // Particles whose data type is Float need a value, so 1.0f is passed; the rest take no
            // data.
            if (particle.getDataType() == Float.class) cloud.setParticle(particle, 1.0f);
            else cloud.setParticle(particle);
        } catch (IllegalArgumentException ex) {
            try {
                // Last resort; any exception from this call is swallowed.
                cloud.setParticle(Particle.END_ROD);
            } catch (Exception ignored) {
            }
        }
    }

    private static boolean canSpawn(World world, Particle particle, Location at, int count) {
        return world != null
                && at != null
                && particle != null
                && count > 0
                && VectorHelper.isFinite(at)
                && DragonBuffPlugin.getInstance() != null
                && DragonBuffPlugin.getInstance().getConfig().getBoolean("performance.particles.enabled", true);
    }

    private static int adjustCount(int count) {
        DragonBuffPlugin plugin = DragonBuffPlugin.getInstance();
        // Without a plugin instance the count passes through unscaled, though canSpawn already
        // returns false in that case.
        if (plugin == null) return count;
        double scale = plugin.getConfig().getDouble("performance.particles.scale", 1.0);
        int maxCount = plugin.getConfig().getInt("performance.particles.max-count-per-spawn", 120);
        // Scale is clamped to 0–4 and a negative cap becomes 0. Example: count 10 at scale 0.04
        // rounds to 0 and is raised to 1, while scale 2.5 gives 25, kept under the default cap of
        // 120. Scale 0 gives 0, so the spawn is skipped.
        scale = Math.max(0.0, Math.min(4.0, scale));
        int capped = Math.max(0, maxCount);
        int adjusted = (int) Math.round(count * scale);
        if (count > 0 && adjusted <= 0 && scale > 0.0) adjusted = 1;
        return Math.min(adjusted, capped);
    }

    private static void safeFallback(World world, Location at, int count) {
        try {
            // Any failure of this fallback is ignored.
            world.spawnParticle(Particle.END_ROD, at, Math.max(1, Math.min(4, count)), 0.05, 0.05, 0.05, 0.0);
        } catch (Exception ignored) {
        }
    }
}
