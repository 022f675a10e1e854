/*
 * Drives the admin GUI the way a player would, by left, right, middle, shift and number-key
 * clicks, drags and commands. It then checks screen titles, chat replies, values in the live
 * config and the saved config.yml, stored recipes and a spawned dragon. Each test joins a player
 * named Admin and opens the menu with the dragonbuff gui command. config() adds one custom phase,
 * storm, so the phase screens have an entry to edit. click() left-clicks several top-inventory
 * slots in order, and pick() puts an item on the cursor through the hotbar, which the recipe and
 * drop editors then copy into their slots.
 */
package me.yourname.dragonbuff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EnderDragon;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import me.yourname.dragonbuff.items.DragonItems;

import host.HostPlayer;

/** The admin GUI driven by clicks and drags (J5-J11, J49, J52). */
class GuiTest extends PluginTest {
    /**
     * Raw slot of hotbar slot 0 in the open view: 54 top slots plus 27 main-inventory slots gives
     * 81.
     */
    static final int HOTBAR_0 = 81;
    HostPlayer admin;

    @Override
    String config() {
        return super.config() + "dragon:\n  custom-phases:\n    order: [storm]\n    phases:\n      storm:\n        health: 11950\n";
    }

    @BeforeEach
    void openGui() {
        admin = join("Admin");
        admin.performCommand("dragonbuff gui");
    }

    void click(int... slots) {
        for (int slot : slots) {
            admin.click(slot, ClickType.LEFT);
        }
    }

    String title() {
        return ChatColor.stripColor(admin.getOpenInventory().getTitle());
    }

    ItemStack top(int slot) {
        return admin.getOpenInventory().getTopInventory().getItem(slot);
    }

    String said() {
        return ChatColor.stripColor(lastMessage(admin));
    }

    /** Takes an item from the hotbar onto the cursor, as a player does in an open menu. */
    void pick(ItemStack item) {
        admin.getInventory().setItem(0, item);
        admin.click(HOTBAR_0, ClickType.LEFT);
    }

