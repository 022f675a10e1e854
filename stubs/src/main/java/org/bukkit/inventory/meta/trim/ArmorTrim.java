/* Stand-in of the Spigot 1.21.1 API (org.bukkit), written for DragonBuff from its calls; not Spigot's code. */
package org.bukkit.inventory.meta.trim;

public class ArmorTrim {
    private final TrimMaterial material;
    private final TrimPattern pattern;

    public ArmorTrim(TrimMaterial material, TrimPattern pattern) {
        this.material = material;
        this.pattern = pattern;
    }

    public TrimMaterial getMaterial() { return material; }
    public TrimPattern getPattern() { return pattern; }

    @Override
    public boolean equals(Object o) {
        return o instanceof ArmorTrim t && t.material.equals(material) && t.pattern.equals(pattern);
    }

    @Override
    public int hashCode() {
        return material.getKey().hashCode() * 31 + pattern.getKey().hashCode();
    }
}
