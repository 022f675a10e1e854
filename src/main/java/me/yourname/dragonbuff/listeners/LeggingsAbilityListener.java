/*
 * Gives active dragon leggings a forward leap, started by whichever of sneak-jump,
 * sneak-left-click or double-sneak the config names under items.leggings.leap-trigger. Move, swing
 * and sneak handlers each test their own trigger and call useLeap, which checks the leggings and
 * cooldown, launches the player and marks them in leaping. Later move events carry that mark to
 * the landing, where fall distance is reset, and the first fall damage event for a marked player
 * is cancelled. All three per-player collections are keyed by UUID and cleared on quit.
 */
package me.yourname.dragonbuff.listeners;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.yourname.dragonbuff.DragonBuffPlugin;
import me.yourname.dragonbuff.items.DragonItems;
import me.yourname.dragonbuff.utils.AbilityTrigger;
import me.yourname.dragonbuff.utils.MessageManager;
import me.yourname.dragonbuff.utils.VectorHelper;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public class LeggingsAbilityListener implements Listener {

    private final MessageManager messages;
    /**
     * Last sneak tap per player, handed to matchesDoubleSneak together with the 450 ms window.
     */
    private final Map<UUID, Long> lastSneakTap = new HashMap<>();
    /**
     * Players found on the ground at their previous move, used to spot the move that leaves the
     * ground.
     */
    private final Set<UUID> grounded = new HashSet<>();
    /**
     * false right after a leap and true once a move finds the player in the air. Because a false
     * entry is kept while the player is still on the ground, the launch move itself cannot end the
     * leap.
     */
    private final Map<UUID, Boolean> leaping = new HashMap<>();
    private static final long DOUBLE_SNEAK_WINDOW_MS = 450L;
    private static final double LEAP_FORWARD = 1.6D;
    private static final double LEAP_UPWARD = 0.6D;

    public LeggingsAbilityListener(DragonBuffPlugin plugin) {
        this.messages = plugin.getMessageManager();
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (event.getTo() == null) return;
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        boolean onGround = player.isOnGround();
        Boolean airborne = leaping.get(uuid);
        // Trace: after useLeap the entry is false. The first airborne move sets it to true. The
        // first grounded move after that removes it and zeroes the fall distance.
        if (airborne != null && !onGround) {
            leaping.put(uuid, true);
        } else if (Boolean.TRUE.equals(airborne)) {
            leaping.remove(uuid);
            player.setFallDistance(0f);
        }
        // Example: a player in grounded whose move goes from y 64.0 to 64.4 while off the ground
        // has jumped. grounded is updated only afterwards, so the test uses the previous move's
        // state.
        boolean jumped = !onGround && grounded.contains(uuid) && event.getTo().getY() > event.getFrom().getY();
        if (onGround) grounded.add(uuid); else grounded.remove(uuid);
        // A leap here needs a rising jump made while sneaking, and the resolved trigger must
        // accept it through matchesJump.
        if (!jumped || !player.isSneaking() || !leapTrigger().matchesJump(true)) return;
        useLeap(player);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSwing(PlayerAnimationEvent event) {
        if (event.getAnimationType() != PlayerAnimationType.ARM_SWING || !event.getPlayer().isSneaking()) return;
        // Any arm swing while sneaking counts, at a block or in the air, but only when
        // SNEAK_LEFT_CLICK is the configured trigger.
        if (leapTrigger() != AbilityTrigger.SNEAK_LEFT_CLICK) return;
        useLeap(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onDoubleSneak(PlayerToggleSneakEvent event) {
        if (!leapTrigger().matchesDoubleSneak(event, lastSneakTap, DOUBLE_SNEAK_WINDOW_MS)) return;
        useLeap(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFall(EntityDamageEvent event) {
        // remove both tests and clears the mark, so only the first fall damage after a leap is
        // cancelled; falls with no entry take normal damage.
        if (event.getCause() == EntityDamageEvent.DamageCause.FALL && leaping.remove(event.getEntity().getUniqueId()) != null) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        lastSneakTap.remove(uuid);
        grounded.remove(uuid);
        leaping.remove(uuid);
    }

    private void useLeap(Player player) {
        ItemStack leggings = player.getInventory().getLeggings();
        if (!DragonItems.isDragonLeggings(leggings)) return;
        if (!DragonItems.isArmorActive(leggings)) {
            messages.sendMessage(player, "ability.require-activation");
            return;
        }
        // While the cooldown runs there is no leap. The lore is refreshed and the leggings are set
        // back so the player sees the updated text.
        if (DragonItems.computeLegsRemaining(DragonItems.getLegsLastUse(leggings)) > 0) {
            DragonItems.refreshLeggingsLore(leggings);
            player.getInventory().setLeggings(leggings);
            return;
        }
        // Only the horizontal look direction is kept. Looking straight up or down leaves a zero
        // vector, which is why the fallback (0, 0, 1) is passed to safeNormalize.
        Vector forward = VectorHelper.safeNormalize(player.getLocation().getDirection().setY(0), new Vector(0, 0, 1));
        // Example: a unit forward vector times 1.6 gives 1.6 blocks per tick sideways, and Y is
        // then fixed at 0.6 whatever the pitch.
        player.setVelocity(forward.multiply(LEAP_FORWARD).setY(LEAP_UPWARD));
        leaping.put(player.getUniqueId(), false);
        // The last use is stored on the leggings themselves, and setLeggings puts the changed
        // stack back on the player.
        DragonItems.setLegsLastUse(leggings, System.currentTimeMillis());
        player.getInventory().setLeggings(leggings);
    }

    private AbilityTrigger leapTrigger() {
        return AbilityTrigger.resolve("items.leggings.leap-trigger", AbilityTrigger.SNEAK_JUMP, AbilityTrigger.SNEAK_LEFT_CLICK, AbilityTrigger.DOUBLE_SNEAK);
    }
}
