// Stand-in for ProtocolLib's PacketEvent: one packet to or from a player; listeners may cancel it.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;

import org.bukkit.entity.Player;

public class PacketEvent {

    private final PacketContainer packet;
    private final Player player;
    private boolean cancel;

    private PacketEvent(PacketContainer packet, Player player) {
        this.packet = packet;
        this.player = player;
    }

    /**
     * The source argument is ignored here, unlike ProtocolLib, whose event keeps it as the event
     * source.
     */
    public static PacketEvent fromClient(Object source, PacketContainer packet, Player client) {
        return new PacketEvent(packet, client);
    }

    public static PacketEvent fromServer(Object source, PacketContainer packet, Player recipient) {
        return new PacketEvent(packet, recipient);
    }

    public PacketContainer getPacket() {
        return packet;
    }

    public PacketType getPacketType() {
        return packet.getType();
    }

    public Player getPlayer() {
        return player;
    }

    public boolean isCancelled() {
        return cancel;
    }

    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }
}
