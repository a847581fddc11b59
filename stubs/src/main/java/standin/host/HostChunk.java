// Stand-in host: a chunk (org.bukkit.Chunk), a 16 × 16 column of its world, with its own
// persistent data.
package standin.host;

import org.bukkit.Chunk;
import org.bukkit.persistence.PersistentDataContainer;

public final class HostChunk implements Chunk {

    private final HostWorld world;
    private final int x;
    private final int z;
    /**
     * This data lives only in memory on this object, while a real server saves it with the chunk.
     */
    private final HostDataContainer data = new HostDataContainer();

    HostChunk(HostWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Override public int getX() { return x; }
    @Override public int getZ() { return z; }

    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public String toString() {
        return "HostChunk{x=" + x + ", z=" + z + ", world=" + world.getName() + "}";
    }
}
