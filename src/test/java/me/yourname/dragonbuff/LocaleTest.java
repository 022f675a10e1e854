/*
 * Checks which language the plugin answers in after a reload. Each test edits config.yml on disk,
 * runs /dragonbuff reload from the console, and compares the console's last reply with its colours
 * removed. The config override starts every test with locale en on top of the base config, so a
 * plain reload answers in English until a test changes the key. The tests cover an unknown locale,
 * older message files being picked up per locale, a lang file that lacks keys, and the language
 * key used on its own.
 */
package me.yourname.dragonbuff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** Localisation (J58): locale names the lang/ file the messages come from; ru is the fallback. */
class LocaleTest extends PluginTest {

    @Override
    String config() {
        // Appends to the parent's text rather than replacing it, so the update check still points
        // at the local machine.
        return super.config() + "locale: en\n";
    }

    /** Sets locale in config.yml as the server owner does, then /dragonbuff reload; gives the console's answer. */
    String reloadWith(String locale) throws Exception {
        File file = new File(plugin.getDataFolder(), "config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        // A null locale removes the key from the YAML, which languageAloneSetsTheLocale relies on
        // so that only its language key is left.
        config.set("locale", locale);
        config.save(file);
        return console("dragonbuff reload");
    }

    /** Runs a command on the console; gives its last answer. */
    String console(String command) {
        server.dispatchCommand(server.getConsoleSender(), command);
        List<String> messages = server.getConsoleSender().getMessages();
        // Takes only the newest console message; if the console received nothing, get(-1) throws.
        return ChatColor.stripColor(messages.get(messages.size() - 1));
    }

    @Test
    void enAnswersInEnglishAndAnUnknownLocaleInRussian() throws Exception {
        assertEquals("Config and messages have been reloaded.", reloadWith("en"));
        // An unknown locale such as fr gets the Russian reply.
        assertEquals("Конфиг и сообщения перезагружены.", reloadWith("fr"));
    }

    @Test
    void legacyMessageFilesMoveIntoLangWhereALocaleFindsThem() throws Exception {
        File data = plugin.getDataFolder();
        new File(data, "messages").mkdirs();
        Files.writeString(new File(data, "messages/de.yml").toPath(), "command:\n  reload:\n    success: Neu geladen\n");
        // With lang/ru.yml gone, the top-level messages.yml is expected to supply the ru text, and
        // messages/de.yml the de text.
        Files.delete(new File(data, "lang/ru.yml").toPath());
        Files.writeString(new File(data, "messages.yml").toPath(), "command:\n  reload:\n    success: Старый текст\n");
        assertEquals("Neu geladen", reloadWith("de"));
        assertEquals("Старый текст", reloadWith("ru"));
    }

    @Test
    void aKeyTheLangFileLacksAnswersWithTheBundledText() throws Exception {
        Files.writeString(new File(plugin.getDataFolder(), "lang/en.yml").toPath(), "command:\n  reload:\n    success: Reloaded\n");
        assertEquals("Reloaded", reloadWith("en"));
        // en.yml now holds only the reload key, so this reply for an unknown subcommand has to
        // come from the text bundled with the plugin.
        assertEquals("Unknown subcommand. Available: reload, give, gui, spawnphase", console("dragonbuff nosuch"));
    }

    @Test
    void languageAloneSetsTheLocale() throws Exception {
        File file = new File(plugin.getDataFolder(), "config.yml");
        Files.writeString(file.toPath(), Files.readString(file.toPath()) + "language: en\n");
        // Passing null deletes locale, so only the appended language: en can make the answer
        // English.
        assertEquals("Config and messages have been reloaded.", reloadWith(null));
    }
}
