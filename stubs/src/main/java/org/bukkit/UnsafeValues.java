/* Stand-in of the Spigot 1.21.1 API (org.bukkit), written for DragonBuff from its calls; not Spigot's code. */
package org.bukkit;

import org.bukkit.advancement.Advancement;

@Deprecated
public interface UnsafeValues {
    Advancement loadAdvancement(NamespacedKey key, String advancement);
}
