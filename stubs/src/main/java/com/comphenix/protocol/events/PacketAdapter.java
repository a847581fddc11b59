// Stand-in for ProtocolLib's PacketAdapter: client types go to onPacketReceiving, server types to
// onPacketSending, both at the adapter's priority.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public abstract class PacketAdapter implements PacketListener {

    protected Plugin plugin;
    private final ListeningWhitelist sending;
    private final ListeningWhitelist receiving;

    public PacketAdapter(Plugin plugin, ListenerPriority listenerPriority, PacketType... types) {
        this.plugin = plugin;
        List<PacketType> server = new ArrayList<>();
        List<PacketType> client = new ArrayList<>();
        for (PacketType t : types) (t.isServer() ? server : client).add(t);
        this.sending = new ListeningWhitelist(listenerPriority, server);
        this.receiving = new ListeningWhitelist(listenerPriority, client);
    }

    /**
     * Empty in this stub; ProtocolLib's PacketAdapter throws an IllegalStateException asking for
     * this method to be overridden.
     */
    @Override
    public void onPacketSending(PacketEvent event) {
    }

    @Override
    public void onPacketReceiving(PacketEvent event) {
    }

    @Override
    public ListeningWhitelist getSendingWhitelist() {
        return sending;
    }

    @Override
    public ListeningWhitelist getReceivingWhitelist() {
        return receiving;
    }
}
