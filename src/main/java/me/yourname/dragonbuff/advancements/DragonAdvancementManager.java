/*
 * Loads advancement definitions bundled as JSON resources in the plugin jar into the server under
 * the plugin's namespace, then grants them to players on request. registerAdvancements must run
 * before award, because award silently does nothing for a key the server does not know. Keys
 * passed to award must match the short keys used at registration.
 */
package me.yourname.dragonbuff.advancements;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import me.yourname.dragonbuff.DragonBuffPlugin;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.advancement.Advancement;
import org.bukkit.entity.Player;

public class DragonAdvancementManager {

    private final DragonBuffPlugin plugin;

    public DragonAdvancementManager(DragonBuffPlugin plugin) {
        this.plugin = plugin;
    }

    public void registerAdvancements() {
        register("dragon_sword_crafted", "data/dragonbuff/advancements/dragon_sword_crafted.json");
        register("dragon_totem_crafted", "data/dragonbuff/advancements/dragon_totem_crafted.json");
        register("dragon_full_set", "data/dragonbuff/advancements/dragon_full_set.json");
        register("dragon_boss_slayer", "data/dragonbuff/advancements/dragon_boss_slayer.json");
        register("dragon_wither_slayer", "data/dragonbuff/advancements/dragon_wither_slayer.json");
    }

    /**
     * Grants every criterion still remaining, so the advancement completes however many criteria
     * its JSON defines; an already completed advancement has no remaining criteria and is left
     * unchanged.
     */
    public void award(Player player, String advancementKey) {
        NamespacedKey key = new NamespacedKey(plugin, advancementKey);
        Advancement advancement = Bukkit.getAdvancement(key);
        if (advancement == null) {
            return;
        }

        var progress = player.getAdvancementProgress(advancement);
        for (String criteria : progress.getRemainingCriteria()) {
            progress.awardCriteria(criteria);
        }
    }

    private void register(String key, String resourcePath) {
        NamespacedKey namespacedKey = new NamespacedKey(plugin, key);
        // Skips keys the server already knows, so each key is loaded at most once per server.
        if (Bukkit.getAdvancement(namespacedKey) != null) {
            return;
        }

        try (InputStream input = plugin.getResource(resourcePath)) {
            // A missing resource returns quietly without logging anything.
            if (input == null) {
                return;
            }
            String json = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            Bukkit.getUnsafe().loadAdvancement(namespacedKey, json);
        } catch (IOException exception) {
            plugin.getLogger().severe("Could not read advancement " + key + ": " + exception.getMessage());
        } catch (Exception exception) {
            plugin.getLogger().severe("Could not load advancement " + key + ": " + exception.getMessage());
        }
    }
}
