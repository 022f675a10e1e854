/*
 * Plays out dragon dynamite and the dragon totem against a test server. Dynamite primed by a
 * player leaves its block, waits out its fuse, then deals its own blast damage, knockback and
 * block breaking without a world explosion. Placed dynamite drops itself when broken. The totem in
 * the off hand changes damage dealt and taken, and a totem anywhere in the inventory cancels
 * lethal damage until its uses run out. Each test uses the player, world and helpers set up by
 * GearTest.
 */
package me.yourname.dragonbuff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.block.TNTPrimeEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.Test;

import host.HostLivingEntity;
import me.yourname.dragonbuff.items.DragonItems;

/** Issue 9: Dragon Dynamite (J20) and the Dragon Totem (J21) in play. */
class DynamiteTotemTest extends GearTest {

    @Test
    void primedDragonDynamiteBlowsUpWithItsOwnBlastWhenItsFuseEnds() {
        // The stone right beside the dynamite must be broken by the blast, and the one 15 blocks
        // away must survive, which bounds its reach.
        world.getBlockAt(1, 64, 20).setType(Material.STONE);
        world.getBlockAt(0, 64, 35).setType(Material.STONE);
        HostLivingEntity zombie = mob(3.5, 64, 20.5);
        hold(player, "dynamite1");
        Block tnt = world.getBlockAt(0, 64, 20);
        player.placeBlock(tnt);
        server.getPluginManager().callEvent(new TNTPrimeEvent(tnt, player));
        // Priming replaces the placed block with a TNTPrimed entity, so the block is already air.
        assertEquals(Material.AIR, tnt.getType());
        TNTPrimed primed = world.getEntitiesByClass(TNTPrimed.class).iterator().next();

        // Nothing happens in the first 119 ticks; the 120th tick detonates it.
        server.tick(119);
        assertEquals(20, zombie.getHealth());
        server.tick();
        assertFalse(primed.isValid());
        // An empty explosion list shows the damage below comes from the plugin's own blast, not
        // from a world explosion.
        assertTrue(world.getExplosions().isEmpty());
        // Worked number: 28 scaled by 0.7 twice is 28 × 0.49 = 13.72, which leaves the zombie 6.28
        // health.
        assertEquals(20 - 28 * 0.7 * 0.7, zombie.getHealth(), 1e-9);
        // The zombie stands at x 3.5, east of the dynamite at x 0, so it is pushed toward positive
        // x.
        assertTrue(zombie.getVelocity().getX() > 0);
        assertEquals(Material.AIR, world.getBlockAt(1, 64, 20).getType());
        assertEquals(Material.STONE, world.getBlockAt(0, 64, 35).getType());
        assertEquals(20, player.getHealth());
    }

    @Test
    void brokenDragonDynamiteDropsTheSameDynamiteBack() {
        hold(player, "dynamite2");
        Block tnt = world.getBlockAt(0, 64, 20);
        player.placeBlock(tnt);
        player.breakBlock(tnt);
        Item drop = world.getEntitiesByClass(Item.class).iterator().next();
        assertTrue(DragonItems.isDragonDynamiteStageTwo(drop.getItemStack()));
        assertEquals(1, world.getEntitiesByClass(Item.class).size());

        drop.remove();
        hold(player, "dynamite2");
        player.placeBlock(tnt);
        // Clearing the dynamite by hand and placing plain stone in the same spot checks that the
        // dynamite drop is not tied to the position alone.
        tnt.setType(Material.AIR);
        player.getInventory().setItemInMainHand(item(Material.STONE));
        player.placeBlock(tnt);
        player.breakBlock(tnt);
        assertEquals(Material.STONE, world.getEntitiesByClass(Item.class).iterator().next().getItemStack().getType());
    }

    @Test
    void theTotemInTheOffHandAddsDamageAndDefence() {
        player.getInventory().setItemInOffHand(hold(player, "totem"));
        player.getInventory().setItemInMainHand(null);
        HostLivingEntity zombie = mob(0.5, 64, 2.5);
        zombie.damage(4, DamageCause.ENTITY_ATTACK, player);
        // 4 damage leaves 13 of 20, so 7 lands; below, 5 incoming damage leaves 17, so only 3
        // lands.
        assertEquals(13, zombie.getHealth());
        player.damage(5, DamageCause.ENTITY_ATTACK, zombie);
        assertEquals(17, player.getHealth());
    }

    @Test
    void aTotemAnywhereInTheInventorySavesFromDeathUntilItsLastUseBreaksIt() {
        PlayerInventory inventory = player.getInventory();
        inventory.setItem(20, hold(player, "totem"));
        inventory.setItemInMainHand(null);
        assertTrue(player.damage(30, DamageCause.FALL, null).isCancelled());
        assertEquals(1, player.getHealth());
        assertEquals("Драконий тотем спас вас! Осталось использований: 1", said());
        // The totem starts with two uses: the first save leaves 1, the second breaks it and clears
        // slot 20, and the third fall kills.
        assertEquals(1, DragonItems.getTotemUses(inventory.getItem(20)));

        assertTrue(player.damage(30, DamageCause.FALL, null).isCancelled());
        assertEquals("Ваш драконий тотем сломался.", said());
        assertNull(inventory.getItem(20));
        player.damage(30, DamageCause.FALL, null);
        assertTrue(player.isDead());
    }
}
