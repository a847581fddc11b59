package me.everyone.oculusai.npc;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.Pair;
import com.comphenix.protocol.wrappers.PlayerInfoData;
import com.comphenix.protocol.wrappers.WrappedChatComponent;
import com.comphenix.protocol.wrappers.WrappedGameProfile;

import java.util.EnumSet;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * {@link NpcProtocol} over ProtocolLib, for 1.20.2 and later: a player is spawned with the
 * generic spawn packet, and the hurt flash has its own packet. Nothing here touches the world;
 * the server never learns the NPC exists.
 */
final class ProtocolLibNpcProtocol implements NpcProtocol {

    /** ANIMATION action 0 swings the main arm. */
    private static final int SWING_MAIN_ARM = 0;
    /** ENTITY_STATUS 3 makes a living entity play its death: it falls over and turns red. */
    private static final byte STATUS_DEATH = 3;
    /**
     * A relative move carries each axis as a short of 1/4096 blocks, so it reaches 32767 / 4096,
     * just under 8 blocks; a step of 8 or more goes as a teleport.
     */
    private static final double RELATIVE_LIMIT = 8.0;

    private final ProtocolManager protocol = ProtocolLibrary.getProtocolManager();

    @Override
    public void spawn(Player viewer, Npc npc, String name) {
        // The profile must be known before the spawn, or the client has no skin or name to draw
        // the player with; listed puts the name in the tab list.
        send(viewer, info(npc, name, EnumSet.of(EnumWrappers.PlayerInfoAction.ADD_PLAYER,
                EnumWrappers.PlayerInfoAction.UPDATE_LISTED,
                EnumWrappers.PlayerInfoAction.UPDATE_DISPLAY_NAME)));
        PacketContainer spawn = protocol.createPacket(PacketType.Play.Server.SPAWN_ENTITY);
        spawn.getIntegers().write(0, npc.entityId());
        spawn.getUUIDs().write(0, npc.uniqueId());
        spawn.getEntityTypeModifier().write(0, EntityType.PLAYER);
        spawn.getDoubles().write(0, npc.x()).write(1, npc.y()).write(2, npc.z());
        spawn.getBytes().write(0, angle(npc.pitch())).write(1, angle(npc.yaw()))
                .write(2, angle(npc.yaw()));
        send(viewer, spawn);
    }

    @Override
    public void hurt(Player viewer, Npc npc) {
        PacketContainer packet = protocol.createPacket(PacketType.Play.Server.HURT_ANIMATION);
        packet.getIntegers().write(0, npc.entityId());
        // The yaw says where the blow came from, relative to the body; 0 tilts it straight back.
        packet.getFloat().write(0, 0.0F);
        send(viewer, packet);
    }

    @Override
    public void move(Player viewer, Npc npc, double x, double y, double z) {
        // The client adds the deltas to where it last put the NPC, which is npc's position until
        // the caller stores the new one. Both ends are rounded to 1/4096 before the difference,
        // as the server does, so many small steps never drift apart from the tracked position.
        long dx = encode(x) - encode(npc.x());
        long dy = encode(y) - encode(npc.y());
        long dz = encode(z) - encode(npc.z());
        if (Math.abs(x - npc.x()) < RELATIVE_LIMIT && Math.abs(y - npc.y()) < RELATIVE_LIMIT
                && Math.abs(z - npc.z()) < RELATIVE_LIMIT) {
            PacketContainer packet = protocol.createPacket(PacketType.Play.Server.REL_ENTITY_MOVE);
            packet.getIntegers().write(0, npc.entityId());
            packet.getShorts().write(0, (short) dx).write(1, (short) dy).write(2, (short) dz);
            packet.getBooleans().write(0, true);
            send(viewer, packet);
            return;
        }
        PacketContainer packet = protocol.createPacket(PacketType.Play.Server.ENTITY_TELEPORT);
        packet.getIntegers().write(0, npc.entityId());
        packet.getDoubles().write(0, x).write(1, y).write(2, z);
        packet.getBytes().write(0, angle(npc.yaw())).write(1, angle(npc.pitch()));
        packet.getBooleans().write(0, true);
        send(viewer, packet);
    }

