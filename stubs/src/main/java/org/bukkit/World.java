// Stand-in for org.bukkit.World (Paper 1.20/1.21 API, with Paper's getChunkAtAsync).
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public interface World {

    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    Chunk getChunkAt(int x, int z);

    /** Paper: the chunk, loaded (here at once). */
    CompletableFuture<Chunk> getChunkAtAsync(int x, int z);

    boolean isChunkLoaded(int x, int z);

    Item dropItem(Location location, ItemStack item);

    Item dropItemNaturally(Location location, ItemStack item);

    LightningStrike strikeLightningEffect(Location loc);

    List<Entity> getEntities();

    List<Player> getPlayers();

    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);

    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks);

    String getName();

    UUID getUID();

    Location getSpawnLocation();

    boolean createExplosion(Location loc, float power, boolean setFire, boolean breakBlocks, Entity source);

    Environment getEnvironment();

    <T extends Entity> T spawn(Location location, Class<T> clazz) throws IllegalArgumentException;

    /** The function runs on the new entity before it is added to the world. */
    <T extends Entity> T spawn(Location location, Class<T> clazz, java.util.function.Consumer<? super T> function) throws IllegalArgumentException;

    int getMaxHeight();

    void playSound(Location location, Sound sound, float volume, float pitch);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);

    /** The dimension a world is. */
    enum Environment {
        NORMAL,
        NETHER,
        CUSTOM
    }
}
