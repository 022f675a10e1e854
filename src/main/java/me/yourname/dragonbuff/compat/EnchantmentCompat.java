/*
 * Maps an enchantment name to a Bukkit Enchantment. resolve tries the primary name and then each
 * fallback in order through byName, returning the first match or null when none resolve. byName
 * first reads a public static field of that name by reflection, then falls back to
 * Enchantment.getByName.
 */
package me.yourname.dragonbuff.compat;

import java.util.Locale;

import org.bukkit.enchantments.Enchantment;

/**
 * Resolves Enchantment constants by name, trying the primary name first and
 * then each fallback.
 */
public final class EnchantmentCompat {

    private EnchantmentCompat() {
    }

    public static Enchantment resolve(String primary, String... fallbacks) {
        Enchantment resolved = byName(primary);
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
        return null;
    }

    public static Enchantment byName(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        // Trimming and upper-casing with Locale.ROOT turns " sharpness " into "SHARPNESS" whatever
        // the default locale is.
        String lookup = name.trim().toUpperCase(Locale.ROOT);
        try {
            Object value = Enchantment.class.getField(lookup).get(null);
            if (value instanceof Enchantment enchantment) {
                return enchantment;
            }
        } catch (ReflectiveOperationException ignored) {
        }
        // Reached when no such field exists or it holds a non-Enchantment value; any exception
        // from this lookup also yields null.
        try {
            return Enchantment.getByName(lookup);
        } catch (Exception ignored) {
            return null;
        }
    }
}
