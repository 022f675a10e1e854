/* Stand-in of the Spigot 1.21.1 server (the host), written for DragonBuff from its calls; not CraftBukkit's code. */
package host;

import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;

/** A mob: a living entity that can have a target. */
public class HostMob extends HostLivingEntity implements Mob {
    private LivingEntity target;

    public HostMob(HostWorld world, EntityType type, double maxHealth) {
        super(world, type, maxHealth);
    }

    @Override public LivingEntity getTarget() { return target; }
    @Override public void setTarget(LivingEntity target) { this.target = target; }
}
