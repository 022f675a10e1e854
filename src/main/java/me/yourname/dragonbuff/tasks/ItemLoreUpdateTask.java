/*
 * A repeating task that keeps the lore of dragon items in online players' inventories current.
 * Each run checks the hotbar, armor and off-hand; the 27 main storage slots are checked only when
 * enabled in config, and then only on every Nth run. refreshItem snapshots an item's meta, applies
 * the first matching DragonItems lore refresh, and reports whether the meta changed, so only
 * changed stacks are written back.
 */
package me.yourname.dragonbuff.tasks;

import java.util.Objects;

import me.yourname.dragonbuff.DragonBuffPlugin;
import me.yourname.dragonbuff.items.DragonItems;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitRunnable;

public class ItemLoreUpdateTask extends BukkitRunnable {

    private final DragonBuffPlugin plugin;
    /**
     * Counts the runs of this instance and drives the storage-scan spacing.
     */
    private int runCounter;

    public ItemLoreUpdateTask(DragonBuffPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        runCounter++;

        for (Player player : plugin.getServer().getOnlinePlayers()) {
            PlayerInventory inventory = player.getInventory();

            refreshHotbar(inventory);

            // Config is read again for each player on each run. With interval 4 storage is scanned
            // on runs 4, 8, 12 and so on; an interval of 0 or below becomes 1, so storage is
            // scanned on every run.
            if (plugin.getConfig().getBoolean("performance.item-lore-update-storage-enabled", false)
                    && runCounter % Math.max(1, plugin.getConfig().getInt("performance.item-lore-storage-scan-interval-runs", 4)) == 0) {
                refreshStorage(inventory);
            }

            refreshArmor(inventory);
            refreshOffHand(inventory);
        }
    }

    private void refreshHotbar(PlayerInventory inventory) {
        int hotbarSize = 9;
        for (int slot = 0; slot < hotbarSize; slot++) {
            ItemStack item = inventory.getItem(slot);
            if (refreshItem(item)) {
                // Writes the changed stack back into its slot, and only when its meta actually
                // changed.
                inventory.setItem(slot, item);
            }
        }
    }

    private void refreshStorage(PlayerInventory inventory) {
        // Slots 9 to 35 are the main inventory rows above the hotbar.
        for (int slot = 9; slot < 36; slot++) {
            ItemStack item = inventory.getItem(slot);
            if (refreshItem(item)) {
                inventory.setItem(slot, item);
            }
        }
    }

    private void refreshArmor(PlayerInventory inventory) {
        ItemStack helmet = inventory.getHelmet();
        if (refreshItem(helmet)) {
            inventory.setHelmet(helmet);
        }

        ItemStack chestplate = inventory.getChestplate();
        if (refreshItem(chestplate)) {
            inventory.setChestplate(chestplate);
        }

        ItemStack leggings = inventory.getLeggings();
        if (refreshItem(leggings)) {
            inventory.setLeggings(leggings);
        }

        ItemStack boots = inventory.getBoots();
        if (refreshItem(boots)) {
            inventory.setBoots(boots);
        }
    }

    private void refreshOffHand(PlayerInventory inventory) {
        ItemStack offHand = inventory.getItemInOffHand();
        if (refreshItem(offHand)) {
            inventory.setItemInOffHand(offHand);
        }
    }

    private boolean refreshItem(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return false;
        }

        // The clone is taken before any refresh changes the item, so metaChanged compares against
        // the old state; an item without meta gives null.
        ItemMeta before = item.hasItemMeta() ? item.getItemMeta().clone() : null;

        // The checks run in order and the first match returns at once, so an item matching several
        // checks gets only the first refresh.
        if (DragonItems.isDragonSword(item)) {
            DragonItems.refreshSwordLore(item);
            return metaChanged(before, item);
        }
        if (DragonItems.isDragonPickaxe(item)) {
            DragonItems.refreshPickaxeLore(item);
            return metaChanged(before, item);
        }
        if (DragonItems.isDragonMace(item)) {
            DragonItems.refreshMaceLore(item);
            return metaChanged(before, item);
        }
        if (DragonItems.isDragonSpear(item)) {
            DragonItems.refreshSpearLore(item);
            return metaChanged(before, item);
        }
        if (DragonItems.isDragonTrident(item)) {
            DragonItems.refreshTridentLore(item);
            return metaChanged(before, item);
        }
        if (DragonItems.isDragonHelmet(item)) {
            DragonItems.refreshHelmetLore(item);
            return metaChanged(before, item);
        }
        // The chestplate needs both the netherite material and the general armor check, unlike the
        // other pieces, which use one check each.
        if (item.getType() == Material.NETHERITE_CHESTPLATE && DragonItems.isDragonArmor(item)) {
            DragonItems.refreshChestplateLore(item);
            return metaChanged(before, item);
        }
        if (DragonItems.isDragonLeggings(item)) {
            DragonItems.refreshLeggingsLore(item);
            return metaChanged(before, item);
        }
        if (DragonItems.isDragonBoots(item)) {
            DragonItems.refreshBootsLore(item);
            return metaChanged(before, item);
        }

        // Air, null and non-dragon items are never changed and never written back.
        return false;
    }

    private boolean metaChanged(ItemMeta before, ItemStack after) {
        ItemMeta afterMeta = after.hasItemMeta() ? after.getItemMeta() : null;
        // Objects.equals treats two null metas as unchanged and a single null as changed.
        return !Objects.equals(before, afterMeta);
    }
}
