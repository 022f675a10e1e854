/*
 * Checks that the set-bonus and lore repeating tasks run from plugin enable and stop or restart
 * when their performance settings change. Also checks that the update check started on enable logs
 * warnings only for a newer version on a readable page. A local HTTP server serves one project
 * page per test method. The constructor records the method name, and config() points
 * updates.project-url at the matching page, so each test's plugin reads its own page. warnings()
 * waits for the scheduler's async tasks before reading the captured log, because the check runs as
 * one of them.
 */
package me.yourname.dragonbuff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.attribute.Attribute;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;

import com.sun.net.httpserver.HttpServer;

import host.HostPlayer;

/** J48: the set-bonus and lore tasks started on enable and restarted on change; J50: the update check on enable. */
class EnableTasksTest extends PluginTest {
    static HttpServer site;
    /**
     * JUnit makes a new instance for each test method, so this holds the current method's name and
     * config() builds that method's URL.
     */
    final String testName;

    EnableTasksTest(TestInfo info) {
        testName = info.getTestMethod().orElseThrow().getName();
    }

    /** A project page per test, named after the test, served on this machine. */
    @BeforeAll
    static void serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back later with
        // getAddress().getPort().
        site = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        page("newerVersionIsWarnedOf", 200, "1.2.0");
        page("equalVersionIsNotWarnedOf", 200, "1.0.0");
        // A 500 status with a higher version in the body checks that a failed response is ignored.
        page("unreadablePageIsNotWarnedOf", 500, "9.9.9");
        site.start();
    }

    static void page(String name, int status, String version) {
        site.createContext("/" + name, exchange -> {
            byte[] body = ("<html><h1>DragonBuff " + version + "</h1></html>").getBytes(StandardCharsets.UTF_8);
            // Headers must be sent before the body, and the length is the exact UTF-8 byte count.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @AfterAll
    static void stop() {
        site.stop(0);
    }

    @Override
    String config() {
        return "updates:\n  project-url: http://localhost:" + site.getAddress().getPort() + "/" + testName + "\n";
    }

    /** Warnings logged once the update check has finished. */
    List<String> warnings() throws InterruptedException {
        server.getScheduler().awaitAsyncTasks();
        return logs.stream().filter(r -> r.getLevel() == Level.WARNING).map(r -> r.getMessage()).toList();
    }

    ItemStack swordWithoutLore(HostPlayer player) {
        ItemStack sword = player.getInventory().getItemInMainHand();
        ItemMeta meta = sword.getItemMeta();
        // Lore is cleared so that lore reappearing later proves the lore task rewrote the sword.
        meta.setLore(null);
        sword.setItemMeta(meta);
        player.getInventory().setItemInMainHand(sword);
        return sword;
    }

    double maxHealth(HostPlayer player) {
        return player.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
    }

    @Test
    void setBonusAndLoreTasksRunFromEnableAndRestartWhenTheirSettingsChange() throws Exception {
        HostPlayer player = join("Steve");
        player.getInventory().setHelmet(activated(player, "helmet"));
        player.getInventory().setChestplate(activated(player, "chestplate"));
        player.getInventory().setLeggings(activated(player, "leggings"));
        player.getInventory().setBoots(activated(player, "boots"));
        hold(player, "sword");
        swordWithoutLore(player);
        server.tick(60);
        // A full activated set gives 26, six above the default 20.
        assertEquals(26.0, maxHealth(player));
        assertNotNull(player.getInventory().getItemInMainHand().getItemMeta().getLore());

        reconfigure("performance.set-bonus-task-enabled", false);
        reconfigure("performance.item-lore-updates-enabled", false);
        player.getInventory().setHelmet(null);
        swordWithoutLore(player);
        // With both tasks off, removing the helmet changes nothing over 120 ticks: the bonus stays
        // at 26 and the lore stays null.
        server.tick(120);
        assertEquals(26.0, maxHealth(player));
        assertNull(player.getInventory().getItemInMainHand().getItemMeta().getLore());

        // The interval is set before re-enabling, so the restarted task runs within 20 ticks and,
        // with the set now broken, drops health back to 20.
        reconfigure("performance.set-bonus-task-interval-ticks", 20);
        reconfigure("performance.set-bonus-task-enabled", true);
        server.tick(20);
        assertEquals(20.0, maxHealth(player));
    }

    @Test
    void newerVersionIsWarnedOf() throws Exception {
        assertEquals(List.of("A newer DragonBuff version is available: 1.2.0 (current 1.0.0)",
                "Project page: http://localhost:" + site.getAddress().getPort() + "/newerVersionIsWarnedOf"), warnings());
    }

    @Test
    void equalVersionIsNotWarnedOf() throws Exception {
        assertEquals(List.of(), warnings());
    }

    @Test
    void unreadablePageIsNotWarnedOf() throws Exception {
        assertEquals(List.of(), warnings());
    }
}
