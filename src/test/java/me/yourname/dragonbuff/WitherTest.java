/*
 * Plays out the Dragon Wither: summoning it from a gold block and three wither skeleton skulls,
 * its phase-weighted attacks, its movement relative to its target, and its death loot and
 * advancement. The config override fixes the attack timing, turns off the random parts of
 * movement, and disables every attack but two, so counts and velocities come out exact. summon()
 * places the blocks in order and returns the first Wither in the world, or null if none appeared.
 * place() puts a block with the matching item in hand, and drops() lists the item stacks lying in
 * the world.
 */
package me.yourname.dragonbuff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Wither;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import host.HostLivingEntity;
import host.HostPlayer;
import host.HostWorld;

/** J44-J47: the Dragon Wither summoned by a player, its attacks, movement and death loot. */
class WitherTest extends PluginTest {

    /** Attacks every 10 ticks from 20: in phase 1 only the minions, in phase 2 only the dark pulse; no random motion. */
    @Override
    String config() {
        // Smoothing, drift and close approaches are all set to 0, so the velocity checks below get
        // fixed values; the target is kept between 8 and 10 blocks away.
        return super.config() + """
                wither:
                  attack-start-delay-ticks: 20
                  attack-interval-ticks: 10
                  movement: {interval-ticks: 2, preferred-min-distance: 8, preferred-max-distance: 10, smoothing: 0, random-drift: 0, close-approach-chance: 0}
                  attacks:
                    dark-pulse: {phase-1-weight: 0, phase-2-weight: 1}
                    summon-minions: {phase-1-weight: 1, phase-2-weight: 0}
                    skull-barrage: {enabled: false}
                    meteor-strike: {enabled: false}
                    shadow-pull: {enabled: false}
                    soul-drain: {enabled: false}
                    decay-rain: {enabled: false}
                """;
    }

    /** The player places a gold block at (goldX, 64, z), then wither skulls at x 2, 3 and 4 on top, the end one last. */
    static Wither summon(HostPlayer player, int goldX, int z) {
        place(player, Material.GOLD_BLOCK, goldX, 64, z);
        // The skulls go on x 2 to 4 at y 65, so the gold block sits under the middle one only when
        // goldX is 3.
        for (int x = 2; x <= 4; x++) {
            place(player, Material.WITHER_SKELETON_SKULL, x, 65, z);
        }
        // Null means the blocks summoned nothing.
        return player.getWorld().getEntitiesByClass(Wither.class).stream().findFirst().orElse(null);
    }

    static void place(HostPlayer player, Material type, int x, int y, int z) {
        player.getInventory().setItemInMainHand(new ItemStack(type));
        player.placeBlock(player.getWorld().getBlockAt(x, y, z));
    }

