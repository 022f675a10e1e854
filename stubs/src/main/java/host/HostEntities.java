/* Stand-in of the Spigot 1.21.1 server (the host), written for DragonBuff from its calls; not CraftBukkit's code. */
package host;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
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
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.Trident;
import org.bukkit.entity.Wither;
import org.bukkit.entity.WitherSkull;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

/** The kinds of entities the plugin spawns, each with the little the game does with it. */
public final class HostEntities {
    private HostEntities() {
    }

    public static class Dragon extends HostMob implements EnderDragon {
        Dragon(HostWorld world) { super(world, EntityType.ENDER_DRAGON, 200); }
        @Override int deathExp() { return 12000; }
    }

    public static class WitherBoss extends HostMob implements Wither {
        WitherBoss(HostWorld world) { super(world, EntityType.WITHER, 300); }
        @Override int deathExp() { return 50; }
        @Override List<ItemStack> deathDrops() { return new ArrayList<>(List.of(new ItemStack(Material.NETHER_STAR))); }
    }

    public static class EndermanMob extends HostMob implements Enderman {
        EndermanMob(HostWorld world) { super(world, EntityType.ENDERMAN, 40); }
    }

    public static class ProjectileEntity extends HostEntity implements Projectile {
        private ProjectileSource shooter;

        ProjectileEntity(HostWorld world, EntityType type) { super(world, type); }
        @Override public ProjectileSource getShooter() { return shooter; }
        @Override public void setShooter(ProjectileSource source) { shooter = source; }

        Entity shooterEntity() {
            return shooter instanceof Entity entity ? entity : null;
        }

        /** An arrow-like hit: the entity hit takes damage from this projectile. */
        @Override
        void onHit(Entity hitEntity) {
            super.onHit(hitEntity);
            if (hitEntity instanceof HostLivingEntity living) {
                living.damage(damageOnHit(), DamageCause.PROJECTILE, this);
            }
        }

        double damageOnHit() {
            // A fixed 2.0 for every projectile kind that does not override it, whereas the game's
            // damage depends on the projectile kind and its speed.
            return 2.0;
        }
    }

    /** A fireball explodes where it hits with its yield, then is gone. */
    public static class FireballEntity extends ProjectileEntity implements Fireball {
        private float yield = 1.0F;
        private boolean incendiary = true;

        FireballEntity(HostWorld world, EntityType type) { super(world, type); }
        @Override public float getYield() { return yield; }
        @Override public void setYield(float yield) { this.yield = yield; }
        @Override public boolean isIncendiary() { return incendiary; }
        @Override public void setIsIncendiary(boolean incendiary) { this.incendiary = incendiary; }

        @Override
        void onHit(Entity hitEntity) {
            getWorld().createExplosion(getLocation(), yield, incendiary, true, shooterEntity());
            remove();
        }
    }

    /** A dragon fireball leaves a cloud of dragon's breath where it hits. */
    public static class DragonFireballEntity extends FireballEntity implements DragonFireball {
        DragonFireballEntity(HostWorld world) { super(world, EntityType.DRAGON_FIREBALL); }

        @Override
        void onHit(Entity hitEntity) {
            // No radiusPerTick is set, so this cloud keeps radius 3. The game's dragon fireball
            // grows its cloud toward radius 7 over the 600 ticks.
            getWorld().spawn(getLocation(), AreaEffectCloud.class, cloud -> {
                cloud.setSource(getShooter());
                cloud.setRadius(3.0F);
                cloud.setDuration(600);
                cloud.setParticle(Particle.DRAGON_BREATH);
                cloud.addCustomEffect(new PotionEffect(PotionEffectType.INSTANT_DAMAGE, 1, 1), true);
            });
            remove();
        }
    }

    /**
     * On a hit the skull only explodes with its yield. The game's wither skull also hurts the
     * living entity it hits and can give it the Wither effect, and neither happens here.
     */
    public static class WitherSkullEntity extends FireballEntity implements WitherSkull {
        private boolean charged;

        WitherSkullEntity(HostWorld world) {
            super(world, EntityType.WITHER_SKULL);
            setIsIncendiary(false);
        }

        @Override public boolean isCharged() { return charged; }
        @Override public void setCharged(boolean charged) { this.charged = charged; }
    }

    /** A thrown trident hurts what it hits and stays where it landed. */
    public static class TridentEntity extends ProjectileEntity implements Trident {
        private ItemStack item = new ItemStack(Material.TRIDENT);

        TridentEntity(HostWorld world) { super(world, EntityType.TRIDENT); }
        @Override public ItemStack getItem() { return item.clone(); }
        @Override public void setItem(ItemStack item) { this.item = item.clone(); }
        @Override double damageOnHit() { return 8.0; }
    }

    /** Primed TNT: when the fuse runs out it asks to explode (ExplosionPrimeEvent) and is gone either way. */
    public static class TntEntity extends HostEntity implements TNTPrimed {
        private int fuseTicks = 80;
        private Entity source;
        private float yield = 4.0F;
        private boolean incendiary;

