/*
 * Moves an ender dragon through an ordered list of phases: three built-in ones, then custom ids
 * read from config. The active phase lives only in metadata on the dragon entity. tryAdvancePhase
 * finds the current id in that list and passes the next one to activatePhase. activatePhase
 * rewrites the metadata, cancels two stored tasks, sets max health and name, announces, may
 * respawn crystals and finally starts that phase's attacks. Attack managers get a BooleanSupplier
 * that re-reads the metadata on every call. Caller-supplied ids go through normalizePhaseId, so
 * aliases such as "2" or "Phase 2" resolve to "phase2".
 */
package me.yourname.dragonbuff.phase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import me.yourname.dragonbuff.DragonBuffPlugin;
import me.yourname.dragonbuff.phase2.DragonPhase2Manager;
import me.yourname.dragonbuff.phase3.DragonPhase3FireballManager;
import me.yourname.dragonbuff.phase3.DragonPhase3Manager;
import me.yourname.dragonbuff.tasks.DragonFireballTask;
import me.yourname.dragonbuff.utils.AppleHelper;
import me.yourname.dragonbuff.utils.MessageManager;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.scheduler.BukkitTask;

/**
 * Central phase controller for the dragon.
 *
 * <p>Besides the built-in phase1/phase2/phase3, custom phase ids are read
 * from the config under dragon.custom-phases.</p>
 */
public class DragonPhaseService {
    /**
     * Metadata key holding a custom phase id as a string. When present it wins over the
     * phase2/phase3 flags in getCurrentPhaseId.
     */
    public static final String CUSTOM_PHASE_META = "dragon_custom_phase";

    private final DragonBuffPlugin plugin;

