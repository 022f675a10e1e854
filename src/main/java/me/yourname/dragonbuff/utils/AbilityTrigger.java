/*
 * Defines the input combinations that can trigger an ability and decides, for each kind of event,
 * whether that event fires a given trigger. Each matches method handles one input kind, and a
 * constant of another kind returns false there. resolve picks the trigger from the plugin config
 * and falls back to the default when the value is blank, unknown or not allowed. Double-sneak
 * timing lives in a map the caller supplies and must keep between events.
 */
package me.yourname.dragonbuff.utils;

import java.util.EnumSet;
import java.util.Map;
import java.util.UUID;

import me.yourname.dragonbuff.DragonBuffPlugin;

import org.bukkit.Material;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;

public enum AbilityTrigger {
    SNEAK_RIGHT_CLICK("Shift + RMB"),
    SNEAK_LEFT_CLICK("Shift + LMB"),
    SNEAK_SWAP("Shift + F"),
    SNEAK_DROP("Shift + Q"),

    DOUBLE_SNEAK("Double Shift"),
    SNEAK_JUMP("Shift + Space"),

    SNEAK_THROW("Sneak throw"),
    THROW("Throw"),

    SNEAK_EMPTY_RIGHT_CLICK("Shift + RMB with empty hand");

    private final String label;

    AbilityTrigger(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    /**
     * Off-hand events are ignored, so a click reported once per hand is judged only once.
     */
    public boolean matchesInteract(PlayerInteractEvent event) {
        // An air click arrives cancelled (no block to use), so only a denied use of the item counts as cancelled here.
        if (event.getHand() != EquipmentSlot.HAND || !event.getPlayer().isSneaking() || event.useItemInHand() == Event.Result.DENY) {
            return false;
        }

        Action action = event.getAction();
        return switch (this) {
            case SNEAK_RIGHT_CLICK ->
                    action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK;
            case SNEAK_LEFT_CLICK ->
                    action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK;
            // "Empty hand" means the main hand holds AIR; this click also satisfies
            // SNEAK_RIGHT_CLICK's conditions.
            case SNEAK_EMPTY_RIGHT_CLICK ->
                    (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK)
                            && event.getPlayer().getInventory().getItemInMainHand().getType() == Material.AIR;
            default -> false;
        };
    }

    public boolean matchesSwap(PlayerSwapHandItemsEvent event) {
        return this == SNEAK_SWAP && event.getPlayer().isSneaking();
    }

    public boolean matchesDrop(PlayerDropItemEvent event) {
        return this == SNEAK_DROP && event.getPlayer().isSneaking();
    }

    public boolean matchesJump(boolean jumping) {
        return this == SNEAK_JUMP && jumping;
    }

    /**
     * THROW matches whatever the sneak flag is, while SNEAK_THROW needs it true.
     */
    public boolean matchesThrow(boolean sneaking) {
        return this == THROW || (this == SNEAK_THROW && sneaking);
    }

    /**
     * Only presses count, not releases. Each press records its time. A press within windowMillis
     * of the last one returns true and clears the entry, so a third quick press starts a new pair.
     * Example with a 400 ms window: presses at 1000 and 1300 differ by 300, which gives true. A
     * first press compares against 0 and fails.
     */
    public boolean matchesDoubleSneak(PlayerToggleSneakEvent event, Map<UUID, Long> lastSneakTimes, long windowMillis) {
        if (this != DOUBLE_SNEAK || !event.isSneaking()) {
            return false;
        }

        long now = System.currentTimeMillis();
        UUID uuid = event.getPlayer().getUniqueId();
        long previous = lastSneakTimes.getOrDefault(uuid, 0L);
        lastSneakTimes.put(uuid, now);
        if (now - previous > windowMillis) {
            return false;
        }

        lastSneakTimes.remove(uuid);
        return true;
    }

    /**
     * The default is always allowed, and null entries are skipped. Example: default SNEAK_SWAP
     * with SNEAK_DROP allowed turns "sneak_drop" into SNEAK_DROP, but turns "throw" into
     * SNEAK_SWAP.
     */
    public static AbilityTrigger resolve(String path, AbilityTrigger defaultTrigger, AbilityTrigger... allowedTriggers) {
        String configuredValue = DragonBuffPlugin.getInstance().getConfig().getString(path, defaultTrigger.name());
        AbilityTrigger configuredTrigger = fromConfig(configuredValue, defaultTrigger);
        EnumSet<AbilityTrigger> allowed = EnumSet.of(defaultTrigger);
        if (allowedTriggers != null) {
            for (AbilityTrigger allowedTrigger : allowedTriggers) {
                if (allowedTrigger != null) {
                    allowed.add(allowedTrigger);
                }
            }
        }
        return allowed.contains(configuredTrigger) ? configuredTrigger : defaultTrigger;
    }

    public static String display(String path, AbilityTrigger defaultTrigger, AbilityTrigger... allowedTriggers) {
        return resolve(path, defaultTrigger, allowedTriggers).label();
    }

    private static AbilityTrigger fromConfig(String rawValue, AbilityTrigger defaultTrigger) {
        if (rawValue == null || rawValue.isBlank()) {
            return defaultTrigger;
        }

        try {
            // Matching ignores case and surrounding spaces but needs the constant name, not the
            // label.
            return AbilityTrigger.valueOf(rawValue.trim().toUpperCase());
        } catch (IllegalArgumentException ignored) {
            return defaultTrigger;
        }
    }
}
