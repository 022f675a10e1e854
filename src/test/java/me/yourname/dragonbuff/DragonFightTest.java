/*
 * End-to-end tests of the Ender Dragon boss fight in world_the_end. They cover set-up on spawn,
 * phase changes and their announcements, the attacks each phase schedules, the health-driven
 * lightning storm, custom phases, crystal capture and respawn, enchanted apples, damage scaling
 * for dragon weapons, and the killer's rewards. Fighters have 1000 health so damage can be read
 * off as a difference, and the helpers advance the server by the ticks the plugin waits before
 * acting. Titles read as title and subtitle joined by " | ".
 */
package me.yourname.dragonbuff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.DragonFireball;
import org.bukkit.entity.EnderCrystal;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Item;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

import host.HostLivingEntity;
import host.HostPlayer;
import host.HostWorld;

/** The Ender Dragon fight (jobs J31-J33, J35-J43) in world_the_end. */
class DragonFightTest extends PluginTest {

    HostWorld end() {
        return server.getWorld("world_the_end");
    }

    /** A player in the End, tough enough to live through the attacks so the damage can be read off. */
    HostPlayer fighter(String name) {
        HostPlayer player = join(name);
        player.teleport(new Location(end(), 0, 64, 10));
        player.getAttribute(Attribute.GENERIC_MAX_HEALTH).setBaseValue(1000);
        player.setHealth(1000);
        return player;
    }

    /** A dragon spawned in the End (a vanilla respawn or another plugin); it is set up a tick later. */
    EnderDragon dragon() {
        EnderDragon dragon = end().spawn(new Location(end(), 0, 70, 0), EnderDragon.class);
        // Two ticks cover the one-tick set-up delay.
        server.tick(2);
        return dragon;
    }

    /** /dragonbuff spawnphase by a player in the End; the phase is set 5 ticks later. */
    EnderDragon spawnPhase(HostPlayer player, String phase) {
        player.performCommand("dragonbuff spawnphase " + phase);
        // Six ticks cover the five-tick delay, and the first dragon in the End is returned.
        server.tick(6);
        return end().getEntitiesByClass(EnderDragon.class).iterator().next();
    }

    /**
     * Damage is attributed to the player, and a tick passes so that work the plugin defers to the
     * next tick is done before the caller asserts.
     */
    void hit(EnderDragon dragon, HostPlayer player, double amount) {
        ((HostLivingEntity) dragon).damage(amount, DamageCause.ENTITY_ATTACK, player);
        server.tick(1);
    }

    static int count(HostPlayer player, Material material) {
        // Null slots are skipped, and amounts are summed across stacks.
        return Arrays.stream(player.getInventory().getContents()).filter(i -> i != null && i.getType() == material)
                .mapToInt(i -> i.getAmount()).sum();
    }

    /** Fills the player's 36 slots with full stacks of the material, but the first, which holds the given amount. */
    static void fill(HostPlayer player, Material material, int firstAmount) {
        // Example: a first amount of 62 leaves room for exactly 2 more, with 35 × 64 + 62 = 2302
        // in all.
        for (int slot = 0; slot < 36; slot++) {
            player.getInventory().setItem(slot, new ItemStack(material, slot == 0 ? firstAmount : 64));
        }
    }

    /** How many of the material lie on the ground in the End. */
    int dropped(Material material) {
        // Only item entities in the End are counted.
        return end().getEntitiesByClass(Item.class).stream().filter(i -> i.getItemStack().getType() == material)
                .mapToInt(i -> i.getItemStack().getAmount()).sum();
    }

    List<AreaEffectCloud> clouds(int amplifier) {
        // Clouds are told apart by the amplifier of their first custom effect.
        return end().getEntitiesByClass(AreaEffectCloud.class).stream()
                .filter(c -> c.getCustomEffects().get(0).getAmplifier() == amplifier).toList();
    }

    long explosions(float power) {
        // Power must match exactly, so 6.0 and 3.4 are counted separately.
        return end().getExplosions().stream().filter(e -> e.power() == power).count();
    }

