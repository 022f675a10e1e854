/*
 * Replaces the vanilla behaviour of placed dragon dynamite with a custom explosion. Placed
 * dynamite positions and their stage are kept in one map: placing records them, breaking drops a
 * matching item, and priming swaps the block for a primed TNT entity tagged with the stage. When
 * that tagged TNT is about to explode, the vanilla blast is cancelled and a custom one runs
 * instead. That blast scales from per-stage config values: effects first, then entity damage, then
 * scored and capped block breaking with optional physics updates, then optional surface fire.
 */
package me.yourname.dragonbuff.listeners;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import me.yourname.dragonbuff.DragonBuffPlugin;
import me.yourname.dragonbuff.compat.ParticleCompat;
import me.yourname.dragonbuff.items.DragonItems;
import me.yourname.dragonbuff.utils.ParticleHelper;
import me.yourname.dragonbuff.utils.VectorHelper;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.TNTPrimeEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

public class DragonDynamiteListener implements Listener {
    /**
     * Both particles are resolved once, when the class loads, from the listed name candidates, so
     * every explosion reuses the same values.
     */
    private static final Particle EXPLOSION_PARTICLE = ParticleCompat.resolve("EXPLOSION_EMITTER", "EXPLOSION_HUGE", "EXPLOSION_LARGE");
    private static final Particle GUST_EMITTER_PARTICLE = ParticleCompat.resolve("GUST_EMITTER_SMALL", "CLOUD");

    private final DragonBuffPlugin plugin;
    private final NamespacedKey stageKey;
    /**
     * Maps each placed dynamite position to its stage. Entries are added in onPlace and removed on
     * break, prime or overwrite, and collectBreakCandidates also reads the map.
     */
    private final Map<BlockKey, Integer> placedDynamite = new HashMap<>();

    public DragonDynamiteListener(DragonBuffPlugin plugin) {
        this.plugin = plugin;
        this.stageKey = new NamespacedKey(plugin, "dragon_dynamite_stage");
    }

