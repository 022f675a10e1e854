/* Stand-in of the Spigot 1.21.1 API (org.bukkit), written for DragonBuff from its calls; not Spigot's code. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class TNTPrimeEvent extends BlockEvent implements Cancellable {
    private final Entity primingEntity;
    private boolean cancelled;

    public TNTPrimeEvent(Block block, Entity primingEntity) {
        super(block);
        this.primingEntity = primingEntity;
    }

    public Entity getPrimingEntity() { return primingEntity; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
