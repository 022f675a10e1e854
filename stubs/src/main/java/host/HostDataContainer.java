/* Stand-in of the Spigot 1.21.1 server (the host), written for DragonBuff from its calls; not CraftBukkit's code. */
package host;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Typed key-value store of entities and item metas; values are kept in their primitive form. */
public class HostDataContainer implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(key, type.toPrimitive(value));
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getPrimitiveType().isInstance(values.get(key));
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object raw = values.get(key);
        if (raw == null) {
            return null;
        }
        if (!type.getPrimitiveType().isInstance(raw)) {
            throw new IllegalArgumentException("The found tag of " + key + " is " + raw.getClass().getSimpleName());
        }
        return type.fromPrimitive(type.getPrimitiveType().cast(raw));
    }

    @Override
    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        C value = get(key, type);
        return value != null ? value : defaultValue;
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    @Override
    public Set<NamespacedKey> getKeys() {
        return Set.copyOf(values.keySet());
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    public HostDataContainer copy() {
        HostDataContainer copy = new HostDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) -> map.put(key.toString(), List.of(value.getClass().getSimpleName(), value)));
        return map;
    }

    static HostDataContainer deserialize(Map<?, ?> map) {
        HostDataContainer container = new HostDataContainer();
        map.forEach((key, raw) -> {
            List<?> entry = (List<?>) raw;
            Object value = entry.get(1);
            // A value of any type not named here, such as Float, Short or an array, comes back as
            // a String and so fails has() for its own type. Bukkit keeps each primitive type it
            // supports.
            Object typed = switch (String.valueOf(entry.get(0))) {
                case "Byte" -> ((Number) value).byteValue();
                case "Integer" -> ((Number) value).intValue();
                case "Long" -> ((Number) value).longValue();
                case "Double" -> ((Number) value).doubleValue();
                default -> String.valueOf(value);
            };
            container.values.put(NamespacedKey.fromString(String.valueOf(key)), typed);
        });
        return container;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HostDataContainer other && other.values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