    /**
     * Runs at HIGHEST and skips cancelled placements, so only placements that actually happen
     * change the map.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        ItemStack item = event.getItemInHand();
        if (!DragonItems.isDragonDynamite(item)) {
            // Whatever block stood here is gone (an explosion or a piston removes dynamite without a break event).
            placedDynamite.remove(BlockKey.of(event.getBlockPlaced()));
            return;
        }
        // The stage comes from the item, so a broken or primed block later behaves like the item
        // that placed it.
        placedDynamite.put(BlockKey.of(event.getBlockPlaced()), DragonItems.getDynamiteStage(item));
    }

    /**
     * Removing the entry before anything else means a position is only handled once, even if the
     * block is later replaced by something else.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        BlockKey key = BlockKey.of(event.getBlock());
        Integer stage = placedDynamite.remove(key);
        if (stage == null) return;

        // Vanilla drops are turned off so the plain block item never drops; survival players
        // instead get a dynamite item with the same stage below.
        event.setDropItems(false);
        if (event.getPlayer().getGameMode() == GameMode.CREATIVE) return;

        event.getBlock().getWorld().dropItemNaturally(event.getBlock().getLocation().add(0.5, 0.15, 0.5), DragonItems.createDragonDynamite(stage));
    }

    /**
     * The map entry is removed first, so a second prime event for the same position finds nothing
     * and cannot spawn a second entity.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPrime(TNTPrimeEvent event) {
        Block block = event.getBlock();
        BlockKey key = BlockKey.of(block);
        Integer stage = placedDynamite.remove(key);
        if (stage == null) return;

        // Cancelling stops the vanilla TNT priming. The block is then cleared without physics so
        // the spawned entity replaces it in place.
        event.setCancelled(true);
        block.setType(Material.AIR, false);

        Location spawn = block.getLocation().add(0.5, 0.0, 0.5);
        TNTPrimed primed = block.getWorld().spawn(spawn, TNTPrimed.class);
        primed.setFuseTicks(getFuseTicks(stage));
        primed.setIsIncendiary(shouldSetFire(stage));
        // The stage tag is how onPrimeExplosion later tells this TNT apart from ordinary primed
        // TNT.
        primed.getPersistentDataContainer().set(stageKey, PersistentDataType.INTEGER, stage);
        if (event.getPrimingEntity() != null) {
            primed.setSource(event.getPrimingEntity());
        }

        block.getWorld().playSound(spawn, Sound.ENTITY_TNT_PRIMED, 1.0f, stage >= 2 ? 0.55f : 0.75f);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPrimeExplosion(ExplosionPrimeEvent event) {
        // Only primed TNT carrying the stage tag is handled; any other explosion is left to
        // vanilla.
        if (!(event.getEntity() instanceof TNTPrimed primed)) return;
        if (!primed.getPersistentDataContainer().has(stageKey, PersistentDataType.INTEGER)) return;

        int stage = primed.getPersistentDataContainer().getOrDefault(stageKey, PersistentDataType.INTEGER, 1);
        event.setCancelled(true);
        // The entity is removed only after the custom blast, because runSafeExplosion reads its
        // location and source.
        runSafeExplosion(primed, stage);
        primed.remove();
    }

    private void runSafeExplosion(TNTPrimed source, int stage) {
        Location center = source.getLocation().clone();
        World world = center.getWorld();
        if (world == null) return;

        // growth is the configured multiplier measured against a base of 50, never below 1. With
        // the stage defaults, stage 1 has 50/50 = 1, so every scaled value stays at its base;
        // stage 2 has 400/50 = 8.
        double multiplier = Math.max(1.0D, getExplosionMultiplier(stage));
        double growth = Math.max(1.0D, multiplier / 50.0D);

        // Worked example for stage 2 defaults: 8^0.30 ≈ 1.87, so the radius is 16 × 1.87 ≈ 29.9
        // blocks. The floor of 2 keeps the sphere from collapsing when the config is small.
        double radius = Math.max(2.0D, getBlastRadius(stage) * scaleByMultiplier(growth, getRadiusMultiplierScale(stage)));
        boolean breakBlocks = shouldBreakBlocks(stage);
        boolean loadedChunksOnly = affectLoadedChunksOnly(stage);
        // Stage 1 always sets fire during the blast, whatever its set-fire value; stage 2 sets
        // fire only when set-fire is true.
        boolean setFire = shouldSetFire(stage) || stage == 1;
        boolean dropBlockLoot = shouldDropBlockLoot(stage);
        boolean updateNeighborPhysics = shouldUpdateNeighborPhysics(stage);
        // Stage 2 defaults: 1800 × 8^0.55 ≈ 1800 × 3.14 ≈ 5650 blocks at most. A zero or negative
        // config value makes this 0, which skips block breaking below.
        int maxBroken = Math.max(0, (int) Math.round(getMaxBrokenBlocks(stage) * scaleByMultiplier(growth, getBlockMultiplierScale(stage))));
        // Stage 2 defaults: damage 60 × 8^0.35 ≈ 124 and knockback 2.3 × 8^0.25 ≈ 3.87. Stage 1
        // keeps its base 28 and 1.2.
        double damage = Math.max(1.0D, getEntityDamage(stage) * scaleByMultiplier(growth, getDamageMultiplierScale(stage)));
        double knockback = Math.max(0.0D, getKnockback(stage) * scaleByMultiplier(growth, getKnockbackMultiplierScale(stage)));
        // blockPressure controls the score threshold and jitter in collectBreakCandidates. It is 1
        // for stage 1 and 8^0.40 ≈ 2.30 for stage 2.
        double blockPressure = scaleByMultiplier(growth, getBlockPressureScale(stage));

        spawnExplosionEffects(world, center, stage, radius, multiplier);
        damageEntities(world, center, radius, damage, knockback, setFire, source.getSource());

        if (breakBlocks && maxBroken > 0) {
            breakBlocks(world, center, radius, maxBroken, loadedChunksOnly, dropBlockLoot, updateNeighborPhysics, blockPressure);
        }
        if (setFire) {
            igniteSurface(world, center, radius, loadedChunksOnly);
        }
    }

    private void spawnExplosionEffects(World world, Location center, int stage, double radius, double multiplier) {
        ParticleHelper.spawn(world, EXPLOSION_PARTICLE, center, 1);
        ParticleHelper.spawn(world, Particle.SMOKE, center, stage >= 2 ? 320 : 160, radius * 0.2D, radius * 0.14D, radius * 0.2D, 0.09D);
        ParticleHelper.spawn(world, Particle.FLAME, center, stage >= 2 ? 140 : 70, radius * 0.18D, radius * 0.10D, radius * 0.18D, 0.03D);
        world.playSound(center, Sound.ENTITY_GENERIC_EXPLODE, stage >= 2 ? 4.0f : 2.8f, stage >= 2 ? 0.50f : 0.75f);
        world.playSound(center, Sound.ENTITY_DRAGON_FIREBALL_EXPLODE, stage >= 2 ? 2.4f : 1.5f, 0.70f);
        if (multiplier >= 100.0D) {
            ParticleHelper.spawn(world, GUST_EMITTER_PARTICLE, center, 16, radius * 0.10D, radius * 0.06D, radius * 0.10D, 0.01D);
        }
        if (multiplier >= 300.0D) {
            ParticleHelper.spawn(world, Particle.CAMPFIRE_COSY_SMOKE, center, 80, radius * 0.22D, radius * 0.12D, radius * 0.22D, 0.03D);
        }
    }

    /**
     * getNearbyEntities returns a box, so the distance check below trims the result to a sphere.
     * Only living entities are hurt or pushed.
     */
    private void damageEntities(World world, Location center, double radius, double damage, double knockback, boolean ignite, Entity source) {
        for (Entity entity : world.getNearbyEntities(center, radius, radius, radius)) {
            if (!(entity instanceof LivingEntity living)) continue;
            double distance = living.getLocation().distance(center);
            if (distance > radius) continue;
            // Strength falls linearly from 1 at the center to 0 at the edge. An entity exactly on
            // the edge gets 0 and is skipped.
            double strength = Math.max(0.0D, 1.0D - distance / radius);
            if (strength <= 0.0D) continue;

            // Damage falls off with strength squared and is never below 1. Example: radius 10,
            // distance 5 gives strength 0.5, so 28 × 0.25 = 7 damage.
            double finalDamage = Math.max(1.0D, damage * strength * strength);
            // The damage is credited to whoever primed the TNT when that is a player or another
            // living entity; otherwise it has no damager.
            if (source instanceof Player player) {
                living.damage(finalDamage, player);
            } else if (source instanceof LivingEntity livingSource) {
                living.damage(finalDamage, livingSource);
            } else {
                living.damage(finalDamage);
            }

            Vector push = living.getLocation().toVector().subtract(center.toVector());
            // An entity sitting exactly on the center has no direction to push in, so it is pushed
            // straight up instead.
            if (push.lengthSquared() < 0.0001d) {
                push = new Vector(0, 1, 0);
            }
            push = VectorHelper.safeNormalize(push, new Vector(0, 1, 0)).multiply(knockback * strength);
            // Every hit entity gets some lift: at least 0.25 at the edge, up to 0.8 at the center.
            push.setY(Math.max(push.getY(), 0.25D + (0.55D * strength)));
            if (VectorHelper.isFinite(push)) {
                living.setVelocity(living.getVelocity().add(push));
            }
            if (ignite) {
                // Burn time runs from 40 ticks at the edge to 160 at the center. The max keeps a
                // longer fire that is already burning.
                int fireTicks = (int) Math.round(40 + (120 * strength));
                living.setFireTicks(Math.max(living.getFireTicks(), fireTicks));
            }
        }
    }

