/* Stand-in of the Spigot 1.21.1 API (org.bukkit), written for DragonBuff from its calls; not Spigot's code. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class YamlConfiguration extends FileConfiguration {
    private static final Logger LOGGER = Logger.getLogger(YamlConfiguration.class.getName());

    /** Never throws: a missing file gives an empty config, a bad one is logged and gives an empty config. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
        } catch (IOException | InvalidConfigurationException exception) {
            LOGGER.log(Level.SEVERE, "Cannot load " + file, exception);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException exception) {
            LOGGER.log(Level.SEVERE, "Cannot load configuration from stream", exception);
        }
        return config;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object data;
        try {
            // Comments in the text are dropped here, unlike Spigot's loader, which keeps header
            // and key comments and writes them back out in saveToString.
            data = revive(new Yaml(new SafeConstructor(new LoaderOptions())).load(contents));
        } catch (RuntimeException exception) {
            throw new InvalidConfigurationException("Invalid YAML: " + exception.getMessage(), exception);
        }
        if (data != null && !(data instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a map", null);
        }
        fill(data == null ? Map.of() : (Map<?, ?>) data);
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setSplitLines(false);
        String dump = new Yaml(options).dump(plain(this));
        return dump.equals("{}\n") ? "" : dump;
    }

    /** Maps with a "==" key become the objects they describe, innermost first. */
    private static Object revive(Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> result = new LinkedHashMap<>();
            map.forEach((key, child) -> result.put(String.valueOf(key), revive(child)));
            return result.containsKey("==") ? ConfigurationSerialization.deserializeObject(result) : result;
        }
        if (value instanceof List<?> list) {
            List<Object> result = new ArrayList<>();
            list.forEach(child -> result.add(revive(child)));
            return result;
        }
        return value;
    }

    /** Sections and serializable objects as plain maps ("==" naming the class), for snakeyaml. */
    private static Object plain(Object value) {
        Map<Object, Object> result = new LinkedHashMap<>();
        if (value instanceof MemorySection section) {
            section.getValues(false).forEach((key, child) -> result.put(key, plain(child)));
        } else if (value instanceof ConfigurationSerializable serializable) {
            // The "==" value is always the full class name here. Spigot writes
            // ConfigurationSerialization's alias, which is a @SerializableAs or registered name
            // when there is one and the class name otherwise.
            result.put("==", serializable.getClass().getName());
            serializable.serialize().forEach((key, child) -> result.put(key, plain(child)));
        } else if (value instanceof Map<?, ?> map) {
            map.forEach((key, child) -> result.put(key, plain(child)));
        } else if (value instanceof Collection<?> collection) {
            List<Object> list = new ArrayList<>();
            collection.forEach(child -> list.add(plain(child)));
            return list;
        } else {
            return value;
        }
        return result;
    }
}
