/*
 * Maps sound names to Bukkit Sound values by reflective lookup of the public static field named by
 * the trimmed, upper-cased text. resolve checks the primary name and then each fallback, and
 * returns ENTITY_GENERIC_EXPLODE when none match. byName gives null for blank, unknown or
 * non-Sound names.
 */
package me.yourname.dragonbuff.compat;

import java.util.Locale;

import org.bukkit.Sound;

/**
 * Resolves Sound constants by name, falling back to ENTITY_GENERIC_EXPLODE
 * when none of the given names exist.
 */
public final class SoundCompat {

    private SoundCompat() {
    }

    public static Sound resolve(String primary, String... fallbacks) {
        Sound resolved = byName(primary);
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
        return Sound.ENTITY_GENERIC_EXPLODE;
    }

    public static Sound byName(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        try {
            Object value = Sound.class.getField(name.trim().toUpperCase(Locale.ROOT)).get(null);
            // The type check keeps an unrelated public field from being returned as a Sound.
            return value instanceof Sound sound ? sound : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }
}
