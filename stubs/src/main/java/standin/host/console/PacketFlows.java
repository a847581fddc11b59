// Stand-in host: the server packets a real server sends on its own, which ProtocolLib's sending
// listeners see: SPAWN_ENTITY when a non-player entity appears where a player can see it (e.g. an
// end crystal placed with `use`), ENTITY_DESTROY when it goes (a crystal that explodes); only to
// players allowed to see it (Player#canSee), and again on showEntity / hideEntity. Also the
// sink that records every sent packet on its player and prints "[packet Steve] SPAWN_ENTITY ...".
package standin.host.console;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

import standin.host.HostPlayer;
import standin.host.HostServer;

/** The spawn and destroy packets of entities, sent to the players of their world. */
public final class PacketFlows {

    private PacketFlows() {
    }

    /** Connects the protocol manager's sink to the players' records. */
    static void install(HostServer server) {
        HostProtocolManager.current().sink((player, packet) -> {
            String line = "[packet " + player.getName() + "] " + packet;
            if (player instanceof HostPlayer hp) hp.record(line);
            else server.print(line);
        });
    }

    /** A non-player entity appeared: its spawn packet goes to every player in its world. */
    public static void spawned(Entity entity) {
        if (entity == null || entity instanceof Player) return;
        World world = entity.getWorld();
        if (world == null) return;
        for (Player viewer : world.getPlayers()) {
            if (viewer.canSee(entity)) show(viewer, entity);
        }
    }

    /** A non-player entity went away: its destroy packet goes to every player in its world. */
    public static void removed(Entity entity) {
        if (entity == null || entity instanceof Player) return;
        World world = entity.getWorld();
        if (world == null) return;
        for (Player viewer : world.getPlayers()) {
            if (viewer.canSee(entity)) destroy(viewer, entity);
        }
    }

    /**
     * A player was allowed to see an entity he could not (Player#showEntity): he gets its spawn
     * packet, as a real server sends it then.
     */
    public static void shown(Player viewer, Entity entity) {
        if (entity == null || entity instanceof Player || entity.isDead()) return;
        if (viewer.getWorld() == entity.getWorld()) show(viewer, entity);
    }

    /** A player may no longer see an entity (Player#hideEntity): he gets its destroy packet. */
    public static void hidden(Player viewer, Entity entity) {
        if (entity == null || entity instanceof Player || entity.isDead()) return;
        if (viewer.getWorld() == entity.getWorld()) destroy(viewer, entity);
    }

    private static void destroy(Player viewer, Entity entity) {
        PacketContainer destroy = new PacketContainer(PacketType.Play.Server.ENTITY_DESTROY);
        destroy.getIntLists().write(0, List.of(entity.getEntityId()));
        HostProtocolManager.current().sendServerPacket(viewer, destroy);
    }

    /** A player arrived in a world: he is sent the spawn packets of its other entities. */
    public static void showWorld(Player viewer) {
        World world = viewer.getWorld();
        if (world == null) return;
        for (Entity entity : world.getEntities()) {
            if (!(entity instanceof Player) && viewer.canSee(entity)) show(viewer, entity);
        }
    }

    private static void show(Player viewer, Entity entity) {
        Location at = entity.getLocation();
        PacketContainer spawn = new PacketContainer(PacketType.Play.Server.SPAWN_ENTITY);
        spawn.getIntegers().write(0, entity.getEntityId());
        spawn.getUUIDs().write(0, entity.getUniqueId());
        spawn.getEntityTypeModifier().write(0, entity.getType());
        spawn.getDoubles().write(0, at.getX()).write(1, at.getY()).write(2, at.getZ());
        spawn.getBytes().write(0, angle(at.getPitch())).write(1, angle(at.getYaw()))
                .write(2, angle(at.getYaw()));
        HostProtocolManager.current().sendServerPacket(viewer, spawn);
    }

    /** Degrees as the protocol's byte angle: 256 steps a turn. */
    static byte angle(float degrees) {
        return (byte) Math.floor(degrees * 256.0f / 360.0f);
    }
}
