/* Stand-in of the Spigot 1.21.1 API (org.bukkit), written for DragonBuff from its calls; not Spigot's code. */
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Trident extends Projectile {
    ItemStack getItem();
    void setItem(ItemStack item);
}
