/*
 * Builds the plugin's custom item stacks, then recognises and updates them later. All per-item
 * state lives in each stack's persistent data container, under keys bound to the plugin instance.
 * Each factory takes the display name, lore and enchantments from the plugin configuration and
 * writes at least one identifying key. Ability items also get an active flag and a last-use
 * timestamp of zero. The is*, get* and set* accessors check the identifying key before they read
 * or write, and the setters rebuild the lore so the shown mode and remaining cooldown match the
 * stored values. Cooldowns are worked out on demand from epoch-millisecond timestamps. The
 * refresh* methods rewrite lore only when a stored fingerprint or the lore itself has changed.
 */
package me.yourname.dragonbuff.items;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.yourname.dragonbuff.DragonBuffPlugin;
import me.yourname.dragonbuff.compat.EnchantmentCompat;
import me.yourname.dragonbuff.compat.MaterialCompat;
import me.yourname.dragonbuff.compat.TrimCompat;
import me.yourname.dragonbuff.utils.AbilityTrigger;
import me.yourname.dragonbuff.utils.TextSanitizer;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ArmorMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.trim.ArmorTrim;
import org.bukkit.inventory.meta.trim.TrimMaterial;
import org.bukkit.inventory.meta.trim.TrimPattern;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds only static members and the private constructor blocks instances. Static fields are set in
 * declaration order the first time the class is used, and that includes every key, so first use
 * must come after the plugin instance can be obtained.
 */
public final class DragonItems {

    private static final Material DEFAULT_SPEAR_FALLBACK = MaterialCompat.resolve("NETHERITE_SPEAR", "NETHERITE_HOE", "TRIDENT");
    private static final Material MACE_MATERIAL = MaterialCompat.resolve("MACE", "NETHERITE_AXE");
    /**
     * Can be null. In that case createDragonMace adds no enchantment at all, and HIDE_ENCHANTS is
     * still applied.
     */
    private static final Enchantment MACE_ENCHANTMENT = EnchantmentCompat.resolve("DENSITY", "SHARPNESS");

    /**
     * Whitelist for the configurable spear base material. It holds what MaterialCompat.available
     * keeps of these candidate names, and isSupportedSpearMaterial matches Material enum names
     * against it.
     */
    private static final List<String> SUPPORTED_SPEAR_MATERIAL_NAMES = MaterialCompat.available(
            List.of(
                    "WOODEN_SPEAR",
                    "STONE_SPEAR",
                    "COPPER_SPEAR",
                    "IRON_SPEAR",
                    "GOLDEN_SPEAR",
                    "DIAMOND_SPEAR",
                    "NETHERITE_SPEAR",
                    "NETHERITE_HOE",
                    "TRIDENT"
            )
    );

    /**
     * Candidate trim material names. They are declared above the AVAILABLE lists because those
     * lists are derived from them during static initialisation.
     */
    private static final List<String> SUPPORTED_TRIM_MATERIAL_NAMES = List.of(
            "AMETHYST",
            "QUARTZ",
            "IRON",
            "NETHERITE",
            "REDSTONE",
            "COPPER",
            "GOLD",
            "EMERALD",
            "DIAMOND",
            "LAPIS",
            "RESIN"
    );
    /**
     * Candidate trim pattern names, filtered in the same way by TrimCompat into
     * AVAILABLE_TRIM_PATTERN_NAMES.
     */
    private static final List<String> SUPPORTED_TRIM_PATTERN_NAMES = List.of(
            "SILENCE",
            "SENTRY",
            "DUNE",
            "COAST",
            "WILD",
            "WARD",
            "EYE",
            "VEX",
            "TIDE",
            "SNOUT",
            "RIB",
            "SPIRE",
            "WAYFINDER",
            "SHAPER",
            "RAISER",
            "HOST",
            "FLOW",
            "BOLT"
    );
    /**
     * These filtered lists are what supportedTrimMaterialNames and supportedTrimPatternNames
     * return. When a configured or passed name does not match, the defaults and resolvers fall
     * back to element 0.
     */
    private static final List<String> AVAILABLE_TRIM_MATERIAL_NAMES = TrimCompat.availableMaterials(SUPPORTED_TRIM_MATERIAL_NAMES);
    private static final List<String> AVAILABLE_TRIM_PATTERN_NAMES = TrimCompat.availablePatterns(SUPPORTED_TRIM_PATTERN_NAMES);

    /**
     * Each key calls plugin() during static initialisation. Renaming a key string means stacks
     * made earlier no longer expose that value, so their markers, flags and timestamps read as
     * missing.
     */
    private static final NamespacedKey SWORD_KEY = key("dragon_sword");
    private static final NamespacedKey SWORD_ACTIVE_KEY = key("dragon_sword_active");
    /**
     * Last-use values are epoch milliseconds, and 0 means never used, which computeCooldown turns
     * into no cooldown. The sword, pickaxe and mace last-use keys are public; the other tools'
     * keys are private.
     */
    public static final NamespacedKey SWORD_LAST_USE_KEY = key("dragon_sword_last_use");

    private static final NamespacedKey PICKAXE_KEY = key("dragon_pickaxe");
    private static final NamespacedKey PICKAXE_ACTIVE_KEY = key("dragon_pickaxe_active");
    public static final NamespacedKey PICKAXE_LAST_USE_KEY = key("dragon_pickaxe_last_use");

    private static final NamespacedKey MACE_KEY = key("dragon_mace");
    private static final NamespacedKey MACE_ACTIVE_KEY = key("dragon_mace_active");
    public static final NamespacedKey MACE_LAST_USE_KEY = key("dragon_mace_last_use");

    /**
     * Spear keys mirror the sword layout: marker, active flag and last-use timestamp, all written
     * by createDragonSpear.
     */
    private static final NamespacedKey SPEAR_KEY = key("dragon_spear");
    private static final NamespacedKey SPEAR_ACTIVE_KEY = key("dragon_spear_active");
    private static final NamespacedKey SPEAR_LAST_USE_KEY = key("dragon_spear_last_use");

    /**
     * Trident keys follow the same three-key layout, with the cooldown taken from the
     * active-explosion setting.
     */
    private static final NamespacedKey TRIDENT_KEY = key("dragon_trident");
    private static final NamespacedKey TRIDENT_ACTIVE_KEY = key("dragon_trident_active");
    private static final NamespacedKey TRIDENT_LAST_USE_KEY = key("dragon_trident_last_use");

    /**
     * There is one marker per stage. The stage checks and dynamite getters only test the stage-two
     * key, so any stack without it counts as stage one.
     */
    private static final NamespacedKey DYNAMITE_STAGE_ONE_KEY = key("dragon_dynamite_stage_one");
    private static final NamespacedKey DYNAMITE_STAGE_TWO_KEY = key("dragon_dynamite_stage_two");

    /**
     * Marker for the crafting ingot. isDragonIngot also requires the stack to be a netherite ingot
     * and to lack VOID_INGOT_KEY.
     */
    private static final NamespacedKey INGOT_KEY = key("dragon_ingot");
    private static final NamespacedKey VOID_INGOT_KEY = key("void_ingot");
    /**
     * Unlike the boolean markers, this key stores an INTEGER count of remaining uses.
     * isDragonTotem tests its presence with that type.
     */
    private static final NamespacedKey TOTEM_KEY = key("dragon_totem_uses");
    /**
     * Boots get their own marker, active flag and last-use on top of the ARMOR_ACTIVE_KEY that
     * createDragonArmor writes, so boots carry two active flags.
     */
    private static final NamespacedKey BOOTS_KEY = key("dragon_boots");
    private static final NamespacedKey BOOTS_ACTIVE_KEY = key("dragon_boots_active");
    private static final NamespacedKey BOOTS_LAST_USE_KEY = key("dragon_boots_last_use");
    /**
     * Stores the last fingerprint that applyLoreIfChanged wrote, for example "sword:true:4". Only
     * that method reads or writes it.
     */
    private static final NamespacedKey LORE_STATE_KEY = key("dragon_lore_state");

    /**
     * The helmet, chestplate, leggings and boots all carry this key. Its presence marks the stack
     * as dragon armor and its value is the active flag, so per-piece checks also compare the
     * Material.
     */
    public static final NamespacedKey ARMOR_ACTIVE_KEY = key("dragon_armor_active");
    /**
     * Helmet-only keys: the last time the ability was used, and whether its effect is currently
     * running. While the effect runs, the helmet lore shows effect text in place of the cooldown.
     */
    private static final NamespacedKey HELMET_LAST_USE_KEY = key("dragon_helmet_last_use");
    private static final NamespacedKey HELMET_EFFECT_ACTIVE_KEY = key("dragon_helmet_effect_active");
    private static final NamespacedKey LEGS_LAST_USE_KEY = key("dragon_leggings_last_use");
    private static final NamespacedKey CHEST_LAST_USE_KEY = key("dragon_chestplate_last_use");

    private DragonItems() {
    }

    /**
     * Uses the static instance when it is set and otherwise falls back to Bukkit's lookup by
     * plugin class. Every key creation and config read goes through this method.
     */
    private static DragonBuffPlugin plugin() {
        DragonBuffPlugin instance = DragonBuffPlugin.getInstance();
        return instance != null ? instance : JavaPlugin.getPlugin(DragonBuffPlugin.class);
    }

    private static NamespacedKey key(String value) {
        return new NamespacedKey(plugin(), value);
    }

    /**
     * Normalises the text with TextSanitizer, turns every section sign into '&', then translates
     * the '&' codes. Input in either notation therefore ends up coloured the same way: "§5A"
     * becomes "&5A" and then a purple-coded "A".
     */
    private static String text(String value) {
        return ChatColor.translateAlternateColorCodes('&', TextSanitizer.normalizeText(value).replace('\u00a7', '&'));
    }

    /**
     * The cfg helpers read the plugin configuration on every call and cache nothing, so each build
     * or refresh sees the values current at that moment.
     */
    private static String cfgString(String path, String def) {
        return plugin().getConfig().getString(path, def);
    }

    private static int cfgInt(String path, int def) {
        return plugin().getConfig().getInt(path, def);
    }

    private static long cfgLong(String path, long def) {
        return plugin().getConfig().getLong(path, def);
    }

    private static double cfgDouble(String path, double def) {
        return plugin().getConfig().getDouble(path, def);
    }

    private static boolean cfgBoolean(String path, boolean def) {
        return plugin().getConfig().getBoolean(path, def);
    }

    /**
     * Resolves the configured name with Material.matchMaterial. An unknown name and any air type
     * both return def: with def NETHERITE_HOE, a value of "AIR" or "NOPE" gives NETHERITE_HOE.
     */
    private static Material cfgMaterial(String path, Material def) {
        Material material = Material.matchMaterial(cfgString(path, def.name()));
        return material == null || material.isAir() ? def : material;
    }

    /**
     * Passes the config path and the allowed triggers to AbilityTrigger.display. The first trigger
     * is a separate parameter so a call can never list zero triggers.
     */
    private static String triggerText(String path, AbilityTrigger first, AbilityTrigger... others) {
        return AbilityTrigger.display(path, first, others);
    }

    public static Material getConfiguredSpearMaterial() {
        // Falls back in two steps. cfgMaterial replaces a name that matchMaterial rejects, and
        // this method replaces a real material outside the whitelist: a configured DIAMOND_SWORD
        // resolves to DEFAULT_SPEAR_FALLBACK.
        Material configured = cfgMaterial("items.spear.base-material", DEFAULT_SPEAR_FALLBACK);
        return isSupportedSpearMaterial(configured) ? configured : DEFAULT_SPEAR_FALLBACK;
    }

    public static boolean isSupportedSpearMaterial(Material material) {
        // A null material gives false. Matching is by enum name, so only materials whose names
        // made it into SUPPORTED_SPEAR_MATERIAL_NAMES pass.
        return material != null && SUPPORTED_SPEAR_MATERIAL_NAMES.contains(material.name());
    }

    public static List<String> supportedSpearMaterialNames() {
        return SUPPORTED_SPEAR_MATERIAL_NAMES;
    }

    public static List<String> supportedTrimMaterialNames() {
        return AVAILABLE_TRIM_MATERIAL_NAMES;
    }

    public static List<String> supportedTrimPatternNames() {
        return AVAILABLE_TRIM_PATTERN_NAMES;
    }

    public static String defaultTrimMaterialName() {
        // Trims and upper-cases the config value, so " gold " matches "GOLD". A name not in the
        // available list becomes the first available entry, and "AMETHYST" is returned only when
        // no trim material is available.
        String configured = cfgString("items.armor.trim-material", "AMETHYST").trim().toUpperCase(Locale.ROOT);
        return AVAILABLE_TRIM_MATERIAL_NAMES.contains(configured) ? configured
                : AVAILABLE_TRIM_MATERIAL_NAMES.isEmpty() ? "AMETHYST" : AVAILABLE_TRIM_MATERIAL_NAMES.get(0);
    }

    public static String defaultTrimPatternName() {
        // Patterns follow the same rule: an unavailable name becomes the first available pattern,
        // and "SILENCE" is returned only when that list is empty.
        String configured = cfgString("items.armor.trim-pattern", "SILENCE").trim().toUpperCase(Locale.ROOT);
        return AVAILABLE_TRIM_PATTERN_NAMES.contains(configured) ? configured
                : AVAILABLE_TRIM_PATTERN_NAMES.isEmpty() ? "SILENCE" : AVAILABLE_TRIM_PATTERN_NAMES.get(0);
    }

    private static String armorName(Material material, String fallback) {
        // Only the four netherite armor types have a configurable display name. Any other material
        // returns fallback without looking at the configuration.
        String path = switch (material) {
            case NETHERITE_HELMET -> "items.armor.display-names.helmet";
            case NETHERITE_CHESTPLATE -> "items.armor.display-names.chestplate";
            case NETHERITE_LEGGINGS -> "items.armor.display-names.leggings";
            case NETHERITE_BOOTS -> "items.armor.display-names.boots";
            default -> null;
        };
        return path == null ? fallback : cfgString(path, fallback);
    }

    public static ItemStack createDragonSword() {
        ItemStack item = new ItemStack(Material.NETHERITE_SWORD);
        ItemMeta meta = item.getItemMeta();
        // getItemMeta can return null. The bare stack is then returned with no name, enchantment
        // or marker, so none of the is* checks will recognise it. Every factory below has the same
        // early return.
        if (meta == null) {
            return item;
        }

        // The configured level feeds both the enchantment and the lore line. setSwordActive,
        // setSwordLastUse and refreshSwordLore reread the same key with the same default of 10,
        // which keeps the lore text consistent.
        int sharpness = cfgInt("items.sword.sharpness-level", 10);
        meta.setDisplayName(text(cfgString("items.sword.display-name", "&5&l\u0420\u201d\u0421\u0402\u0420\u00b0\u0420\u0454\u0420\u0455\u0420\u0405\u0420\u0451\u0420\u2116 \u0420\u0458\u0420\u00b5\u0421\u2021")));
        meta.setLore(buildSwordLoreBound(false, sharpness, 0L));
        // The final true lifts the vanilla level cap, so a configured level such as 10 is applied
        // exactly as given.
        meta.addEnchant(Enchantment.SHARPNESS, sharpness, true);
        meta.setUnbreakable(cfgBoolean("items.sword.unbreakable", true));

        // Writes the marker, an inactive flag and a last use of zero. With zero,
        // computeSwordRemaining returns 0, so a new sword shows as ready.
        meta.getPersistentDataContainer().set(SWORD_KEY, PersistentDataType.BOOLEAN, true);
        meta.getPersistentDataContainer().set(SWORD_ACTIVE_KEY, PersistentDataType.BOOLEAN, false);
        meta.getPersistentDataContainer().set(SWORD_LAST_USE_KEY, PersistentDataType.LONG, 0L);

        item.setItemMeta(meta);
        return item;
    }

