/* Stand-in of the Spigot 1.21.1 API (org.bukkit), written for DragonBuff from its calls; not Spigot's code. */
package org.bukkit.event;

public abstract class Event {
    public String getEventName() { return getClass().getSimpleName(); }

    /**
     * Spigot's Result also has ALLOW; this stub has only DENY and DEFAULT.
     */
    public enum Result { DENY, DEFAULT }
}
