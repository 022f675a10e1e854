/*
 * Protects players wearing active dragon boots: saves them from void damage and gives passive fire
 * and liquid protection while they move. onVoidDamage cancels void damage once the boots' cooldown
 * has run out, lifts the player above the highest block in their column and stores the use time on
 * the boots. onMove clears burning, stops downward motion in liquids, and keeps Fire Resistance
 * refreshed, throttled per player through nextPassiveRefresh.
 */
package me.yourname.dragonbuff.listeners;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.yourname.dragonbuff.DragonBuffPlugin;
import me.yourname.dragonbuff.items.DragonItems;
import me.yourname.dragonbuff.utils.MessageManager;
import me.yourname.dragonbuff.utils.ParticleHelper;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class VoidSaveListener implements Listener {
    private final DragonBuffPlugin plugin;
    private final MessageManager messages;
    /**
     * Per-player time in epoch millis before which a same-block move skips the Fire Resistance
     * refresh; a missing entry reads as 0, so the first move refreshes at once.
     */
    private final Map<UUID, Long> nextPassiveRefresh = new HashMap<>();

    public VoidSaveListener(DragonBuffPlugin plugin) {
        this.plugin = plugin;
        this.messages = plugin.getMessageManager();
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onVoidDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (event.getCause() != EntityDamageEvent.DamageCause.VOID) return;

        GameMode gm = player.getGameMode();
        // Creative and spectator players are never rescued, and their cooldown is left as it was.
        if (gm == GameMode.CREATIVE || gm == GameMode.SPECTATOR) return;

        ItemStack boots = player.getInventory().getBoots();
        if (!DragonItems.isDragonBoots(boots) || !DragonItems.isBootsActive(boots)) return;

        long lastUse = DragonItems.getBootsLastUse(boots);
        long remaining = DragonItems.computeBootsRemaining(lastUse);
        // Still on cooldown: the void damage goes ahead and only the boots' lore is refreshed.
        if (remaining > 0) {
            DragonItems.refreshBootsLore(boots);
            player.getInventory().setBoots(boots);
            return;
        }

        event.setCancelled(true);

        World world = player.getWorld();
        Location loc = player.getLocation();
        // Two blocks above the highest block, never below 70: highest block at y=64 gives 66,
        // raised to 70; at y=100 it gives 102.
        int surfaceY = Math.max(70, world.getHighestBlockYAt(loc.getBlockX(), loc.getBlockZ()) + 2);
        Location safe = new Location(world, loc.getX(), surfaceY, loc.getZ(), loc.getYaw(), loc.getPitch());

        player.teleport(safe);
        player.setVelocity(new Vector(0, 0.9, 0));
        player.setFallDistance(0f);
        // Slow Falling for 200 ticks (10 seconds), amplifier 0, with fall distance reset so the
        // drop after the upward push does no harm.
        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 200, 0, true, true, true));
        player.playSound(safe, Sound.ITEM_CHORUS_FRUIT_TELEPORT, 1.0f, 0.8f);
        ParticleHelper.spawn(world, Particle.PORTAL, safe, 80, 1.0, 1.0, 1.0, 0.2);

        // The cooldown starts after the rescue, and the boots are written back so the stored time
        // stays on the worn item.
        DragonItems.setBootsLastUse(boots, System.currentTimeMillis());
        player.getInventory().setBoots(boots);

        messages.sendMessage(player, "voidsave.saved");
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (event.getTo() == null) return;
        Player player = event.getPlayer();

        ItemStack boots = player.getInventory().getBoots();
        if (!DragonItems.isDragonBoots(boots) || !DragonItems.isBootsActive(boots)) {
            // Dropping the entry means the next move with active boots refreshes at once.
            nextPassiveRefresh.remove(player.getUniqueId());
            return;
        }

        // Only block coordinates are compared, so turning the head or moving within one block
        // counts as the same block.
        boolean sameBlock = event.getFrom().getBlockX() == event.getTo().getBlockX()
                && event.getFrom().getBlockY() == event.getTo().getBlockY()
                && event.getFrom().getBlockZ() == event.getTo().getBlockZ();

        Location loc = player.getLocation();
        Material feet = loc.getBlock().getType();
        Material below = loc.clone().subtract(0, 1, 0).getBlock().getType();
        // Bubble columns count as liquid, and the block under the feet is checked as well.
        boolean inLiquid = isLiquid(feet) || isLiquid(below);

        // Burning is cleared on every change of block or while touching liquid, but not when
        // turning in place on dry ground.
        if (!sameBlock || inLiquid) {
            player.setFireTicks(0);
        }
        if (inLiquid) {
            Vector vel = player.getVelocity();
            // Only falling motion is cancelled; rising speed is kept.
            if (vel.getY() < 0) {
                vel.setY(0);
                player.setVelocity(vel);
            }
            player.setFallDistance(0f);
        }

        long now = System.currentTimeMillis();
        long nextAt = nextPassiveRefresh.getOrDefault(player.getUniqueId(), 0L);
        // Same-block moves refresh at most once per 3000 ms: a refresh at t=0 sets 3000, so a move
        // at 2500 is skipped and one at 3100 refreshes; moving to a new block always refreshes.
        if (sameBlock && now < nextAt) {
            return;
        }

        // 220 ticks (11 seconds) outlasts the 3-second throttle, so the effect does not lapse;
        // ambient, with no particles or icon.
        player.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 220, 0, true, false, false));
        nextPassiveRefresh.put(player.getUniqueId(), now + 3000L);
    }

    private boolean isLiquid(Material m) {
        return m == Material.WATER || m == Material.LAVA || m == Material.BUBBLE_COLUMN;
    }
}
