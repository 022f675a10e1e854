/* Stand-in of the Spigot 1.21.1 server (the host), written for DragonBuff from its calls; not CraftBukkit's code. */
package host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.DragonFireball;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Trident;
import org.bukkit.entity.Wither;
import org.bukkit.entity.WitherSkull;
import org.bukkit.event.Cancellable;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/** A world of blocks (air unless set) and entities, with explosions, lightning and projectile hits on that plain state. */
public class HostWorld implements World {
    private static final Set<Material> BLAST_PROOF = Set.of(Material.BEDROCK, Material.OBSIDIAN, Material.CRYING_OBSIDIAN,
            Material.REINFORCED_DEEPSLATE, Material.END_PORTAL_FRAME, Material.END_PORTAL, Material.BARRIER,
            Material.COMMAND_BLOCK, Material.CHAIN_COMMAND_BLOCK, Material.REPEATING_COMMAND_BLOCK, Material.STRUCTURE_BLOCK,
            Material.JIGSAW, Material.RESPAWN_ANCHOR, Material.ENDER_CHEST, Material.ANVIL, Material.CHIPPED_ANVIL);
    private static final Map<Class<?>, Function<HostWorld, HostEntity>> FACTORIES = new LinkedHashMap<>();

    static {
        FACTORIES.put(EnderDragon.class, world -> new HostEntities.Dragon(world));
        FACTORIES.put(Wither.class, world -> new HostEntities.WitherBoss(world));
        FACTORIES.put(Enderman.class, world -> new HostEntities.EndermanMob(world));
        FACTORIES.put(DragonFireball.class, world -> new HostEntities.DragonFireballEntity(world));
        FACTORIES.put(WitherSkull.class, world -> new HostEntities.WitherSkullEntity(world));
        FACTORIES.put(Fireball.class, world -> new HostEntities.FireballEntity(world, EntityType.FIREBALL));
        FACTORIES.put(Trident.class, world -> new HostEntities.TridentEntity(world));
        FACTORIES.put(TNTPrimed.class, world -> new HostEntities.TntEntity(world));
        FACTORIES.put(AreaEffectCloud.class, world -> new HostEntities.CloudEntity(world));
        FACTORIES.put(EnderCrystal.class, world -> new HostEntities.CrystalEntity(world));
        FACTORIES.put(Item.class, world -> new HostEntities.ItemEntity(world));
    }

    /** An explosion as it happened, for whoever watches the world. */
    public record Explosion(Location location, float power, boolean setFire, boolean breakBlocks, Entity source) {
    }

    private final HostServer server;
    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final boolean end;
    private final Map<List<Integer>, Material> blocks = new HashMap<>();
    private final List<HostEntity> entities = new ArrayList<>();
    private final List<Explosion> explosions = new ArrayList<>();
    private final List<Sound> sounds = new ArrayList<>();
    private final List<Particle> particles = new ArrayList<>();
    private long fullTime;

    HostWorld(HostServer server, String name) {
        this.server = server;
        this.name = name;
        this.end = name.endsWith("_the_end");
    }

    public HostServer getServer() { return server; }
    public List<Explosion> getExplosions() { return explosions; }
    public List<Sound> getSounds() { return sounds; }
    public List<Particle> getParticles() { return particles; }

    @Override public String getName() { return name; }
    @Override public UUID getUID() { return uid; }
    /**
     * Only a name ending in _the_end gets 0 to 256. A nether world therefore gets the overworld's
     * -64 to 320, unlike the game, where the nether spans 0 to 256.
     */
    @Override public int getMinHeight() { return end ? 0 : -64; }
    @Override public int getMaxHeight() { return end ? 256 : 320; }
    @Override public long getFullTime() { return fullTime; }
    /**
     * Every chunk counts as loaded here; Spigot answers false for an unloaded chunk.
     */
    @Override public boolean isChunkLoaded(int x, int z) { return true; }

    Material getType(int x, int y, int z) {
        return blocks.getOrDefault(List.of(x, y, z), Material.AIR);
    }

