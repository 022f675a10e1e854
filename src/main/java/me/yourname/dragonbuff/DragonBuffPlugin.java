/*
 * Acts as the plugin's entry point and coordinator. On enable it prepares and migrates config.yml,
 * builds the managers, registers the command and listeners, then applies the config to recipes,
 * background tasks, living bosses and advancements. Later config edits come back through the same
 * apply methods, either all at once or batched by changed path after a short tick delay, and
 * config saves are delayed and merged the same way. The class also keeps the captured list of End
 * crystal locations, loaded from the crystal config or collected from a world, and builds shaped
 * recipes from 3x3 ingredient matrices trimmed to their bounding box. Shared state lives in the
 * task handles and the pending path set, which onDisable cancels or clears.
 */
package me.yourname.dragonbuff;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;

import me.yourname.dragonbuff.advancements.ArmorSetAdvancementListener;
import me.yourname.dragonbuff.advancements.DragonAdvancementManager;
import me.yourname.dragonbuff.command.DragonBuffCommand;
import me.yourname.dragonbuff.compat.MaterialCompat;
import me.yourname.dragonbuff.gui.DragonBuffGuiController;
import me.yourname.dragonbuff.items.DragonItemCatalog;
import me.yourname.dragonbuff.items.DragonItems;
import me.yourname.dragonbuff.listeners.ArmorActivationListener;
import me.yourname.dragonbuff.listeners.ArmorBonusListener;
import me.yourname.dragonbuff.listeners.ArmorTrimListener;
import me.yourname.dragonbuff.listeners.BossDamageModifierListener;
import me.yourname.dragonbuff.listeners.ChestplateAbilityListener;
import me.yourname.dragonbuff.listeners.DragonAdvancementListener;
import me.yourname.dragonbuff.listeners.DragonAnvilListener;
import me.yourname.dragonbuff.listeners.DragonDeathListener;
import me.yourname.dragonbuff.listeners.DragonDynamiteListener;
import me.yourname.dragonbuff.listeners.DragonIngotProtectionListener;
import me.yourname.dragonbuff.listeners.DragonListener;
import me.yourname.dragonbuff.listeners.DragonMaceAbilityListener;
import me.yourname.dragonbuff.listeners.DragonPhaseListener;
import me.yourname.dragonbuff.listeners.DragonPickaxeListener;
import me.yourname.dragonbuff.listeners.DragonSpearAbilityListener;
import me.yourname.dragonbuff.listeners.DragonTotemListener;
import me.yourname.dragonbuff.listeners.DragonTridentAbilityListener;
import me.yourname.dragonbuff.listeners.FullSetMaceReflectListener;
import me.yourname.dragonbuff.listeners.HelmetAbilityListener;
import me.yourname.dragonbuff.listeners.LeggingsAbilityListener;
import me.yourname.dragonbuff.listeners.ProjectileHitListener;
import me.yourname.dragonbuff.listeners.SwordAbilityListener;
import me.yourname.dragonbuff.listeners.VoidSaveListener;
import me.yourname.dragonbuff.listeners.WitherDeathListener;
import me.yourname.dragonbuff.listeners.WitherSpawnListener;
import me.yourname.dragonbuff.phase.DragonPhaseService;
import me.yourname.dragonbuff.tasks.DragonFireballTask;
import me.yourname.dragonbuff.tasks.ItemLoreUpdateTask;
import me.yourname.dragonbuff.utils.BossDropManager;
import me.yourname.dragonbuff.utils.CrystalConfigManager;
import me.yourname.dragonbuff.utils.CustomRecipeManager;
import me.yourname.dragonbuff.utils.DragonVersionChecker;
import me.yourname.dragonbuff.utils.MessageManager;
import me.yourname.dragonbuff.utils.SetBonusTask;
import me.yourname.dragonbuff.utils.TextSanitizer;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Wither;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class DragonBuffPlugin extends JavaPlugin {
    /**
     * Set at the start of onEnable; it stays null until the plugin is enabled.
     */
    private static DragonBuffPlugin instance;
    /**
     * Managers built in onEnable. Those created inside a try block stay null if their constructor
     * throws, which is why several methods below check guiController, customRecipeManager or
     * advancementManager for null before use.
     */
    private MessageManager messageManager;
    private CrystalConfigManager crystalConfigManager;
    private CustomRecipeManager customRecipeManager;
    private DragonBuffGuiController guiController;
    private DragonAdvancementManager advancementManager;
    private DragonPhaseService dragonPhaseService;
    private BossDropManager bossDropManager;
    /**
     * Handles of the repeating background tasks; null when the task is turned off in config or has
     * been cancelled.
     */
    private BukkitTask setBonusTask;
    private BukkitTask itemLoreTask;
    /**
     * Non-null only while a delayed config save is waiting to run; scheduleConfigSave replaces it
     * and onDisable flushes it.
     */
    private BukkitTask pendingConfigSaveTask;
    /**
     * Non-null while a batched GUI apply is scheduled; while it is set, applyGuiConfigChange only
     * adds paths to the set below.
     */
    private BukkitTask pendingGuiApplyTask;
    /**
     * Config paths changed since the last batch ran; the batch reads them to decide what to
     * refresh, then clears them.
     */
    private final Set<String> pendingGuiApplyPaths = new HashSet<>();
    /**
     * Captured crystal positions, kept sorted by Y, then X, then Z. The getter returns this list
     * itself, so callers see and can change the live contents.
     */
    private final List<Location> vanillaCrystalLocations = new ArrayList<>();

    public static DragonBuffPlugin getInstance() {
        return instance;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public CrystalConfigManager getCrystalConfigManager() {
        return crystalConfigManager;
    }

    public DragonBuffGuiController getGuiController() {
        return guiController;
    }

    public CustomRecipeManager getCustomRecipeManager() {
        return customRecipeManager;
    }

    public DragonAdvancementManager getAdvancementManager() {
        return advancementManager;
    }

    public DragonPhaseService getDragonPhaseService() {
        return dragonPhaseService;
    }

    public BossDropManager getBossDropManager() {
        return bossDropManager;
    }

    public List<Location> getVanillaCrystalLocations() {
        return vanillaCrystalLocations;
    }

    /**
     * Replaces the captured crystal list with every EnderCrystal in the given world that passes
     * isTrackedCrystal, then writes the list through the crystal config manager.
     */
    public void saveVanillaCrystalLocations(World end) {
        List<Location> collected = new ArrayList<>();
        for (Entity entity : end.getEntities()) {
            if (entity instanceof EnderCrystal crystal && isTrackedCrystal(crystal.getLocation())) {
                // Cloned so the stored position does not follow any later change to the entity's
                // own Location object.
                collected.add(crystal.getLocation().clone());
            }
        }
        // If no crystal qualifies, the earlier list and the saved file are left unchanged.
        if (collected.isEmpty()) {
            return;
        }
        // Sorting gives a stable order across runs. Example: crystals at (40, 70, 0) and (-40, 65,
        // 0) are stored with the Y 65 one first; equal Y values fall back to X, then Z.
        collected.sort(Comparator.comparingDouble(Location::getY)
                .thenComparingDouble(Location::getX)
                .thenComparingDouble(Location::getZ));
        vanillaCrystalLocations.clear();
        vanillaCrystalLocations.addAll(collected);
        crystalConfigManager.saveLocations(vanillaCrystalLocations);
    }

    /**
     * Captures crystals only when nothing is loaded yet, no crystal file exists and the auto-save
     * flag (default true) is on; a null world returns at once.
     */
    public void saveVanillaCrystalLocationsIfNeeded(World end) {
        if (end == null || !vanillaCrystalLocations.isEmpty()) {
            return;
        }
        if (crystalConfigManager.fileExists()) {
            return;
        }
        if (getConfig().getBoolean("dragon.crystals.capture.auto-save-if-file-missing", true)) {
            saveVanillaCrystalLocations(end);
        }
    }

    /**
     * Rewrites and reloads config.yml, then lets the recipe manager reload. During the first
     * enable the recipe manager is not built yet, so only the config step runs.
     */
    public void reloadPluginConfig() {
        prepareConfigFile();
        if (customRecipeManager != null) {
            customRecipeManager.reload();
        }
    }

    /**
     * Applies the whole config: recipes and recipe books, background tasks, live bosses, then
     * advancements. Each step has its own try block, so a failure is logged and the later steps
     * still run.
     */
    public void applyRuntimeConfigChanges() {
        try {
            refreshRecipes();
            if (guiController != null) {
                guiController.syncAllRecipeBooks();
            }
        } catch (Exception exception) {
            getLogger().log(Level.SEVERE, "Failed to refresh recipes", exception);
        }
        try {
            restartBackgroundTasks();
        } catch (Exception exception) {
            getLogger().log(Level.SEVERE, "Failed to restart background tasks", exception);
        }
        try {
            reapplyLiveBossSettings();
        } catch (Exception exception) {
            getLogger().log(Level.SEVERE, "Failed to reapply live boss settings", exception);
        }
        if (advancementManager != null) {
            try {
                advancementManager.registerAdvancements();
            } catch (Exception exception) {
                getLogger().log(Level.SEVERE, "Failed to register advancements", exception);
            }
        }
    }

    /**
     * Recipe-only form of the first step above. Nothing is caught here, so an exception from
     * clearing or syncing reaches the caller.
     */
    public void applyRecipeChanges() {
        refreshRecipes();
        if (guiController != null) {
            guiController.syncAllRecipeBooks();
        }
    }

    /**
     * Batches GUI edits. The first path starts a task that runs after
     * gui.runtime-apply-delay-ticks (default 4, at least 1). Paths added before it fires join the
     * same batch. Example: "dragon.health" and "performance.set-bonus-task-interval-ticks" edited
     * within those ticks lead to one run that restarts tasks and refreshes bosses but leaves
     * recipes alone. Blank or null paths are ignored.
     */
    public void applyGuiConfigChange(String path) {
        if (path == null || path.isBlank()) {
            return;
        }
        pendingGuiApplyPaths.add(path);
        if (pendingGuiApplyTask != null) {
            return;
        }
        long delay = Math.max(1L, getConfig().getLong("gui.runtime-apply-delay-ticks", 4L));
        pendingGuiApplyTask = getServer().getScheduler().runTaskLater(this, () -> {
            // The three flags are read before the set is cleared, because clearing first would
            // make every check false.
            boolean restartTasks = pendingGuiApplyPaths.stream().anyMatch(this::requiresBackgroundTaskRestart);
            boolean refreshRecipes = pendingGuiApplyPaths.stream().anyMatch(this::requiresRecipeRefresh);
            boolean refreshBosses = pendingGuiApplyPaths.stream().anyMatch(this::requiresLiveBossRefresh);
            // State is reset before the work runs, so an edit made during the refresh starts a new
            // batch instead of being dropped. Unlike applyRuntimeConfigChanges, this runs no
            // advancement step and catches no exceptions.
            pendingGuiApplyPaths.clear();
            pendingGuiApplyTask = null;
            if (refreshRecipes) {
                refreshRecipes();
                if (guiController != null) {
                    guiController.syncAllRecipeBooks();
                }
            }
            if (restartTasks) {
                restartBackgroundTasks();
            }
            if (refreshBosses) {
                reapplyLiveBossSettings();
            }
        }, delay);
    }

    /**
     * Merges bursts of saves. Each call cancels the waiting save and schedules a new one
     * gui.save-delay-ticks later (default 20, at least 1), so ten edits in a row write the file
     * once, after the last edit.
     */
    public void scheduleConfigSave() {
        if (pendingConfigSaveTask != null) {
            pendingConfigSaveTask.cancel();
        }
        long delay = Math.max(1L, getConfig().getLong("gui.save-delay-ticks", 20L));
        pendingConfigSaveTask = getServer().getScheduler().runTaskLater(this, () -> {
            saveConfig();
            pendingConfigSaveTask = null;
        }, delay);
    }

    @Override
    public void onEnable() {
        // Set first so code run by the constructors below can already reach the plugin through
        // getInstance.
        instance = this;
        // Registered before any config work, so the command is still hooked up if a later step
        // fails.
        registerCommandExecutor();
        try {
            // Each area below starts in its own try block; a failure is logged under its area name
            // and startup goes on with that manager left null.
            reloadPluginConfig();
        } catch (Exception exception) {
            logStartupFailure("config", exception);
        }
        try {
            this.messageManager = new MessageManager(this);
        } catch (Exception exception) {
            logStartupFailure("messages", exception);
        }
        try {
            this.crystalConfigManager = new CrystalConfigManager(this);
            // The loaded list is adopted only when the crystal file exists; otherwise the list
            // stays empty and the world capture below may fill it.
            List<Location> configured = crystalConfigManager.loadLocations();
            if (crystalConfigManager.fileExists()) {
                vanillaCrystalLocations.clear();
                vanillaCrystalLocations.addAll(configured);
            }
            // Only the world named "world_the_end" is checked; if it is not loaded, no capture
            // happens here.
            World end = getServer().getWorld("world_the_end");
            if (end != null && vanillaCrystalLocations.isEmpty() && !crystalConfigManager.fileExists()) {
                if (getConfig().getBoolean("dragon.crystals.capture.auto-save-if-file-missing", true)) {
                    saveVanillaCrystalLocations(end);
                }
            }
        } catch (Exception exception) {
            logStartupFailure("crystals", exception);
        }
        try {
            this.customRecipeManager = new CustomRecipeManager(this);
        } catch (Exception exception) {
            logStartupFailure("recipes", exception);
        }
        // These two constructors are not wrapped, so an exception from either one ends onEnable
        // before the GUI, advancements and listeners are set up.
        this.bossDropManager = new BossDropManager(this);
        this.dragonPhaseService = new DragonPhaseService(this);
        try {
            this.guiController = new DragonBuffGuiController(this);
        } catch (Exception exception) {
            logStartupFailure("gui", exception);
        }
        try {
            this.advancementManager = new DragonAdvancementManager(this);
        } catch (Exception exception) {
            logStartupFailure("advancements", exception);
        }
        try {
            // Runs after the managers are built, because the GUI controller is registered as a
            // listener only when it was created.
            registerListeners();
        } catch (Exception exception) {
            logStartupFailure("listeners", exception);
        }
        // First full apply: registers recipes, starts the background tasks, sets up any bosses
        // already loaded and registers advancements.
        applyRuntimeConfigChanges();
        new DragonVersionChecker(this).checkAsync();
    }

    private void registerCommandExecutor() {
        // Bukkit returns null for a command not declared in plugin.yml; in that case no executor
        // is set.
        PluginCommand dragonBuffCommand = getCommand("dragonbuff");
        if (dragonBuffCommand != null) {
            DragonBuffCommand commands = new DragonBuffCommand(this);
            // The same object handles both execution and tab completion.
            dragonBuffCommand.setExecutor(commands);
            dragonBuffCommand.setTabCompleter(commands);
        }
    }

    /**
     * Registers one instance of each listener. Listeners built with this plugin get access to its
     * managers and config.
     */
    private void registerListeners() {
        getServer().getPluginManager().registerEvents(new DragonListener(), this);
        getServer().getPluginManager().registerEvents(new DragonAdvancementListener(this), this);
        getServer().getPluginManager().registerEvents(new ArmorSetAdvancementListener(this), this);
        getServer().getPluginManager().registerEvents(new DragonDeathListener(), this);
        getServer().getPluginManager().registerEvents(new ProjectileHitListener(), this);
        getServer().getPluginManager().registerEvents(new DragonPhaseListener(), this);
        getServer().getPluginManager().registerEvents(new DragonAnvilListener(), this);
        getServer().getPluginManager().registerEvents(new DragonTotemListener(this), this);
        getServer().getPluginManager().registerEvents(new DragonDynamiteListener(this), this);
        getServer().getPluginManager().registerEvents(new DragonIngotProtectionListener(this), this);
        getServer().getPluginManager().registerEvents(new WitherSpawnListener(), this);
        getServer().getPluginManager().registerEvents(new WitherDeathListener(), this);
        getServer().getPluginManager().registerEvents(new VoidSaveListener(this), this);
        getServer().getPluginManager().registerEvents(new ArmorActivationListener(this), this);
        getServer().getPluginManager().registerEvents(new ArmorBonusListener(), this);
        getServer().getPluginManager().registerEvents(new HelmetAbilityListener(this), this);
        getServer().getPluginManager().registerEvents(new LeggingsAbilityListener(this), this);
        getServer().getPluginManager().registerEvents(new ArmorTrimListener(), this);
        getServer().getPluginManager().registerEvents(new ChestplateAbilityListener(this), this);
        getServer().getPluginManager().registerEvents(new DragonPickaxeListener(this), this);
        getServer().getPluginManager().registerEvents(new DragonMaceAbilityListener(this), this);
        getServer().getPluginManager().registerEvents(new DragonSpearAbilityListener(this), this);
        getServer().getPluginManager().registerEvents(new DragonTridentAbilityListener(this), this);
        getServer().getPluginManager().registerEvents(new FullSetMaceReflectListener(), this);
        getServer().getPluginManager().registerEvents(new BossDamageModifierListener(), this);
        if (guiController != null) {
            getServer().getPluginManager().registerEvents(guiController, this);
        }
        // Read once here and passed to the sword listener's constructor; none of the path checks
        // that drive runtime applies include this key.
        double projDamage = getConfig().getDouble("items.sword.projectile-damage", 10.0);
        getServer().getPluginManager().registerEvents(
            new SwordAbilityListener(this, new NamespacedKey(this, "dragon_sword_proj"), projDamage), this);
    }

    private void logStartupFailure(String area, Exception exception) {
        getLogger().log(Level.SEVERE, "Failed to initialize " + area, exception);
    }

    @Override
    public void onDisable() {
        if (pendingConfigSaveTask != null) {
            pendingConfigSaveTask.cancel();
            pendingConfigSaveTask = null;
            saveConfig();
        }
        if (pendingGuiApplyTask != null) {
            pendingGuiApplyTask.cancel();
            pendingGuiApplyTask = null;
            pendingGuiApplyPaths.clear();
        }
        cancelBackgroundTasks();
    }

    private void registerRecipes() {
        // Master switch: when it is false, no recipe is added, and refreshRecipes still removes
        // the old ones first.
        if (!getConfig().getBoolean("crafting.enable-recipes", true)) {
            return;
        }
        // Arguments are the catalog item id, the recipe's namespaced key and its key under
        // crafting.recipes. Every recipe key here must also appear in clearPluginRecipes, so that
        // a refresh removes each recipe before adding it again.
        registerCatalogRecipe("sword", "dragon_sword", "sword");
        registerCatalogRecipe("totem", "dragon_totem", "totem");
        registerCatalogRecipe("helmet", "dragon_helmet", "helmet");
        registerCatalogRecipe("chestplate", "dragon_chestplate", "chestplate");
        registerCatalogRecipe("leggings", "dragon_leggings", "leggings");
        registerCatalogRecipe("boots", "dragon_boots", "boots");
        registerCatalogRecipe("pickaxe", "dragon_pickaxe", "pickaxe");
        registerCatalogRecipe("mace", "dragon_mace", "mace");
        registerCatalogRecipe("spear", "dragon_spear", "spear");
        registerCatalogRecipe("trident", "dragon_trident", "trident");
        registerCatalogRecipe("dynamite1", "dragon_dynamite_stage_one", "dynamite-stage-1");
        registerCatalogRecipe("dynamite2", "dragon_dynamite_stage_two", "dynamite-stage-2");
    }

    /**
     * Removing first frees each key, so adding it again does not clash with the copy already on
     * the server.
     */
    private void refreshRecipes() {
        clearPluginRecipes();
        registerRecipes();
    }

    /**
     * Removes the twelve plugin recipe keys whether or not they are registered.
     */
    private void clearPluginRecipes() {
        for (String key : new String[] {
            "dragon_sword", "dragon_totem", "dragon_helmet", "dragon_chestplate",
            "dragon_leggings", "dragon_boots", "dragon_pickaxe", "dragon_mace",
            "dragon_spear", "dragon_trident", "dragon_dynamite_stage_one", "dragon_dynamite_stage_two"
        }) {
            getServer().removeRecipe(new NamespacedKey(this, key));
        }
    }

    /**
     * Reapplies config to every dragon in every loaded world, but only to withers tagged with
     * "dragon_wither" metadata, so plain withers keep their vanilla settings.
     */
    public void reapplyLiveBossSettings() {
        for (World world : getServer().getWorlds()) {
            for (EnderDragon dragon : world.getEntitiesByClass(EnderDragon.class)) {
                applyDragonSettings(dragon);
            }
            for (Wither wither : world.getEntitiesByClass(Wither.class)) {
                if (!wither.hasMetadata("dragon_wither")) {
                    continue;
                }
                applyWitherSettings(wither);
            }
        }
    }

    /**
     * Sets the dragon's health, knockback resistance, name and fireball task from config and its
     * current phase.
     */
    private void applyDragonSettings(EnderDragon dragon) {
        // Max health comes from the current phase and is at least 1.
        double maxHealth = Math.max(1.0D, currentDragonPhaseHealth(dragon));
        AttributeInstance healthAttribute = dragon.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        if (healthAttribute != null) {
            healthAttribute.setBaseValue(maxHealth);
            // Current health is kept within [1, effective max], where the max includes attribute
            // modifiers. Example: with a new max of 600, a dragon at 750 drops to 600, and one at
            // 0.5 rises to 1.
            dragon.setHealth(Math.min(Math.max(1.0D, dragon.getHealth()), healthAttribute.getValue()));
        }
        AttributeInstance knockbackAttribute = dragon.getAttribute(Attribute.GENERIC_KNOCKBACK_RESISTANCE);
        if (knockbackAttribute != null) {
            knockbackAttribute.setBaseValue(getConfig().getDouble("dragon.knockback-resistance", 1.0D));
        }
        // The raw base name, with its color codes still untranslated, is stored as metadata so
        // other code can rebuild the name with a new phase suffix.
        String baseName = getConfig().getString("dragon.custom-name", "&5&l\u0414\u0440\u0430\u043a\u043e\u043d");
        dragon.setCustomName(color(baseName + (dragonPhaseService == null ? "" : dragonPhaseService.getPhaseSuffix(dragonPhaseService.getCurrentPhaseId(dragon)))));
        dragon.setCustomNameVisible(getConfig().getBoolean("dragon.custom-name-visible", false));
        dragon.setMetadata("baseName", new FixedMetadataValue(this, baseName));

        // Cancel any fireball task left over from a previous apply before starting a new one
        if (dragon.hasMetadata("fireballTask")) {
            List<MetadataValue> tasks = dragon.getMetadata("fireballTask");
            if (!tasks.isEmpty() && tasks.get(0).value() instanceof BukkitTask bukkitTask) {
                bukkitTask.cancel();
            }
            dragon.removeMetadata("fireballTask", this);
        }

        if (getConfig().getBoolean("features.fireball-task-enabled", true)) {
            // Dragons in "phase3" use dragon.phase3-fireball-interval (default 20 ticks); every
            // other phase uses dragon.fireball.interval-ticks (default 60). With no phase service
            // the general interval is used.
            int interval = dragonPhaseService != null && "phase3".equals(dragonPhaseService.getCurrentPhaseId(dragon))
                ? getConfig().getInt("dragon.phase3-fireball-interval", 20)
                : getConfig().getInt("dragon.fireball.interval-ticks", 60);
            // First shot comes after 100 ticks. The handle goes into metadata so the next apply
            // can cancel it; without that, each apply would add another running task.
            BukkitTask task = new DragonFireballTask(dragon).runTaskTimer(this, 100L, interval);
            dragon.setMetadata("fireballTask", new FixedMetadataValue(this, task));
        }
    }

    /**
     * Same pattern as the dragon's settings: max health from wither.health (default 1600, at least
     * 1), current health clamped to [1, max], and the display name colored.
     */
    private void applyWitherSettings(Wither wither) {
        double maxHealth = Math.max(1.0D, getConfig().getDouble("wither.health", 1600.0D));
        AttributeInstance healthAttribute = wither.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        if (healthAttribute != null) {
            healthAttribute.setBaseValue(maxHealth);
            wither.setHealth(Math.min(Math.max(1.0D, wither.getHealth()), healthAttribute.getValue()));
        }
        wither.setCustomName(color(getConfig().getString("wither.display-name", "&5&l\u0414\u0440\u0430\u043a\u043e\u043d\u0438\u0439 \u0438\u0441\u0441\u0443\u0448\u0438\u0442\u0435\u043b\u044c")));
        wither.setCustomNameVisible(getConfig().getBoolean("wither.custom-name-visible", true));
    }

    /**
     * Cancels before starting, so a restart never leaves two copies running. Each interval doubles
     * as the initial delay and has a floor: a configured 5 becomes 20 for set bonuses and 10 for
     * lore updates.
     */
    private void restartBackgroundTasks() {
        cancelBackgroundTasks();
        if (getConfig().getBoolean("performance.set-bonus-task-enabled", true)) {
            long interval = Math.max(20L, getConfig().getLong("performance.set-bonus-task-interval-ticks", 60L));
            setBonusTask = new SetBonusTask(this).runTaskTimer(this, interval, interval);
        }
        if (getConfig().getBoolean("performance.item-lore-updates-enabled", true)) {
            long interval = Math.max(10L, getConfig().getLong("performance.item-lore-update-interval-ticks", 40L));
            itemLoreTask = new ItemLoreUpdateTask(this).runTaskTimer(this, interval, interval);
        }
    }

    /**
     * Handles are nulled so a later restart or disable does not cancel the same task again.
     */
    private void cancelBackgroundTasks() {
        if (setBonusTask != null) {
            setBonusTask.cancel();
            setBonusTask = null;
        }
        if (itemLoreTask != null) {
            itemLoreTask.cancel();
            itemLoreTask = null;
        }
    }

    /**
     * Example: the key "dynamite-stage-1" reads "crafting.recipes.dynamite-stage-1.enabled".
     */
    private boolean recipeEnabled(String key, boolean defaultValue) {
        return getConfig().getBoolean("crafting.recipes." + key + ".enabled", defaultValue);
    }

    /**
     * Builds one shaped recipe. Slots are read row by row from a nine-entry matrix (the custom
     * one, or the catalog default). Each non-empty slot gets its own letter, A to I, by index, and
     * each empty slot gets a space. Any exception, such as from a matrix shorter than nine
     * entries, is logged, and only this recipe is skipped.
     */
    private void registerCatalogRecipe(String itemId, String recipeKey, String configKey) {
        if (!recipeEnabled(configKey, true)) {
            return;
        }
        try {
            ItemStack result = DragonItemCatalog.createItem(itemId);
            // A null or air result would give a recipe that produces nothing, so it is skipped.
            if (result == null || result.getType().isAir()) {
                return;
            }
            ItemStack[] matrix = customRecipeManager.getRecipeMatrixOrDefault(itemId, DragonItemCatalog.defaultRecipeMatrix(itemId));
            if (matrix == null || !hasAnyRecipeIngredient(matrix)) {
                return;
            }
            RecipeChoice[] choices = new RecipeChoice[9];
            StringBuilder[] rows = new StringBuilder[] { new StringBuilder(), new StringBuilder(), new StringBuilder() };
            char[] symbols = new char[] {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I'};
            for (int index = 0; index < 9; index++) {
                choices[index] = createRecipeChoice(matrix[index]);
                // Example: a matrix filled only in the middle column gives rows " B ", " E ", " H
                // ", which trim to "B", "E", "H".
                rows[index / 3].append(choices[index] == null ? ' ' : symbols[index]);
            }
            // Every letter is unique, so trimming never merges two slots, and each letter in the
            // shape still maps to its own ingredient.
            String[] shape = trimRecipeShape(new String[] { rows[0].toString(), rows[1].toString(), rows[2].toString() });
            if (shape == null || shape.length == 0) {
                return;
            }
            ShapedRecipe recipe = new ShapedRecipe(new NamespacedKey(this, recipeKey), result);
            recipe.shape(shape);
            for (int index = 0; index < 9; index++) {
                // A letter appears in the shape only when its choice is non-null, so this loop
                // gives every letter in the shape an ingredient.
                if (choices[index] != null) {
                    recipe.setIngredient(symbols[index], choices[index]);
                }
            }
            getServer().addRecipe(recipe);
        } catch (Exception exception) {
            getLogger().log(Level.SEVERE, "Could not register recipe " + recipeKey, exception);
        }
    }

    // Cuts empty outer rows and columns so the shape fits the smallest bounding box
    private String[] trimRecipeShape(String[] rows) {
        // Returns null when every row is blank, which the caller treats as "no recipe".
        if (rows == null || rows.length == 0) {
            return null;
        }
        int firstRow = 0;
        int lastRow = rows.length - 1;
        // A row made only of spaces counts as empty; leading rows are skipped first, then trailing
        // rows.
        while (firstRow <= lastRow && rows[firstRow].trim().isEmpty()) {
            firstRow++;
        }
        while (lastRow >= firstRow && rows[lastRow].trim().isEmpty()) {
            lastRow--;
        }
        if (firstRow > lastRow) {
            return null;
        }
        // The kept columns run from the leftmost to the rightmost non-space character found in any
        // kept row. Example: "  C", "  F", "   " keeps rows 0 to 1 and column 2, giving "C" and
        // "F".
        int firstColumn = Integer.MAX_VALUE;
        int lastColumn = -1;
        for (int row = firstRow; row <= lastRow; row++) {
            String line = rows[row];
            for (int column = 0; column < line.length(); column++) {
                if (line.charAt(column) == ' ') {
                    continue;
                }
                firstColumn = Math.min(firstColumn, column);
                lastColumn = Math.max(lastColumn, column);
            }
        }
        if (lastColumn < firstColumn) {
            return null;
        }
        List<String> trimmed = new ArrayList<>();
        for (int row = firstRow; row <= lastRow; row++) {
            // Every row here has three characters, so the substring bounds stay within each row.
            trimmed.add(rows[row].substring(firstColumn, lastColumn + 1));
        }
        return trimmed.toArray(size -> new String[size]);
    }

    /**
     * True when at least one slot holds a non-air item.
     */
    private boolean hasAnyRecipeIngredient(ItemStack[] matrix) {
        for (ItemStack stack : matrix) {
            if (sanitizeRecipeIngredient(stack) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for empty or air slots. Otherwise it returns a one-item clone, so the recipe
     * does not depend on stack size and the caller's stack is not changed.
     */
    private ItemStack sanitizeRecipeIngredient(ItemStack stack) {
        if (stack == null || stack.getType().isAir()) {
            return null;
        }
        ItemStack clone = stack.clone();
        clone.setAmount(1);
        return clone;
    }

    /**
     * Plugin items use ExactChoice, which matches the full item including its meta, so a plain
     * item of the same material cannot stand in. Any other item uses MaterialChoice, which accepts
     * any stack of that material.
     */
    private RecipeChoice createRecipeChoice(ItemStack stack) {
        ItemStack clean = sanitizeRecipeIngredient(stack);
        if (clean == null) {
            return null;
        }
        if (shouldUseExactChoice(clean)) {
            return new RecipeChoice.ExactChoice(clean);
        }
        return new RecipeChoice.MaterialChoice(clean.getType());
    }

    /**
     * True for any of the plugin's custom items as DragonItems classifies them: ingots, tools,
     * weapons, dynamite, totem and armor.
     */
    private boolean shouldUseExactChoice(ItemStack stack) {
        return DragonItems.isDragonIngot(stack) || DragonItems.isVoidIngot(stack)
                || DragonItems.isDragonSword(stack) || DragonItems.isDragonPickaxe(stack)
                || DragonItems.isDragonMace(stack) || DragonItems.isDragonSpear(stack)
                || DragonItems.isDragonTrident(stack) || DragonItems.isDragonDynamite(stack)
                || DragonItems.isDragonTotem(stack) || DragonItems.isDragonArmor(stack);
    }

    /**
     * Paths that change whether the background tasks run or how often.
     */
    private boolean requiresBackgroundTaskRestart(String path) {
        return path.equals("performance.set-bonus-task-enabled")
            || path.equals("performance.set-bonus-task-interval-ticks")
            || path.equals("performance.item-lore-updates-enabled")
            || path.equals("performance.item-lore-update-interval-ticks");
    }

    /**
     * Paths that change the recipes. The gui-drops entries match by prefix, so a nested key such
     * as "dragon.death.gui-drops.0" also triggers a refresh.
     */
    private boolean requiresRecipeRefresh(String path) {
        return path.equals("items.spear.base-material")
            || path.equals("items.armor.trim-material")
            || path.equals("items.armor.trim-pattern")
            || path.equals("features.prevent-dragon-ingot-vanilla-usage")
            || path.startsWith("dragon.death.gui-drops")
            || path.startsWith("wither.loot.gui-drops");
    }

    /**
     * Paths read by applyDragonSettings or applyWitherSettings; they must match exactly.
     */
    private boolean requiresLiveBossRefresh(String path) {
        return path.equals("features.fireball-task-enabled")
            || path.equals("dragon.health")
            || path.equals("dragon.phase2-health")
            || path.equals("dragon.phase3-health")
            || path.equals("dragon.knockback-resistance")
            || path.equals("dragon.custom-name")
            || path.equals("dragon.custom-name-visible")
            || path.equals("dragon.fireball.interval-ticks")
            || path.equals("dragon.phase3-fireball-interval")
            || path.equals("wither.health")
            || path.equals("wither.display-name")
            || path.equals("wither.custom-name-visible");
    }

    /**
     * Uses the phase service's health for the dragon's current phase; without the service it falls
     * back to dragon.health, default 800.
     */
    private double currentDragonPhaseHealth(EnderDragon dragon) {
        if (dragonPhaseService != null) {
            return dragonPhaseService.getPhaseHealth(dragonPhaseService.getCurrentPhaseId(dragon));
        }
        return getConfig().getDouble("dragon.health", 800.0D);
    }

    // Only crystals high enough and far enough from the world center (0, 0) are tracked
    private boolean isTrackedCrystal(Location location) {
        if (location == null) {
            return false;
        }
        // Crystals below minimum-y (default 60) are rejected first.
        double minimumY = getConfig().getDouble("dragon.crystals.capture.minimum-y", 60.0D);
        double minimumDistance = getConfig().getDouble("dragon.crystals.capture.minimum-distance-from-center", 30.0D);
        if (location.getY() < minimumY) {
            return false;
        }
        // Squared distances are compared, so no square root is needed. Example: with a minimum of
        // 30 (900 squared), a crystal at (20, 70, 20) gives 800 and is skipped, while one at (40,
        // 70, 0) gives 1600 and is kept.
        return (location.getX() * location.getX()) + (location.getZ() * location.getZ()) >= (minimumDistance * minimumDistance);
    }

    private void prepareConfigFile() {
        // Writes the bundled config.yml only if none exists, then strips unwanted text from the
        // file before it is parsed.
        saveDefaultConfig();
        File configFile = new File(getDataFolder(), "config.yml");
        sanitizeYamlFile(configFile);
        try {
            // A separate YamlConfiguration load is used so that a parse error surfaces here as an
            // exception and triggers the recovery branch.
            new org.bukkit.configuration.file.YamlConfiguration().load(configFile);
            reloadConfig();
            // With copyDefaults on, saving writes any keys missing from the file using the bundled
            // defaults. The second reload makes the in-memory config match the file before
            // migration.
            getConfig().options().copyDefaults(true);
            saveConfig();
            reloadConfig();
            migrateConfigValues();
        } catch (Exception exception) {
            getLogger().severe("Config file is broken, restoring defaults.");
            try {
                // The broken file is kept as config.broken.yml, replacing an older copy. If the
                // copy fails, the loss is silent, and the bundled file still overwrites
                // config.yml.
                Files.copy(configFile.toPath(), new File(getDataFolder(), "config.broken.yml").toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored) {
            }
            saveResource("config.yml", true);
            reloadConfig();
            getConfig().options().copyDefaults(true);
            saveConfig();
            reloadConfig();
            migrateConfigValues();
        }
    }

    private void migrateConfigValues() {
        // A missing config-version counts as 0. Versions 14 and above skip migration entirely.
        int version = getConfig().getInt("config-version", 0);
        if (version >= 14) {
            return;
        }
        boolean changed = false;
        // Turns stage-1 dynamite fire on only for configs older than version 7 that still have it
        // off.
        if (version < 7 && !getConfig().getBoolean("items.dynamite.stage-1.set-fire", false)) {
            getConfig().set("items.dynamite.stage-1.set-fire", true);
            changed = true;
        }
        changed |= migrateTriggerDefault("items.sword.ability-trigger", "SNEAK_RIGHT_CLICK", "SNEAK_SWAP");
        changed |= migrateTriggerDefault("items.pickaxe.mega-trigger", "SNEAK_RIGHT_CLICK", "SNEAK_SWAP");
        changed |= migrateTriggerDefault("items.mace.ability-trigger", "SNEAK_RIGHT_CLICK", "SNEAK_SWAP");
        changed |= migrateTriggerDefault("items.spear.beam-trigger", "SNEAK_RIGHT_CLICK", "SNEAK_SWAP");
        // Integers change only when they still hold the old default. Example: a set-bonus interval
        // of 40 becomes 60, while 50 is kept.
        changed |= migrateIntDefault("performance.set-bonus-task-interval-ticks", 40, 60);
        changed |= migrateIntDefault("performance.item-lore-update-interval-ticks", 20, 40);
        // The ensure calls add only keys that are missing and leave user values alone.
        changed |= ensureConfigValue("performance.item-lore-update-storage-enabled", false);
        changed |= ensureConfigValue("performance.item-lore-storage-scan-interval-runs", 4);
        changed |= ensureConfigValue("set-bonus.enderman-aggro-interval-runs", 3);
        changed |= ensureConfigValue("gui.save-delay-ticks", 20);
        changed |= ensureConfigValue("gui.runtime-apply-delay-ticks", 4);
        changed |= ensureConfigValue("gui.visuals.animations-enabled", true);
        changed |= ensureConfigValue("gui.visuals.open-sound-enabled", true);
        changed |= ensureConfigValue("gui.visuals.open-sound", "BLOCK_AMETHYST_BLOCK_CHIME");
        changed |= ensureConfigValue("gui.visuals.open-sound-volume", 0.65D);
        changed |= ensureConfigValue("gui.visuals.open-sound-pitch", 1.15D);
        changed |= ensureConfigValue("gui.visuals.main-filler-material", "BLACK_STAINED_GLASS_PANE");
        changed |= ensureConfigValue("gui.visuals.editor-filler-material", "GRAY_STAINED_GLASS_PANE");
        changed |= ensureConfigValue("gui.visuals.secondary-filler-material", "PURPLE_STAINED_GLASS_PANE");
        changed |= ensureConfigValue("features.prevent-dragon-ingot-vanilla-usage", true);
        changed |= ensureConfigValue("updates.check-on-startup", true);
        changed |= ensureConfigValue("dragon.crystals.respawn-phases", List.of("phase3"));
        changed |= ensureConfigValue("dragon.custom-phases.order", List.of());
        changed |= ensureConfigValue("dragon.extra-attacks.rift-bombardment.enabled", false);
        changed |= ensureConfigValue("dragon.extra-attacks.rift-bombardment.phase", "phase3");
        changed |= ensureConfigValue("dragon.extra-attacks.rift-bombardment.initial-delay-ticks", 80);
        changed |= ensureConfigValue("dragon.extra-attacks.rift-bombardment.interval-ticks", 210);
        changed |= ensureConfigValue("dragon.extra-attacks.rift-bombardment.projectiles", 5);
        changed |= ensureConfigValue("dragon.extra-attacks.rift-bombardment.damage", 10.0D);
        changed |= ensureConfigValue("dragon.extra-attacks.rift-bombardment.hit-radius", 3.0D);
        changed |= ensureConfigValue("dragon.extra-attacks.rift-bombardment.levitation-ticks", 30);
        changed |= ensureConfigValue("dragon.extra-attacks.rift-bombardment.warning-ticks", 26);
        changed |= migrateSpearBaseMaterial();
        // The version is always raised to 14 and changed is forced true, so a run that gets this
        // far always saves and reloads.
        getConfig().set("config-version", 14);
        changed = true;
        if (changed) {
            saveConfig();
            reloadConfig();
        }
    }

    /**
     * A missing, blank or legacy value (matched ignoring case) is replaced. Example:
     * "sneak_right_click" becomes "SNEAK_SWAP", while "RIGHT_CLICK" is kept.
     */
    private boolean migrateTriggerDefault(String path, String legacyValue, String newValue) {
        String current = getConfig().getString(path, "");
        if (current == null || current.isBlank() || current.equalsIgnoreCase(legacyValue)) {
            getConfig().set(path, newValue);
            return true;
        }
        return false;
    }

    private boolean migrateIntDefault(String path, int legacyValue, int newValue) {
        // The read defaults to the legacy value, so a missing key also counts as legacy and gets
        // the new value.
        if (getConfig().getInt(path, legacyValue) == legacyValue) {
            getConfig().set(path, newValue);
            return true;
        }
        return false;
    }

    /**
     * Returns true when it rewrites the spear material. Blank or unsupported values fall back to
     * the result of MaterialCompat.resolve with the three candidate names.
     */
    private boolean migrateSpearBaseMaterial() {
        String path = "items.spear.base-material";
        String configured = getConfig().getString(path, "");
        if (configured == null || configured.isBlank()) {
            getConfig().set(path, MaterialCompat.resolve("NETHERITE_SPEAR", "NETHERITE_HOE", "TRIDENT").name());
            return true;
        }

        String normalized = configured.trim().toUpperCase(Locale.ROOT);
        // A hoe name maps to the spear of the same prefix. Example: "netherite_hoe" is normalized
        // to "NETHERITE_HOE", then tried as "NETHERITE_SPEAR"; it is written only if DragonItems
        // supports it.
        if (normalized.endsWith("_HOE")) {
            Material derived = Material.matchMaterial(normalized.substring(0, normalized.length() - 4) + "_SPEAR");
            if (DragonItems.isSupportedSpearMaterial(derived)) {
                getConfig().set(path, derived.name());
                return true;
            }
        }
        // A supported name is left as written; the upper-cased form is used only for the check and
        // is never saved.
        if (!DragonItems.isSupportedSpearMaterial(Material.matchMaterial(normalized))) {
            getConfig().set(path, MaterialCompat.resolve("NETHERITE_SPEAR", "NETHERITE_HOE", "TRIDENT").name());
            return true;
        }
        return false;
    }

    /**
     * Writes the value only when the path is absent, and reports whether it wrote.
     */
    private boolean ensureConfigValue(String path, Object value) {
        if (getConfig().contains(path)) {
            return false;
        }
        getConfig().set(path, value);
        return true;
    }

    private String color(String text) {
        // Null becomes an empty string. Section signs are turned into '&' so that text using
        // either style is translated the same way. Example: "&5&lName" becomes the purple bold
        // formatting codes followed by "Name".
        return ChatColor.translateAlternateColorCodes('&', TextSanitizer.normalizeText(text == null ? "" : text).replace('\u00A7', '&'));
    }

    /**
     * Rewrites the file only when the sanitizer changed its text. A missing file is skipped, and
     * read or write errors are ignored, so config preparation carries on with the file as it is.
     */
    private void sanitizeYamlFile(File file) {
        if (!file.exists()) {
            return;
        }
        try {
            String original = Files.readString(file.toPath(), StandardCharsets.UTF_8);
            String cleaned = TextSanitizer.sanitizeYamlText(original);
            if (!original.equals(cleaned)) {
                Files.writeString(file.toPath(), cleaned, StandardCharsets.UTF_8);
            }
        } catch (IOException ignored) {
        }
    }
}
