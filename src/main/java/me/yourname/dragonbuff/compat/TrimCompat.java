/*
 * Looks up armor trim materials and patterns by the names of public static fields on TrimMaterial
 * and TrimPattern, all through staticField. material and pattern try one primary name and one
 * fallback name, and return null if both miss. The has methods test a single name, and the
 * available methods filter a list down to the names that exist, upper-cased.
 */
package me.yourname.dragonbuff.compat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.inventory.meta.trim.TrimMaterial;
import org.bukkit.inventory.meta.trim.TrimPattern;

public final class TrimCompat {

    private TrimCompat() {
    }

    public static TrimMaterial material(String primary, String fallback) {
        TrimMaterial material = staticField(TrimMaterial.class, primary);
        // Only a single fallback is tried; a blank or unknown fallback makes the whole result
        // null.
        return material != null ? material : staticField(TrimMaterial.class, fallback);
    }

    public static TrimPattern pattern(String primary, String fallback) {
        TrimPattern pattern = staticField(TrimPattern.class, primary);
        return pattern != null ? pattern : staticField(TrimPattern.class, fallback);
    }

    public static boolean hasMaterial(String name) {
        return staticField(TrimMaterial.class, name) != null;
    }

    public static boolean hasPattern(String name) {
        return staticField(TrimPattern.class, name) != null;
    }

    public static List<String> availableMaterials(List<String> names) {
        List<String> result = new ArrayList<>();
        if (names == null) {
            return result;
        }
        for (String name : names) {
            if (hasMaterial(name)) {
                // The kept entry is upper-cased but not trimmed, unlike the key staticField
                // actually looks up.
                result.add(name.toUpperCase(Locale.ROOT));
            }
        }
        return result;
    }

    public static List<String> availablePatterns(List<String> names) {
        List<String> result = new ArrayList<>();
        if (names == null) {
            return result;
        }
        for (String name : names) {
            if (hasPattern(name)) {
                result.add(name.toUpperCase(Locale.ROOT));
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static <T> T staticField(Class<?> holder, String name) {
        // A null or blank name short-circuits to null before any reflection runs.
        if (holder == null || name == null || name.isBlank()) {
            return null;
        }
        try {
            // The cast is unchecked, so the field's value is returned without the instanceof test
            // the other compat classes apply.
            return (T) holder.getField(name.trim().toUpperCase(Locale.ROOT)).get(null);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }
}
