/*
 * Persists a list of locations in data/crystals.yml under the plugin folder, one map per location
 * holding the world name and x, y and z. The constructor first copies an older crystals.yml from
 * the plugin folder root into the data folder when only the old file exists, so every later load
 * and save uses the new path. loadLocations rebuilds locations against worlds currently loaded on
 * the server, and saveLocations rewrites the whole file from the given list.
 */
package me.yourname.dragonbuff.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.yourname.dragonbuff.DragonBuffPlugin;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class CrystalConfigManager {
    private final DragonBuffPlugin plugin;
    private final File file;

    public CrystalConfigManager(DragonBuffPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(new File(plugin.getDataFolder(), "data"), "crystals.yml");
        migrateLegacyFile();
    }

    public boolean fileExists() {
        return file.exists();
    }

    public List<Location> loadLocations() {
        // fileExists lets callers tell a missing file apart from one with no entries, since both
        // load as empty.
        if (!file.exists()) {
            return List.of();
        }

        FileConfiguration config = YamlConfiguration.loadConfiguration(file);
        List<Location> locations = new ArrayList<>();
        List<Map<?, ?>> rawList = config.getMapList("crystals");
        for (Map<?, ?> entry : rawList) {
            Object worldValue = entry.get("world");
            // A missing world key becomes an empty name that matches no world. Entries for
            // unloaded worlds are dropped, so saving the loaded list afterwards removes them from
            // the file.
            String worldName = worldValue == null ? "" : String.valueOf(worldValue);
            World world = plugin.getServer().getWorld(worldName);
            if (world == null) {
                continue;
            }

            // Missing or unreadable coordinates become 0 and the entry is kept rather than
            // skipped.
            double x = toDouble(entry.get("x"));
            double y = toDouble(entry.get("y"));
            double z = toDouble(entry.get("z"));
            locations.add(new Location(world, x, y, z));
        }
        return locations;
    }

    public void saveLocations(List<Location> locations) {
        // The file is built from a blank configuration, so any other keys it held are not kept.
        file.getParentFile().mkdirs();
        FileConfiguration config = new YamlConfiguration();
        List<Map<String, Object>> rawList = new ArrayList<>();
        for (Location location : locations) {
            Map<String, Object> entry = new LinkedHashMap<>();
            // Each location must have a world set, since getWorld() is used without a check.
            entry.put("world", location.getWorld().getName());
            entry.put("x", location.getX());
            entry.put("y", location.getY());
            entry.put("z", location.getZ());
            rawList.add(entry);
        }
        config.set("crystals", rawList);
        try {
            config.save(file);
        } catch (IOException exception) {
            // Errors are logged, not thrown, so the caller cannot tell the write failed.
            plugin.getLogger().severe("Could not save crystals.yml: " + exception.getMessage());
        }
    }

    private void migrateLegacyFile() {
        File legacyFile = new File(plugin.getDataFolder(), "crystals.yml");
        // The copy runs only when the old file exists and the new one does not, so a migrated file
        // is never overwritten on later starts; the old file stays in place.
        if (!legacyFile.exists() || file.exists()) {
            return;
        }

        file.getParentFile().mkdirs();
        try {
            Files.copy(legacyFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            plugin.getLogger().severe("Could not migrate crystals.yml: " + exception.getMessage());
        }
    }

    /**
     * Non-numbers go through their string form, so null (read as "null") or text like "abc"
     * becomes 0.0.
     */
    private double toDouble(Object raw) {
        if (raw instanceof Number number) {
            return number.doubleValue();
        }
        try {
            return Double.parseDouble(String.valueOf(raw));
        } catch (NumberFormatException ignored) {
            return 0.0D;
        }
    }
}
