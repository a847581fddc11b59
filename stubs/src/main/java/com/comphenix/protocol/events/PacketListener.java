// Stand-in for ProtocolLib's com.comphenix.protocol.events.PacketListener.
package com.comphenix.protocol.events;

import org.bukkit.plugin.Plugin;

/** Receives the packets its whitelists name. */
public interface PacketListener {

    /** Called for a server packet about to be sent. */
    void onPacketSending(PacketEvent event);

    /** Called for a client packet received, before the server applies it. */
    void onPacketReceiving(PacketEvent event);

    /** The server packets (and priority) this listener wants. */
    ListeningWhitelist getSendingWhitelist();

    /** The client packets (and priority) this listener wants. */
    ListeningWhitelist getReceivingWhitelist();

    Plugin getPlugin();
}
