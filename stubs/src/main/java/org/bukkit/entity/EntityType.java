/* Stand-in of the Spigot 1.21.1 API (org.bukkit), written for DragonBuff from its calls; not Spigot's code. */
package org.bukkit.entity;

public enum EntityType {
    ITEM, AREA_EFFECT_CLOUD, END_CRYSTAL, FIREBALL, DRAGON_FIREBALL, WITHER_SKULL, TRIDENT, TNT, LIGHTNING_BOLT, PLAYER, ZOMBIE,
    WITHER_SKELETON, ENDERMAN, ENDER_DRAGON, WITHER
}
