/* Stand-in of the Spigot 1.21.1 server (the host), written for DragonBuff from its calls; not CraftBukkit's code. */
package host;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.view.AnvilView;

/**
 * What a player has open: a top inventory over the player's own. Raw slots count the top first, then the
 * player's storage (9-35) and hotbar (0-8). Anvil views also carry a repair cost.
 */
public class HostView implements AnvilView {
    private final Inventory top;
    private final HostPlayer player;
    private final String title;
    private int repairCost;

    public HostView(Inventory top, HostPlayer player, String title) {
        this.top = top;
        this.player = player;
        this.title = title;
    }

    @Override public Inventory getTopInventory() { return top; }
    @Override public HostPlayerInventory getBottomInventory() { return player.getInventory(); }
    @Override public HostPlayer getPlayer() { return player; }
    @Override public String getTitle() { return title; }
    @Override public ItemStack getCursor() { return player.getItemOnCursor(); }
    @Override public void setCursor(ItemStack item) { player.setItemOnCursor(item); }
    @Override public int getRepairCost() { return repairCost; }
    @Override public void setRepairCost(int cost) { repairCost = cost; }

    @Override
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) {
            return rawSlot;
        }
        int slot = rawSlot - top.getSize();
        return slot < 27 ? slot + 9 : slot - 27;
    }

    private Inventory inventoryOf(int rawSlot) {
        return rawSlot < top.getSize() ? top : getBottomInventory();
    }

    @Override
    public ItemStack getItem(int rawSlot) {
        return rawSlot < 0 ? null : inventoryOf(rawSlot).getItem(convertSlot(rawSlot));
    }

    @Override
    public void setItem(int rawSlot, ItemStack item) {
        if (rawSlot >= 0) {
            inventoryOf(rawSlot).setItem(convertSlot(rawSlot), item);
        }
    }
}
