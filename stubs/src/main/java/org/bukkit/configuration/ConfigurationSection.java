/* Stand-in of the Spigot 1.21.1 API (org.bukkit), written for DragonBuff from its calls; not Spigot's code. */
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;

import org.bukkit.inventory.ItemStack;

/**
 * Declares a part of Bukkit's ConfigurationSection; getters without a default value, such as
 * getInt(String), are absent here.
 */
public interface ConfigurationSection {
    String getName();
    boolean contains(String path);
    void set(String path, Object value);
    String getString(String path);
    String getString(String path, String def);
    int getInt(String path, int def);
    long getLong(String path, long def);
    double getDouble(String path, double def);
    boolean getBoolean(String path, boolean def);
    List<?> getList(String path, List<?> def);
    List<String> getStringList(String path);
    List<Map<?, ?>> getMapList(String path);
    ItemStack getItemStack(String path);
    boolean isConfigurationSection(String path);
    ConfigurationSection getConfigurationSection(String path);
}
