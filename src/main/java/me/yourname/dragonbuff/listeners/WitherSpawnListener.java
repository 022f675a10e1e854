/*
 * Spawns the custom wither when a placed wither skeleton skull completes a straight row of three
 * skulls whose middle one sits on a gold block. onSpawn tries the placed skull and each horizontal
 * neighbour as the middle skull, since the placed one may be at either end. trySpawnAtCenter
 * requires the gold beneath, and trySpawnOnLine checks both sides along one axis, then clears all
 * four blocks and calls DragonWither. It does nothing when wither.enabled is false (default true).
 */
package me.yourname.dragonbuff.listeners;

import me.yourname.dragonbuff.DragonBuffPlugin;
import me.yourname.dragonbuff.bosses.DragonWither;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;

public class WitherSpawnListener implements Listener {
    @EventHandler
    public void onSpawn(BlockPlaceEvent event) {
        Block placed = event.getBlockPlaced();
        if (placed.getType() != Material.WITHER_SKELETON_SKULL) return;
        if (!DragonBuffPlugin.getInstance().getConfig().getBoolean("wither.enabled", true)) return;
        
        // Try the placed skull as center, then each horizontal neighbor
        if (trySpawnAtCenter(placed)) return;
        if (trySpawnAtCenter(placed.getRelative(BlockFace.WEST))) return;
        if (trySpawnAtCenter(placed.getRelative(BlockFace.EAST))) return;
        if (trySpawnAtCenter(placed.getRelative(BlockFace.NORTH))) return;
        trySpawnAtCenter(placed.getRelative(BlockFace.SOUTH));
    }
    
    private boolean trySpawnAtCenter(Block start) {
        if (start.getType() != Material.WITHER_SKELETON_SKULL) return false;
        
        Block feet = start.getRelative(BlockFace.DOWN);
        // Only the single block under the middle skull is checked; nothing else below the row is
        // required.
        if (feet.getType() != Material.GOLD_BLOCK) return false;
        
        // The west–east row is tried before north–south; the first match spawns and stops the
        // search.
        if (trySpawnOnLine(start, BlockFace.WEST, BlockFace.EAST, feet)) return true;
        if (trySpawnOnLine(start, BlockFace.NORTH, BlockFace.SOUTH, feet)) return true;
        return false;
    }
    
    private boolean trySpawnOnLine(Block center, BlockFace f1, BlockFace f2, Block goldBlock) {
        Block b1 = center.getRelative(f1);
        Block b2 = center.getRelative(f2);

        if (b1.getType() == Material.WITHER_SKELETON_SKULL && b2.getType() == Material.WITHER_SKELETON_SKULL) {
            // All three skulls and the gold are set to air before the wither spawns.
            center.setType(Material.AIR);
            b1.setType(Material.AIR);
            b2.setType(Material.AIR);
            goldBlock.setType(Material.AIR);
            // Centre of the gold block's column at the skulls' height: gold at (10, 64, -3) gives
            // (10.5, 65, -2.5).
            DragonWither.spawnCustomWither(goldBlock.getLocation().add(0.5, 1, 0.5));
            return true;
        }
        return false;
    }
}
