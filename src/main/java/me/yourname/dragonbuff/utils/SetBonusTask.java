/*
 * Runs repeatedly on the server scheduler and, for every online player, keeps the dragon armor set
 * bonus in sync with what the player is wearing. Each run rereads the set-bonus settings, adds or
 * removes a keyed max-health modifier, refreshes a Speed effect before it expires, and, every few
 * runs, makes nearby endermen target the player. The run counter kept between runs decides which
 * runs do the enderman step. Taking off any piece of the set removes the health modifier on the
 * next run, while the Speed effect is left to run out.
 */
package me.yourname.dragonbuff.utils;

import me.yourname.dragonbuff.DragonBuffPlugin;
import me.yourname.dragonbuff.items.DragonItems;

import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.Enderman;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

public class SetBonusTask extends BukkitRunnable {
    private final DragonBuffPlugin plugin;
    private final NamespacedKey healthBonusKey;
    /**
     * Counts runs since the task was created. It is used only to space out the enderman step.
     */
    private long runCounter;

    public SetBonusTask(DragonBuffPlugin plugin) {
        this.plugin = plugin;
        this.healthBonusKey = new NamespacedKey(plugin, "dragon_set_hp");
    }

    @Override
    public void run() {
        runCounter++;
        // Settings are reread on every run, so a config reload takes effect without restarting the
        // task. The extra-hearts value is added as-is to max health.
        int hpBonus = plugin.getConfig().getInt("set-bonus.extra-hearts", 6);
        int speedLevel = plugin.getConfig().getInt("set-bonus.speed-level", 1);
        int refreshTicks = plugin.getConfig().getInt("set-bonus.speed-effect-refresh-ticks", 80);
        int aggroRadius = plugin.getConfig().getInt("set-bonus.enderman-aggro-radius", 30);
        // Clamped to at least 1 so the modulo in the enderman check can never divide by zero.
        int aggroInterval = Math.max(1, plugin.getConfig().getInt("set-bonus.enderman-aggro-interval-runs", 3));

        for (Player player : plugin.getServer().getOnlinePlayers()) {
            boolean hasFullSet = hasFullSet(player);

            AttributeInstance health = player.getAttribute(Attribute.GENERIC_MAX_HEALTH);
            if (health != null) {
                // The modifier is found by its key rather than kept in a field, so it survives
                // across runs and relogs and is never added twice.
                AttributeModifier existing = health.getModifiers().stream()
                        .filter(modifier -> healthBonusKey.equals(modifier.getKey()))
                        .findFirst()
                        .orElse(null);
                boolean shouldApply = hasFullSet && hpBonus > 0;
                // A modifier counts as correct only if both its amount and its operation match.
                // For example, changing extra-hearts from 6 to 8 makes the existing +6 mismatch,
                // so it is replaced with +8.
                boolean hasCorrectModifier = existing != null
                        && existing.getAmount() == hpBonus
                        && existing.getOperation() == AttributeModifier.Operation.ADD_NUMBER;

                if (shouldApply && !hasCorrectModifier) {
                    if (existing != null) health.removeModifier(existing);
                    health.addModifier(new AttributeModifier(
                            healthBonusKey,
                            hpBonus,
                            AttributeModifier.Operation.ADD_NUMBER,
                            EquipmentSlotGroup.ANY
                    ));
                } else if (!shouldApply && existing != null) {
                    health.removeModifier(existing);
                }

                // After a modifier is removed, current health may exceed the new maximum, so it is
                // clamped down.
                if (player.getHealth() > health.getValue()) player.setHealth(health.getValue());
            }

            if (hasFullSet && speedLevel > 0 && refreshTicks > 0) {
                PotionEffect current = player.getPotionEffect(PotionEffectType.SPEED);
                // Potion amplifiers start at 0, so a configured level of 1 maps to amplifier 0.
                int amplifier = speedLevel - 1;
                // The effect is renewed only when it is missing, at a different strength, or close
                // to expiring. The threshold is half the refresh length but at least 20 ticks;
                // with 80 ticks, it is renewed once under 40 ticks remain.
                if (current == null || current.getAmplifier() != amplifier || current.getDuration() < Math.max(20, refreshTicks / 2)) {
                    // The trailing flags mark the effect as ambient and hide both its particles
                    // and its icon.
                    player.addPotionEffect(new PotionEffect(
                            PotionEffectType.SPEED,
                            refreshTicks,
                            amplifier,
                            true,
                            false,
                            false
                    ));
                }
            }

            // With an interval of 3, endermen are aggroed on runs 3, 6, 9 and so on.
            if (hasFullSet && aggroRadius > 0 && runCounter % aggroInterval == 0) {
                aggroNearbyEndermen(player, aggroRadius);
            }
        }
    }

    private void aggroNearbyEndermen(Player player, int radius) {
        // The search box extends radius blocks each way on every axis, so it is a cube, not a
        // sphere.
        for (Entity nearby : player.getNearbyEntities(radius, radius, radius)) {
            if (!(nearby instanceof Enderman enderman)) continue;
            if (enderman.isDead()) continue;
            enderman.setTarget(player);
        }
    }

    /**
     * The three armor pieces are checked with isArmorActive, but the boots use a separate check,
     * isBootsActive.
     */
    private boolean hasFullSet(Player player) {
        ItemStack helmet = player.getInventory().getHelmet();
        ItemStack chestplate = player.getInventory().getChestplate();
        ItemStack leggings = player.getInventory().getLeggings();
        ItemStack boots = player.getInventory().getBoots();
        return DragonItems.isArmorActive(helmet)
                && DragonItems.isArmorActive(chestplate)
                && DragonItems.isArmorActive(leggings)
                && DragonItems.isBootsActive(boots);
    }
}