    public static ItemStack createDragonPickaxe() {
        ItemStack item = new ItemStack(Material.NETHERITE_PICKAXE);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }

        // Efficiency comes from config with a default of 10 and is applied above the vanilla cap.
        // The lore does not depend on this level.
        int efficiency = cfgInt("items.pickaxe.efficiency-level", 10);
        meta.setDisplayName(text(cfgString("items.pickaxe.display-name", "&5&l\u0420\u201d\u0421\u0402\u0420\u00b0\u0420\u0454\u0420\u0455\u0420\u0405\u0421\u040a\u0421\u040f \u0420\u0454\u0420\u0451\u0421\u0402\u0420\u0454\u0420\u00b0")));
        meta.setLore(buildPickaxeLoreBound(false, 0L));
        meta.addEnchant(Enchantment.EFFICIENCY, efficiency, true);
        meta.setUnbreakable(cfgBoolean("items.pickaxe.unbreakable", true));

        meta.getPersistentDataContainer().set(PICKAXE_KEY, PersistentDataType.BOOLEAN, true);
        meta.getPersistentDataContainer().set(PICKAXE_ACTIVE_KEY, PersistentDataType.BOOLEAN, false);
        meta.getPersistentDataContainer().set(PICKAXE_LAST_USE_KEY, PersistentDataType.LONG, 0L);

