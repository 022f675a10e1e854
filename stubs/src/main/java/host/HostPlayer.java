/* Stand-in of the Spigot 1.21.1 server (the host), written for DragonBuff from its calls; not CraftBukkit's code. */
package host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.Trident;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.PrepareItemCraftEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.Event;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

/**
 * A connected player. Besides the API, it offers what a client does (click, drag, interact, sneak, swap hands,
 * move, break and place blocks, craft, throw a trident): each fires the event the server fires and, when the event
 * is not cancelled, does what the game does.
 */
public class HostPlayer extends HostLivingEntity implements Player {
    private final HostServer server;
    private final String name;
    private final HostPlayerInventory inventory = new HostPlayerInventory(this);
    private final Set<String> permissions = new HashSet<>();
    private final Set<NamespacedKey> discoveredRecipes = new LinkedHashSet<>();
    private final Map<Advancement, Set<String>> awarded = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private final List<String> actionBars = new ArrayList<>();
    private final List<Sound> sounds = new ArrayList<>();
    private final InventoryView craftingView;
    private boolean op;
    private boolean online = true;
    private boolean sneaking;
    private GameMode gameMode = GameMode.SURVIVAL;
    private InventoryView openView;
    private ItemStack cursor;
    private int totalExperience;

    HostPlayer(HostServer server, HostWorld world, String name, boolean op) {
        super(world, EntityType.PLAYER, 20);
        this.server = server;
        this.name = name;
        this.op = op;
        this.craftingView = new HostView(new HostInventory(this, 5, "Crafting"), this, "Crafting");
        setLocation(server.spawnLocation(world));
    }

    public List<String> getMessages() { return messages; }
    public List<String> getTitles() { return titles; }
    public List<String> getActionBars() { return actionBars; }
    public List<Sound> getSounds() { return sounds; }
    public void addPermission(String permission) { permissions.add(permission); }
    void setOnline(boolean online) { this.online = online; }

    @Override double eyeHeight() { return 1.62; }
    /**
     * A dying player drops nothing here, while the game drops the inventory unless inventories are
     * kept.
     */
    @Override List<ItemStack> deathDrops() { return new ArrayList<>(); }
    @Override void afterDeath() { }

    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean isOp() { return op; }
    /**
     * Operators get every permission and others only the ones added, unlike the server, where
     * defaults decide, so a permission that defaults to true holds for everyone and one that
     * defaults to not-op is denied to operators.
     */
    @Override public boolean hasPermission(String permission) { return op || permissions.contains(permission); }
    @Override public boolean isSneaking() { return sneaking; }
    @Override public GameMode getGameMode() { return gameMode; }
    @Override public void setGameMode(GameMode mode) { gameMode = mode; }
    @Override public HostPlayerInventory getInventory() { return inventory; }
    @Override public HostPlayerInventory getEquipment() { return inventory; }
    @Override public InventoryView getOpenInventory() { return openView != null ? openView : craftingView; }
    @Override public ItemStack getItemOnCursor() { return cursor != null ? cursor : new ItemStack(Material.AIR); }
    @Override public void setItemOnCursor(ItemStack item) { cursor = item == null || item.getType().isAir() ? null : item.clone(); }
    @Override public boolean undiscoverRecipe(NamespacedKey recipe) { return discoveredRecipes.remove(recipe); }
    @Override public boolean hasDiscoveredRecipe(NamespacedKey recipe) { return discoveredRecipes.contains(recipe); }
    @Override public void giveExp(int amount) { totalExperience += amount; }
    @Override public int getTotalExperience() { return totalExperience; }
    @Override public boolean performCommand(String command) { return server.dispatchCommand(this, command); }

