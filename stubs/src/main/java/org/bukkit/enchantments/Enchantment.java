/* Stand-in of the Spigot 1.21.1 API (org.bukkit), written for DragonBuff from its calls; not Spigot's code. */
package org.bukkit.enchantments;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * Bukkit's Enchantment is an abstract class with many more constants and methods, such as
 * getMaxLevel; here it is a final class holding six fixed constants.
 */
public final class Enchantment implements Keyed {
    public static final Enchantment SHARPNESS = new Enchantment("sharpness");
    public static final Enchantment EFFICIENCY = new Enchantment("efficiency");
    public static final Enchantment PROTECTION = new Enchantment("protection");
    public static final Enchantment IMPALING = new Enchantment("impaling");
    public static final Enchantment LUCK_OF_THE_SEA = new Enchantment("luck_of_the_sea");
    public static final Enchantment DENSITY = new Enchantment("density");

    private final NamespacedKey key;

    private Enchantment(String key) {
        this.key = NamespacedKey.minecraft(key);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    /** Looks a constant up by its field name, or by its key. */
    @Deprecated
    public static Enchantment getByName(String name) {
        for (Field field : Enchantment.class.getFields()) {
            try {
                if (Modifier.isStatic(field.getModifiers()) && field.get(null) instanceof Enchantment enchantment
                        && (field.getName().equalsIgnoreCase(name) || enchantment.key.getKey().equalsIgnoreCase(name))) {
                    return enchantment;
                }
            } catch (IllegalAccessException ignored) {
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return key.toString();
    }
}
