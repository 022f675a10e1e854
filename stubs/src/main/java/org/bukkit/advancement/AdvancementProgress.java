/* Stand-in of the Spigot 1.21.1 API (org.bukkit), written for DragonBuff from its calls; not Spigot's code. */
package org.bukkit.advancement;

import java.util.Collection;

public interface AdvancementProgress {
    Advancement getAdvancement();
    boolean isDone();
    boolean awardCriteria(String criteria);
    Collection<String> getRemainingCriteria();
}