    void setType(int x, int y, int z, Material type) {
        if (type.isAir()) {
            blocks.remove(List.of(x, y, z));
        } else {
            blocks.put(List.of(x, y, z), type);
        }
    }

    void tick() {
        fullTime++;
        for (HostEntity entity : List.copyOf(entities)) {
            if (entity.isValid() || entity instanceof Player) {
                entity.tick();
            }
        }
    }

    /** Puts an entity in the world without a spawn event: a player joining, an entity changing worlds. */
    void addDirect(HostEntity entity) {
        entities.add(entity);
    }

    boolean contains(HostEntity entity) {
        return entities.contains(entity);
    }

    void removeEntity(HostEntity entity) {
        entities.remove(entity);
    }

    /** Adds an entity as the game does: a spawn event (a launch event for projectiles) that may cancel it. */
    <T extends HostEntity> T add(T entity) {
        // Every entity that is not a projectile gets a plain EntitySpawnEvent here. Spigot fires
        // CreatureSpawnEvent for living entities, ItemSpawnEvent for items and
        // LightningStrikeEvent for lightning.
        Cancellable event = entity instanceof Projectile ? new ProjectileLaunchEvent(entity) : new EntitySpawnEvent(entity);
        server.getPluginManager().callEvent((org.bukkit.event.Event) event);
        if (event.isCancelled()) {
            entity.markRemoved();
        } else {
            entities.add(entity);
        }
        return entity;
    }

    @Override
    public List<Player> getPlayers() {
        return entities.stream().filter(e -> e instanceof Player p && p.isOnline()).map(e -> (Player) e).toList();
    }

