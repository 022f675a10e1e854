/* Stand-in of the Spigot 1.21.1 API (org.bukkit), written for DragonBuff from its calls; not Spigot's code. */
package org.bukkit.inventory.meta.trim;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public interface TrimPattern extends Keyed {
    /**
     * These are bare lambdas that supply only a key; Spigot takes each of these constants from the
     * server's trim pattern registry.
     */
    TrimPattern SILENCE = () -> NamespacedKey.minecraft("silence");
    TrimPattern SENTRY = () -> NamespacedKey.minecraft("sentry");
    TrimPattern DUNE = () -> NamespacedKey.minecraft("dune");
    TrimPattern COAST = () -> NamespacedKey.minecraft("coast");
    TrimPattern WILD = () -> NamespacedKey.minecraft("wild");
    TrimPattern WARD = () -> NamespacedKey.minecraft("ward");
    TrimPattern EYE = () -> NamespacedKey.minecraft("eye");
    TrimPattern VEX = () -> NamespacedKey.minecraft("vex");
    TrimPattern TIDE = () -> NamespacedKey.minecraft("tide");
    TrimPattern SNOUT = () -> NamespacedKey.minecraft("snout");
    TrimPattern RIB = () -> NamespacedKey.minecraft("rib");
    TrimPattern SPIRE = () -> NamespacedKey.minecraft("spire");
    TrimPattern WAYFINDER = () -> NamespacedKey.minecraft("wayfinder");
    TrimPattern SHAPER = () -> NamespacedKey.minecraft("shaper");
    TrimPattern RAISER = () -> NamespacedKey.minecraft("raiser");
    TrimPattern HOST = () -> NamespacedKey.minecraft("host");
    TrimPattern FLOW = () -> NamespacedKey.minecraft("flow");
    TrimPattern BOLT = () -> NamespacedKey.minecraft("bolt");
}