    /**
     * The config's & colour code becomes §, and the knockback resistance and 800 health are
     * applied. No apples are given by default, and a second dragon spawned far away is removed at
     * once, leaving only the first.
     */
    @Test
    void spawnedDragonIsSetUpInPhaseOneAndASecondDragonIsRefused() throws Exception {
        reconfigure("dragon.custom-name", "&cBoss", "dragon.knockback-resistance", 0.5);
        HostPlayer player = fighter("Steve");
        EnderDragon dragon = dragon();
        assertEquals("§cBoss", dragon.getCustomName());
        assertEquals(0.5, dragon.getAttribute(Attribute.GENERIC_KNOCKBACK_RESISTANCE).getValue());
        assertEquals(800, dragon.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue());
        assertEquals(800, dragon.getHealth());
        assertEquals(0, count(player, Material.ENCHANTED_GOLDEN_APPLE));

        EnderDragon second = end().spawn(new Location(end(), 50, 70, 0), EnderDragon.class);
        assertFalse(second.isValid());
        assertEquals(List.of(dragon), List.copyOf(end().getEntitiesByClass(EnderDragon.class)));
    }

    /**
     * A 5000-point hit never kills a dragon that still has a phase left. It moves the dragon to
     * phase 2 at 900 health and then to phase 3 at 1000, each with one message, one title and one
     * action bar. Only in phase 3 is the same hit lethal.
     */
    @Test
    void lethalHitsMoveTheDragonOnePhaseAtATimeWithAnnouncements() {
        HostPlayer player = fighter("Steve");
        EnderDragon dragon = dragon();
        hit(dragon, player, 5000);
        // Health is reset to the new phase's value instead of dropping.
        assertEquals(900, dragon.getHealth());
        assertEquals("§5§lДракон §7[§dФАЗА 2§7]", dragon.getCustomName());
        assertEquals(List.of("§5§lДракон перешёл во вторую фазу!"), player.getMessages());
        assertEquals(List.of("§5§lФАЗА 2 | §dДракон становится сильнее"), player.getTitles());
        assertEquals(List.of("§dФаза дракона: 2"), player.getActionBars());

        hit(dragon, player, 5000);
        assertEquals(1000, dragon.getHealth());
        assertEquals("§5§lДракон §7[§5ФАЗА 3§7]", dragon.getCustomName());
        assertEquals("§4§lФАЗА 3 | §cДракон в ярости", player.getTitles().get(1));
        assertEquals("§cФаза дракона: 3", player.getActionBars().get(1));
        assertTrue(player.getMessages().contains("§4§lДракон перешёл в третью фазу!"));

        hit(dragon, player, 5000);
        assertTrue(dragon.isDead());
    }

    /**
     * A second fighter stands 30 blocks further away. No fireball exists through the 98 ticks
     * after set-up, and one appears on the next tick, fired by the dragon at 1.4 blocks per tick
     * straight at the nearer player's eyes. The reload applies the new health to the living dragon
     * at once, both maximum and current, and 140 ticks later four fireballs are in the End.
     */
    @Test
    void fireballVolleysAimAtTheNearestPlayerAndFollowAReload() throws Exception {
        HostPlayer player = fighter("Steve");
        fighter("Alex").teleport(new Location(end(), 0, 64, 40));
        EnderDragon dragon = dragon();
        server.tick(98);
        assertEquals(0, end().getEntitiesByClass(DragonFireball.class).size());
        server.tick(1);
        DragonFireball fireball = end().getEntitiesByClass(DragonFireball.class).iterator().next();
        assertEquals(dragon, fireball.getShooter());
        Vector toPlayer = player.getEyeLocation().toVector().subtract(fireball.getLocation().toVector());
        assertEquals(1.4, fireball.getVelocity().length(), 1e-9);
        assertEquals(0, fireball.getVelocity().normalize().distance(toPlayer.normalize()), 1e-9);

        reconfigure("dragon.fireball.interval-ticks", 20, "dragon.health", 500.0);
        assertEquals(500, dragon.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue());
        assertEquals(500, dragon.getHealth());
        server.tick(140);
        assertEquals(4, end().getEntitiesByClass(DragonFireball.class).size());
    }

