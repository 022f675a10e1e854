/*
 * Plays out the dragon sword, pickaxe, mace and spear, using the player and world set up by
 * GearTest. Most tests activate a weapon with activated(), trigger its ability with sneakSwap(),
 * whose returned event is checked for cancellation, or with a configured sneak-click. They then
 * check the effect in the world and trigger again to show that the cooldown blocks a second use.
 * Timed abilities are advanced with server.tick, and chat replies are read with said(). protect()
 * registers a listener that cancels the breaking of one block, as another plugin's protection
 * would, and lastLoreLine() reads the cooldown line of the held item.
 */
package me.yourname.dragonbuff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Item;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.junit.jupiter.api.Test;

import host.HostLivingEntity;
import host.HostWorld.Explosion;
import me.yourname.dragonbuff.items.DragonItems;

/** Issue 9: the sword (J13), pickaxe (J14, J15), mace (J16, J17) and spear (J18) in play. */
class WeaponTest extends GearTest {

    @Test
    void theActiveSwordLaunchesAFireballThatExplodesWhereItHitsThenCoolsDown() {
        player.getInventory().setItemInMainHand(activated(player, "sword"));
        HostLivingEntity zombie = mob(0.5, 64, 2.5);
        // The swap event is cancelled, so the items stay in their hands, and exactly one fireball
        // is in flight.
        assertTrue(sneakSwap().isCancelled());
        Fireball fireball = world.getEntitiesByClass(Fireball.class).iterator().next();
        assertTrue(fireball.isIncendiary());

        world.hit(fireball, zombie);
        // The fireball is removed on impact. Its explosion of power 2.5 is credited to the player
        // and brings the zombie below 20 health.
        assertFalse(fireball.isValid());
        Explosion blast = world.getExplosions().get(0);
        assertEquals(2.5F, blast.power());
        assertEquals(player, blast.source());
        assertTrue(zombie.getHealth() < 20);

        // A second use straight away falls within the cooldown, so no new fireball appears.
        sneakSwap();
        assertEquals(0, world.getEntitiesByClass(Fireball.class).size());
    }

    @Test
    void theActivePickaxeAlsoBreaksTheEightBlocksAroundTheOneMinedButObsidian() {
        player.getInventory().setItemInMainHand(activated(player, "pickaxe"));
        // Fills a 3 by 3 wall at z 3, with x from -1 to 1 and y from 64 to 66, centred on the
        // block at 0, 65, 3 that the player mines.
        for (int x = -1; x <= 1; x++) {
            for (int y = 64; y <= 66; y++) {
                world.getBlockAt(x, y, 3).setType(Material.STONE);
            }
        }
        // Of the eight neighbours, one is obsidian and one is protected, which leaves six to
        // break. The stone at z 4 lies behind the wall's plane and has to survive.
        world.getBlockAt(1, 66, 3).setType(Material.OBSIDIAN);
        world.getBlockAt(0, 65, 4).setType(Material.STONE);
        protect(world.getBlockAt(1, 64, 3));

        player.breakBlock(world.getBlockAt(0, 65, 3));
        assertEquals(Material.OBSIDIAN, world.getBlockAt(1, 66, 3).getType());
        assertEquals(Material.STONE, world.getBlockAt(1, 64, 3).getType());
        assertEquals(Material.AIR, world.getBlockAt(-1, 64, 3).getType());
        // 7 drops: the mined block plus the six breakable neighbours.
        assertEquals(7, world.getEntitiesByClass(Item.class).size());
        assertEquals(Material.STONE, world.getBlockAt(0, 65, 4).getType());
    }