    @Override
    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    @Override
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        return entities.stream().filter(type::isInstance).map(type::cast).toList();
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z) {
        return entities.stream().filter(e -> {
            Location l = e.getLocation();
            // Only each entity's location point is tested here. Spigot tests the entity's bounding
            // box, so a large entity whose centre lies outside the box can still count there.
            return Math.abs(l.getX() - location.getX()) <= x && Math.abs(l.getY() - location.getY()) <= y
                    && Math.abs(l.getZ() - location.getZ()) <= z;
        }).map(e -> (Entity) e).toList();
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type) {
        return spawn(location, type, null);
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        Function<HostWorld, HostEntity> factory = FACTORIES.get(type);
        if (factory == null) {
            throw new IllegalArgumentException("Cannot spawn an entity for " + type.getName());
        }
        T entity = type.cast(factory.apply(this));
        ((HostEntity) entity).setLocation(location);
        if (function != null) {
            function.accept(entity);
        }
        add((HostEntity) entity);
        return entity;
    }

    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        // Every EntityType becomes the same generic HostMob, even one with its own class in
        // FACTORIES; Spigot creates the entity class the type names.
        HostEntity entity = new HostMob(this, type, 20);
        entity.setLocation(location);
        return add(entity);
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        return spawn(location, Item.class, drop -> drop.setItemStack(item));
    }

    @Override
    public LightningStrike strikeLightning(Location location) {
        HostEntities.LightningEntity lightning = add(new HostEntities.LightningEntity(this, location, false));
        if (lightning.isValid()) {
            for (Entity entity : getNearbyEntities(location, 3, 6, 3)) {
                if (entity instanceof HostLivingEntity living && !living.isDead()) {
                    living.damage(5.0, DamageCause.LIGHTNING, lightning);
                    living.setFireTicks(Math.max(living.getFireTicks(), 160));
                }
            }
        }
        return lightning;
    }

    @Override
    public LightningStrike strikeLightningEffect(Location location) {
        return add(new HostEntities.LightningEntity(this, location, true));
    }

    /**
     * Damages living entities within twice the power, pushing them away, and breaks blocks within the power
     * (all but the blast-proof ones) when asked; with setFire, air above broken ground catches fire.
     */
    @Override
    public boolean createExplosion(Location location, float power, boolean setFire, boolean breakBlocks, Entity source) {
        // No EntityExplodeEvent or BlockExplodeEvent fires, so plugins cannot cancel the blast.
        // Spigot fires one and returns false when it is cancelled.
        explosions.add(new Explosion(location.clone(), power, setFire, breakBlocks, source));
        double radius = power * 2.0;
        for (HostEntity entity : List.copyOf(entities)) {
            if (!(entity instanceof HostLivingEntity living) || living.isDead()) {
                continue;
            }
            double distance = living.getLocation().distance(location);
            if (distance > radius) {
                continue;
            }
            // Blocks between the blast and the entity never lessen the impact here; the game
            // scales it by how much of the entity the blast reaches.
            double impact = 1.0 - distance / radius;
            double damage = (int) ((impact * impact + impact) / 2.0 * 7.0 * radius + 1.0);
            living.damage(damage, source != null ? DamageCause.ENTITY_EXPLOSION : DamageCause.BLOCK_EXPLOSION, source);
            Vector push = living.getLocation().toVector().subtract(location.toVector());
            if (push.lengthSquared() > 0) {
                living.setVelocity(living.getVelocity().add(push.normalize().multiply(impact)));
            }
        }
        if (breakBlocks || setFire) {
            int r = (int) Math.ceil(power);
            for (int dx = -r; dx <= r; dx++) {
                for (int dy = -r; dy <= r; dy++) {
                    for (int dz = -r; dz <= r; dz++) {
                        if (dx * dx + dy * dy + dz * dz > power * power) {
                            continue;
                        }
                        Block block = getBlockAt(location.getBlockX() + dx, location.getBlockY() + dy, location.getBlockZ() + dz);
                        if (breakBlocks && !block.getType().isAir() && !BLAST_PROOF.contains(block.getType())) {
                            block.setType(Material.AIR);
                        }
                        // Every air block over solid ground in the sphere catches fire here; the
                        // game lights only about one in three at random.
                        if (setFire && block.getType().isAir() && block.getRelative(BlockFace.DOWN).getType().isSolid()) {
                            block.setType(Material.FIRE);
                        }
                    }
                }
            }
        }
        return true;
    }

    /** A projectile hits an entity (or, with null, a block): the hit event, then what the game does with that projectile. */
    public ProjectileHitEvent hit(Projectile projectile, Entity hitEntity) {
        ProjectileHitEvent event = new ProjectileHitEvent(projectile, hitEntity);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) {
            ((HostEntity) projectile).onHit(hitEntity);
        }
        return event;
    }

    @Override
    public HostBlock getBlockAt(int x, int y, int z) {
        return new HostBlock(this, x, y, z);
    }

    @Override
    public int getHighestBlockYAt(int x, int z) {
        // Any stored non-air block counts, fire included. Spigot reads the MOTION_BLOCKING
        // heightmap, which skips blocks that do not block movement.
        return blocks.keySet().stream().filter(k -> k.get(0) == x && k.get(2) == z).mapToInt(k -> k.get(1)).max().orElse(getMinHeight());
    }

    @Override
    public int getHighestBlockYAt(Location location) {
        return getHighestBlockYAt(location.getBlockX(), location.getBlockZ());
    }

    @Override
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance) {
        Vector step = direction.clone().normalize().multiply(0.1);
        Vector position = start.toVector();
        for (double travelled = 0; travelled <= maxDistance; travelled += 0.1) {
            Block block = getBlockAt((int) Math.floor(position.getX()), (int) Math.floor(position.getY()), (int) Math.floor(position.getZ()));
            if (block.getType().isSolid()) {
                // Blocks count only when solid, and only as whole cubes. The result holds only the
                // position, with no hit block or face as Spigot gives.
                return new RayTraceResult(position.clone());
            }
            position.add(step);
        }
        return null;
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        sounds.add(sound);
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, extra, null);
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ,
                                  double extra, T data) {
        if (data != null && !particle.getDataType().isInstance(data)) {
            throw new IllegalArgumentException("data should be " + particle.getDataType() + " got " + data.getClass());
        }
        particles.add(particle);
    }
}
