/* Stand-in of the Spigot 1.21.1 API (org.bukkit), written for DragonBuff from its calls; not Spigot's code. */
package org.bukkit.configuration.serialization;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

/** Turns a map carrying "==" (a class name) back into its object through the class's static deserialize(Map). */
public final class ConfigurationSerialization {
    private ConfigurationSerialization() {
    }

    public static ConfigurationSerializable deserializeObject(Map<String, ?> args) {
        String alias = String.valueOf(args.get("=="));
        try {
            Method method = find(alias).getMethod("deserialize", Map.class);
            if (!Modifier.isStatic(method.getModifiers())) {
                throw new IllegalArgumentException(alias + " has no static deserialize(Map)");
            }
            return (ConfigurationSerializable) method.invoke(null, args);
        } catch (ReflectiveOperationException | ClassCastException exception) {
            throw new IllegalArgumentException("Could not deserialize " + alias, exception);
        }
    }

    private static Class<? extends ConfigurationSerializable> find(String alias) throws ClassNotFoundException {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        if (context != null) {
            try {
                return Class.forName(alias, true, context).asSubclass(ConfigurationSerializable.class);
            } catch (ClassNotFoundException ignored) {
            }
        }
        return Class.forName(alias, true, ConfigurationSerialization.class.getClassLoader()).asSubclass(ConfigurationSerializable.class);
    }
}
