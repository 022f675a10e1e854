/* Stand-in of the Spigot 1.21.1 server (the host), written for DragonBuff from its calls; not CraftBukkit's code. */
package host;

import org.bukkit.Material;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Slots 0-8 hotbar, 9-35 storage, 36-39 boots, leggings, chestplate, helmet, 40 off hand. */
public class HostPlayerInventory extends HostInventory implements PlayerInventory, EntityEquipment {
    private final HostPlayer player;
    private int heldItemSlot;

    HostPlayerInventory(HostPlayer player) {
        super(player, 41, "Inventory");
        this.player = player;
    }

    @Override int storageSlots() { return 36; }
    @Override public HostPlayer getHolder() { return player; }
    @Override public int getHeldItemSlot() { return heldItemSlot; }
    /**
     * Any int is stored here without a check; Spigot throws IllegalArgumentException for a held
     * slot outside 0 to 8.
     */
    @Override public void setHeldItemSlot(int slot) { heldItemSlot = slot; }
    @Override public ItemStack getItemInMainHand() { return orAir(getItem(heldItemSlot)); }
    @Override public void setItemInMainHand(ItemStack item) { setItem(heldItemSlot, item); }
    @Override public ItemStack getItemInOffHand() { return orAir(getItem(40)); }
    @Override public void setItemInOffHand(ItemStack item) { setItem(40, item); }
    @Override public ItemStack getHelmet() { return getItem(39); }
    @Override public void setHelmet(ItemStack item) { setItem(39, item); }
    @Override public ItemStack getChestplate() { return getItem(38); }
    @Override public void setChestplate(ItemStack item) { setItem(38, item); }
    @Override public ItemStack getLeggings() { return getItem(37); }
    @Override public void setLeggings(ItemStack item) { setItem(37, item); }
    @Override public ItemStack getBoots() { return getItem(36); }
    @Override public void setBoots(ItemStack item) { setItem(36, item); }

    private static ItemStack orAir(ItemStack item) {
        return item != null ? item : new ItemStack(Material.AIR);
    }
}
