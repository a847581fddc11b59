// Stand-in host: the entity packets a server sends on its own (SPAWN_ENTITY when a non-player
// entity appears, e.g. a placed crystal; ENTITY_DESTROY when it goes), to the players of its
// world who may see it; and the sink that records every sent packet on its player.
package standin.host.console;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

import standin.host.HostPlayer;

public final class PacketFlows {

    private PacketFlows() {
    }

    /** Sent packets are recorded on the player, which prints "[packet Steve] TYPE ...". */
    static void install() {
        HostProtocolManager.current().sink((player, packet) ->
                ((HostPlayer) player).record("[packet " + player.getName() + "] " + packet));
    }

    public static void spawned(Entity entity) {
        if (entity instanceof Player) return;
        for (Player viewer : entity.getWorld().getPlayers()) {
            if (viewer.canSee(entity)) shown(viewer, entity);
        }
    }

    public static void removed(Entity entity) {
        if (entity instanceof Player) return;
        for (Player viewer : entity.getWorld().getPlayers()) {
            if (viewer.canSee(entity)) hidden(viewer, entity);
        }
    }

    /** A player arrived in a world: the spawn packets of the entities there he may see. */
    public static void showWorld(Player viewer) {
        for (Entity entity : viewer.getWorld().getEntities()) {
            if (!(entity instanceof Player) && viewer.canSee(entity)) shown(viewer, entity);
        }
    }

    /** The entity's spawn packet to one player (also on Player#showEntity). */
    public static void shown(Player viewer, Entity entity) {
        Location at = entity.getLocation();
        PacketContainer spawn = new PacketContainer(PacketType.Play.Server.SPAWN_ENTITY);
        spawn.getIntegers().write(0, entity.getEntityId());
        spawn.getUUIDs().write(0, entity.getUniqueId());
        spawn.getEntityTypeModifier().write(0, entity.getType());
        spawn.getDoubles().write(0, at.getX()).write(1, at.getY()).write(2, at.getZ());
        // The protocol's angles are bytes of 256 steps a turn.
        spawn.getBytes().write(0, (byte) Math.floor(at.getPitch() * 256 / 360))
                .write(1, (byte) Math.floor(at.getYaw() * 256 / 360));
        HostProtocolManager.current().sendServerPacket(viewer, spawn);
    }

    /** The entity's destroy packet to one player (also on Player#hideEntity). */
    public static void hidden(Player viewer, Entity entity) {
        PacketContainer destroy = new PacketContainer(PacketType.Play.Server.ENTITY_DESTROY);
        destroy.getIntLists().write(0, List.of(entity.getEntityId()));
        HostProtocolManager.current().sendServerPacket(viewer, destroy);
    }
}
