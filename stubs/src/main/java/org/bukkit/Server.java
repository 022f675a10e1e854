/* Stand-in of the Spigot 1.21.1 API (org.bukkit), written for DragonBuff from its calls; not Spigot's code. */
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.advancement.Advancement;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Declares a small part of Bukkit's Server interface; the real one has many more methods, such as
 * getVersion and getBukkitVersion.
 */
public interface Server {
    Logger getLogger();
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(String name);
    World getWorld(String name);
    List<World> getWorlds();
    boolean addRecipe(Recipe recipe);
    boolean removeRecipe(NamespacedKey key);
    Recipe getRecipe(NamespacedKey key);
    int broadcastMessage(String message);
    Inventory createInventory(InventoryHolder owner, int size, String title);
    Advancement getAdvancement(NamespacedKey key);
    UnsafeValues getUnsafe();
    PluginCommand getPluginCommand(String name);
    CommandSender getConsoleSender();
    boolean dispatchCommand(CommandSender sender, String commandLine);
}
