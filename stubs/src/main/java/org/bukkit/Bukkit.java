/* Stand-in of the Spigot 1.21.1 API (org.bukkit), written for DragonBuff from its calls; not Spigot's code. */
package org.bukkit;

import java.util.Collection;

import org.bukkit.advancement.Advancement;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /**
     * A second call quietly replaces the stored server here, unlike Bukkit, whose setServer throws
     * an UnsupportedOperationException once a server is already set.
     */
    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static int broadcastMessage(String message) { return server.broadcastMessage(message); }
    public static Recipe getRecipe(NamespacedKey key) { return server.getRecipe(key); }
    public static Advancement getAdvancement(NamespacedKey key) { return server.getAdvancement(key); }
    @Deprecated
    public static UnsafeValues getUnsafe() { return server.getUnsafe(); }

    public static Inventory createInventory(InventoryHolder owner, int size, String title) {
        return server.createInventory(owner, size, title);
    }
}
