/*
 * Restores end crystals in the dragon's world. Crystals go at each location the plugin reports as
 * a vanilla crystal spot, or at ten evenly spaced points on a 42-block circle around the world
 * origin when that list is empty. A crystal is spawned only where none already exists within half
 * a block, so repeated calls do not stack duplicates. Spawned crystals hide their base.
 */
package me.yourname.dragonbuff.phase3;

import java.util.List;

import me.yourname.dragonbuff.DragonBuffPlugin;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.EnderDragon;

public class Phase3CrystalManager {

    private final EnderDragon dragon;
    private final DragonBuffPlugin plugin;

    public Phase3CrystalManager(EnderDragon dragon, DragonBuffPlugin plugin) {
        this.dragon = dragon;
        this.plugin = plugin;
    }

    public void respawnEndCrystals() {
        World world = dragon.getWorld();
        List<Location> vanillaLocations = plugin.getVanillaCrystalLocations();

        if (vanillaLocations.isEmpty()) {
            spawnDefaultCrystals(world);
            return;
        }

        for (Location location : vanillaLocations) {
            // Copies only the coordinates into a location bound to the dragon's world, so the
            // stored world reference and rotation are not used.
            Location spawnLocation = new Location(world, location.getX(), location.getY(), location.getZ());
            if (!hasCrystalAt(world, spawnLocation)) {
                world.spawn(spawnLocation, EnderCrystal.class, crystal -> crystal.setShowingBottom(false));
            }
        }
    }

    private void spawnDefaultCrystals(World world) {
        int crystalCount = 10;
        double spawnRadius = 42.0;

        for (int i = 0; i < crystalCount; i++) {
            // Steps 36 degrees per crystal; i = 1 gives x ≈ 33.98, z ≈ 24.69.
            double angle = i * (2 * Math.PI / crystalCount);
            double x = Math.cos(angle) * spawnRadius;
            double z = Math.sin(angle) * spawnRadius;
            Location location = new Location(world, x, 0, z);
            // Places the crystal one block above the highest block in that column, so it rests on
            // the terrain or pillar top.
            location.setY(world.getHighestBlockYAt(location.getBlockX(), location.getBlockZ()) + 1);

            if (!hasCrystalAt(world, location)) {
                world.spawn(location, EnderCrystal.class, crystal -> crystal.setShowingBottom(false));
            }
        }
    }

    private boolean hasCrystalAt(World world, Location location) {
        // Searches a one-block cube centered on the location.
        return world.getNearbyEntities(location, 0.5, 0.5, 0.5).stream()
                .anyMatch(entity -> entity instanceof EnderCrystal);
    }
}
