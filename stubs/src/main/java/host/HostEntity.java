/* Stand-in of the Spigot 1.21.1 server (the host), written for DragonBuff from its calls; not CraftBukkit's code. */
package host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

/** State every entity has: place, motion, metadata, persistent data, name, fire and life. */
public abstract class HostEntity implements Entity {
    private final EntityType type;
    private final UUID uniqueId = UUID.randomUUID();
    private final Map<String, List<MetadataValue>> metadata = new HashMap<>();
    private final HostDataContainer data = new HostDataContainer();
    private HostWorld world;
    private Location location;
    private Vector velocity = new Vector();
    private String customName;
    private boolean customNameVisible;
    private int fireTicks;
    private float fallDistance;
    private int ticksLived;
    private boolean removed;
    private boolean onGround;

    protected HostEntity(HostWorld world, EntityType type) {
        this.world = world;
        this.type = type;
        this.location = new Location(world, 0, 0, 0);
    }

    /** What the entity does each tick while it is in the world. */
    void tick() {
        ticksLived++;
        if (fireTicks > 0) {
            fireTicks--;
        }
    }

    /** What the game does when this entity, as a projectile, hits something and the hit is not cancelled. */
    void onHit(Entity hitEntity) {
        velocity = new Vector();
    }

    void markRemoved() {
        removed = true;
    }

    void setLocation(Location location) {
        this.location = location.clone();
        this.world = (HostWorld) location.getWorld();
        this.location.setWorld(world);
    }

    @Override public EntityType getType() { return type; }
    @Override public UUID getUniqueId() { return uniqueId; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public HostWorld getWorld() { return world; }
    @Override public Vector getVelocity() { return velocity.clone(); }
    @Override public void setVelocity(Vector velocity) { this.velocity = velocity.clone(); }
    @Override public boolean isOnGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    @Override public boolean isDead() { return removed; }
    @Override public boolean isValid() { return !isDead() && world.contains(this); }
    @Override public int getFireTicks() { return fireTicks; }
    @Override public void setFireTicks(int ticks) { fireTicks = ticks; }
    @Override public float getFallDistance() { return fallDistance; }
    @Override public void setFallDistance(float distance) { fallDistance = distance; }
    @Override public int getTicksLived() { return ticksLived; }
    @Override public String getCustomName() { return customName; }
    @Override public void setCustomName(String name) { customName = name; }
    @Override public boolean isCustomNameVisible() { return customNameVisible; }
    @Override public void setCustomNameVisible(boolean flag) { customNameVisible = flag; }
    @Override public HostDataContainer getPersistentDataContainer() { return data; }
    /**
     * The name falls back to the type's constant name, such as ZOMBIE, where the server gives the
     * entity type's display name when no custom name is set.
     */
    @Override public String getName() { return customName != null ? customName : type.name(); }
    /**
     * This gives false for every name, while the server also grants a registered permission whose
     * default is true to any entity.
     */
    @Override public boolean hasPermission(String name) { return false; }

    @Override
    public void sendMessage(String message) {
    }

    @Override
    public void remove() {
        removed = true;
        world.removeEntity(this);
    }

    @Override
    public boolean teleport(Location target) {
        HostWorld from = world;
        setLocation(target);
        if (from != world) {
            from.removeEntity(this);
            world.addDirect(this);
        }
        return true;
    }

    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> nearby = new ArrayList<>(world.getNearbyEntities(location, x, y, z));
        nearby.remove(this);
        return nearby;
    }

    @Override
    public void setMetadata(String key, MetadataValue value) {
        List<MetadataValue> values = metadata.computeIfAbsent(key, k -> new ArrayList<>());
        values.removeIf(old -> old.getOwningPlugin() == value.getOwningPlugin());
        values.add(value);
    }

    @Override
    public List<MetadataValue> getMetadata(String key) {
        return new ArrayList<>(metadata.getOrDefault(key, List.of()));
    }

    @Override
    public boolean hasMetadata(String key) {
        return !metadata.getOrDefault(key, List.of()).isEmpty();
    }

    @Override
    public void removeMetadata(String key, Plugin owningPlugin) {
        List<MetadataValue> values = metadata.get(key);
        if (values != null) {
            values.removeIf(value -> value.getOwningPlugin() == owningPlugin);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + getName() + " at " + location + "}";
    }
}
