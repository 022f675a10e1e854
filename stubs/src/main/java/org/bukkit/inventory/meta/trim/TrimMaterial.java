/* Stand-in of the Spigot 1.21.1 API (org.bukkit), written for DragonBuff from its calls; not Spigot's code. */
package org.bukkit.inventory.meta.trim;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public interface TrimMaterial extends Keyed {
    /**
     * These are bare lambdas giving only a key; Spigot fetches these constants from the trim
     * material registry.
     */
    TrimMaterial AMETHYST = () -> NamespacedKey.minecraft("amethyst");
    TrimMaterial QUARTZ = () -> NamespacedKey.minecraft("quartz");
    TrimMaterial IRON = () -> NamespacedKey.minecraft("iron");
    TrimMaterial NETHERITE = () -> NamespacedKey.minecraft("netherite");
    TrimMaterial REDSTONE = () -> NamespacedKey.minecraft("redstone");
    TrimMaterial COPPER = () -> NamespacedKey.minecraft("copper");
    TrimMaterial GOLD = () -> NamespacedKey.minecraft("gold");
    TrimMaterial EMERALD = () -> NamespacedKey.minecraft("emerald");
    TrimMaterial DIAMOND = () -> NamespacedKey.minecraft("diamond");
    TrimMaterial LAPIS = () -> NamespacedKey.minecraft("lapis");
}