        TntEntity(HostWorld world) { super(world, EntityType.TNT); }
        @Override public int getFuseTicks() { return fuseTicks; }
        @Override public void setFuseTicks(int fuseTicks) { this.fuseTicks = fuseTicks; }
        @Override public Entity getSource() { return source; }
        @Override public void setSource(Entity source) { this.source = source; }
        @Override public float getYield() { return yield; }
        @Override public void setYield(float yield) { this.yield = yield; }
        @Override public boolean isIncendiary() { return incendiary; }
        @Override public void setIsIncendiary(boolean incendiary) { this.incendiary = incendiary; }

        @Override
        void tick() {
            super.tick();
            if (--fuseTicks > 0) {
                return;
            }
            remove();
            ExplosionPrimeEvent event = new ExplosionPrimeEvent(this, yield, incendiary);
            getWorld().getServer().getPluginManager().callEvent(event);
            if (!event.isCancelled()) {
                getWorld().createExplosion(getLocation(), event.getRadius(), event.getFire(), true, this);
            }
        }
    }

    /** A cloud applies its effects to living entities inside it every 20 ticks until its duration ends. */
    public static class CloudEntity extends HostEntity implements AreaEffectCloud {
        private final List<PotionEffect> effects = new ArrayList<>();
        private int duration = 600;
        private float radius = 3.0F;
        private float radiusPerTick;
        private Particle particle = Particle.CLOUD;
        private ProjectileSource source;

        CloudEntity(HostWorld world) { super(world, EntityType.AREA_EFFECT_CLOUD); }
        @Override public int getDuration() { return duration; }
        @Override public void setDuration(int duration) { this.duration = duration; }
        @Override public float getRadius() { return radius; }
        @Override public void setRadius(float radius) { this.radius = radius; }
        @Override public void setRadiusPerTick(float radiusPerTick) { this.radiusPerTick = radiusPerTick; }
        /**
         * The color is discarded, whereas Bukkit stores it on the cloud.
         */
        @Override public void setColor(Color color) { }
        @Override public Particle getParticle() { return particle; }
        @Override public void setParticle(Particle particle) { this.particle = particle; }
        @Override public List<PotionEffect> getCustomEffects() { return List.copyOf(effects); }
        @Override public ProjectileSource getSource() { return source; }
        @Override public void setSource(ProjectileSource source) { this.source = source; }

        @Override
        public <T> void setParticle(Particle particle, T data) {
            if (data != null && !particle.getDataType().isInstance(data)) {
                throw new IllegalArgumentException("data should be " + particle.getDataType() + " got " + data.getClass());
            }
            this.particle = particle;
        }

        @Override
        public boolean addCustomEffect(PotionEffect effect, boolean overwrite) {
            // With overwrite false, a second effect of the same type is still added and true is
            // returned. Bukkit returns false and leaves the effects unchanged in that case.
            effects.removeIf(e -> overwrite && e.getType().equals(effect.getType()));
            return effects.add(effect);
        }

        @Override
        void tick() {
            super.tick();
            radius += radiusPerTick;
            if (getTicksLived() >= duration || radius <= 0) {
                remove();
                return;
            }
            if (getTicksLived() % 20 != 0) {
                return;
            }
            for (Entity entity : getNearbyEntities(radius, 2, radius)) {
                if (entity instanceof HostLivingEntity living && entity != source && !living.isDead()) {
                    for (PotionEffect effect : effects) {
                        if (effect.getType().equals(PotionEffectType.INSTANT_DAMAGE)) {
                            // Instant damage always hurts here, e.g. 6 << 1 = 12 for amplifier 1.
                            // In the game, instant damage heals undead mobs instead.
                            living.damage(6 << effect.getAmplifier(), DamageCause.MAGIC, this);
                        } else {
                            living.addPotionEffect(effect);
                        }
                    }
                }
            }
        }
    }

    public static class LightningEntity extends HostEntity implements LightningStrike {
        private final boolean effect;

        LightningEntity(HostWorld world, Location location, boolean effect) {
            super(world, EntityType.LIGHTNING_BOLT);
            this.effect = effect;
            setLocation(location);
        }

        @Override public boolean isEffect() { return effect; }

        @Override
        void tick() {
            super.tick();
            if (getTicksLived() > 2) {
                remove();
            }
        }
    }

    public static class ItemEntity extends HostEntity implements Item {
        private ItemStack stack = new ItemStack(Material.STONE);

        ItemEntity(HostWorld world) { super(world, EntityType.ITEM); }
        @Override public ItemStack getItemStack() { return stack.clone(); }
        @Override public void setItemStack(ItemStack stack) { this.stack = stack.clone(); }
    }

    public static class CrystalEntity extends HostEntity implements EnderCrystal {
        private boolean showingBottom = true;

        CrystalEntity(HostWorld world) { super(world, EntityType.END_CRYSTAL); }
        @Override public boolean isShowingBottom() { return showingBottom; }
        @Override public void setShowingBottom(boolean showing) { showingBottom = showing; }
    }
}
