/* Stand-in of the Spigot 1.21.1 API (org.bukkit), written for DragonBuff from its calls; not Spigot's code. */
package org.bukkit;

public enum Particle {
    CAMPFIRE_COSY_SMOKE, CLOUD, CRIT, DRAGON_BREATH, ELECTRIC_SPARK, END_ROD, EXPLOSION_EMITTER, FLAME, GUST, GUST_EMITTER_SMALL,
    LARGE_SMOKE, PORTAL, SMALL_FLAME, SMOKE, SOUL, SOUL_FIRE_FLAME, TOTEM_OF_UNDYING;

    // None of these particles takes data in 1.21.1 (DRAGON_BREATH took a Float only later).
    public Class<?> getDataType() { return Void.class; }
}
