/*
 * Checks that a void ingot held in one hand activates the dragon piece in the other, and checks
 * the full-set advancement. The fixtures come from GearTest: a player in a world, hold and
 * activated to hand out items, said for the latest message and sneakSwap for the sword trigger.
 */
package me.yourname.dragonbuff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.entity.Fireball;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.Test;

import me.yourname.dragonbuff.items.DragonItems;

/** Issue 4: activation with a void ingot (J12) and the full-set advancement (J56). */
class ActivationTest extends GearTest {

    /**
     * The sword first refuses its ability. It is then moved to the off hand with two ingots in the
     * main hand, and one right-click in the air spends one ingot and activates it, after which its
     * ability runs.
     */
    @Test
    void aVoidIngotActivatesTheSwordInTheOtherHandForOneIngotAndItsAbilityThenRuns() {
        PlayerInventory inventory = player.getInventory();
        hold(player, "sword");
        sneakSwap();
        assertEquals("Сначала активируйте меч пустотным слитком.", said());
        player.toggleSneak(false);
        inventory.setItemInOffHand(inventory.getItemInMainHand());
        inventory.setItemInMainHand(null);
        // Two ingots are given, so the single one left proves that exactly one was spent.
        player.performCommand("dragonbuff give Steve void_ingot 2");

        player.interact(Action.RIGHT_CLICK_AIR, null);
        assertEquals(1, inventory.getItemInMainHand().getAmount());
        assertTrue(DragonItems.isSwordActive(inventory.getItemInOffHand()));

        player.swapHands();
        int messages = player.getMessages().size();
        sneakSwap();
        // No new message means neither the activation prompt nor a cooldown notice was sent, and
        // the fireball shows that the ability ran.
        assertEquals(messages, player.getMessages().size());
        assertEquals(1, world.getEntitiesByClass(Fireball.class).size());
    }

    @Test
    void anIngotInTheOffHandActivatesTheBootsInTheMainHand() {
        hold(player, "void_ingot");
        player.swapHands();
        hold(player, "boots");

        // The interaction is made with the off hand, which holds the ingot here, and it is
        // cancelled once it activates the boots.
        assertTrue(player.interact(Action.RIGHT_CLICK_BLOCK, world.getBlockAt(0, 63, 0), EquipmentSlot.OFF_HAND).isCancelled());
        assertTrue(player.getInventory().getItemInOffHand().getType().isAir());
        assertTrue(DragonItems.isBootsActive(player.getInventory().getItemInMainHand()));
    }

    /**
     * Three refusals, each leaving the interaction uncancelled: an already active chestplate, a
     * vanilla netherite sword, and the pickaxe against an echo shard instead of an ingot.
     */
    @Test
    void noIngotAVanillaItemOrAnActiveItemCostsNothingAndChangesNothing() {
        PlayerInventory inventory = player.getInventory();
        inventory.setItemInOffHand(activated(player, "chestplate"));
        ItemStack ingot = hold(player, "void_ingot");
        assertFalse(player.interact(Action.RIGHT_CLICK_BLOCK, world.getBlockAt(0, 63, 0)).isCancelled());
        assertEquals(1, ingot.getAmount());

        inventory.setItemInOffHand(item(Material.NETHERITE_SWORD));
        assertFalse(player.interact(Action.RIGHT_CLICK_BLOCK, world.getBlockAt(0, 63, 0)).isCancelled());
        assertEquals(1, ingot.getAmount());

        inventory.setItemInOffHand(hold(player, "pickaxe"));
        inventory.setItemInMainHand(item(Material.ECHO_SHARD));
        assertFalse(player.interact(Action.RIGHT_CLICK_BLOCK, world.getBlockAt(0, 63, 0)).isCancelled());
        assertFalse(DragonItems.isPickaxeActive(inventory.getItemInOffHand()));
    }

    /**
     * Inactive boots plus three active pieces do not complete the set. With active boots the click
     * alone does not grant the advancement; only the following tick does.
     */
    @Test
    void theFullSetAdvancementComesATickAfterTheFourthActivePieceIsWornAndNotBefore() {
        PlayerInventory inventory = player.getInventory();
        AdvancementProgress fullSet = player.getAdvancementProgress(server.getAdvancement(new NamespacedKey(plugin, "dragon_full_set")));
        inventory.setHelmet(activated(player, "helmet"));
        inventory.setChestplate(activated(player, "chestplate"));
        inventory.setLeggings(activated(player, "leggings"));
        inventory.setBoots(hold(player, "boots"));
        player.click(0, ClickType.LEFT);
        ItemStack boots = activated(player, "boots");
        server.tick();
        assertFalse(fullSet.isDone());

        inventory.setBoots(boots);
        player.click(0, ClickType.LEFT);
        assertFalse(fullSet.isDone());
        server.tick();
        assertTrue(fullSet.isDone());
    }
}
