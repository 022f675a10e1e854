/* Stand-in of the Spigot 1.21.1 API (org.bukkit), written for DragonBuff from its calls; not Spigot's code. */
package org.bukkit.event.inventory;

import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.SmithingInventory;

public class SmithItemEvent extends InventoryClickEvent {
    /**
     * Raw slot is fixed at 3; Spigot's constructor takes slot type and slot.
     */
    public SmithItemEvent(InventoryView view, ClickType click, InventoryAction action) { super(view, 3, click, action); }

    @Override
    public SmithingInventory getInventory() { return (SmithingInventory) super.getInventory(); }
}
