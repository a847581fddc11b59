// Stand-in for ProtocolLib's com.comphenix.protocol.events.PacketEvent: one packet on its way to or
// from a player, which listeners may cancel.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;

import org.bukkit.entity.Player;

/** A packet on its way to (server packet) or from (client packet) a player. */
public class PacketEvent {

    private PacketContainer packet;
    private final Player player;
    private final boolean serverPacket;
    private boolean cancel;

    private PacketEvent(PacketContainer packet, Player player, boolean serverPacket) {
        this.packet = packet;
        this.player = player;
        this.serverPacket = serverPacket;
    }

    /** An event for a packet the player sent. */
    public static PacketEvent fromClient(Object source, PacketContainer packet, Player client) {
        return new PacketEvent(packet, client, false);
    }

    /** An event for a packet about to be sent to the player. */
    public static PacketEvent fromServer(Object source, PacketContainer packet, Player recipient) {
        return new PacketEvent(packet, recipient, true);
    }

    public PacketContainer getPacket() {
        return packet;
    }

    public void setPacket(PacketContainer packet) {
        this.packet = packet;
    }

    public PacketType getPacketType() {
        return packet.getType();
    }

    public Player getPlayer() {
        return player;
    }

    public boolean isServerPacket() {
        return serverPacket;
    }

    public boolean isCancelled() {
        return cancel;
    }

    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }
}
