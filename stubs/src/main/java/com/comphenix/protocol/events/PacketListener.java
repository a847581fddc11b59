// Stand-in for ProtocolLib's PacketListener.
package com.comphenix.protocol.events;

/**
 * Unlike ProtocolLib's, declares no getPlugin.
 */
public interface PacketListener {

    void onPacketSending(PacketEvent event);

    void onPacketReceiving(PacketEvent event);

    ListeningWhitelist getSendingWhitelist();

    ListeningWhitelist getReceivingWhitelist();
}
