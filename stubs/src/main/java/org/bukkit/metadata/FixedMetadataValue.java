/* Stand-in of the Spigot 1.21.1 API (org.bukkit), written for DragonBuff from its calls; not Spigot's code. */
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class FixedMetadataValue implements MetadataValue {
    private final Plugin owningPlugin;
    private final Object value;

    public FixedMetadataValue(Plugin owningPlugin, Object value) {
        this.owningPlugin = owningPlugin;
        this.value = value;
    }

    public Object value() { return value; }
    public Plugin getOwningPlugin() { return owningPlugin; }

    public int asInt() {
        // An unparsable string throws here; Spigot gives 0 for it.
        return value instanceof Number n ? n.intValue() : value instanceof String s ? Integer.parseInt(s.trim()) : 0;
    }

    public long asLong() {
        return value instanceof Number n ? n.longValue() : value instanceof String s ? Long.parseLong(s.trim()) : 0L;
    }

    public String asString() {
        return value == null ? "" : value.toString();
    }
}
