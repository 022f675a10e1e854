/*
 * Replaces the ender dragon's vanilla loot with configured rewards when the dragon.death config
 * section exists. The rewards come from the boss drop manager if one is present, or otherwise from
 * generateRewards reading the drops list. A dragon ingot is always put first if the list lacks
 * one. After an advancement for the killer, lightning and titles, a task delayed by 120 ticks
 * gives the items and experience to the killer if still online, and otherwise drops the items at
 * the dragon. generateRewards relies on parseAmount for fixed or ranged stack sizes.
 */
package me.yourname.dragonbuff.listeners;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import me.yourname.dragonbuff.DragonBuffPlugin;
import me.yourname.dragonbuff.items.DragonItems;
import me.yourname.dragonbuff.utils.MessageManager;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitRunnable;

public class DragonDeathListener implements Listener {

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDragonDeath(EntityDeathEvent event) {
        if (!(event.getEntity() instanceof EnderDragon dragon)) return;

        DragonBuffPlugin instance = DragonBuffPlugin.getInstance();
        MessageManager msg = instance.getMessageManager();

        ConfigurationSection deathSec = instance.getConfig().getConfigurationSection("dragon.death");
        // Without this section the event is left alone, so vanilla drops and experience stay.
        if (deathSec == null) return;

        // Vanilla drops and experience are removed so that only the reward list below is given.
        event.getDrops().clear();
        event.setDroppedExp(0);

        List<ItemStack> rewards = instance.getBossDropManager() == null
                ? generateRewards(deathSec, instance)
                : instance.getBossDropManager().getDragonDropsForReward();
        if (rewards.stream().noneMatch(DragonItems::isDragonIngot)) {
            rewards.add(0, DragonItems.createDragonIngot());
        }
        if (rewards.isEmpty()) return;

        // The killer is captured now but checked for being online only when the delayed task runs.
        Player killer = dragon.getKiller();
        if (killer != null && instance.getAdvancementManager() != null) {
            instance.getAdvancementManager().award(killer, "dragon_boss_slayer");
        }

        dragon.getWorld().strikeLightningEffect(dragon.getLocation());

        for (Player player : dragon.getWorld().getPlayers()) {
            player.playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_DEATH, 1f, 1f);
            msg.sendTitle(player, "death.title", "death.subtitle", 10, 70, 20);
        }

