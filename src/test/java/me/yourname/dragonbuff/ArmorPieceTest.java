/*
 * Tests the helmet's night vision, the leggings' sneak-jump leap, the damage each worn piece cuts,
 * and the armour trim that owned dragon armour takes from the config. Each test joins a fresh
 * player through PluginTest and changes settings with reconfigure.
 */
package me.yourname.dragonbuff;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ArmorMeta;
import org.bukkit.inventory.meta.trim.ArmorTrim;
import org.bukkit.inventory.meta.trim.TrimMaterial;
import org.bukkit.inventory.meta.trim.TrimPattern;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

import host.HostPlayer;
import me.yourname.dragonbuff.items.DragonItems;

/** Issue 5: the helmet and leggings abilities, the per-piece passives and the armour trim. */
class ArmorPieceTest extends PluginTest {
    /**
     * Messages are checked with endsWith, so any prefix in front of this text is ignored.
     */
    static final String NOT_ACTIVE = "Сначала активируйте предмет пустотным слитком.";

    /**
     * An inactive helmet only prompts, while an active one gives 6000 ticks of night vision and
     * starts the cooldown. The flag still holds at tick 5990 and is cleared by the 6000-tick end
     * check before tick 6010. A third double sneak gives nothing because the cooldown outlasts the
     * effect.
     */
    @Test
    void helmetDoubleSneakGivesNightVisionFlaggedWhileItLastsThenCoolsDown() {
        HostPlayer player = join("Steve");
        // The stack that hold returns is put on the head.
        player.getInventory().setHelmet(hold(player, "helmet"));
        doubleSneak(player);
        assertTrue(lastMessage(player).endsWith(NOT_ACTIVE));
        assertNull(player.getPotionEffect(PotionEffectType.NIGHT_VISION));

        player.getInventory().setHelmet(activated(player, "helmet"));
        doubleSneak(player);
        assertEquals(6000, player.getPotionEffect(PotionEffectType.NIGHT_VISION).getDuration());
        assertTrue(DragonItems.getHelmetRemainingCooldown(player.getInventory().getHelmet()) > 0);
        server.tick(5990);
        assertTrue(DragonItems.isHelmetEffectActive(player.getInventory().getHelmet()));
        server.tick(20);
        assertNull(player.getPotionEffect(PotionEffectType.NIGHT_VISION));
        assertFalse(DragonItems.isHelmetEffectActive(player.getInventory().getHelmet()));

        doubleSneak(player);
        assertNull(player.getPotionEffect(PotionEffectType.NIGHT_VISION));
    }

    @Test
    void helmetSneakRightClickInTheAirWithAnEmptyHandGivesNightVision() throws Exception {
        reconfigure("items.helmet.ability-trigger", "SNEAK_EMPTY_RIGHT_CLICK");
        HostPlayer player = join("Steve");
        player.getInventory().setHelmet(activated(player, "helmet"));
        player.toggleSneak(true);
        player.interact(Action.RIGHT_CLICK_AIR, null);
        assertEquals(6000, player.getPotionEffect(PotionEffectType.NIGHT_VISION).getDuration());
    }

    /**
     * Inactive leggings only prompt. Active leggings do nothing without sneaking, and with
     * sneaking they set the velocity to 0.6 up and 1.6 along z. Fall damage is cancelled until the
     * player is back on the ground, where 6 points cost 3, the same halving the passive test
     * shows.
     */
    @Test
    void leggingsSneakJumpLeapsWithoutFallDamageUntilLandingThenCoolDown() {
        HostPlayer player = join("Steve");
        player.getWorld().getBlockAt(0, 63, 0).setType(Material.STONE);
        Location ground = player.getLocation();
        player.getInventory().setLeggings(hold(player, "leggings"));
        player.toggleSneak(true);
        jump(player, ground);
        assertTrue(lastMessage(player).endsWith(NOT_ACTIVE));

        player.getInventory().setLeggings(activated(player, "leggings"));
        player.setVelocity(new Vector());
        player.toggleSneak(false);
        jump(player, ground);
        // Sneak was released before this jump, so the velocity stays at the zero set above.
        assertEquals(new Vector(), player.getVelocity());
        player.toggleSneak(true);
        jump(player, ground);
        assertEquals(0.6, player.getVelocity().getY(), 1e-9);
        assertEquals(1.6, player.getVelocity().getZ(), 1e-9);
        player.damage(6, DamageCause.FALL, null);
        assertEquals(20, player.getHealth());
        player.move(ground);
        player.damage(6, DamageCause.FALL, null);
        assertEquals(17, player.getHealth());

        player.setVelocity(new Vector());
        // The player is still sneaking, so only the cooldown keeps this jump from leaping.
        jump(player, ground);
        assertEquals(new Vector(), player.getVelocity());
    }

