/*
 * Loads localized chat text from YAML files in the plugin's lang folder and formats it for command
 * senders, players, server broadcasts, titles and the action bar. On construction and on each
 * reload it migrates legacy files, copies the bundled ru and en files if absent, picks a locale
 * from the plugin config, cleans the chosen file on disk, loads it and attaches the matching
 * bundled resource as defaults so keys missing from the file still resolve. Each lookup runs
 * through TextSanitizer.normalizeText and turns § into &. Single strings then get & color codes
 * translated, while lists keep the & codes. Replacement arguments are read as token/value pairs.
 */
package me.yourname.dragonbuff.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class MessageManager {
    /**
     * Used when no locale is configured, when a configured locale has no file, and as the bundled
     * resource for defaults when the chosen locale has none.
     */
    private static final String DEFAULT_LOCALE = "ru";

    private final JavaPlugin plugin;
    /**
     * Null until reloadMessages runs, so every reader checks it before use.
     */
    private FileConfiguration messagesConfig;
    private File messagesFile;
    private File messagesDirectory;
    /**
     * Can differ from the name of messagesFile: if "en" is chosen but lang/en.yml cannot be
     * created, the ru file is loaded while this stays "en".
     */
    private String currentLocale;

    public MessageManager(JavaPlugin plugin) {
        this.plugin = plugin;
        // saveDefaultMessages must run first because it sets messagesDirectory, which
        // resolveLocale and resolveLocaleFile build their paths from.
        saveDefaultMessages();
        reloadMessages();
    }

    public void saveDefaultMessages() {
        messagesDirectory = new File(plugin.getDataFolder(), "lang");
        messagesDirectory.mkdirs();
        // Migration runs before the bundled copies so that a migrated ru.yml already exists and
        // saveBundledLocale leaves it in place.
        migrateLegacyMessages();
        saveBundledLocale("ru");
        saveBundledLocale("en");
    }

    public void reloadMessages() {
        // Repeating the setup is harmless: every copy step skips targets that already exist, so
        // user edits are never overwritten.
        saveDefaultMessages();
        this.currentLocale = resolveLocale();
        this.messagesFile = resolveLocaleFile(currentLocale);
        // Cleans the file on disk before loading so the YAML parser never sees a byte-order mark
        // or characters outside the YAML printable set.
        sanitizeMessagesFile();
        this.messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);

        // The defaults come from the jar, so a key deleted from the user's file still resolves
        // through contains() and getString().
        InputStream defaultStream = plugin.getResource("messages/" + currentLocale + ".yml");
        if (defaultStream == null) {
            defaultStream = plugin.getResource("messages/" + DEFAULT_LOCALE + ".yml");
        }
        if (defaultStream == null) {
            // With no bundled resource the config is used without defaults, and missing keys yield
            // the "Missing message" text.
            return;
        }
        YamlConfiguration defaultConfig = YamlConfiguration.loadConfiguration(
                new InputStreamReader(defaultStream, StandardCharsets.UTF_8));
        messagesConfig.setDefaults(defaultConfig);
    }

    public String getMessage(String key) {
        // A missing key still produces visible red text naming the key, so the caller never gets
        // null.
        String fallback = "&cMissing message: " + key;
        String message = messagesConfig == null || !contains(key) ? fallback : messagesConfig.getString(key);
        message = TextSanitizer.normalizeText(message).replace('§', '&');
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    /**
     * Replacements are token/value pairs applied in order to the already colored text; an odd
     * trailing token is ignored. For example, ("{p}", "Steve", "{n}") replaces only {p}. Because
     * color codes are translated before this step, any & codes inside a value stay literal.
     */
    public String getMessage(String key, String... replacements) {
        String message = getMessage(key);
        for (int i = 0; i < replacements.length; i += 2) {
            if (i + 1 < replacements.length) {
                message = message.replace(replacements[i], replacements[i + 1]);
            }
        }
        return message;
    }

    /**
     * Returns the text with & codes left untranslated, unlike getMessage. A key holding a single
     * string becomes a one-element list, and a key with neither a list nor a string gives an empty
     * list.
     */
    public List<String> getStringList(String key, String... replacements) {
        if (messagesConfig == null) {
            return List.of();
        }

        List<String> messages = messagesConfig.getStringList(key);
        if (messages.isEmpty()) {
            String single = messagesConfig.getString(key);
            if (single == null) {
                return List.of();
            }
            messages = List.of(single);
        }

        List<String> translated = new ArrayList<>(messages.size());
        for (String message : messages) {
            String value = TextSanitizer.normalizeText(message).replace('§', '&');
            for (int i = 0; i < replacements.length; i += 2) {
                if (i + 1 < replacements.length) {
                    value = value.replace(replacements[i], replacements[i + 1]);
                }
            }
            translated.add(value);
        }
        return translated;
    }

    /**
     * Checks the loaded file and then the bundled defaults, so a key is found if either one has
     * it.
     */
    public boolean contains(String key) {
        return messagesConfig != null && (messagesConfig.contains(key)
                || messagesConfig.getDefaults() != null && messagesConfig.getDefaults().contains(key));
    }

    public String getCurrentLocale() {
        return currentLocale == null ? DEFAULT_LOCALE : currentLocale;
    }

    public void sendMessage(CommandSender sender, String key) {
        sender.sendMessage(getMessage(key));
    }

    public void sendMessage(CommandSender sender, String key, String... replacements) {
        sender.sendMessage(getMessage(key, replacements));
    }

    public void sendMessage(Player player, String key) {
        player.sendMessage(getMessage(key));
    }

    public void sendMessage(Player player, String key, String... replacements) {
        player.sendMessage(getMessage(key, replacements));
    }

    public void broadcastMessage(String key) {
        plugin.getServer().broadcastMessage(getMessage(key));
    }

    public void broadcastMessage(String key, String... replacements) {
        plugin.getServer().broadcastMessage(getMessage(key, replacements));
    }

    public void sendTitle(Player player, String titleKey, String subtitleKey,
                          int fadeIn, int stay, int fadeOut) {
        // Both keys go through getMessage, so a missing subtitle key shows the "Missing message"
        // text rather than an empty subtitle.
        player.sendTitle(getMessage(titleKey), getMessage(subtitleKey), fadeIn, stay, fadeOut);
    }

    public void sendActionBar(Player player, String key) {
        // getMessage returns text with § codes, which fromLegacyText turns into colored components
        // for the action bar.
        player.spigot().sendMessage(
                ChatMessageType.ACTION_BAR,
                TextComponent.fromLegacyText(getMessage(key))
        );
    }

    public void sendActionBar(Player player, String key, String... replacements) {
        player.spigot().sendMessage(
                ChatMessageType.ACTION_BAR,
                TextComponent.fromLegacyText(getMessage(key, replacements))
        );
    }

    /**
     * Writes the in-memory config back to the chosen locale file. A write failure is only logged.
     */
    public void saveMessages() {
        if (messagesConfig == null || messagesFile == null) {
            return;
        }
        try {
            messagesConfig.save(messagesFile);
        } catch (IOException exception) {
            plugin.getLogger().severe("Could not save " + messagesFile.getName() + ": " + exception.getMessage());
        }
    }

    public FileConfiguration getConfig() {
        return messagesConfig;
    }

    /**
     * Uses the configured text when the key exists, otherwise the given fallback. In the fallback
     * branch, replacements are applied before & codes are translated, so & codes inside
     * replacement values are colored there but not in the getMessage branch.
     */
    public String formatWithFallback(String key, String fallback, String... replacements) {
        if (contains(key)) {
            return getMessage(key, replacements);
        }
        String message = TextSanitizer.normalizeText(fallback).replace('§', '&');
        for (int i = 0; i < replacements.length; i += 2) {
            if (i + 1 < replacements.length) {
                message = message.replace(replacements[i], replacements[i + 1]);
            }
        }
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    /**
     * Mirrors formatWithFallback for lists. Neither branch translates & codes.
     */
    public List<String> formatListWithFallback(String key, List<String> fallback, String... replacements) {
        if (contains(key)) {
            return getStringList(key, replacements);
        }

        List<String> translated = new ArrayList<>(fallback.size());
        for (String message : fallback) {
            String value = TextSanitizer.normalizeText(message).replace('§', '&');
            for (int i = 0; i < replacements.length; i += 2) {
                if (i + 1 < replacements.length) {
                    value = value.replace(replacements[i], replacements[i + 1]);
                }
            }
            translated.add(value);
        }
        return translated;
    }

    /**
     * Reads the whole file as UTF-8 and rewrites it only when sanitizing changed something, so an
     * already clean file is left unchanged.
     */
    private void sanitizeMessagesFile() {
        if (messagesFile == null || !messagesFile.exists()) {
            return;
        }
        try {
            String original = Files.readString(messagesFile.toPath(), StandardCharsets.UTF_8);
            String sanitized = TextSanitizer.sanitizeYamlText(original);
            if (!original.equals(sanitized)) {
                Files.writeString(messagesFile.toPath(), sanitized, StandardCharsets.UTF_8);
            }
        } catch (IOException ignored) {
            // Leave the file untouched when it cannot be read or rewritten.
        }
    }

    /**
     * Copies messages/<locale>.yml from the jar into lang/ only when the target does not exist
     * yet. If the jar has no such resource, nothing happens.
     */
    private void saveBundledLocale(String locale) {
        File target = new File(messagesDirectory, locale + ".yml");
        if (target.exists()) {
            return;
        }
        try (InputStream in = plugin.getResource("messages/" + locale + ".yml")) {
            if (in == null) {
                return;
            }
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            plugin.getLogger().severe("Could not create locale " + locale + ".yml: " + exception.getMessage());
        }
    }

    /**
     * A top-level messages.yml becomes lang/ru.yml, and each .yml file in a legacy messages/
     * folder is copied under the same name. Every copy is skipped when its target already exists,
     * and a failed copy is logged while the rest continue.
     */
    private void migrateLegacyMessages() {
        File legacyFile = new File(plugin.getDataFolder(), "messages.yml");
        File legacyDirectory = new File(plugin.getDataFolder(), "messages");
        File russianTarget = new File(messagesDirectory, "ru.yml");

        if (legacyFile.exists() && !russianTarget.exists()) {
            try {
                Files.copy(legacyFile.toPath(), russianTarget.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException exception) {
                plugin.getLogger().severe("Could not migrate legacy messages.yml: " + exception.getMessage());
            }
        }

        if (!legacyDirectory.isDirectory()) {
            return;
        }
        // The filter lowercases names, so "EN.YML" also matches.
        File[] files = legacyDirectory.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
        // listFiles returns null on an I/O error, which is treated like an empty folder.
        if (files == null) {
            return;
        }
        for (File file : files) {
            File target = new File(messagesDirectory, file.getName());
            if (!target.exists()) {
                try {
                    Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException exception) {
                    plugin.getLogger().severe("Could not migrate locale " + file.getName() + ": " + exception.getMessage());
                }
            }
        }
    }

    /**
     * Reads "locale" first and then "language", defaulting to ru. The value is lowercased, trimmed
     * and has '-' turned into '_'; for example, "EN-us" becomes "en_us" and maps to "en". Any
     * other name is kept only if lang/<name>.yml exists, otherwise ru is used.
     */
    private String resolveLocale() {
        String configured = plugin.getConfig().getString("locale");
        if (configured == null || configured.isBlank()) {
            configured = plugin.getConfig().getString("language", DEFAULT_LOCALE);
        }
        String locale = configured.toLowerCase(Locale.ROOT).trim().replace('-', '_');
        if (locale.equals("ru") || locale.equals("ru_ru")) {
            return "ru";
        }
        if (locale.equals("en") || locale.equals("en_us") || locale.equals("en_gb")) {
            return "en";
        }
        return new File(messagesDirectory, locale + ".yml").exists() ? locale : DEFAULT_LOCALE;
    }

    /**
     * Falls back to the ru file, recreating it from the jar first if the user deleted it.
     */
    private File resolveLocaleFile(String locale) {
        File file = new File(messagesDirectory, locale + ".yml");
        if (file.exists()) {
            return file;
        }
        saveBundledLocale(DEFAULT_LOCALE);
        return new File(messagesDirectory, DEFAULT_LOCALE + ".yml");
    }
}