    /**
     * In phase 2 a lightning warning comes before the strike, weakness is applied, one power-6
     * explosion happens, and three amplifier-1 clouds belonging to the dragon appear. Health ends
     * below 966, that is 1000 − 8 − 20 − 6. After the hit that starts phase 3, 600 more ticks
     * bring no further power-6 explosion and no message.
     */
    @Test
    void phaseTwoAttacksHitThePlayersAndStopWhenThePhaseEnds() {
        HostPlayer player = fighter("Steve");
        EnderDragon dragon = spawnPhase(player, "phase2");
        assertEquals("§aДракон призван: Phase 2", player.getMessages().get(0));
        server.tick(300);
        assertTrue(player.getMessages().containsAll(List.of("§eВ вас сейчас ударит молния. Отойдите!", "§cВас поразила молния дракона!")));
        assertTrue(player.hasPotionEffect(PotionEffectType.WEAKNESS));
        assertEquals(1, explosions(6.0F));
        assertEquals(3, clouds(1).size());
        assertTrue(clouds(1).stream().allMatch(c -> c.getSource() == dragon));
        assertTrue(player.getHealth() < 1000 - 8 - 20 - 6);

        hit(dragon, player, 5000);
        int messages = player.getMessages().size();
        server.tick(600);
        assertEquals(1, explosions(6.0F));
        assertEquals(messages, player.getMessages().size());
    }

    @Test
    void aPlayerWhoMovesAwayAfterThePhaseTwoLightningWarningIsNotHit() throws Exception {
        // Every other attack is turned off, so any damage could only come from the lightning.
        reconfigure("dragon.phase2.beam.enabled", false, "dragon.phase2.roar.enabled", false,
                "dragon.phase2.acid-rain.enabled", false, "features.fireball-task-enabled", false);
        HostPlayer player = fighter("Steve");
        spawnPhase(player, "phase2");
        // Ticks at most 40 times, stopping as soon as the warning arrives.
        for (int tick = 0; tick < 40 && !player.getMessages().contains("§eВ вас сейчас ударит молния. Отойдите!"); tick++) {
            server.tick();
        }
        // The player moves 20 blocks along x; no strike message follows and health stays at 1000.
        player.teleport(new Location(end(), 20, 64, 10));
        server.tick(40);
        assertFalse(player.getMessages().contains("§cВас поразила молния дракона!"));
        assertEquals(1000, player.getHealth());
    }

    /**
     * Within 125 ticks of phase 3 the player has wither, two amplifier-2 clouds exist, at least 20
     * health is gone, and six or more dragon fireballs are out.
     */
    @Test
    void phaseThreeBreathVoidPulseAndFireballBarrage() {
        HostPlayer player = fighter("Steve");
        EnderDragon dragon = spawnPhase(player, "phase3");
        assertEquals(1000, dragon.getHealth());
        server.tick(125);
        assertTrue(player.hasPotionEffect(PotionEffectType.WITHER));
        assertEquals(2, clouds(2).size());
        assertTrue(player.getHealth() <= 1000 - 12 - 8);
        assertTrue(end().getEntitiesByClass(DragonFireball.class).size() >= 6);
    }

