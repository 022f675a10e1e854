/*
 * Plays out the dragon trident, dragon fireball impacts and the mace reflection on a started
 * server. The config override sets the dragon fireball's explosion power to 6.0. land() throws the
 * held trident, moves it to a spot and reports a hit there, so each trident check counts lightning
 * strikes and explosions in the world afterwards. wearFullSet() equips four activated armour
 * pieces, and that full set is what turns a mace hit back on its attacker.
 */
package me.yourname.dragonbuff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.DragonFireball;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Trident;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.metadata.FixedMetadataValue;
import org.junit.jupiter.api.Test;

import host.HostPlayer;
import host.HostWorld;
import me.yourname.dragonbuff.items.DragonItems;

/** Issue 6: the dragon trident, the dragon fireball's impact and the full-set mace reflect. */
class TridentFireballReflectTest extends PluginTest {

    @Override
    String config() {
        // Power 6.0 is what a plain dragon fireball explodes with; the charged one's 9.0 is 1.5
        // times this.
        return super.config() + "dragon:\n  fireball:\n    explosion-power: 6.0\n";
    }

    @Test
    void everyHitStrikesLightningAndReturnsTheTridentAndAnActiveSneakThrowExplodesOncePerCooldown() {
        HostPlayer player = join("Steve");
        HostWorld world = player.getWorld();
        Location far = new Location(world, 0.5, 64, 30.5);
        hold(player, "trident");
        player.toggleSneak(true);
        // An inactive trident thrown while sneaking gives one lightning strike and no explosion,
        // and the trident ends up back in the hand rather than lying in the world.
        land(player, far);
        assertEquals(1, world.getEntitiesByClass(LightningStrike.class).size());
        assertTrue(world.getEntitiesByClass(Trident.class).isEmpty());
        assertTrue(DragonItems.isDragonTrident(player.getInventory().getItemInMainHand()));

        // The activated trident replaces the plain one in the main hand.
        player.getInventory().setItemInMainHand(activated(player, "trident"));
        player.toggleSneak(false);
        land(player, far);
        // Without sneaking, even the active trident does not explode.
        assertTrue(world.getExplosions().isEmpty());
        player.toggleSneak(true);
        land(player, far);
        assertEquals(1, world.getExplosions().size());
        HostWorld.Explosion explosion = world.getExplosions().get(0);
        // The explosion happens at the landing spot with power 3.0 and is credited to the thrower;
        // the fireball's 6.0 setting does not apply here.
        assertEquals(List.of(far, 3.0F, player), List.of(explosion.location(), explosion.power(), explosion.source()));

        // A second sneak throw right after the first falls within the cooldown. Lightning still
        // strikes, four in all with one per landing, but there is no new explosion.
        land(player, far);
        assertEquals(4, world.getEntitiesByClass(LightningStrike.class).size());
        assertEquals(1, world.getExplosions().size());
        assertTrue(DragonItems.isDragonTrident(player.getInventory().getItemInMainHand()));
    }

    @Test
    void aDragonFireballExplodesWithTheConfiguredPowerAndHarderWhenCharged() {
        HostWorld world = join("Steve").getWorld();
        Location at = new Location(world, 20.5, 64, 20.5);
        world.hit(world.spawn(at, DragonFireball.class), null);
        DragonFireball charged = world.spawn(at, DragonFireball.class);
        // Marks the second fireball as charged through metadata keyed to this plugin.
        charged.setMetadata("charged", new FixedMetadataValue(plugin, true));
        world.hit(charged, null);
        world.hit(world.spawn(at, Fireball.class), null);

        // Explosions appear in spawn order: plain dragon fireball 6.0, charged 9.0, ordinary
        // fireball 1.0. So only a DragonFireball takes the configured power.
        assertEquals(List.of(6.0F, 9.0F, 1.0F), world.getExplosions().stream().map(HostWorld.Explosion::power).toList());
    }

    @Test
    void aMaceHitOnAFullSetWearerHurtsTheAttackerInsteadAndIsNotReflectedBack() {
        HostPlayer wearer = join("Steve");
        HostPlayer attacker = join("Alex");
        wearFullSet(wearer);
        attacker.getInventory().setItemInMainHand(item(Material.MACE));
        wearer.damage(6, DamageCause.ENTITY_ATTACK, attacker);
        // The wearer stays at 20 and the attacker takes the full 6, going from 20 to 14.
        assertEquals(List.of(20.0, 14.0), List.of(wearer.getHealth(), attacker.getHealth()));

        wearFullSet(attacker);
        attacker.getInventory().setItemInMainHand(item(Material.MACE));
        wearer.getInventory().setItemInMainHand(item(Material.MACE));
        wearer.damage(6, DamageCause.ENTITY_ATTACK, attacker);
        // The attacker now also wears a full set, yet the reflected 6 still lands on it (14 to 8)
        // instead of bouncing back to the wearer.
        assertEquals(List.of(20.0, 8.0), List.of(wearer.getHealth(), attacker.getHealth()));

        // A sword hit is not reflected, so the wearer goes from 20 to 14.
        attacker.getInventory().setItemInMainHand(item(Material.DIAMOND_SWORD));
        wearer.damage(6, DamageCause.ENTITY_ATTACK, attacker);
        attacker.getInventory().setItemInMainHand(item(Material.MACE));
        // Without boots the set is incomplete, so the mace hit lands on the wearer (14 to 8) and
        // the attacker stays at 8.
        wearer.getInventory().setBoots(null);
        wearer.damage(6, DamageCause.ENTITY_ATTACK, attacker);
        assertEquals(List.of(8.0, 8.0), List.of(wearer.getHealth(), attacker.getHealth()));
    }

    /** Throws the main-hand trident and has it land at a place. */
    private static void land(HostPlayer player, Location at) {
        Trident trident = player.throwTrident();
        // Teleporting before the hit makes the impact happen at the given spot rather than where
        // the throw started.
        trident.teleport(at);
        player.getWorld().hit(trident, null);
    }

    private void wearFullSet(HostPlayer player) {
        player.getInventory().setHelmet(activated(player, "helmet"));
        player.getInventory().setChestplate(activated(player, "chestplate"));
        player.getInventory().setLeggings(activated(player, "leggings"));
        player.getInventory().setBoots(activated(player, "boots"));
    }
}