    /**
     * Results come in projectile, entity explosion, fall order. An active helmet turns 8
     * projectile damage into 6, and an active chestplate turns 8 explosion damage into 5.6. The
     * leggings halve fall damage to 4 even though they come from hold rather than activated. The
     * inactive helmet cuts nothing.
     */
    @Test
    void eachPiecePassiveLowersOnlyItsOwnDamageCause() {
        HostPlayer player = join("Steve");
        player.getInventory().setHelmet(activated(player, "helmet"));
        assertArrayEquals(new double[] {6, 8, 8}, taken(player), 1e-9);
        player.getInventory().setHelmet(hold(player, "helmet"));
        assertArrayEquals(new double[] {8, 8, 8}, taken(player), 1e-9);

        player.getInventory().setHelmet(null);
        player.getInventory().setChestplate(activated(player, "chestplate"));
        assertArrayEquals(new double[] {8, 5.6, 8}, taken(player), 1e-9);

        player.getInventory().setChestplate(null);
        player.getInventory().setLeggings(hold(player, "leggings"));
        assertArrayEquals(new double[] {8, 8, 4}, taken(player), 1e-9);
    }

    /**
     * The boots start with an amethyst trim. After the trim settings change, a join retrims the
     * dragon boots in slot 0 to gold and wild but leaves the vanilla helmet in slot 1 untrimmed. A
     * later settings change is applied to the item picked up by clicking slot 32.
     */
    @Test
    void ownedArmourTakesTheChangedTrimOnJoinAndOnClick() throws Exception {
        HostPlayer player = join("Steve");
        ItemStack boots = hold(player, "boots");
        assertSame(TrimMaterial.AMETHYST, trim(boots).getMaterial());
        player.getInventory().setItem(1, item(Material.NETHERITE_HELMET));
        reconfigure("items.armor.trim-material", "GOLD", "items.armor.trim-pattern", "WILD");
        server.getPluginManager().callEvent(new PlayerJoinEvent(player, "Steve joined the game"));
        assertSame(TrimMaterial.GOLD, trim(player.getInventory().getItem(0)).getMaterial());
        assertSame(TrimPattern.WILD, trim(player.getInventory().getItem(0)).getPattern());
        assertNull(trim(player.getInventory().getItem(1)));

        reconfigure("items.armor.trim-material", "DIAMOND", "items.armor.trim-pattern", "WILD");
        player.click(32, ClickType.LEFT);
        assertSame(TrimMaterial.DIAMOND, trim(player.getItemOnCursor()).getMaterial());
    }

    /**
     * Two press-and-release pairs with no tick between them, well inside the 450 ms double-sneak
     * window.
     */
    private static void doubleSneak(HostPlayer player) {
        player.toggleSneak(true);
        player.toggleSneak(false);
        player.toggleSneak(true);
        player.toggleSneak(false);
    }

    /** Steps onto the ground, then up off it, as a jump looks to the server. */
    private static void jump(HostPlayer player, Location ground) {
        player.move(ground);
        player.move(ground.clone().add(0, 0.42, 0));
    }

    /** The damage 8 points of projectile, explosion and fall damage do. */
    private static double[] taken(HostPlayer player) {
        DamageCause[] causes = {DamageCause.PROJECTILE, DamageCause.ENTITY_EXPLOSION, DamageCause.FALL};
        double[] taken = new double[causes.length];
        // Health is reset to 20 before each hit, so each entry reflects one cause alone; with the
        // active helmet the projectile hit leaves 14, giving 6.
        for (int i = 0; i < causes.length; i++) {
            player.setHealth(20);
            player.damage(8, causes[i], null);
            taken[i] = 20 - player.getHealth();
        }
        return taken;
    }

    private static ArmorTrim trim(ItemStack item) {
        return ((ArmorMeta) item.getItemMeta()).getTrim();
    }
}
