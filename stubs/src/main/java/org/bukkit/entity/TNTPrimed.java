/* Stand-in of the Spigot 1.21.1 API (org.bukkit), written for DragonBuff from its calls; not Spigot's code. */
package org.bukkit.entity;

public interface TNTPrimed extends Explosive {
    int getFuseTicks();
    void setFuseTicks(int fuseTicks);
    Entity getSource();
    void setSource(Entity source);
}