    static String colored(String text) {
        // Messages are compared in their section-sign form, so the &-codes in expectations are
        // translated first.
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    List<ItemStack> drops(HostWorld world) {
        return world.getEntitiesByClass(Item.class).stream().map(Item::getItemStack).toList();
    }

    @Test
    void skullsOnGoldBlockSummonTheDragonWither() {
        HostPlayer player = join("Steve");
        Wither wither = summon(player, 3, 0);

        assertEquals(colored("&5&lДраконий иссушитель"), wither.getCustomName());
        assertTrue(wither.hasMetadata("dragon_wither"));
        // 1600 is both the maximum and the current health.
        assertEquals(1600.0, wither.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue());
        assertEquals(1600.0, wither.getHealth());
        // The wither spawns at the centre of the middle skull's block: 3.5, 65, 0.5.
        assertEquals(new Location(player.getWorld(), 3.5, 65, 0.5), wither.getLocation());
        assertEquals(colored("&5&lПризван драконий иссушитель!"), lastMessage(player));
        for (int x = 2; x <= 4; x++) {
            // The three skulls and the gold block are all used up.
            assertEquals(Material.AIR, player.getWorld().getBlockAt(x, 65, 0).getType());
        }
        assertEquals(Material.AIR, player.getWorld().getBlockAt(3, 64, 0).getType());
    }

    @Test
    void wrongPatternOrDisabledWitherSummonsNothing() throws Exception {
        HostPlayer player = join("Steve");
        // Gold at x 4 sits under the end skull instead of the middle one, so nothing is summoned
        // and the blocks stay.
        assertNull(summon(player, 4, 0));
        assertEquals(Material.GOLD_BLOCK, player.getWorld().getBlockAt(4, 64, 0).getType());
        assertEquals(Material.WITHER_SKELETON_SKULL, player.getWorld().getBlockAt(3, 65, 0).getType());

        // With the wither disabled, even the correct pattern at z 5 leaves the gold block in
        // place.
        reconfigure("wither.enabled", false);
        assertNull(summon(player, 3, 5));
        assertEquals(Material.GOLD_BLOCK, player.getWorld().getBlockAt(3, 64, 5).getType());
    }

    @Test
    void attacksFollowThePhaseWeightsAndPhaseTwoIsAnnounced() {
        HostPlayer player = join("Steve");
        Wither wither = summon(player, 3, 0);
        // Attacks fall on ticks 20, 30, 40, 50 and 60; each adds 3 skeletons for 15 in all, and
        // the player is unhurt.
        server.tick(60);
        long minions = player.getWorld().getEntities().stream().filter(e -> e.getType() == EntityType.WITHER_SKELETON).count();
        assertEquals(15, minions, "five phase-1 attacks, all minions: the dark pulse has weight 0");
        assertEquals(20.0, player.getHealth());

        ((HostLivingEntity) wither).damage(1000, DamageCause.ENTITY_ATTACK, player);
        server.tick(10);
        assertTrue(player.getMessages().contains(colored("&5&lДраконий иссушитель переходит во вторую фазу!")));
        assertTrue(player.getSounds().contains(Sound.ENTITY_WITHER_AMBIENT));
        // The dark pulse costs the player 8 health (20 to 12) and adds wither and blindness. The
        // minion count stays the same because summoning has a phase-2 weight of 0.
        assertEquals(12.0, player.getHealth());
        assertTrue(player.hasPotionEffect(PotionEffectType.WITHER) && player.hasPotionEffect(PotionEffectType.BLINDNESS));
        assertEquals(minions, player.getWorld().getEntities().stream().filter(e -> e.getType() == EntityType.WITHER_SKELETON).count());

        // Back at full health the wither counts as phase 1 again, so the third-phase message must
        // not appear.
        wither.setHealth(1600);
        server.tick(10);
        assertFalse(player.getMessages().contains(colored("&4&lДраконий иссушитель переходит в третью фазу!")), "healed back to phase 1");
    }

    @Test
    void witherRetreatsFromANearTargetAndApproachesAFarOne() {
        HostPlayer player = join("Steve");
        Wither wither = summon(player, 3, 0);
        server.tick(20);
        // After 20 ticks the player is the target. Standing closer than the 8-block band, the
        // player makes the wither move away: 0.34 in x and 0.12 up.
        assertEquals(player, wither.getTarget());
        assertEquals(0.34, wither.getVelocity().getX(), 1e-9);
        assertEquals(0.12, wither.getVelocity().getY(), 1e-9);

        // At x -26.5 the player is 30 blocks from the wither at 3.5, beyond the band, so the
        // wither heads toward it at -0.28 in x with 0.22 sideways in z.
        player.teleport(new Location(player.getWorld(), -26.5, 64, 0.5));
        server.tick(2);
        assertEquals(-0.28, wither.getVelocity().getX(), 1e-9);
        assertEquals(0.22, Math.abs(wither.getVelocity().getZ()), 1e-9);
    }

    @Test
    void insideItsCorridorTheWitherDriftsTowardTheCorridorCentre() {
        HostPlayer player = join("Steve");
        Wither wither = summon(player, 3, 0);
        // At x -5 the player stands inside the 8 to 10 band, so the wither neither retreats nor
        // approaches, and only a small correction remains.
        player.teleport(new Location(player.getWorld(), -5.0, 64, 0.5));
        server.tick(20);
        assertEquals(0.0525, wither.getVelocity().getX(), 1e-9, "8.5 blocks off, the centre at 9: away from the player");
    }

    @Test
    void aFarTargetGetsACloseApproachAtTheShippedInterval() throws Exception {
        // With a check every 4 ticks and a close-approach chance of 1, a far target is certain to
        // get a swoop within 40 ticks, marked by metadata.
        reconfigure("wither.movement.interval-ticks", 4, "wither.movement.close-approach-chance", 1.0);
        HostPlayer player = join("Steve");
        Wither wither = summon(player, 3, 0);
        player.teleport(new Location(player.getWorld(), -26.5, 64, 0.5));
        server.tick(40);
        assertTrue(wither.hasMetadata("dragon_wither_swoop_until"));
    }

    @Test
    void deadDragonWitherDropsTheVoidIngotOrTheConfiguredLootAndAwardsTheKiller() throws Exception {
        HostPlayer player = join("Steve");
        HostWorld world = player.getWorld();
        ((HostLivingEntity) summon(player, 3, 0)).damage(2000, DamageCause.ENTITY_ATTACK, player);
        // The default loot is exactly one echo shard named as the void ingot, and the killer gets
        // the slayer advancement.
        ItemStack ingot = drops(world).get(0);
        assertEquals(1, drops(world).size());
        assertEquals(Material.ECHO_SHARD, ingot.getType());
        assertEquals(colored("&5&lПустотный слиток"), ingot.getItemMeta().getDisplayName());
        assertTrue(player.getAdvancementProgress(server.getAdvancement(new NamespacedKey(plugin, "dragon_wither_slayer"))).isDone());

        world.getEntitiesByClass(Item.class).forEach(Item::remove);
        // Configured loot replaces the ingot entirely.
        reconfigure("wither.loot.gui-drops", List.of(new ItemStack(Material.DIAMOND, 2)));
        ((HostLivingEntity) summon(player, 3, 0)).damage(2000, DamageCause.ENTITY_ATTACK, player);
        assertEquals(List.of(new ItemStack(Material.DIAMOND, 2)), drops(world));

        world.getEntitiesByClass(Item.class).forEach(Item::remove);
        HostPlayer other = join("Alex");
        ((HostLivingEntity) world.spawn(player.getLocation(), Wither.class)).damage(2000, DamageCause.ENTITY_ATTACK, other);
        assertEquals(List.of(new ItemStack(Material.NETHER_STAR)), drops(world));
        assertFalse(other.getAdvancementProgress(server.getAdvancement(new NamespacedKey(plugin, "dragon_wither_slayer"))).isDone());
    }
}
