// Stand-in for ProtocolLib's com.comphenix.protocol.ProtocolManager (with the PacketStream members
// it inherits): registers packet listeners, builds packets and sends them to players.
package com.comphenix.protocol;

import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketListener;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Registers packet listeners and sends packets to players. */
public interface ProtocolManager {

    /** Sends a packet to the player, running the sending listeners first. */
    void sendServerPacket(Player receiver, PacketContainer packet);

    /** Sends a packet, running the sending listeners only when filters is true. */
    void sendServerPacket(Player receiver, PacketContainer packet, boolean filters);

    /** Simulates the player sending the packet: the receiving listeners run, then the server. */
    void receiveClientPacket(Player sender, PacketContainer packet);

    void addPacketListener(PacketListener listener);

    void removePacketListener(PacketListener listener);

    /** Removes every listener the plug-in registered. */
    void removePacketListeners(Plugin plugin);

    /** A new packet of the type with every field at its default. */
    PacketContainer createPacket(PacketType type);
}