    @Override
    public boolean discoverRecipe(NamespacedKey recipe) {
        return server.getRecipe(recipe) != null && discoveredRecipes.add(recipe);
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        server.print("[" + name + "] " + ChatColor.stripColor(message));
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        titles.add(title + " | " + subtitle);
        server.print("[" + name + " title] " + ChatColor.stripColor(title + " | " + subtitle));
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        sounds.add(sound);
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(ChatMessageType position, BaseComponent... components) {
                String text = TextComponent.toLegacyText(components);
                if (position == ChatMessageType.ACTION_BAR) {
                    actionBars.add(text);
                    server.print("[" + name + " action bar] " + ChatColor.stripColor(text));
                } else {
                    HostPlayer.this.sendMessage(text);
                }
            }
        };
    }

    @Override
    public AdvancementProgress getAdvancementProgress(Advancement advancement) {
        Set<String> done = awarded.computeIfAbsent(advancement, a -> new HashSet<>());
        return new AdvancementProgress() {
            @Override public Advancement getAdvancement() { return advancement; }
            @Override public boolean isDone() { return done.containsAll(advancement.getCriteria()); }

            @Override
            public boolean awardCriteria(String criteria) {
                return advancement.getCriteria().contains(criteria) && done.add(criteria);
            }

            @Override
            public List<String> getRemainingCriteria() {
                return advancement.getCriteria().stream().filter(c -> !done.contains(c)).toList();
            }
        };
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        String title = inventory instanceof HostInventory host ? host.getTitle() : "";
        // Opening fires no open event and cannot be cancelled, and the previous view is replaced
        // without a close event, unlike the server.
        openView = new HostView(inventory, this, title);
        StringBuilder shown = new StringBuilder("[" + name + " opened] " + ChatColor.stripColor(title));
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null && item.getType().name().endsWith("STAINED_GLASS_PANE")) {
                continue;
            }
            if (item != null) {
                String label = item.hasItemMeta() && item.getItemMeta().hasDisplayName() ? " " + ChatColor.stripColor(item.getItemMeta().getDisplayName()) : "";
                shown.append("\n  slot ").append(slot).append(": ").append(item.getType()).append(" x").append(item.getAmount()).append(label);
            }
        }
        server.print(shown.toString());
        return openView;
    }

    @Override
    public void closeInventory() {
        // Closing here fires no close event, whereas the server fires one.
        openView = null;
    }

    private <E extends Event> E call(E event) {
        server.getPluginManager().callEvent(event);
        return event;
    }

    /** A click on a raw slot of the open view; if not cancelled, the item moves as the game moves it. */
    public InventoryClickEvent click(int rawSlot, ClickType click) {
        return click(rawSlot, click, -1);
    }

    public InventoryClickEvent click(int rawSlot, ClickType click, int hotbarKey) {
        InventoryView view = getOpenInventory();
        ItemStack current = view.getItem(rawSlot);
        boolean slotEmpty = current == null;
        boolean cursorEmpty = cursor == null;
        // Right clicks act like left clicks, so a right click never picks up half or places one
        // item, and a click with a similar stack on the cursor swaps instead of merging as the
        // game does.
        InventoryAction action = click.isShiftClick() ? InventoryAction.MOVE_TO_OTHER_INVENTORY
                : click == ClickType.NUMBER_KEY ? InventoryAction.HOTBAR_SWAP
                : !click.isLeftClick() && !click.isRightClick() ? InventoryAction.NOTHING
                : cursorEmpty && slotEmpty ? InventoryAction.NOTHING
                : cursorEmpty ? InventoryAction.PICKUP_ALL
                : slotEmpty ? InventoryAction.PLACE_ALL : InventoryAction.SWAP_WITH_CURSOR;
        InventoryClickEvent event = call(new InventoryClickEvent(view, rawSlot, click, action, hotbarKey));
        if (event.isCancelled()) {
            return event;
        }
        ItemStack slotItem = view.getItem(rawSlot);
        switch (action) {
            case PICKUP_ALL -> { setItemOnCursor(slotItem); view.setItem(rawSlot, null); }
            case PLACE_ALL -> { view.setItem(rawSlot, cursor); cursor = null; }
            case SWAP_WITH_CURSOR -> { ItemStack held = cursor; setItemOnCursor(slotItem); view.setItem(rawSlot, held); }
            case HOTBAR_SWAP -> { ItemStack hotbar = inventory.getItem(hotbarKey); inventory.setItem(hotbarKey, slotItem); view.setItem(rawSlot, hotbar); }
            case MOVE_TO_OTHER_INVENTORY -> {
                if (slotItem != null) {
                    Inventory other = rawSlot < view.getTopInventory().getSize() ? inventory : view.getTopInventory();
                    ItemStack left = other.addItem(slotItem).get(0);
                    view.setItem(rawSlot, left);
                }
            }
            default -> { }
        }
        return event;
    }

    /** Drags the cursor's item over raw slots; if not cancelled, those slots get the items and the cursor what is left. */
    public InventoryDragEvent drag(Map<Integer, ItemStack> newItems, ItemStack newCursor) {
        InventoryView view = getOpenInventory();
        InventoryDragEvent event = call(new InventoryDragEvent(view, newCursor, getItemOnCursor(), false, newItems));
        if (!event.isCancelled()) {
            newItems.forEach(view::setItem);
            setItemOnCursor(newCursor);
        }
        return event;
    }

    /** Crafts once on a crafting table holding the grid; gives back what the player got, or null. */
    public ItemStack craft(ItemStack... grid) {
        HostWorkbench table = HostWorkbench.crafting();
        table.setMatrix(grid);
        Recipe recipe = server.findRecipe(table.getMatrix());
        table.setRecipe(recipe);
        table.setResult(recipe == null ? null : recipe.getResult());
        openView = new HostView(table, this, table.getTitle());
        try {
            call(new PrepareItemCraftEvent(table, openView, false));
            if (table.getResult() == null) {
                return null;
            }
            CraftItemEvent event = call(new CraftItemEvent(recipe, openView, ClickType.LEFT, InventoryAction.PICKUP_ALL));
            ItemStack result = table.getResult();
            if (event.isCancelled() || result == null) {
                return null;
            }
            for (ItemStack ingredient : table.getMatrix()) {
                if (ingredient != null) {
                    ingredient.setAmount(ingredient.getAmount() - 1);
                }
            }
            inventory.addItem(result);
            return result;
        } finally {
            openView = null;
        }
    }

    /** A click with the main hand, in the air when block is null. */
    public PlayerInteractEvent interact(Action action, Block block) {
        return interact(action, block, EquipmentSlot.HAND);
    }

    public PlayerInteractEvent interact(Action action, Block block, EquipmentSlot hand) {
        ItemStack item = hand == EquipmentSlot.OFF_HAND ? inventory.getItemInOffHand() : inventory.getItemInMainHand();
        // Only the event is fired; nothing is used or placed afterwards, and the clicked face is
        // always UP rather than the face the player targeted.
        return call(new PlayerInteractEvent(this, action, item.getType().isAir() ? null : item, block,
                block == null ? null : BlockFace.UP, hand));
    }

    public PlayerToggleSneakEvent toggleSneak(boolean sneak) {
        PlayerToggleSneakEvent event = call(new PlayerToggleSneakEvent(this, sneak));
        if (!event.isCancelled()) {
            sneaking = sneak;
        }
        return event;
    }

    public PlayerSwapHandItemsEvent swapHands() {
        ItemStack main = inventory.getItemInMainHand();
        ItemStack off = inventory.getItemInOffHand();
        PlayerSwapHandItemsEvent event = call(new PlayerSwapHandItemsEvent(this, off, main));
        if (!event.isCancelled()) {
            inventory.setItemInMainHand(event.getMainHandItem());
            inventory.setItemInOffHand(event.getOffHandItem());
        }
        return event;
    }

    /** Drops the main-hand item (the drop key); a cancelled drop puts it back. */
    public PlayerDropItemEvent dropMainHand() {
        ItemStack held = inventory.getItemInMainHand().clone();
        inventory.setItemInMainHand(null);
        // The whole stack is dropped, as a control-drop does, whereas a plain drop key in the game
        // drops a single item.
        Item drop = getWorld().dropItemNaturally(getEyeLocation(), held);
        PlayerDropItemEvent event = call(new PlayerDropItemEvent(this, drop));
        if (event.isCancelled()) {
            drop.remove();
            inventory.setItemInMainHand(held);
        }
        return event;
    }

    /** Moves the player; standing on a solid block counts as on the ground, as the client reports it. */
    public PlayerMoveEvent move(Location to) {
        setOnGround(to.getWorld().getBlockAt(to.getBlockX(), (int) Math.floor(to.getY() - 0.01), to.getBlockZ()).getType().isSolid());
        PlayerMoveEvent event = call(new PlayerMoveEvent(this, getLocation(), to.clone()));
        if (!event.isCancelled()) {
            setLocation(event.getTo());
        }
        return event;
    }

    public BlockBreakEvent breakBlock(Block block) {
        BlockBreakEvent event = call(new BlockBreakEvent(block, this));
        if (!event.isCancelled()) {
            Material type = block.getType();
            block.setType(Material.AIR);
            if (event.isDropItems() && !type.isAir()) {
                // The drop is always the block's own material, with no regard for tool or loot
                // table, so for example stone drops stone here where the game drops cobblestone.
                getWorld().dropItemNaturally(block.getLocation(), new ItemStack(type));
            }
        }
        return event;
    }

    /** Places the main-hand block at the block's position; a cancelled place is undone. */
    public BlockPlaceEvent placeBlock(Block block) {
        ItemStack hand = inventory.getItemInMainHand();
        Material before = block.getType();
        block.setType(hand.getType());
        BlockPlaceEvent event = call(new BlockPlaceEvent(block, hand.clone(), this));
        if (event.isCancelled()) {
            block.setType(before);
        } else if (gameMode != GameMode.CREATIVE) {
            hand.setAmount(hand.getAmount() - 1);
            inventory.setItemInMainHand(hand);
        }
        return event;
    }

    /** Throws the main-hand trident: it leaves the hand (but in creative) once the launch went through. */
    public Trident throwTrident() {
        ItemStack hand = inventory.getItemInMainHand();
        ItemStack thrown = hand.clone();
        thrown.setAmount(1);
        Trident trident = launch(Trident.class, t -> t.setItem(thrown));
        if (trident.isValid() && gameMode != GameMode.CREATIVE) {
            hand.setAmount(hand.getAmount() - 1);
            inventory.setItemInMainHand(hand);
        }
        return trident;
    }
}
