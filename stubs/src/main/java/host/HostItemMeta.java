/* Stand-in of the Spigot 1.21.1 server (the host), written for DragonBuff from its calls; not CraftBukkit's code. */
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ArmorMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.trim.ArmorTrim;
import org.bukkit.inventory.meta.trim.TrimMaterial;
import org.bukkit.inventory.meta.trim.TrimPattern;

/** The item meta the server hands out: name, lore, enchantments, flags, unbreakable, persistent data, armour trim. */
public class HostItemMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = new LinkedHashSet<>();
    private boolean unbreakable;
    private HostDataContainer data = new HostDataContainer();

    public static ItemMeta forMaterial(Material material) {
        String name = material.name();
        boolean armor = name.endsWith("_HELMET") || name.endsWith("_CHESTPLATE") || name.endsWith("_LEGGINGS") || name.endsWith("_BOOTS");
        // Only armour gets its own meta kind here; every other material gets this plain meta,
        // while the server hands out specific metas such as potion or skull meta for those items.
        return armor ? new Armor() : new HostItemMeta();
    }

    public static boolean isEmpty(ItemMeta meta) {
        return meta.equals(meta instanceof ArmorMeta ? new Armor() : new HostItemMeta());
    }

    @Override public boolean hasDisplayName() { return displayName != null && !displayName.isEmpty(); }
    @Override public String getDisplayName() { return displayName == null ? "" : displayName; }
    @Override public void setDisplayName(String name) { displayName = name; }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void setLore(List<String> lore) { this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore); }
    @Override public int getEnchantLevel(Enchantment enchantment) { return enchants.getOrDefault(enchantment, 0); }
    @Override public Map<Enchantment, Integer> getEnchants() { return new LinkedHashMap<>(enchants); }
    @Override public Set<ItemFlag> getItemFlags() { return new LinkedHashSet<>(flags); }
    @Override public boolean isUnbreakable() { return unbreakable; }
    @Override public void setUnbreakable(boolean unbreakable) { this.unbreakable = unbreakable; }
    @Override public HostDataContainer getPersistentDataContainer() { return data; }

    @Override
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        Integer old = enchants.put(enchantment, level);
        return old == null || old != level;
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        flags.addAll(List.of(itemFlags));
    }

    @Override
    public HostItemMeta clone() {
        try {
            HostItemMeta copy = (HostItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = new LinkedHashSet<>(flags);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException exception) {
            throw new IllegalStateException(exception);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HostItemMeta m && m.getClass() == getClass() && Objects.equals(m.displayName, displayName)
                && Objects.equals(m.lore, lore) && m.enchants.equals(enchants) && m.flags.equals(flags)
                && m.unbreakable == unbreakable && m.data.equals(data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, enchants, flags, unbreakable, data);
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (displayName != null) {
            map.put("display-name", displayName);
        }
        if (lore != null) {
            map.put("lore", lore);
        }
        if (!enchants.isEmpty()) {
            Map<String, Object> levels = new LinkedHashMap<>();
            enchants.forEach((enchantment, level) -> levels.put(enchantment.getKey().getKey(), level));
            map.put("enchants", levels);
        }
        if (!flags.isEmpty()) {
            map.put("ItemFlags", flags.stream().map(Enum::name).toList());
        }
        if (unbreakable) {
            map.put("Unbreakable", true);
        }
        if (!data.isEmpty()) {
            map.put("PublicBukkitValues", data.serialize());
        }
        return map;
    }

    public static HostItemMeta deserialize(Map<String, Object> map) {
        if (map.containsKey("trim") || String.valueOf(map.get("==")).endsWith("$Armor")) {
            return Armor.deserialize(map);
        }
        HostItemMeta meta = new HostItemMeta();
        meta.read(map);
        return meta;
    }

    void read(Map<String, Object> map) {
        displayName = (String) map.get("display-name");
        if (map.get("lore") instanceof List<?> lines) {
            lore = new ArrayList<>(lines.stream().map(String::valueOf).toList());
        }
        if (map.get("enchants") instanceof Map<?, ?> levels) {
            levels.forEach((key, level) -> enchants.put(Enchantment.getByName(String.valueOf(key)), ((Number) level).intValue()));
        }
        if (map.get("ItemFlags") instanceof List<?> names) {
            names.forEach(name -> flags.add(ItemFlag.valueOf(String.valueOf(name))));
        }
        unbreakable = Boolean.TRUE.equals(map.get("Unbreakable"));
        if (map.get("PublicBukkitValues") instanceof Map<?, ?> values) {
            data = HostDataContainer.deserialize(values);
        }
    }

    @Override
    public String toString() {
        return serialize().toString();
    }

    /** Meta of helmets, chestplates, leggings and boots. */
    public static class Armor extends HostItemMeta implements ArmorMeta {
        private ArmorTrim trim;

        @Override public ArmorTrim getTrim() { return trim; }
        @Override public void setTrim(ArmorTrim trim) { this.trim = trim; }
        @Override public Armor clone() { return (Armor) super.clone(); }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && Objects.equals(((Armor) o).trim, trim);
        }

        @Override
        public int hashCode() {
            return super.hashCode() * 31 + Objects.hashCode(trim);
        }

        @Override
        public Map<String, Object> serialize() {
            Map<String, Object> map = super.serialize();
            if (trim != null) {
                map.put("trim", Map.of("material", trim.getMaterial().getKey().getKey(), "pattern", trim.getPattern().getKey().getKey()));
            }
            return map;
        }

        public static HostItemMeta deserialize(Map<String, Object> map) {
            Armor meta = new Armor();
            meta.read(map);
            if (map.get("trim") instanceof Map<?, ?> trim) {
                meta.trim = new ArmorTrim(constant(TrimMaterial.class, trim.get("material")), constant(TrimPattern.class, trim.get("pattern")));
            }
            return meta;
        }

        private static <T> T constant(Class<T> type, Object key) {
            try {
                return type.cast(type.getField(String.valueOf(key).toUpperCase()).get(null));
            } catch (ReflectiveOperationException exception) {
                throw new IllegalArgumentException("Unknown " + type.getSimpleName() + " " + key, exception);
            }
        }
    }
}
