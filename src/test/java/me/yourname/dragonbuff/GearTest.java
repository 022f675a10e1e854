package me.yourname.dragonbuff;

import java.io.File;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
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

    /** The admin edits config.yml, then runs /dragonbuff reload. */
    void reconfigure(String path, Object value) throws Exception {
        File file = new File(plugin.getDataFolder(), "config.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        yaml.set(path, value);
        yaml.save(file);
        server.dispatchCommand(server.getConsoleSender(), "dragonbuff reload");
    }
}