    public DragonPhaseService(DragonBuffPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Built-ins always come first in fixed order, then custom ids in config order. tryAdvancePhase
     * walks this list, so phase3 advances to the first custom phase, and the last entry has no
     * successor.
     */
    public List<String> getAllPhaseIds() {
        List<String> phases = new ArrayList<>();
        phases.add("phase1");
        phases.add("phase2");
        phases.add("phase3");
        phases.addAll(getCustomPhaseIds());
        return phases;
    }

    /**
     * Keeps an entry only if its normalized form has a matching section under
     * dragon.custom-phases.phases. Blank entries and duplicates after normalizing are dropped.
     * Example: order [" Fire Storm ", "fire-storm", "ghost"] with only a fire-storm section gives
     * ["fire-storm"].
     */
    public List<String> getCustomPhaseIds() {
        List<String> raw = plugin.getConfig().getStringList("dragon.custom-phases.order");
        List<String> out = new ArrayList<>();
        for (String id : raw) {
            String normalized = normalizeCustomId(id);
            if (normalized != null && !out.contains(normalized)
                    && plugin.getConfig().isConfigurationSection("dragon.custom-phases.phases." + normalized)) {
                out.add(normalized);
            }
        }
        return out;
    }

    public String normalizePhaseId(String raw) {
        if (raw == null || raw.isBlank()) return null;
        // Spaces become hyphens before matching, so "Phase 2" turns into "phase-2" and resolves to
        // phase2.
        String id = raw.trim().toLowerCase(Locale.ROOT).replace(' ', '-');
        switch (id) {
            case "1", "phase1", "phase-1" -> { return "phase1"; }
            case "2", "phase2", "phase-2" -> { return "phase2"; }
            case "3", "phase3", "phase-3" -> { return "phase3"; }
            default -> {
                // Any non-alias must name a configured custom phase; otherwise null is returned,
                // which callers treat as invalid or as a fallback.
                String custom = normalizeCustomId(id);
                return getCustomPhaseIds().contains(custom) ? custom : null;
            }
        }
    }

    /**
     * Precedence is custom key, then the phase3 flag, then phase2, else phase1; a null dragon
     * reads as phase1. phase3 must be checked before phase2 because activatePhase sets both flags
     * for phase3.
     */
    public String getCurrentPhaseId(EnderDragon dragon) {
        if (dragon == null) return "phase1";
        if (dragon.hasMetadata(CUSTOM_PHASE_META)) {
            String custom = dragon.getMetadata(CUSTOM_PHASE_META).get(0).asString();
            // A blank stored custom id reads as phase3. The stored id is not rechecked against
            // config, so if it is no longer listed, tryAdvancePhase gets index -1 and returns
            // false.
            return custom == null || custom.isBlank() ? "phase3" : custom;
        }
        if (dragon.hasMetadata("phase3")) return "phase3";
        if (dragon.hasMetadata("phase2")) return "phase2";
        return "phase1";
    }

    public boolean tryAdvancePhase(EnderDragon dragon) {
        String current = getCurrentPhaseId(dragon);
        List<String> ordered = getAllPhaseIds();
        int idx = ordered.indexOf(current);
        // Returns false with no change when the current id is missing from the list or is already
        // the last one.
        if (idx < 0 || idx + 1 >= ordered.size()) return false;
        activatePhase(dragon, ordered.get(idx + 1), true);
        return true;
    }

    public void activatePhase(EnderDragon dragon, String rawPhaseId, boolean announce) {
        String phaseId = normalizePhaseId(rawPhaseId);
        // Unknown ids, a null dragon and a dead dragon are ignored without effect.
        if (dragon == null || phaseId == null || dragon.isDead()) return;

        // Old flags are cleared first so only the new phase's markers remain. phase3 also sets
        // phase2, so code testing the phase2 flag still sees it during phase3. Custom phases set
        // only the custom key, and phase1 sets nothing.
        clearPhaseMetadata(dragon);
        if ("phase2".equals(phaseId)) {
            dragon.setMetadata("phase2", new FixedMetadataValue(plugin, true));
        } else if ("phase3".equals(phaseId)) {
            dragon.setMetadata("phase2", new FixedMetadataValue(plugin, true));
            dragon.setMetadata("phase3", new FixedMetadataValue(plugin, true));
        } else if (!"phase1".equals(phaseId)) {
            dragon.setMetadata(CUSTOM_PHASE_META, new FixedMetadataValue(plugin, phaseId));
        }

        // Only these two task keys are cancelled here; startPhaseAbilities may store a new
        // fireballTask afterwards for phase1.
        cancelDragonTask(dragon, "fireballTask");
        cancelDragonTask(dragon, "lightningStormTask");
        applyHealth(dragon, phaseId);
        updatePhaseName(dragon, phaseId);
        if (announce) announcePhase(dragon, phaseId);
        // Crystals are respawned through a manager whose supplier is bound to the new phase id,
        // before any attacks start.
        if (shouldRespawnCrystals(phaseId)) {
            new DragonPhase3Manager(dragon, plugin, phaseSupplier(dragon, phaseId)).respawnEndCrystals();
        }
        // Runs last, after the metadata is written, so the suppliers built inside report the new
        // phase as active from the start.
        startPhaseAbilities(dragon, phaseId);
    }

    /**
     * Unknown ids fall back to the phase1 health. Defaults are 800, 900 and 1000 for the
     * built-ins, and 1200 for any custom phase without a health entry.
     */
    public double getPhaseHealth(String rawPhaseId) {
        String phaseId = normalizePhaseId(rawPhaseId);
        if (phaseId == null) return plugin.getConfig().getDouble("dragon.health", 800.0);
        return switch (phaseId) {
            case "phase1" -> plugin.getConfig().getDouble("dragon.health", 800.0);
            case "phase2" -> plugin.getConfig().getDouble("dragon.phase2-health", 900.0);
            case "phase3" -> plugin.getConfig().getDouble("dragon.phase3-health", 1000.0);
            default -> plugin.getConfig().getDouble("dragon.custom-phases.phases." + phaseId + ".health", 1200.0);
        };
    }

    /**
     * phase1 and unknown ids get no suffix. Built-ins use message keys, falling back to plain text
     * when no MessageManager exists.
     */
    public String getPhaseSuffix(String rawPhaseId) {
        MessageManager messages = plugin.getMessageManager();
        String phaseId = normalizePhaseId(rawPhaseId);
        if (phaseId == null || "phase1".equals(phaseId)) return "";
        if ("phase2".equals(phaseId)) {
            return messages != null ? messages.getMessage("name-suffix.phase2") : " [PHASE 2]";
        }
        if ("phase3".equals(phaseId)) {
            return messages != null ? messages.getMessage("name-suffix.phase3") : " [PHASE 3]";
        }
        String custom = plugin.getConfig().getString("dragon.custom-phases.phases." + phaseId + ".name-suffix", "");
        if (custom == null || custom.isBlank()) {
            // Generated suffix for custom phases without one: "fire-storm" gives " &7[&dFIRE
            // STORM&7]" before color codes are translated.
            return ChatColor.translateAlternateColorCodes('&', " &7[&d" + prettyName(phaseId).toUpperCase(Locale.ROOT) + "&7]");
        }
        // Section signs are turned back into ampersands first, so both color notations end up
        // translated the same way.
        return ChatColor.translateAlternateColorCodes('&', custom.replace('§', '&'));
    }

    /**
     * A custom title has its color codes translated and then stripped, leaving plain text.
     */
    public String prettyName(String rawPhaseId) {
        String phaseId = normalizePhaseId(rawPhaseId);
        if (phaseId == null) return "Unknown";
        return switch (phaseId) {
            case "phase1" -> "Phase 1";
            case "phase2" -> "Phase 2";
            case "phase3" -> "Phase 3";
            default -> {
                String title = plugin.getConfig().getString("dragon.custom-phases.phases." + phaseId + ".title", "");
                if (title == null || title.isBlank()) {
                    // Without a title, hyphens and underscores split words and each word's first
                    // letter is uppercased: "fire_storm-x" becomes "Fire Storm X". Empty pieces
                    // from doubled separators are skipped.
                    String[] words = phaseId.replace('-', ' ').replace('_', ' ').split(" ");
                    StringBuilder out = new StringBuilder();
                    for (String word : words) {
                        if (word.isBlank()) continue;
                        if (out.length() > 0) out.append(' ');
                        out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
                    }
                    yield out.toString();
                }
                yield ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', title));
            }
        };
    }

    public boolean isPhaseActive(EnderDragon dragon, String rawPhaseId) {
        String wanted = normalizePhaseId(rawPhaseId);
        // A raw id that normalizes to null never matches, so unlisted custom ids always give
        // false.
        return wanted != null && wanted.equals(getCurrentPhaseId(dragon));
    }

    /**
     * phase1 runs only the fireball task: first run after 100 ticks, then every interval ticks.
     * Its handle is stored under fireballTask so the next activatePhase can cancel it.
     */
    private void startPhaseAbilities(EnderDragon dragon, String phaseId) {
        BooleanSupplier active = phaseSupplier(dragon, phaseId);
        if ("phase1".equals(phaseId)) {
            if (plugin.getConfig().getBoolean("features.fireball-task-enabled", true)) {
                int interval = plugin.getConfig().getInt("dragon.fireball.interval-ticks", 60);
                BukkitTask task = new DragonFireballTask(dragon).runTaskTimer(plugin, 100L, interval);
                dragon.setMetadata("fireballTask", new FixedMetadataValue(plugin, task));
            }
            return;
        }

        // All four managers share one supplier bound to this phaseId, and all are built even when
        // only some of their attacks start.
        DragonPhase2Manager phase2 = new DragonPhase2Manager(dragon, plugin, active);
        DragonPhase3Manager phase3 = new DragonPhase3Manager(dragon, plugin, active);
        DragonPhase3FireballManager fireballManager = new DragonPhase3FireballManager(dragon, plugin, active);
        DragonExtraAttackManager extraAttacks = new DragonExtraAttackManager(dragon, plugin, active);

        if ("phase2".equals(phaseId)) {
            phase2.startPhase2Lightning();
            if (plugin.getConfig().getBoolean("dragon.phase2.beam.enabled", true)) phase2.startPhase2BeamAttacks();
            if (plugin.getConfig().getBoolean("dragon.phase2.roar.enabled", true)) phase2.startPhase2Roar();
            if (plugin.getConfig().getBoolean("dragon.phase2.acid-rain.enabled", true)) phase2.startPhase2AcidRain();
            extraAttacks.startConfiguredAttacks(phaseId);
        } else if ("phase3".equals(phaseId)) {
            if (plugin.getConfig().getBoolean("dragon.phase3.breath.enabled", true)) phase3.startBreathAttack();
            if (plugin.getConfig().getBoolean("dragon.phase3.void-pulse.enabled", true)) phase3.startVoidPulse();
            fireballManager.startFireballBarrage();
            extraAttacks.startConfiguredAttacks(phaseId);
            AppleHelper.giveApplesToAllInEnd(plugin.getConfig().getConfigurationSection("dragon.apples.phase3"));
        } else {
            // Custom phases opt in attack by attack, with every flag defaulting to false. A custom
            // phase with no attacks section starts only the extra attacks configured for its id.
            String base = "dragon.custom-phases.phases." + phaseId + ".attacks.";
            if (plugin.getConfig().getBoolean(base + "phase2-lightning", false)) phase2.startPhase2Lightning();
            if (plugin.getConfig().getBoolean(base + "phase2-beam", false)) phase2.startPhase2BeamAttacks();
            if (plugin.getConfig().getBoolean(base + "phase2-roar", false)) phase2.startPhase2Roar();
            if (plugin.getConfig().getBoolean(base + "phase2-acid-rain", false)) phase2.startPhase2AcidRain();
            if (plugin.getConfig().getBoolean(base + "phase3-breath", false)) phase3.startBreathAttack();
            if (plugin.getConfig().getBoolean(base + "phase3-void-pulse", false)) phase3.startVoidPulse();
            if (plugin.getConfig().getBoolean(base + "phase3-fireball-barrage", false)) fireballManager.startFireballBarrage();
            extraAttacks.startConfiguredAttacks(phaseId);
        }
    }

    /**
     * Built-in phases use MessageManager keys plus a lightning effect; with no MessageManager only
     * the lightning shows. Custom phases build their texts from config instead and play a growl.
     */
    private void announcePhase(EnderDragon dragon, String phaseId) {
        MessageManager messages = plugin.getMessageManager();
        if ("phase2".equals(phaseId)) {
            dragon.getWorld().strikeLightningEffect(dragon.getLocation());
            if (messages != null) {
                messages.broadcastMessage("phase.phase2.broadcast");
                for (Player player : dragon.getWorld().getPlayers()) {
                    messages.sendTitle(player, "phase.phase2.title", "phase.phase2.subtitle", 10, 70, 20);
                    messages.sendActionBar(player, "phase.phase2.actionbar");
                }
            }
            return;
        }
        if ("phase3".equals(phaseId)) {
            dragon.getWorld().strikeLightningEffect(dragon.getLocation());
            if (messages != null) {
                messages.broadcastMessage("phase.phase3.broadcast");
                for (Player player : dragon.getWorld().getPlayers()) {
                    messages.sendTitle(player, "phase.phase3.title", "phase.phase3.subtitle", 10, 70, 20);
                    messages.sendActionBar(player, "phase.phase3.actionbar");
                }
            }
            return;
        }

        String base = "dragon.custom-phases.phases." + phaseId + ".";
        String broadcast = plugin.getConfig().getString(base + "broadcast", "&5&lThe dragon entered %phase%!");
        String title = plugin.getConfig().getString(base + "title", "&5&l" + prettyName(phaseId));
        String subtitle = plugin.getConfig().getString(base + "subtitle", "&dCustom dragon phase");
        String action = plugin.getConfig().getString(base + "actionbar", "&dDragon phase: %phase%");
        String name = prettyName(phaseId);
        // %phase% is replaced with prettyName before color codes are translated. Title timings are
        // 10, 70 and 20 ticks for fade-in, stay and fade-out.
        String coloredBroadcast = ChatColor.translateAlternateColorCodes('&', broadcast.replace("%phase%", name));
        String coloredTitle = ChatColor.translateAlternateColorCodes('&', title.replace("%phase%", name));
        String coloredSubtitle = ChatColor.translateAlternateColorCodes('&', subtitle.replace("%phase%", name));
        String coloredAction = ChatColor.translateAlternateColorCodes('&', action.replace("%phase%", name));
        Bukkit.broadcastMessage(coloredBroadcast);
        dragon.getWorld().playSound(dragon.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 2.0f, 0.6f);
        for (Player player : dragon.getWorld().getPlayers()) {
            player.sendTitle(coloredTitle, coloredSubtitle, 10, 70, 20);
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(coloredAction));
        }
    }

