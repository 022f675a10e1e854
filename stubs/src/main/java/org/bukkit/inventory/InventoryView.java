/* Stand-in of the Spigot 1.21.1 API (org.bukkit), written for DragonBuff from its calls; not Spigot's code. */
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();
    Inventory getBottomInventory();
    HumanEntity getPlayer();
    String getTitle();
    ItemStack getCursor();
    void setCursor(ItemStack item);
    ItemStack getItem(int rawSlot);
    void setItem(int rawSlot, ItemStack item);
    int convertSlot(int rawSlot);
}
