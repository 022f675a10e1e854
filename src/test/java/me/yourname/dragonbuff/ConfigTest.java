/*
 * Starts the plugin on an old version-6 config and checks that loading migrates it to version 14.
 * Also checks that a config YAML cannot parse is set aside and replaced by the defaults on reload.
 */
package me.yourname.dragonbuff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** Config bootstrap, migration and repair (J57): an old server's config.yml. */
class ConfigTest extends PluginTest {

    /**
     * The old keys are added on top of the base test config.
     */
    @Override
    String config() {
        // custom-name is "&5Дракон" saved as UTF-8 and read back as windows-1251
        return super.config() + """
                config-version: 6
                dragon:
                  custom-name: "&5\u0420\u201d\u0421\u0402\u0420\u00b0\u0420\u0454\u0420\u0455\u0420\u0405"
                items:
                  sword: {ability-trigger: SNEAK_RIGHT_CLICK}
                  mace: {ability-trigger: RIGHT_CLICK}
                  spear: {base-material: DIAMOND_HOE}
                  dynamite: {stage-1: {set-fire: false}}
                performance: {set-bonus-task-interval-ticks: 40, item-lore-update-interval-ticks: 20}
                """;
    }

    File configFile() {
        return new File(plugin.getDataFolder(), "config.yml");
    }

    /**
     * Migration rewrites the sword's SNEAK_RIGHT_CLICK to SNEAK_SWAP but keeps the mace's
     * RIGHT_CLICK. It raises the task intervals from 40 and 20 ticks to 60 and 40, turns stage-1
     * set-fire on, moves the spear base from DIAMOND_HOE to NETHERITE_HOE, and repairs the custom
     * name to "&5Дракон".
     */
    @Test
    void anOldConfigIsMigratedToVersion14() {
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(configFile());
        assertEquals(14, saved.getInt("config-version", 0));
        assertEquals("SNEAK_SWAP", saved.getString("items.sword.ability-trigger"));
        assertEquals("RIGHT_CLICK", saved.getString("items.mace.ability-trigger"));
        assertEquals(60, saved.getInt("performance.set-bonus-task-interval-ticks", 0));
        assertEquals(40, saved.getInt("performance.item-lore-update-interval-ticks", 0));
        assertTrue(saved.getBoolean("items.dynamite.stage-1.set-fire", false));
        assertEquals("NETHERITE_HOE", saved.getString("items.spear.base-material"));
        assertEquals("&5Дракон", saved.getString("dragon.custom-name"));
    }

    @Test
    void aBrokenConfigIsKeptAsConfigBrokenAndReplacedWithTheDefaults() throws Exception {
        // Lets the harness accept the SEVERE log this test produces.
        severeExpected = true;
        Files.writeString(configFile().toPath(), "dragon: [broken\n");
        server.dispatchCommand(server.getConsoleSender(), "dragonbuff reload");
        // The broken file is kept byte for byte.
        assertEquals("dragon: [broken\n", Files.readString(new File(plugin.getDataFolder(), "config.broken.yml").toPath()));
        YamlConfiguration restored = YamlConfiguration.loadConfiguration(configFile());
        assertEquals(14, restored.getInt("config-version", 0));
        // The mace trigger here is the default SNEAK_SWAP, not the RIGHT_CLICK that migration
        // kept, which shows the old settings were discarded.
        assertEquals("SNEAK_SWAP", restored.getString("items.mace.ability-trigger"));
        // Exactly one SEVERE record is logged.
        assertEquals(List.of("Config file is broken, restoring defaults."), logs.stream()
                .filter(r -> r.getLevel() == Level.SEVERE).map(LogRecord::getMessage).toList());
    }
}