    YamlConfiguration savedConfig() {
        // Reads config.yml from disk rather than the in-memory config, to see what has actually
        // been saved.
        return YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "config.yml"));
    }

    @Test
    void mainMenuOpensEveryScreen() {
        Map<Integer, String> screens = Map.ofEntries(Map.entry(12, "Recipe: Драконий меч"), Map.entry(36, "Dragon Settings"),
                Map.entry(37, "Dragon Attacks"), Map.entry(38, "Custom Phases"), Map.entry(39, "Dragon Drops"),
                Map.entry(40, "Wither Settings"), Map.entry(41, "Wither Attacks"), Map.entry(42, "Wither Drops"),
                Map.entry(43, "Item Settings"), Map.entry(44, "Effect Settings"), Map.entry(46, "TNT and Physics"),
                Map.entry(47, "GUI Settings"), Map.entry(53, "DragonBuff GUI"));
        screens.forEach((slot, screen) -> {
            // The menu is reopened for each entry because each button leaves it on another screen.
            admin.performCommand("dragonbuff gui");
            click(slot);
            assertEquals(screen, title(), "slot " + slot);
        });
        admin.performCommand("dragonbuff gui");
        click(43, 51);
        assertEquals("Effect Settings", title());
        // Two back clicks from Effect Settings leave the menu entirely and return to the player's
        // own Crafting view.
        click(45, 45);
        assertEquals("Crafting", title());
    }

    @Test
    void recipeViewerShowsSavesAndGivesTheItemAndCyclesTrimAndSpear() {
        click(12);
        assertTrue(DragonItems.isDragonIngot(top(11)));
        assertEquals(Material.NETHERITE_SWORD, top(20).getType());
        NamespacedKey key = new NamespacedKey(plugin, "dragon_sword");
        // Forgetting the recipe first makes the discovery button's effect observable.
        admin.undiscoverRecipe(key);
        click(51);
        assertTrue(admin.hasDiscoveredRecipe(key));
        assertEquals("Рецепт Драконий меч добавлен в вашу книгу рецептов.", said());
        click(53);
        assertTrue(DragonItems.isDragonSword(admin.getInventory().getItem(0)));
        assertEquals("Вы получили Драконий меч.", said());

        click(45, 15, 14);
        assertEquals("TRIDENT", plugin.getConfig().getString("items.spear.base-material"));
        assertEquals(Material.TRIDENT, top(14).getType());
        click(47);
        admin.click(14, ClickType.RIGHT);
        assertEquals("NETHERITE_HOE", plugin.getConfig().getString("items.spear.base-material"));
        assertEquals(Material.NETHERITE_HOE, top(14).getType());
        click(45, 45, 22, 14);
        assertEquals("Armor Trim Material: Quartz", said());
        admin.click(15, ClickType.RIGHT);
        assertEquals("BOLT", plugin.getConfig().getString("items.armor.trim-pattern"));
        // Middle clicks give AMETHYST and SILENCE, but the file holds them only after the save
        // delay, hence the 20 ticks.
        admin.click(14, ClickType.MIDDLE);
        admin.click(15, ClickType.MIDDLE);
        server.tick(20);
        assertEquals(List.of("AMETHYST", "SILENCE"), List.of(savedConfig().getString("items.armor.trim-material"),
                savedConfig().getString("items.armor.trim-pattern")));
    }

    @Test
    void recipeViewerRefusals() {
        click(47);
        admin.click(11, ClickType.RIGHT);
        admin.click(12, ClickType.RIGHT);
        // The refusal messages below show that these right clicks turned off recipe editing and
        // discovery.
        click(47, 12, 47);
        assertEquals("Recipe editing is disabled.", said());
        click(51);
        assertEquals("Recipe discovery is disabled.", said());
        // An item without a craft recipe is refused, and the viewer stays on that item's screen.
        click(45, 10, 47);
        assertEquals("У этого предмета нет рецепта крафта.", said());
        assertEquals("Recipe: Драконий слиток", title());

        // A second player who is not an operator but holds dragonbuff.gui can open the viewer yet
        // is refused the give button, so hotbar slot 0 stays empty.
        HostPlayer helper = server.join("Helper", false);
        helper.addPermission("dragonbuff.gui");
        helper.performCommand("dragonbuff gui");
        helper.click(12, ClickType.LEFT);
        helper.click(53, ClickType.LEFT);
        assertEquals("This action is disabled.", ChatColor.stripColor(lastMessage(helper)));
        assertNull(helper.getInventory().getItem(0));
    }

    @Test
    void recipeEditorSavesACustomCraftAndResetsIt() {
        File recipes = new File(plugin.getDataFolder(), "data/recipes.yml");
        click(12, 47);
        assertEquals("Edit Recipe: Драконий меч", title());
        // Saving an empty grid is refused, and nothing is written to recipes.yml.
        click(47, 51);
        assertEquals("The recipe grid is empty.", said());
        assertFalse(YamlConfiguration.loadConfiguration(recipes).contains("recipes.sword"));

        pick(new ItemStack(Material.DIAMOND, 5));
        click(10);
        admin.drag(Map.of(19, admin.getItemOnCursor()), admin.getItemOnCursor());
        admin.getInventory().setItem(1, new ItemStack(Material.EMERALD, 3));
        admin.click(HOTBAR_0 + 1, ClickType.SHIFT_LEFT);
        admin.click(28, ClickType.NUMBER_KEY, 1);
        // The grid takes single copies: after placing by click, drag, shift-click and number key,
        // each grid slot holds one item, while the cursor keeps 5 diamonds and hotbar slot 1 keeps
        // 3 emeralds.
        assertEquals(new ItemStack(Material.EMERALD), top(28));
        assertEquals(new ItemStack(Material.DIAMOND), top(10));
        assertEquals(new ItemStack(Material.DIAMOND), top(19));
        assertEquals(new ItemStack(Material.EMERALD), top(11));
        assertEquals(5, admin.getItemOnCursor().getAmount());
        assertEquals(3, admin.getInventory().getItem(1).getAmount());

        click(51);
        assertEquals("Custom recipe saved and applied.", said());
        assertEquals("Recipe: Драконий меч", title());
        // Slots 10-12, 19-21 and 28-30 form the 3×3 grid, so the emerald at 11 is grid index 1 and
        // the whole grid reads diamond, emerald, empty, diamond, empty, empty, emerald, empty,
        // empty.
        assertEquals(Material.EMERALD, YamlConfiguration.loadConfiguration(recipes).getItemStack("recipes.sword.slots.1").getType());
        ItemStack diamond = new ItemStack(Material.DIAMOND);
        ItemStack emerald = new ItemStack(Material.EMERALD);
        ItemStack[] grid = {diamond, emerald, null, diamond, null, null, emerald, null, null};
        assertTrue(DragonItems.isDragonSword(server.findRecipe(grid).getResult()));

        click(47, 53);
        assertEquals("Recipe reset to default.", said());
        assertFalse(YamlConfiguration.loadConfiguration(recipes).contains("recipes.sword"));
        // After the reset, the custom grid no longer matches any recipe.
        assertNull(server.findRecipe(grid));
    }

    @Test
    void configPagesSetNumbersBooleansChoicesAndLocale() {
        click(36, 10);
        // A left click raises the health from 800 to 825; the middle click below restores 800.
        assertEquals("Dragon Health: 825.00", said());
        admin.click(10, ClickType.SHIFT_LEFT);
        admin.click(10, ClickType.RIGHT);
        assertEquals(900.0, plugin.getConfig().getDouble("dragon.health", 0));
        admin.click(10, ClickType.MIDDLE);
        assertEquals(800.0, plugin.getConfig().getDouble("dragon.health", 0));
        click(13);
        assertEquals("Knockback Resistance: 1.00", said());
        admin.click(20, ClickType.RIGHT);
        // A right click turns the storm off, and a middle click sets it back to true.
        assertEquals("Storm Enabled: OFF", said());
        admin.click(20, ClickType.MIDDLE);
        assertTrue(plugin.getConfig().getBoolean("lightning-storm.enabled", false));

        click(47, 43, 10);
        assertEquals("TRIDENT", plugin.getConfig().getString("items.spear.base-material"));
        // Switching the language to English leaves the player on Effect Settings and makes the
        // next command reply in English.
        click(51, 10);
        assertEquals("Language: English", said());
        assertEquals("Effect Settings", title());
        admin.performCommand("dragonbuff gui");
        assertEquals("DragonBuff GUI opened.", said());
    }

    @Test
    void changesAreSavedAfterTheDelayAndAppliedLive() {
        admin.performCommand("dragonbuff spawnphase phase1");
        // Six ticks let the spawned dragon appear in the world.
        server.tick(6);
        EnderDragon dragon = admin.getWorld().getEntitiesByClass(EnderDragon.class).iterator().next();
        admin.performCommand("dragonbuff gui");
        click(36, 10);
        server.tick(3);
        assertEquals(800.0, dragon.getAttribute(Attribute.GENERIC_MAX_HEALTH).getBaseValue());
        click(10);
        server.tick(1);
        // The live dragon follows the config: 800 + 25 + 25 = 850 after the second click.
        assertEquals(850.0, dragon.getAttribute(Attribute.GENERIC_MAX_HEALTH).getBaseValue());
        server.tick(18);
        // The file is written 20 ticks after the last change: 1 + 18 ticks after the second click
        // it still holds 800, and the next tick writes 850.
        assertEquals(800.0, savedConfig().getDouble("dragon.health", 0));
        server.tick(1);
        assertEquals(850.0, savedConfig().getDouble("dragon.health", 0));
        click(10);
        server.disablePlugin(plugin);
        // Disabling the plugin writes the pending 875 at once instead of after the delay.
        assertEquals(875.0, savedConfig().getDouble("dragon.health", 0));
    }

    @Test
    void dropEditorsSaveExactItems() {
        click(39);
        assertTrue(DragonItems.isDragonIngot(top(10)));
        click(47);
        pick(new ItemStack(Material.DIAMOND, 5));
        click(10);
        admin.getInventory().setItem(1, new ItemStack(Material.EMERALD, 2));
        admin.click(HOTBAR_0 + 1, ClickType.SHIFT_LEFT);
        // Unlike the recipe grid, the drop editors keep whole stacks: 5 diamonds and 2 emeralds
        // are saved with their amounts.
        click(49);
        assertEquals("Dragon Drops: Saved", said());
        assertEquals("DragonBuff GUI", title());

        click(42);
        assertTrue(DragonItems.isVoidIngot(top(10)));
        // The cursor still holds the 5 diamonds, which are dragged into slot 11 as the second
        // wither drop after the void ingot.
        admin.drag(Map.of(11, admin.getItemOnCursor()), admin.getItemOnCursor());
        click(49);
        server.tick(20);
        YamlConfiguration saved = savedConfig();
        assertEquals(List.of(new ItemStack(Material.DIAMOND, 5), new ItemStack(Material.EMERALD, 2)), saved.getList("dragon.death.gui-drops", null));
        assertEquals(new ItemStack(Material.DIAMOND, 5), saved.getList("wither.loot.gui-drops", null).get(1));
        click(39);
        // Reopening the dragon drops shows the saved stack in place of the default ingot.
        assertEquals(new ItemStack(Material.DIAMOND, 5), top(10));
    }

    @Test
    void customPhasesAreCreatedEditedSpawnedAndDeleted() {
        // Adding a phase names it custom-2, appends it after storm in the order and opens its
        // editor.
        click(38, 47);
        assertEquals("Edit Phase: Custom Phase 2", title());
        String base = "dragon.custom-phases.phases.custom-2.";
        assertEquals(List.of("storm", "custom-2"), plugin.getConfig().getStringList("dragon.custom-phases.order"));
        click(19);
        admin.click(19, ClickType.SHIFT_RIGHT);
        assertEquals(1125.0, plugin.getConfig().getDouble(base + "health", 0));
        click(20, 28);
        // Together, the clicks on 20 and 28 add this phase to the crystal respawn phases and
        // enable its phase2 lightning attack.
        assertTrue(plugin.getConfig().getStringList("dragon.crystals.respawn-phases").contains("custom-2"));
        assertTrue(plugin.getConfig().getBoolean(base + "attacks.phase2-lightning", false));
        click(21);
        // Spawning from the editor closes the menu and puts one dragon in the world.
        assertEquals("Crafting", title());
        assertEquals("Дракон призван: Custom Phase 2", said());
        assertEquals(1, admin.getWorld().getEntitiesByClass(EnderDragon.class).size());

        admin.performCommand("dragonbuff gui");
        click(38, 10);
        assertEquals("Edit Phase: Storm", title());
        admin.click(19, ClickType.SHIFT_LEFT);
        // Worked number: the seeded storm health of 11950 plus 50 from a shift-left click gives
        // 12000.
        assertEquals(12000.0, plugin.getConfig().getDouble("dragon.custom-phases.phases.storm.health", 0));
        click(47);
        assertEquals("Custom Phases", title());
        // Slot 47 in an existing phase's editor deletes that phase from both the order and the
        // phase map.
        assertEquals(List.of("custom-2"), plugin.getConfig().getStringList("dragon.custom-phases.order"));
        assertFalse(plugin.getConfig().contains("dragon.custom-phases.phases.storm"));
    }

    @Test
    void recipeBooksSyncOnJoinAndFromTheSyncButton() {
        NamespacedKey key = new NamespacedKey(plugin, "dragon_totem");
        HostPlayer steve = join("Steve");
        // Joining already syncs the recipe book.
        assertTrue(steve.hasDiscoveredRecipe(key));
        steve.undiscoverRecipe(key);
        click(49);
        // Slot 49 on the main menu resyncs Steve's book.
        assertTrue(steve.hasDiscoveredRecipe(key));
        assertEquals("Книга рецептов обновлена.", said());
        click(47);
        admin.click(11, ClickType.RIGHT);
        click(47, 49);
        // With discovery turned off by the same right click as in recipeViewerRefusals, a sync
        // removes the recipe.
        assertFalse(steve.hasDiscoveredRecipe(key));
    }
}
