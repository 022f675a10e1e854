/*
 * Checks what a first start leaves behind: config.yml with config-version 14 and the owner's
 * update URL kept, both lang files, the dragonbuff command bound to the plugin, 27 registered
 * listeners, the dragon_sword recipe and five advancements. It then loads the config.yml bundled
 * with the plugin and puts the owner's URL into it. The written file has to equal the result as
 * parsed YAML, so the first start changes nothing else.
 */
package me.yourname.dragonbuff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

class StartTest extends PluginTest {

    @Test
    void enablingWritesConfigAndLangAndRegistersCommandListenersAndRecipes() throws Exception {
        File dataFolder = plugin.getDataFolder();
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        assertEquals(14, saved.getInt("config-version", 0));
        assertEquals("http://localhost:1/", saved.getString("updates.project-url"));
        assertTrue(new File(dataFolder, "lang/ru.yml").isFile());
        assertTrue(new File(dataFolder, "lang/en.yml").isFile());
        assertEquals(plugin, server.getPluginCommand("dragonbuff").getPlugin());
        assertEquals(27, server.getPluginManager().getListeners(plugin).size());
        assertNotNull(server.getRecipe(new NamespacedKey(plugin, "dragon_sword")));
        for (String id : List.of("dragon_sword_crafted", "dragon_totem_crafted", "dragon_full_set", "dragon_boss_slayer",
                "dragon_wither_slayer")) {
            assertNotNull(server.getAdvancement(new NamespacedKey(plugin, id)), id);
        }
        // the defaults are written as shipped: the migration leaves a fresh install alone
        Map<String, Map<String, Object>> shipped = new Yaml().load(getClass().getResourceAsStream("/config.yml"));
        // The owner's URL is the only expected difference from the shipped file.
        shipped.get("updates").put("project-url", "http://localhost:1/");
        // Both sides are compared as parsed maps, so key order, comments and formatting do not
        // matter.
        assertEquals(shipped, new Yaml().load(Files.readString(new File(dataFolder, "config.yml").toPath())));
    }
}
