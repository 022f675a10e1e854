package me.yourname.dragonbuff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class StartTest extends PluginTest {

    @Test
    void enablingWritesConfigAndLangAndRegistersCommandListenersAndRecipes() {
        File dataFolder = plugin.getDataFolder();
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        assertEquals(14, saved.getInt("config-version", 0));
        assertEquals("http://localhost:1/", saved.getString("updates.project-url"));
        assertTrue(new File(dataFolder, "lang/ru.yml").isFile());
        assertTrue(new File(dataFolder, "lang/en.yml").isFile());
        assertEquals(plugin, server.getPluginCommand("dragonbuff").getPlugin());
        assertEquals(27, server.getPluginManager().getListeners(plugin).size());
        assertNotNull(server.getRecipe(new NamespacedKey(plugin, "dragon_sword")));
    }
}