        // 120 ticks is about six seconds at 20 ticks per second.
        new BukkitRunnable() {
            @Override
            public void run() {
                // Two blocks above the dragon's location as read when the task runs.
                Location loc = dragon.getLocation().clone().add(0, 2, 0);

                for (ItemStack item : rewards) {
                    if (killer != null && killer.isOnline()) {
                        // addItem returns the stacks that did not fit, and those are dropped at
                        // loc. Each reward is cloned before it is handed out.
                        killer.getInventory().addItem(item.clone()).values()
                                .forEach(left -> dragon.getWorld().dropItemNaturally(loc, left));
                    } else {
                        dragon.getWorld().dropItemNaturally(loc, item.clone());
                    }
                }

                // Experience is given only to an online killer, with 50000 as the default amount.
                int expAmount = deathSec.getInt("experience", 50000);
                if (killer != null && killer.isOnline()) {
                    killer.giveExp(expAmount);
                    killer.sendMessage(msg.getMessage("death.exp-gained",
                            "%amount%", String.valueOf(expAmount)));
                }

                dragon.getWorld().strikeLightningEffect(loc);
                dragon.getWorld().playSound(loc, Sound.ENTITY_LIGHTNING_BOLT_IMPACT, 1f, 1f);
                for (Player player : dragon.getWorld().getPlayers()) {
                    msg.sendMessage(player, "death.lightning-effect");
                }
            }
        }.runTaskLater(instance, 120L);
    }

    @SuppressWarnings("unchecked")
    private List<ItemStack> generateRewards(ConfigurationSection sec, DragonBuffPlugin plugin) {
        List<ItemStack> rewards = new ArrayList<>();
        List<?> dropsList = sec.getMapList("drops");

        if (dropsList == null || dropsList.isEmpty()) return rewards;

        // Color-translated dragon ingot name, compared later against custom names of netherite
        // drops.
        String dragonIngotName = ChatColor.translateAlternateColorCodes('&',
                plugin.getConfig().getString("items.dragon-ingot.display-name", "&5&lДраконий слиток"));

        for (Object obj : dropsList) {
            if (!(obj instanceof Map)) continue;
            Map<String, Object> entry = (Map<String, Object>) obj;

            String materialName = (String) entry.get("material");
            if (materialName == null) continue;

            double chance = entry.get("chance") instanceof Number n ? n.doubleValue() : 100.0;
            // The roll is in [0, 100); an entry with chance 25 is kept when the roll is at most
            // 25. A missing chance means 100, so the entry is always kept.
            if (ThreadLocalRandom.current().nextDouble(100.0) > chance) continue;

            String amountStr = entry.get("amount") instanceof Number n ? String.valueOf(n.intValue())
                    : entry.get("amount") instanceof String s ? s : "1";
            int amount = parseAmount(amountStr);
            if (amount <= 0) continue;

            String customName = null;
            if (entry.containsKey("custom-name") && entry.get("custom-name") instanceof String s) {
                customName = s;
            }

            // DRAGON_INGOT, in any case, is a pseudo-material that yields the plugin's ingot item
            // instead of a vanilla material.
            if ("DRAGON_INGOT".equalsIgnoreCase(materialName)) {
                ItemStack ingot = DragonItems.createDragonIngot();
                ingot.setAmount(amount);
                rewards.add(ingot);
                continue;
            }

            Material mat = Material.matchMaterial(materialName);
            // Unknown names and air are skipped silently.
            if (mat == null || mat.isAir()) continue;

            // A netherite item named like the dragon ingot is treated as the real dragon ingot
            if (customName != null) {
                String colored = ChatColor.translateAlternateColorCodes('&', customName);
                // The match needs both a netherite ingot or scrap material and an exact
                // color-translated name match.
                if ((mat == Material.NETHERITE_INGOT || mat == Material.NETHERITE_SCRAP)
                        && dragonIngotName.equals(colored)) {
                    ItemStack ingot = DragonItems.createDragonIngot();
                    ingot.setAmount(amount);
                    rewards.add(ingot);
                    continue;
                }
            }

            ItemStack item = new ItemStack(mat, amount);

            if (customName != null) {
                ItemMeta meta = item.getItemMeta();
                if (meta != null) {
                    meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', customName));
                    item.setItemMeta(meta);
                }
            }

            // Lore is applied only when it is a non-empty list whose elements are all strings;
            // otherwise it is ignored.
            if (entry.containsKey("lore") && entry.get("lore") instanceof List<?> loreList) {
                if (!loreList.isEmpty() && loreList.stream().allMatch(String.class::isInstance)) {
                    ItemMeta meta = item.getItemMeta();
                    if (meta != null) {
                        List<String> coloredLore = new ArrayList<>();
                        for (String line : (List<String>) loreList) {
                            coloredLore.add(ChatColor.translateAlternateColorCodes('&', line));
                        }
                        meta.setLore(coloredLore);
                        item.setItemMeta(meta);
                    }
                }
            }

            rewards.add(item);
        }

        return rewards;
    }

    /**
     * "3-7" gives a random value from 3 to 7 inclusive, and "7-3" gives the same range because of
     * min and max. "5" gives 5. Any parse failure, such as "5-" with no second part, gives 1.
     */
    private int parseAmount(String amountStr) {
        try {
            if (amountStr.contains("-")) {
                String[] parts = amountStr.split("-");
                int min = Integer.parseInt(parts[0]);
                int max = Integer.parseInt(parts[1]);
                return ThreadLocalRandom.current().nextInt(Math.min(min, max), Math.max(min, max) + 1);
            }
            return Integer.parseInt(amountStr);
        } catch (Exception e) {
            return 1;
        }
    }
}