    /**
     * Each wave has one strike, which always hits directly and never chains, and level 3 deals 7
     * damage. From 1000 health, hits of 540 and 1 bring level 1, whose strike costs 4 within 16
     * ticks. Hits of 200 and 1 then move straight to level III with exactly one new title and no
     * level 2 title between, and its strike costs 7.
     */
    @Test
    void lightningStormLevelsFollowTheDragonsHealthInPhaseThree() throws Exception {
        reconfigure("lightning-storm.strikes-per-wave", 1, "lightning-storm.storm-levels.level1.direct-hit-chance", 100,
                "lightning-storm.storm-levels.level1.chain-lightning-chance", 0,
                "lightning-storm.storm-levels.level3.direct-hit-chance", 100,
                "lightning-storm.storm-levels.level3.chain-lightning-chance", 0,
                "lightning-storm.storm-levels.level3.damage", 7.0);
        HostPlayer player = fighter("Steve");
        EnderDragon dragon = spawnPhase(player, "phase3");
        hit(dragon, player, 540);
        hit(dragon, player, 1);
        // Index 0 holds the title shown when phase 3 began.
        assertEquals("§e§lГрозовая буря | §7Небо трещит от молний", player.getTitles().get(1));
        assertEquals("§eГрозовая буря: уровень 1", player.getActionBars().get(1));
        server.tick(16);
        assertEquals(996, player.getHealth());

        hit(dragon, player, 200);
        hit(dragon, player, 1);
        assertEquals(List.of("§c§lГрозовая буря III | §7Небо пылает"), player.getTitles().subList(2, player.getTitles().size()));
        server.tick(16);
        assertEquals(989, player.getHealth());
    }

    /**
     * With both extra attacks on, nothing of theirs shows during 200 ticks of phase 2. Within 110
     * ticks of phase 3 there is one power-3.4 explosion, and the player has levitation.
     */
    @Test
    void starfallAndRiftBombardmentRunInTheirPhaseWhenEnabled() throws Exception {
        reconfigure("dragon.extra-attacks.starfall.enabled", true, "dragon.extra-attacks.rift-bombardment.enabled", true);
        HostPlayer player = fighter("Steve");
        EnderDragon dragon = spawnPhase(player, "phase2");
        server.tick(200);
        assertEquals(0, explosions(3.4F));
        assertFalse(player.hasPotionEffect(PotionEffectType.LEVITATION));
        hit(dragon, player, 5000);
        server.tick(110);
        assertEquals(1, explosions(3.4F));
        assertTrue(player.hasPotionEffect(PotionEffectType.LEVITATION));
    }

    /**
     * The custom phase list holds one phase after phase 3. A lethal hit in phase 3 moves the
     * dragon to it at 1500 health, adds the suffix to the base name, and turns %phase% in the
     * broadcast and action bar into Frenzy. Its attacks map turns on only the phase-2 roar, so
     * weakness appears while phase 3's wither and amplifier-2 clouds do not.
     */
    @Test
    void customPhaseFollowsPhaseThreeWithItsOwnAnnouncementAndAttacks() throws Exception {
        reconfigure("dragon.custom-phases.order", List.of("frenzy"),
                "dragon.custom-phases.phases.frenzy", Map.of("health", 1500.0, "title", "&6Frenzy", "subtitle", "&eRun",
                        "broadcast", "&6%phase% begins", "actionbar", "&e%phase%", "name-suffix", " &6[F]",
                        "attacks", Map.of("phase2-roar", true)));
        HostPlayer player = fighter("Steve");
        EnderDragon dragon = spawnPhase(player, "phase3");
        hit(dragon, player, 5000);
        assertEquals(1500, dragon.getHealth());
        assertEquals("§5§lДракон §6[F]", dragon.getCustomName());
        assertEquals("§6Frenzy begins", lastMessage(player));
        assertEquals("§6Frenzy | §eRun", player.getTitles().get(1));
        assertEquals("§eFrenzy", player.getActionBars().get(1));
        server.tick(125);
        assertTrue(player.hasPotionEffect(PotionEffectType.WEAKNESS));
        assertFalse(player.hasPotionEffect(PotionEffectType.WITHER));
        assertTrue(clouds(2).isEmpty());
    }

