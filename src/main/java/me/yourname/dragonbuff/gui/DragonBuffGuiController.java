/*
 * Builds and runs a set of 54-slot chest menus: a main hub, per-item recipe previews and recipe
 * editors, exact-drop editors for the dragon and the wither, a custom dragon phase list and phase
 * editor, and paged editors for numeric, boolean, choice and locale config values. Each menu is
 * created with its own BaseHolder subclass, and the click and drag listeners recognise a menu by
 * the holder of the top inventory, cancel item movement, and pass the slot to that menu's handler.
 * Handlers write to the plugin's FileConfiguration, call scheduleConfigSave (and usually
 * applyGuiConfigChange), then reopen the menu or patch one slot so it shows the new value. Labels
 * go through the message manager with inline fallbacks, and recipe books are resynced on join and
 * on request.
 */
package me.yourname.dragonbuff.gui;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.yourname.dragonbuff.DragonBuffPlugin;
import me.yourname.dragonbuff.compat.MaterialCompat;
import me.yourname.dragonbuff.items.DragonItemCatalog;
import me.yourname.dragonbuff.items.DragonItems;
import me.yourname.dragonbuff.utils.MessageManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class DragonBuffGuiController implements Listener {
    /**
     * Two rows of seven slots, in rows 1 and 2 of the 6x9 chest, that show catalog items in
     * catalog order; only the first 14 item ids can appear or be clicked.
     */
    private static final List<Integer> MAIN_ITEM_SLOTS = List.of(
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25
    );

    /**
     * The 3x3 crafting grid in row-major order (rows 1 to 3, columns 1 to 3). readMatrix and
     * recipe previews depend on index i here matching crafting matrix index i.
     */
    private static final List<Integer> RECIPE_GRID_SLOTS = List.of(
            10, 11, 12,
            19, 20, 21,
            28, 29, 30
    );

    /**
     * 27 editable drop slots: rows 1 to 3 at columns 1 to 7, plus 37 to 42 in row 4. Saved drops
     * are laid out and read back in this order.
     */
    private static final List<Integer> DROP_GRID_SLOTS = List.of(
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34,
            37, 38, 39, 40, 41, 42
    );

    /**
     * Nine slots whose positions match, index for index, the nine entries of
     * customPhaseAttackOptions, so rendering and click lookup stay aligned.
     */
    private static final List<Integer> PHASE_ATTACK_SLOTS = List.of(
            28, 29, 30, 31, 32, 33, 34,
            37, 38
    );

    /**
     * 21 slots, rows 1 to 3 at columns 1 to 7, shared by config pages and the custom phase list;
     * option i of a page always sits at CONFIG_SLOTS[i].
     */
    private static final List<Integer> CONFIG_SLOTS = List.of(
            10, 11, 12, 13, 14, 15, 16,
            19, 20, 21, 22, 23, 24, 25,
            28, 29, 30, 31, 32, 33, 34
    );

    /**
     * The trim buttons use slots 14 and 15, which lie outside RECIPE_GRID_SLOTS, so they never
     * collide with ingredients.
     */
    private static final int RECIPE_EDITOR_TRIM_MATERIAL_SLOT = 14;
    private static final int RECIPE_EDITOR_TRIM_PATTERN_SLOT = 15;
    /**
     * Shares slot 14 with the trim material button; the handlers tell the two apart by item id,
     * since an item is either armor or the spear.
     */
    private static final int RECIPE_EDITOR_SPEAR_MATERIAL_SLOT = 14;

    private final DragonBuffPlugin plugin;
    /**
     * Built once in the constructor and only read afterwards. Config clicks find their option by
     * looking up CONFIG_SLOTS.indexOf(slot) in this page list.
     */
    private final Map<ConfigPage, List<ConfigOption>> pageOptions;

    /**
     * pageOptions is filled here, so DragonItems and MaterialCompat are queried for the choice
     * lists only once, when the controller is built.
     */
    public DragonBuffGuiController(DragonBuffPlugin plugin) {
        this.plugin = plugin;
        this.pageOptions = createPageOptions();
    }

    /**
     * Fills every slot with filler glass, then places item previews and the navigation buttons;
     * the slot numbers used here must match the branches in handleMainMenuClick.
     */
    public void openMainMenu(Player player) {
        MainMenuHolder holder = new MainMenuHolder();
        Inventory inventory = createInventory(holder, text("gui.menu.main-title", "&5DragonBuff GUI"));
        fill(inventory, guiMaterial("gui.visuals.main-filler-material", Material.BLACK_STAINED_GLASS_PANE));

        List<String> itemIds = DragonItemCatalog.itemIds();
        // Stops at whichever runs out first, slots or item ids; with 20 catalog items only the
        // first 14 are shown.
        for (int index = 0; index < MAIN_ITEM_SLOTS.size() && index < itemIds.size(); index++) {
            String itemId = itemIds.get(index);
            inventory.setItem(MAIN_ITEM_SLOTS.get(index), decoratePreview(DragonItemCatalog.createItem(itemId), recipeHint(itemId)));
        }

        // Slots 36 to 44 form the fourth row of section buttons; each one maps to a fixed branch
        // in handleMainMenuClick.
        inventory.setItem(36, button(Material.DRAGON_EGG, text("gui.main.dragon.name", "&5Dragon Settings"),
                lines("gui.main.dragon.lore", List.of(
                        "&7Dragon health and base phase values."
                ))));
        inventory.setItem(37, button(Material.FIRE_CHARGE, text("gui.main.dragon-attacks.name", "&6Dragon Attacks"),
                lines("gui.main.dragon-attacks.lore", List.of(
                        "&7Phase attacks and extra dragon skills."
                ))));
        inventory.setItem(38, button(Material.RESPAWN_ANCHOR, text("gui.main.phases.name", "&dCustom Phases"),
                lines("gui.main.phases.lore", List.of(
                        "&7Create custom phases and toggle attacks."
                ))));
        inventory.setItem(39, button(Material.DRAGON_HEAD, text("gui.main.dragon-drops.name", "&5Dragon Drops"),
                lines("gui.main.dragon-drops.lore", List.of(
                        "&7Edit exact dragon reward items."
                ))));
        inventory.setItem(40, button(Material.NETHER_STAR, text("gui.main.wither.name", "&8Wither Settings"),
                lines("gui.main.wither.lore", List.of(
                        "&7Wither health and movement."
                ))));
        inventory.setItem(41, button(Material.WITHER_SKELETON_SKULL, text("gui.main.wither-attacks.name", "&8Wither Attacks"),
                lines("gui.main.wither-attacks.lore", List.of(
                        "&7Attack toggles and combat weights."
                ))));
        inventory.setItem(42, button(Material.SOUL_SAND, text("gui.main.wither-drops.name", "&7Wither Drops"),
                lines("gui.main.wither-drops.lore", List.of(
                        "&7Edit exact wither reward items."
                ))));
        inventory.setItem(43, button(Material.NETHERITE_CHESTPLATE, text("gui.main.items.name", "&dItem Settings"),
                lines("gui.main.items.lore", List.of(
                        "&7Spear, armor, trim and item powers."
                ))));
        inventory.setItem(44, button(Material.BLAZE_POWDER, text("gui.main.effects.name", "&bEffect Settings"),
                lines("gui.main.effects.lore", List.of(
                        "&7Particles and visual effects only."
                ))));

        // Slots 48, 50, 51 and 52 keep their filler glass and do nothing when clicked.
        inventory.setItem(45, button(Material.BARRIER, text("gui.main.close.name", "&cClose"),
                lines("gui.main.close.lore", List.of(
                        "&7Closes this menu."
                ))));
        inventory.setItem(46, button(Material.TNT, text("gui.main.physics.name", "&cTNT and Physics"),
                lines("gui.main.physics.lore", List.of(
                        "&7Explosion scale and fluid updates."
                ))));
        inventory.setItem(47, button(Material.COMPARATOR, text("gui.main.gui.name", "&dGUI Settings"),
                lines("gui.main.gui.lore", List.of(
                        "&7Interface visuals and delays."
                ))));
        inventory.setItem(49, button(Material.KNOWLEDGE_BOOK, text("gui.main.sync.name", "&bSync Recipe Book"),
                lines("gui.main.sync.lore", List.of(
                        "&7Refreshes DragonBuff recipes",
                        "&7for all online players."
                ))));
        inventory.setItem(53, button(Material.BOOK, text("gui.main.help.name", "&eHelp"),
                lines("gui.main.help.lore", List.of(
                        "&7Left click item: open recipe.",
                        "&7Recipe editor saves to data/recipes.yml.",
                        "&7Bottom buttons open focused editors."
                ))));

        // openMenu also plays the open sound and schedules the border animation, so every menu
        // opens through it.
        openMenu(player, inventory);
    }

    /**
     * Rebuilds the joining player's recipe book with reset, so a player whose recipes were
     * discovered while discovery was allowed loses them after it is turned off.
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        syncRecipeBook(event.getPlayer(), true);
    }

    /**
     * Blocks any drag that touches the menu. In the recipe and drop editors, a drag that covers
     * only grid slots copies the cursor item into each of those slots instead.
     */
    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof BaseHolder holder)) {
            return;
        }

        // editableSlotsOnly starts true only for the two editors and is cleared as soon as one
        // dragged top slot falls outside that editor's grid, so a drag that also covers a button
        // does nothing.
        boolean affectsTopInventory = false;
        boolean editableSlotsOnly = holder instanceof RecipeEditorHolder || holder instanceof DropEditorHolder;
        for (int rawSlot : event.getRawSlots()) {
            // Raw slots below the top inventory's size (54) belong to the menu; higher raw slots
            // are the player's own inventory and are left alone.
            if (rawSlot < top.getSize()) {
                affectsTopInventory = true;
                if (holder instanceof RecipeEditorHolder && !RECIPE_GRID_SLOTS.contains(rawSlot)) {
                    editableSlotsOnly = false;
                }
                if (holder instanceof DropEditorHolder && !DROP_GRID_SLOTS.contains(rawSlot)) {
                    editableSlotsOnly = false;
                }
            }
        }

        if (!affectsTopInventory) {
            return;
        }

        // Cancelling means the cursor stack is never spent and the player's inventory is not
        // changed; the grid only receives copies.
        event.setCancelled(true);
        // Drags with an empty or air cursor are cancelled without writing anything.
        if (editableSlotsOnly && event.getOldCursor() != null && !event.getOldCursor().getType().isAir()) {
            for (int rawSlot : event.getRawSlots()) {
                if (rawSlot < top.getSize() && ((holder instanceof RecipeEditorHolder && RECIPE_GRID_SLOTS.contains(rawSlot))
                        || (holder instanceof DropEditorHolder && DROP_GRID_SLOTS.contains(rawSlot)))) {
                    // The recipe editor stores single items, while the drop editor keeps the full
                    // stack size, because drops are saved as exact stacks.
                    top.setItem(rawSlot, holder instanceof DropEditorHolder ? cleanDropItem(event.getOldCursor()) : cleanItem(event.getOldCursor()));
                }
            }
        }
    }

    /**
     * Routes a click by the holder type of the top inventory. Clicks in views whose top inventory
     * has no BaseHolder holder are ignored completely.
     */
    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof BaseHolder holder)) {
            return;
        }

        // Double-click collects matching stacks from every slot of the view, which could pull menu
        // icons into the player's inventory, so it is blocked for all menus.
        if (event.getClick() == ClickType.DOUBLE_CLICK) {
            event.setCancelled(true);
            return;
        }

        // The two editors take the whole event because they handle clicks in the player's
        // inventory themselves, such as shift-click to add.
        if (holder instanceof RecipeEditorHolder recipeEditorHolder) {
            handleRecipeEditorClick(player, event, recipeEditorHolder);
            return;
        }

        if (holder instanceof DropEditorHolder dropEditorHolder) {
            handleDropEditorClick(player, event, dropEditorHolder);
            return;
        }

        // Phase menus cancel before routing and use the raw slot, so every click, including one in
        // the player's own inventory, is blocked while they are open.
        if (holder instanceof PhaseListHolder) {
            event.setCancelled(true);
            handlePhaseListClick(player, event.getRawSlot());
            return;
        }

        if (holder instanceof PhaseEditorHolder phaseEditorHolder) {
            event.setCancelled(true);
            handlePhaseEditorClick(player, event.getRawSlot(), event.getClick(), phaseEditorHolder.phaseId);
            return;
        }

        // A null clicked inventory means a click outside the window; it is cancelled so nothing
        // can be dropped from the cursor.
        Inventory clicked = event.getClickedInventory();
        if (clicked == null) {
            event.setCancelled(true);
            return;
        }

        // In the player's inventory, normal moves are allowed, but shift-click and move-to-other
        // are cancelled so no stack can enter the menu.
        if (clicked != top) {
            if (event.isShiftClick() || event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
                event.setCancelled(true);
            }
            return;
        }

        // Every click in the top menu is cancelled before dispatch, so menu icons can never be
        // taken.
        event.setCancelled(true);

        // For a click in the top inventory, getSlot equals the raw slot, so the handlers can
        // compare against the same numbers used when building the menu.
        if (holder instanceof MainMenuHolder) {
            handleMainMenuClick(player, event.getSlot());
            return;
        }

        if (holder instanceof RecipeMenuHolder recipeMenuHolder) {
            handleRecipeMenuClick(player, event.getSlot(), event.getClick(), recipeMenuHolder.itemId);
            return;
        }

        if (holder instanceof ConfigMenuHolder configMenuHolder) {
            handleConfigMenuClick(player, event.getSlot(), event.getClick(), configMenuHolder.page);
        }
    }

    /**
     * Maps a main menu slot to an action. Item slots are checked first, then fixed button slots;
     * filler slots fall through with no effect.
     */
    private void handleMainMenuClick(Player player, int slot) {
        // For example, slot 12 is index 2 and opens the third catalog item; an index past the end
        // of the item list is ignored.
        int itemIndex = MAIN_ITEM_SLOTS.indexOf(slot);
        if (itemIndex >= 0 && itemIndex < DragonItemCatalog.itemIds().size()) {
            openRecipeMenu(player, DragonItemCatalog.itemIds().get(itemIndex));
            return;
        }

        // These slot numbers mirror the setItem calls in openMainMenu, so a button moved there
        // must be moved here as well.
        if (slot == 45) {
            player.closeInventory();
        } else if (slot == 36) {
            openConfigMenu(player, ConfigPage.DRAGON);
        } else if (slot == 37) {
            openConfigMenu(player, ConfigPage.DRAGON_ATTACKS);
        } else if (slot == 38) {
            openPhaseListMenu(player);
        } else if (slot == 39) {
            openDropEditor(player, BossType.DRAGON);
        } else if (slot == 40) {
            openConfigMenu(player, ConfigPage.WITHER);
        } else if (slot == 41) {
            openConfigMenu(player, ConfigPage.WITHER_ATTACKS);
        } else if (slot == 42) {
            openDropEditor(player, BossType.WITHER);
        } else if (slot == 43) {
            openConfigMenu(player, ConfigPage.ITEMS);
        } else if (slot == 44) {
            openConfigMenu(player, ConfigPage.EFFECTS);
        } else if (slot == 46) {
            openConfigMenu(player, ConfigPage.PHYSICS);
        } else if (slot == 47) {
            openConfigMenu(player, ConfigPage.GUI);
        } else if (slot == 49) {
            // Resyncs every online player, then confirms only to the player who clicked.
            syncAllRecipeBooks();
            messages().sendMessage(player, "gui.recipes-synced");
        }
    }

    /**
     * Handles the read-only recipe preview. The choice buttons change global config values and
     * then rebuild this menu, so the preview item shows the new trim or spear material.
     */
    private void handleRecipeMenuClick(Player player, int slot, ClickType click, String itemId) {
        if (slot == 45) {
            openMainMenu(player);
        } else if (isArmorRecipeItem(itemId) && slot == RECIPE_EDITOR_TRIM_MATERIAL_SLOT) {
            // Trim settings apply to all four armor pieces; the first supported trim material is
            // both the reset value and the value used when nothing valid is configured.
            updateConfigChoiceAndReopen(player, click, "items.armor.trim-material", "gui.option.armor-trim-material",
                    "&dArmor Trim Material", DragonItems.supportedTrimMaterialNames(), DragonItems.supportedTrimMaterialNames().get(0), slot, itemId, true);
        } else if (isArmorRecipeItem(itemId) && slot == RECIPE_EDITOR_TRIM_PATTERN_SLOT) {
            updateConfigChoiceAndReopen(player, click, "items.armor.trim-pattern", "gui.option.armor-trim-pattern",
                    "&dArmor Trim Pattern", DragonItems.supportedTrimPatternNames(), DragonItems.supportedTrimPatternNames().get(0), slot, itemId, true);
        } else if ("spear".equals(itemId) && slot == RECIPE_EDITOR_SPEAR_MATERIAL_SLOT) {
            // The spear reset value comes from MaterialCompat using the listed candidate names, so
            // it can differ between server versions.
            updateConfigChoiceAndReopen(player, click, "items.spear.base-material", "gui.option.spear-base-material",
                    "&3Spear Base Material", DragonItems.supportedSpearMaterialNames(),
                    MaterialCompat.resolve("NETHERITE_SPEAR", "NETHERITE_HOE", "TRIDENT").name(), slot, itemId, true);
        } else if (slot == 47) {
            // Editing needs a crafting recipe in the catalog and the allow-recipe-editing flag;
            // either check failing sends a different message.
            if (!DragonItemCatalog.hasCraftingRecipe(itemId)) {
                messages().sendMessage(player, "gui.recipe-not-available");
            } else if (!plugin.getConfig().getBoolean("gui.allow-recipe-editing", true)) {
                player.sendMessage(text("gui.recipe-editor.disabled", "&cRecipe editing is disabled."));
            } else {
                openRecipeEditor(player, itemId);
            }
        } else if (slot == 49) {
            player.closeInventory();
        } else if (slot == 51) {
            // Slot 51 only re-adds this recipe to the player's recipe book; it does not save any
            // recipe data.
            discoverRecipe(player, itemId);
        } else if (slot == 53) {
            // giveItem checks permission and config again, because slot 53 reaches it even while
            // the Unavailable pane is shown.
            giveItem(player, itemId);
        }
    }

    /**
     * Handles the editable crafting grid. Grid slots hold copies of one item each, and the
     * player's real items are never moved into or out of the menu.
     */
    private void handleRecipeEditorClick(Player player, InventoryClickEvent event, RecipeEditorHolder holder) {
        Inventory top = event.getView().getTopInventory();
        Inventory clicked = event.getClickedInventory();

        if (clicked == null) {
            event.setCancelled(true);
            return;
        }

        // A click in the player's inventory: shift-click copies one of the clicked item into the
        // first empty grid slot and leaves the source stack untouched, while other plain moves
        // there stay allowed.
        if (clicked != top) {
            if (event.isShiftClick()) {
                event.setCancelled(true);
                addToFirstEmpty(top, event.getCurrentItem());
            } else if (event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
                event.setCancelled(true);
            }
            return;
        }

        // All clicks in the top inventory are cancelled, so grid slots change only through the
        // setItem calls below.
        event.setCancelled(true);
        int slot = event.getRawSlot();

        if (slot == 45) {
            openRecipeMenu(player, holder.itemId);
        } else if (slot == 47) {
            // Clearing only empties the grid; nothing is saved until Save is clicked.
            for (int recipeSlot : RECIPE_GRID_SLOTS) {
                top.setItem(recipeSlot, null);
            }
        } else if (slot == 49) {
            player.closeInventory();
        } else if (slot == 51) {
            // readMatrix drops filler and air and trims each ingredient to amount 1, so the check
            // below fails only when every grid slot is empty.
            ItemStack[] matrix = readMatrix(top);
            if (!hasItems(matrix)) {
                player.sendMessage(text("gui.recipe-editor.empty", "&cThe recipe grid is empty."));
                return;
            }
            // The save must come before applyRecipeChanges so that re-registration picks up the
            // new matrix; reopening the preview then shows the registered result.
            plugin.getCustomRecipeManager().saveCustomRecipe(holder.itemId, matrix);
            plugin.applyRecipeChanges();
            player.sendMessage(text("gui.recipe-editor.saved", "&aCustom recipe saved and applied."));
            openRecipeMenu(player, holder.itemId);
        } else if (slot == 53) {
            // Deletes the saved custom recipe and re-registers recipes, so the catalog's default
            // recipe shows again when the preview reopens.
            plugin.getCustomRecipeManager().clearCustomRecipe(holder.itemId);
            plugin.applyRecipeChanges();
            player.sendMessage(text("gui.recipe-editor.reset-message", "&aRecipe reset to default."));
            openRecipeMenu(player, holder.itemId);
        } else if (isArmorRecipeItem(holder.itemId) && slot == RECIPE_EDITOR_TRIM_MATERIAL_SLOT) {
            // Changing a trim value here updates config and redraws the buttons and the result
            // preview, but leaves the ingredients in the grid untouched.
            updateRecipeEditorChoice(player, top, "items.armor.trim-material", "gui.option.armor-trim-material",
                    "&dArmor Trim Material", DragonItems.supportedTrimMaterialNames(), DragonItems.supportedTrimMaterialNames().get(0), event.getClick());
            refreshRecipeEditor(top, holder.itemId);
        } else if (isArmorRecipeItem(holder.itemId) && slot == RECIPE_EDITOR_TRIM_PATTERN_SLOT) {
            updateRecipeEditorChoice(player, top, "items.armor.trim-pattern", "gui.option.armor-trim-pattern",
                    "&dArmor Trim Pattern", DragonItems.supportedTrimPatternNames(), DragonItems.supportedTrimPatternNames().get(0), event.getClick());
            refreshRecipeEditor(top, holder.itemId);
        } else if ("spear".equals(holder.itemId) && slot == RECIPE_EDITOR_SPEAR_MATERIAL_SLOT) {
            updateRecipeEditorChoice(player, top, "items.spear.base-material", "gui.option.spear-base-material",
                    "&3Spear Base Material", DragonItems.supportedSpearMaterialNames(),
                    MaterialCompat.resolve("NETHERITE_SPEAR", "NETHERITE_HOE", "TRIDENT").name(), event.getClick());
            refreshRecipeEditor(top, holder.itemId);
        } else if (RECIPE_GRID_SLOTS.contains(slot)) {
            // The item to place is the cursor item, or the hotbar item for a number-key press, or
            // the off-hand item for a swap-offhand press, so those shortcuts also set ingredients.
            ItemStack cursor = event.getCursor();
            if (event.getClick() == ClickType.NUMBER_KEY) {
                cursor = player.getInventory().getItem(event.getHotbarButton());
            } else if (event.getClick() == ClickType.SWAP_OFFHAND) {
                cursor = player.getInventory().getItemInOffHand();
            }

            // Clicking with nothing in hand empties the slot; otherwise a copy of one item is
            // stored, and the player keeps the item.
            if (cursor == null || cursor.getType().isAir()) {
                top.setItem(slot, null);
            } else {
                top.setItem(slot, cleanItem(cursor));
            }
        }
    }

    /**
     * Applies one config option click. Left raises or enables, right lowers or disables, shift
     * uses the larger step, and middle resets to the default; the value is saved and the menu is
     * then refreshed.
     */
    private void handleConfigMenuClick(Player player, int slot, ClickType click, ConfigPage page) {
        // Slots 45 and 47 both go back to the main menu.
        if (slot == 45) {
            openMainMenu(player);
            return;
        }
        if (slot == 47) {
            openMainMenu(player);
            return;
        }
        if (slot == 49) {
            player.closeInventory();
            return;
        }
        // Slot 51 opens the paired page from companionPage.
        if (slot == 51) {
            openConfigMenu(player, companionPage(page));
            return;
        }

        // Slot-to-option lookup: slot 21 is index 9, which is the tenth option of the page; slots
        // without an option do nothing and nothing is saved.
        int optionIndex = CONFIG_SLOTS.indexOf(slot);
        List<ConfigOption> options = pageOptions.getOrDefault(page, List.of());
        if (optionIndex < 0 || optionIndex >= options.size()) {
            return;
        }

        ConfigOption option = options.get(optionIndex);
        FileConfiguration config = plugin.getConfig();
        // A locale change retranslates every label, so it forces a full reopen below instead of
        // patching one slot.
        boolean localeChanged = option.type == ValueType.LOCALE;

        if (option.type == ValueType.BOOLEAN) {
            // Booleans are set, not toggled: left always writes true and right always writes
            // false. Middle writes the default, where a defaultValue of 0.5 or more means true.
            boolean next = click == ClickType.MIDDLE
                    ? option.defaultValue >= 0.5D
                    : !click.isRightClick();
            config.set(option.path, next);
        } else if (option.type == ValueType.LOCALE) {
            // After the new locale is written, the message manager reloads so the confirmation and
            // the reopened menu use the new language.
            String nextLocale = click == ClickType.MIDDLE
                    ? defaultLocale(option)
                    : nextLocale(config.getString(option.path, defaultLocale(option)), click.isRightClick());
            config.set(option.path, nextLocale);
            plugin.getMessageManager().reloadMessages();
        } else if (option.type == ValueType.CHOICE) {
            // Choice options read the allowed values from option.choices, and defaultValue is an
            // index into that list (see defaultChoice).
            String nextValue = click == ClickType.MIDDLE
                    ? defaultChoice(option)
                    : cycleChoice(option, config.getString(option.path, defaultChoice(option)), click.isRightClick());
            config.set(option.path, nextValue);
        } else {
            // Integer options are read with getInt, so a stored 60.0 is read as 60 before the step
            // is applied.
            double current = option.type == ValueType.INTEGER
                    ? config.getInt(option.path, (int) option.defaultValue)
                    : config.getDouble(option.path, option.defaultValue);
            double delta = 0.0D;
            if (click != ClickType.MIDDLE) {
                double direction = click.isRightClick() ? -1.0D : 1.0D;
                // For example, fireball interval 60 with shift-right gives 60 - 20 = 40, and
                // dragon health 800 with left gives 825.
                delta = direction * (click.isShiftClick() ? option.shiftStep : option.step);
            }
            // Only stepped values are clamped to [min, max]; for example, knockback resistance 1.0
            // with left stays 1.0. A middle reset writes defaultValue without clamping.
            double target = click == ClickType.MIDDLE
                    ? option.defaultValue
                    : Math.max(option.min, Math.min(option.max, current + delta));
            // Both branches are widened to double, so integer options are stored as whole doubles
            config.set(option.path, option.type == ValueType.INTEGER ? (int) Math.round(target) : round(target));
        }

        // The file write is only scheduled, while applyGuiConfigChange receives the changed path
        // so the running state can react to that one setting.
        plugin.scheduleConfigSave();
        plugin.applyGuiConfigChange(option.path);
        messages().sendMessage(player, "gui.config-updated", "%setting%", optionName(option), "%value%", currentValue(option));
        // The player's current top inventory is read again here, because the reload or other
        // handlers may have changed the open view.
        Inventory top = player.getOpenInventory().getTopInventory();
        // If the same page is still open and the locale did not change, only the clicked icon is
        // redrawn, which keeps the cursor in place; otherwise the page is rebuilt.
        if (!localeChanged && top.getHolder() instanceof ConfigMenuHolder configMenuHolder && configMenuHolder.page == page) {
            top.setItem(slot, optionItem(option));
        } else {
            openConfigMenu(player, page);
        }
    }

    /**
     * Builds the read-only recipe view: the registered or catalog matrix, the result preview, and
     * choice buttons for armor or spear, with action buttons along the bottom row.
     */
    private void openRecipeMenu(Player player, String itemId) {
        ItemStack preview = DragonItemCatalog.createItem(itemId);
        String displayName = displayName(preview, itemId);

        RecipeMenuHolder holder = new RecipeMenuHolder(itemId);
        Inventory inventory = createInventory(holder, text("gui.menu.recipe-title", "&5Recipe: &f%item%", "%item%", displayName));
        fill(inventory, guiMaterial("gui.visuals.main-filler-material", Material.BLACK_STAINED_GLASS_PANE));

        // The grid slots are emptied after filling so that unused matrix positions show as blank
        // cells instead of glass.
        clearSlots(inventory, RECIPE_GRID_SLOTS);
        // The icon reflects whether the server actually has a recipe registered under this item's
        // key, not whether the catalog defines one.
        inventory.setItem(13, hasRegisteredRecipe(itemId)
                ? button(Material.CRAFTING_TABLE, text("gui.recipe.crafting-table.name", "&6Crafting Table"),
                    lines("gui.recipe.crafting-table.lore", List.of(
                            "&7Current registered recipe."
                    )))
                : button(Material.BARRIER, text("gui.recipe.no-crafting.name", "&eNo Crafting Recipe"),
                    lines("gui.recipe.no-crafting.lore", List.of(
                            "&7This item is not crafted."
                    ))));

        // The matrix may be null for items with no recipe; copies are placed in the grid so that
        // later edits cannot change the catalog's stacks.
        ItemStack[] matrix = DragonItemCatalog.recipeMatrix(itemId);
        if (matrix != null) {
            for (int index = 0; index < RECIPE_GRID_SLOTS.size() && index < matrix.length; index++) {
                if (matrix[index] != null && !matrix[index].getType().isAir()) {
                    inventory.setItem(RECIPE_GRID_SLOTS.get(index), matrix[index].clone());
                }
            }
        }
        // These buttons are only placed for items whose handlers react to slots 14 and 15.
        if (isArmorRecipeItem(itemId)) {
            inventory.setItem(RECIPE_EDITOR_TRIM_MATERIAL_SLOT, trimMaterialButton());
            inventory.setItem(RECIPE_EDITOR_TRIM_PATTERN_SLOT, trimPatternButton());
        } else if ("spear".equals(itemId)) {
            inventory.setItem(RECIPE_EDITOR_SPEAR_MATERIAL_SLOT, spearMaterialButton());
        }

        inventory.setItem(24, decoratePreview(preview, lines("gui.recipe.result-info", List.of(
                "&7Crafting or reward result."
        ))));
        inventory.setItem(32, button(Material.KNOWLEDGE_BOOK, text("gui.recipe.source.name", "&dSource"), recipeSource(itemId)));

        inventory.setItem(45, button(Material.ARROW, text("gui.recipe.back.name", "&aBack"),
                lines("gui.recipe.back.lore", List.of(
                        "&7Return to main menu."
                ))));
        inventory.setItem(47, button(Material.CARTOGRAPHY_TABLE, text("gui.recipe.edit.name", "&6Edit Recipe"),
                lines("gui.recipe.edit.lore", List.of(
                        "&7Open the editable recipe grid.",
                        "&7Saved changes go to data/recipes.yml."
                ))));
        inventory.setItem(49, button(Material.BARRIER, text("gui.recipe.close.name", "&cClose"),
                lines("gui.recipe.close.lore", List.of(
                        "&7Close the window."
                ))));
        inventory.setItem(51, button(Material.WRITABLE_BOOK, text("gui.recipe.save.name", "&bSave Recipe"),
                lines("gui.recipe.save.lore", List.of(
                        "&7Adds recipe to recipe book."
                ))));
        // The Give button is only shown when the config flag allows it and the player has
        // dragonbuff.give; otherwise a disabled pane takes its place.
        inventory.setItem(53, plugin.getConfig().getBoolean("gui.allow-admin-give-from-gui", true) && player.hasPermission("dragonbuff.give")
                ? button(Material.CHEST, text("gui.recipe.claim.name", "&eGive Item"),
                    lines("gui.recipe.claim.lore", List.of(
                            "&7Give the preview item."
                    )))
                : button(Material.GRAY_STAINED_GLASS_PANE, text("gui.preview.unavailable.name", "&cUnavailable"),
                    lines("gui.preview.unavailable-action.lore", List.of(
                            "&7This action is disabled."
                    ))));

        openMenu(player, inventory);
    }

    /**
     * Builds the editable grid with the current matrix preloaded, using editor filler glass;
     * clicks are handled by handleRecipeEditorClick and drags by onDrag.
     */
    private void openRecipeEditor(Player player, String itemId) {
        ItemStack preview = DragonItemCatalog.createItem(itemId);
        RecipeEditorHolder holder = new RecipeEditorHolder(itemId);
        Inventory inventory = createInventory(holder, text("gui.menu.editor-title", "&5Edit Recipe: &f%item%", "%item%", displayName(preview, itemId)));
        fill(inventory, guiMaterial("gui.visuals.editor-filler-material", Material.GRAY_STAINED_GLASS_PANE));

        clearSlots(inventory, RECIPE_GRID_SLOTS);
        ItemStack[] matrix = DragonItemCatalog.recipeMatrix(itemId);
        if (matrix != null) {
            for (int index = 0; index < RECIPE_GRID_SLOTS.size() && index < matrix.length; index++) {
                if (matrix[index] != null && !matrix[index].getType().isAir()) {
                    // cleanItem trims each preloaded ingredient to amount 1, the same form that
                    // readMatrix produces on save.
                    inventory.setItem(RECIPE_GRID_SLOTS.get(index), cleanItem(matrix[index]));
                }
            }
        }

        inventory.setItem(13, button(Material.CRAFTING_TABLE, text("gui.recipe-editor.grid.name", "&6Editable Crafting Grid"),
                lines("gui.recipe-editor.grid.lore", List.of(
                        "&7Bottom inventory works normally.",
                        "&7Top grid stores copies only."
                ))));
        inventory.setItem(24, decoratePreview(preview, lines("gui.recipe-editor.result-info", List.of(
                "&7Result item for this recipe."
        ))));
        inventory.setItem(32, button(Material.BOOK, text("gui.recipe-editor.help.name", "&eHow it works"),
                lines("gui.recipe-editor.help.lore", List.of(
                        "&7Pick items from inventory.",
                        "&7Click grid slot to set ingredient.",
                        "&7Shift-click adds to first empty slot."
                ))));

        inventory.setItem(45, button(Material.ARROW, text("gui.recipe.back.name", "&aBack"),
                lines("gui.recipe.back.lore", List.of(
                        "&7Return to recipe preview."
                ))));
        inventory.setItem(47, button(Material.LAVA_BUCKET, text("gui.recipe-editor.clear.name", "&cClear Grid"),
                lines("gui.recipe-editor.clear.lore", List.of(
                        "&7Remove every ingredient from the grid."
                ))));
        inventory.setItem(49, button(Material.BARRIER, text("gui.recipe.close.name", "&cClose"),
                lines("gui.recipe.close.lore", List.of(
                        "&7Close the window."
                ))));
        inventory.setItem(51, button(Material.EMERALD, text("gui.recipe-editor.save.name", "&aSave Craft"),
                lines("gui.recipe-editor.save.lore", List.of(
                        "&7Save to data/recipes.yml and re-register craft."
                ))));
        inventory.setItem(53, button(Material.BOOKSHELF, text("gui.recipe-editor.reset.name", "&eReset Default"),
                lines("gui.recipe-editor.reset.lore", List.of(
                        "&7Delete custom recipe and restore bundled one."
                ))));

        // Redraws the result preview and the choice buttons; for armor this sets slots 14 and 15
        // and for the spear slot 14.
        refreshRecipeEditor(inventory, itemId);
        openMenu(player, inventory);
    }

    /**
     * Lays out one config page, with options in CONFIG_SLOTS order and fixed navigation buttons;
     * the slots used here must stay in step with handleConfigMenuClick.
     */
    private void openConfigMenu(Player player, ConfigPage page) {
        ConfigMenuHolder holder = new ConfigMenuHolder(page);
        Inventory inventory = createInventory(holder, page.title(this));
        fill(inventory, guiMaterial("gui.visuals.main-filler-material", Material.BLACK_STAINED_GLASS_PANE));

        // A page with no entry in pageOptions shows only the buttons.
        List<ConfigOption> options = pageOptions.getOrDefault(page, List.of());
        for (int index = 0; index < CONFIG_SLOTS.size() && index < options.size(); index++) {
            inventory.setItem(CONFIG_SLOTS.get(index), optionItem(options.get(index)));
        }

        inventory.setItem(45, button(Material.ARROW, text("gui.config.back.name", "&aBack"),
                lines("gui.config.back.lore", List.of(
                        "&7Return to main menu."
                ))));
        inventory.setItem(47, button(Material.COMPASS, text("gui.config.main.name", "&eMain Menu"),
                lines("gui.config.main.lore", List.of(
                        "&7Return to the focused main hub."
                ))));
        inventory.setItem(49, button(Material.BARRIER, text("gui.config.close.name", "&cClose"),
                lines("gui.config.close.lore", List.of(
                        "&7Close the window."
                ))));
        inventory.setItem(51, button(Material.TIPPED_ARROW, text("gui.config.related.name", "&eRelated Section"),
                lines("gui.config.related.lore", List.of(
                        "&7Open the related focused section."
                ))));
        inventory.setItem(53, button(Material.COMPASS, text("gui.config.controls.name", "&eControls"),
                lines("gui.config.controls.lore", List.of(
                        "&7LMB: increase / enable",
                        "&7RMB: decrease / disable",
                        "&7Shift: big step",
                        "&7Middle: reset"
                ))));

        openMenu(player, inventory);
    }

    /**
     * Pairs each page with a related page. Dragon and attack pages, and item and effect pages,
     * point to each other; physics points to dragon and GUI points to items.
     */
    private ConfigPage companionPage(ConfigPage page) {
        return switch (page) {
            case DRAGON -> ConfigPage.DRAGON_ATTACKS;
            case DRAGON_ATTACKS -> ConfigPage.DRAGON;
            case WITHER -> ConfigPage.WITHER_ATTACKS;
            case WITHER_ATTACKS -> ConfigPage.WITHER;
            case ITEMS -> ConfigPage.EFFECTS;
            case EFFECTS -> ConfigPage.ITEMS;
            case PHYSICS -> ConfigPage.DRAGON;
            case GUI -> ConfigPage.ITEMS;
        };
    }
    /**
     * Every menu is 54 slots. The holder gets its inventory after creation because Bukkit needs
     * the holder before it can build the inventory.
     */
    private Inventory createInventory(BaseHolder holder, String title) {
        Inventory inventory = Bukkit.createInventory(holder, 54, title);
        holder.inventory = inventory;
        return inventory;
    }

    /**
     * Puts the same blank-named pane in every slot; the blank name is what isFillerItem uses to
     * tell filler apart from real items.
     */
    private void fill(Inventory inventory, Material material) {
        ItemStack filler = new ItemStack(material);
        ItemMeta meta = filler.getItemMeta();
        if (meta != null) {
            // "&0 " becomes a colour code followed by a space, which strips to a blank name.
            meta.setDisplayName(color("&0 "));
            filler.setItemMeta(meta);
        }
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, filler);
        }
    }

    /**
     * Opens the inventory before the sound and animation, so animateSlots can later check that
     * this same inventory is still the one open.
     */
    private void openMenu(Player player, Inventory inventory) {
        player.openInventory(inventory);
        boolean animationsEnabled = plugin.getConfig().getBoolean("gui.visuals.animations-enabled", true);
        if (plugin.getConfig().getBoolean("gui.visuals.open-sound-enabled", true)) {
            Sound openSound = resolveSound(plugin.getConfig().getString("gui.visuals.open-sound", "BLOCK_AMETHYST_BLOCK_CHIME"));
            float volume = (float) plugin.getConfig().getDouble("gui.visuals.open-sound-volume", 0.65D);
            float pitch = (float) plugin.getConfig().getDouble("gui.visuals.open-sound-pitch", 1.15D);
            player.playSound(player.getLocation(), openSound, volume, pitch);
        }
        // With animations disabled, the menu keeps its plain filler.
        if (!animationsEnabled) {
            return;
        }

        runOpenAnimation(player, inventory);
    }

    /**
     * Reads a filler material from config and accepts only names ending in STAINED_GLASS_PANE; for
     * example, "stone" or an unknown name returns the fallback.
     */
    private Material guiMaterial(String path, Material fallback) {
        String configured = plugin.getConfig().getString(path, fallback.name());
        Material material = Material.matchMaterial(configured == null ? fallback.name() : configured);
        // Limiting filler to stained glass panes keeps it matching isFillerItem, so filler is
        // never copied into recipes or drops.
        if (material == null || !material.name().endsWith("STAINED_GLASS_PANE")) {
            return fallback;
        }
        return material;
    }

    /**
     * Turns a configured sound name into a Sound, trimming and upper-casing it; a null or unknown
     * name falls back to the amethyst chime.
     */
    private Sound resolveSound(String configured) {
        if (configured != null) {
            try {
                return Sound.valueOf(configured.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return Sound.BLOCK_AMETHYST_BLOCK_CHIME;
    }

    /**
     * Schedules three one-tick-apart waves that recolour the border with the accent pane: the top
     * row at tick 1, the bottom row at tick 2 and the side columns at tick 3.
     */
    private void runOpenAnimation(Player player, Inventory inventory) {
        Material accentMaterial = guiMaterial("gui.visuals.secondary-filler-material", Material.PURPLE_STAINED_GLASS_PANE);
        List<Integer> top = List.of(0, 1, 2, 3, 4, 5, 6, 7, 8);
        List<Integer> bottom = List.of(45, 46, 47, 48, 49, 50, 51, 52, 53);
        // Columns 0 and 8 of rows 1 to 4, which the top and bottom row lists do not cover.
        List<Integer> sides = List.of(9, 17, 18, 26, 27, 35, 36, 44);

        Bukkit.getScheduler().runTaskLater(plugin, () -> animateSlots(player, inventory, top, accentMaterial), 1L);
        Bukkit.getScheduler().runTaskLater(plugin, () -> animateSlots(player, inventory, bottom, accentMaterial), 2L);
        Bukkit.getScheduler().runTaskLater(plugin, () -> animateSlots(player, inventory, sides, accentMaterial), 3L);
    }

    /**
     * Repaints the given slots for one wave, only while the player still has this exact inventory
     * open; a menu closed or replaced in the meantime is left alone.
     */
    private void animateSlots(Player player, Inventory inventory, List<Integer> slots, Material material) {
        if (player.getOpenInventory().getTopInventory() != inventory) {
            return;
        }

        ItemStack glass = new ItemStack(material);
        ItemMeta meta = glass.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(color("&0 "));
            glass.setItemMeta(meta);
        }

        for (int slot : slots) {
            ItemStack current = inventory.getItem(slot);
            // Only empty or filler slots are repainted, so buttons on the border, such as slots
            // 45, 47 and 49, stay as they are.
            if (current == null || isFillerItem(current)) {
                inventory.setItem(slot, glass);
            }
        }
    }

    /**
     * Builds the icon for a config option, with its path, current value, default and control hints
     * in the lore; a material without meta returns a bare stack.
     */
    private ItemStack optionItem(ConfigOption option) {
        ItemStack stack = new ItemStack(option.material);
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return stack;
        }

        meta.setDisplayName(optionName(option));
        List<String> lore = new ArrayList<>();
        lore.add(color(text("gui.config.path-format", "&7Path: &f%path%", "%path%", option.path)));
        lore.add(color(text("gui.config.current-format", "&7Current value: &a%value%", "%value%", currentValue(option))));
        lore.add(color(text("gui.config.default-format", "&7Default: &e%value%", "%value%", defaultValue(option))));
        lore.add("");
        lore.add(color(text("gui.config.control-left", "&7LMB: increase")));
        lore.add(color(text("gui.config.control-right", "&7RMB: decrease")));
        lore.add(color(text("gui.config.control-shift", "&7Shift: large step")));
        lore.add(color(text("gui.config.control-reset", "&7Middle click: reset")));
        meta.setLore(lore);
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Formats the stored value for display using the same type rules as the click handler, falling
     * back to the option's default when the path is unset.
     */
    private String currentValue(ConfigOption option) {
        FileConfiguration config = plugin.getConfig();
        if (option.type == ValueType.BOOLEAN) {
            return config.getBoolean(option.path, option.defaultValue >= 0.5D) ? text("gui.common.value-on", "&aON") : text("gui.common.value-off", "&cOFF");
        }
        if (option.type == ValueType.LOCALE) {
            return localeLabel(config.getString(option.path, defaultLocale(option)));
        }
        if (option.type == ValueType.CHOICE) {
            return formatChoiceValue(option, config.getString(option.path, defaultChoice(option)));
        }
        if (option.type == ValueType.INTEGER) {
            return Integer.toString(config.getInt(option.path, (int) option.defaultValue));
        }
        // Decimals are shown with two places in Locale.US, so 1.4 displays as "1.40" on any server
        // locale.
        return String.format(Locale.US, "%.2f", round(config.getDouble(option.path, option.defaultValue)));
    }

    /**
     * Formats the option's own default, the value a middle click writes back.
     */
    private String defaultValue(ConfigOption option) {
        if (option.type == ValueType.BOOLEAN) {
            return option.defaultValue >= 0.5D ? text("gui.common.value-on", "&aON") : text("gui.common.value-off", "&cOFF");
        }
        if (option.type == ValueType.LOCALE) {
            return localeLabel(defaultLocale(option));
        }
        if (option.type == ValueType.CHOICE) {
            return formatChoiceValue(option, defaultChoice(option));
        }
        if (option.type == ValueType.INTEGER) {
            // Integer defaults are rounded before display, so 60.0 shows as "60".
            return Integer.toString((int) Math.round(option.defaultValue));
        }
        return String.format(Locale.US, "%.2f", round(option.defaultValue));
    }

    /**
     * For choice options defaultValue is an index, clamped into the list; an index of 0 picks the
     * first choice, and an empty list gives "".
     */
    private String defaultChoice(ConfigOption option) {
        if (option.choices == null || option.choices.isEmpty()) {
            return "";
        }
        int index = Math.max(0, Math.min(option.choices.size() - 1, (int) Math.round(option.defaultValue)));
        return option.choices.get(index);
    }

    /**
     * Steps through option.choices. The stored value is upper-cased before lookup, and a value not
     * in the list falls back to the default's index, then to 0.
     */
    private String cycleChoice(ConfigOption option, String current, boolean right) {
        if (option.choices == null || option.choices.isEmpty()) {
            return "";
        }
        String normalized = current == null ? "" : current.trim().toUpperCase(Locale.ROOT);
        int currentIndex = option.choices.indexOf(normalized);
        if (currentIndex < 0) {
            currentIndex = option.choices.indexOf(defaultChoice(option));
        }
        if (currentIndex < 0) {
            currentIndex = 0;
        }

        // Both directions wrap: with 5 choices, right from index 0 gives (0 + 4) % 5 = 4, and left
        // from 4 gives 0.
        int nextIndex = right
                ? (currentIndex + option.choices.size() - 1) % option.choices.size()
                : (currentIndex + 1) % option.choices.size();
        return option.choices.get(nextIndex);
    }

    /**
     * Upper-cases the value, or uses the default choice when it is blank, and formats it as a
     * label; the spear path goes through material matching first.
     */
    private String formatChoiceValue(ConfigOption option, String value) {
        String resolved = value == null || value.isBlank()
                ? defaultChoice(option)
                : value.trim().toUpperCase(Locale.ROOT);
        return switch (option.path) {
            case "items.spear.base-material" -> prettyMaterialName(resolved);
            case "items.armor.trim-material", "items.armor.trim-pattern" -> prettyConfigValue(resolved);
            default -> prettyConfigValue(resolved);
        };
    }

    /**
     * A name Bukkit matches is prettified by its canonical enum name; an unmatched name is
     * prettified as written.
     */
    private String prettyMaterialName(String raw) {
        Material material = Material.matchMaterial(raw);
        return material == null ? prettyConfigValue(raw) : prettyConfigValue(material.name());
    }

    /**
     * Title-cases an underscore name: "NETHERITE_INGOT" becomes "Netherite Ingot", and a blank
     * value shows as "-".
     */
    private String prettyConfigValue(String raw) {
        if (raw == null || raw.isBlank()) {
            return "-";
        }

        String[] parts = raw.toLowerCase(Locale.ROOT).split("_");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        // If every part is empty, as with "___", the raw text is returned unchanged.
        return builder.length() == 0 ? raw : builder.toString();
    }
    /**
     * Copies a catalog item for display as a single item, keeping its lore and adding the hint
     * lines; a null item becomes an Unavailable barrier.
     */
    private ItemStack decoratePreview(ItemStack preview, List<String> extraLoreLines) {
        if (preview == null) {
            return button(Material.BARRIER, text("gui.preview.unavailable.name", "&cUnavailable"),
                    lines("gui.preview.unavailable.lore", List.of(
                            "&7This item could not be created."
                    )));
        }

        ItemStack stack = preview.clone();
        stack.setAmount(1);
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return stack;
        }

        List<String> lore = new ArrayList<>();
        // The blank separator line is added only when the item already has lore and there are
        // extra lines to add.
        if (meta.hasLore() && meta.getLore() != null) {
            lore.addAll(meta.getLore());
            if (!extraLoreLines.isEmpty()) {
                lore.add("");
            }
        }
        for (String line : extraLoreLines) {
            lore.add(color(line));
        }
        meta.setLore(lore);
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Every menu button goes through here; the name and each lore line are colour-translated, and
     * a material without meta returns a bare stack.
     */
    private ItemStack button(Material material, String name, List<String> loreLines) {
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) {
            return stack;
        }
        meta.setDisplayName(color(name));
        meta.setLore(loreLines.stream().map(this::color).toList());
        stack.setItemMeta(meta);
        return stack;
    }

    /**
     * Turns a recipe ingredient into a single copy, or null for null, air or filler, so glass from
     * the menu is never taken as an ingredient.
     */
    private ItemStack cleanItem(ItemStack source) {
        if (source == null || source.getType().isAir() || isFillerItem(source)) {
            return null;
        }
        ItemStack clone = source.clone();
        clone.setAmount(1);
        return clone;
    }

    /**
     * Like cleanItem but keeps the stack size, because drops are stored as exact stacks.
     */
    private ItemStack cleanDropItem(ItemStack source) {
        if (source == null || source.getType().isAir() || isFillerItem(source)) {
            return null;
        }
        return source.clone();
    }

    /**
     * A stack counts as filler only if it is a stained glass pane with a display name that strips
     * to blank. A plain pane from a player with no custom name is a real item.
     */
    private boolean isFillerItem(ItemStack item) {
        if (item == null) {
            return false;
        }
        if (!item.getType().name().endsWith("STAINED_GLASS_PANE")) {
            return false;
        }
        if (!item.hasItemMeta()) {
            return false;
        }
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.hasDisplayName() && ChatColor.stripColor(meta.getDisplayName()).isBlank();
    }

    private void clearSlots(Inventory inventory, List<Integer> slots) {
        for (int slot : slots) {
            inventory.setItem(slot, null);
        }
    }

    /**
     * Copies one of the item into the first empty grid slot in row-major order; if all nine slots
     * are full, nothing changes.
     */
    private void addToFirstEmpty(Inventory inventory, ItemStack source) {
        ItemStack cleaned = cleanItem(source);
        if (cleaned == null) {
            return;
        }
        for (int slot : RECIPE_GRID_SLOTS) {
            ItemStack current = inventory.getItem(slot);
            if (current == null || current.getType().isAir()) {
                inventory.setItem(slot, cleaned.clone());
                return;
            }
        }
    }

    /**
     * Redraws the parts of the editor that depend on config: the result preview at slot 24 and the
     * choice buttons. Ingredient slots are left alone.
     */
    private void refreshRecipeEditor(Inventory inventory, String itemId) {
        if (inventory == null) {
            return;
        }

        inventory.setItem(24, decoratePreview(DragonItemCatalog.createItem(itemId), lines("gui.recipe-editor.result-info", List.of(
                "&7Result item for this recipe."
        ))));
        if (isArmorRecipeItem(itemId)) {
            inventory.setItem(RECIPE_EDITOR_TRIM_MATERIAL_SLOT, trimMaterialButton());
            inventory.setItem(RECIPE_EDITOR_TRIM_PATTERN_SLOT, trimPatternButton());
        } else if ("spear".equals(itemId)) {
            inventory.setItem(RECIPE_EDITOR_SPEAR_MATERIAL_SLOT, spearMaterialButton());
        }
    }

    /**
     * Cycles or resets one choice setting from inside the recipe editor, saves it and redraws the
     * editor; an empty choice list does nothing.
     */
    private void updateRecipeEditorChoice(Player player, Inventory top, String path, String messagePath, String fallback,
                                          List<String> choices, String defaultValue, ClickType click) {
        if (choices == null || choices.isEmpty()) {
            return;
        }
        FileConfiguration config = plugin.getConfig();
        String current = config.getString(path, defaultValue);
        String next = click == ClickType.MIDDLE
                ? defaultValue
                : cycleChoice(current, choices, defaultValue, click.isRightClick());
        config.set(path, next);
        plugin.scheduleConfigSave();
        plugin.applyGuiConfigChange(path);
        messages().sendMessage(player, "gui.config-updated", "%setting%", text(messagePath, fallback), "%value%", prettyConfigValue(next));
        // The item id is read back from the editor's holder; if the given inventory is not a
        // recipe editor, "helmet" is used instead.
        refreshRecipeEditor(top, resolveRecipeEditorItemId(top));
    }

    /**
     * Writes the next value of a choice setting and confirms it. With reopenRecipeMenu set it
     * rebuilds the recipe preview for itemId; otherwise it patches the config menu slot.
     */
    private void updateConfigChoiceAndReopen(Player player, ClickType click, String path, String messagePath, String fallback,
                                             List<String> choices, String defaultValue, int slot, String itemId, boolean reopenRecipeMenu) {
        FileConfiguration config = plugin.getConfig();
        String current = config.getString(path, defaultValue);
        String next = click == ClickType.MIDDLE
                ? defaultValue
                : cycleChoice(current, choices, defaultValue, click.isRightClick());
        config.set(path, next);
        plugin.scheduleConfigSave();
        plugin.applyGuiConfigChange(path);
        messages().sendMessage(player, "gui.config-updated", "%setting%", text(messagePath, fallback), "%value%", prettyConfigValue(next));

        if (reopenRecipeMenu) {
            openRecipeMenu(player, itemId);
            return;
        }

        Inventory top = player.getOpenInventory().getTopInventory();
        if (top.getHolder() instanceof ConfigMenuHolder holder) {
            // This branch requires slot to be one of CONFIG_SLOTS with an option on the open page;
            // indexOf returns -1 for any other slot.
            top.setItem(slot, optionItem(pageOptions.get(holder.page).get(CONFIG_SLOTS.indexOf(slot))));
        }
    }

    /**
     * List-based cycling used by the recipe-menu buttons. A blank stored value is treated as the
     * default, and the list must not be empty because its size is used as the modulus.
     */
    private String cycleChoice(String current, List<String> choices, String defaultValue, boolean right) {
        int currentIndex = choices.indexOf(current == null || current.isBlank() ? defaultValue : current.trim().toUpperCase(Locale.ROOT));
        if (currentIndex < 0) {
            currentIndex = choices.indexOf(defaultValue);
        }
        if (currentIndex < 0) {
            currentIndex = 0;
        }
        int nextIndex = right
                ? (currentIndex + choices.size() - 1) % choices.size()
                : (currentIndex + 1) % choices.size();
        return choices.get(nextIndex);
    }

    /**
     * Finds the item an editor inventory belongs to, using "helmet" when the inventory is null or
     * has another holder.
     */
    private String resolveRecipeEditorItemId(Inventory inventory) {
        if (inventory != null && inventory.getHolder() instanceof RecipeEditorHolder holder) {
            return holder.itemId;
        }
        return "helmet";
    }

    /**
     * Only these four ids get the trim buttons and trim click handling.
     */
    private boolean isArmorRecipeItem(String itemId) {
        return "helmet".equals(itemId) || "chestplate".equals(itemId) || "leggings".equals(itemId) || "boots".equals(itemId);
    }

    /**
     * The icon follows the configured trim material through trimMaterialIcon, and the lore shows
     * the prettified value in place of %value%.
     */
    private ItemStack trimMaterialButton() {
        String configured = plugin.getConfig().getString("items.armor.trim-material", DragonItems.defaultTrimMaterialName());
        return button(trimMaterialIcon(configured), text("gui.recipe-editor.trim-material.name", "&dTrim Material"),
                lines("gui.recipe-editor.trim-material.lore", List.of(
                        "&7Changes the default trim color",
                        "&7for dragon armor crafting.",
                        "&7Current: &f%value%",
                        "&7LMB/RMB: cycle",
                        "&7Middle: reset"
                ), "%value%", prettyConfigValue(configured)));
    }

    private ItemStack spearMaterialButton() {
        String configured = plugin.getConfig().getString("items.spear.base-material", MaterialCompat.resolve("NETHERITE_SPEAR", "NETHERITE_HOE", "TRIDENT").name());
        Material material = Material.matchMaterial(configured);
        // A configured name that Bukkit cannot match falls back to a trident icon.
        return button(material == null ? Material.TRIDENT : material,
                text("gui.recipe-editor.spear-material.name", "&3Spear Material"),
                lines("gui.recipe-editor.spear-material.lore", List.of(
                        "&7Changes the base material",
                        "&7used for the dragon spear.",
                        "&7Current: &f%value%",
                        "&7LMB/RMB: cycle",
                        "&7Middle: reset"
                ), "%value%", prettyConfigValue(configured)));
    }

    /**
     * The icon is the smithing template for the configured pattern, resolved through
     * trimPatternIcon.
     */
    private ItemStack trimPatternButton() {
        String configured = plugin.getConfig().getString("items.armor.trim-pattern", DragonItems.defaultTrimPatternName());
        return button(trimPatternIcon(configured), text("gui.recipe-editor.trim-pattern.name", "&dTrim Pattern"),
                lines("gui.recipe-editor.trim-pattern.lore", List.of(
                        "&7Changes the default trim pattern",
                        "&7for dragon armor crafting.",
                        "&7Current: &f%value%",
                        "&7LMB/RMB: cycle",
                        "&7Middle: reset"
                ), "%value%", prettyConfigValue(configured)));
    }

    /**
     * Maps a trim material name to a matching item icon; names not listed here show an amethyst
     * shard.
     */
    private Material trimMaterialIcon(String configured) {
        String normalized = configured == null ? DragonItems.defaultTrimMaterialName() : configured.trim().toUpperCase(Locale.ROOT);
        return switch (normalized) {
            case "NETHERITE" -> Material.NETHERITE_INGOT;
            case "DIAMOND" -> Material.DIAMOND;
            case "EMERALD" -> Material.EMERALD;
            case "GOLD" -> Material.GOLD_INGOT;
            case "IRON" -> Material.IRON_INGOT;
            case "COPPER" -> Material.COPPER_INGOT;
            case "REDSTONE" -> Material.REDSTONE;
            case "LAPIS" -> Material.LAPIS_LAZULI;
            case "QUARTZ" -> Material.QUARTZ;
            case "RESIN" -> MaterialCompat.resolve("RESIN_BRICK", "RESIN_CLUMP", "BRICK");
            default -> Material.AMETHYST_SHARD;
        };
    }

    /**
     * Builds a template name from the pattern, so "SENTRY" becomes
     * "SENTRY_ARMOR_TRIM_SMITHING_TEMPLATE", and passes SMITHING_TABLE to MaterialCompat as the
     * other candidate.
     */
    private Material trimPatternIcon(String configured) {
        String normalized = configured == null ? DragonItems.defaultTrimPatternName() : configured.trim().toUpperCase(Locale.ROOT);
        return MaterialCompat.resolve(normalized + "_ARMOR_TRIM_SMITHING_TEMPLATE", "SMITHING_TABLE");
    }

    /**
     * Reads the 3x3 grid into a 9-element array in row-major order; empty and filler slots become
     * null, and every ingredient has amount 1.
     */
    private ItemStack[] readMatrix(Inventory inventory) {
        ItemStack[] matrix = new ItemStack[9];
        for (int index = 0; index < RECIPE_GRID_SLOTS.size(); index++) {
            matrix[index] = cleanItem(inventory.getItem(RECIPE_GRID_SLOTS.get(index)));
        }
        return matrix;
    }

    /**
     * True if any cell holds a non-air item; used to refuse saving an empty grid.
     */
    private boolean hasItems(ItemStack[] matrix) {
        for (ItemStack item : matrix) {
            if (item != null && !item.getType().isAir()) {
                return true;
            }
        }
        return false;
    }
    /**
     * Loads the saved drops for one boss into the 27 grid slots as copies; if more are saved, only
     * the first 27 are shown, and saving then keeps only what is shown.
     */
    private void openDropEditor(Player player, BossType bossType) {
        DropEditorHolder holder = new DropEditorHolder(bossType);
        Inventory inventory = createInventory(holder, text(
                bossType == BossType.DRAGON ? "gui.menu.dragon-drops-title" : "gui.menu.wither-drops-title",
                bossType == BossType.DRAGON ? "&5Dragon Drops" : "&8Wither Drops"
        ));
        fill(inventory, guiMaterial("gui.visuals.editor-filler-material", Material.GRAY_STAINED_GLASS_PANE));

        // The grid is emptied after filling so free drop slots accept items instead of holding
        // glass.
        clearSlots(inventory, DROP_GRID_SLOTS);
        List<ItemStack> saved = bossType == BossType.DRAGON
                ? plugin.getBossDropManager().getDragonDropsPreview()
                : plugin.getBossDropManager().getWitherDropsPreview();
        for (int index = 0; index < DROP_GRID_SLOTS.size() && index < saved.size(); index++) {
            inventory.setItem(DROP_GRID_SLOTS.get(index), saved.get(index).clone());
        }

        inventory.setItem(45, button(Material.ARROW, text("gui.recipe.back.name", "&aBack"),
                lines("gui.recipe.back.lore", List.of(
                        "&7Return to main menu."
                ))));
        inventory.setItem(47, button(Material.LAVA_BUCKET, text("gui.drop-editor.clear.name", "&cClear Drops"),
                lines("gui.drop-editor.clear.lore", List.of(
                        "&7Remove every reward item from this editor."
                ))));
        inventory.setItem(49, button(Material.EMERALD, text("gui.drop-editor.save.name", "&aSave Drops"),
                lines("gui.drop-editor.save.lore", List.of(
                        "&7Save exact drops directly to config."
                ))));
        inventory.setItem(51, button(Material.CHEST, text("gui.drop-editor.help.name", "&eHow it works"),
                lines("gui.drop-editor.help.lore", List.of(
                        "&7Take items from your inventory.",
                        "&7Top slots store exact drop copies.",
                        "&7Shift-click adds to the first empty slot."
                ))));
        inventory.setItem(53, button(Material.BARRIER, text("gui.recipe.close.name", "&cClose"),
                lines("gui.recipe.close.lore", List.of(
                        "&7Close the window."
                ))));

        openMenu(player, inventory);
    }

    /**
     * Handles the drop editor much like the recipe editor, but stores whole stacks, and Save
     * writes the list through the boss drop manager and returns to the main menu.
     */
    private void handleDropEditorClick(Player player, InventoryClickEvent event, DropEditorHolder holder) {
        Inventory top = event.getView().getTopInventory();
        Inventory clicked = event.getClickedInventory();

        if (clicked == null) {
            event.setCancelled(true);
            return;
        }

        // A shift-click in the player's inventory adds a full copy of the stack to the first empty
        // drop slot; the player keeps the original.
        if (clicked != top) {
            if (event.isShiftClick()) {
                event.setCancelled(true);
                addToFirstEmptyDrop(top, event.getCurrentItem());
            } else if (event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
                event.setCancelled(true);
            }
            return;
        }

        event.setCancelled(true);
        // The raw slot is used and compared with the slot numbers set in openDropEditor; slot 51
        // is help and does nothing.
        int slot = event.getRawSlot();
        if (slot == 45) {
            openMainMenu(player);
            return;
        }
        if (slot == 47) {
            for (int gridSlot : DROP_GRID_SLOTS) {
                top.setItem(gridSlot, null);
            }
            return;
        }
        if (slot == 49) {
            // Saving compacts the grid: items in slots 10 and 14 only become a two-item list, so
            // gaps are not kept.
            List<ItemStack> drops = readDropItems(top);
            if (holder.bossType == BossType.DRAGON) {
                plugin.getBossDropManager().saveDragonDrops(drops);
            } else {
                plugin.getBossDropManager().saveWitherDrops(drops);
            }
            messages().sendMessage(player, "gui.config-updated", "%setting%", bossLabel(holder.bossType), "%value%", text("gui.common.value-saved", "&aSaved"));
            openMainMenu(player);
            return;
        }
        if (slot == 53) {
            player.closeInventory();
            return;
        }

        if (DROP_GRID_SLOTS.contains(slot)) {
            ItemStack cursor = event.getCursor();
            if (event.getClick() == ClickType.NUMBER_KEY) {
                cursor = player.getInventory().getItem(event.getHotbarButton());
            } else if (event.getClick() == ClickType.SWAP_OFFHAND) {
                cursor = player.getInventory().getItemInOffHand();
            }

            // Empty hand clears the slot; otherwise a full copy of the cursor, hotbar or off-hand
            // stack is placed there.
            top.setItem(slot, cursor == null || cursor.getType().isAir() ? null : cleanDropItem(cursor));
        }
    }

    /**
     * Same as addToFirstEmpty but over the drop grid and keeping the stack size; a full grid
     * ignores the item.
     */
    private void addToFirstEmptyDrop(Inventory inventory, ItemStack source) {
        ItemStack cleaned = cleanDropItem(source);
        if (cleaned == null) {
            return;
        }
        for (int slot : DROP_GRID_SLOTS) {
            ItemStack current = inventory.getItem(slot);
            if (current == null || current.getType().isAir()) {
                inventory.setItem(slot, cleaned.clone());
                return;
            }
        }
    }

    /**
     * Collects the grid in DROP_GRID_SLOTS order, skipping empty and filler slots.
     */
    private List<ItemStack> readDropItems(Inventory inventory) {
        List<ItemStack> drops = new ArrayList<>();
        for (int slot : DROP_GRID_SLOTS) {
            ItemStack cleaned = cleanDropItem(inventory.getItem(slot));
            if (cleaned != null) {
                drops.add(cleaned);
            }
        }
        return drops;
    }

    /**
     * Lists custom phases in CONFIG_SLOTS order; only the first 21 ids from the phase service get
     * a slot.
     */
    private void openPhaseListMenu(Player player) {
        PhaseListHolder holder = new PhaseListHolder();
        Inventory inventory = createInventory(holder, text("gui.menu.phases-title", "&dCustom Phases"));
        fill(inventory, guiMaterial("gui.visuals.main-filler-material", Material.BLACK_STAINED_GLASS_PANE));

        List<String> phaseIds = plugin.getDragonPhaseService().getCustomPhaseIds();
        int index = 0;
        for (String phaseId : phaseIds) {
            if (index >= CONFIG_SLOTS.size()) {
                break;
            }
            inventory.setItem(CONFIG_SLOTS.get(index++), customPhaseItem(phaseId));
        }

        inventory.setItem(45, button(Material.ARROW, text("gui.recipe.back.name", "&aBack"),
                lines("gui.recipe.back.lore", List.of(
                        "&7Return to main menu."
                ))));
        inventory.setItem(47, button(Material.ANVIL, text("gui.phases.create.name", "&aCreate Phase"),
                lines("gui.phases.create.lore", List.of(
                        "&7Creates a new custom phase.",
                        "&7It starts with all attacks disabled."
                ))));
        inventory.setItem(49, button(Material.BARRIER, text("gui.recipe.close.name", "&cClose"),
                lines("gui.recipe.close.lore", List.of(
                        "&7Close the window."
                ))));
        inventory.setItem(51, button(Material.RESPAWN_ANCHOR, text("gui.phases.info.name", "&dPhase Info"),
                lines("gui.phases.info.lore", List.of(
                        "&7Custom phases come after phase 3.",
                        "&7Open a phase to change attacks."
                ))));
        openMenu(player, inventory);
    }

    /**
     * Handles the phase list. A phase slot maps back to its id by looking up the same ids list
     * again, so the list must keep the order it had when the menu was built.
     */
    private void handlePhaseListClick(Player player, int slot) {
        if (slot == 45) {
            openMainMenu(player);
            return;
        }
        if (slot == 47) {
            createCustomPhase(player);
            return;
        }
        if (slot == 49) {
            player.closeInventory();
            return;
        }

        // For example, slot 12 is index 2, which opens the third custom phase id; empty slots do
        // nothing.
        int index = CONFIG_SLOTS.indexOf(slot);
        List<String> phaseIds = plugin.getDragonPhaseService().getCustomPhaseIds();
        if (index >= 0 && index < phaseIds.size()) {
            openPhaseEditor(player, phaseIds.get(index));
        }
    }

    /**
     * Creates a new phase id, writes its default config entries, appends it to the order list and
     * opens its editor.
     */
    private void createCustomPhase(Player player) {
        List<String> phaseIds = new ArrayList<>(plugin.getDragonPhaseService().getCustomPhaseIds());
        // Starts at count plus one and counts up until the id is free: with custom-1 and custom-3
        // existing, custom-3 is taken, so custom-4 is used.
        int number = phaseIds.size() + 1;
        String phaseId = "custom-" + number;
        while (phaseIds.contains(phaseId)) {
            number++;
            phaseId = "custom-" + number;
        }

        // No attack keys are written, and attacks read with a false default, so a new phase starts
        // with every attack off.
        plugin.getConfig().set("dragon.custom-phases.phases." + phaseId + ".health", 1200.0D);
        plugin.getConfig().set("dragon.custom-phases.phases." + phaseId + ".title", "&5&lCustom Phase " + number);
        plugin.getConfig().set("dragon.custom-phases.phases." + phaseId + ".subtitle", "&dConfigured from DragonBuff GUI");
        plugin.getConfig().set("dragon.custom-phases.phases." + phaseId + ".broadcast", "&5&lThe dragon entered %phase%!");
        plugin.getConfig().set("dragon.custom-phases.phases." + phaseId + ".actionbar", "&dDragon phase: %phase%");
        plugin.getConfig().set("dragon.custom-phases.phases." + phaseId + ".name-suffix", " &7[&dCUSTOM " + number + "&7]");

        // Added to a copy of the ids, which is then written as the full order list, so the new
        // phase comes last.
        phaseIds.add(phaseId);
        plugin.getConfig().set("dragon.custom-phases.order", phaseIds);
        plugin.scheduleConfigSave();
        openPhaseEditor(player, phaseId);
    }

    /**
     * Builds the editor for one phase: a summary at slot 10, health, crystal respawn and spawn
     * buttons in row 2, and attack toggles in PHASE_ATTACK_SLOTS.
     */
    private void openPhaseEditor(Player player, String phaseId) {
        PhaseEditorHolder holder = new PhaseEditorHolder(phaseId);
        Inventory inventory = createInventory(holder, text(
                "gui.menu.phase-editor-title",
                "&dEdit Phase: &f%phase%",
                "%phase%", plugin.getDragonPhaseService().prettyName(phaseId)
        ));
        fill(inventory, guiMaterial("gui.visuals.editor-filler-material", Material.GRAY_STAINED_GLASS_PANE));

        inventory.setItem(10, customPhaseItem(phaseId));
        inventory.setItem(19, phaseHealthItem(phaseId));
        inventory.setItem(20, phaseCrystalRespawnItem(phaseId));
        inventory.setItem(21, phaseSpawnItem(phaseId));

        // Attacks are paired with PHASE_ATTACK_SLOTS by index, and handlePhaseEditorClick uses the
        // same pairing.
        List<PhaseAttackOption> attacks = customPhaseAttackOptions();
        for (int index = 0; index < attacks.size() && index < PHASE_ATTACK_SLOTS.size(); index++) {
            inventory.setItem(PHASE_ATTACK_SLOTS.get(index), phaseAttackItem(phaseId, attacks.get(index)));
        }

        inventory.setItem(45, button(Material.ARROW, text("gui.recipe.back.name", "&aBack"),
                lines("gui.recipe.back.lore", List.of(
                        "&7Return to custom phases."
                ))));
        inventory.setItem(47, button(Material.BARRIER, text("gui.phases.delete.name", "&cDelete Phase"),
                lines("gui.phases.delete.lore", List.of(
                        "&7Remove this custom phase from config."
                ))));
        inventory.setItem(49, button(Material.BARRIER, text("gui.recipe.close.name", "&cClose"),
                lines("gui.recipe.close.lore", List.of(
                        "&7Close the window."
                ))));
        inventory.setItem(53, button(Material.BOOK, text("gui.phases.help.name", "&eHelp"),
                lines("gui.phases.help.lore", List.of(
                        "&7LMB/RMB on health to tune HP.",
                        "&7Click attacks to toggle them.",
                        "&7Spawn button starts a dragon in this phase."
                ))));

        openMenu(player, inventory);
    }

    /**
     * Handles a phase editor click. Every change saves and rebuilds the editor so the icons show
     * the new config.
     */
    private void handlePhaseEditorClick(Player player, int slot, ClickType click, String phaseId) {
        if (slot == 45) {
            openPhaseListMenu(player);
            return;
        }
        // Deleting removes the id from the order list, clears its config section and removes it
        // from the crystal respawn list; an "all" entry in that list is kept.
        if (slot == 47) {
            List<String> order = new ArrayList<>(plugin.getDragonPhaseService().getCustomPhaseIds());
            order.remove(phaseId);
            plugin.getConfig().set("dragon.custom-phases.order", order);
            plugin.getConfig().set("dragon.custom-phases.phases." + phaseId, null);
            List<String> respawn = new ArrayList<>(plugin.getConfig().getStringList("dragon.crystals.respawn-phases"));
            respawn.remove(phaseId);
            plugin.getConfig().set("dragon.crystals.respawn-phases", respawn);
            plugin.scheduleConfigSave();
            openPhaseListMenu(player);
            return;
        }
        if (slot == 49) {
            player.closeInventory();
            return;
        }
        if (slot == 19) {
            double current = plugin.getConfig().getDouble("dragon.custom-phases.phases." + phaseId + ".health", 1200.0D);
            // Left and right step by 25, or by 100 with shift; middle resets to 1200.
            double delta = click == ClickType.MIDDLE ? 0.0D : (click.isShiftClick() ? 100.0D : 25.0D) * (click.isRightClick() ? -1.0D : 1.0D);
            // Clamped to 100..12000: 1200 with shift-right gives 1100, and 110 with right gives
            // 100.
            double next = click == ClickType.MIDDLE ? 1200.0D : Math.max(100.0D, Math.min(12000.0D, current + delta));
            plugin.getConfig().set("dragon.custom-phases.phases." + phaseId + ".health", next);
            plugin.scheduleConfigSave();
            openPhaseEditor(player, phaseId);
            return;
        }
        if (slot == 20) {
            toggleCrystalRespawnPhase(phaseId);
            plugin.scheduleConfigSave();
            openPhaseEditor(player, phaseId);
            return;
        }
        if (slot == 21) {
            player.closeInventory();
            // The menu is closed first, and the command then runs as if this player typed it, so
            // any permission check in that command applies to the player.
            player.performCommand("dragonbuff spawnphase " + phaseId);
            return;
        }

        // Any other slot is checked against the attack slots; a toggle flips the stored boolean,
        // with missing keys read as false.
        int attackIndex = PHASE_ATTACK_SLOTS.indexOf(slot);
        List<PhaseAttackOption> attacks = customPhaseAttackOptions();
        if (attackIndex >= 0 && attackIndex < attacks.size()) {
            String path = "dragon.custom-phases.phases." + phaseId + ".attacks." + attacks.get(attackIndex).key;
            boolean next = !plugin.getConfig().getBoolean(path, false);
            plugin.getConfig().set(path, next);
            plugin.scheduleConfigSave();
            openPhaseEditor(player, phaseId);
        }
    }

    /**
     * The summary icon shows the pretty name, the id and the health rounded to a whole number.
     */
    private ItemStack customPhaseItem(String phaseId) {
        double health = plugin.getConfig().getDouble("dragon.custom-phases.phases." + phaseId + ".health", 1200.0D);
        return button(Material.RESPAWN_ANCHOR, color("&d" + plugin.getDragonPhaseService().prettyName(phaseId)), List.of(
                color("&7Id: &f" + phaseId),
                color("&7Health: &f" + String.format(Locale.US, "%.0f", health))
        ));
    }

    /**
     * Shows the health rounded with %.0f, in Locale.US.
     */
    private ItemStack phaseHealthItem(String phaseId) {
        double health = plugin.getConfig().getDouble("dragon.custom-phases.phases." + phaseId + ".health", 1200.0D);
        return button(Material.GOLDEN_APPLE, text("gui.phases.health.name", "&6Phase Health"), List.of(
                color("&7Current: &f" + String.format(Locale.US, "%.0f", health)),
                color("&7LMB/RMB: tune"),
                color("&7Shift: big step"),
                color("&7Middle: reset")
        ));
    }

    /**
     * Uses a crystal icon when enabled and a glass bottle when not, following
     * phaseHasCrystalRespawn, so an "all" entry also shows as enabled.
     */
    private ItemStack phaseCrystalRespawnItem(String phaseId) {
        boolean enabled = phaseHasCrystalRespawn(phaseId);
        return button(enabled ? Material.END_CRYSTAL : Material.GLASS_BOTTLE,
                text("gui.phases.crystals.name", "&dCrystal Respawn"), List.of(
                color(enabled ? "&aEnabled for this phase." : "&cDisabled for this phase."),
                color("&7Click to toggle.")
        ));
    }

    private ItemStack phaseSpawnItem(String phaseId) {
        return button(Material.DRAGON_EGG, text("gui.phases.spawn.name", "&5Spawn This Phase"), List.of(
                color("&7Spawns a dragon and switches it"),
                color("&7straight into this phase.")
        ));
    }

    /**
     * A missing attack key shows as disabled, in red.
     */
    private ItemStack phaseAttackItem(String phaseId, PhaseAttackOption option) {
        boolean enabled = plugin.getConfig().getBoolean("dragon.custom-phases.phases." + phaseId + ".attacks." + option.key, false);
        return button(option.material, color((enabled ? "&a" : "&c") + option.name), List.of(
                color(enabled ? "&aEnabled" : "&cDisabled"),
                color("&7Click to toggle for this phase.")
        ));
    }

    /**
     * The attack keys are written under attacks.<key> in each phase's config; their order must
     * match PHASE_ATTACK_SLOTS, so the editor and its clicks point at the same attack.
     */
    private List<PhaseAttackOption> customPhaseAttackOptions() {
        return List.of(
                new PhaseAttackOption("phase2-lightning", "Phase 2 Lightning", Material.LIGHTNING_ROD),
                new PhaseAttackOption("phase2-beam", "Phase 2 Beam", Material.END_ROD),
                new PhaseAttackOption("phase2-roar", "Phase 2 Roar", Material.GOAT_HORN),
                new PhaseAttackOption("phase2-acid-rain", "Phase 2 Acid Rain", Material.DRAGON_BREATH),
                new PhaseAttackOption("phase3-breath", "Phase 3 Breath", Material.DRAGON_BREATH),
                new PhaseAttackOption("phase3-void-pulse", "Phase 3 Void Pulse", Material.OBSIDIAN),
                new PhaseAttackOption("phase3-fireball-barrage", "Phase 3 Fireball Barrage", Material.FIRE_CHARGE),
                new PhaseAttackOption("starfall", "Starfall", Material.BLAZE_ROD),
                new PhaseAttackOption("rift-bombardment", "Rift Bombardment", Material.ENDER_CHEST)
        );
    }

    /**
     * The "all" entry enables crystal respawn for every phase, including ones without their own
     * entry.
     */
    private boolean phaseHasCrystalRespawn(String phaseId) {
        List<String> values = plugin.getConfig().getStringList("dragon.crystals.respawn-phases");
        return values.contains("all") || values.contains(phaseId);
    }

    /**
     * Toggles one phase in the respawn list and writes the list back; the caller saves.
     */
    private void toggleCrystalRespawnPhase(String phaseId) {
        List<String> values = new ArrayList<>(plugin.getConfig().getStringList("dragon.crystals.respawn-phases"));
        // When "all" is present it is replaced with the explicit id list from the phase service,
        // so the toggle changes one concrete entry instead of the marker.
        if (values.remove("all")) {
            values = new ArrayList<>(plugin.getDragonPhaseService().getAllPhaseIds());
        }
        if (values.contains(phaseId)) {
            values.remove(phaseId);
        } else {
            values.add(phaseId);
        }
        plugin.getConfig().set("dragon.crystals.respawn-phases", values);
    }

    /**
     * Gives the drop editor's name for the save confirmation, reusing the main menu button labels.
     */
    private String bossLabel(BossType bossType) {
        return bossType == BossType.DRAGON
                ? text("gui.main.dragon-drops.name", "&5Dragon Drops")
                : text("gui.main.wither-drops.name", "&8Wither Drops");
    }

    /**
     * Resets and rediscovers recipes for every online player; also reached from the main menu sync
     * button.
     */
    public void syncAllRecipeBooks() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            syncRecipeBook(player, true);
        }
    }

    /**
     * Adds one recipe to the player's book once it is registered, discovery is allowed and a key
     * exists; each failed check sends a message and stops.
     */
    private void discoverRecipe(Player player, String itemId) {
        if (!hasRegisteredRecipe(itemId)) {
            messages().sendMessage(player, "gui.recipe-not-available");
            return;
        }
        if (!plugin.getConfig().getBoolean("gui.allow-recipe-discovery", true)) {
            player.sendMessage(text("gui.recipe.discovery-disabled", "&cRecipe discovery is disabled."));
            return;
        }

        NamespacedKey key = DragonItemCatalog.recipeKey(plugin, itemId);
        if (key == null) {
            messages().sendMessage(player, "gui.recipe-not-available");
            return;
        }

        // Undiscovering first makes the discover call add the recipe again even if the player
        // already had it.
        player.undiscoverRecipe(key);
        player.discoverRecipe(key);
        messages().sendMessage(player, "gui.recipe-saved", "%item%", displayName(DragonItemCatalog.createItem(itemId), itemId));
    }

    /**
     * Syncs every catalog item that has a recipe key; items without a key are skipped.
     */
    private void syncRecipeBook(Player player, boolean resetExisting) {
        boolean allowDiscovery = plugin.getConfig().getBoolean("gui.allow-recipe-discovery", true);
        for (String itemId : DragonItemCatalog.itemIds()) {
            NamespacedKey key = DragonItemCatalog.recipeKey(plugin, itemId);
            if (key == null) {
                continue;
            }
            syncRecipeBook(player, key, allowDiscovery, resetExisting);
        }
    }

    /**
     * With reset, the recipe is always removed first and is added back only if discovery is
     * allowed and the server has the recipe registered, so turning discovery off empties these
     * entries.
     */
    private void syncRecipeBook(Player player, NamespacedKey key, boolean allowDiscovery, boolean resetExisting) {
        if (player == null || key == null) {
            return;
        }

        if (resetExisting) {
            player.undiscoverRecipe(key);
        }
        if (allowDiscovery && Bukkit.getRecipe(key) != null) {
            player.discoverRecipe(key);
        }
    }

    /**
     * Gives one catalog item, after checking both the config flag and dragonbuff.give again; a
     * null catalog item gives nothing and sends no message.
     */
    private void giveItem(Player player, String itemId) {
        if (!plugin.getConfig().getBoolean("gui.allow-admin-give-from-gui", true) || !player.hasPermission("dragonbuff.give")) {
            player.sendMessage(text("gui.recipe.claim-disabled", "&cThis action is disabled."));
            return;
        }

        ItemStack item = DragonItemCatalog.createItem(itemId);
        if (item == null) {
            return;
        }

        // addItem returns what did not fit, and those stacks are dropped at the player's feet so
        // nothing is lost.
        player.getInventory().addItem(item).values()
                .forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
        messages().sendMessage(player, "gui.item-claimed", "%item%", DragonItems.getItemDisplayName(item));
    }

    /**
     * Items with a registered recipe get configurable hint lines; others get a fixed,
     * uncoloured-key preview hint.
     */
    private List<String> recipeHint(String itemId) {
        return hasRegisteredRecipe(itemId)
                ? lines("gui.hint.recipe-available", List.of(
                        "&7LMB: open recipe."
                ))
                : List.of(color("&7LMB: open preview."));
    }

    /**
     * Picks a message key by item id, with separate keys for "ingot" and "void_ingot", and uses
     * the catalog's source text as the fallback lines.
     */
    private List<String> recipeSource(String itemId) {
        if (itemId.equals("ingot")) {
            return lines("gui.source.ingot", DragonItemCatalog.recipeSourceInfo(itemId));
        }
        if (itemId.equals("void_ingot")) {
            return lines("gui.source.void-ingot", DragonItemCatalog.recipeSourceInfo(itemId));
        }
        return lines("gui.source.default", DragonItemCatalog.recipeSourceInfo(itemId));
    }

    /**
     * Uses the item's display name, or the raw id when that name is null or blank.
     */
    private String displayName(ItemStack item, String fallback) {
        String name = DragonItems.getItemDisplayName(item);
        return name == null || name.isBlank() ? fallback : name;
    }

    /**
     * True only when the item has a recipe key and the server has a recipe registered under it.
     */
    private boolean hasRegisteredRecipe(String itemId) {
        NamespacedKey key = DragonItemCatalog.recipeKey(plugin, itemId);
        return key != null && Bukkit.getRecipe(key) != null;
    }

    private MessageManager messages() {
        return plugin.getMessageManager();
    }

    /**
     * Message lookup with a fallback; replacements are token and value pairs, such as "%item%"
     * followed by the name.
     */
    private String text(String key, String fallback, String... replacements) {
        return messages().formatWithFallback(key, fallback, replacements);
    }

    /**
     * List version of text, used for lore lines.
     */
    private List<String> lines(String key, List<String> fallback, String... replacements) {
        return messages().formatListWithFallback(key, fallback, replacements);
    }

    /**
     * An option's label is its message path, with the inline fallback.
     */
    private String optionName(ConfigOption option) {
        return text(option.messagePath, option.fallback);
    }

    /**
     * Converts &-codes into colour codes; applied to every name and lore line before it goes on an
     * item.
     */
    private String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * Rounds to two decimals to remove floating drift from stepping: 0.2 + 0.1 gives
     * 0.30000000000000004, stored as 0.3.
     */
    private double round(double value) {
        return Math.round(value * 100.0D) / 100.0D;
    }

    /**
     * Declares every option per page. The arguments are path, message key, fallback label, icon,
     * type, default, min, max, step and shift step, plus an optional choice list.
     */
    private Map<ConfigPage, List<ConfigOption>> createPageOptions() {
        Map<ConfigPage, List<ConfigOption>> pages = new EnumMap<>(ConfigPage.class);

        // For BOOLEAN entries only the default matters: 1.0 means on and 0.0 means off, while min,
        // max and steps are never used.
        pages.put(ConfigPage.DRAGON, List.of(
                new ConfigOption("dragon.health", "gui.option.dragon-health", "&5Dragon Health", Material.DRAGON_HEAD, ValueType.DECIMAL, 800.0D, 1.0D, 5000.0D, 25.0D, 100.0D),
                new ConfigOption("dragon.phase2-health", "gui.option.dragon-phase2-health", "&dPhase 2 HP", Material.PURPUR_BLOCK, ValueType.DECIMAL, 900.0D, 1.0D, 6000.0D, 25.0D, 100.0D),
                new ConfigOption("dragon.phase3-health", "gui.option.dragon-phase3-health", "&cPhase 3 HP", Material.END_CRYSTAL, ValueType.DECIMAL, 1000.0D, 1.0D, 7000.0D, 25.0D, 100.0D),
                new ConfigOption("dragon.knockback-resistance", "gui.option.dragon-knockback-resistance", "&bKnockback Resistance", Material.SHIELD, ValueType.DECIMAL, 1.0D, 0.0D, 1.0D, 0.05D, 0.20D),
                new ConfigOption("dragon.fireball.interval-ticks", "gui.option.dragon-fireball-interval", "&6Fireball Interval", Material.FIRE_CHARGE, ValueType.INTEGER, 60.0D, 1.0D, 400.0D, 5.0D, 20.0D),
                new ConfigOption("dragon.fireball.speed", "gui.option.dragon-fireball-speed", "&6Fireball Speed", Material.BLAZE_POWDER, ValueType.DECIMAL, 1.4D, 0.1D, 5.0D, 0.1D, 0.5D),
                new ConfigOption("dragon.fireball.explosion-power", "gui.option.dragon-fireball-power", "&6Explosion Power", Material.TNT, ValueType.DECIMAL, 4.5D, 0.0D, 20.0D, 0.5D, 2.0D),
                new ConfigOption("dragon.phase3-fireball-interval", "gui.option.dragon-phase3-fireball-interval", "&cPhase 3 Volley Interval", Material.FIRE_CORAL_BLOCK, ValueType.INTEGER, 20.0D, 1.0D, 200.0D, 5.0D, 20.0D),
                new ConfigOption("lightning-storm.enabled", "gui.option.lightning-enabled", "&eStorm Enabled", Material.LIGHTNING_ROD, ValueType.BOOLEAN, 1.0D, 0.0D, 1.0D, 1.0D, 1.0D),
                new ConfigOption("dragon.crystals.capture.minimum-y", "gui.option.crystal-min-y", "&dCrystal Min Y", Material.END_CRYSTAL, ValueType.DECIMAL, 60.0D, 0.0D, 200.0D, 1.0D, 5.0D),
                new ConfigOption("dragon.crystals.capture.minimum-distance-from-center", "gui.option.crystal-min-distance", "&dCrystal Min Distance", Material.ENDER_EYE, ValueType.DECIMAL, 30.0D, 0.0D, 200.0D, 1.0D, 5.0D),
                new ConfigOption("dragon.apples.spawn.amount", "gui.option.spawn-apples", "&6Spawn Apples", Material.ENCHANTED_GOLDEN_APPLE, ValueType.INTEGER, 5.0D, 0.0D, 64.0D, 1.0D, 4.0D),
                new ConfigOption("dragon.apples.phase3.amount", "gui.option.phase3-apples", "&6Phase 3 Apples", Material.GOLDEN_APPLE, ValueType.INTEGER, 3.0D, 0.0D, 64.0D, 1.0D, 4.0D)
        ));

        pages.put(ConfigPage.DRAGON_ATTACKS, List.of(
                new ConfigOption("lightning-storm.phase2.initial-delay-ticks", "gui.option.phase2-lightning-start-delay", "&ePhase 2 Lightning Delay", Material.CLOCK, ValueType.INTEGER, 20.0D, 1.0D, 200.0D, 5.0D, 20.0D),
                new ConfigOption("dragon.phase2.beam.enabled", "gui.option.phase2-beam-enabled", "&dPhase 2 Beam", Material.END_ROD, ValueType.BOOLEAN, 1.0D, 0.0D, 1.0D, 1.0D, 1.0D),
                new ConfigOption("dragon.phase2.beam.initial-delay-ticks", "gui.option.phase2-beam-start-delay", "&dPhase 2 Beam Delay", Material.CLOCK, ValueType.INTEGER, 40.0D, 1.0D, 300.0D, 5.0D, 20.0D),
                new ConfigOption("dragon.phase2.roar.enabled", "gui.option.phase2-roar-enabled", "&6Phase 2 Roar", Material.GOAT_HORN, ValueType.BOOLEAN, 1.0D, 0.0D, 1.0D, 1.0D, 1.0D),
                new ConfigOption("dragon.phase2.roar.initial-delay-ticks", "gui.option.phase2-roar-start-delay", "&6Phase 2 Roar Delay", Material.CLOCK, ValueType.INTEGER, 60.0D, 1.0D, 300.0D, 5.0D, 20.0D),
                new ConfigOption("dragon.phase2.acid-rain.enabled", "gui.option.phase2-acid-enabled", "&aPhase 2 Acid Rain", Material.DRAGON_BREATH, ValueType.BOOLEAN, 1.0D, 0.0D, 1.0D, 1.0D, 1.0D),
                new ConfigOption("dragon.phase2.acid-rain.initial-delay-ticks", "gui.option.phase2-acid-start-delay", "&aPhase 2 Acid Delay", Material.CLOCK, ValueType.INTEGER, 40.0D, 1.0D, 300.0D, 5.0D, 20.0D),
                new ConfigOption("dragon.phase3.breath.enabled", "gui.option.phase3-breath-enabled", "&5Phase 3 Breath", Material.DRAGON_BREATH, ValueType.BOOLEAN, 1.0D, 0.0D, 1.0D, 1.0D, 1.0D),
                new ConfigOption("dragon.phase3.void-pulse.enabled", "gui.option.phase3-void-pulse-enabled", "&8Void Pulse", Material.OBSIDIAN, ValueType.BOOLEAN, 1.0D, 0.0D, 1.0D, 1.0D, 1.0D),
                new ConfigOption("dragon.extra-attacks.starfall.enabled", "gui.option.dragon-starfall-enabled", "&6Starfall Enabled", Material.BLAZE_ROD, ValueType.BOOLEAN, 0.0D, 0.0D, 1.0D, 1.0D, 1.0D),
                new ConfigOption("dragon.extra-attacks.starfall.interval-ticks", "gui.option.dragon-starfall-interval", "&6Starfall Interval", Material.CLOCK, ValueType.INTEGER, 180.0D, 20.0D, 600.0D, 10.0D, 40.0D),
                new ConfigOption("dragon.extra-attacks.starfall.damage", "gui.option.dragon-starfall-damage", "&6Starfall Damage", Material.MAGMA_BLOCK, ValueType.DECIMAL, 12.0D, 0.0D, 80.0D, 1.0D, 5.0D),
                new ConfigOption("dragon.extra-attacks.rift-bombardment.enabled", "gui.option.dragon-rift-enabled", "&5Rift Bombardment", Material.ENDER_CHEST, ValueType.BOOLEAN, 0.0D, 0.0D, 1.0D, 1.0D, 1.0D),
                new ConfigOption("dragon.extra-attacks.rift-bombardment.interval-ticks", "gui.option.dragon-rift-interval", "&5Rift Interval", Material.CLOCK, ValueType.INTEGER, 210.0D, 20.0D, 600.0D, 10.0D, 40.0D),
                new ConfigOption("dragon.extra-attacks.rift-bombardment.damage", "gui.option.dragon-rift-damage", "&5Rift Damage", Material.ENDER_PEARL, ValueType.DECIMAL, 10.0D, 0.0D, 80.0D, 1.0D, 5.0D)
        ));

        pages.put(ConfigPage.WITHER, List.of(
                new ConfigOption("wither.enabled", "gui.option.wither-enabled", "&8Dragon Wither Enabled", Material.WITHER_SKELETON_SKULL, ValueType.BOOLEAN, 1.0D, 0.0D, 1.0D, 1.0D, 1.0D),
                new ConfigOption("wither.health", "gui.option.wither-health", "&8Wither Health", Material.NETHER_STAR, ValueType.DECIMAL, 1600.0D, 1.0D, 10000.0D, 50.0D, 250.0D),
                new ConfigOption("wither.attack-start-delay-ticks", "gui.option.wither-attack-start-delay", "&7Attack Start Delay", Material.CLOCK, ValueType.INTEGER, 60.0D, 0.0D, 400.0D, 5.0D, 20.0D),
                new ConfigOption("wither.attack-interval-ticks", "gui.option.wither-attack-interval", "&7Attack Interval", Material.REPEATER, ValueType.INTEGER, 32.0D, 1.0D, 200.0D, 1.0D, 5.0D),
                new ConfigOption("wither.target-radius", "gui.option.wither-target-radius", "&7Target Radius", Material.SPYGLASS, ValueType.DECIMAL, 36.0D, 1.0D, 100.0D, 1.0D, 5.0D),
                new ConfigOption("wither.phase-two-threshold-percent", "gui.option.wither-phase2-threshold", "&dPhase 2 Threshold", Material.AMETHYST_SHARD, ValueType.DECIMAL, 66.0D, 1.0D, 100.0D, 1.0D, 5.0D),
                new ConfigOption("wither.phase-three-threshold-percent", "gui.option.wither-phase3-threshold", "&cPhase 3 Threshold", Material.NETHER_WART, ValueType.DECIMAL, 33.0D, 1.0D, 100.0D, 1.0D, 5.0D),
                new ConfigOption("wither.movement.preferred-min-distance", "gui.option.wither-min-distance", "&7Min Distance", Material.ENDER_PEARL, ValueType.DECIMAL, 30.0D, 8.0D, 96.0D, 1.0D, 5.0D),
                new ConfigOption("wither.movement.preferred-max-distance", "gui.option.wither-max-distance", "&7Max Distance", Material.ENDER_EYE, ValueType.DECIMAL, 50.0D, 10.0D, 128.0D, 1.0D, 5.0D),
                new ConfigOption("wither.movement.approach-speed", "gui.option.wither-approach-speed", "&7Approach Speed", Material.FEATHER, ValueType.DECIMAL, 0.28D, 0.02D, 1.2D, 0.02D, 0.10D),
                new ConfigOption("wither.movement.orbit-speed", "gui.option.wither-orbit-speed", "&7Orbit Speed", Material.PHANTOM_MEMBRANE, ValueType.DECIMAL, 0.22D, 0.02D, 1.2D, 0.02D, 0.10D),
                new ConfigOption("wither.loot.void-ingot-amount", "gui.option.wither-void-ingot-amount", "&5Void Ingots", Material.NETHERITE_INGOT, ValueType.INTEGER, 1.0D, 0.0D, 64.0D, 1.0D, 4.0D)
        ));

        pages.put(ConfigPage.WITHER_ATTACKS, List.of(
                new ConfigOption("wither.attacks.dark-pulse.enabled", "gui.option.wither-dark-pulse-enabled", "&8Dark Pulse", Material.SCULK, ValueType.BOOLEAN, 1.0D, 0.0D, 1.0D, 1.0D, 1.0D),
                new ConfigOption("wither.attacks.dark-pulse.damage", "gui.option.wither-dark-pulse-damage", "&8Dark Pulse Damage", Material.ECHO_SHARD, ValueType.DECIMAL, 8.0D, 0.0D, 50.0D, 1.0D, 5.0D),
                new ConfigOption("wither.attacks.skull-barrage.enabled", "gui.option.wither-skull-barrage-enabled", "&7Skull Barrage", Material.WITHER_ROSE, ValueType.BOOLEAN, 1.0D, 0.0D, 1.0D, 1.0D, 1.0D),
                new ConfigOption("wither.attacks.skull-barrage.shots", "gui.option.wither-skull-barrage-shots", "&7Skull Barrage Shots", Material.WITHER_ROSE, ValueType.INTEGER, 5.0D, 1.0D, 30.0D, 1.0D, 3.0D),
                new ConfigOption("wither.attacks.meteor-strike.enabled", "gui.option.wither-meteor-enabled", "&6Meteor Strike", Material.MAGMA_BLOCK, ValueType.BOOLEAN, 1.0D, 0.0D, 1.0D, 1.0D, 1.0D),
                new ConfigOption("wither.attacks.shadow-pull.enabled", "gui.option.wither-shadow-pull-enabled", "&8Shadow Pull", Material.BLACK_DYE, ValueType.BOOLEAN, 1.0D, 0.0D, 1.0D, 1.0D, 1.0D),
                new ConfigOption("wither.attacks.void-burst.enabled", "gui.option.wither-void-burst-enabled", "&5Void Burst", Material.ENDER_PEARL, ValueType.BOOLEAN, 1.0D, 0.0D, 1.0D, 1.0D, 1.0D),
                new ConfigOption("wither.attacks.wither-nova.enabled", "gui.option.wither-nova-enabled", "&dWither Nova", Material.SOUL_CAMPFIRE, ValueType.BOOLEAN, 1.0D, 0.0D, 1.0D, 1.0D, 1.0D),
                new ConfigOption("wither.attacks.soul-drain.enabled", "gui.option.wither-soul-drain-enabled", "&bSoul Drain", Material.HEART_OF_THE_SEA, ValueType.BOOLEAN, 1.0D, 0.0D, 1.0D, 1.0D, 1.0D),
                new ConfigOption("wither.attacks.decay-rain.enabled", "gui.option.wither-decay-rain-enabled", "&2Decay Rain", Material.SLIME_BALL, ValueType.BOOLEAN, 1.0D, 0.0D, 1.0D, 1.0D, 1.0D),
                new ConfigOption("wither.attacks.spiral-skulls.enabled", "gui.option.wither-spiral-skulls-enabled", "&dSpiral Skulls", Material.WITHER_SKELETON_SKULL, ValueType.BOOLEAN, 0.0D, 0.0D, 1.0D, 1.0D, 1.0D),
                new ConfigOption("wither.attacks.graviton-cage.enabled", "gui.option.wither-graviton-cage-enabled", "&5Graviton Cage", Material.CRYING_OBSIDIAN, ValueType.BOOLEAN, 0.0D, 0.0D, 1.0D, 1.0D, 1.0D)
        ));

        // For CHOICE entries the default is an index into the choice list; the spear default is
        // the index of the resolved spear material, or 0 when it is not in the list.
        pages.put(ConfigPage.ITEMS, List.of(
                new ConfigOption("items.spear.base-material", "gui.option.spear-base-material", "&3Spear Base Material", MaterialCompat.resolve("NETHERITE_SPEAR", "NETHERITE_HOE", "TRIDENT"), ValueType.CHOICE, Math.max(0, DragonItems.supportedSpearMaterialNames().indexOf(MaterialCompat.resolve("NETHERITE_SPEAR", "NETHERITE_HOE", "TRIDENT").name())), 0.0D, 0.0D, 0.0D, 0.0D, DragonItems.supportedSpearMaterialNames()),
                new ConfigOption("items.spear.cooldown-seconds", "gui.option.spear-cooldown", "&3Spear Cooldown", Material.CLOCK, ValueType.INTEGER, 24.0D, 0.0D, 600.0D, 1.0D, 5.0D),
                new ConfigOption("items.spear.beam-range", "gui.option.spear-beam-range", "&3Spear Beam Range", Material.SPYGLASS, ValueType.DECIMAL, 24.0D, 1.0D, 100.0D, 1.0D, 5.0D),
                new ConfigOption("items.spear.beam-damage", "gui.option.spear-beam-damage", "&3Spear Beam Damage", Material.END_CRYSTAL, ValueType.DECIMAL, 9.0D, 0.0D, 100.0D, 1.0D, 5.0D),
                new ConfigOption("items.spear.beam-particle-count", "gui.option.spear-beam-particle-count", "&3Spear Beam Particles", Material.END_ROD, ValueType.INTEGER, 2.0D, 0.0D, 50.0D, 1.0D, 5.0D),
                new ConfigOption("items.armor.trim-material", "gui.option.armor-trim-material", "&dArmor Trim Material", Material.AMETHYST_SHARD, ValueType.CHOICE, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, DragonItems.supportedTrimMaterialNames()),
                new ConfigOption("items.armor.trim-pattern", "gui.option.armor-trim-pattern", "&dArmor Trim Pattern", Material.SMITHING_TABLE, ValueType.CHOICE, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, DragonItems.supportedTrimPatternNames()),
                new ConfigOption("items.chestplate.guardian-particle-count", "gui.option.guardian-particle-count", "&dGuardian Particles", Material.SHULKER_SHELL, ValueType.INTEGER, 12.0D, 0.0D, 100.0D, 1.0D, 5.0D),
                new ConfigOption("items.chestplate.guardian-aura-radius", "gui.option.guardian-aura-radius", "&dGuardian Aura Radius", Material.BEACON, ValueType.DECIMAL, 4.0D, 1.0D, 20.0D, 0.5D, 2.0D),
                new ConfigOption("features.prevent-dragon-ingot-vanilla-usage", "gui.option.prevent-dragon-ingot-vanilla-usage", "&5Protect Dragon Ingots", Material.NETHERITE_INGOT, ValueType.BOOLEAN, 1.0D, 0.0D, 1.0D, 1.0D, 1.0D),
                new ConfigOption("items.pickaxe.mega-radius-blocks", "gui.option.pickaxe-mega-radius", "&6Mega Pickaxe Radius", Material.NETHERITE_PICKAXE, ValueType.INTEGER, 12.0D, 1.0D, 64.0D, 1.0D, 4.0D)
        ));

        // The locale entry has no numeric fields in use; its default and cycle come from
        // defaultLocale and nextLocale.
        pages.put(ConfigPage.EFFECTS, List.of(
                new ConfigOption("locale", "gui.option.locale", "&eLanguage", Material.GLOBE_BANNER_PATTERN, ValueType.LOCALE, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D),
                new ConfigOption("performance.particles.enabled", "gui.option.particles-enabled", "&bParticles Enabled", Material.BLAZE_POWDER, ValueType.BOOLEAN, 1.0D, 0.0D, 1.0D, 1.0D, 1.0D),
                new ConfigOption("performance.particles.scale", "gui.option.particles-scale", "&bParticle Multiplier", Material.GLOWSTONE_DUST, ValueType.DECIMAL, 1.0D, 0.0D, 10.0D, 0.1D, 0.5D),
                new ConfigOption("performance.particles.max-count-per-spawn", "gui.option.particles-max-count", "&bMax Particles", Material.FIREWORK_STAR, ValueType.INTEGER, 120.0D, 0.0D, 2000.0D, 10.0D, 50.0D),
                new ConfigOption("lightning-storm.strikes-per-wave", "gui.option.lightning-strikes", "&eStorm Strikes", Material.LIGHTNING_ROD, ValueType.INTEGER, 89.0D, 1.0D, 300.0D, 5.0D, 20.0D),
                new ConfigOption("lightning-storm.radius", "gui.option.lightning-radius", "&eStorm Radius", Material.SPYGLASS, ValueType.DECIMAL, 100.0D, 10.0D, 250.0D, 5.0D, 10.0D),
                new ConfigOption("items.chestplate.guardian-duration-seconds", "gui.option.guardian-duration", "&dGuardian Duration", Material.CLOCK, ValueType.INTEGER, 12.0D, 1.0D, 120.0D, 1.0D, 5.0D)
        ));

        pages.put(ConfigPage.PHYSICS, List.of(
                new ConfigOption("items.dynamite.stage-1.blast-radius-blocks", "gui.option.dynamite1-radius", "&cTNT I Radius", Material.TNT, ValueType.DECIMAL, 10.0D, 1.0D, 80.0D, 1.0D, 5.0D),
                new ConfigOption("items.dynamite.stage-1.max-broken-blocks", "gui.option.dynamite1-max-broken-blocks", "&cTNT I Block Limit", Material.TNT, ValueType.INTEGER, 450.0D, 0.0D, 3000.0D, 50.0D, 250.0D),
                new ConfigOption("items.dynamite.stage-1.update-neighbor-physics", "gui.option.dynamite1-fluid-fix", "&cTNT I Fluid Updates", Material.WATER_BUCKET, ValueType.BOOLEAN, 1.0D, 0.0D, 1.0D, 1.0D, 1.0D),
                new ConfigOption("items.dynamite.stage-2.blast-radius-blocks", "gui.option.dynamite2-radius", "&4TNT II Radius", Material.TNT_MINECART, ValueType.DECIMAL, 16.0D, 1.0D, 120.0D, 1.0D, 5.0D),
                new ConfigOption("items.dynamite.stage-2.max-broken-blocks", "gui.option.dynamite2-max-broken-blocks", "&4TNT II Block Limit", Material.TNT_MINECART, ValueType.INTEGER, 1800.0D, 0.0D, 8000.0D, 100.0D, 500.0D),
                new ConfigOption("items.dynamite.stage-2.update-neighbor-physics", "gui.option.dynamite2-fluid-fix", "&4TNT II Fluid Updates", Material.LAVA_BUCKET, ValueType.BOOLEAN, 1.0D, 0.0D, 1.0D, 1.0D, 1.0D),
                new ConfigOption("items.dynamite.stage-1.block-pressure-scale", "gui.option.dynamite1-pressure", "&cTNT I Block Pressure", Material.ANVIL, ValueType.DECIMAL, 0.4D, 0.1D, 2.0D, 0.05D, 0.2D),
                new ConfigOption("items.dynamite.stage-2.block-pressure-scale", "gui.option.dynamite2-pressure", "&4TNT II Block Pressure", Material.CHIPPED_ANVIL, ValueType.DECIMAL, 0.4D, 0.1D, 2.0D, 0.05D, 0.2D),
                new ConfigOption("performance.item-lore-update-interval-ticks", "gui.option.item-lore-interval", "&eLore Update Interval", Material.PAPER, ValueType.INTEGER, 40.0D, 10.0D, 200.0D, 5.0D, 20.0D),
                new ConfigOption("performance.set-bonus-task-interval-ticks", "gui.option.set-bonus-interval", "&eSet Bonus Interval", Material.CLOCK, ValueType.INTEGER, 60.0D, 20.0D, 200.0D, 5.0D, 20.0D)
        ));

        pages.put(ConfigPage.GUI, List.of(
                new ConfigOption("gui.allow-admin-give-from-gui", "gui.option.allow-admin-give-from-gui", "&dAllow Give From GUI", Material.CHEST, ValueType.BOOLEAN, 1.0D, 0.0D, 1.0D, 1.0D, 1.0D),
                new ConfigOption("gui.allow-recipe-discovery", "gui.option.allow-recipe-discovery", "&aAllow Recipe Saving", Material.WRITABLE_BOOK, ValueType.BOOLEAN, 1.0D, 0.0D, 1.0D, 1.0D, 1.0D),
                new ConfigOption("gui.allow-recipe-editing", "gui.option.allow-recipe-editing", "&aAllow Recipe Editing", Material.CARTOGRAPHY_TABLE, ValueType.BOOLEAN, 1.0D, 0.0D, 1.0D, 1.0D, 1.0D),
                new ConfigOption("gui.save-delay-ticks", "gui.option.gui-save-delay", "&eGUI Save Delay", Material.HOPPER, ValueType.INTEGER, 20.0D, 1.0D, 100.0D, 1.0D, 5.0D),
                new ConfigOption("gui.runtime-apply-delay-ticks", "gui.option.gui-apply-delay", "&eGUI Apply Delay", Material.COMPARATOR, ValueType.INTEGER, 4.0D, 1.0D, 40.0D, 1.0D, 2.0D),
                new ConfigOption("gui.visuals.animations-enabled", "gui.option.gui-animations-enabled", "&dGUI Opening Effects", Material.ENDER_EYE, ValueType.BOOLEAN, 1.0D, 0.0D, 1.0D, 1.0D, 1.0D),
                new ConfigOption("gui.visuals.open-sound-enabled", "gui.option.gui-open-sound-enabled", "&dGUI Open Sound", Material.NOTE_BLOCK, ValueType.BOOLEAN, 1.0D, 0.0D, 1.0D, 1.0D, 1.0D),
                new ConfigOption("gui.visuals.open-sound-volume", "gui.option.gui-open-sound-volume", "&dGUI Sound Volume", Material.JUKEBOX, ValueType.DECIMAL, 0.65D, 0.0D, 2.0D, 0.05D, 0.2D),
                new ConfigOption("gui.visuals.open-sound-pitch", "gui.option.gui-open-sound-pitch", "&dGUI Sound Pitch", Material.AMETHYST_SHARD, ValueType.DECIMAL, 1.15D, 0.1D, 2.0D, 0.05D, 0.2D)
        ));
        return pages;
    }

    /**
     * Selects how handleConfigMenuClick, currentValue and defaultValue read, change and display an
     * option.
     */
    private enum ValueType {
        BOOLEAN,
        INTEGER,
        DECIMAL,
        LOCALE,
        CHOICE
    }

    /**
     * One config page each; the constant holds the message key and fallback for its menu title.
     */
    private enum ConfigPage {
        DRAGON("gui.menu.dragon-title", "&5Dragon Settings"),
        DRAGON_ATTACKS("gui.menu.dragon-attacks-title", "&6Dragon Attacks"),
        WITHER("gui.menu.wither-title", "&8Wither Settings"),
        WITHER_ATTACKS("gui.menu.wither-attacks-title", "&8Wither Attacks"),
        ITEMS("gui.menu.items-title", "&dItem Settings"),
        EFFECTS("gui.menu.effects-title", "&bEffect Settings"),
        PHYSICS("gui.menu.physics-title", "&cTNT and Physics"),
        GUI("gui.menu.gui-title", "&dGUI Settings");

        private final String messagePath;
        private final String fallback;

        ConfigPage(String messagePath, String fallback) {
            this.messagePath = messagePath;
            this.fallback = fallback;
        }

        private String title(DragonBuffGuiController controller) {
            return controller.text(messagePath, fallback);
        }

        /**
         * Both step with wrap-around over declaration order: DRAGON's previous is GUI, and GUI's
         * next is DRAGON.
         */
        private ConfigPage previous() {
            ConfigPage[] values = values();
            return values[(ordinal() + values.length - 1) % values.length];
        }

        private ConfigPage next() {
            ConfigPage[] values = values();
            return values[(ordinal() + 1) % values.length];
        }
    }

    /**
     * Immutable description of one config option; min, max and the steps apply only to INTEGER and
     * DECIMAL, and choices only to CHOICE.
     */
    private record ConfigOption(
            String path,
            String messagePath,
            String fallback,
            Material material,
            ValueType type,
            double defaultValue,
            double min,
            double max,
            double step,
            double shiftStep,
            List<String> choices
    ) {
        /**
         * The ten-argument form gives an empty choice list, for every type except CHOICE.
         */
        private ConfigOption(String path, String messagePath, String fallback, Material material, ValueType type, double defaultValue, double min, double max, double step, double shiftStep) {
            this(path, messagePath, fallback, material, type, defaultValue, min, max, step, shiftStep, List.of());
        }
    }

    /**
     * Marks an inventory as one of these menus. The listeners tell menus apart by subclass, and
     * inventory is null until createInventory sets it.
     */
    private abstract static class BaseHolder implements InventoryHolder {
        private Inventory inventory;

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * Main hub marker; it carries no state because every slot's meaning is fixed.
     */
    private static final class MainMenuHolder extends BaseHolder {
    }

    /**
     * Holds the item id, so clicks in the preview know which recipe to act on.
     */
    private static final class RecipeMenuHolder extends BaseHolder {
        private final String itemId;

        private RecipeMenuHolder(String itemId) {
            this.itemId = itemId;
        }
    }

    private static final class RecipeEditorHolder extends BaseHolder {
        private final String itemId;

        private RecipeEditorHolder(String itemId) {
            this.itemId = itemId;
        }
    }

    private static final class DropEditorHolder extends BaseHolder {
        private final BossType bossType;

        private DropEditorHolder(BossType bossType) {
            this.bossType = bossType;
        }
    }

    private static final class PhaseListHolder extends BaseHolder {
    }

    private static final class PhaseEditorHolder extends BaseHolder {
        private final String phaseId;

        private PhaseEditorHolder(String phaseId) {
            this.phaseId = phaseId;
        }
    }

    /**
     * Chooses which drop list the editor loads and saves.
     */
    private enum BossType {
        DRAGON,
        WITHER
    }

    /**
     * The key is the config segment under a phase's attacks section; name and material are only
     * used for the icon.
     */
    private record PhaseAttackOption(String key, String name, Material material) {
    }

    /**
     * Holds the page, so clicks resolve against that page's option list and the same-page check
     * can patch one slot.
     */
    private static final class ConfigMenuHolder extends BaseHolder {
        private final ConfigPage page;

        private ConfigMenuHolder(ConfigPage page) {
            this.page = page;
        }
    }

    /**
     * Returns "ru" whatever the option.
     */
    private String defaultLocale(ConfigOption option) {
        return "ru";
    }

    /**
     * Cycles between "ru" and "en"; any other stored value counts as index 0, so with two entries
     * either direction from it gives "en".
     */
    private String nextLocale(String current, boolean right) {
        String normalized = current == null ? "ru" : current.trim().toLowerCase(Locale.ROOT);
        List<String> locales = List.of("ru", "en");
        int currentIndex = locales.indexOf(normalized);
        if (currentIndex < 0) {
            currentIndex = 0;
        }
        int nextIndex = right
                ? (currentIndex + locales.size() - 1) % locales.size()
                : (currentIndex + 1) % locales.size();
        return locales.get(nextIndex);
    }

    /**
     * "en", "en_us" and "en_gb" show the English label; any other value, null included, shows the
     * gui.common.locale-ru label.
     */
    private String localeLabel(String locale) {
        String normalized = locale == null ? "ru" : locale.trim().toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "en", "en_us", "en_gb" -> text("gui.common.locale-en", "&bEnglish");
            default -> text("gui.common.locale-ru", "&d\u0420\u0443\u0441\u0441\u043a\u0438\u0439");
        };
    }
}
