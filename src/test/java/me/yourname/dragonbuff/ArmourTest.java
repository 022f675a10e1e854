/*
 * Plays out the chestplate's Guardian ability, the boots' void rescue and fire quenching, and the
 * bonuses of a full active set, using GearTest's player and world.
 */
package me.yourname.dragonbuff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Enderman;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import host.HostLivingEntity;

/** Issue 9: the chestplate's Guardian (J23), the boots (J25) and the full-set bonus (J28) in play. */
class ArmourTest extends GearTest {

    /**
     * Sneaking with an empty hand, an inactive chestplate prompts on both air and block clicks.
     * Once active, the block click is cancelled and gives Resistance for 240 ticks at amplifier 1,
     * which is level II, and one tick later the nearby zombie is at 18 health. The regex accepts a
     * cooldown reading of a full twenty minutes or one a few seconds under.
     */
    @Test
    void guardianModeBuffsTheWearerAndItsAuraHurtsMobsThenCoolsDown() {
        HostLivingEntity zombie = mob(2.5, 64, 0.5);
        player.getInventory().setChestplate(hold(player, "chestplate"));
        player.getInventory().setItemInMainHand(null);
        player.toggleSneak(true);
        player.interact(Action.RIGHT_CLICK_AIR, null);
        assertEquals("Сначала активируйте предмет пустотным слитком.", said());
        player.interact(Action.RIGHT_CLICK_BLOCK, world.getBlockAt(0, 63, 0));
        assertEquals("Сначала активируйте предмет пустотным слитком.", said());

        player.getInventory().setChestplate(activated(player, "chestplate"));
        assertTrue(player.interact(Action.RIGHT_CLICK_BLOCK, world.getBlockAt(0, 63, 0)).isCancelled());
        assertEquals("Драконий страж активирован!", said());
        PotionEffect resistance = player.getPotionEffect(PotionEffectType.RESISTANCE);
        assertEquals(240, resistance.getDuration());
        assertEquals(1, resistance.getAmplifier());
        server.tick();
        assertEquals(18, zombie.getHealth());

        player.interact(Action.RIGHT_CLICK_BLOCK, world.getBlockAt(0, 63, 0));
        assertTrue(said().matches("Драконий страж перезаряжается: (20м 00с|19м 5\\dс)"));
    }

    /**
     * The first void hit is cancelled: the player is lifted to y 70 unhurt and given slow falling.
     * The second hit lands during the cooldown, goes through and costs the full 4.
     */
    @Test
    void activeBootsPullThePlayerOutOfTheVoidThenCoolDown() {
        player.getInventory().setBoots(activated(player, "boots"));
        player.teleport(new Location(world, 0.5, -70, 0.5));
        assertTrue(player.damage(4, DamageCause.VOID, null).isCancelled());
        assertEquals(70, player.getLocation().getY());
        assertEquals(20, player.getHealth());
        assertTrue(player.hasPotionEffect(PotionEffectType.SLOW_FALLING));
        assertEquals("Драконьи ботинки спасли вас от падения в пустоту!", said());

        assertFalse(player.damage(4, DamageCause.VOID, null).isCancelled());
        assertEquals(16, player.getHealth());
    }

    @Test
    void activeBootsPutOutFireAsThePlayerMoves() {
        player.getInventory().setBoots(activated(player, "boots"));
        // A single move clears 100 fire ticks and adds fire resistance.
        player.setFireTicks(100);
        player.move(new Location(world, 2.5, 64, 0.5));
        assertEquals(0, player.getFireTicks());
        assertTrue(player.hasPotionEffect(PotionEffectType.FIRE_RESISTANCE));
    }

    /**
     * After 180 ticks the full set gives max health 26 instead of 20, Speed I, and an enderman 10
     * blocks away targeting the player. Removing one piece brings max health back to 20 within 60
     * ticks.
     */
    @Test
    void aFullActiveSetGivesHealthSpeedAndEndermenOnlyWhileItIsWorn() {
        PlayerInventory inventory = player.getInventory();
        inventory.setHelmet(activated(player, "helmet"));
        inventory.setChestplate(activated(player, "chestplate"));
        inventory.setLeggings(activated(player, "leggings"));
        inventory.setBoots(activated(player, "boots"));
        Enderman enderman = world.spawn(new Location(world, 10.5, 64, 0.5), Enderman.class);

        server.tick(180);
        assertEquals(26, player.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue());
        assertEquals(0, player.getPotionEffect(PotionEffectType.SPEED).getAmplifier());
        assertEquals(player, enderman.getTarget());

        inventory.setHelmet(null);
        server.tick(60);
        assertEquals(20, player.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue());
    }
}
