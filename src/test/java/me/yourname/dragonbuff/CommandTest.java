package me.yourname.dragonbuff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EnderDragon;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import me.yourname.dragonbuff.items.DragonItems;

import host.HostConsole;
import host.HostPlayer;

/** /dragonbuff reload, give, gui and spawnphase (J1-J4), their refusals and tab completion. */
class CommandTest extends PluginTest {

    @Override
    String config() {
        // Adds a custom phase "storm" with 1500 health, so spawnphase and tab completion list it
        // after phase1-3.
        return super.config() + "dragon:\n  custom-phases:\n    order: [storm]\n    phases:\n      storm:\n        health: 1500\n";
    }

    /**
     * Colour codes are stripped, so the expected text holds no formatting.
     */
    String console(String command) {
        HostConsole console = server.getConsoleSender();
        server.dispatchCommand(console, command);
        return ChatColor.stripColor(console.getMessages().get(console.getMessages().size() - 1));
    }

    static String said(HostPlayer player) {
        List<String> messages = player.getMessages();
        return ChatColor.stripColor(messages.get(messages.size() - 1));
    }

    /**
     * The sword recipe is disabled on disk only. Reload drops that one recipe and keeps the totem.
     */
    @Test
    void reloadRereadsConfigAndReregistersRecipes() throws Exception {
        File file = new File(plugin.getDataFolder(), "config.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        yaml.set("crafting.recipes.sword.enabled", false);
        yaml.save(file);
        NamespacedKey sword = new NamespacedKey(plugin, "dragon_sword");
        assertNotNull(server.getRecipe(sword));

        assertEquals("Конфиг и сообщения перезагружены.", console("dragonbuff reload"));
        assertNull(server.getRecipe(sword));
        assertNotNull(server.getRecipe(new NamespacedKey(plugin, "dragon_totem")));
    }

    /**
     * A Russian alias, a dashed alias and a partial player name "ste" are all accepted. A missing
     * amount gives 1, and each item takes the next free slot.
     */
    @Test
    void giveTakesRussianAndEnglishAliases() {
        HostPlayer steve = join("Steve");
        assertEquals("Выдано 3 x Драконий слиток игроку Steve", console("dragonbuff give Steve слиток 3"));
        assertEquals("Выдано 1 x Пустотный слиток игроку Steve", console("dragonbuff give ste void-ingot"));
        ItemStack ingots = steve.getInventory().getItem(0);
        assertEquals(Material.NETHERITE_INGOT, ingots.getType());
        assertEquals(3, ingots.getAmount());
        assertTrue(DragonItems.isDragonIngot(ingots));
        assertEquals("[Материал] Используется для крафта драконьих предметов",
                ChatColor.stripColor(ingots.getItemMeta().getLore().get(0)));
        assertTrue(DragonItems.isVoidIngot(steve.getInventory().getItem(1)));
    }

    @Test
    void guiOpensTheMainMenu() {
        HostPlayer admin = join("Admin");
        admin.performCommand("dragonbuff gui");
        assertEquals("Меню DragonBuff открыто.", said(admin));
        assertEquals("DragonBuff GUI", ChatColor.stripColor(admin.getOpenInventory().getTitle()));
    }

    @Test
    void spawnphaseSpawnsADragonAboveThePlayer() {
        HostPlayer admin = join("Admin");
        admin.performCommand("dragonbuff spawnphase storm");
        assertEquals("Дракон призван: Storm", said(admin));
        List<EnderDragon> dragons = List.copyOf(admin.getWorld().getEntitiesByClass(EnderDragon.class));
        assertEquals(1, dragons.size());
        // The dragon is spawned 8 blocks above the player.
        assertEquals(admin.getLocation().getY() + 8, dragons.get(0).getLocation().getY());
    }

    /**
     * The guest joins without permissions, and every subcommand is refused before its arguments
     * are read. The console is refused the player-only subcommands and gets one message per
     * argument error.
     */
    @Test
    void refusals() {
        HostPlayer guest = server.join("Guest", false);
        for (String sub : List.of("reload", "give Guest ingot", "gui", "spawnphase phase1")) {
            guest.performCommand("dragonbuff " + sub);
            assertEquals("У вас нет прав на эту команду.", said(guest), sub);
        }
        assertNull(guest.getInventory().getItem(0));
        assertEquals("Эту подкоманду может использовать только игрок.", console("dragonbuff gui"));
        assertEquals("Эту подкоманду может использовать только игрок.", console("dragonbuff spawnphase phase1"));
        assertEquals("Игрок не найден.", console("dragonbuff give Nobody ingot"));
        assertEquals("Неизвестный предмет.", console("dragonbuff give Guest diamond"));
        assertEquals("Неверное количество.", console("dragonbuff give Guest ingot lots"));
        assertEquals("Использование: /dragonbuff give <игрок> <предмет> [количество]", console("dragonbuff give Guest"));
        assertEquals("Неизвестная подкоманда. Доступны: reload, give, gui, spawnphase", console("dragonbuff fly"));
        assertEquals("Использование: /dragonbuff <reload|give|gui|spawnphase>", console("dragonbuff"));
        // None of the refused or failed gives put anything in the inventory.
        assertNull(guest.getInventory().getItem(0));

        HostPlayer admin = join("Admin");
        admin.performCommand("dragonbuff spawnphase phase9");
        assertEquals("Неизвестная фаза дракона.", said(admin));
        assertTrue(admin.getWorld().getEntitiesByClass(EnderDragon.class).isEmpty());
    }

    @Test
    void tabCompletesSubcommandsPlayersItemsAndPhases() {
        join("Steve");
        CommandSender console = server.getConsoleSender();
        var command = server.getPluginCommand("dragonbuff");
        assertEquals(List.of("reload", "give", "gui", "spawnphase"), command.tabComplete(console, "dragonbuff", new String[] {""}));
        assertEquals(List.of("Steve"), command.tabComplete(console, "dragonbuff", new String[] {"give", ""}));
        // The third argument of give completes to 14 item ids.
        assertEquals(14, command.tabComplete(console, "dragonbuff", new String[] {"give", "Steve", ""}).size());
        assertEquals(List.of("phase1", "phase2", "phase3", "storm"), command.tabComplete(console, "dragonbuff", new String[] {"spawnphase", ""}));
    }
}