    /**
     * The strongest candidates break first; ties go to the nearer block. Breaking stops after
     * maxBroken blocks.
     */
    private void breakBlocks(World world, Location center, double radius, int maxBroken, boolean loadedChunksOnly, boolean dropBlockLoot, boolean updateNeighborPhysics, double blockPressure) {
        List<BreakCandidate> candidates = collectBreakCandidates(world, center, radius, loadedChunksOnly, blockPressure);
        candidates.sort(Comparator.comparingDouble(BreakCandidate::score).reversed()
                .thenComparingDouble(BreakCandidate::distanceSquared));

        int breakLimit = Math.min(maxBroken, candidates.size());
        // When physics updates are off, the set is an immutable empty one; it is only filled when
        // updateNeighborPhysics is true.
        Set<BlockKey> physicsTargets = updateNeighborPhysics ? new HashSet<>() : Set.of();
        for (int i = 0; i < breakLimit; i++) {
            BlockKey key = candidates.get(i).key();
            // Each block is checked again before breaking: its chunk may no longer be loaded, and
            // earlier breaks or loot may have changed it.
            if (loadedChunksOnly && !world.isChunkLoaded(key.x() >> 4, key.z() >> 4)) {
                continue;
            }

            Block block = world.getBlockAt(key.x(), key.y(), key.z());
            if (!canAffectBlock(block)) {
                continue;
            }

            if (dropBlockLoot) {
                block.breakNaturally();
            } else {
                block.setType(Material.AIR, false);
            }

            if (updateNeighborPhysics) {
                collectPhysicsTargets(block, physicsTargets);
            }
        }

        if (updateNeighborPhysics) {
            applyNeighborPhysics(world, physicsTargets, loadedChunksOnly);
        }
    }

