/*
 * Base class for the gear tests: before each test it joins a player named Steve and keeps their
 * world. It offers helpers to spawn a zombie at a point, sneak and swap hands, and read that
 * player's last chat message without colour codes.
 */
package me.yourname.dragonbuff;


import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.junit.jupiter.api.BeforeEach;

import host.HostLivingEntity;
import host.HostPlayer;
import host.HostWorld;

/** The gear tests' player, a zombie to hit, Shift+F, and the admin's config edit. */
abstract class GearTest extends PluginTest {
    HostPlayer player;
    HostWorld world;

    @BeforeEach
    void joinPlayer() {
        player = join("Steve");
        world = player.getWorld();
    }

    HostLivingEntity mob(double x, double y, double z) {
        return (HostLivingEntity) world.spawnEntity(new Location(world, x, y, z), EntityType.ZOMBIE);
    }

    PlayerSwapHandItemsEvent sneakSwap() {
        player.toggleSneak(true);
        return player.swapHands();
    }

    String said() {
        return ChatColor.stripColor(lastMessage(player));
    }
}
