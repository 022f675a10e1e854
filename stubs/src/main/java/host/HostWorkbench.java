/* Stand-in of the Spigot 1.21.1 server (the host), written for DragonBuff from its calls; not CraftBukkit's code. */
package host;

import java.util.Arrays;

import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.SmithingInventory;

/** A crafting grid (slot 0 the result, 1-9 the matrix) or a smithing table (0-2 inputs, 3 the result). */
public class HostWorkbench extends HostInventory implements CraftingInventory, SmithingInventory {
    private final int resultSlot;
    private Recipe recipe;

    private HostWorkbench(int size, int resultSlot, String title) {
        super(null, size, title);
        this.resultSlot = resultSlot;
    }

    public static HostWorkbench crafting() {
        return new HostWorkbench(10, 0, "Crafting");
    }

    public static HostWorkbench smithing() {
        return new HostWorkbench(4, 3, "Upgrade Gear");
    }

    public void setRecipe(Recipe recipe) { this.recipe = recipe; }
    @Override public Recipe getRecipe() { return recipe; }
    @Override public ItemStack getResult() { return getItem(resultSlot); }
    @Override public void setResult(ItemStack result) { setItem(resultSlot, result); }
    @Override public ItemStack[] getMatrix() { return Arrays.copyOfRange(getContents(), 1, 10); }

    @Override
    public void setMatrix(ItemStack[] contents) {
        for (int i = 0; i < 9; i++) {
            setItem(i + 1, i < contents.length ? contents[i] : null);
        }
    }
}
