// Stand-in host: the client packets of the console (look, move, swing, attack, ground, sprint),
// built as real PacketContainers in the layout of Minecraft 1.20.4's serverbound packets and passed
// through ProtocolLib's receiving listeners, as the network thread of a real server does. Only
// when no listener cancels a packet does the host apply it: a cancelled LOOK leaves the player's
// rotation as it was, a cancelled attack hurts no one.
package standin.host.console;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.WrappedEnumEntityUseAction;

import org.bukkit.Location;

import standin.host.HostPlayer;
import standin.host.HostServer;

/** The console's client packets, through the receiving listeners, then applied. */
final class ClientActions {

    private final HostServer server;
    private final Combat combat;

    ClientActions(HostServer server, Combat combat) {
        this.server = server;
        this.combat = combat;
    }

    private static PacketEvent receive(HostPlayer player, PacketContainer packet) {
        return HostProtocolManager.current().receive(player, packet);
    }

    /** A movement packet of the type, carrying the position, rotation and ground flag. */
    private static PacketContainer movement(PacketType type, HostPlayer p, double x, double y,
                                            double z, float yaw, float pitch, boolean onGround) {
        PacketContainer packet = new PacketContainer(type);
        boolean hasPos = type == PacketType.Play.Client.POSITION
                || type == PacketType.Play.Client.POSITION_LOOK;
        boolean hasRot = type == PacketType.Play.Client.LOOK
                || type == PacketType.Play.Client.POSITION_LOOK;
        // As in the real packet, the fields a variant does not carry stay at zero.
        if (hasPos) packet.getDoubles().write(0, x).write(1, y).write(2, z);
        if (hasRot) packet.getFloat().write(0, yaw).write(1, pitch);
        packet.getBooleans().write(0, onGround).write(1, hasPos).write(2, hasRot);
        return packet;
    }

    void look(HostPlayer p, float yaw, float pitch) {
        Location at = p.getLocation();
        PacketEvent event = receive(p, movement(PacketType.Play.Client.LOOK, p,
                at.getX(), at.getY(), at.getZ(), yaw, pitch, p.isOnGround()));
        if (event.isCancelled()) {
            server.print("[look " + p.getName() + "] cancelled by a packet listener");
            return;
        }
        at.setYaw(yaw(yaw));
        at.setPitch(pitch(pitch));
        p.setLocationRaw(at);
    }

    void move(HostPlayer p, double x, double y, double z) {
        Location at = p.getLocation();
        PacketEvent event = receive(p, movement(PacketType.Play.Client.POSITION, p,
                x, y, z, at.getYaw(), at.getPitch(), p.isOnGround()));
        if (event.isCancelled()) {
            server.print("[move " + p.getName() + "] cancelled by a packet listener");
            return;
        }
        applyMove(p, x, y, z, at.getYaw(), at.getPitch());
    }

    void move(HostPlayer p, double x, double y, double z, float yaw, float pitch) {
        PacketEvent event = receive(p, movement(PacketType.Play.Client.POSITION_LOOK, p,
                x, y, z, yaw, pitch, p.isOnGround()));
        if (event.isCancelled()) {
            server.print("[move " + p.getName() + "] cancelled by a packet listener");
            return;
        }
        applyMove(p, x, y, z, yaw, pitch);
    }

    /**
     * Moves the player as the server accepts a move: a drop while off the ground adds to the fall
     * distance (what a critical hit needs), standing on the ground clears it.
     */
    private void applyMove(HostPlayer p, double x, double y, double z, float yaw, float pitch) {
        Location from = p.getLocation();
        Location to = new Location(from.getWorld(), x, y, z, yaw(yaw), pitch(pitch));
        if (p.isOnGround()) {
            p.setFallDistance(0);
        } else if (y < from.getY()) {
            p.setFallDistance(p.getFallDistance() + (float) (from.getY() - y));
        }
        p.setLocationRaw(to);
    }

    /** The server keeps a received yaw modulo 360 (1.20.4 Entity.absMoveTo). */
    private static float yaw(float yaw) {
        return yaw % 360.0f;
    }

    /** The server clamps a received pitch to [-90, 90] (1.20.4 Entity.absMoveTo). */
    private static float pitch(float pitch) {
        return Math.max(-90.0f, Math.min(90.0f, pitch)) % 360.0f;
    }

    void ground(HostPlayer p, boolean onGround) {
        Location at = p.getLocation();
        PacketEvent event = receive(p, movement(PacketType.Play.Client.GROUND, p,
                at.getX(), at.getY(), at.getZ(), at.getYaw(), at.getPitch(), onGround));
        if (event.isCancelled()) {
            server.print("[ground " + p.getName() + "] cancelled by a packet listener");
            return;
        }
        p.setOnGround(onGround);
        if (onGround) p.setFallDistance(0);
    }

    void sprint(HostPlayer p, boolean sprinting) {
        PacketContainer packet = new PacketContainer(PacketType.Play.Client.ENTITY_ACTION);
        packet.getIntegers().write(0, p.getEntityId());
        packet.getPlayerActions().write(0, sprinting ? EnumWrappers.PlayerAction.START_SPRINTING
                : EnumWrappers.PlayerAction.STOP_SPRINTING);
        PacketEvent event = receive(p, packet);
        if (event.isCancelled()) {
            server.print("[sprint " + p.getName() + "] cancelled by a packet listener");
            return;
        }
        p.setSprinting(sprinting);
    }

    void swing(HostPlayer p) {
        PacketContainer packet = new PacketContainer(PacketType.Play.Client.ARM_ANIMATION);
        packet.getHands().write(0, EnumWrappers.Hand.MAIN_HAND);
        receive(p, packet);
    }

    /**
     * An attack as a vanilla client sends it: USE_ENTITY with the ATTACK action, then the swing of
     * the main hand. The host applies the hit when no listener cancelled the USE_ENTITY.
     */
    void attack(HostPlayer p, String target) {
        int id;
        HostPlayer victim = server.findPlayer(target);
        if (victim != null) {
            id = victim.getEntityId();
        } else {
            try {
                id = Integer.parseInt(target);
            } catch (NumberFormatException e) {
                throw new Console.UsageException("no player named " + target
                        + " is online, and it is not an entity id");
            }
        }
        PacketContainer packet = new PacketContainer(PacketType.Play.Client.USE_ENTITY);
        packet.getIntegers().write(0, id);
        packet.getEnumEntityUseActions().write(0, WrappedEnumEntityUseAction.attack());
        packet.getBooleans().write(0, p.isSneaking());
        PacketEvent event = receive(p, packet);
        if (event.isCancelled()) {
            server.print("[attack " + p.getName() + "] attack on " + id
                    + " cancelled by a packet listener");
        } else {
            combat.hit(p, id);
        }
        swing(p);
    }
}
