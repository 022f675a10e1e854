/*
 * Stores edited 3x3 crafting grids per recipe key in data/recipes.yml under the plugin folder. It
 * hands out copies of either the stored grid or a caller's default. On loading, it copies an older
 * recipes.yml from the plugin folder root if the new file does not exist yet, then rewrites an old
 * spear recipe with a hoe in the centre. Every ingredient read, copied or saved passes through
 * normalizeIngredient, which sets the amount to one. It also strips all item data except on the
 * plugin's dragon items, which keep theirs.
 */
package me.yourname.dragonbuff.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import me.yourname.dragonbuff.DragonBuffPlugin;
import me.yourname.dragonbuff.items.DragonItems;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

public class CustomRecipeManager {
    private final DragonBuffPlugin plugin;
    private final File file;
    private FileConfiguration config;

    public CustomRecipeManager(DragonBuffPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(new File(plugin.getDataFolder(), "data"), "recipes.yml");
        // Running reload here sets config before any other method can read it.
        reload();
    }

    public void reload() {
        // The file migration runs before loading, so the copied data is what gets read.
        migrateLegacyFile();
        file.getParentFile().mkdirs();
        config = YamlConfiguration.loadConfiguration(file);
        migrateLegacyRecipes();
    }

    public boolean hasCustomRecipe(String key) {
        return config.contains("recipes." + key);
    }

    /**
     * Returns null when the key is absent or all nine slots are empty or air. This lets callers
     * tell "no custom recipe" apart from a grid.
     */
    public ItemStack[] getCustomRecipeMatrix(String key) {
        if (!hasCustomRecipe(key)) {
            return null;
        }

        ItemStack[] matrix = new ItemStack[9];
        boolean hasAnyItem = false;
        for (int i = 0; i < matrix.length; i++) {
            ItemStack item = normalizeIngredient(config.getItemStack("recipes." + key + ".slots." + i));
            if (item != null) {
                matrix[i] = item;
                hasAnyItem = true;
            }
        }

        return hasAnyItem ? matrix : null;
    }

    public ItemStack[] getRecipeMatrixOrDefault(String key, ItemStack[] defaultMatrix) {
        ItemStack[] custom = getCustomRecipeMatrix(key);
        if (custom != null) {
            // Both branches return a fresh array, so callers can change it without touching stored
            // or default data. A null default gives null.
            return copyMatrix(custom);
        }
        return copyMatrix(defaultMatrix);
    }

    /**
     * Slots that are null, air, or past the end of the array are removed rather than stored. A
     * null matrix clears all nine slots. The file is written at once.
     */
    public void saveCustomRecipe(String key, ItemStack[] matrix) {
        for (int i = 0; i < 9; i++) {
            ItemStack item = matrix != null && i < matrix.length ? normalizeIngredient(matrix[i]) : null;
            if (item == null) {
                config.set("recipes." + key + ".slots." + i, null);
            } else {
                config.set("recipes." + key + ".slots." + i, item);
            }
        }
        save();
    }

    public void clearCustomRecipe(String key) {
        config.set("recipes." + key, null);
        save();
    }

    /**
     * Errors are logged, not thrown, so the config in memory can differ from the file after a
     * failure.
     */
    private void save() {
        try {
            file.getParentFile().mkdirs();
            config.save(file);
        } catch (IOException exception) {
            plugin.getLogger().severe("Could not save recipes.yml: " + exception.getMessage());
        }
    }

    private void migrateLegacyFile() {
        File legacyFile = new File(plugin.getDataFolder(), "recipes.yml");
        // Copies only when the old file exists and the new one does not, so an existing data file
        // is never overwritten. The old file stays in place.
        if (!legacyFile.exists() || file.exists()) {
            return;
        }

        file.getParentFile().mkdirs();
        try {
            Files.copy(legacyFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            plugin.getLogger().severe("Could not migrate recipes.yml: " + exception.getMessage());
        }
    }

    private void migrateLegacyRecipes() {
        if (migrateLegacySpearRecipe()) {
            save();
        }
    }

    /**
     * Applies only when slot 4 holds a hoe and every other slot holds a dragon ingot. The centre
     * becomes the matching spear, for example DIAMOND_HOE becomes DIAMOND_SPEAR, if matchMaterial
     * finds it and DragonItems supports it. Returns true only on a change, so the file is saved
     * only then.
     */
    private boolean migrateLegacySpearRecipe() {
        final String path = "recipes.spear.slots.";
        ItemStack selectedToolIngredient = normalizeIngredient(config.getItemStack(path + "4"));
        if (selectedToolIngredient == null || !selectedToolIngredient.getType().name().endsWith("_HOE")) {
            return false;
        }

        for (int i = 0; i < 9; i++) {
            if (i != 4 && !DragonItems.isDragonIngot(config.getItemStack(path + i))) {
                return false;
            }
        }

        Material spearMaterial = Material.matchMaterial(
                selectedToolIngredient.getType().name().replace("_HOE", "_SPEAR")
        );
        if (!DragonItems.isSupportedSpearMaterial(spearMaterial)) {
            return false;
        }

        config.set(path + "4", new ItemStack(spearMaterial));
        return true;
    }

    private ItemStack[] copyMatrix(ItemStack[] matrix) {
        if (matrix == null) {
            return null;
        }

        ItemStack[] copy = new ItemStack[matrix.length];
        for (int i = 0; i < matrix.length; i++) {
            ItemStack normalized = normalizeIngredient(matrix[i]);
            if (normalized != null) {
                copy[i] = normalized;
            }
        }
        return copy;
    }

    private ItemStack normalizeIngredient(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return null;
        }

        ItemStack clone = item.clone();
        clone.setAmount(1);
        if (shouldPreserveExactIngredient(clone)) {
            return clone;
        }
        // Plain items are rebuilt from their type alone, which drops names, enchantments and other
        // data.
        return new ItemStack(clone.getType(), 1);
    }

    private boolean shouldPreserveExactIngredient(ItemStack item) {
        return DragonItems.isDragonIngot(item)
                || DragonItems.isVoidIngot(item)
                || DragonItems.isDragonSword(item)
                || DragonItems.isDragonPickaxe(item)
                || DragonItems.isDragonMace(item)
                || DragonItems.isDragonSpear(item)
                || DragonItems.isDragonTrident(item)
                || DragonItems.isDragonDynamite(item)
                || DragonItems.isDragonTotem(item)
                || DragonItems.isDragonArmor(item);
    }
}
