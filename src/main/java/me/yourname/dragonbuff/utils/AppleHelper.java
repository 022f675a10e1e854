/*
 * Gives enchanted golden apples with a colored display name to one player, or to every player in
 * the world named world_the_end. A reward config section supplies the on/off switch and the
 * amount, and its name chooses the message. Spectators get nothing, and apples that do not fit in
 * the inventory drop at the player's location.
 */
package me.yourname.dragonbuff.utils;

import me.yourname.dragonbuff.DragonBuffPlugin;

import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Утилита для выдачи зачарованных яблок игрокам
 */
public class AppleHelper {

    /**
     * Выдать зачарованные яблоки игроку
     * @param player игрок для выдачи
     * @param count количество яблок
     * @param message сообщение для оповещения
     */
    public static void giveApples(Player player, int count, String message) {
        if (count <= 0) return;

        if (player.getGameMode() == org.bukkit.GameMode.SPECTATOR) {
            return;
        }
        
        ItemStack enchantedApple = new ItemStack(org.bukkit.Material.ENCHANTED_GOLDEN_APPLE, count);
        ItemMeta meta = enchantedApple.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', "&6&lЗачарованное яблоко"));
            enchantedApple.setItemMeta(meta);
        }
        
        // addItem returns the stacks that did not fit. Dropping each of them means a full
        // inventory loses nothing.
        player.getInventory().addItem(enchantedApple).values()
                .forEach(left -> player.getWorld().dropItemNaturally(player.getLocation(), left));
        if (message != null && !message.isEmpty()) {
            // Example: count 3 turns "got %amount%" into "got 3".
            player.sendMessage(message.replace("%amount%", String.valueOf(count)));
        }
    }

    /**
     * Выдать зачарованные яблоки всем игрокам в мире END
     * @param rewardConfig конфигурация награды
     */
    public static void giveApplesToAllInEnd(ConfigurationSection rewardConfig) {
        if (rewardConfig == null) return;
        
        // The reward stays off unless enabled is explicitly true.
        boolean enabled = rewardConfig.getBoolean("enabled", false);

        if (!enabled) return;

        int amount = rewardConfig.getInt("amount", 0);
        // A section named spawn uses apples.spawn, and any other section name uses apples.phase3.
        String messageKey = rewardConfig.getName().equals("spawn") ? "apples.spawn" : "apples.phase3";
        String message = DragonBuffPlugin.getInstance().getMessageManager().getMessage(messageKey);

        if (amount <= 0) return;

        World theEnd = DragonBuffPlugin.getInstance().getServer().getWorld("world_the_end");
        if (theEnd == null) return;

        for (Player player : theEnd.getPlayers()) {
            giveApples(player, amount, message);
        }
    }
}
