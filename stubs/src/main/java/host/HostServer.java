/* Stand-in of the Spigot 1.21.1 server (the host), written for DragonBuff from its calls; not CraftBukkit's code. */
package host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Logger;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.UnsafeValues;
import org.bukkit.World;
import org.bukkit.advancement.Advancement;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/** The server: worlds, players, plugins and their commands, recipes, advancements, scheduler and events. */
public class HostServer implements Server {
    private final Logger logger = Logger.getLogger("Minecraft");
    private final HostPluginManager pluginManager = new HostPluginManager();
    private final HostScheduler scheduler = new HostScheduler();
    private final Map<String, HostWorld> worlds = new LinkedHashMap<>();
    private final Map<String, HostPlayer> players = new LinkedHashMap<>();
    private final Map<NamespacedKey, Recipe> recipes = new LinkedHashMap<>();
    private final Map<NamespacedKey, Advancement> advancements = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final HostConsole console = new HostConsole(this);
    private Consumer<String> output;

    public HostServer(String... worldNames) {
        for (String name : worldNames) {
            worlds.put(name, new HostWorld(this, name));
        }
        Bukkit.setServer(this);
    }

    /** Where the launcher prints what players and the console receive; null keeps it quiet. */
    public void setOutput(Consumer<String> output) {
        this.output = output;
    }

    void print(String line) {
        if (output != null) {
            output.accept(line);
        }
    }

    /** Loads the plugin named by plugin.yml in the loader, with its data folder under pluginsFolder, as the server does. */
    public JavaPlugin loadPlugin(ClassLoader loader, File pluginsFolder) throws IOException, ReflectiveOperationException {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("plugin.yml not found");
            }
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(pluginsFolder, description.getName()));
        // Only each command's own name from plugin.yml is registered. Spigot also registers its
        // aliases and the pluginname:command label, so neither getPluginCommand nor
        // dispatchCommand finds those here.
        description.getCommands().keySet().forEach(name -> commands.put(name.toLowerCase(Locale.ROOT), new PluginCommand(name, plugin)));
        plugins.add(plugin);
        return plugin;
    }

    public void enablePlugin(JavaPlugin plugin) {
        logger.info("[" + plugin.getName() + "] Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        // An exception from onEnable reaches the caller here; Spigot catches and logs it.
        plugin.onEnable();
    }

    public void disablePlugin(JavaPlugin plugin) {
        logger.info("[" + plugin.getName() + "] Disabling " + plugin.getName());
        // If onDisable throws, the plugin's tasks and handlers stay registered. Spigot logs the
        // exception and still cancels the tasks and unregisters the handlers.
        plugin.onDisable();
        scheduler.cancelTasks(plugin);
        pluginManager.unregisterAll(plugin);
    }

    /** One server tick: scheduled tasks, then the worlds' entities. */
    public void tick() {
        scheduler.tick();
        for (HostWorld world : worlds.values()) {
            world.tick();
        }
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick();
        }
    }

    /** A player connects: joins the first world and the join event fires. */
    public HostPlayer join(String name, boolean op) {
        HostWorld world = worlds.values().iterator().next();
        HostPlayer player = new HostPlayer(this, world, name, op);
        players.put(name, player);
        world.addDirect(player);
        pluginManager.callEvent(new PlayerJoinEvent(player, name + " joined the game"));
        return player;
    }

    public void quit(HostPlayer player) {
        pluginManager.callEvent(new PlayerQuitEvent(player, player.getName() + " left the game"));
        player.setOnline(false);
        players.remove(player.getName());
        ((HostWorld) player.getWorld()).removeEntity(player);
    }

    /** The first registered shaped recipe that a 3x3 crafting grid makes. */
    public Recipe findRecipe(ItemStack[] grid) {
        return recipes.values().stream().filter(r -> r instanceof ShapedRecipe shaped && shaped.matches(grid)).findFirst().orElse(null);
    }

    @Override public Logger getLogger() { return logger; }
    @Override public HostPluginManager getPluginManager() { return pluginManager; }
    @Override public HostScheduler getScheduler() { return scheduler; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }
    @Override public HostWorld getWorld(String name) { return worlds.get(name); }
    @Override public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    @Override public Recipe getRecipe(NamespacedKey key) { return recipes.get(key); }
    @Override public Advancement getAdvancement(NamespacedKey key) { return advancements.get(key); }
    @Override public HostConsole getConsoleSender() { return console; }
    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    @Override
    public Player getPlayer(String name) {
        HostPlayer exact = players.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
        // Among names that begin with the given text, the first player to join wins here. Spigot
        // picks the one whose name is closest in length to the text.
        return exact != null ? exact : players.values().stream()
                .filter(p -> p.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))).findFirst().orElse(null);
    }

    @Override
    public boolean addRecipe(Recipe recipe) {
        // A taken key gives false here; Spigot throws IllegalStateException for a duplicate recipe
        // key.
        return recipes.putIfAbsent(((Keyed) recipe).getKey(), recipe) == null;
    }

    @Override
    public boolean removeRecipe(NamespacedKey key) {
        return recipes.remove(key) != null;
    }

    @Override
    public int broadcastMessage(String message) {
        players.values().forEach(player -> player.sendMessage(message));
        console.sendMessage(message);
        return players.size() + 1;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // Any size is accepted here; Spigot throws IllegalArgumentException unless the size is a
        // multiple of 9 from 9 to 54.
        return new HostInventory(owner, size, title);
    }

    @Override
    public UnsafeValues getUnsafe() {
        return this::loadAdvancement;
    }

    private Advancement loadAdvancement(NamespacedKey key, String json) {
        if (advancements.containsKey(key)) {
            throw new IllegalArgumentException("Advancement " + key + " already exists.");
        }
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        if (!root.has("criteria") || root.getAsJsonObject("criteria").size() == 0) {
            throw new IllegalArgumentException("Advancement " + key + " has no criteria");
        }
        List<String> criteria = List.copyOf(root.getAsJsonObject("criteria").keySet());
        Advancement advancement = new Advancement() {
            @Override public NamespacedKey getKey() { return key; }
            @Override public Collection<String> getCriteria() { return criteria; }
        };
        advancements.put(key, advancement);
        return advancement;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split(" +");
        String label = parts[0].startsWith("/") ? parts[0].substring(1) : parts[0];
        PluginCommand command = getPluginCommand(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
    }

    public Location spawnLocation(World world) {
        return new Location(world, 0.5, 64, 0.5);
    }
}