    /**
     * Scans the bounding cube of the sphere and clamps Y to the world's build height. Each block
     * inside the sphere gets a score: 1 minus its distance divided by the radius, plus a small
     * random jitter.
     */
    private List<BreakCandidate> collectBreakCandidates(World world, Location center, double radius, boolean loadedChunksOnly, double blockPressure) {
        int minX = (int) Math.floor(center.getX() - radius);
        int maxX = (int) Math.floor(center.getX() + radius);
        int minY = Math.max(world.getMinHeight(), (int) Math.floor(center.getY() - radius));
        int maxY = Math.min(world.getMaxHeight() - 1, (int) Math.floor(center.getY() + radius));
        int minZ = (int) Math.floor(center.getZ() - radius);
        int maxZ = (int) Math.floor(center.getZ() + radius);

        double radiusSquared = radius * radius;
        // Stage 1 (pressure 1): threshold 0.26, jitter up to 0.03, so the outer part of the radius
        // is never broken. Stage 2 (pressure ≈2.30): threshold ≈0.113, jitter up to ≈0.069, so
        // breaking reaches much closer to the edge.
        double threshold = Math.max(0.05D, 0.26D / Math.max(1.0D, blockPressure));
        double randomJitter = Math.min(0.12D, 0.03D * Math.max(1.0D, blockPressure));
        List<BreakCandidate> candidates = new ArrayList<>();

        for (int x = minX; x <= maxX; x++) {
            int chunkX = x >> 4;
            for (int z = minZ; z <= maxZ; z++) {
                // The loaded check is done per column, before any getBlockAt, so the scan does not
                // read blocks in chunks that are not loaded.
                if (loadedChunksOnly && !world.isChunkLoaded(chunkX, z >> 4)) {
                    continue;
                }
                for (int y = minY; y <= maxY; y++) {
                    double dx = (x + 0.5D) - center.getX();
                    double dy = (y + 0.5D) - center.getY();
                    double dz = (z + 0.5D) - center.getZ();
                    double distanceSquared = dx * dx + dy * dy + dz * dz;
                    if (distanceSquared > radiusSquared) continue;

                    Block block = world.getBlockAt(x, y, z);
                    if (!canAffectBlock(block)) continue;
                    // Other placed dynamite is never broken by the blast, so its map entries stay
                    // valid.
                    if (placedDynamite.containsKey(BlockKey.of(block))) continue;

                    double baseScore = Math.max(0.0D, 1.0D - (Math.sqrt(distanceSquared) / radius));
                    double score = baseScore + ThreadLocalRandom.current().nextDouble(0.0D, randomJitter);
                    if (score < threshold) continue;

                    candidates.add(new BreakCandidate(BlockKey.of(block), score, distanceSquared));
                }
            }
        }

        return candidates;
    }

