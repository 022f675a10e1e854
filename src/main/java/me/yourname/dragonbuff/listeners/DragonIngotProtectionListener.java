/*
 * Stops items that DragonItems.isDragonIngot recognises from being used in crafting and smithing
 * recipes that do not belong to this plugin. Each handler runs at HIGHEST priority and skips
 * events that are already cancelled. Each handler then asks one of two shared checks. The prepare
 * handlers clear the result that is shown, and the click handlers cancel the event and clear the
 * item. Each check reads the config flag again on every call.
 */
package me.yourname.dragonbuff.listeners;

import java.util.Locale;

import me.yourname.dragonbuff.DragonBuffPlugin;
import me.yourname.dragonbuff.items.DragonItems;

import org.bukkit.Keyed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.inventory.PrepareSmithingEvent;
import org.bukkit.event.inventory.SmithItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.SmithingInventory;

public class DragonIngotProtectionListener implements Listener {
    private final DragonBuffPlugin plugin;
    /**
     * Recipe key namespaces are compared against this value. For example, a plugin named
     * "DragonBuff" gives "dragonbuff".
     */
    private final String pluginNamespace;

    public DragonIngotProtectionListener(DragonBuffPlugin plugin) {
        this.plugin = plugin;
        this.pluginNamespace = plugin.getName().toLowerCase(Locale.ROOT);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPrepareCraft(PrepareItemCraftEvent event) {
        if (!shouldBlockRecipe(event.getInventory().getMatrix(), event.getRecipe())) {
            return;
        }
        // A null result leaves nothing in the output slot for the player to take.
        event.getInventory().setResult(null);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCraft(CraftItemEvent event) {
        if (!shouldBlockRecipe(event.getInventory().getMatrix(), event.getRecipe())) {
            return;
        }
        // Cancelling stops the click from taking an item, even if a result reached the slot after
        // the prepare event. Clearing the current item also empties the slot.
        event.setCancelled(true);
        event.setCurrentItem(null);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPrepareSmithing(PrepareSmithingEvent event) {
        if (!shouldBlockSmithing(event.getInventory())) {
            return;
        }
        event.getInventory().setResult(null);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSmith(SmithItemEvent event) {
        if (!shouldBlockSmithing(event.getInventory())) {
            return;
        }
        event.setCancelled(true);
        event.setCurrentItem(null);
    }

    private boolean shouldBlockRecipe(ItemStack[] matrix, Recipe recipe) {
        return preventVanillaUse() && containsDragonIngot(matrix) && !isDragonBuffRecipe(recipe);
    }

    private boolean shouldBlockSmithing(SmithingInventory inventory) {
        if (!preventVanillaUse()) {
            return false;
        }
        // Slots 0 to 2 are the smithing inputs, so an ingot in any one of them counts.
        return containsDragonIngot(inventory.getItem(0), inventory.getItem(1), inventory.getItem(2))
                && !isDragonBuffRecipe(inventory.getRecipe());
    }

    private boolean preventVanillaUse() {
        return plugin.getConfig().getBoolean("features.prevent-dragon-ingot-vanilla-usage", true);
    }

    private boolean isDragonBuffRecipe(Recipe recipe) {
        // A null recipe, or one without a key, is never counted as this plugin's own. An ingot in
        // such a recipe is therefore blocked.
        return recipe instanceof Keyed keyed && keyed.getKey().getNamespace().equalsIgnoreCase(pluginNamespace);
    }

    private boolean containsDragonIngot(ItemStack... stacks) {
        if (stacks == null) return false;
        for (ItemStack stack : stacks) {
            if (DragonItems.isDragonIngot(stack)) {
                return true;
            }
        }
        return false;
    }
}