    @Override
    public void look(Player viewer, Npc npc) {
        // The body and the head turn separately on the client: ENTITY_LOOK turns the body (and
        // the pitch), ENTITY_HEAD_ROTATION the head.
        PacketContainer body = protocol.createPacket(PacketType.Play.Server.ENTITY_LOOK);
        body.getIntegers().write(0, npc.entityId());
        body.getBytes().write(0, angle(npc.yaw())).write(1, angle(npc.pitch()));
        body.getBooleans().write(0, true);
        send(viewer, body);
        PacketContainer head = protocol.createPacket(PacketType.Play.Server.ENTITY_HEAD_ROTATION);
        head.getIntegers().write(0, npc.entityId());
        head.getBytes().write(0, angle(npc.yaw()));
        send(viewer, head);
    }

    @Override
    public void tabName(Player viewer, Npc npc, String name) {
        send(viewer, info(npc, name, EnumSet.of(EnumWrappers.PlayerInfoAction.UPDATE_DISPLAY_NAME)));
    }

    @Override
    public void swing(Player viewer, Npc npc) {
        PacketContainer packet = protocol.createPacket(PacketType.Play.Server.ANIMATION);
        packet.getIntegers().write(0, npc.entityId()).write(1, SWING_MAIN_ARM);
        send(viewer, packet);
    }

    @Override
    public void despawn(Player viewer, Npc npc) {
        PacketContainer destroy = protocol.createPacket(PacketType.Play.Server.ENTITY_DESTROY);
        destroy.getIntLists().write(0, List.of(npc.entityId()));
        send(viewer, destroy);
        // Without this the name would stay in the viewer's tab list after the body is gone.
        PacketContainer remove = protocol.createPacket(PacketType.Play.Server.PLAYER_INFO_REMOVE);
        remove.getUUIDLists().write(0, List.of(npc.uniqueId()));
        send(viewer, remove);
    }

    @Override
    public void death(Player viewer, Npc npc) {
        PacketContainer packet = protocol.createPacket(PacketType.Play.Server.ENTITY_STATUS);
        packet.getIntegers().write(0, npc.entityId());
        packet.getBytes().write(0, STATUS_DEATH);
        send(viewer, packet);
    }

    @Override
    public void equip(Player viewer, Npc npc) {
        PacketContainer packet = protocol.createPacket(PacketType.Play.Server.ENTITY_EQUIPMENT);
        packet.getIntegers().write(0, npc.entityId());
        packet.getSlotStackPairLists().write(0, List.of(
                new Pair<>(EnumWrappers.ItemSlot.MAINHAND, new ItemStack(Material.IRON_SWORD))));
        send(viewer, packet);
    }

    private PacketContainer info(Npc npc, String name, EnumSet<EnumWrappers.PlayerInfoAction> actions) {
        PacketContainer packet = protocol.createPacket(PacketType.Play.Server.PLAYER_INFO);
        packet.getPlayerInfoActions().write(0, actions);
        // Index 1: ProtocolLib counts the action set as the packet's first collection field.
        packet.getPlayerInfoDataLists().write(1, List.of(new PlayerInfoData(npc.uniqueId(), 0, true,
                EnumWrappers.NativeGameMode.SURVIVAL,
                new WrappedGameProfile(npc.uniqueId(), npc.name()),
                WrappedChatComponent.fromText(name))));
        return packet;
    }

    private void send(Player viewer, PacketContainer packet) {
        protocol.sendServerPacket(viewer, packet);
    }

    /** Degrees as the protocol's 1/256 turn, so 90 becomes 64 and 180 wraps to -128. */
    private static byte angle(float degrees) {
        return (byte) Math.floor(degrees * 256.0F / 360.0F);
    }

    /** A coordinate in 1/4096 blocks, the unit of a relative move. */
    private static long encode(double coordinate) {
        return Math.round(coordinate * 4096.0);
    }
}
