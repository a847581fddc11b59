// Stand-in host: what every entity has (org.bukkit.entity.Entity): an id from the server's one
// counter, a UUID, a position and rotation in a world, velocity, a box sized by type, fall
// distance, gravity and visibility flags.
package standin.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public abstract class HostEntity implements Entity {

    protected final HostServer server;
    protected volatile HostWorld world;
    private final int id;
    private final UUID uuid;
    protected volatile double x;
    protected volatile double y;
    protected volatile double z;
    protected volatile float yaw;
    protected volatile float pitch;
    protected volatile Vector velocity = new Vector();
    protected volatile boolean dead;
    protected volatile float fallDistance;
    protected volatile boolean onGround = true;
    private volatile boolean gravity = true;
    private volatile boolean persistent = true;
    private volatile boolean visibleByDefault = true;
    protected volatile int ticksLived;

    protected HostEntity(HostWorld world, Location at, UUID uuid) {
        this.server = world.server();
        this.world = world;
        this.id = server.nextEntityId();
        this.uuid = uuid == null ? UUID.randomUUID() : uuid;
        place(at);
    }

    private void place(Location at) {
        this.x = at.getX();
        this.y = at.getY();
        this.z = at.getZ();
        this.yaw = at.getYaw();
        this.pitch = at.getPitch();
    }

    public HostWorld getHostWorld() {
        return world;
    }

    /** One tick of the entity's own life. */
    void tick() {
        ticksLived++;
    }

    /** Moves the entity, between worlds too, without events. Non-players' packets follow. */
    void moveTo(Location to) {
        HostWorld target = to.getWorld() instanceof HostWorld w ? w : world;
        if (target != world) {
            if (!(this instanceof org.bukkit.entity.Player)) server.entityRemoved(this);
            world.release(this);
            world = target;
            place(to);
            target.adopt(this);
            if (!(this instanceof org.bukkit.entity.Player)) server.entitySpawned(this);
        } else {
            place(to);
        }
        target.getChunkAt(to.getBlockX() >> 4, to.getBlockZ() >> 4);
    }

    @Override public Location getLocation() { return new Location(world, x, y, z, yaw, pitch); }

    @Override public void setVelocity(Vector velocity) { velocity.checkFinite(); this.velocity = velocity.clone(); }

    @Override
    public BoundingBox getBoundingBox() {
        double half = getWidth() / 2.0;
        return new BoundingBox(x - half, y, z - half, x + half, y + getHeight(), z + half);
    }

    @Override public boolean isOnGround() { return onGround; }

    /** The host sets this from the client's movement. */
    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    @Override
    public boolean isInWater() {
        // Only the type of the one block at the feet is checked. Paper instead tests the fluid
        // touching the entity's whole box, so it counts water the entity only partly reaches.
        return world.typeAt(getLocation().getBlockX(), getLocation().getBlockY(), getLocation().getBlockZ()) == org.bukkit.Material.WATER;
    }

    @Override public World getWorld() { return world; }

    @Override public boolean teleport(Location location) { return teleport(location, PlayerTeleportEvent.TeleportCause.PLUGIN); }

    @Override
    public boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause) {
        // cause is never read and no event is called here. Paper fires PlayerTeleportEvent when it
        // teleports a player, and a listener can cancel the move.
        if (dead || location == null) return false;
        Location to = location.clone();
        if (to.getWorld() == null) to.setWorld(world);
        moveTo(to);
        return true;
    }

    @Override public CompletableFuture<Boolean> teleportAsync(Location location) { return teleportAsync(location, PlayerTeleportEvent.TeleportCause.PLUGIN); }

    /** Teleports on the primary thread (at once when called there) and completes with the result. */
    @Override
    public CompletableFuture<Boolean> teleportAsync(Location location, PlayerTeleportEvent.TeleportCause cause) {
        if (server.isPrimaryThread()) return CompletableFuture.completedFuture(teleport(location, cause));
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        server.runOnMain(() -> result.complete(teleport(location, cause)));
        return result;
    }

    /** The other entities of the world whose boxes touch this one's box grown by x, y and z. */
    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        BoundingBox area = getBoundingBox().expand(x, y, z);
        List<Entity> found = new ArrayList<>();
        for (Entity other : world.getEntities()) {
            if (other != this && HostWorld.boxTouches(other.getBoundingBox(), area)) found.add(other);
        }
        return found;
    }

    @Override public int getEntityId() { return id; }

    @Override
    public void remove() {
        if (dead && !world.getEntities().contains(this)) return;
        dead = true;
        world.removeEntity(this);
    }

    @Override public boolean isDead() { return dead; }
    @Override public boolean isValid() { return !dead && world.getEntities().contains(this); }
    @Override public Server getServer() { return server; }
    @Override public void setPersistent(boolean persistent) { this.persistent = persistent; }
    @Override public float getFallDistance() { return fallDistance; }
    @Override public void setFallDistance(float distance) { fallDistance = distance; }
    @Override public UUID getUniqueId() { return uuid; }
    /**
     * Always false in this stub, where Paper reports whether the entity is riding another.
     */
    @Override public boolean isInsideVehicle() { return false; }
    @Override public void setGravity(boolean gravity) { this.gravity = gravity; }

    @Override public boolean isVisibleByDefault() { return visibleByDefault; }
    @Override public void setVisibleByDefault(boolean visible) { visibleByDefault = visible; }

    // CommandSender: a plain entity hears nothing and is no op.
    @Override public void sendMessage(String message) { }

    /** The type's name in words ("End Crystal"). */
    @Override
    public String getName() {
        StringBuilder words = new StringBuilder();
        for (String part : getType().name().split("_")) {
            if (words.length() > 0) words.append(' ');
            words.append(part.charAt(0)).append(part.substring(1).toLowerCase(Locale.ROOT));
        }
        return words.toString();
    }

    @Override public boolean hasPermission(String name) { return ((HostPluginManager) server.getPluginManager()).holds(null, isOp(), name); }
    @Override public boolean isOp() { return false; }
    @Override public void setOp(boolean value) { }

    @Override
    public boolean equals(Object o) {
        return o instanceof HostEntity other && other.id == id;
    }

    @Override
    public int hashCode() {
        return 29 * 7 + id;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id=" + id + ", type=" + getType() + ", world=" + world.getName()
                + String.format(Locale.ROOT, ", at=%.2f,%.2f,%.2f}", x, y, z);
    }
}
