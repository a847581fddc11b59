// Stand-in for org.bukkit.entity.Entity (Paper 1.20/1.21 API, with Paper's teleportAsync).
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public interface Entity extends CommandSender {

    Location getLocation();

    void setVelocity(Vector velocity);

    double getHeight();

    double getWidth();

    BoundingBox getBoundingBox();

    boolean isOnGround();

    boolean isInWater();

    World getWorld();

    boolean teleport(Location location);

    boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause);

    /** Paper: teleports and completes with whether the move happened. */
    CompletableFuture<Boolean> teleportAsync(Location location);

    CompletableFuture<Boolean> teleportAsync(Location location, PlayerTeleportEvent.TeleportCause cause);

    List<Entity> getNearbyEntities(double x, double y, double z);

    int getEntityId();

    void remove();

    boolean isDead();

    boolean isValid();

    @Override
    Server getServer();

    void setPersistent(boolean persistent);

    float getFallDistance();

    void setFallDistance(float distance);

    UUID getUniqueId();

    EntityType getType();

    boolean isInsideVehicle();

    void setGravity(boolean gravity);

    boolean isVisibleByDefault();

    void setVisibleByDefault(boolean visible);
}
