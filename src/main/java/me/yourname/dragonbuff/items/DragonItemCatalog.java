/*
 * Maps user-typed item names to canonical dragon item ids, and for each id supplies its item
 * stack, its recipe key and its 3x3 crafting grid. Input first goes through normalizeId, which
 * folds case, the Cyrillic ё, spaces and hyphens, then resolves the result through the alias
 * table. The canonical id it returns is what createItem, recipeKey, recipeMatrix and
 * recipeSourceInfo switch on. Those methods throw NullPointerException on a null id and return
 * null (or default text) for an unknown one.
 */
package me.yourname.dragonbuff.items;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.yourname.dragonbuff.DragonBuffPlugin;
import me.yourname.dragonbuff.compat.MaterialCompat;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;

public final class DragonItemCatalog {

    /**
     * Canonical ids in a fixed, immutable order. Every entry has a createItem case, and all but
     * "ingot" and "void_ingot" also have a recipe key.
     */
    private static final List<String> ITEM_IDS = List.of(
            "ingot",
            "void_ingot",
            "sword",
            "pickaxe",
            "mace",
            "spear",
            "trident",
            "dynamite1",
            "dynamite2",
            "totem",
            "helmet",
            "chestplate",
            "leggings",
            "boots"
    );

    /**
     * Built once at class initialisation. Keys are already normalised, so lookups must pass
     * through normalizeKey.
     */
    private static final Map<String, String> ALIASES = createAliases();

    private DragonItemCatalog() {
    }

    public static List<String> itemIds() {
        return ITEM_IDS;
    }

    /**
     * Returns the same list instance as itemIds, so completions offer only canonical ids, not
     * aliases.
     */
    public static List<String> tabIds() {
        return ITEM_IDS;
    }

    /**
     * Does not trim, so a leading or trailing space becomes an underscore and the lookup misses.
     * Example: "Dragon-Ingot" becomes "dragon_ingot", which maps to "ingot". "Копьё" becomes
     * "копье", which maps to "spear". Unknown names give null.
     */
    public static String normalizeId(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        return ALIASES.get(normalizeKey(raw));
    }

    /**
     * Expects a canonical id, so run user input through normalizeId first. Each call builds a new
     * stack through DragonItems.
     */
    public static ItemStack createItem(String id) {
        return switch (id) {
            case "ingot" -> DragonItems.createDragonIngot();
            case "void_ingot" -> DragonItems.createVoidIngot();
            case "sword" -> DragonItems.createDragonSword();
            case "pickaxe" -> DragonItems.createDragonPickaxe();
            case "mace" -> DragonItems.createDragonMace();
            case "spear" -> DragonItems.createDragonSpear();
            case "trident" -> DragonItems.createDragonTrident();
            case "dynamite1" -> DragonItems.createDragonDynamiteStageOne();
            case "dynamite2" -> DragonItems.createDragonDynamiteStageTwo();
            case "totem" -> DragonItems.createDragonTotem();
            case "helmet" -> DragonItems.createDragonHelmet();
            case "chestplate" -> DragonItems.createDragonChestplate();
            case "leggings" -> DragonItems.createDragonLeggings();
            case "boots" -> DragonItems.createDragonBoots();
            default -> null;
        };
    }

    /**
     * The two ingots have no recipe here, so they and unknown ids return null.
     */
    public static String recipeKey(String id) {
        return switch (id) {
            case "sword" -> "dragon_sword";
            case "pickaxe" -> "dragon_pickaxe";
            case "mace" -> "dragon_mace";
            case "spear" -> "dragon_spear";
            case "trident" -> "dragon_trident";
            case "dynamite1" -> "dragon_dynamite_stage_one";
            case "dynamite2" -> "dragon_dynamite_stage_two";
            case "totem" -> "dragon_totem";
            case "helmet" -> "dragon_helmet";
            case "chestplate" -> "dragon_chestplate";
            case "leggings" -> "dragon_leggings";
            case "boots" -> "dragon_boots";
            default -> null;
        };
    }

    /**
     * Puts the key under the plugin's namespace, or returns null when the id has no recipe.
     */
    public static NamespacedKey recipeKey(DragonBuffPlugin plugin, String id) {
        String key = recipeKey(id);
        return key == null ? null : new NamespacedKey(plugin, key);
    }

    /**
     * True for the twelve craftable ids. False for both ingots and for unknown ids.
     */
    public static boolean hasCraftingRecipe(String id) {
        return recipeKey(id) != null;
    }

    /**
     * A matrix from the custom recipe manager takes precedence, and the built-in grid is passed as
     * its fallback. The default is built eagerly even when an override exists. If the plugin
     * instance or the manager is not available yet, the default is returned directly.
     */
    public static ItemStack[] recipeMatrix(String id) {
        DragonBuffPlugin plugin = DragonBuffPlugin.getInstance();
        if (plugin != null && plugin.getCustomRecipeManager() != null) {
            return plugin.getCustomRecipeManager().getRecipeMatrixOrDefault(id, defaultRecipeMatrix(id));
        }
        return defaultRecipeMatrix(id);
    }