    @Test
    void megaClearEmptiesTheBoxAroundThePlayerThenCoolsDown() {
        player.getInventory().setItemInMainHand(activated(player, "pickaxe"));
        // 12, 62, -12 lies inside the cleared box and 13, 64, 0 just outside it along x. The
        // obsidian and the protected stone inside the box have to survive.
        world.getBlockAt(12, 62, -12).setType(Material.STONE);
        world.getBlockAt(13, 64, 0).setType(Material.STONE);
        world.getBlockAt(0, 63, 0).setType(Material.OBSIDIAN);
        world.getBlockAt(-12, 62, 12).setType(Material.STONE);
        protect(world.getBlockAt(-12, 62, 12));

        assertTrue(sneakSwap().isCancelled());
        assertEquals(Material.AIR, world.getBlockAt(12, 62, -12).getType());
        assertEquals(Material.STONE, world.getBlockAt(-12, 62, 12).getType());
        assertEquals(Material.STONE, world.getBlockAt(13, 64, 0).getType());
        assertEquals(Material.OBSIDIAN, world.getBlockAt(0, 63, 0).getType());
        assertTrue(player.getSounds().contains(Sound.ENTITY_ENDER_DRAGON_GROWL));

        // Stone put back at the cleared spot stays after a second use within the cooldown.
        world.getBlockAt(12, 62, -12).setType(Material.STONE);
        sneakSwap();
        assertEquals(Material.STONE, world.getBlockAt(12, 62, -12).getType());
    }

    @Test
    void theMaceEvenInactivePushesWhatItHits() {
        hold(player, "mace");
        HostLivingEntity zombie = mob(0.5, 64, 2.5);
        zombie.damage(4, DamageCause.ENTITY_ATTACK, player);
        // Even inactive, the mace pushes the zombie 0.55 along z and lifts it 0.22.
        assertEquals(0.55, zombie.getVelocity().getZ(), 1e-9);
        assertEquals(0.22, zombie.getVelocity().getY(), 1e-9);
    }

    @Test
    void theChargedMaceReleasesAGustThatHurtsAndPushesThenCoolsDown() {
        player.getInventory().setItemInMainHand(activated(player, "mace"));
        HostLivingEntity zombie = mob(0.5, 64, 4.5);
        assertTrue(sneakSwap().isCancelled());
        // The charge takes 2 seconds, which is 40 ticks. A second trigger while charging is
        // refused with its own message.
        assertEquals("Булава заряжается: 2 с...", said());
        sneakSwap();
        assertEquals("Булава уже заряжается.", said());

        // After the 40-tick charge the gust is announced. By 40 ticks later the zombie has lost at
        // least 8 of its 20 health, moves faster than 1 along z, and an explosion has happened.
        server.tick(40);
        assertEquals("Драконий вихрь выпущен!", said());
        server.tick(40);
        assertTrue(zombie.getHealth() <= 12);
        assertTrue(zombie.getVelocity().getZ() > 1);
        assertFalse(world.getExplosions().isEmpty());

        // Within the cooldown a new trigger sends no message at all, not even the charging one.
        int messages = player.getMessages().size();
        sneakSwap();
        server.tick(40);
        assertEquals(messages, player.getMessages().size());
    }

    @Test
    void theSpearBeamBurnsWhatItMeetsWhileThePlayerSneaksThenCoolsDown() {
        player.getInventory().setItemInMainHand(activated(player, "spear"));
        HostLivingEntity zombie = mob(0.5, 65, 5.5);
        assertTrue(sneakSwap().isCancelled());
        assertEquals("Драконий луч!", said());
        // One tick of the beam takes the zombie from 20 to 11 and sets it on fire.
        server.tick();
        assertEquals(11, zombie.getHealth());
        assertTrue(zombie.getFireTicks() > 0);

        // Once the player stops sneaking the beam ends: 20 ticks bring no further damage, and a
        // new trigger within the cooldown does none either.
        player.toggleSneak(false);
        server.tick(20);
        assertEquals(11, zombie.getHealth());
        sneakSwap();
        server.tick(20);
        assertEquals(11, zombie.getHealth());
    }

    @Test
    void inactiveWeaponsAreRefusedWithTheirMessage() {
        HostLivingEntity zombie = mob(0.5, 65, 5.5);
        hold(player, "spear");
        sneakSwap();
        // The spear has its own refusal message, while the mace uses the general one.
        assertEquals("Сначала активируйте копьё пустотным слитком.", said());
        hold(player, "mace");
        sneakSwap();
        assertEquals("Сначала активируйте предмет пустотным слитком.", said());
        hold(player, "pickaxe");
        // The inactive pickaxe breaks only the mined block, so the stone below stays. After 40
        // ticks the zombie is still unhurt, so neither the mace nor the spear acted.
        world.getBlockAt(0, 64, 3).setType(Material.STONE);
        player.breakBlock(world.getBlockAt(0, 65, 3));
        server.tick(40);
        assertEquals(20, zombie.getHealth());
        assertEquals(Material.STONE, world.getBlockAt(0, 64, 3).getType());
    }

