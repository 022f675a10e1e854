/* Stand-in of the Spigot 1.21.1 server (the host), written for DragonBuff from its calls; not CraftBukkit's code. */
package host;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

/** A position in a world; its type lives in the world. */
public record HostBlock(HostWorld world, int x, int y, int z) implements Block {

    @Override public HostWorld getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public Material getType() { return world.getType(x, y, z); }
    @Override public void setType(Material type) { world.setType(x, y, z, type); }
    @Override public void setType(Material type, boolean applyPhysics) { setType(type); }
    @Override public Block getRelative(int modX, int modY, int modZ) { return world.getBlockAt(x + modX, y + modY, z + modZ); }

    @Override
    public BlockData getBlockData() {
        Material type = getType();
        return () -> type;
    }

    @Override
    public void setBlockData(BlockData data, boolean applyPhysics) {
        setType(data.getMaterial());
    }

    @Override
    public Block getRelative(BlockFace face) {
        return switch (face) {
            case UP -> getRelative(0, 1, 0);
            case DOWN -> getRelative(0, -1, 0);
            case NORTH -> getRelative(0, 0, -1);
            case SOUTH -> getRelative(0, 0, 1);
            case EAST -> getRelative(1, 0, 0);
            case WEST -> getRelative(-1, 0, 0);
            // Diagonal faces such as NORTH_EAST return this block here, whereas Bukkit offsets by
            // the face's x, y and z steps.
            default -> this;
        };
    }

    @Override
    public boolean breakNaturally() {
        return breakNaturally(null);
    }

    @Override
    public boolean breakNaturally(ItemStack tool) {
        Material type = getType();
        if (type.isAir()) {
            return false;
        }
        setType(Material.AIR);
        // One item of the block's own type is dropped whatever the tool, whereas Bukkit drops the
        // block's loot for that tool.
        world.dropItemNaturally(getLocation().add(0.5, 0.5, 0.5), new ItemStack(type));
        return true;
    }
}
