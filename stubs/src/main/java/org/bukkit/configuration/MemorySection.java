/* Stand-in of the Spigot 1.21.1 API (org.bukkit), written for DragonBuff from its calls; not Spigot's code. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.inventory.ItemStack;

/** A section of nested LinkedHashMaps; dotted paths; the root is a MemoryConfiguration holding the defaults. */
public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection parent;
    private final String name;

    protected MemorySection() {
        this(null, "");
    }

    private MemorySection(MemorySection parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    private String fullPath(String path) {
        if (parent == null) {
            return path;
        }
        String own = parent.fullPath(name);
        return path.isEmpty() ? own : own + "." + path;
    }

    private Configuration defaults() {
        MemorySection root = this;
        while (root.parent != null) {
            root = root.parent;
        }
        return root instanceof MemoryConfiguration configuration ? configuration.getDefaults() : null;
    }

    private boolean copyDefaults() {
        MemorySection root = this;
        while (root.parent != null) {
            root = root.parent;
        }
        return root instanceof FileConfiguration file && file.options().copyDefaults();
    }

    private Object getDefault(String path) {
        return defaults() instanceof MemorySection section ? section.get(fullPath(path)) : null;
    }

    /** The section holding the given path's parent, created on the way when asked. */
    private MemorySection walk(String path, boolean create) {
        MemorySection section = this;
        int dot = path.lastIndexOf('.');
        if (dot < 0) {
            return section;
        }
        for (String node : path.substring(0, dot).split("\\.")) {
            Object child = section.map.get(node);
            if (!(child instanceof MemorySection)) {
                if (!create) {
                    return null;
                }
                child = new MemorySection(section, node);
                section.map.put(node, child);
            }
            section = (MemorySection) child;
        }
        return section;
    }

    private Object raw(String path) {
        MemorySection section = walk(path, false);
        return section == null ? null : section.map.get(path.substring(path.lastIndexOf('.') + 1));
    }

    /** The value as getX(path, def) sees it: only the set value, never the defaults. */
    private Object lookup(String path) {
        return raw(path);
    }

    private Object get(String path) {
        if (path.isEmpty()) {
            return this;
        }
        Object value = raw(path);
        return value != null ? value : getDefault(path);
    }

    @Override
    public void set(String path, Object value) {
        // Unlike Spigot, an empty path is not rejected but stored under the key "", and a Map
        // value is turned into a nested section here. Spigot's set stores a Map as it is; only
        // createSection or loading builds sections from maps.
        MemorySection section = walk(path, value != null);
        if (section == null) {
            return;
        }
        String key = path.substring(path.lastIndexOf('.') + 1);
        if (value == null) {
            section.map.remove(key);
        } else if (value instanceof Map<?, ?> values) {
            MemorySection child = new MemorySection(section, key);
            section.map.put(key, child);
            child.fill(values);
        } else {
            section.map.put(key, value);
        }
    }

    /** Replaces the content with the given map; nested maps become sections. */
    protected void fill(Map<?, ?> values) {
        map.clear();
        values.forEach((key, value) -> {
            String node = String.valueOf(key);
            if (value instanceof Map<?, ?> nested) {
                MemorySection child = new MemorySection(this, node);
                map.put(node, child);
                child.fill(nested);
            } else if (value != null) {
                map.put(node, value);
            }
        });
    }

    /** The keys of this section (dotted below it when deep) with their values; the missing defaults come first once copyDefaults is on. */
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        // Here only a FileConfiguration root is asked for copyDefaults. Spigot reads the option
        // from any Configuration root, so in this stub a plain MemoryConfiguration root never
        // copies defaults.
        if (copyDefaults() && getDefault("") instanceof MemorySection defaults) {
            values.putAll(defaults.getValues(deep));
        }
        map.forEach((key, value) -> {
            values.put(key, value);
            if (deep && value instanceof MemorySection section) {
                section.getValues(true).forEach((sub, subValue) -> values.put(key + "." + sub, subValue));
            }
        });
        return values;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = raw(path);
        if (value != null) {
            return value instanceof ConfigurationSection section ? section : null;
        }
        if (!(getDefault(path) instanceof ConfigurationSection)) {
            return null;
        }
        set(path, Map.of());
        return (ConfigurationSection) raw(path);
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def == null ? null : def.toString());
    }

    @Override
    public String getString(String path, String def) {
        Object value = lookup(path);
        return value != null ? value.toString() : def;
    }

    @Override
    public int getInt(String path, int def) {
        return lookup(path) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return lookup(path) instanceof Number number ? number.longValue() : def;
    }

    @Override
    public double getDouble(String path, double def) {
        return lookup(path) instanceof Number number ? number.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return lookup(path) instanceof Boolean value ? value : def;
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        return lookup(path) instanceof List<?> list ? list : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> strings = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object element : list) {
                // Number covers more types than Spigot's fixed set of primitive wrappers, so a
                // value such as a BigInteger also becomes a string here but is skipped by Spigot.
                if (element instanceof String || element instanceof Number || element instanceof Boolean || element instanceof Character) {
                    strings.add(String.valueOf(element));
                }
            }
        }
        return strings;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> maps = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object element : list) {
                if (element instanceof Map<?, ?> map) {
                    maps.add(map);
                }
            }
        }
        return maps;
    }

    @Override
    public ItemStack getItemStack(String path) {
        return get(path) instanceof ItemStack item ? item : null;
    }
}
