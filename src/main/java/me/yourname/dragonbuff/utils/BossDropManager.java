/*
 * Supplies and stores the item lists shown and handed out for the dragon and wither bosses, kept
 * as item stacks under one config path per boss. Reads go through getDropsPreview, which uses the
 * stored list when it holds any non-air item stacks and otherwise clones a built-in default. For
 * the dragon that default is parsed from the older map-style drops section; for the wither it is a
 * single void ingot. Every item read or saved passes through sanitize, which clones it and clamps
 * its amount to between 1 and its max stack size, and saving also calls scheduleConfigSave.
 */
package me.yourname.dragonbuff.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import me.yourname.dragonbuff.DragonBuffPlugin;
import me.yourname.dragonbuff.items.DragonItems;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

public class BossDropManager {
    private final DragonBuffPlugin plugin;

    public BossDropManager(DragonBuffPlugin plugin) {
        this.plugin = plugin;
    }

    public List<ItemStack> getDragonDropsPreview() {
        return getDropsPreview("dragon.death.gui-drops", loadLegacyDragonDrops());
    }

    public List<ItemStack> getWitherDropsPreview() {
        List<ItemStack> defaults = new ArrayList<>();
        ItemStack voidIngot = DragonItems.createVoidIngot();
        // Amounts below 1 are raised to 1; amounts above the stack limit are clamped later by
        // sanitize, so a setting of 100 on a 64-stack item gives 64.
        voidIngot.setAmount(Math.max(1, plugin.getConfig().getInt("wither.loot.void-ingot-amount", 1)));
        defaults.add(voidIngot);
        return getDropsPreview("wither.loot.gui-drops", defaults);
    }

    /**
     * This re-parses the legacy section on each call, so a ranged amount such as "1-3" there can
     * give a different count every time.
     */
    public List<ItemStack> getDragonDropsForReward() {
        return getDropsPreview("dragon.death.gui-drops", loadLegacyDragonDrops());
    }

    /**
     * Rewards and preview are the same list for the wither.
     */
    public List<ItemStack> getWitherDropsForReward() {
        return getWitherDropsPreview();
    }

    public void saveDragonDrops(List<ItemStack> drops) {
        saveDrops("dragon.death.gui-drops", drops);
    }

    public void saveWitherDrops(List<ItemStack> drops) {
        saveDrops("wither.loot.gui-drops", drops);
    }

    /**
     * An empty stored list falls back to cloned defaults, whether the path is missing or holds
     * only air or non-item entries; a non-empty stored list is returned as built, already
     * sanitized.
     */
    private List<ItemStack> getDropsPreview(String path, List<ItemStack> defaults) {
        List<ItemStack> stored = loadStoredDrops(path);
        return stored.isEmpty() ? cloneItems(defaults) : stored;
    }

    private List<ItemStack> loadStoredDrops(String path) {
        // A missing path yields the empty default, and entries that are not item stacks, such as
        // plain strings, are skipped without notice.
        List<?> rawList = plugin.getConfig().getList(path, List.of());
        List<ItemStack> drops = new ArrayList<>();
        for (Object raw : rawList) {
            if (raw instanceof ItemStack item && item.getType() != Material.AIR) {
                drops.add(sanitize(item));
            }
        }
        return drops;
    }

    /**
     * Null and air entries are dropped, so saving an empty or all-air list stores an empty list
     * and later reads fall back to the defaults.
     */
    private void saveDrops(String path, List<ItemStack> drops) {
        List<ItemStack> sanitized = new ArrayList<>();
        for (ItemStack drop : drops) {
            ItemStack clone = sanitize(drop);
            if (clone != null) {
                sanitized.add(clone);
            }
        }
        // The in-memory config is updated first, so reads right after a save see the new list
        // whenever the file itself gets written.
        plugin.getConfig().set(path, sanitized);
        plugin.scheduleConfigSave();
    }

    /**
     * Each legacy entry names a material and an amount; a missing dragon.death section yields just
     * one dragon ingot.
     */
    private List<ItemStack> loadLegacyDragonDrops() {
        ConfigurationSection dragonSection = plugin.getConfig().getConfigurationSection("dragon.death");
        if (dragonSection == null) {
            return List.of(DragonItems.createDragonIngot());
        }

        List<ItemStack> drops = new ArrayList<>();
        List<Map<?, ?>> legacyDrops = dragonSection.getMapList("drops");
        for (Map<?, ?> drop : legacyDrops) {
            Object materialObject = drop.get("material");
            String materialName = materialObject instanceof String string ? string : null;
            if (materialName == null || materialName.isBlank()) {
                continue;
            }

            // parseAmount gives at least 1 except for ranges with a low bound of 0 or less, so
            // "0-2" drops the entry about one time in three.
            int amount = parseAmount(drop.get("amount"));
            if (amount <= 0) {
                continue;
            }

            ItemStack item;
            // The name DRAGON_INGOT, in any letter case, maps to the plugin's own ingot instead of
            // a vanilla material.
            if ("DRAGON_INGOT".equalsIgnoreCase(materialName)) {
                item = DragonItems.createDragonIngot();
            } else {
                Material material = Material.matchMaterial(materialName);
                if (material == null || material == Material.AIR) {
                    continue;
                }
                item = new ItemStack(material);
            }

            // An amount of 100 on a material that stacks to 16 becomes 16.
            item.setAmount(Math.max(1, Math.min(item.getMaxStackSize(), amount)));
            drops.add(item);
        }

        // The ingot is put first when no entry produced one, so this method's result always
        // contains it, even when every entry was skipped.
        if (drops.stream().noneMatch(DragonItems::isDragonIngot)) {
            drops.add(0, DragonItems.createDragonIngot());
        }
        return drops;
    }

    /**
     * Numbers become at least 1. A string "a-b" picks a random value between the bounds inclusive,
     * in either order, so "3-1" acts like "1-3". Any parse error or other type gives 1; "-5" fails
     * because splitting leaves an empty first part.
     */
    private int parseAmount(Object rawAmount) {
        if (rawAmount instanceof Number number) {
            return Math.max(1, number.intValue());
        }
        if (rawAmount instanceof String string && !string.isBlank()) {
            try {
                if (string.contains("-")) {
                    String[] parts = string.split("-");
                    int min = Integer.parseInt(parts[0].trim());
                    int max = Integer.parseInt(parts[1].trim());
                    // nextInt excludes its upper bound, hence the +1.
                    return ThreadLocalRandom.current().nextInt(Math.min(min, max), Math.max(min, max) + 1);
                }
                return Math.max(1, Integer.parseInt(string.trim()));
            } catch (Exception ignored) {
                return 1;
            }
        }
        return 1;
    }

    private List<ItemStack> cloneItems(List<ItemStack> items) {
        List<ItemStack> clones = new ArrayList<>();
        for (ItemStack item : items) {
            ItemStack clone = sanitize(item);
            if (clone != null) {
                clones.add(clone);
            }
        }
        return clones;
    }

    /**
     * The clone lets callers change the result without touching the source stack.
     */
    private ItemStack sanitize(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            return null;
        }
        ItemStack clone = item.clone();
        clone.setAmount(Math.max(1, Math.min(clone.getMaxStackSize(), clone.getAmount())));
        return clone;
    }
}