    @Test
    void theSwordAnswersTheTriggerTheAdminConfigured() throws Exception {
        // A cooldown of 0 lets the sword fire on each of the clicks below without waiting.
        reconfigure("items.sword.ability-trigger", "SNEAK_RIGHT_CLICK", "items.sword.projectile-cooldown-seconds", 0);
        player.getInventory().setItemInMainHand(activated(player, "sword"));
        // The old sneak-swap trigger no longer fires.
        sneakSwap();
        assertEquals(0, world.getEntitiesByClass(Fireball.class).size());
        player.swapHands();
        // A right-click on a block is cancelled and fires, and a right-click in the air fires too.
        assertTrue(player.interact(Action.RIGHT_CLICK_BLOCK, world.getBlockAt(0, 63, 0)).isCancelled());
        assertEquals(1, world.getEntitiesByClass(Fireball.class).size());
        player.interact(Action.RIGHT_CLICK_AIR, null);
        assertEquals(2, world.getEntitiesByClass(Fireball.class).size());

        reconfigure("items.sword.ability-trigger", "SNEAK_DROP");
        // The drop is cancelled: after one tick the fireball spawns, the sword stays in hand and
        // no item entity appears.
        assertTrue(player.dropMainHand().isCancelled());
        server.tick();
        assertEquals(3, world.getEntitiesByClass(Fireball.class).size());
        assertTrue(DragonItems.isDragonSword(player.getInventory().getItemInMainHand()));
        assertEquals(0, world.getEntitiesByClass(Item.class).size());
    }

    @Test
    void sneakClicksInTheAirUseTheMaceSpearAndPickaxe() throws Exception {
        reconfigure("items.mace.ability-trigger", "SNEAK_LEFT_CLICK", "items.spear.beam-trigger", "SNEAK_RIGHT_CLICK",
                "items.pickaxe.mega-trigger", "SNEAK_LEFT_CLICK");
        // Sneaking stays on for all three clicks. Each trigger is set per item, so a left-click
        // fires the mace and the pickaxe and a right-click fires the spear.
        player.toggleSneak(true);
        player.getInventory().setItemInMainHand(activated(player, "mace"));
        player.interact(Action.LEFT_CLICK_AIR, null);
        assertEquals("Булава заряжается: 2 с...", said());

        player.getInventory().setItemInMainHand(activated(player, "spear"));
        player.interact(Action.RIGHT_CLICK_AIR, null);
        assertEquals("Драконий луч!", said());

        player.getInventory().setItemInMainHand(activated(player, "pickaxe"));
        world.getBlockAt(3, 64, 3).setType(Material.STONE);
        player.interact(Action.LEFT_CLICK_AIR, null);
        // The mega clear ran, so the stone at 3, 64, 3 inside the box is gone.
        assertEquals(Material.AIR, world.getBlockAt(3, 64, 3).getType());
    }

    @Test
    void theLoreTaskShowsTheCooldownOverOnceTheAdminShortensIt() throws Exception {
        player.getInventory().setItemInMainHand(activated(player, "sword"));
        sneakSwap();
        // Right after firing, the lore shows a 6-second cooldown.
        assertEquals("[КД] 6с", lastLoreLine());
        reconfigure("items.sword.projectile-cooldown-seconds", 0);
        // After the reload the cooldown is 0, yet 39 ticks still show 6s and only the 40th shows
        // the ready text. So the reload itself does not rewrite the lore.
        server.tick(39);
        assertEquals("[КД] 6с", lastLoreLine());
        server.tick();
        assertEquals("[КД] Готово", lastLoreLine());
    }

    /** Another plugin's protection of one block: it refuses to let the block be broken. */
    private void protect(Block block) {
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            void onBreak(BlockBreakEvent event) {
                // Blocks are compared by equality, so only the one given position is protected.
                if (event.getBlock().equals(block)) {
                    event.setCancelled(true);
                }
            }
        }, plugin);
    }

    private String lastLoreLine() {
        List<String> lore = player.getInventory().getItemInMainHand().getItemMeta().getLore();
        // The last lore line holds the cooldown; colours are stripped so it compares as plain
        // text.
        return ChatColor.stripColor(lore.get(lore.size() - 1));
    }
}