    private void applyHealth(EnderDragon dragon, String phaseId) {
        // Flooring at 1.0 turns a zero or negative configured health into 1.
        double health = Math.max(1.0, getPhaseHealth(phaseId));
        AttributeInstance attribute = dragon.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        if (attribute != null) attribute.setBaseValue(health);
        // Health is set a tick later, clamped to the updated max health.
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Rechecks death because the dragon can die before the task runs. Health is capped at
            // the attribute's current value, modifiers included; without the attribute, the
            // configured value is used as is.
            if (!dragon.isDead()) dragon.setHealth(Math.min(health, dragon.getAttribute(Attribute.GENERIC_MAX_HEALTH) == null ? health : dragon.getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue()));
        });
    }

    private void updatePhaseName(EnderDragon dragon, String phaseId) {
        String base = plugin.getConfig().getString("dragon.custom-name", "&5&lDragon");
        // The phase suffix is appended before translation, and section signs in the combined text
        // are converted so both notations are handled.
        dragon.setCustomName(ChatColor.translateAlternateColorCodes('&', (base + getPhaseSuffix(phaseId)).replace('§', '&')));
    }

    private void clearPhaseMetadata(EnderDragon dragon) {
        if (dragon.hasMetadata("phase2")) dragon.removeMetadata("phase2", plugin);
        if (dragon.hasMetadata("phase3")) dragon.removeMetadata("phase3", plugin);
        // Each removal targets only the value this plugin registered under that key.
        if (dragon.hasMetadata(CUSTOM_PHASE_META)) dragon.removeMetadata(CUSTOM_PHASE_META, plugin);
    }

    private void cancelDragonTask(EnderDragon dragon, String metadataKey) {
        if (!dragon.hasMetadata(metadataKey)) return;
        List<MetadataValue> values = dragon.getMetadata(metadataKey);
        // The entry is removed even when its value is not a BukkitTask.
        if (!values.isEmpty() && values.get(0).value() instanceof BukkitTask task) task.cancel();
        dragon.removeMetadata(metadataKey, plugin);
    }

    private BooleanSupplier phaseSupplier(EnderDragon dragon, String phaseId) {
        // Evaluated on every call, so it turns false once the dragon dies, becomes invalid or has
        // another phase activated.
        return () -> !dragon.isDead() && dragon.isValid() && isPhaseActive(dragon, phaseId);
    }

    private boolean shouldRespawnCrystals(String phaseId) {
        List<String> raw = plugin.getConfig().getStringList("dragon.crystals.respawn-phases");
        // With no list configured, crystals respawn only for phase3.
        if (raw.isEmpty()) return "phase3".equals(phaseId);
        String normalized = normalizePhaseId(phaseId);
        for (String option : raw) {
            String low = option == null ? "" : option.trim().toLowerCase(Locale.ROOT);
            if (low.equals("all")) return true;
            // An entry matches on "all", the normalized id, the id without "phase", or the
            // lowercase pretty name. For phase3, "phase3", "3" and "phase 3" all match.
            if (normalized != null && (low.equals(normalized) || low.equals(normalized.replace("phase", "")) || low.equals(prettyName(normalized).toLowerCase(Locale.ROOT)))) return true;
        }
        return false;
    }

    private String normalizeCustomId(String raw) {
        if (raw == null || raw.isBlank()) return null;
        // Lowercases, turns spaces into hyphens, then strips everything except a-z, digits,
        // underscore and hyphen: "Fire Storm!" becomes "fire-storm".
        return raw.trim().toLowerCase(Locale.ROOT).replace(' ', '-').replaceAll("[^a-z0-9_-]", "");
    }
}