    /**
     * Sample points fall in the square around the center, not the circle. For radius 10 there are
     * round(28) = 28 tries, and never fewer than 8.
     */
    private void igniteSurface(World world, Location center, double radius, boolean loadedChunksOnly) {
        int ignitionTries = Math.max(8, (int) Math.round(radius * 2.8D));
        for (int i = 0; i < ignitionTries; i++) {
            double sampleX = center.getX() + ThreadLocalRandom.current().nextDouble(-radius, radius);
            double sampleZ = center.getZ() + ThreadLocalRandom.current().nextDouble(-radius, radius);
            int x = (int) Math.floor(sampleX);
            int z = (int) Math.floor(sampleZ);
            if (loadedChunksOnly && !world.isChunkLoaded(x >> 4, z >> 4)) continue;

            // Each sample starts at the center's height, clamped into the world, and walks down
            // through air. Fire therefore only lands on surfaces at or below the explosion.
            Block ground = world.getBlockAt(x, Math.max(world.getMinHeight(), Math.min(world.getMaxHeight() - 1, center.getBlockY())), z);
            while (ground.getY() > world.getMinHeight() && ground.getType().isAir()) {
                ground = ground.getRelative(0, -1, 0);
            }

            Block fire = ground.getRelative(0, 1, 0);
            // Fire is placed without physics, and only on top of solid ground into an empty space.
            if (fire.getType().isAir() && ground.getType().isSolid()) {
                fire.setType(Material.FIRE, false);
            }
        }
    }

    /**
     * Adds the 3×3×3 cube around a broken block, including the block itself. The set removes
     * duplicates where broken blocks lie next to each other.
     */
    private void collectPhysicsTargets(Block origin, Set<BlockKey> targets) {
        for (int x = -1; x <= 1; x++) {
            for (int y = -1; y <= 1; y++) {
                for (int z = -1; z <= 1; z++) {
                    targets.add(BlockKey.of(origin.getRelative(x, y, z)));
                }
            }
        }
    }

    /**
     * Each target and its six face neighbours get an update, so blocks that depended on a removed
     * block can react once all breaking is done.
     */
    private void applyNeighborPhysics(World world, Set<BlockKey> targets, boolean loadedChunksOnly) {
        for (BlockKey key : targets) {
            if (loadedChunksOnly && !world.isChunkLoaded(key.x() >> 4, key.z() >> 4)) {
                continue;
            }
            Block block = world.getBlockAt(key.x(), key.y(), key.z());
            applyPhysicsToBlock(block);
            applyPhysicsToBlock(block.getRelative(1, 0, 0));
            applyPhysicsToBlock(block.getRelative(-1, 0, 0));
            applyPhysicsToBlock(block.getRelative(0, 1, 0));
            applyPhysicsToBlock(block.getRelative(0, -1, 0));
            applyPhysicsToBlock(block.getRelative(0, 0, 1));
            applyPhysicsToBlock(block.getRelative(0, 0, -1));
        }
    }

    private void applyPhysicsToBlock(Block block) {
        if (block == null) return;
        if (!block.getType().isAir()) {
            // Setting a block's own data again with physics turned on triggers its update without
            // changing the block.
            block.setBlockData(block.getBlockData(), true);
            return;
        }

        // An air block cannot update itself, so its solid face neighbours are updated instead.
        Block[] neighbors = new Block[] {
                block.getRelative(1, 0, 0),
                block.getRelative(-1, 0, 0),
                block.getRelative(0, 1, 0),
                block.getRelative(0, -1, 0),
                block.getRelative(0, 0, 1),
                block.getRelative(0, 0, -1)
        };
        for (Block neighbor : neighbors) {
            if (!neighbor.getType().isAir()) {
                neighbor.setBlockData(neighbor.getBlockData(), true);
            }
        }
    }

    /**
     * Raises the multiplier to the given exponent, but never returns less than 1. A growth of 1 or
     * a negative exponent therefore leaves a base value unchanged.
     */
    private double scaleByMultiplier(double multiplier, double exponent) {
        return Math.max(1.0D, Math.pow(Math.max(1.0D, multiplier), exponent));
    }

    /**
     * Air returns false, so it is never a candidate or a break target. The listed blocks are never
     * broken by the blast.
     */
    private boolean canAffectBlock(Block block) {
        Material type = block.getType();
        if (type.isAir()) return false;

        return type != Material.BEDROCK
                && type != Material.BARRIER
                && type != Material.END_PORTAL
                && type != Material.END_PORTAL_FRAME
                && type != Material.NETHER_PORTAL
                && type != Material.REINFORCED_DEEPSLATE
                && type != Material.COMMAND_BLOCK
                && type != Material.CHAIN_COMMAND_BLOCK
                && type != Material.REPEATING_COMMAND_BLOCK
                && type != Material.STRUCTURE_BLOCK
                && type != Material.JIGSAW
                && type != Material.LIGHT;
    }

