/*
 * Turns material names into Bukkit Materials, treating unknown names and air as no match. fromName
 * is the single lookup the other methods build on. resolve walks the primary name and then the
 * fallbacks, ending at STONE. has and is test names against fromName, and available filters a list
 * down to the names that resolve.
 */
package me.yourname.dragonbuff.compat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Resolves {@link Material} constants by string name, treating air as
 * unresolved.
 */
public final class MaterialCompat {

    private MaterialCompat() {
    }

    public static Material resolve(String primary, String... fallbacks) {
        Material resolved = fromName(primary);
        if (resolved != null) {
            return resolved;
        }
        if (fallbacks != null) {
            for (String fallback : fallbacks) {
                resolved = fromName(fallback);
                if (resolved != null) {
                    return resolved;
                }
            }
        }
        // Unlike fromName, this never returns null: when no name resolves, the result is STONE.
        return Material.STONE;
    }

    public static Material fromName(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        Material material = Material.matchMaterial(name.trim().toUpperCase(Locale.ROOT));
        // Air counts as unresolved, so "air" gives null here and false from has.
        return material == null || material.isAir() ? null : material;
    }

    public static boolean has(String name) {
        return fromName(name) != null;
    }

    public static boolean is(ItemStack itemStack, String... names) {
        // An air stack never matches, even if AIR is among the names, because fromName never
        // yields air.
        if (itemStack == null || itemStack.getType().isAir() || names == null) {
            return false;
        }
        for (String name : names) {
            Material material = fromName(name);
            if (material != null && itemStack.getType() == material) {
                return true;
            }
        }
        return false;
    }

    public static List<String> available(List<String> names) {
        List<String> result = new ArrayList<>();
        if (names == null) {
            return result;
        }
        for (String name : names) {
            if (has(name)) {
                // Entries are upper-cased but not trimmed, so "diamond" becomes "DIAMOND" while "
                // diamond" keeps its leading space.
                result.add(name.toUpperCase(Locale.ROOT));
            }
        }
        return result;
    }
}
