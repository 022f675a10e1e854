/* Stand-in of the Spigot 1.21.1 server (the host), written for DragonBuff from its calls; not CraftBukkit's code. */
package host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** Health, attributes, potion effects, damage and death. */
public abstract class HostLivingEntity extends HostEntity implements LivingEntity {
    private final Map<Attribute, Attr> attributes = new EnumMap<>(Attribute.class);
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private double health;
    private boolean dead;
    private Player killer;
    private ItemStack mainHand;

    protected HostLivingEntity(HostWorld world, EntityType type, double maxHealth) {
        super(world, type);
        getAttribute(Attribute.GENERIC_MAX_HEALTH).setBaseValue(maxHealth);
        this.health = maxHealth;
    }

    private static final class Attr implements AttributeInstance {
        private final List<AttributeModifier> modifiers = new ArrayList<>();
        private double base;

        @Override public double getBaseValue() { return base; }
        @Override public void setBaseValue(double value) { base = value; }
        @Override public Collection<AttributeModifier> getModifiers() { return List.copyOf(modifiers); }
        @Override public void removeModifier(AttributeModifier modifier) { modifiers.remove(modifier); }

        @Override
        public void addModifier(AttributeModifier modifier) {
            if (modifiers.stream().anyMatch(m -> m.getKey().equals(modifier.getKey()))) {
                throw new IllegalArgumentException("Modifier is already applied on this attribute!");
            }
            modifiers.add(modifier);
        }

        @Override
        public double getValue() {
            double value = base;
            for (AttributeModifier m : modifiers) {
                value += m.getOperation() == AttributeModifier.Operation.ADD_NUMBER ? m.getAmount() : 0;
            }
            double scaled = value;
            for (AttributeModifier m : modifiers) {
                scaled += m.getOperation() == AttributeModifier.Operation.ADD_SCALAR ? value * m.getAmount() : 0;
            }
            for (AttributeModifier m : modifiers) {
                scaled *= m.getOperation() == AttributeModifier.Operation.MULTIPLY_SCALAR_1 ? 1 + m.getAmount() : 1;
            }
            return scaled;
        }
    }

    double maxHealth() {
        return getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
    }

    @Override
    void tick() {
        super.tick();
        health = Math.min(health, maxHealth());
        effects.replaceAll((type, e) -> e.getDuration() < 0 ? e
                : new PotionEffect(type, e.getDuration() - 1, e.getAmplifier(), e.isAmbient(), e.hasParticles(), e.hasIcon()));
        effects.values().removeIf(e -> e.getDuration() == 0);
    }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        return attributes.computeIfAbsent(attribute, a -> new Attr());
    }

    @Override public double getHealth() { return health; }
    @Override public boolean isDead() { return dead || super.isDead(); }
    @Override public Player getKiller() { return killer; }
    @Override public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }
    @Override public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
    @Override public void removePotionEffect(PotionEffectType type) { effects.remove(type); }
    @Override public Collection<PotionEffect> getActivePotionEffects() { return List.copyOf(effects.values()); }
    @Override public Location getEyeLocation() { return getLocation().add(0, eyeHeight(), 0); }

    /**
     * Every living entity here shares this eye height, whereas on the server it depends on the
     * entity type and pose.
     */
    double eyeHeight() {
        return 1.5;
    }

    /**
     * The new effect always replaces any existing one of its type and no event is fired, whereas
     * the game keeps a stronger effect over a weaker one and fires an effect event.
     */
    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override
    public void swingMainHand() {
    }

    @Override
    public void setHealth(double value) {
        if (value < 0 || value > maxHealth()) {
            throw new IllegalArgumentException("Health must be between 0 and " + maxHealth() + ", but was " + value);
        }
        health = value;
        if (health <= 0 && !dead) {
            die();
        }
    }

    @Override
    public void damage(double amount) {
        damage(amount, DamageCause.CUSTOM, null);
    }

    @Override
    public void damage(double amount, Entity source) {
        damage(amount, source == null ? DamageCause.CUSTOM : DamageCause.ENTITY_ATTACK, source);
    }

    /** Damage as the game deals it: the damage event, then health lowered by the final damage, then death at zero. */
    public EntityDamageEvent damage(double amount, DamageCause cause, Entity damager) {
        EntityDamageEvent event = damager == null ? new EntityDamageEvent(this, cause, amount)
                : new EntityDamageByEntityEvent(damager, this, cause, amount);
        if (dead) {
            return event;
        }
        getWorld().getServer().getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return event;
        }
        Entity attacker = damager instanceof Projectile projectile && projectile.getShooter() instanceof Entity shooter ? shooter : damager;
        if (attacker instanceof Player player) {
            killer = player;
        }
        health = Math.max(0, health - event.getFinalDamage());
        if (health <= 0) {
            die();
        }
        return event;
    }

    /** The drops this entity leaves when it dies. */
    List<ItemStack> deathDrops() {
        return new ArrayList<>();
    }

    int deathExp() {
        return 0;
    }

    void die() {
        dead = true;
        health = 0;
        EntityDeathEvent event = new EntityDeathEvent(this, deathDrops(), deathExp());
        getWorld().getServer().getPluginManager().callEvent(event);
        for (ItemStack drop : event.getDrops()) {
            getWorld().dropItemNaturally(getLocation(), drop);
        }
        afterDeath();
    }

    void afterDeath() {
        remove();
    }

    @Override
    public EntityEquipment getEquipment() {
        return new EntityEquipment() {
            @Override public ItemStack getItemInMainHand() { return mainHand == null ? new ItemStack(org.bukkit.Material.AIR) : mainHand; }
            @Override public void setItemInMainHand(ItemStack item) { mainHand = item == null ? null : item.clone(); }
        };
    }

    @Override
    public <T extends org.bukkit.entity.Projectile> T launchProjectile(Class<? extends T> type) {
        return launch(type, null);
    }

    /** Launches a projectile from the eyes along the look direction; setup runs before the launch event. */
    public <T extends org.bukkit.entity.Projectile> T launch(Class<? extends T> type, Consumer<? super T> setup) {
        Location eye = getEyeLocation();
        Location start = eye.clone().add(eye.getDirection());
        return getWorld().spawn(start, type, projectile -> {
            projectile.setShooter(this);
            projectile.setVelocity(eye.getDirection().multiply(projectile instanceof org.bukkit.entity.Fireball ? 1.0 : 2.5));
            if (setup != null) {
                setup.accept(projectile);
            }
        });
    }
}