        item.setItemMeta(meta);
        return item;
    }

    public static ItemStack createDragonMace() {
        // MACE_MATERIAL can be a substitute type, so maces are recognised only through MACE_KEY
        // and never by Material.
        ItemStack item = new ItemStack(MACE_MATERIAL);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }

        meta.setDisplayName(text(cfgString("items.mace.display-name", "&5&l\u0420\u201d\u0421\u0402\u0420\u00b0\u0420\u0454\u0420\u0455\u0420\u0405\u0421\u040a\u0421\u040f \u0420\u00b1\u0421\u0453\u0420\u00bb\u0420\u00b0\u0420\u0406\u0420\u00b0")));
        meta.setLore(buildMaceLoreBound(false, 0L));
        meta.setUnbreakable(cfgBoolean("items.mace.unbreakable", true));
        // The enchantment is optional because MACE_ENCHANTMENT can be null. HIDE_ENCHANTS keeps
        // whatever enchantments the stack has out of the tooltip.
        if (MACE_ENCHANTMENT != null) {
            meta.addEnchant(MACE_ENCHANTMENT, 1, true);
        }
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);

        meta.getPersistentDataContainer().set(MACE_KEY, PersistentDataType.BOOLEAN, true);
        meta.getPersistentDataContainer().set(MACE_ACTIVE_KEY, PersistentDataType.BOOLEAN, false);
        meta.getPersistentDataContainer().set(MACE_LAST_USE_KEY, PersistentDataType.LONG, 0L);

        item.setItemMeta(meta);
        return item;
    }

    public static ItemStack createDragonSpear() {
        // The base type comes from configuration through getConfiguredSpearMaterial, so spears
        // created under different configs can differ in type. isDragonSpear checks only SPEAR_KEY.
        ItemStack item = new ItemStack(getConfiguredSpearMaterial());
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }

        int sharpness = cfgInt("items.spear.sharpness-level", 7);
        meta.setDisplayName(text(cfgString("items.spear.display-name", "&5&l\u0420\u201d\u0421\u0402\u0420\u00b0\u0420\u0454\u0420\u0455\u0420\u0405\u0421\u040a\u0420\u00b5 \u0420\u0454\u0420\u0455\u0420\u0457\u0421\u040a\u0421\u2018")));
        meta.setLore(buildSpearLoreBound(false, 0L));
        meta.setUnbreakable(cfgBoolean("items.spear.unbreakable", true));
        meta.addEnchant(Enchantment.SHARPNESS, sharpness, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);

        meta.getPersistentDataContainer().set(SPEAR_KEY, PersistentDataType.BOOLEAN, true);
        meta.getPersistentDataContainer().set(SPEAR_ACTIVE_KEY, PersistentDataType.BOOLEAN, false);
        meta.getPersistentDataContainer().set(SPEAR_LAST_USE_KEY, PersistentDataType.LONG, 0L);

        item.setItemMeta(meta);
        return item;
    }

    public static ItemStack createDragonTrident() {
        ItemStack item = new ItemStack(Material.TRIDENT);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }

        // Impaling comes from config with a default of 7, ignores the level cap, and is hidden
        // from the tooltip by HIDE_ENCHANTS.
        int impaling = cfgInt("items.trident.impaling-level", 7);
        meta.setDisplayName(text(cfgString("items.trident.display-name", "&5&l\u0420\u201d\u0421\u0402\u0420\u00b0\u0420\u0454\u0420\u0455\u0420\u0405\u0420\u0451\u0420\u2116 \u0421\u201a\u0421\u0402\u0420\u00b5\u0420\u00b7\u0421\u0453\u0420\u00b1\u0420\u00b5\u0421\u2020")));
        meta.setLore(buildTridentLoreBound(false, 0L));
        meta.setUnbreakable(cfgBoolean("items.trident.unbreakable", true));
        meta.addEnchant(Enchantment.IMPALING, impaling, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);

        meta.getPersistentDataContainer().set(TRIDENT_KEY, PersistentDataType.BOOLEAN, true);
        meta.getPersistentDataContainer().set(TRIDENT_ACTIVE_KEY, PersistentDataType.BOOLEAN, false);
        meta.getPersistentDataContainer().set(TRIDENT_LAST_USE_KEY, PersistentDataType.LONG, 0L);

        item.setItemMeta(meta);
        return item;
    }

    public static ItemStack createDragonDynamiteStageOne() {
        // Multiplier and fuse are read here only to write the lore. The dynamite getters reread
        // the same paths when they are called, so if the config changes in between, the lore can
        // disagree with behaviour.
        return createDragonDynamite(
                DYNAMITE_STAGE_ONE_KEY,
                "items.dynamite.stage-1.display-name",
                "&c&l\u0420\u201d\u0421\u0402\u0420\u00b0\u0420\u0454\u0420\u0455\u0420\u0405\u0420\u0451\u0420\u2116 \u0420\u0491\u0420\u0451\u0420\u0405\u0420\u00b0\u0420\u0458\u0420\u0451\u0421\u201a I",
                "I",
                cfgDouble("items.dynamite.stage-1.explosion-multiplier", 50.0D),
                cfgInt("items.dynamite.stage-1.fuse-ticks", 120)
        );
    }

    public static ItemStack createDragonDynamiteStageTwo() {
        return createDragonDynamite(
                DYNAMITE_STAGE_TWO_KEY,
                "items.dynamite.stage-2.display-name",
                "&4&l\u0420\u201d\u0421\u0402\u0420\u00b0\u0420\u0454\u0420\u0455\u0420\u0405\u0420\u0451\u0420\u2116 \u0420\u0491\u0420\u0451\u0420\u0405\u0420\u00b0\u0420\u0458\u0420\u0451\u0421\u201a II",
                "II",
                cfgDouble("items.dynamite.stage-2.explosion-multiplier", 400.0D),
                cfgInt("items.dynamite.stage-2.fuse-ticks", 160)
        );
    }

    public static ItemStack createDragonDynamite(int stage) {
        // Any stage of 2 or more gives stage two, and everything else, including 0 and negative
        // values, gives stage one. createDragonDynamite(5) therefore returns a stage-two item.
        return stage >= 2 ? createDragonDynamiteStageTwo() : createDragonDynamiteStageOne();
    }

    public static ItemStack createDragonIngot() {
        ItemStack item = new ItemStack(Material.NETHERITE_INGOT);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }

        meta.setDisplayName(text(cfgString("items.dragon-ingot.display-name", "&5&l\u0420\u201d\u0421\u0402\u0420\u00b0\u0420\u0454\u0420\u0455\u0420\u0405\u0420\u0451\u0420\u2116 \u0421\u0403\u0420\u00bb\u0420\u0451\u0421\u201a\u0420\u0455\u0420\u0454")));
        meta.setLore(List.of(
                text("&8[\u0420\u045a\u0420\u00b0\u0421\u201a\u0420\u00b5\u0421\u0402\u0420\u0451\u0420\u00b0\u0420\u00bb] &7\u0420\u0098\u0421\u0403\u0420\u0457\u0420\u0455\u0420\u00bb\u0421\u040a\u0420\u00b7\u0421\u0453\u0420\u00b5\u0421\u201a\u0421\u0403\u0421\u040f \u0420\u0491\u0420\u00bb\u0421\u040f \u0420\u0454\u0421\u0402\u0420\u00b0\u0421\u201e\u0421\u201a\u0420\u00b0 \u0420\u0491\u0421\u0402\u0420\u00b0\u0420\u0454\u0420\u0455\u0420\u0405\u0421\u040a\u0420\u0451\u0421\u2026 \u0420\u0457\u0421\u0402\u0420\u00b5\u0420\u0491\u0420\u0458\u0420\u00b5\u0421\u201a\u0420\u0455\u0420\u0406"),
                text("&8[\u0420\u0098\u0421\u0403\u0421\u201a\u0420\u0455\u0421\u2021\u0420\u0405\u0420\u0451\u0420\u0454] &d\u0420\u201d\u0420\u0455\u0420\u00b1\u0421\u2039\u0420\u0406\u0420\u00b0\u0420\u00b5\u0421\u201a\u0421\u0403\u0421\u040f \u0421\u0403 \u0421\u0453\u0421\u0403\u0420\u0451\u0420\u00bb\u0420\u00b5\u0420\u0405\u0420\u0405\u0420\u0455\u0420\u0456\u0420\u0455 \u0420\u0491\u0421\u0402\u0420\u00b0\u0420\u0454\u0420\u0455\u0420\u0405\u0420\u00b0")
        ));
        // A level-1 enchantment together with HIDE_ENCHANTS gives the stack the enchanted glint
        // without listing anything. The dynamite, void ingot and totem use the same pair.
        meta.addEnchant(Enchantment.LUCK_OF_THE_SEA, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        // Only the marker is stored, with no active flag or timestamp. isDragonIngot still
        // requires the netherite ingot type.
        meta.getPersistentDataContainer().set(INGOT_KEY, PersistentDataType.BOOLEAN, true);
        item.setItemMeta(meta);
        return item;
    }

    private static ItemStack createDragonDynamite(
            NamespacedKey marker,
            String displayPath,
            String defaultName,
            String stageLabel,
            double multiplier,
            int fuseTicks
    ) {
        // Builder shared by both stages. The caller passes in the marker, so a stage-one item
        // carries only DYNAMITE_STAGE_ONE_KEY and a stage-two item only DYNAMITE_STAGE_TWO_KEY.
        ItemStack item = new ItemStack(Material.TNT);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }

        meta.setDisplayName(text(cfgString(displayPath, defaultName)));
        meta.setLore(buildDynamiteLore(stageLabel, multiplier, fuseTicks));
        meta.addEnchant(Enchantment.LUCK_OF_THE_SEA, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        meta.getPersistentDataContainer().set(marker, PersistentDataType.BOOLEAN, true);

        item.setItemMeta(meta);
        return item;
    }

    public static ItemStack createVoidIngot() {
        // Built on an echo shard, so the netherite-ingot type check in isDragonIngot never matches
        // it. isVoidIngot recognises it through VOID_INGOT_KEY alone.
        ItemStack item = new ItemStack(Material.ECHO_SHARD);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }

        meta.setDisplayName(text(cfgString("items.void-ingot.display-name", "&5&l\u0420\u045f\u0421\u0453\u0421\u0403\u0421\u201a\u0420\u0455\u0421\u201a\u0420\u0405\u0421\u2039\u0420\u2116 \u0421\u0403\u0420\u00bb\u0420\u0451\u0421\u201a\u0420\u0455\u0420\u0454")));
        meta.setLore(List.of(
                text("&8[\u0420\u0098\u0421\u0403\u0420\u0457\u0420\u0455\u0420\u00bb\u0421\u040a\u0420\u00b7\u0420\u0455\u0420\u0406\u0420\u00b0\u0420\u0405\u0420\u0451\u0420\u00b5] &7\u0420\u0452\u0420\u0454\u0421\u201a\u0420\u0451\u0420\u0406\u0420\u0451\u0421\u0402\u0421\u0453\u0420\u00b5\u0421\u201a \u0420\u0455\u0421\u0403\u0420\u0455\u0420\u00b1\u0421\u2039\u0420\u00b5 \u0421\u0402\u0420\u00b5\u0420\u00b6\u0420\u0451\u0420\u0458\u0421\u2039 \u0420\u0455\u0421\u0402\u0421\u0453\u0420\u00b6\u0420\u0451\u0421\u040f \u0420\u0451 \u0420\u00b1\u0421\u0402\u0420\u0455\u0420\u0405\u0420\u0451"),
                text("&8[\u0420\u0459\u0420\u00b0\u0420\u0454 \u0420\u0451\u0421\u0403\u0420\u0457\u0420\u0455\u0420\u00bb\u0421\u040a\u0420\u00b7\u0420\u0455\u0420\u0406\u0420\u00b0\u0421\u201a\u0421\u040a] &7\u0420\u201d\u0420\u00b5\u0421\u0402\u0420\u00b6\u0420\u0451\u0421\u201a\u0420\u00b5 \u0421\u0403\u0420\u00bb\u0420\u0451\u0421\u201a\u0420\u0455\u0420\u0454 \u0420\u0406 \u0420\u0455\u0420\u0491\u0420\u0405\u0420\u0455\u0420\u2116 \u0421\u0402\u0421\u0453\u0420\u0454\u0420\u00b5 \u0420\u0451 \u0420\u0457\u0421\u0402\u0420\u00b5\u0420\u0491\u0420\u0458\u0420\u00b5\u0421\u201a \u0420\u0406 \u0420\u0491\u0421\u0402\u0421\u0453\u0420\u0456\u0420\u0455\u0420\u2116"),
                text("&8[\u0420\u201d\u0420\u00b5\u0420\u2116\u0421\u0403\u0421\u201a\u0420\u0406\u0420\u0451\u0420\u00b5] &e\u0420\u045f\u0420\u0459\u0420\u045a \u0420\u0457\u0421\u0453\u0421\u0403\u0421\u201a\u0420\u0455\u0421\u201a\u0420\u0405\u0421\u2039\u0420\u0458 \u0421\u0403\u0420\u00bb\u0420\u0451\u0421\u201a\u0420\u0454\u0420\u0455\u0420\u0458")
        ));
        meta.addEnchant(Enchantment.LUCK_OF_THE_SEA, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        meta.getPersistentDataContainer().set(VOID_INGOT_KEY, PersistentDataType.BOOLEAN, true);
        item.setItemMeta(meta);
        return item;
    }

    public static ItemStack createDragonTotem() {
        ItemStack item = new ItemStack(Material.TOTEM_OF_UNDYING);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }

        // A new totem starts with max-uses remaining. That value goes into both the integer key
        // and the last lore line, and buildTotemLore reads max-uses again for its first line.
        int uses = cfgInt("items.totem.max-uses", 2);
        meta.setDisplayName(text(cfgString("items.totem.display-name", "&5&l\u0420\u201d\u0421\u0402\u0420\u00b0\u0420\u0454\u0420\u0455\u0420\u0405\u0420\u0451\u0420\u2116 \u0421\u201a\u0420\u0455\u0421\u201a\u0420\u00b5\u0420\u0458")));
        meta.setLore(buildTotemLore(uses));
        meta.addEnchant(Enchantment.LUCK_OF_THE_SEA, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        meta.getPersistentDataContainer().set(TOTEM_KEY, PersistentDataType.INTEGER, uses);
        item.setItemMeta(meta);
        return item;
    }

    public static ItemStack createDragonHelmet() {
        // createDragonArmor has already written the name, generic lore, protection,
        // ARMOR_ACTIVE_KEY and trim. The helmet then adds its own keys and replaces the lore.
        ItemStack item = createDragonArmor(Material.NETHERITE_HELMET, armorName(Material.NETHERITE_HELMET, "&5&l\u0420\u201d\u0421\u0402\u0420\u00b0\u0420\u0454\u0420\u0455\u0420\u0405\u0420\u0451\u0420\u2116 \u0421\u20ac\u0420\u00bb\u0420\u00b5\u0420\u0458"));
        // The meta is fetched again from the finished stack so these additions build on what
        // createDragonArmor saved. The generic lore from that step is overwritten below.
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        meta.getPersistentDataContainer().set(HELMET_LAST_USE_KEY, PersistentDataType.LONG, 0L);
        // The effect flag starts false so the last lore line shows the cooldown state rather than
        // the effect text.
        meta.getPersistentDataContainer().set(HELMET_EFFECT_ACTIVE_KEY, PersistentDataType.BOOLEAN, false);
        meta.setLore(buildHelmetLoreBound(false, 0L, false));
        item.setItemMeta(meta);
        return item;
    }

    public static ItemStack createDragonChestplate() {
        ItemStack item = createDragonArmor(
                Material.NETHERITE_CHESTPLATE,
                armorName(Material.NETHERITE_CHESTPLATE, "&5&l\u0420\u201d\u0421\u0402\u0420\u00b0\u0420\u0454\u0420\u0455\u0420\u0405\u0420\u0451\u0420\u2116 \u0420\u0405\u0420\u00b0\u0420\u0456\u0421\u0402\u0421\u0453\u0420\u0491\u0420\u0405\u0420\u0451\u0420\u0454")
        );
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        // The chestplate gets only a last-use key. It has no marker of its own and is recognised
        // by ARMOR_ACTIVE_KEY together with its Material.
        meta.getPersistentDataContainer().set(CHEST_LAST_USE_KEY, PersistentDataType.LONG, 0L);
        meta.setLore(buildChestplateLoreBound(false, 0L));
        item.setItemMeta(meta);
        return item;
    }

    public static ItemStack createDragonLeggings() {
        ItemStack item = createDragonArmor(Material.NETHERITE_LEGGINGS, armorName(Material.NETHERITE_LEGGINGS, "&5&l\u0420\u201d\u0421\u0402\u0420\u00b0\u0420\u0454\u0420\u0455\u0420\u0405\u0421\u040a\u0420\u0451 \u0420\u0457\u0420\u0455\u0420\u0405\u0420\u0455\u0420\u00b6\u0420\u0451"));
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        // The leggings likewise get only a last-use key on top of the shared armor flag.
        // isDragonLeggings needs both that key and the netherite leggings type.
        meta.getPersistentDataContainer().set(LEGS_LAST_USE_KEY, PersistentDataType.LONG, 0L);
        meta.setLore(buildLeggingsLoreBound(false, 0L));
        item.setItemMeta(meta);
        return item;
    }

    public static ItemStack createDragonBoots() {
        ItemStack item = createDragonArmor(Material.NETHERITE_BOOTS, armorName(Material.NETHERITE_BOOTS, "&5&l\u0420\u201d\u0421\u0402\u0420\u00b0\u0420\u0454\u0420\u0455\u0420\u0405\u0421\u040a\u0420\u0451 \u0420\u00b1\u0420\u0455\u0421\u201a\u0420\u0451\u0420\u0405\u0420\u0454\u0420\u0451"));
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }

        // Boots add their marker, active flag and last-use on top of ARMOR_ACTIVE_KEY, so
        // isDragonBoots works without checking the Material.
        PersistentDataContainer data = meta.getPersistentDataContainer();
        data.set(BOOTS_KEY, PersistentDataType.BOOLEAN, true);
        data.set(BOOTS_ACTIVE_KEY, PersistentDataType.BOOLEAN, false);
        data.set(BOOTS_LAST_USE_KEY, PersistentDataType.LONG, 0L);
        meta.setLore(buildBootsLore(false, 0L));
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Common armor builder. It sets the configured name, the generic inactive lore, a protection
     * level above the vanilla cap, the unbreakable flag, ARMOR_ACTIVE_KEY false and the default
     * trim.
     */
    private static ItemStack createDragonArmor(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }

        meta.setDisplayName(text(name));
        meta.setLore(buildArmorLore(false));
        meta.addEnchant(Enchantment.PROTECTION, cfgInt("items.armor.protection-level", 5), true);
        meta.setUnbreakable(cfgBoolean("items.armor.unbreakable", true));
        meta.getPersistentDataContainer().set(ARMOR_ACTIVE_KEY, PersistentDataType.BOOLEAN, false);
        // Only ArmorMeta can hold a trim. The ArmorMeta overload changes meta in place, and the
        // setItemMeta below saves the trim along with everything else.
        if (meta instanceof ArmorMeta armorMeta) {
            applyArmorTrim(armorMeta, defaultTrimMaterialName(), defaultTrimPatternName());
        }

        item.setItemMeta(meta);
        return item;
    }

    public static TrimMaterial resolveTrimMaterial(String materialName) {
        // A null name falls back to the first available name, or to "AMETHYST" when none are
        // available. Other names are upper-cased but not trimmed, and TrimCompat.material receives
        // the same fallback name.
        String fallback = AVAILABLE_TRIM_MATERIAL_NAMES.isEmpty() ? "AMETHYST" : AVAILABLE_TRIM_MATERIAL_NAMES.get(0);
        String normalized = materialName == null ? fallback : materialName.toUpperCase(Locale.ROOT);
        return TrimCompat.material(normalized, fallback);
    }

    public static TrimPattern resolveTrimPattern(String patternName) {
        // Patterns resolve the same way: null becomes the first available pattern or "SILENCE",
        // and other names are only upper-cased before TrimCompat.pattern is called.
        String fallback = AVAILABLE_TRIM_PATTERN_NAMES.isEmpty() ? "SILENCE" : AVAILABLE_TRIM_PATTERN_NAMES.get(0);
        String normalized = patternName == null ? fallback : patternName.toUpperCase(Locale.ROOT);
        return TrimCompat.pattern(normalized, fallback);
    }

    public static boolean applyArmorTrim(ItemStack item, String materialName, String patternName) {
        // Returns false for null stacks, air stacks and any meta that is not ArmorMeta. The stack
        // is written back only when the trim actually changed.
        if (item == null || item.getType().isAir()) {
            return false;
        }
        if (!(item.getItemMeta() instanceof ArmorMeta armorMeta)) {
            return false;
        }

        boolean changed = applyArmorTrim(armorMeta, materialName, patternName);
        if (changed) {
            item.setItemMeta(armorMeta);
        }
        return changed;
    }

    public static boolean applyArmorTrim(ArmorMeta meta, String materialName, String patternName) {
        // Resolves both names to trim objects with the resolvers above, then hands off to the
        // object overload.
        return applyArmorTrim(meta, resolveTrimMaterial(materialName), resolveTrimPattern(patternName));
    }

    public static boolean applyArmorTrim(ArmorMeta meta, TrimMaterial material, TrimPattern pattern) {
        // Any null argument returns false and leaves the meta unchanged, so a resolver that yields
        // null keeps the existing trim.
        if (meta == null || material == null || pattern == null) {
            return false;
        }

        ArmorTrim currentTrim = meta.getTrim();
        // If the trim already has the same material and pattern, returns false, which lets the
        // ItemStack overload skip setItemMeta.
        if (currentTrim != null && currentTrim.getMaterial().equals(material) && currentTrim.getPattern().equals(pattern)) {
            return false;
        }

        meta.setTrim(new ArmorTrim(material, pattern));
        return true;
    }

    private static List<String> buildSwordLore(boolean active, int sharpness, long remainingSeconds) {
        // Six fixed lines. Index 2 picks one of two texts depending on active. Index 5 shows
        // formatDuration(remaining) when remaining is above zero and a fixed text otherwise.
        // buildSwordLoreBound overwrites index 4, so the order of these lines has to stay as it
        // is.
        return List.of(
                text("&8[\u0420\u0408\u0421\u0402\u0420\u0455\u0420\u0405] &6\u0420\u045b\u0421\u0403\u0421\u201a\u0421\u0402\u0420\u0455\u0421\u201a\u0420\u00b0 " + sharpness),
                text("&8[\u0420\u040e\u0420\u0457\u0420\u0455\u0421\u0403\u0420\u0455\u0420\u00b1\u0420\u0405\u0420\u0455\u0421\u0403\u0421\u201a\u0421\u040a] &c\u0420\u2019\u0420\u00b7\u0421\u0402\u0421\u2039\u0420\u0406\u0420\u0405\u0420\u0455\u0420\u2116 \u0420\u0455\u0420\u0456\u0420\u0405\u0420\u00b5\u0420\u0405\u0420\u0405\u0421\u2039\u0420\u2116 \u0421\u20ac\u0420\u00b0\u0421\u0402"),
                text(active ? "&8[\u0420\u00a0\u0420\u00b5\u0420\u00b6\u0420\u0451\u0420\u0458] &a\u0420\u0452\u0420\u0454\u0421\u201a\u0420\u0451\u0420\u0406\u0420\u0451\u0421\u0402\u0420\u0455\u0420\u0406\u0420\u00b0\u0420\u0405" : "&8[\u0420\u00a0\u0420\u00b5\u0420\u00b6\u0420\u0451\u0420\u0458] &c\u0420\u045c\u0420\u00b5 \u0420\u00b0\u0420\u0454\u0421\u201a\u0420\u0451\u0420\u0406\u0420\u0451\u0421\u0402\u0420\u0455\u0420\u0406\u0420\u00b0\u0420\u0405"),
                text("&8[\u0420\u0452\u0420\u0454\u0421\u201a\u0420\u0451\u0420\u0406\u0420\u00b0\u0421\u2020\u0420\u0451\u0421\u040f] &7\u0420\u045f\u0421\u0453\u0421\u0403\u0421\u201a\u0420\u0455\u0421\u201a\u0420\u0405\u0421\u2039\u0420\u2116 \u0421\u0403\u0420\u00bb\u0420\u0451\u0421\u201a\u0420\u0455\u0420\u0454 + \u0420\u045f\u0420\u0459\u0420\u045a"),
                text("&8[\u0420\u0098\u0421\u0403\u0420\u0457\u0420\u0455\u0420\u00bb\u0421\u040a\u0420\u00b7\u0420\u0455\u0420\u0406\u0420\u00b0\u0420\u0405\u0420\u0451\u0420\u00b5] &eShift + Q"),
                text(remainingSeconds > 0 ? "&8[\u0420\u0459\u0420\u201d] &e" + formatDuration(remainingSeconds) : "&8[\u0420\u0459\u0420\u201d] &a\u0420\u201c\u0420\u0455\u0421\u201a\u0420\u0455\u0420\u0406\u0420\u0455")
        );
    }

    private static List<String> buildPickaxeLore(boolean active, long remainingSeconds) {
        // Same six-line layout as the sword: index 2 follows active, index 5 shows the cooldown,
        // and buildPickaxeLoreBound overwrites index 4.
        return List.of(
                text("&8[\u0420\u045f\u0420\u00b0\u0421\u0403\u0421\u0403\u0420\u0451\u0420\u0406\u0420\u0405\u0420\u0455] &73x3 \u0420\u0457\u0421\u0402\u0420\u0451 \u0420\u0491\u0420\u0455\u0420\u00b1\u0421\u2039\u0421\u2021\u0420\u00b5 \u0420\u00b1\u0420\u00bb\u0420\u0455\u0420\u0454\u0420\u0455\u0420\u0406"),
                text("&8[\u0420\u040e\u0420\u0457\u0420\u0455\u0421\u0403\u0420\u0455\u0420\u00b1\u0420\u0405\u0420\u0455\u0421\u0403\u0421\u201a\u0421\u040a] &d\u0420\u045a\u0420\u0456\u0420\u0405\u0420\u0455\u0420\u0406\u0420\u00b5\u0420\u0405\u0420\u0405\u0420\u00b0\u0421\u040f \u0421\u0402\u0420\u00b0\u0421\u0403\u0421\u2021\u0420\u0451\u0421\u0403\u0421\u201a\u0420\u0454\u0420\u00b0"),
                text(active ? "&8[\u0420\u00a0\u0420\u00b5\u0420\u00b6\u0420\u0451\u0420\u0458] &a\u0420\u0452\u0420\u0454\u0421\u201a\u0420\u0451\u0420\u0406\u0420\u0451\u0421\u0402\u0420\u0455\u0420\u0406\u0420\u00b0\u0420\u0405" : "&8[\u0420\u00a0\u0420\u00b5\u0420\u00b6\u0420\u0451\u0420\u0458] &c\u0420\u045c\u0420\u00b5 \u0420\u00b0\u0420\u0454\u0421\u201a\u0420\u0451\u0420\u0406\u0420\u0451\u0421\u0402\u0420\u0455\u0420\u0406\u0420\u00b0\u0420\u0405"),
                text("&8[\u0420\u0452\u0420\u0454\u0421\u201a\u0420\u0451\u0420\u0406\u0420\u00b0\u0421\u2020\u0420\u0451\u0421\u040f] &7\u0420\u045f\u0421\u0453\u0421\u0403\u0421\u201a\u0420\u0455\u0421\u201a\u0420\u0405\u0421\u2039\u0420\u2116 \u0421\u0403\u0420\u00bb\u0420\u0451\u0421\u201a\u0420\u0455\u0420\u0454 + \u0420\u045f\u0420\u0459\u0420\u045a"),
                text("&8[\u0420\u0098\u0421\u0403\u0420\u0457\u0420\u0455\u0420\u00bb\u0421\u040a\u0420\u00b7\u0420\u0455\u0420\u0406\u0420\u00b0\u0420\u0405\u0420\u0451\u0420\u00b5] &eShift + F"),
                text(remainingSeconds > 0 ? "&8[\u0420\u0459\u0420\u201d] &e" + formatDuration(remainingSeconds) : "&8[\u0420\u0459\u0420\u201d] &a\u0420\u201c\u0420\u0455\u0421\u201a\u0420\u0455\u0420\u0406\u0420\u0455")
        );
    }

    /**
     * The mace base has five lines and no mode line; buildMaceLoreBound inserts one at index 2.
     * Gust range and charge seconds are read from config on every build, with defaults of 50 and
     * 2.
     */
    private static List<String> buildMaceLore(long remainingSeconds) {
        List<String> lore = new ArrayList<>();
        lore.add(text("&8[\u0420\u040e\u0420\u0457\u0420\u0455\u0421\u0403\u0420\u0455\u0420\u00b1\u0420\u0405\u0420\u0455\u0421\u0403\u0421\u201a\u0421\u040a] &7\u0420\u2014\u0420\u00b0\u0421\u0402\u0421\u040f\u0420\u0491 \u0420\u0406\u0420\u00b5\u0421\u201a\u0421\u0402\u0420\u00b0 \u0421\u0403\u0420\u0454\u0420\u0406\u0420\u0455\u0420\u00b7\u0421\u040a \u0420\u00b1\u0420\u00bb\u0420\u0455\u0420\u0454\u0420\u0451"));
        lore.add(text("&8[\u0420\u201d\u0420\u00b0\u0420\u00bb\u0421\u040a\u0420\u0405\u0420\u0455\u0421\u0403\u0421\u201a\u0421\u040a] &b\u0420\u201d\u0420\u0455 " + cfgInt("items.mace.gust-range-blocks", 50) + " \u0420\u00b1\u0420\u00bb\u0420\u0455\u0420\u0454\u0420\u0455\u0420\u0406"));
        lore.add(text("&8[\u0420\u0098\u0421\u0403\u0420\u0457\u0420\u0455\u0420\u00bb\u0421\u040a\u0420\u00b7\u0420\u0455\u0420\u0406\u0420\u00b0\u0420\u0405\u0420\u0451\u0420\u00b5] &eShift + F &7(\u0420\u00b7\u0420\u00b0\u0421\u0402\u0421\u040f\u0420\u0491\u0420\u0454\u0420\u00b0 " + cfgInt("items.mace.charge-seconds", 2) + " \u0421\u0403\u0420\u00b5\u0420\u0454.)"));
        lore.add(text(remainingSeconds > 0 ? "&8[\u0420\u0459\u0420\u201d] &e" + formatDuration(remainingSeconds) : "&8[\u0420\u0459\u0420\u201d] &a\u0420\u201c\u0420\u0455\u0421\u201a\u0420\u0455\u0420\u0406\u0420\u0455"));
        lore.add(text("&8[\u0420\u045f\u0420\u00b0\u0421\u0403\u0421\u0403\u0420\u0451\u0420\u0406\u0420\u0405\u0420\u0455] &7\u0420\u0408\u0421\u0403\u0420\u0451\u0420\u00bb\u0420\u00b5\u0420\u0405\u0420\u0405\u0420\u0455\u0420\u00b5 \u0420\u0455\u0421\u201a\u0421\u201a\u0420\u00b0\u0420\u00bb\u0420\u0454\u0420\u0451\u0420\u0406\u0420\u00b0\u0420\u0405\u0420\u0451\u0420\u00b5 \u0420\u0457\u0421\u0402\u0420\u0451 \u0421\u0453\u0420\u0491\u0420\u00b0\u0421\u0402\u0420\u00b5"));
        return lore;
    }

    private static List<String> buildSpearLore(boolean active, long remainingSeconds) {
        // Six lines with the mode at index 2 and the cooldown last. buildSpearLoreBound replaces
        // index 4.
        List<String> lore = new ArrayList<>();
        lore.add(text("&8[\u0420\u040e\u0420\u0457\u0420\u0455\u0421\u0403\u0420\u0455\u0420\u00b1\u0420\u0405\u0420\u0455\u0421\u0403\u0421\u201a\u0421\u040a] &b\u0420\u201d\u0421\u0402\u0420\u00b0\u0420\u0454\u0420\u0455\u0420\u0405\u0420\u0451\u0420\u2116 \u0420\u00bb\u0421\u0453\u0421\u2021"));
        lore.add(text("&8[\u0420\u00ad\u0421\u201e\u0421\u201e\u0420\u00b5\u0420\u0454\u0421\u201a] &7\u0420\u203a\u0421\u0453\u0421\u2021 \u0420\u0457\u0421\u0402\u0420\u0455\u0420\u00b6\u0420\u0451\u0420\u0456\u0420\u00b0\u0420\u00b5\u0421\u201a \u0421\u2020\u0420\u00b5\u0420\u00bb\u0421\u040a \u0420\u0451 \u0420\u0457\u0421\u0402\u0420\u0455\u0421\u2026\u0420\u0455\u0420\u0491\u0420\u0451\u0421\u201a \u0420\u0457\u0420\u0455 \u0420\u0457\u0421\u0402\u0421\u040f\u0420\u0458\u0420\u0455\u0420\u2116"));
        lore.add(text(active ? "&8[\u0420\u00a0\u0420\u00b5\u0420\u00b6\u0420\u0451\u0420\u0458] &a\u0420\u0452\u0420\u0454\u0421\u201a\u0420\u0451\u0420\u0406\u0420\u0451\u0421\u0402\u0420\u0455\u0420\u0406\u0420\u00b0\u0420\u0405" : "&8[\u0420\u00a0\u0420\u00b5\u0420\u00b6\u0420\u0451\u0420\u0458] &c\u0420\u045c\u0420\u00b5 \u0420\u00b0\u0420\u0454\u0421\u201a\u0420\u0451\u0420\u0406\u0420\u0451\u0421\u0402\u0420\u0455\u0420\u0406\u0420\u00b0\u0420\u0405"));
        lore.add(text("&8[\u0420\u0452\u0420\u0454\u0421\u201a\u0420\u0451\u0420\u0406\u0420\u00b0\u0421\u2020\u0420\u0451\u0421\u040f] &7\u0420\u045f\u0421\u0453\u0421\u0403\u0421\u201a\u0420\u0455\u0421\u201a\u0420\u0405\u0421\u2039\u0420\u2116 \u0421\u0403\u0420\u00bb\u0420\u0451\u0421\u201a\u0420\u0455\u0420\u0454 + \u0420\u045f\u0420\u0459\u0420\u045a"));
        lore.add(text("&8[\u0420\u0098\u0421\u0403\u0420\u0457\u0420\u0455\u0420\u00bb\u0421\u040a\u0420\u00b7\u0420\u0455\u0420\u0406\u0420\u00b0\u0420\u0405\u0420\u0451\u0420\u00b5] &eShift + \u0420\u203a\u0420\u0459\u0420\u045a"));
        lore.add(text(remainingSeconds > 0 ? "&8[\u0420\u0459\u0420\u201d] &e" + formatDuration(remainingSeconds) : "&8[\u0420\u0459\u0420\u201d] &a\u0420\u201c\u0420\u0455\u0421\u201a\u0420\u0455\u0420\u0406\u0420\u0455"));
        return lore;
    }

    private static List<String> buildTridentLore(boolean active, long remainingSeconds) {
        // Seven lines, since two passive lines come first. The mode is at index 3,
        // buildTridentLoreBound replaces index 5, and the cooldown stays last at index 6.
        List<String> lore = new ArrayList<>();
        lore.add(text("&8[\u0420\u045f\u0420\u00b0\u0421\u0403\u0421\u0403\u0420\u0451\u0420\u0406\u0420\u0405\u0420\u0455] &7\u0420\u2019\u0421\u0403\u0420\u00b5\u0420\u0456\u0420\u0491\u0420\u00b0 \u0420\u00b1\u0421\u040a\u0421\u2018\u0421\u201a \u0420\u0458\u0420\u0455\u0420\u00bb\u0420\u0405\u0420\u0451\u0420\u00b5\u0420\u2116 \u0420\u0457\u0421\u0402\u0420\u0451 \u0420\u0457\u0420\u0455\u0420\u0457\u0420\u00b0\u0420\u0491\u0420\u00b0\u0420\u0405\u0420\u0451\u0420\u0451"));
        lore.add(text("&8[\u0420\u045f\u0420\u00b0\u0421\u0403\u0421\u0403\u0420\u0451\u0420\u0406\u0420\u0405\u0420\u0455] &7\u0420\u2019\u0420\u0455\u0420\u00b7\u0420\u0406\u0421\u0402\u0420\u00b0\u0421\u2030\u0420\u00b0\u0420\u00b5\u0421\u201a\u0421\u0403\u0421\u040f \u0420\u0491\u0420\u00b0\u0420\u00b6\u0420\u00b5 \u0420\u00b1\u0420\u00b5\u0420\u00b7 \u0420\u00b7\u0420\u00b0\u0421\u2021\u0420\u00b0\u0421\u0402\u0420\u0455\u0420\u0406\u0420\u00b0\u0420\u0405\u0420\u0451\u0421\u040f"));
        lore.add(text("&8[\u0420\u040e\u0420\u0457\u0420\u0455\u0421\u0403\u0420\u0455\u0420\u00b1\u0420\u0405\u0420\u0455\u0421\u0403\u0421\u201a\u0421\u040a] &c\u0420\u2019\u0420\u00b7\u0421\u0402\u0421\u2039\u0420\u0406\u0420\u0405\u0420\u0455\u0420\u2116 \u0420\u00b1\u0421\u0402\u0420\u0455\u0421\u0403\u0420\u0455\u0420\u0454"));
        lore.add(text(active ? "&8[\u0420\u00a0\u0420\u00b5\u0420\u00b6\u0420\u0451\u0420\u0458] &a\u0420\u0452\u0420\u0454\u0421\u201a\u0420\u0451\u0420\u0406\u0420\u0451\u0421\u0402\u0420\u0455\u0420\u0406\u0420\u00b0\u0420\u0405" : "&8[\u0420\u00a0\u0420\u00b5\u0420\u00b6\u0420\u0451\u0420\u0458] &c\u0420\u045c\u0420\u00b5 \u0420\u00b0\u0420\u0454\u0421\u201a\u0420\u0451\u0420\u0406\u0420\u0451\u0421\u0402\u0420\u0455\u0420\u0406\u0420\u00b0\u0420\u0405"));
        lore.add(text("&8[\u0420\u0452\u0420\u0454\u0421\u201a\u0420\u0451\u0420\u0406\u0420\u00b0\u0421\u2020\u0420\u0451\u0421\u040f] &7\u0420\u045f\u0421\u0453\u0421\u0403\u0421\u201a\u0420\u0455\u0421\u201a\u0420\u0405\u0421\u2039\u0420\u2116 \u0421\u0403\u0420\u00bb\u0420\u0451\u0421\u201a\u0420\u0455\u0420\u0454 + \u0420\u045f\u0420\u0459\u0420\u045a"));
        lore.add(text("&8[\u0420\u0098\u0421\u0403\u0420\u0457\u0420\u0455\u0420\u00bb\u0421\u040a\u0420\u00b7\u0420\u0455\u0420\u0406\u0420\u00b0\u0420\u0405\u0420\u0451\u0420\u00b5] &e\u0420\u2018\u0421\u0402\u0420\u0455\u0421\u0403\u0420\u0455\u0420\u0454 \u0420\u0406 \u0420\u0457\u0421\u0402\u0420\u0451\u0421\u0403\u0420\u00b5\u0420\u0491\u0420\u00b5"));
        lore.add(text(remainingSeconds > 0 ? "&8[\u0420\u0459\u0420\u201d] &e" + formatDuration(remainingSeconds) : "&8[\u0420\u0459\u0420\u201d] &a\u0420\u201c\u0420\u0455\u0421\u201a\u0420\u0455\u0420\u0406\u0420\u0455"));
        return lore;
    }

    private static List<String> buildHelmetLore(boolean active, long remainingSeconds, boolean effectActive) {
        // Six lines. While effectActive is true, the last line holds fixed effect text in place of
        // the cooldown, so remainingSeconds is not shown at all during the effect.
        List<String> lore = new ArrayList<>();
        lore.add(text("&8[\u0420\u040e\u0420\u0457\u0420\u0455\u0421\u0403\u0420\u0455\u0420\u00b1\u0420\u0405\u0420\u0455\u0421\u0403\u0421\u201a\u0421\u040a] &7\u0420\u045c\u0420\u0455\u0421\u2021\u0420\u0405\u0420\u0455\u0420\u00b5 \u0420\u00b7\u0421\u0402\u0420\u00b5\u0420\u0405\u0420\u0451\u0420\u00b5"));
        lore.add(text("&8[\u0420\u045f\u0420\u00b0\u0421\u0403\u0421\u0403\u0420\u0451\u0420\u0406\u0420\u0405\u0420\u0455] &7\u0420\u040e\u0420\u0405\u0420\u0451\u0420\u00b6\u0420\u00b0\u0420\u00b5\u0421\u201a \u0421\u0453\u0421\u0402\u0420\u0455\u0420\u0405 \u0420\u0455\u0421\u201a \u0421\u0403\u0420\u0405\u0420\u00b0\u0421\u0402\u0421\u040f\u0420\u0491\u0420\u0455\u0420\u0406"));
        lore.add(text(active ? "&8[\u0420\u00a0\u0420\u00b5\u0420\u00b6\u0420\u0451\u0420\u0458] &a\u0420\u0452\u0420\u0454\u0421\u201a\u0420\u0451\u0420\u0406\u0420\u0451\u0421\u0402\u0420\u0455\u0420\u0406\u0420\u00b0\u0420\u0405" : "&8[\u0420\u00a0\u0420\u00b5\u0420\u00b6\u0420\u0451\u0420\u0458] &c\u0420\u045c\u0420\u00b5 \u0420\u00b0\u0420\u0454\u0421\u201a\u0420\u0451\u0420\u0406\u0420\u0451\u0421\u0402\u0420\u0455\u0420\u0406\u0420\u00b0\u0420\u0405"));
        lore.add(text("&8[\u0420\u0452\u0420\u0454\u0421\u201a\u0420\u0451\u0420\u0406\u0420\u00b0\u0421\u2020\u0420\u0451\u0421\u040f] &7\u0420\u045f\u0421\u0453\u0421\u0403\u0421\u201a\u0420\u0455\u0421\u201a\u0420\u0405\u0421\u2039\u0420\u2116 \u0421\u0403\u0420\u00bb\u0420\u0451\u0421\u201a\u0420\u0455\u0420\u0454 + \u0420\u045f\u0420\u0459\u0420\u045a"));
        lore.add(text("&8[\u0420\u0098\u0421\u0403\u0420\u0457\u0420\u0455\u0420\u00bb\u0421\u040a\u0420\u00b7\u0420\u0455\u0420\u0406\u0420\u00b0\u0420\u0405\u0420\u0451\u0420\u00b5] &e\u0420\u201d\u0420\u0406\u0420\u0455\u0420\u2116\u0420\u0405\u0420\u0455\u0420\u2116 Shift"));
        // The effect branch wins over the cooldown branch, so a helmet whose effect is still
        // flagged shows no countdown even when a cooldown is running.
        if (effectActive) {
            lore.add(text("&8[\u0420\u00ad\u0421\u201e\u0421\u201e\u0420\u00b5\u0420\u0454\u0421\u201a] &b\u0420\u045c\u0420\u0455\u0421\u2021\u0420\u0405\u0420\u0455\u0420\u00b5 \u0420\u00b7\u0421\u0402\u0420\u00b5\u0420\u0405\u0420\u0451\u0420\u00b5 \u0420\u00b0\u0420\u0454\u0421\u201a\u0420\u0451\u0420\u0406\u0420\u0405\u0420\u0455"));
        } else {
            lore.add(text(remainingSeconds > 0 ? "&8[\u0420\u0459\u0420\u201d] &e" + formatDuration(remainingSeconds) : "&8[\u0420\u0459\u0420\u201d] &a\u0420\u201c\u0420\u0455\u0421\u201a\u0420\u0455\u0420\u0406\u0420\u0455"));
        }
        return lore;
    }

    private static List<String> buildChestplateLore(boolean active, long remainingSeconds) {
        // Six lines with the mode at index 2 and the cooldown last. buildChestplateLoreBound
        // replaces index 4.
        List<String> lore = new ArrayList<>();
        lore.add(text("&8[\u0420\u040e\u0420\u0457\u0420\u0455\u0421\u0403\u0420\u0455\u0420\u00b1\u0420\u0405\u0420\u0455\u0421\u0403\u0421\u201a\u0421\u040a] &d\u0420\u040e\u0421\u201a\u0421\u0402\u0420\u00b0\u0420\u00b6 \u0420\u0491\u0421\u0402\u0420\u00b0\u0420\u0454\u0420\u0455\u0420\u0405\u0420\u00b0"));
        lore.add(text("&8[\u0420\u045f\u0420\u00b0\u0421\u0403\u0421\u0403\u0420\u0451\u0420\u0406\u0420\u0405\u0420\u0455] &7\u0420\u040e\u0420\u0405\u0420\u0451\u0420\u00b6\u0420\u00b0\u0420\u00b5\u0421\u201a \u0420\u0406\u0420\u00b7\u0421\u0402\u0421\u2039\u0420\u0406\u0420\u0405\u0420\u0455\u0420\u2116 \u0421\u0453\u0421\u0402\u0420\u0455\u0420\u0405"));
        lore.add(text(active ? "&8[\u0420\u00a0\u0420\u00b5\u0420\u00b6\u0420\u0451\u0420\u0458] &a\u0420\u0452\u0420\u0454\u0421\u201a\u0420\u0451\u0420\u0406\u0420\u0451\u0421\u0402\u0420\u0455\u0420\u0406\u0420\u00b0\u0420\u0405" : "&8[\u0420\u00a0\u0420\u00b5\u0420\u00b6\u0420\u0451\u0420\u0458] &c\u0420\u045c\u0420\u00b5 \u0420\u00b0\u0420\u0454\u0421\u201a\u0420\u0451\u0420\u0406\u0420\u0451\u0421\u0402\u0420\u0455\u0420\u0406\u0420\u00b0\u0420\u0405"));
        lore.add(text("&8[\u0420\u0452\u0420\u0454\u0421\u201a\u0420\u0451\u0420\u0406\u0420\u00b0\u0421\u2020\u0420\u0451\u0421\u040f] &7\u0420\u045f\u0421\u0453\u0421\u0403\u0421\u201a\u0420\u0455\u0421\u201a\u0420\u0405\u0421\u2039\u0420\u2116 \u0421\u0403\u0420\u00bb\u0420\u0451\u0421\u201a\u0420\u0455\u0420\u0454 + \u0420\u045f\u0420\u0459\u0420\u045a"));
        lore.add(text("&8[\u0420\u0098\u0421\u0403\u0420\u0457\u0420\u0455\u0420\u00bb\u0421\u040a\u0420\u00b7\u0420\u0455\u0420\u0406\u0420\u00b0\u0420\u0405\u0420\u0451\u0420\u00b5] &eShift + F"));
        lore.add(text(remainingSeconds > 0 ? "&8[\u0420\u0459\u0420\u201d] &e" + formatDuration(remainingSeconds) : "&8[\u0420\u0459\u0420\u201d] &a\u0420\u201c\u0420\u0455\u0421\u201a\u0420\u0455\u0420\u0406\u0420\u0455"));
        return lore;
    }

    private static List<String> buildLeggingsLore(boolean active, long remainingSeconds) {
        // Seven lines, because an extra effect line sits at index 2. That pushes the mode to index
        // 3 and the replaced line to index 5.
        List<String> lore = new ArrayList<>();
        lore.add(text("&8[\u0420\u040e\u0420\u0457\u0420\u0455\u0421\u0403\u0420\u0455\u0420\u00b1\u0420\u0405\u0420\u0455\u0421\u0403\u0421\u201a\u0421\u040a] &b\u0420\u00a0\u0421\u2039\u0420\u0406\u0420\u0455\u0420\u0454 \u0420\u0406\u0420\u0457\u0420\u00b5\u0421\u0402\u0421\u2018\u0420\u0491"));
        lore.add(text("&8[\u0420\u045f\u0420\u00b0\u0421\u0403\u0421\u0403\u0420\u0451\u0420\u0406\u0420\u0405\u0420\u0455] &7\u0420\u040e\u0420\u0458\u0421\u040f\u0420\u0456\u0421\u2021\u0420\u00b0\u0421\u040b\u0421\u201a \u0420\u0457\u0420\u00b0\u0420\u0491\u0420\u00b5\u0420\u0405\u0420\u0451\u0420\u00b5 \u0420\u0491\u0420\u00b0\u0420\u00b6\u0420\u00b5 \u0420\u00b1\u0420\u00b5\u0420\u00b7 \u0420\u00b0\u0420\u0454\u0421\u201a\u0420\u0451\u0420\u0406\u0420\u00b0\u0421\u2020\u0420\u0451\u0420\u0451"));
        lore.add(text("&8[\u0420\u00ad\u0421\u201e\u0421\u201e\u0420\u00b5\u0420\u0454\u0421\u201a] &7\u0420\u2019\u0420\u0455 \u0420\u0406\u0421\u0402\u0420\u00b5\u0420\u0458\u0421\u040f \u0421\u0402\u0421\u2039\u0420\u0406\u0420\u0454\u0420\u00b0 \u0420\u0405\u0420\u00b5\u0421\u201a \u0421\u0453\u0421\u0402\u0420\u0455\u0420\u0405\u0420\u00b0 \u0420\u0455\u0421\u201a \u0420\u0457\u0420\u00b0\u0420\u0491\u0420\u00b5\u0420\u0405\u0420\u0451\u0421\u040f"));
        lore.add(text(active ? "&8[\u0420\u00a0\u0420\u00b5\u0420\u00b6\u0420\u0451\u0420\u0458] &a\u0420\u0452\u0420\u0454\u0421\u201a\u0420\u0451\u0420\u0406\u0420\u0451\u0421\u0402\u0420\u0455\u0420\u0406\u0420\u00b0\u0420\u0405\u0421\u2039" : "&8[\u0420\u00a0\u0420\u00b5\u0420\u00b6\u0420\u0451\u0420\u0458] &c\u0420\u045c\u0420\u00b5 \u0420\u00b0\u0420\u0454\u0421\u201a\u0420\u0451\u0420\u0406\u0420\u0451\u0421\u0402\u0420\u0455\u0420\u0406\u0420\u00b0\u0420\u0405\u0421\u2039"));
        lore.add(text("&8[\u0420\u0452\u0420\u0454\u0421\u201a\u0420\u0451\u0420\u0406\u0420\u00b0\u0421\u2020\u0420\u0451\u0421\u040f] &7\u0420\u045f\u0421\u0453\u0421\u0403\u0421\u201a\u0420\u0455\u0421\u201a\u0420\u0405\u0421\u2039\u0420\u2116 \u0421\u0403\u0420\u00bb\u0420\u0451\u0421\u201a\u0420\u0455\u0420\u0454 + \u0420\u045f\u0420\u0459\u0420\u045a"));
        lore.add(text("&8[\u0420\u0098\u0421\u0403\u0420\u0457\u0420\u0455\u0420\u00bb\u0421\u040a\u0420\u00b7\u0420\u0455\u0420\u0406\u0420\u00b0\u0420\u0405\u0420\u0451\u0420\u00b5] &eShift + \u0420\u203a\u0420\u0459\u0420\u045a"));
        lore.add(text(remainingSeconds > 0 ? "&8[\u0420\u0459\u0420\u201d] &e" + formatDuration(remainingSeconds) : "&8[\u0420\u0459\u0420\u201d] &a\u0420\u201c\u0420\u0455\u0421\u201a\u0420\u0455\u0420\u0406\u0420\u0455"));
        return lore;
    }

    private static List<String> buildBootsLore(boolean active, long remainingSeconds) {
        List<String> lore = new ArrayList<>();
        // The first line appends the configured ability description as written. text() then
        // colours the whole line, so any & codes in that config value take effect.
        lore.add(text("&8[\u0420\u040e\u0420\u0457\u0420\u0455\u0421\u0403\u0420\u0455\u0420\u00b1\u0420\u0405\u0420\u0455\u0421\u0403\u0421\u201a\u0421\u040a] &7" + cfgString("items.boots.ability-description", "\u0420\u040e\u0420\u0457\u0420\u00b0\u0421\u0403\u0420\u00b0\u0421\u040b\u0421\u201a \u0420\u0455\u0421\u201a \u0420\u0457\u0420\u00b0\u0420\u0491\u0420\u00b5\u0420\u0405\u0420\u0451\u0421\u040f \u0420\u0406 \u0420\u0457\u0421\u0453\u0421\u0403\u0421\u201a\u0420\u0455\u0421\u201a\u0421\u0453")));
        lore.add(text("&8[\u0420\u045f\u0420\u00b0\u0421\u0403\u0421\u0403\u0420\u0451\u0420\u0406\u0420\u0405\u0420\u0455] &7\u0420\u045b\u0421\u0403\u0420\u00bb\u0420\u00b0\u0420\u00b1\u0420\u00bb\u0421\u040f\u0421\u040b\u0421\u201a \u0421\u0453\u0421\u0402\u0420\u0455\u0420\u0405 \u0420\u0455\u0421\u201a \u0420\u0455\u0420\u0456\u0420\u0405\u0421\u040f \u0420\u0451 \u0420\u0456\u0420\u0455\u0421\u0402\u0421\u040f\u0421\u2021\u0420\u0451\u0421\u2026 \u0420\u00b1\u0420\u00bb\u0420\u0455\u0420\u0454\u0420\u0455\u0420\u0406"));
        lore.add(text(active ? "&8[\u0420\u00a0\u0420\u00b5\u0420\u00b6\u0420\u0451\u0420\u0458] &a\u0420\u0452\u0420\u0454\u0421\u201a\u0420\u0451\u0420\u0406\u0420\u0451\u0421\u0402\u0420\u0455\u0420\u0406\u0420\u00b0\u0420\u0405\u0421\u2039" : "&8[\u0420\u00a0\u0420\u00b5\u0420\u00b6\u0420\u0451\u0420\u0458] &c\u0420\u045c\u0420\u00b5 \u0420\u00b0\u0420\u0454\u0421\u201a\u0420\u0451\u0420\u0406\u0420\u0451\u0421\u0402\u0420\u0455\u0420\u0406\u0420\u00b0\u0420\u0405\u0421\u2039"));
        lore.add(text("&8[\u0420\u0452\u0420\u0454\u0421\u201a\u0420\u0451\u0420\u0406\u0420\u00b0\u0421\u2020\u0420\u0451\u0421\u040f] &7\u0420\u045f\u0421\u0453\u0421\u0403\u0421\u201a\u0420\u0455\u0421\u201a\u0420\u0405\u0421\u2039\u0420\u2116 \u0421\u0403\u0420\u00bb\u0420\u0451\u0421\u201a\u0420\u0455\u0420\u0454 + \u0420\u045f\u0420\u0459\u0420\u045a"));
        lore.add(text("&8[\u0420\u0098\u0421\u0403\u0420\u0457\u0420\u0455\u0420\u00bb\u0421\u040a\u0420\u00b7\u0420\u0455\u0420\u0406\u0420\u00b0\u0420\u0405\u0420\u0451\u0420\u00b5] &e\u0420\u045f\u0420\u00b0\u0421\u0403\u0421\u0403\u0420\u0451\u0420\u0406\u0420\u0405\u0420\u0455"));
        lore.add(text(remainingSeconds > 0 ? "&8[\u0420\u0459\u0420\u201d] &e" + formatDuration(remainingSeconds) : "&8[\u0420\u0459\u0420\u201d] &a\u0420\u201c\u0420\u0455\u0421\u201a\u0420\u0455\u0420\u0406\u0420\u0455"));
        return lore;
    }

    private static List<String> buildDynamiteLore(String stageLabel, double multiplier, int fuseTicks) {
        // The fuse is shown in seconds as ticks / 20: 120 ticks gives 6.0, printed "6", and 130
        // ticks gives "6.5". A multiplier of 50.0 prints as "x50".
        return List.of(
                text("&8[\u0420\u040e\u0421\u201a\u0420\u00b0\u0420\u0491\u0420\u0451\u0421\u040f] &c" + stageLabel),
                text("&8[\u0420\u045a\u0420\u0455\u0421\u2030\u0420\u0405\u0420\u0455\u0421\u0403\u0421\u201a\u0421\u040a] &6x" + trimDecimal(multiplier) + " \u0420\u0455\u0421\u201a \u0420\u0455\u0420\u00b1\u0421\u2039\u0421\u2021\u0420\u0405\u0420\u0455\u0420\u0456\u0420\u0455 TNT"),
                text("&8[\u0420\u00a4\u0420\u0451\u0421\u201a\u0420\u0451\u0420\u00bb\u0421\u040a] &e" + trimDecimal(fuseTicks / 20.0D) + " \u0421\u0403\u0420\u00b5\u0420\u0454.")
        );
    }

    public static List<String> buildArmorLore(boolean active) {
        // Two lines, and only the mode varies. Used for freshly built armor and by activateArmor
        // for stacks that are none of the four netherite armor types.
        return List.of(
                text("&8[\u0420\u040e\u0420\u00b5\u0421\u201a] &7\u0420\u045f\u0420\u0455\u0420\u00bb\u0420\u0405\u0421\u2039\u0420\u2116 \u0420\u0454\u0420\u0455\u0420\u0458\u0420\u0457\u0420\u00bb\u0420\u00b5\u0420\u0454\u0421\u201a \u0421\u0453\u0421\u0403\u0420\u0451\u0420\u00bb\u0420\u0451\u0420\u0406\u0420\u00b0\u0420\u00b5\u0421\u201a \u0420\u0406\u0420\u00bb\u0420\u00b0\u0420\u0491\u0420\u00b5\u0420\u00bb\u0421\u040a\u0421\u2020\u0420\u00b0"),
                text(active ? "&8[\u0420\u00a0\u0420\u00b5\u0420\u00b6\u0420\u0451\u0420\u0458] &a\u0420\u0452\u0420\u0454\u0421\u201a\u0420\u0451\u0420\u0406\u0420\u0451\u0421\u0402\u0420\u0455\u0420\u0406\u0420\u00b0\u0420\u0405" : "&8[\u0420\u00a0\u0420\u00b5\u0420\u00b6\u0420\u0451\u0420\u0458] &c\u0420\u045c\u0420\u00b5 \u0420\u00b0\u0420\u0454\u0421\u201a\u0420\u0451\u0420\u0406\u0420\u0451\u0421\u0402\u0420\u0455\u0420\u0406\u0420\u00b0\u0420\u0405")
        );
    }

    public static List<String> buildTotemLore(int uses) {
        // Total uses and the two bonuses are read from config on every call, while uses is the
        // caller's remaining count. The lore can therefore show a maximum of 2 next to 1
        // remaining.
        int totalUses = cfgInt("items.totem.max-uses", 2);
        double extraDamage = cfgDouble("items.totem.bonus-damage", 3.0D);
        double extraDefense = cfgDouble("items.totem.bonus-defense", 2.0D);
        return List.of(
                text("&8[\u0420\u00ad\u0421\u201e\u0421\u201e\u0420\u00b5\u0420\u0454\u0421\u201a] &7\u0420\u040e\u0420\u0457\u0420\u00b0\u0421\u0403\u0420\u00b0\u0420\u00b5\u0421\u201a \u0420\u0455\u0421\u201a \u0421\u0403\u0420\u0458\u0420\u00b5\u0421\u0402\u0421\u201a\u0420\u0451 \u0420\u0491\u0420\u0455 &f" + totalUses + "&7 \u0421\u0402\u0420\u00b0\u0420\u00b7"),
                text("&8[\u0420\u2018\u0420\u0455\u0420\u0405\u0421\u0453\u0421\u0403\u0421\u2039] &6+" + trimDecimal(extraDamage) + " \u0421\u0453\u0421\u0402\u0420\u0455\u0420\u0405\u0420\u00b0 &7\u0420\u0451 &b+" + trimDecimal(extraDefense) + " \u0420\u00b7\u0420\u00b0\u0421\u2030\u0420\u0451\u0421\u201a\u0421\u2039"),
                text("&8[\u0420\u045b\u0421\u0403\u0421\u201a\u0420\u00b0\u0420\u00bb\u0420\u0455\u0421\u0403\u0421\u040a \u0420\u0451\u0421\u0403\u0420\u0457\u0420\u0455\u0420\u00bb\u0421\u040a\u0420\u00b7\u0420\u0455\u0420\u0406\u0420\u00b0\u0420\u0405\u0420\u0451\u0420\u2116] &a" + uses)
        );
    }

    public static void updateTotemUses(ItemStack item, int uses) {
        // Non-totems are ignored. The stored integer and the lore are updated together in one
        // setItemMeta. The count is stored as passed, with no range check.
        if (!isDragonTotem(item)) {
            return;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }
        meta.getPersistentDataContainer().set(TOTEM_KEY, PersistentDataType.INTEGER, uses);
        meta.setLore(buildTotemLore(uses));
        item.setItemMeta(meta);
    }

    public static int getTotemUses(ItemStack item) {
        if (!isDragonTotem(item)) {
            return 0;
        }

        // getItemMeta is not null here because isDragonTotem already required hasItemMeta. A
        // missing value reads as 0.
        return item.getItemMeta().getPersistentDataContainer().getOrDefault(TOTEM_KEY, PersistentDataType.INTEGER, 0);
    }

    public static boolean isDragonSword(ItemStack item) {
        return hasKey(item, SWORD_KEY, PersistentDataType.BOOLEAN);
    }

    public static boolean isSwordActive(ItemStack item) {
        // The short-circuit means the meta is read only after isDragonSword has confirmed it
        // exists. A missing flag counts as inactive.
        return isDragonSword(item) && item.getItemMeta().getPersistentDataContainer()
                .getOrDefault(SWORD_ACTIVE_KEY, PersistentDataType.BOOLEAN, false);
    }

    public static void setSwordActive(ItemStack item, boolean active) {
        if (!isDragonSword(item)) {
            return;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }
        // Rebuilds the lore from the new flag and from the cooldown derived from the last use
        // stored on the stack, then writes it back. LORE_STATE_KEY is not touched, so the next
        // refreshSwordLore rewrites the lore once.
        meta.getPersistentDataContainer().set(SWORD_ACTIVE_KEY, PersistentDataType.BOOLEAN, active);
        meta.setLore(buildSwordLoreBound(active, cfgInt("items.sword.sharpness-level", 10), computeSwordRemaining(getSwordLastUse(item))));
        item.setItemMeta(meta);
    }

    public static long getSwordLastUse(ItemStack item) {
        if (!isDragonSword(item)) {
            return 0L;
        }

        // Returns 0 for non-swords and for swords that have never been used; callers cannot tell
        // these two cases apart.
        return item.getItemMeta().getPersistentDataContainer().getOrDefault(SWORD_LAST_USE_KEY, PersistentDataType.LONG, 0L);
    }

    public static void setSwordLastUse(ItemStack item, long timestamp) {
        if (!isDragonSword(item)) {
            return;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }
        meta.getPersistentDataContainer().set(SWORD_LAST_USE_KEY, PersistentDataType.LONG, timestamp);
        // isSwordActive reads the stack, which still holds the saved flag. This method does not
        // change that flag, so the value is current.
        meta.setLore(buildSwordLoreBound(isSwordActive(item), cfgInt("items.sword.sharpness-level", 10), computeSwordRemaining(timestamp)));
        item.setItemMeta(meta);
    }

    public static long computeSwordRemaining(long lastUse) {
        // lastUse is in milliseconds and the cooldown is in seconds, defaulting to 6, so the
        // result is whole seconds left.
        return computeCooldown(lastUse, cfgLong("items.sword.projectile-cooldown-seconds", 6L));
    }

    public static void refreshSwordLore(ItemStack item) {
        if (!isDragonSword(item)) {
            return;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }
        // Reads the flag and cooldown straight from the stack rather than from the meta fetched
        // above. Both hold the same saved data at this point.
        boolean active = isSwordActive(item);
        long remaining = computeSwordRemaining(getSwordLastUse(item));
        // The fingerprint combines the flag and the remaining seconds, as in "sword:false:0".
        // While the cooldown counts down each second the fingerprint changes and the lore is
        // rewritten, while a ready sword with unchanged config is left alone.
        applyLoreIfChanged(item, meta, buildSwordLoreBound(active, cfgInt("items.sword.sharpness-level", 10), remaining), "sword:" + active + ":" + remaining);
    }

    public static boolean isDragonPickaxe(ItemStack item) {
        return hasKey(item, PICKAXE_KEY, PersistentDataType.BOOLEAN);
    }

    public static boolean isPickaxeActive(ItemStack item) {
        // Same guard-then-read pattern as the sword: no marker gives false, and a missing flag
        // counts as inactive.
        return isDragonPickaxe(item) && item.getItemMeta().getPersistentDataContainer()
                .getOrDefault(PICKAXE_ACTIVE_KEY, PersistentDataType.BOOLEAN, false);
    }

    public static void setPickaxeActive(ItemStack item, boolean active) {
        if (!isDragonPickaxe(item)) {
            return;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }
        meta.getPersistentDataContainer().set(PICKAXE_ACTIVE_KEY, PersistentDataType.BOOLEAN, active);
        // Like setSwordActive, rebuilds the lore with the new flag and the cooldown taken from the
        // stored last use, without updating LORE_STATE_KEY.
        meta.setLore(buildPickaxeLoreBound(active, computePickaxeRemaining(getPickaxeLastUse(item))));
        item.setItemMeta(meta);
    }

    public static long getPickaxeLastUse(ItemStack item) {
        if (!isDragonPickaxe(item)) {
            return 0L;
        }

        return item.getItemMeta().getPersistentDataContainer().getOrDefault(PICKAXE_LAST_USE_KEY, PersistentDataType.LONG, 0L);
    }

    public static void setPickaxeLastUse(ItemStack item, long timestamp) {
        if (!isDragonPickaxe(item)) {
            return;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }
        meta.getPersistentDataContainer().set(PICKAXE_LAST_USE_KEY, PersistentDataType.LONG, timestamp);
        // The mode is read from the saved stack, and the cooldown is recomputed from the new
        // timestamp, which goes into the lore line.
        meta.setLore(buildPickaxeLoreBound(isPickaxeActive(item), computePickaxeRemaining(timestamp)));
        item.setItemMeta(meta);
    }

    public static long computePickaxeRemaining(long lastUse) {
        // The mega ability cooldown defaults to 600 seconds, so a pickaxe used 60.9 s ago reports
        // 540 seconds left.
        return computeCooldown(lastUse, cfgLong("items.pickaxe.mega-ability-cooldown-seconds", 600L));
    }

    public static void refreshPickaxeLore(ItemStack item) {
        if (!isDragonPickaxe(item)) {
            return;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }
        boolean active = isPickaxeActive(item);
        long remaining = computePickaxeRemaining(getPickaxeLastUse(item));
        // Same fingerprint scheme as the sword, prefixed "pickaxe:", so its state strings never
        // match another item's.
        applyLoreIfChanged(item, meta, buildPickaxeLoreBound(active, remaining), "pickaxe:" + active + ":" + remaining);
    }

    public static boolean isDragonMace(ItemStack item) {
        return hasKey(item, MACE_KEY, PersistentDataType.BOOLEAN);
    }

    public static boolean isMaceActive(ItemStack item) {
        return isDragonMace(item) && item.getItemMeta().getPersistentDataContainer()
                .getOrDefault(MACE_ACTIVE_KEY, PersistentDataType.BOOLEAN, false);
    }

    public static void setMaceActive(ItemStack item, boolean active) {
        if (!isDragonMace(item)) {
            return;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }
        meta.getPersistentDataContainer().set(MACE_ACTIVE_KEY, PersistentDataType.BOOLEAN, active);
        // buildMaceLore itself ignores the flag; the mode line comes from buildMaceLoreBound,
        // which takes active as a parameter.
        meta.setLore(buildMaceLoreBound(active, computeMaceRemaining(getMaceLastUse(item))));
        item.setItemMeta(meta);
    }

    public static long getMaceLastUse(ItemStack item) {
        if (!isDragonMace(item)) {
            return 0L;
        }

        return item.getItemMeta().getPersistentDataContainer().getOrDefault(MACE_LAST_USE_KEY, PersistentDataType.LONG, 0L);
    }

    public static void setMaceLastUse(ItemStack item, long timestamp) {
        if (!isDragonMace(item)) {
            return;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }
        meta.getPersistentDataContainer().set(MACE_LAST_USE_KEY, PersistentDataType.LONG, timestamp);
        // Stores the timestamp and rebuilds the lore from the saved mode and the cooldown derived
        // from the new value.
        meta.setLore(buildMaceLoreBound(isMaceActive(item), computeMaceRemaining(timestamp)));
        item.setItemMeta(meta);
    }

    public static long computeMaceRemaining(long lastUse) {
        // Mace cooldown defaults to 120 seconds.
        return computeCooldown(lastUse, cfgLong("items.mace.cooldown-seconds", 120L));
    }

    public static void refreshMaceLore(ItemStack item) {
        if (!isDragonMace(item)) {
            return;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }
        boolean active = isMaceActive(item);
        long remaining = computeMaceRemaining(getMaceLastUse(item));
        // The "mace:" fingerprint behaves like the sword's, rewriting lore only when the mode, the
        // whole remaining seconds or the lore text differ.
        applyLoreIfChanged(item, meta, buildMaceLoreBound(active, remaining), "mace:" + active + ":" + remaining);
    }

    public static boolean isDragonSpear(ItemStack item) {
        return hasKey(item, SPEAR_KEY, PersistentDataType.BOOLEAN);
    }

    public static boolean isSpearActive(ItemStack item) {
        return isDragonSpear(item) && item.getItemMeta().getPersistentDataContainer()
                .getOrDefault(SPEAR_ACTIVE_KEY, PersistentDataType.BOOLEAN, false);
    }

    public static void setSpearActive(ItemStack item, boolean active) {
        if (!isDragonSpear(item)) {
            return;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }
        meta.getPersistentDataContainer().set(SPEAR_ACTIVE_KEY, PersistentDataType.BOOLEAN, active);
        // Rebuilds the spear lore with the new flag and the cooldown from the last use already
        // stored on the stack.
        meta.setLore(buildSpearLoreBound(active, computeSpearRemaining(getSpearLastUse(item))));
        item.setItemMeta(meta);
    }

    public static long getSpearLastUse(ItemStack item) {
        if (!isDragonSpear(item)) {
            return 0L;
        }

        return item.getItemMeta().getPersistentDataContainer().getOrDefault(SPEAR_LAST_USE_KEY, PersistentDataType.LONG, 0L);
    }

    public static void setSpearLastUse(ItemStack item, long timestamp) {
        if (!isDragonSpear(item)) {
            return;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }
        meta.getPersistentDataContainer().set(SPEAR_LAST_USE_KEY, PersistentDataType.LONG, timestamp);
        meta.setLore(buildSpearLoreBound(isSpearActive(item), computeSpearRemaining(timestamp)));
        item.setItemMeta(meta);
    }

    public static long computeSpearRemaining(long lastUse) {
        // Spear cooldown defaults to 24 seconds.
        return computeCooldown(lastUse, cfgLong("items.spear.cooldown-seconds", 24L));
    }

    public static void refreshSpearLore(ItemStack item) {
        if (!isDragonSpear(item)) {
            return;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }
        boolean active = isSpearActive(item);
        long remaining = computeSpearRemaining(getSpearLastUse(item));
        // The "spear:" fingerprint follows the same rules as the other tools.
        applyLoreIfChanged(item, meta, buildSpearLoreBound(active, remaining), "spear:" + active + ":" + remaining);
    }

    public static boolean isDragonTrident(ItemStack item) {
        return hasKey(item, TRIDENT_KEY, PersistentDataType.BOOLEAN);
    }

    public static boolean isTridentActive(ItemStack item) {
        return isDragonTrident(item) && item.getItemMeta().getPersistentDataContainer()
                .getOrDefault(TRIDENT_ACTIVE_KEY, PersistentDataType.BOOLEAN, false);
    }

    public static void setTridentActive(ItemStack item, boolean active) {
        if (!isDragonTrident(item)) {
            return;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }
        meta.getPersistentDataContainer().set(TRIDENT_ACTIVE_KEY, PersistentDataType.BOOLEAN, active);
        // Rebuilds the trident lore with the new flag; the cooldown comes from the trident's
        // stored last use.
        meta.setLore(buildTridentLoreBound(active, computeTridentRemaining(getTridentLastUse(item))));
        item.setItemMeta(meta);
    }

    public static long getTridentLastUse(ItemStack item) {
        if (!isDragonTrident(item)) {
            return 0L;
        }

        return item.getItemMeta().getPersistentDataContainer().getOrDefault(TRIDENT_LAST_USE_KEY, PersistentDataType.LONG, 0L);
    }

    public static void setTridentLastUse(ItemStack item, long timestamp) {
        if (!isDragonTrident(item)) {
            return;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }
        meta.getPersistentDataContainer().set(TRIDENT_LAST_USE_KEY, PersistentDataType.LONG, timestamp);
        meta.setLore(buildTridentLoreBound(isTridentActive(item), computeTridentRemaining(timestamp)));
        item.setItemMeta(meta);
    }

    public static long computeTridentRemaining(long lastUse) {
        // The trident's active explosion cooldown defaults to 18 seconds.
        return computeCooldown(lastUse, cfgLong("items.trident.active-explosion-cooldown-seconds", 18L));
    }

    public static void refreshTridentLore(ItemStack item) {
        if (!isDragonTrident(item)) {
            return;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }
        boolean active = isTridentActive(item);
        long remaining = computeTridentRemaining(getTridentLastUse(item));
        // The "trident:" fingerprint skips the write when the mode, the remaining seconds and the
        // lore all match.
        applyLoreIfChanged(item, meta, buildTridentLoreBound(active, remaining), "trident:" + active + ":" + remaining);
    }

    public static long getChestLastUse(ItemStack item) {
        // Unlike the other getters there is no marker or type check. Any stack with meta is read,
        // and it returns 0 when the key is absent.
        if (item == null || !item.hasItemMeta()) {
            return 0L;
        }
        return item.getItemMeta().getPersistentDataContainer().getOrDefault(CHEST_LAST_USE_KEY, PersistentDataType.LONG, 0L);
    }

    public static void setChestLastUse(ItemStack item, long timestamp) {
        if (item == null || !item.hasItemMeta()) {
            return;
        }
        ItemMeta meta = item.getItemMeta();
        meta.getPersistentDataContainer().set(CHEST_LAST_USE_KEY, PersistentDataType.LONG, timestamp);
        // The key is written to any stack with meta, but the lore is rebuilt only for netherite
        // chestplates, so other items keep their own lore.
        if (item.getType() == Material.NETHERITE_CHESTPLATE) {
            meta.setLore(buildChestplateLoreBound(isArmorActive(item), computeChestRemaining(timestamp)));
        }
        item.setItemMeta(meta);
    }

    public static long computeChestRemaining(long lastUse) {
        // The guardian cooldown defaults to 1200 seconds, displayed by formatDuration as "20"
        // minutes with "00" seconds.
        return computeCooldown(lastUse, cfgLong("items.chestplate.guardian-cooldown-seconds", 1200L));
    }

    public static void refreshChestplateLore(ItemStack item) {
        // Any netherite chestplate with meta passes, marker or not. isArmorActive then decides the
        // mode, and a chestplate without ARMOR_ACTIVE_KEY gets the inactive lore.
        if (item == null || item.getType() != Material.NETHERITE_CHESTPLATE || !item.hasItemMeta()) {
            return;
        }
        ItemMeta meta = item.getItemMeta();
        boolean active = isArmorActive(item);
        long remaining = computeChestRemaining(getChestLastUse(item));
        applyLoreIfChanged(item, meta, buildChestplateLoreBound(active, remaining), "chest:" + active + ":" + remaining);
    }

    public static boolean isDragonIngot(ItemStack item) {
        // Needs the netherite ingot type and INGOT_KEY. A stack that also carries VOID_INGOT_KEY
        // is rejected, so the void marker takes precedence.
        if (item == null || item.getType() != Material.NETHERITE_INGOT || !item.hasItemMeta()) {
            return false;
        }

        PersistentDataContainer data = item.getItemMeta().getPersistentDataContainer();
        if (data.has(VOID_INGOT_KEY, PersistentDataType.BOOLEAN)) {
            return false;
        }
        return data.has(INGOT_KEY, PersistentDataType.BOOLEAN);
    }

    public static boolean isVoidIngot(ItemStack item) {
        return hasKey(item, VOID_INGOT_KEY, PersistentDataType.BOOLEAN);
    }

    public static boolean isVoidIngotActivatable(ItemStack item) {
        // True for any marked sword, pickaxe, mace, spear or trident, and for any dragon armor
        // piece including boots. Totems, ingots and dynamite do not qualify.
        return isDragonSword(item)
                || isDragonPickaxe(item)
                || isDragonMace(item)
                || isDragonSpear(item)
                || isDragonTrident(item)
                || isDragonArmor(item);
    }

    public static boolean isDragonTotem(ItemStack item) {
        // Uses the INTEGER type to match what createDragonTotem and updateTotemUses store under
        // TOTEM_KEY.
        return hasKey(item, TOTEM_KEY, PersistentDataType.INTEGER);
    }

    public static boolean isDragonBoots(ItemStack item) {
        return hasKey(item, BOOTS_KEY, PersistentDataType.BOOLEAN);
    }

    public static boolean isDragonDynamiteStageOne(ItemStack item) {
        return hasKey(item, DYNAMITE_STAGE_ONE_KEY, PersistentDataType.BOOLEAN);
    }

    public static boolean isDragonDynamiteStageTwo(ItemStack item) {
        return hasKey(item, DYNAMITE_STAGE_TWO_KEY, PersistentDataType.BOOLEAN);
    }

    public static boolean isDragonDynamite(ItemStack item) {
        // True when either stage marker is present; it does not check the Material.
        return isDragonDynamiteStageOne(item) || isDragonDynamiteStageTwo(item);
    }

    public static int getDynamiteStage(ItemStack item) {
        // Any stack without the stage-two key reports 1, including stacks that are not dynamite at
        // all. Callers should check isDragonDynamite first.
        return isDragonDynamiteStageTwo(item) ? 2 : 1;
    }

    public static String getItemDisplayName(ItemStack item) {
        if (item == null) {
            return "";
        }

        if (item.hasItemMeta()) {
            ItemMeta meta = item.getItemMeta();
            if (meta.hasDisplayName()) {
                // Colour codes are stripped before the text is normalised. Without a custom name
                // the enum name is returned, for example "TNT", and a null stack returns an empty
                // string.
                return TextSanitizer.normalizeText(ChatColor.stripColor(meta.getDisplayName()));
            }
        }
        return item.getType().name();
    }

    public static int getDynamiteFuseTicks(ItemStack item) {
        // Each dynamite getter reads the stage-two path only for stage-two stacks and the
        // stage-one path for everything else, with separate defaults per stage. Nothing is stored
        // on the item; the values are read at call time.
        return isDragonDynamiteStageTwo(item)
                ? cfgInt("items.dynamite.stage-2.fuse-ticks", 160)
                : cfgInt("items.dynamite.stage-1.fuse-ticks", 120);
    }

    public static double getDynamiteExplosionMultiplier(ItemStack item) {
        return isDragonDynamiteStageTwo(item)
                ? cfgDouble("items.dynamite.stage-2.explosion-multiplier", 400.0D)
                : cfgDouble("items.dynamite.stage-1.explosion-multiplier", 50.0D);
    }

    public static double getDynamiteBlastRadius(ItemStack item) {
        // Blast radius defaults are 16 blocks for stage two and 10 for stage one.
        return isDragonDynamiteStageTwo(item)
                ? cfgDouble("items.dynamite.stage-2.blast-radius-blocks", 16.0D)
                : cfgDouble("items.dynamite.stage-1.blast-radius-blocks", 10.0D);
    }

    public static double getDynamiteEntityDamage(ItemStack item) {
        return isDragonDynamiteStageTwo(item)
                ? cfgDouble("items.dynamite.stage-2.entity-damage", 60.0D)
                : cfgDouble("items.dynamite.stage-1.entity-damage", 28.0D);
    }

    public static double getDynamiteKnockback(ItemStack item) {
        return isDragonDynamiteStageTwo(item)
                ? cfgDouble("items.dynamite.stage-2.knockback", 2.3D)
                : cfgDouble("items.dynamite.stage-1.knockback", 1.2D);
    }

    public static int getDynamiteMaxBrokenBlocks(ItemStack item) {
        // Block break caps default to 1800 for stage two and 450 for stage one.
        return isDragonDynamiteStageTwo(item)
                ? cfgInt("items.dynamite.stage-2.max-broken-blocks", 1800)
                : cfgInt("items.dynamite.stage-1.max-broken-blocks", 450);
    }

    public static boolean shouldDynamiteAffectLoadedChunksOnly(ItemStack item) {
        // The boolean flags below follow the same stage split. Loaded-chunks-only and break-blocks
        // default to true, and drop-loot and set-fire default to false.
        return isDragonDynamiteStageTwo(item)
                ? cfgBoolean("items.dynamite.stage-2.loaded-chunks-only", true)
                : cfgBoolean("items.dynamite.stage-1.loaded-chunks-only", true);
    }

    public static boolean shouldDynamiteDropBlockLoot(ItemStack item) {
        return isDragonDynamiteStageTwo(item)
                ? cfgBoolean("items.dynamite.stage-2.drop-block-loot", false)
                : cfgBoolean("items.dynamite.stage-1.drop-block-loot", false);
    }

    public static boolean shouldDynamiteBreakBlocks(ItemStack item) {
        return isDragonDynamiteStageTwo(item)
                ? cfgBoolean("items.dynamite.stage-2.break-blocks", true)
                : cfgBoolean("items.dynamite.stage-1.break-blocks", true);
    }

    public static boolean shouldDynamiteSetFire(ItemStack item) {
        return isDragonDynamiteStageTwo(item)
                ? cfgBoolean("items.dynamite.stage-2.set-fire", false)
                : cfgBoolean("items.dynamite.stage-1.set-fire", false);
    }

    public static boolean isDragonHelmet(ItemStack item) {
        // The type check is needed because ARMOR_ACTIVE_KEY sits on all four pieces; without it
        // any dragon armor piece would count as a helmet.
        return item != null && item.getType() == Material.NETHERITE_HELMET && hasKey(item, ARMOR_ACTIVE_KEY, PersistentDataType.BOOLEAN);
    }

    public static boolean isDragonArmor(ItemStack item) {
        // Boots qualify through either key, while the other pieces qualify only through
        // ARMOR_ACTIVE_KEY.
        return hasKey(item, ARMOR_ACTIVE_KEY, PersistentDataType.BOOLEAN) || isDragonBoots(item);
    }

    public static boolean isDragonLeggings(ItemStack item) {
        return item != null && item.getType() == Material.NETHERITE_LEGGINGS && hasKey(item, ARMOR_ACTIVE_KEY, PersistentDataType.BOOLEAN);
    }

    public static boolean hasFullActiveSet(Player player) {
        if (player == null) {
            return false;
        }

        // The helmet, chestplate and leggings pass when either active flag is true, and the boots
        // pass only on BOOTS_ACTIVE_KEY. An empty slot yields null, which fails the marker check
        // and so the whole set.
        return isArmorActive(player.getInventory().getHelmet())
                && isArmorActive(player.getInventory().getChestplate())
                && isArmorActive(player.getInventory().getLeggings())
                && isBootsActive(player.getInventory().getBoots());
    }

    public static boolean isArmorActive(ItemStack item) {
        if (!isDragonArmor(item)) {
            return false;
        }

        PersistentDataContainer data = item.getItemMeta().getPersistentDataContainer();
        // Either flag counts. Boots set active by setBootsActive or activateArmor have both flags
        // true, and other pieces have only ARMOR_ACTIVE_KEY.
        return data.getOrDefault(ARMOR_ACTIVE_KEY, PersistentDataType.BOOLEAN, false)
                || data.getOrDefault(BOOTS_ACTIVE_KEY, PersistentDataType.BOOLEAN, false);
    }

    public static void activateArmor(ItemStack item) {
        if (!isDragonArmor(item)) {
            return;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }

        // Always sets ARMOR_ACTIVE_KEY, then picks the lore builder by Material and feeds each one
        // that piece's current cooldown. Other materials get the generic two-line lore.
        meta.getPersistentDataContainer().set(ARMOR_ACTIVE_KEY, PersistentDataType.BOOLEAN, true);
        if (item.getType() == Material.NETHERITE_HELMET) {
            // The helmet lore also needs the current effect flag so that a running effect keeps
            // showing its text in place of the cooldown.
            meta.setLore(buildHelmetLoreBound(true, computeHelmetRemaining(getHelmetLastUse(item)), isHelmetEffectActive(item)));
        } else if (item.getType() == Material.NETHERITE_CHESTPLATE) {
            meta.setLore(buildChestplateLoreBound(true, computeChestRemaining(getChestLastUse(item))));
        } else if (item.getType() == Material.NETHERITE_LEGGINGS) {
            meta.setLore(buildLeggingsLoreBound(true, computeLegsRemaining(getLegsLastUse(item))));
        } else if (item.getType() == Material.NETHERITE_BOOTS) {
            // Boots also need BOOTS_ACTIVE_KEY, because isBootsActive and refreshBootsLore read
            // only that flag.
            meta.getPersistentDataContainer().set(BOOTS_ACTIVE_KEY, PersistentDataType.BOOLEAN, true);
            meta.setLore(buildBootsLore(true, computeBootsRemaining(getBootsLastUse(item))));
        } else {
            meta.setLore(buildArmorLore(true));
        }
        item.setItemMeta(meta);
    }

    public static boolean isBootsActive(ItemStack item) {
        return isDragonBoots(item) && item.getItemMeta().getPersistentDataContainer()
                .getOrDefault(BOOTS_ACTIVE_KEY, PersistentDataType.BOOLEAN, false);
    }

    public static void setBootsActive(ItemStack item, boolean active) {
        if (!isDragonBoots(item)) {
            return;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }
        meta.getPersistentDataContainer().set(BOOTS_ACTIVE_KEY, PersistentDataType.BOOLEAN, active);
        meta.getPersistentDataContainer().set(ARMOR_ACTIVE_KEY, PersistentDataType.BOOLEAN, active);
        // Both flags change together. Inactive boots get a remaining time of 0, so the ready text
        // shows whatever the stored last use is. The timestamp is read from the meta being edited,
        // which matches the stack.
        meta.setLore(buildBootsLore(active, active ? computeBootsRemaining(meta.getPersistentDataContainer()
                .getOrDefault(BOOTS_LAST_USE_KEY, PersistentDataType.LONG, 0L)) : 0L));
        item.setItemMeta(meta);
    }

    public static long getBootsLastUse(ItemStack item) {
        if (!isDragonBoots(item)) {
            return 0L;
        }

        return item.getItemMeta().getPersistentDataContainer().getOrDefault(BOOTS_LAST_USE_KEY, PersistentDataType.LONG, 0L);
    }

    public static void setBootsLastUse(ItemStack item, long timestamp) {
        if (!isDragonBoots(item)) {
            return;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }
        meta.getPersistentDataContainer().set(BOOTS_LAST_USE_KEY, PersistentDataType.LONG, timestamp);
        // The lore is always built as active here, whatever flags the boots currently hold.
        meta.setLore(buildBootsLore(true, computeBootsRemaining(timestamp)));
        item.setItemMeta(meta);
    }

    public static long computeBootsRemaining(long lastUse) {
        // The void save cooldown defaults to 900 seconds.
        return computeCooldown(lastUse, cfgLong("items.boots.void-save-cooldown-seconds", 900L));
    }

    public static void refreshBootsLore(ItemStack item) {
        if (!isDragonBoots(item)) {
            return;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }
        PersistentDataContainer data = meta.getPersistentDataContainer();
        boolean active = data.getOrDefault(BOOTS_ACTIVE_KEY, PersistentDataType.BOOLEAN, false);
        // Matches setBootsActive: the cooldown is only computed while the boots are active,
        // otherwise 0, and the fingerprint reflects that.
        long remaining = active ? computeBootsRemaining(data.getOrDefault(BOOTS_LAST_USE_KEY, PersistentDataType.LONG, 0L)) : 0L;
        applyLoreIfChanged(item, meta, buildBootsLore(active, remaining), "boots:" + active + ":" + remaining);
    }

    public static long getHelmetLastUse(ItemStack item) {
        if (!isDragonHelmet(item)) {
            return 0L;
        }
        return item.getItemMeta().getPersistentDataContainer().getOrDefault(HELMET_LAST_USE_KEY, PersistentDataType.LONG, 0L);
    }

    public static boolean isHelmetEffectActive(ItemStack item) {
        // The helmet check comes first, so an effect flag on any other item reads as false.
        return isDragonHelmet(item) && item.getItemMeta().getPersistentDataContainer()
                .getOrDefault(HELMET_EFFECT_ACTIVE_KEY, PersistentDataType.BOOLEAN, false);
    }

    public static void setHelmetEffectActive(ItemStack item, boolean active) {
        if (!isDragonHelmet(item)) {
            return;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }
        meta.getPersistentDataContainer().set(HELMET_EFFECT_ACTIVE_KEY, PersistentDataType.BOOLEAN, active);
        // The meta is saved before refreshHelmetLore because the refresh reads the flags from the
        // stack; in the reverse order it would render the old effect state.
        item.setItemMeta(meta);
        refreshHelmetLore(item);
    }

    public static void setHelmetLastUse(ItemStack item, long timestamp) {
        if (!isDragonHelmet(item)) {
            return;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }
        meta.getPersistentDataContainer().set(HELMET_LAST_USE_KEY, PersistentDataType.LONG, timestamp);
        // Same order as setHelmetEffectActive: save the timestamp first so the refresh computes
        // the cooldown from the new value.
        item.setItemMeta(meta);
        refreshHelmetLore(item);
    }

    public static long computeHelmetRemaining(long lastUse) {
        // Kept apart from computeCooldown because a timestamp ahead of the current clock returns
        // exactly the full cooldown instead of more. With a cooldown of 1800, a use 600.5 s ago
        // gives elapsed 600 and 1200 left.
        long cooldown = cfgLong("items.helmet.night-vision-cooldown-seconds", 1800L);
        if (lastUse <= 0L) {
            return 0L;
        }

        long now = System.currentTimeMillis();
        if (now < lastUse) {
            return cooldown;
        }
        long elapsedSeconds = (now - lastUse) / 1000L;
        return Math.max(0L, cooldown - elapsedSeconds);
    }

    public static long getHelmetRemainingCooldown(ItemStack item) {
        // Non-helmets read a last use of 0, so they always report 0.
        return computeHelmetRemaining(getHelmetLastUse(item));
    }

    public static void refreshHelmetLore(ItemStack item) {
        if (!isDragonHelmet(item)) {
            return;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }
        boolean active = isArmorActive(item);
        // The fingerprint includes the effect flag, so toggling the effect alone forces a lore
        // rewrite even while the remaining seconds stay the same.
        long remaining = getHelmetRemainingCooldown(item);
        boolean effectActive = isHelmetEffectActive(item);
        applyLoreIfChanged(item, meta, buildHelmetLoreBound(active, remaining, effectActive), "helmet:" + active + ":" + remaining + ":" + effectActive);
    }

    public static long getLegsLastUse(ItemStack item) {
        if (!isDragonLeggings(item)) {
            return 0L;
        }

        return item.getItemMeta().getPersistentDataContainer().getOrDefault(LEGS_LAST_USE_KEY, PersistentDataType.LONG, 0L);
    }

    public static void setLegsLastUse(ItemStack item, long timestamp) {
        if (!isDragonLeggings(item)) {
            return;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }
        meta.getPersistentDataContainer().set(LEGS_LAST_USE_KEY, PersistentDataType.LONG, timestamp);
        // The mode comes from isArmorActive on the saved stack, which for leggings means
        // ARMOR_ACTIVE_KEY.
        meta.setLore(buildLeggingsLoreBound(isArmorActive(item), computeLegsRemaining(timestamp)));
        item.setItemMeta(meta);
    }

    public static long computeLegsRemaining(long lastUse) {
        // The leap cooldown defaults to 45 seconds.
        return computeCooldown(lastUse, cfgLong("items.leggings.leap-cooldown-seconds", 45L));
    }

    public static void refreshLeggingsLore(ItemStack item) {
        if (!isDragonLeggings(item)) {
            return;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }
        boolean active = isArmorActive(item);
        long remaining = computeLegsRemaining(getLegsLastUse(item));
        // The "leggings:" fingerprint covers the mode and the remaining seconds, as for the other
        // pieces.
        applyLoreIfChanged(item, meta, buildLeggingsLoreBound(active, remaining), "leggings:" + active + ":" + remaining);
    }

    // ---------- ПЕРЕОПРЕДЕЛИТЕЛИ (подставляют настроенный триггер абилки) ----------

    private static List<String> buildSwordLoreBound(boolean active, int sharpness, long remainingSeconds) {
        // Copies into an ArrayList because buildSwordLore returns an unmodifiable List.of, then
        // overwrites index 4 with a line naming the configured trigger. The base list must keep at
        // least five lines with that line at index 4.
        List<String> lore = new ArrayList<>(buildSwordLore(active, sharpness, remainingSeconds));
        // The sword is the only item that allows SNEAK_DROP. AbilityTrigger.display resolves the
        // value at items.sword.ability-trigger against the listed triggers.
        lore.set(4, text("&8[Use] &e" + triggerText("items.sword.ability-trigger",
                AbilityTrigger.SNEAK_SWAP, AbilityTrigger.SNEAK_LEFT_CLICK, AbilityTrigger.SNEAK_RIGHT_CLICK, AbilityTrigger.SNEAK_DROP)));
        return lore;
    }

    private static List<String> buildPickaxeLoreBound(boolean active, long remainingSeconds) {
        List<String> lore = new ArrayList<>(buildPickaxeLore(active, remainingSeconds));
        // The pickaxe mega ability allows three sneak triggers. The result replaces index 4 of the
        // six-line base.
        lore.set(4, text("&8[Use] &e" + triggerText("items.pickaxe.mega-trigger",
                AbilityTrigger.SNEAK_SWAP, AbilityTrigger.SNEAK_LEFT_CLICK, AbilityTrigger.SNEAK_RIGHT_CLICK)));
        return lore;
    }

    private static List<String> buildMaceLoreBound(boolean active, long remainingSeconds) {
        // Trace of the indices: the base lines are 0 to 4. Inserting the mode line at 2 moves the
        // old index-2 line to 3, and set(3) then replaces it, leaving six lines with the cooldown
        // at index 4.
        List<String> lore = new ArrayList<>(buildMaceLore(remainingSeconds));
        lore.add(2, text(active ? "&8[Mode] &aActive" : "&8[Mode] &cInactive"));
        // The charge seconds are appended again here because the replaced line carried them, and
        // they are read from the same key with the same default of 2.
        lore.set(3, text("&8[Use] &e" + triggerText("items.mace.ability-trigger",
                AbilityTrigger.SNEAK_SWAP, AbilityTrigger.SNEAK_LEFT_CLICK, AbilityTrigger.SNEAK_RIGHT_CLICK)
                + " &7(" + cfgInt("items.mace.charge-seconds", 2) + " sec)"));
        return lore;
    }

    private static List<String> buildSpearLoreBound(boolean active, long remainingSeconds) {
        List<String> lore = new ArrayList<>(buildSpearLore(active, remainingSeconds));
        // The spear beam trigger replaces index 4 of the spear base.
        lore.set(4, text("&8[Use] &e" + triggerText("items.spear.beam-trigger",
                AbilityTrigger.SNEAK_SWAP, AbilityTrigger.SNEAK_LEFT_CLICK, AbilityTrigger.SNEAK_RIGHT_CLICK)));
        return lore;
    }

    private static List<String> buildTridentLoreBound(boolean active, long remainingSeconds) {
        List<String> lore = new ArrayList<>(buildTridentLore(active, remainingSeconds));
        // The trident offers only throw-based triggers. Index 5 is its sixth line, and the
        // cooldown stays at index 6.
        lore.set(5, text("&8[Use] &e" + triggerText("items.trident.active-trigger",
                AbilityTrigger.SNEAK_THROW, AbilityTrigger.THROW)));
        return lore;
    }

    private static List<String> buildHelmetLoreBound(boolean active, long remainingSeconds, boolean effectActive) {
        List<String> lore = new ArrayList<>(buildHelmetLore(active, remainingSeconds, effectActive));
        // The helmet triggers include double sneak and sneaking right-click with an empty hand.
        // They replace index 4 whether or not the effect line is showing.
        lore.set(4, text("&8[Use] &e" + triggerText("items.helmet.ability-trigger",
                AbilityTrigger.DOUBLE_SNEAK, AbilityTrigger.SNEAK_SWAP, AbilityTrigger.SNEAK_EMPTY_RIGHT_CLICK)));
        return lore;
    }

    private static List<String> buildChestplateLoreBound(boolean active, long remainingSeconds) {
        List<String> lore = new ArrayList<>(buildChestplateLore(active, remainingSeconds));
        // The chestplate lists the same three trigger kinds as the helmet but in a different
        // order, so a different first trigger is passed to display.
        lore.set(4, text("&8[Use] &e" + triggerText("items.chestplate.guardian-trigger",
                AbilityTrigger.SNEAK_EMPTY_RIGHT_CLICK, AbilityTrigger.SNEAK_SWAP, AbilityTrigger.DOUBLE_SNEAK)));
        return lore;
    }

    private static List<String> buildLeggingsLoreBound(boolean active, long remainingSeconds) {
        List<String> lore = new ArrayList<>(buildLeggingsLore(active, remainingSeconds));
        // The leggings replace index 5 because their base has an extra line at index 2.
        lore.set(5, text("&8[Use] &e" + triggerText("items.leggings.leap-trigger",
                AbilityTrigger.SNEAK_JUMP, AbilityTrigger.SNEAK_LEFT_CLICK, AbilityTrigger.DOUBLE_SNEAK)));
        return lore;
    }

    // ---------- УТИЛИТЫ ----------

    public static String formatDuration(long totalSeconds) {
        // Negative input is clamped to 0 before splitting into hours, remaining minutes and
        // seconds. 3725 gives 1, 2 and 5, and the hours branch prints only hours plus two-digit
        // minutes, dropping the seconds. 125 prints minutes plus two-digit seconds, and 45 prints
        // seconds alone.
        Duration duration = Duration.ofSeconds(Math.max(0L, totalSeconds));
        long hours = duration.toHours();
        long minutes = duration.minusHours(hours).toMinutes();
        long seconds = duration.minusHours(hours).minusMinutes(minutes).getSeconds();

        if (hours > 0) {
            return String.format("%d\u0421\u2021 %02d\u0420\u0458", hours, minutes);
        }
        if (minutes > 0) {
            return String.format("%d\u0420\u0458 %02d\u0421\u0403", minutes, seconds);
        }
        return seconds + "\u0421\u0403";
    }

    private static String trimDecimal(double value) {
        // Whole values drop the fraction, so 50.0 becomes "50". Other values get one decimal
        // formatted with Locale.US so the separator is always a dot, and 2.5 becomes "2.5".
        if (Math.rint(value) == value) {
            return String.valueOf((long) value);
        }
        return String.format(Locale.US, "%.1f", value);
    }

    private static long computeCooldown(long lastUse, long cooldownSeconds) {
        // A lastUse of 0 or less means never used. Elapsed is whole seconds by integer division,
        // so with a cooldown of 6 and a use 2500 ms ago, elapsed is 2 and 4 remain. A lastUse
        // ahead of the clock makes elapsed negative and the result larger than cooldownSeconds.
        if (lastUse <= 0L) {
            return 0L;
        }

        long elapsed = (System.currentTimeMillis() - lastUse) / 1000L;
        return Math.max(0L, cooldownSeconds - elapsed);
    }

    private static void applyLoreIfChanged(ItemStack item, ItemMeta meta, List<String> lore, String state) {
        // The write is skipped only when both the stored fingerprint and the current lore match.
        // Comparing the lore as well catches config edits that change the text while the state
        // string stays the same. On a write, the lore and fingerprint are saved together in one
        // setItemMeta.
        PersistentDataContainer data = meta.getPersistentDataContainer();
        String currentState = data.getOrDefault(LORE_STATE_KEY, PersistentDataType.STRING, "");
        List<String> currentLore = meta.getLore();
        if (state.equals(currentState) && currentLore != null && currentLore.equals(lore)) {
            return;
        }

        meta.setLore(lore);
        data.set(LORE_STATE_KEY, PersistentDataType.STRING, state);
        item.setItemMeta(meta);
    }

    private static <T, Z> boolean hasKey(ItemStack item, NamespacedKey key, PersistentDataType<T, Z> type) {
        // Null stacks and stacks without meta return false; otherwise the key is looked up in the
        // container with the given data type.
        return item != null && item.hasItemMeta() && item.getItemMeta().getPersistentDataContainer().has(key, type);
    }
}
