/* Stand-in of the Spigot 1.21.1 API (org.bukkit), written for DragonBuff from its calls; not Spigot's code. */
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Declares a part of Bukkit's World; the real interface extends further interfaces, such as
 * PluginMessageRecipient and Metadatable, and has many more methods.
 */
public interface World {
    String getName();
    UUID getUID();
    int getMinHeight();
    int getMaxHeight();
    long getFullTime();
    List<Player> getPlayers();
    List<Entity> getEntities();
    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type);
    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);
    <T extends Entity> T spawn(Location location, Class<T> type);
    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function);
    Entity spawnEntity(Location location, EntityType type);
    Item dropItemNaturally(Location location, ItemStack item);
    LightningStrike strikeLightning(Location location);
    LightningStrike strikeLightningEffect(Location location);
    boolean createExplosion(Location location, float power, boolean setFire, boolean breakBlocks, Entity source);
    Block getBlockAt(int x, int y, int z);
    int getHighestBlockYAt(int x, int z);
    int getHighestBlockYAt(Location location);
    boolean isChunkLoaded(int x, int z);
    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance);
    void playSound(Location location, Sound sound, float volume, float pitch);
    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);
    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data);
}
