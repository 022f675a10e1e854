/*
 * Handles the /dragonbuff command and its tab completion. onCommand picks a handler from the first
 * argument, ignoring case. Each handler checks its own permission, validates its arguments and
 * returns true, so the server never adds its own usage text. All replies go through send. send
 * uses the plugin's MessageManager when one exists; otherwise it takes the built-in default text,
 * fills in its placeholders and translates the & colour codes. Services are read from the plugin
 * on every call, not stored in fields.
 */
package me.yourname.dragonbuff.command;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.stream.Collectors;

import me.yourname.dragonbuff.DragonBuffPlugin;
import me.yourname.dragonbuff.items.DragonItemCatalog;
import me.yourname.dragonbuff.items.DragonItems;
import me.yourname.dragonbuff.utils.MessageManager;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class DragonBuffCommand implements CommandExecutor, TabCompleter {

    private final DragonBuffPlugin plugin;

    public DragonBuffCommand(DragonBuffPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            send(sender, "command.usage-main", "&eUsage: /dragonbuff <reload|give|gui|spawnphase>");
            return true;
        }
        // Lowercasing with Locale.ROOT means "RELOAD" or "Give" match their cases whatever the
        // server's default locale is.
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "reload" -> handleReload(sender);
            case "give" -> handleGive(sender, args);
            case "gui" -> handleGui(sender);
            case "spawnphase" -> handleSpawnPhase(sender, args);
            default -> { send(sender, "command.unknown-subcommand", "&cUnknown subcommand. Available: reload, give, gui, spawnphase"); yield true; }
        };
    }

    private boolean handleReload(CommandSender sender) {
        if (!sender.hasPermission("dragonbuff.reload")) {
            send(sender, "command.no-permission", "&cYou do not have permission for this command.");
            return true;
        }
        // Steps run in order: plugin config, then messages, then runtime changes. Any exception
        // stops the later steps, tells the sender the reload failed and logs the stack trace at
        // SEVERE. Steps that already finished are not undone.
        try {
            plugin.reloadPluginConfig();
            // The message manager can be null, so it is checked before reloading; send makes the
            // same check.
            if (messages() != null) {
                messages().reloadMessages();
            }
            plugin.applyRuntimeConfigChanges();
            send(sender, "command.reload.success", "&aConfig and messages have been reloaded.");
        } catch (Exception exception) {
            send(sender, "command.reload.failed", "&cReload failed.");
            plugin.getLogger().log(Level.SEVERE, "Reload failed", exception);
        }
        return true;
    }

    private boolean handleGive(CommandSender sender, String[] args) {
        if (!sender.hasPermission("dragonbuff.give")) {
            send(sender, "command.no-permission", "&cYou do not have permission for this command.");
            return true;
        }
        if (args.length < 3) {
            send(sender, "command.give.usage", "&eUsage: /dragonbuff give <player> <item> [amount]");
            return true;
        }

        Player target = plugin.getServer().getPlayer(args[1]);
        if (target == null) {
            send(sender, "command.player-not-found", "&cPlayer not found.");
            return true;
        }

        // The amount defaults to 1. Math.max raises zero or a negative value to 1, so "-5" gives
        // 1. Text that is not a number, or is outside the int range, is rejected as invalid. There
        // is no upper limit.
        int amount = 1;
        if (args.length >= 4) {
            try {
                amount = Math.max(1, Integer.parseInt(args[3]));
            } catch (NumberFormatException exception) {
                send(sender, "command.invalid-amount", "&cInvalid amount.");
                return true;
            }
        }

        // Both a null normalized id and a null created item end in the same "unknown item" reply.
        String itemId = DragonItemCatalog.normalizeId(args[2]);
        ItemStack stack = itemId == null ? null : DragonItemCatalog.createItem(itemId);
        if (stack == null) {
            send(sender, "command.give.unknown-item", "&cUnknown item.");
            return true;
        }
        stack.setAmount(amount);
        // addItem returns the stacks that did not fit. Each is dropped at the target's feet, so a
        // full inventory loses nothing.
        target.getInventory().addItem(stack).values()
                .forEach(left -> target.getWorld().dropItemNaturally(target.getLocation(), left));
        send(sender, "command.give.success", "&aGave %amount% x %item% to %player%",
                "%amount%", String.valueOf(amount),
                "%item%", DragonItems.getItemDisplayName(stack),
                "%player%", target.getName());
        return true;
    }

    private boolean handleGui(CommandSender sender) {
        if (!sender.hasPermission("dragonbuff.gui")) {
            send(sender, "command.no-permission", "&cYou do not have permission for this command.");
            return true;
        }
        if (!(sender instanceof Player player)) {
            send(sender, "command.players-only", "&cThis subcommand can only be used by a player.");
            return true;
        }
        // This message goes straight to the sender through color, not through send, so it has no
        // message key and cannot be changed in config.
        if (plugin.getGuiController() == null) {
            sender.sendMessage(color("&cGUI is unavailable because the plugin did not finish initializing."));
            return true;
        }
        plugin.getGuiController().openMainMenu(player);
        send(player, "command.gui.opened", "&aDragonBuff GUI opened.");
        return true;
    }

    private boolean handleSpawnPhase(CommandSender sender, String[] args) {
        if (!sender.hasPermission("dragonbuff.spawnphase")) {
            send(sender, "command.no-permission", "&cYou do not have permission for this command.");
            return true;
        }
        if (!(sender instanceof Player player)) {
            send(sender, "command.players-only", "&cThis subcommand can only be used by a player.");
            return true;
        }
        if (args.length < 2) {
            send(sender, "command.spawnphase.usage", "&eUsage: /dragonbuff spawnphase <phase1|phase2|phase3|customId>");
            return true;
        }
        String phaseId = plugin.getDragonPhaseService().normalizePhaseId(args[1]);
        if (phaseId == null) {
            send(sender, "command.spawnphase.unknown-phase", "&cUnknown dragon phase.");
            return true;
        }

        // Location.add changes the object it is called on, so the clone is moved; the dragon
        // appears 8 blocks above the player.
        Location location = player.getLocation().clone().add(0, 8, 0);
        EnderDragon dragon = player.getWorld().spawn(location, EnderDragon.class);
        // The phase is applied 5 server ticks after the spawn, not at once. The success message
        // below is therefore sent before the phase takes effect. The lambda holds on to the
        // spawned dragon until then.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> plugin.getDragonPhaseService().activatePhase(dragon, phaseId, true), 5L);
        send(sender, "command.spawnphase.success", "&aSpawned dragon in %phase%", "%phase%", plugin.getDragonPhaseService().prettyName(phaseId));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // args.length counts the word being typed, so 1 means the subcommand and 2 means the word
        // after it. The lists returned are not narrowed by what has been typed so far.
        if (args.length == 1) {
            return Arrays.asList("reload", "give", "gui", "spawnphase");
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("give")) {
            return plugin.getServer().getOnlinePlayers().stream().map(Player::getName).collect(Collectors.toList());
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("spawnphase")) {
            return plugin.getDragonPhaseService().getAllPhaseIds();
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("give")) {
            return DragonItemCatalog.tabIds();
        }
        return Collections.emptyList();
    }

    private MessageManager messages() {
        return plugin.getMessageManager();
    }

    /**
     * Example: with no message manager, ("%phase%", "Phase 2") on "&aSpawned dragon in %phase%"
     * gives "&aSpawned dragon in Phase 2", which is then coloured.
     */
    private void send(CommandSender sender, String key, String defaultMessage, String... replacements) {
        if (messages() != null) {
            messages().sendMessage(sender, key, replacements);
            return;
        }
        // Replacements come as placeholder/value pairs.
        String message = defaultMessage;
        for (int i = 0; i < replacements.length; i += 2) {
            // With an odd number of arguments, the last one has no value and is skipped.
            if (i + 1 < replacements.length) {
                message = message.replace(replacements[i], replacements[i + 1]);
            }
        }
        sender.sendMessage(color(message));
    }

    /**
     * Turns &-prefixed codes such as "&a" into the server's colour codes. A lone & that is not
     * followed by a valid code is left as it is.
     */
    private String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
