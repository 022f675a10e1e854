/*
 * Mines extra blocks when a player breaks a block while holding a dragon pickaxe that is switched
 * on. A normal break also clears a 3x3 square around the block, on the plane that faces the
 * player's view. A configured sneak trigger clears a large box around the player instead, limited
 * by a cooldown that is stored on the item. Every extra block goes through breakIfAllowed, which
 * fires its own BlockBreakEvent so other listeners can veto it. The breakingPattern flag makes
 * onBreak ignore those self-fired events, so extra breaks never cascade. Blocks whose type is in
 * blocked, and air, are always skipped by both abilities.
 */
package me.yourname.dragonbuff.listeners;

import java.util.HashSet;
import java.util.Set;

import me.yourname.dragonbuff.DragonBuffPlugin;
import me.yourname.dragonbuff.items.DragonItems;
import me.yourname.dragonbuff.utils.AbilityTrigger;
import me.yourname.dragonbuff.utils.MessageManager;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public class DragonPickaxeListener implements Listener {

    private final DragonBuffPlugin plugin;
    /**
     * Block types that neither the 3x3 pattern nor the mega clear will ever touch, even when other
     * listeners would allow the break.
     */
    private final Set<Material> blocked;

    private final MessageManager messages;

    // Set while the 3x3 pattern is being broken or a break is being asked for, so nested breaks are ignored.
    private boolean breakingPattern = false;

    public DragonPickaxeListener(DragonBuffPlugin plugin) {
        this.plugin = plugin;
        this.messages = plugin.getMessageManager();
        this.blocked = new HashSet<>();
        blocked.add(Material.BEDROCK);
        blocked.add(Material.END_PORTAL_FRAME);
        blocked.add(Material.END_PORTAL);
        blocked.add(Material.NETHER_PORTAL);
        blocked.add(Material.COMMAND_BLOCK);
        blocked.add(Material.STRUCTURE_BLOCK);
        blocked.add(Material.BARRIER);
        blocked.add(Material.OBSIDIAN);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // The events fired by breakIfAllowed come back through this handler, and the flag is true
        // while they run. Without this return, each neighbour would start its own 3x3 and the
        // breaks would chain outward.
        if (breakingPattern) return;

        Player player = event.getPlayer();
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (!DragonItems.isDragonPickaxe(hand)) return;
        if (!DragonItems.isPickaxeActive(hand)) return;

        Block center = event.getBlock();
        World world = center.getWorld();

        // Break a 3x3 on the plane perpendicular to the player's looking direction.
        Vector dir = player.getLocation().getDirection();
        // Example: a view direction of (0.9, -0.3, 0.4) has X as its largest component, so the
        // result is VERTICAL_YZ and the square spans Y and Z at the centre's X.
        PatternPlane plane = getPlane(dir);

        // The finally block clears the flag even if a break throws, so later normal breaks are not
        // ignored for good.
        breakingPattern = true;
        try {
            for (int a = -1; a <= 1; a++) {
                for (int b = -1; b <= 1; b++) {
                    Block target = getPatternBlock(world, center, plane, a, b);
                    if (target.equals(center)) continue;              // the event itself breaks the center block
                    if (this.blocked.contains(target.getType())) continue;
                    if (target.getType().isAir()) continue;
                    // Drops are dropped only outside creative mode, while the mega clear always
                    // asks for them.
                    breakIfAllowed(player, target, hand, player.getGameMode() != GameMode.CREATIVE);
                }
            }
        } finally {
            breakingPattern = false;
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onMegaClear(PlayerSwapHandItemsEvent event) {
        if (!megaTrigger().matchesSwap(event)) return;
        Player player = event.getPlayer();
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (!DragonItems.isDragonPickaxe(hand)) return;
        if (!DragonItems.isPickaxeActive(hand)) return;
        // Cancelling the swap keeps the pickaxe in the main hand, where the rest of this method
        // and useMegaClear read it.
        event.setCancelled(true);
        useMegaClear(player, hand);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onMegaClearInteract(PlayerInteractEvent event) {
        if (!megaTrigger().matchesInteract(event)) return;
        Player player = event.getPlayer();
        ItemStack hand = player.getInventory().getItemInMainHand();
        if (!DragonItems.isDragonPickaxe(hand)) return;
        if (!DragonItems.isPickaxeActive(hand)) return;
        event.setCancelled(true);
        useMegaClear(player, hand);
    }

    private void useMegaClear(Player player, ItemStack hand) {
        // A positive remaining value means the cooldown is still running. The lore is refreshed
        // and the stack is written back to the main hand, and nothing is cleared.
        long last = DragonItems.getPickaxeLastUse(hand);
        long remaining = DragonItems.computePickaxeRemaining(last);
        if (remaining > 0) {
            DragonItems.refreshPickaxeLore(hand);
            player.getInventory().setItemInMainHand(hand);
            return;
        }

        World world = player.getWorld();
        // The box is centred on the block at the player's feet.
        Block origin = player.getLocation().getBlock();
        // The radius is at least 1 and the height at least 0. With the defaults of 12 and 2, the
        // loops check 25 x 5 x 25 = 3125 blocks.
        int radius = Math.max(1, plugin.getConfig().getInt("items.pickaxe.mega-radius-blocks", 12));
        int height = Math.max(0, plugin.getConfig().getInt("items.pickaxe.mega-height-blocks", 2));

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -height; dy <= height; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    Block b = world.getBlockAt(origin.getX() + dx, origin.getY() + dy, origin.getZ() + dz);
                    if (this.blocked.contains(b.getType())) continue;
                    if (b.getType().isAir()) continue;
                    breakIfAllowed(player, b, hand, true);
                }
            }
        }

        // The use is stamped only after the clear, and the stack is written back so the player
        // holds the item with the new timestamp.
        DragonItems.setPickaxeLastUse(hand, System.currentTimeMillis());
        player.getInventory().setItemInMainHand(hand);
        player.playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 1.0f, 1.0f);
    }

    /**
     * Asks the other listeners (a region protection among them) whether the player may break the block,
     * and breaks it if so, with drops only when asked for and left on by those listeners.
     */
    private void breakIfAllowed(Player player, Block block, ItemStack hand, boolean drops) {
        BlockBreakEvent check = new BlockBreakEvent(block, player);
        // The earlier value is restored rather than set to false, so a call made from the 3x3 loop
        // leaves that loop's flag set.
        boolean outer = breakingPattern;
        breakingPattern = true;
        plugin.getServer().getPluginManager().callEvent(check);
        breakingPattern = outer;
        if (check.isCancelled()) return;
        // A block breaks naturally with the tool only when drops are asked for and no listener
        // turned them off. Otherwise it becomes air without a physics update.
        if (drops && check.isDropItems()) {
            block.breakNaturally(hand);
        } else {
            block.setType(Material.AIR, false);
        }
    }

    private AbilityTrigger megaTrigger() {
        return AbilityTrigger.resolve(
                "items.pickaxe.mega-trigger",
                AbilityTrigger.SNEAK_SWAP,
                AbilityTrigger.SNEAK_LEFT_CLICK,
                AbilityTrigger.SNEAK_RIGHT_CLICK);
    }

    /**
     * Ties go to the horizontal plane first, then to VERTICAL_YZ. Straight up or down always
     * breaks flat in XZ.
     */
    private PatternPlane getPlane(Vector dir) {
        double ax = Math.abs(dir.getX());
        double ay = Math.abs(dir.getY());
        double az = Math.abs(dir.getZ());

        // Looking mostly up or down => break the horizontal XZ plane.
        if (ay >= ax && ay >= az) {
            return PatternPlane.HORIZONTAL_XZ;
        }
        if (ax >= az) {
            return PatternPlane.VERTICAL_YZ;
        }
        return PatternPlane.VERTICAL_XY;
    }

    /**
     * offsetA and offsetB each run from -1 to 1. They map onto the two axes of the chosen plane,
     * and the third coordinate stays the centre's.
     */
    private Block getPatternBlock(World world, Block center, PatternPlane plane, int offsetA, int offsetB) {
        return switch (plane) {
            case HORIZONTAL_XZ -> world.getBlockAt(center.getX() + offsetA, center.getY(), center.getZ() + offsetB);
            case VERTICAL_YZ -> world.getBlockAt(center.getX(), center.getY() + offsetA, center.getZ() + offsetB);
            case VERTICAL_XY -> world.getBlockAt(center.getX() + offsetA, center.getY() + offsetB, center.getZ());
        };
    }

    private enum PatternPlane {
        HORIZONTAL_XZ,
        VERTICAL_YZ,
        VERTICAL_XY
    }
}
