// Stand-in for ProtocolLib's ProtocolManager: listeners, packet creation and sending.
package com.comphenix.protocol;

import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketListener;

import org.bukkit.entity.Player;

public interface ProtocolManager {

    /** Runs the sending listeners, then (unless cancelled) sends the packet to the player. */
    void sendServerPacket(Player receiver, PacketContainer packet);

    void addPacketListener(PacketListener listener);

    void removePacketListener(PacketListener listener);

    PacketContainer createPacket(PacketType type);
}