    /**
     * Any stage of 2 or above reads the stage-2 section; everything else, including 0 or
     * negatives, reads stage-1. For example, stage 3 with fuse-ticks gives
     * "items.dynamite.stage-2.fuse-ticks".
     */
    private String stagePath(int stage, String key) {
        int actual = stage >= 2 ? 2 : 1;
        return "items.dynamite.stage-" + actual + "." + key;
    }

    private int getFuseTicks(int stage) {
        // Defaults are 120 ticks for stage 1 and 160 for stage 2.
        return plugin.getConfig().getInt(stagePath(stage, "fuse-ticks"), stage >= 2 ? 160 : 120);
    }

    private double getExplosionMultiplier(int stage) {
        // Only the ratio of this value to 50 matters in runSafeExplosion. Values at or below 50
        // give no extra scaling.
        return plugin.getConfig().getDouble(stagePath(stage, "explosion-multiplier"), stage >= 2 ? 400.0D : 50.0D);
    }

    private double getBlastRadius(int stage) {
        return plugin.getConfig().getDouble(stagePath(stage, "blast-radius-blocks"), stage >= 2 ? 16.0D : 10.0D);
    }

    private double getEntityDamage(int stage) {
        return plugin.getConfig().getDouble(stagePath(stage, "entity-damage"), stage >= 2 ? 60.0D : 28.0D);
    }

    private double getKnockback(int stage) {
        return plugin.getConfig().getDouble(stagePath(stage, "knockback"), stage >= 2 ? 2.3D : 1.2D);
    }

    private int getMaxBrokenBlocks(int stage) {
        return plugin.getConfig().getInt(stagePath(stage, "max-broken-blocks"), stage >= 2 ? 1800 : 450);
    }

    private double getRadiusMultiplierScale(int stage) {
        return plugin.getConfig().getDouble(stagePath(stage, "radius-multiplier-scale"), 0.30D);
    }

    private double getDamageMultiplierScale(int stage) {
        return plugin.getConfig().getDouble(stagePath(stage, "damage-multiplier-scale"), 0.35D);
    }

    private double getKnockbackMultiplierScale(int stage) {
        return plugin.getConfig().getDouble(stagePath(stage, "knockback-multiplier-scale"), 0.25D);
    }

    private double getBlockMultiplierScale(int stage) {
        return plugin.getConfig().getDouble(stagePath(stage, "block-multiplier-scale"), 0.55D);
    }

    private double getBlockPressureScale(int stage) {
        return plugin.getConfig().getDouble(stagePath(stage, "block-pressure-scale"), 0.40D);
    }

    /**
     * Defaults to true: block scans, breaking, physics updates and ignition then skip columns
     * whose chunk is not loaded.
     */
    private boolean affectLoadedChunksOnly(int stage) {
        return plugin.getConfig().getBoolean(stagePath(stage, "loaded-chunks-only"), true);
    }

    /**
     * When false, blocks are set to air without physics and give no drops.
     */
    private boolean shouldDropBlockLoot(int stage) {
        return plugin.getConfig().getBoolean(stagePath(stage, "drop-block-loot"), false);
    }

    private boolean shouldBreakBlocks(int stage) {
        return plugin.getConfig().getBoolean(stagePath(stage, "break-blocks"), true);
    }

    private boolean shouldSetFire(int stage) {
        return plugin.getConfig().getBoolean(stagePath(stage, "set-fire"), false);
    }

    private boolean shouldUpdateNeighborPhysics(int stage) {
        return plugin.getConfig().getBoolean(stagePath(stage, "update-neighbor-physics"), true);
    }

    /**
     * The world's UID is part of the key, so the same coordinates in two worlds are different
     * entries.
     */
    private record BlockKey(UUID worldId, int x, int y, int z) {
        private static BlockKey of(Block block) {
            return new BlockKey(block.getWorld().getUID(), block.getX(), block.getY(), block.getZ());
        }
    }

    /**
     * score orders blocks for breaking; distanceSquared breaks ties between equal scores.
     */
    private record BreakCandidate(BlockKey key, double score, double distanceSquared) {
    }
}
