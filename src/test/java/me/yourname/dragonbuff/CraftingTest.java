/*
 * Tests the dragon recipes and their override file, the crafting advancements, the refusal of
 * dragon ingots in vanilla crafting and smithing, and the anvil lock on the dragon sword. Items
 * are crafted through player.craft, whose nine arguments fill the 3×3 grid row by row, so the
 * fifth is the centre.
 */
package me.yourname.dragonbuff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.inventory.PrepareSmithingEvent;
import org.bukkit.event.inventory.SmithItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.junit.jupiter.api.Test;

import host.HostInventory;
import host.HostView;
import host.HostWorkbench;
import me.yourname.dragonbuff.items.DragonItems;

/** Issue 9: the recipes (J51), ingot protection (J53), the anvil lock (J54) and the crafting advancements (J55). */
class CraftingTest extends GearTest {

    /**
     * The inventory is cleared first so that the given stack is the one in slot 0.
     */
    ItemStack given(String itemId, int amount) {
        player.getInventory().clear();
        player.performCommand("dragonbuff give Steve " + itemId + " " + amount);
        return player.getInventory().getItem(0);
    }

    /**
     * Looks up the player's progress on the plugin's advancement with this key.
     */
    AdvancementProgress progress(String key) {
        return player.getAdvancementProgress(server.getAdvancement(new NamespacedKey(plugin, key)));
    }

    /**
     * Every recipe key carries the "dragon_" prefix. After a reload, data/recipes.yml replaces the
     * sword recipe with a lone diamond in slot 4, the centre, and that diamond alone then crafts
     * the dragon sword.
     */
    @Test
    void theTwelveRecipesAreRegisteredAndRecipesYmlReplacesOneAtReload() throws Exception {
        for (String key : new String[] {"sword", "totem", "helmet", "chestplate", "leggings", "boots", "pickaxe", "mace",
                "spear", "trident", "dynamite_stage_one", "dynamite_stage_two"}) {
            assertNotNull(server.getRecipe(new NamespacedKey(plugin, "dragon_" + key)), key);
        }
        Files.writeString(new File(plugin.getDataFolder(), "data/recipes.yml").toPath(), """
                recipes:
                  sword:
                    slots:
                      '4':
                        ==: org.bukkit.inventory.ItemStack
                        type: DIAMOND
                """);
        server.dispatchCommand(server.getConsoleSender(), "dragonbuff reload");
        assertTrue(DragonItems.isDragonSword(player.craft(null, null, null, null, item(Material.DIAMOND), null, null, null, null)));
    }

    @Test
    void craftingTheSwordOrTheTotemAwardsItsAdvancement() {
        ItemStack ingots = given("ingot", 4);
        // Ingots above and below a netherite sword in the centre make the dragon sword; the totem
        // adds a third ingot to the left of a totem of undying.
        ItemStack sword = player.craft(null, ingots, null, null, item(Material.NETHERITE_SWORD), null, null, ingots, null);
        assertTrue(DragonItems.isDragonSword(sword));
        assertTrue(progress("dragon_sword_crafted").isDone());
        // Only the advancement for the crafted item is granted.
        assertFalse(progress("dragon_totem_crafted").isDone());

        ItemStack totem = player.craft(null, ingots, null, ingots, item(Material.TOTEM_OF_UNDYING), null, null, ingots, null);
        assertTrue(DragonItems.isDragonTotem(totem));
        assertTrue(progress("dragon_totem_crafted").isDone());
    }

    @Test
    void dragonIngotsAreRefusedInVanillaCraftingAndSmithing() {
        // A nine-ingot netherite block recipe is added so the vanilla case has something to craft.
        server.addRecipe(new ShapedRecipe(NamespacedKey.minecraft("netherite_block"), item(Material.NETHERITE_BLOCK))
                .shape("III", "III", "III").setIngredient('I', new RecipeChoice.MaterialChoice(Material.NETHERITE_INGOT)));
        ItemStack plain = new ItemStack(Material.NETHERITE_INGOT, 9);
        assertEquals(Material.NETHERITE_BLOCK, player.craft(plain, plain, plain, plain, plain, plain, plain, plain, plain).getType());
        ItemStack ingots = given("ingot", 9);
        // The same grid filled with dragon ingots crafts nothing, and none of the ingots are used.
        assertNull(player.craft(ingots, ingots, ingots, ingots, ingots, ingots, ingots, ingots, ingots));
        assertEquals(9, ingots.getAmount());

        // In the smithing table the dragon ingot sits in slot 2. The prepared result is cleared,
        // and taking the result is cancelled.
        HostWorkbench table = HostWorkbench.smithing();
        table.setItem(1, item(Material.DIAMOND_SWORD));
        table.setItem(2, ingots);
        table.setResult(item(Material.NETHERITE_SWORD));
        HostView view = new HostView(table, player, table.getTitle());
        server.getPluginManager().callEvent(new PrepareSmithingEvent(view, table.getResult()));
        assertNull(table.getResult());
        SmithItemEvent smith = new SmithItemEvent(view, ClickType.LEFT, InventoryAction.PICKUP_ALL);
        server.getPluginManager().callEvent(smith);
        assertTrue(smith.isCancelled());
    }

    /**
     * The dragon sword gets no result and a repair cost of 999. The cost is set back to 1 before
     * the pickaxe is tried, so its unchanged 1 shows the pickaxe was not locked.
     */
    @Test
    void theAnvilRefusesTheDragonSwordButNotOtherDragonGear() {
        HostInventory anvil = new HostInventory(null, 3, "Repair & Name");
        HostView view = new HostView(anvil, player, anvil.getTitle());
        anvil.setItem(0, hold(player, "sword"));
        PrepareAnvilEvent sword = new PrepareAnvilEvent(view, anvil.getItem(0).clone());
        server.getPluginManager().callEvent(sword);
        assertNull(sword.getResult());
        assertEquals(999, view.getRepairCost());

        view.setRepairCost(1);
        anvil.setItem(0, hold(player, "pickaxe"));
        PrepareAnvilEvent pickaxe = new PrepareAnvilEvent(view, anvil.getItem(0).clone());
        server.getPluginManager().callEvent(pickaxe);
        assertNotNull(pickaxe.getResult());
        assertEquals(1, view.getRepairCost());
    }
}