    /**
     * Two crystals stand on pillar locations, one sits below a pillar at y 50, and one is near the
     * centre at (5, 80, 5); only the two pillar crystals are written to data/crystals.yml when the
     * dragon spawns. After all crystals are removed, the move to phase 2 respawns none, and the
     * move to phase 3 respawns both at the saved locations.
     */
    @Test
    void crystalsAreCapturedOnSpawnAndRespawnedInPhaseThree() throws Exception {
        HostPlayer player = fighter("Steve");
        List<Location> pillars = List.of(new Location(end(), 42, 80, 0), new Location(end(), 0, 90, -40));
        pillars.forEach(l -> end().spawn(l, EnderCrystal.class));
        end().spawn(new Location(end(), 42, 50, 0), EnderCrystal.class);
        end().spawn(new Location(end(), 5, 80, 5), EnderCrystal.class);
        EnderDragon dragon = dragon();
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "data/crystals.yml"));
        assertEquals(List.of(Map.of("world", "world_the_end", "x", 42.0, "y", 80.0, "z", 0.0),
                Map.of("world", "world_the_end", "x", 0.0, "y", 90.0, "z", -40.0)), saved.getMapList("crystals"));

        end().getEntitiesByClass(EnderCrystal.class).forEach(c -> c.remove());
        hit(dragon, player, 5000);
        assertTrue(end().getEntitiesByClass(EnderCrystal.class).isEmpty());
        hit(dragon, player, 5000);
        assertEquals(pillars, end().getEntitiesByClass(EnderCrystal.class).stream().map(c -> c.getLocation()).toList());
    }

    /**
     * Apples go only to fighters in the End. The fighter gets 2 at spawn and 3 more in phase 3,
     * the fighter with the full inventory has 2 land on the ground, and the player who joined
     * outside the End gets none.
     */
    @Test
    void enchantedApplesGoToPlayersInTheEndWhenEnabled() throws Exception {
        reconfigure("dragon.apples.spawn.enabled", true, "dragon.apples.spawn.amount", 2,
                "dragon.apples.phase3.enabled", true, "dragon.apples.phase3.amount", 3);
        HostPlayer player = fighter("Steve");
        HostPlayer away = join("Alex");
        fill(fighter("Herobrine"), Material.STONE, 64);
        EnderDragon dragon = dragon();
        assertEquals(2, count(player, Material.ENCHANTED_GOLDEN_APPLE));
        assertEquals(2, dropped(Material.ENCHANTED_GOLDEN_APPLE));
        assertEquals("§6Вы получили зачарованные золотые яблоки: 2 шт.", lastMessage(player));
        hit(dragon, player, 5000);
        hit(dragon, player, 5000);
        assertEquals(5, count(player, Material.ENCHANTED_GOLDEN_APPLE));
        assertTrue(player.getMessages().contains("§6Третья фаза! Вы получили зачарованные золотые яблоки: 3 шт."));
        assertEquals(0, count(away, Material.ENCHANTED_GOLDEN_APPLE));
    }

    /**
     * A plain hit takes the full 100 from 800. A held dragon spear, a held dragon trident and a
     * thrown dragon trident each take 70, while a thrown vanilla trident takes the full 100.
     */
    @Test
    void dragonSpearAndTridentHitsAreScaledDown() {
        HostPlayer player = fighter("Steve");
        EnderDragon dragon = spawnPhase(player, "phase1");
        hit(dragon, player, 100);
        assertEquals(700, dragon.getHealth());
        hold(player, "spear");
        hit(dragon, player, 100);
        assertEquals(630, dragon.getHealth(), 1e-9);
        hold(player, "trident");
        hit(dragon, player, 100);
        assertEquals(560, dragon.getHealth(), 1e-9);
        ((HostLivingEntity) dragon).damage(100, DamageCause.PROJECTILE, player.throwTrident());
        assertEquals(490, dragon.getHealth(), 1e-9);
        player.getInventory().setItemInMainHand(item(Material.TRIDENT));
        ((HostLivingEntity) dragon).damage(100, DamageCause.PROJECTILE, player.throwTrident());
        assertEquals(390, dragon.getHealth(), 1e-9);
    }

    /**
     * The killer's rewards come after a delay: nothing right after the kill, then after 120 ticks
     * the 3 configured diamonds, a netherite ingot, 100 experience and the boss advancement. The
     * other fighter sees the defeat title and a notice but gets no experience.
     */
    @Test
    void theKillerGetsTheDropsExperienceAndAdvancement() throws Exception {
        reconfigure("dragon.death.drops", List.of(Map.of("material", "DIAMOND", "amount", 3)), "dragon.death.experience", 100);
        HostPlayer killer = fighter("Steve");
        HostPlayer other = fighter("Alex");
        EnderDragon dragon = spawnPhase(killer, "phase3");
        hit(dragon, killer, 5000);
        assertEquals("§5§lДракон повержен! | §dНаграды уже в пути", other.getTitles().get(1));
        assertEquals(0, count(killer, Material.DIAMOND));
        server.tick(120);
        assertEquals(3, count(killer, Material.DIAMOND));
        assertEquals(1, count(killer, Material.NETHERITE_INGOT));
        assertEquals(100, killer.getTotalExperience());
        assertTrue(killer.getMessages().contains("§aВы получили 100 опыта."));
        assertEquals("§dНаграды дракона выданы.", lastMessage(other));
        assertEquals(0, other.getTotalExperience());
        assertTrue(killer.getAdvancementProgress(server.getAdvancement(new NamespacedKey(plugin, "dragon_boss_slayer"))).isDone());
    }

    /**
     * Slot 0 has room for 2 of the 3 diamonds, so the inventory ends full and exactly one diamond
     * is dropped.
     */
    @Test
    void whatDoesNotFitInTheKillersInventoryIsDroppedOnce() throws Exception {
        reconfigure("dragon.death.drops", List.of(Map.of("material", "DIAMOND", "amount", 3)));
        HostPlayer killer = fighter("Steve");
        fill(killer, Material.DIAMOND, 62);
        EnderDragon dragon = spawnPhase(killer, "phase3");
        hit(dragon, killer, 5000);
        server.tick(120);
        assertEquals(36 * 64, count(killer, Material.DIAMOND));
        assertEquals(1, dropped(Material.DIAMOND));
    }

    /**
     * With no player behind the killing damage, the netherite ingot drops 2 blocks above the
     * dragon's location and the fighter gets nothing.
     */
    @Test
    void rewardsOfADragonKilledWithoutAPlayerDropAtItsCorpse() {
        HostPlayer player = fighter("Steve");
        EnderDragon dragon = spawnPhase(player, "phase3");
        ((HostLivingEntity) dragon).damage(5000, DamageCause.BLOCK_EXPLOSION, null);
        server.tick(120);
        Item drop = end().getEntitiesByClass(Item.class).iterator().next();
        assertEquals(Material.NETHERITE_INGOT, drop.getItemStack().getType());
        assertEquals(dragon.getLocation().add(0, 2, 0), drop.getLocation());
        assertEquals(0, count(player, Material.NETHERITE_INGOT));
    }

    /**
     * With every attack and the storm turned off, no fireball appears in 200 ticks, and nothing
     * touches the player through phases 2 and 3, even after a 900-point hit in phase 3. The only
     * titles are the two phase changes.
     */
    @Test
    void disabledAttacksDoNotRun() throws Exception {
        reconfigure("lightning-storm.phase2.enabled", false, "dragon.phase2.beam.enabled", false,
                "dragon.phase2.roar.enabled", false, "dragon.phase2.acid-rain.enabled", false,
                "dragon.phase3.breath.enabled", false, "dragon.phase3.void-pulse.enabled", false,
                "lightning-storm.enabled", false, "features.fireball-task-enabled", false);
        HostPlayer player = fighter("Steve");
        EnderDragon dragon = dragon();
        server.tick(200);
        assertTrue(end().getEntitiesByClass(DragonFireball.class).isEmpty());
        hit(dragon, player, 5000);
        server.tick(300);
        hit(dragon, player, 5000);
        hit(dragon, player, 900);
        server.tick(300);
        assertEquals(1000, player.getHealth());
        assertEquals(List.of(), player.getActivePotionEffects());
        assertEquals(List.of(), end().getEntitiesByClass(AreaEffectCloud.class));
        assertEquals(List.of(), end().getExplosions());
        assertEquals(2, player.getTitles().size());
    }
}