    /**
     * Nine slots in row-major order, where null is an empty slot. Each call creates fresh stacks,
     * so callers may modify the result. The ingots and unknown ids give null.
     */
    public static ItemStack[] defaultRecipeMatrix(String id) {
        return switch (id) {
            case "sword" -> matrix(
                    null, ingot(), null,
                    null, item(Material.NETHERITE_SWORD), null,
                    null, ingot(), null
            );
            case "pickaxe" -> matrix(
                    ingot(), ingot(), ingot(),
                    ingot(), item(Material.NETHERITE_PICKAXE), ingot(),
                    ingot(), ingot(), ingot()
            );
            // MaterialCompat.resolve picks the centre material from the two names. If it yields
            // null or air, item() leaves the centre slot empty.
            case "mace" -> matrix(
                    ingot(), ingot(), ingot(),
                    ingot(), item(MaterialCompat.resolve("MACE", "NETHERITE_AXE")), ingot(),
                    ingot(), ingot(), ingot()
            );
            // The centre item comes from the configured spear material, so changing that setting
            // changes this default grid.
            case "spear" -> matrix(
                    ingot(), ingot(), ingot(),
                    ingot(), item(DragonItems.getConfiguredSpearMaterial()), ingot(),
                    ingot(), ingot(), ingot()
            );
            case "trident" -> matrix(
                    ingot(), ingot(), ingot(),
                    ingot(), item(Material.TRIDENT), ingot(),
                    ingot(), ingot(), ingot()
            );
            case "dynamite1" -> matrix(
                    null, null, null,
                    ingot(), item(Material.TNT), ingot(),
                    null, null, null
            );
            // The centre slot holds a complete stage-one dynamite item, so the second stage is
            // crafted from the first.
            case "dynamite2" -> matrix(
                    ingot(), ingot(), ingot(),
                    ingot(), DragonItems.createDragonDynamiteStageOne(), ingot(),
                    ingot(), ingot(), ingot()
            );
            case "totem" -> matrix(
                    null, ingot(), null,
                    ingot(), item(Material.TOTEM_OF_UNDYING), null,
                    null, ingot(), null
            );
            // The rows are ingot ×3, then ingot, empty, ingot, then an empty bottom row.
            case "helmet" -> matrix(
                    ingot(), ingot(), ingot(),
                    ingot(), null, ingot(),
                    null, null, null
            );
            case "chestplate" -> matrix(
                    ingot(), null, ingot(),
                    ingot(), ingot(), ingot(),
                    ingot(), ingot(), ingot()
            );
            case "leggings" -> matrix(
                    ingot(), ingot(), ingot(),
                    ingot(), null, ingot(),
                    ingot(), null, ingot()
            );
            case "boots" -> matrix(
                    ingot(), null, ingot(),
                    ingot(), null, ingot(),
                    null, null, null
            );
            default -> null;
        };
    }

    /**
     * The text lines carry '&' colour codes. Every id other than the two ingots, including unknown
     * ids, gets the generic default lines.
     */
    public static List<String> recipeSourceInfo(String id) {
        return switch (id) {
            case "ingot" -> List.of(
                    "&7Добывается из усиленного дракона.",
                    "&7Используется во всех драконьих рецептах."
            );
            case "void_ingot" -> List.of(
                    "&7Падает с драконьего визера.",
                    "&7Нужен для активации особых режимов предметов."
            );
            default -> List.of(
                    "&7Рецепт открывается через это меню.",
                    "&7Можно сразу сохранить его в книгу рецептов."
            );
        };
    }

    /**
     * The slots are read left to right and top to bottom: 0-2 is the top row and 6-8 is the bottom
     * row.
     */
    private static ItemStack[] matrix(ItemStack slot0, ItemStack slot1, ItemStack slot2,
                                      ItemStack slot3, ItemStack slot4, ItemStack slot5,
                                      ItemStack slot6, ItemStack slot7, ItemStack slot8) {
        return new ItemStack[]{slot0, slot1, slot2, slot3, slot4, slot5, slot6, slot7, slot8};
    }

    /**
     * Creates a separate ingot stack for each slot, so no two slots share one instance.
     */
    private static ItemStack ingot() {
        return DragonItems.createDragonIngot();
    }

    /**
     * Turns a missing or air material into an empty slot instead of an air stack.
     */
    private static ItemStack item(Material material) {
        return material == null || material.isAir() ? null : new ItemStack(material);
    }

    /**
     * The LinkedHashMap keeps registration order. If two aliases normalised to the same key, the
     * later register call would overwrite the earlier one.
     */
    private static Map<String, String> createAliases() {
        Map<String, String> map = new LinkedHashMap<>();
        register(map, "ingot", "ingot", "dragon_ingot", "слиток", "драконий_слиток");
        register(map, "void_ingot", "void_ingot", "voidingot", "void-ingot", "пустотный_слиток");
        register(map, "sword", "sword", "меч");
        register(map, "pickaxe", "pickaxe", "кирка");
        register(map, "mace", "mace", "булава");
        register(map, "spear", "spear", "копье", "копьё");
        register(map, "trident", "trident", "трезубец");
        register(map, "dynamite1", "dynamite1", "dragon_dynamite_1", "динамит1", "динамит_1");
        register(map, "dynamite2", "dynamite2", "dragon_dynamite_2", "динамит2", "динамит_2");
        register(map, "totem", "totem", "тотем");
        register(map, "helmet", "helmet", "шлем");
        register(map, "chestplate", "chestplate", "нагрудник");
        register(map, "leggings", "leggings", "поножи");
        register(map, "boots", "boots", "ботинки");
        return map;
    }

    /**
     * The canonical id is always added as its own alias, even when the varargs omit it. Repeating
     * it is harmless because it writes the same value.
     */
    private static void register(Map<String, String> map, String canonicalId, String... aliases) {
        List<String> variants = new ArrayList<>(List.of(aliases));
        variants.add(canonicalId);
        for (String alias : variants) {
            map.put(normalizeKey(alias), canonicalId);
        }
    }

    /**
     * Lowercases with Locale.ROOT so the result does not depend on the server's locale. Example:
     * "Void Ingot" becomes "void_ingot". A null input throws NullPointerException, which is why
     * normalizeId checks for null first.
     */
    private static String normalizeKey(String raw) {
        return raw.toLowerCase(Locale.ROOT)
                .replace('ё', 'е')
                .replace(' ', '_')
                .replace('-', '_');
    }
}
