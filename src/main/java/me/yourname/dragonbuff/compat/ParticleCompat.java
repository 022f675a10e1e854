/*
 * Maps particle names to Bukkit Particle constants by reading the public static field named by the
 * trimmed, upper-cased text. resolve tries the primary name and then each fallback in order,
 * ending at END_ROD, so it never returns null. byName returns null for blank, unknown or
 * non-Particle names.
 */
package me.yourname.dragonbuff.compat;

import java.util.Locale;

import org.bukkit.Particle;

/**
 * Resolves Particle constants by name, falling back to END_ROD when none of
 * the given names exist.
 */
public final class ParticleCompat {

    private ParticleCompat() {
    }

    public static Particle resolve(String primary, String... fallbacks) {
        Particle resolved = byName(primary);
        if (resolved != null) {
            return resolved;
        }
        if (fallbacks != null) {
            for (String fallback : fallbacks) {
                resolved = byName(fallback);
                if (resolved != null) {
                    return resolved;
                }
            }
        }
        return Particle.END_ROD;
    }

    public static Particle byName(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        try {
            Object value = Particle.class.getField(name.trim().toUpperCase(Locale.ROOT)).get(null);
            // A public field of another type yields null instead of a ClassCastException.
            return value instanceof Particle particle ? particle : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }
}
