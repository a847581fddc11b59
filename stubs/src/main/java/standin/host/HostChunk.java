// Stand-in host: a chunk (org.bukkit.Chunk), a 16 × 16 column of its world, with its own
// persistent data.
package standin.host;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataContainer;

public final class HostChunk implements Chunk {

    private final HostWorld world;
    private final int x;
    private final int z;
    private final HostDataContainer data = new HostDataContainer();

    HostChunk(HostWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Override public int getX() { return x; }
    @Override public int getZ() { return z; }
    @Override public World getWorld() { return world; }

    @Override
    public Block getBlock(int x, int y, int z) {
        if (x < 0 || x > 15 || z < 0 || z > 15) throw new IllegalArgumentException("chunk-relative x and z must be 0-15");
        return world.getBlockAt((this.x << 4) | x, y, (this.z << 4) | z);
    }

    @Override
    public Entity[] getEntities() {
        List<Entity> inside = new ArrayList<>();
        for (Entity entity : world.getEntities()) {
            if (entity.getLocation().getBlockX() >> 4 == x && entity.getLocation().getBlockZ() >> 4 == z) inside.add(entity);
        }
        return inside.toArray(new Entity[0]);
    }

    @Override public boolean load() { world.loadChunk(x, z); return true; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public String toString() {
        return "HostChunk{x=" + x + ", z=" + z + ", world=" + world.getName() + "}";
    }
}
