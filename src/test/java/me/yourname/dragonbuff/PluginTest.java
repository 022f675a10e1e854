/*
 * Base class for the plugin's tests. Before each test it builds a host server with worlds named
 * world and world_the_end, writes config.yml from config() into a fresh plugins folder, then loads
 * and enables the plugin; after each test it disables the plugin. A handler on the root logger
 * collects every log record during the test, and teardown fails the test if any record was SEVERE
 * or carried an exception, unless the test set severeExpected. The helper methods act the way the
 * server owner and players do: editing config and reloading, joining, getting items by command,
 * and activating them with a void ingot.
 */
package me.yourname.dragonbuff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import host.HostPlayer;
import host.HostServer;

/** Starts DragonBuff as the launcher does (worlds world and world_the_end, plugin.yml, onEnable) for each test. */
abstract class PluginTest {
    /**
     * JUnit creates this folder anew for each test, so no test sees files written by another.
     */
    @TempDir
    File pluginsFolder;
    HostServer server;
    DragonBuffPlugin plugin;
    /**
     * A thread-safe list, so records logged from any thread can be added while teardown reads the
     * list.
     */
    final List<LogRecord> logs = new CopyOnWriteArrayList<>();
    /**
     * A test that provokes errors on purpose sets this, which turns off the check in stopServer.
     */
    boolean severeExpected;
    private final Handler capture = new Handler() {
        @Override public void publish(LogRecord record) { logs.add(record); }
        @Override public void flush() { }
        @Override public void close() { }
    };

    /** What the server owner put in config.yml before the first start; the update check asks this machine. */
    String config() {
        // Subclasses append their own YAML to this string. Port 1 on localhost keeps the update
        // check from reaching any outside host.
        return "updates:\n  project-url: http://localhost:1/\n";
    }

    @BeforeEach
    void startServer() throws Exception {
        // Attached before the server is created, so errors during start-up are captured too.
        Logger.getLogger("").addHandler(capture);
        server = new HostServer("world", "world_the_end");
        File dataFolder = new File(pluginsFolder, "DragonBuff");
        dataFolder.mkdirs();
        // Written before loadPlugin so the plugin reads the owner's settings on its first enable,
        // as it would on an existing install.
        Files.writeString(new File(dataFolder, "config.yml").toPath(), config());
        plugin = (DragonBuffPlugin) server.loadPlugin(getClass().getClassLoader(), pluginsFolder);
        server.enablePlugin(plugin);
    }

    @AfterEach
    void stopServer() {
        server.disablePlugin(plugin);
        // Removed before the assertion, so a failing check does not leave the handler on the
        // shared root logger for later tests.
        Logger.getLogger("").removeHandler(capture);
        if (!severeExpected) {
            // Compared with an empty list, so a failure message shows each offending record's
            // message and exception.
            assertEquals(List.of(), logs.stream().filter(r -> r.getLevel() == Level.SEVERE || r.getThrown() != null)
                    .map(r -> r.getMessage() + " " + r.getThrown()).toList());
        }
    }

    /** The server owner edits config.yml (path, value, path, value...), then runs /dragonbuff reload. */
    void reconfigure(Object... pathsAndValues) throws Exception {
        File file = new File(plugin.getDataFolder(), "config.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // Arguments are read in pairs: (a, 1, b, true) sets a to 1 and b to true. An odd count
        // makes pathsAndValues[i + 1] go out of bounds.
        for (int i = 0; i < pathsAndValues.length; i += 2) {
            yaml.set((String) pathsAndValues[i], pathsAndValues[i + 1]);
        }
        yaml.save(file);
        // The reload command's reply goes to the console and is not returned.
        server.dispatchCommand(server.getConsoleSender(), "dragonbuff reload");
    }

    HostPlayer join(String name) {
        return server.join(name, true);
    }

    String lastMessage(HostPlayer player) {
        List<String> messages = player.getMessages();
        // Gives null when the player has received nothing, instead of throwing.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** Gets an item with /dragonbuff give and takes it in the main hand. */
    ItemStack hold(HostPlayer player, String itemId) {
        // A snapshot of the inventory before the command, compared slot by slot to find where the
        // given item landed.
        ItemStack[] before = player.getInventory().getContents();
        player.performCommand("dragonbuff give " + player.getName() + " " + itemId);
        // Slots 0 to 35 cover the hotbar and the main storage. The first slot that changed is
        // swapped with the main hand, so whatever was held moves into that slot. If no slot
        // changed, the main hand is left as it was.
        for (int slot = 0; slot < 36; slot++) {
            ItemStack now = player.getInventory().getItem(slot);
            if (now != null && !now.equals(before[slot])) {
                ItemStack held = player.getInventory().getItemInMainHand();
                player.getInventory().setItem(slot, held);
                player.getInventory().setItemInMainHand(now);
                break;
            }
        }
        return player.getInventory().getItemInMainHand();
    }

    /** A dragon item activated the way a player does it: the item in the off hand, a right-click with a void ingot. */
    ItemStack activated(HostPlayer player, String itemId) {
        // The item goes to the off hand before the ingot is fetched, so the second hold cannot
        // swap it back out of the main hand.
        player.getInventory().setItemInOffHand(hold(player, itemId));
        hold(player, "void_ingot");
        // Right-clicks a block with the ingot in the main hand; the off-hand item read afterwards
        // is the activated one.
        player.interact(Action.RIGHT_CLICK_BLOCK, player.getWorld().getBlockAt(0, 60, 0));
        ItemStack item = player.getInventory().getItemInOffHand();
        // Both hands are emptied, so the caller gets the item back without a copy staying in the
        // inventory.
        player.getInventory().setItemInOffHand(null);
        player.getInventory().setItemInMainHand(null);
        return item;
    }

    static ItemStack item(Material material) {
        return new ItemStack(material);
    }
}
