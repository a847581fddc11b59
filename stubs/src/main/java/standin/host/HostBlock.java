// Stand-in host: a block position in a world (org.bukkit.block.Block). It holds no state of its
// own: type and data are read from and written to the world's sparse block store.
package standin.host;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

public final class HostBlock implements Block {

    private final HostWorld world;
    private final int x;
    private final int y;
    private final int z;

    HostBlock(HostWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override public BlockData getBlockData() { return world.dataAt(x, y, z).clone(); }
    @Override public Block getRelative(int modX, int modY, int modZ) { return world.getBlockAt(x + modX, y + modY, z + modZ); }
    @Override public Block getRelative(BlockFace face) { return getRelative(face, 1); }

    @Override
    public Block getRelative(BlockFace face, int distance) {
        return getRelative(face.getModX() * distance, face.getModY() * distance, face.getModZ() * distance);
    }

    @Override public Material getType() { return world.typeAt(x, y, z); }
    @Override public World getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }

    @Override public void setBlockData(BlockData data) { setBlockData(data, true); }

    @Override
    public void setBlockData(BlockData data, boolean applyPhysics) {
        if (!(data instanceof HostBlockData hostData)) throw new IllegalArgumentException("foreign block data " + data);
        // applyPhysics is ignored here and in setType, so no neighbouring block is ever updated.
        // The server skips those updates only when applyPhysics is false.
        world.put(x, y, z, hostData.clone());
    }

    @Override public void setType(Material type) { setType(type, true); }

    @Override
    public void setType(Material type, boolean applyPhysics) {
        if (!type.isBlock()) throw new IllegalArgumentException("Material " + type + " is not a block");
        world.put(x, y, z, HostBlockData.of(type));
    }

    @Override
    public BlockState getState() {
        return HostBlockState.of(this);
    }

    @Override
    public boolean isLiquid() {
        Material type = getType();
        return type == Material.WATER || type == Material.LAVA;
    }

    /** No collision: air, liquids and the non-solid blocks (signs, torches, grass...). */
    @Override public boolean isPassable() { return !getType().isSolid(); }

    @Override
    public boolean equals(Object o) {
        return o instanceof HostBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return ((y * 31 + x) * 31 + z) * 31 + world.hashCode();
    }

    @Override
    public String toString() {
        return "HostBlock{pos=(" + x + "," + y + "," + z + "),type=" + getType() + ",data=" + world.dataAt(x, y, z).getAsString() + "}";
    }
}
