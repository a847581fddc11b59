// Stand-in host: the console's client packets, built in 1.20.4's layout and passed through the
// receiving listeners as a server's network thread does; applied only when no listener cancels.
package standin.host.console;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.WrappedEnumEntityUseAction;

import org.bukkit.Location;

import standin.host.HostPlayer;
import standin.host.HostServer;

final class ClientActions {

    private final HostServer server;
    private final Combat combat;

    ClientActions(HostServer server, Combat combat) {
        this.server = server;
        this.combat = combat;
    }

    /** True when a listener cancelled the packet (and says so). */
    private boolean cancelled(HostPlayer p, PacketContainer packet) {
        if (!HostProtocolManager.current().receive(p, packet).isCancelled()) return false;
        server.print("[" + packet.getType().name().toLowerCase(java.util.Locale.ROOT) + " " + p.getName()
                + "] cancelled by a packet listener");
        return true;
    }

    /** A movement packet; the fields its variant does not carry stay zero, as in the real one. */
    private static PacketContainer movement(PacketType type, double x, double y, double z,
                                            float yaw, float pitch, boolean onGround) {
        PacketContainer packet = new PacketContainer(type);
        boolean pos = type == PacketType.Play.Client.POSITION || type == PacketType.Play.Client.POSITION_LOOK;
        boolean rot = type == PacketType.Play.Client.LOOK || type == PacketType.Play.Client.POSITION_LOOK;
        if (pos) packet.getDoubles().write(0, x).write(1, y).write(2, z);
        if (rot) packet.getFloat().write(0, yaw).write(1, pitch);
        packet.getBooleans().write(0, onGround).write(1, pos).write(2, rot);
        return packet;
    }

    void look(HostPlayer p, float yaw, float pitch) {
        Location at = p.getLocation();
        move(p, at.getX(), at.getY(), at.getZ(), yaw, pitch, PacketType.Play.Client.LOOK);
    }

    void move(HostPlayer p, double x, double y, double z, float yaw, float pitch, boolean turn) {
        move(p, x, y, z, yaw, pitch, turn ? PacketType.Play.Client.POSITION_LOOK : PacketType.Play.Client.POSITION);
    }

    /**
     * Applied as the server does (1.20.4 Entity.absMoveTo: yaw kept modulo 360, pitch clamped to
     * ±90); a drop while off the ground adds to the fall distance a critical hit needs.
     */
    private void move(HostPlayer p, double x, double y, double z, float yaw, float pitch, PacketType type) {
        if (cancelled(p, movement(type, x, y, z, yaw, pitch, p.isOnGround()))) return;
        Location from = p.getLocation();
        if (p.isOnGround()) p.setFallDistance(0);
        else if (y < from.getY()) p.setFallDistance(p.getFallDistance() + (float) (from.getY() - y));
        p.setLocationRaw(new Location(from.getWorld(), x, y, z, yaw % 360.0f,
                Math.max(-90.0f, Math.min(90.0f, pitch))));
    }

    void ground(HostPlayer p, boolean onGround) {
        Location at = p.getLocation();
        if (cancelled(p, movement(PacketType.Play.Client.GROUND, at.getX(), at.getY(), at.getZ(),
                at.getYaw(), at.getPitch(), onGround))) return;
        p.setOnGround(onGround);
        if (onGround) p.setFallDistance(0);
    }

    void sprint(HostPlayer p, boolean sprinting) {
        PacketContainer packet = new PacketContainer(PacketType.Play.Client.ENTITY_ACTION);
        packet.getIntegers().write(0, p.getEntityId());
        packet.getPlayerActions().write(0, sprinting ? EnumWrappers.PlayerAction.START_SPRINTING
                : EnumWrappers.PlayerAction.STOP_SPRINTING);
        if (!cancelled(p, packet)) p.setSprinting(sprinting);
    }

    void swing(HostPlayer p) {
        PacketContainer packet = new PacketContainer(PacketType.Play.Client.ARM_ANIMATION);
        packet.getHands().write(0, EnumWrappers.Hand.MAIN_HAND);
        cancelled(p, packet);
    }

    /** As a vanilla client attacks: USE_ENTITY (ATTACK), then the main hand's swing. */
    void attack(HostPlayer p, String target) {
        HostPlayer victim = server.findPlayer(target);
        int id = victim != null ? victim.getEntityId() : Console.block(target);
        PacketContainer packet = new PacketContainer(PacketType.Play.Client.USE_ENTITY);
        packet.getIntegers().write(0, id);
        packet.getEnumEntityUseActions().write(0, WrappedEnumEntityUseAction.attack());
        packet.getBooleans().write(0, p.isSneaking());
        if (!cancelled(p, packet)) combat.hit(p, id);
        swing(p);
    }
}
