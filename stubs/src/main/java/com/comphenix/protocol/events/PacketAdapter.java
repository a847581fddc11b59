// Stand-in for ProtocolLib's com.comphenix.protocol.events.PacketAdapter: a listener for the given
// packet types at one priority; client types go to onPacketReceiving, server types to
// onPacketSending.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.plugin.Plugin;

/** A packet listener for the given types at one priority. */
public abstract class PacketAdapter implements PacketListener {

    protected Plugin plugin;
    protected ListenerPriority listenerPriority;
    protected ListeningWhitelist sendingWhitelist;
    protected ListeningWhitelist receivingWhitelist;

    public PacketAdapter(Plugin plugin, PacketType... types) {
        this(plugin, ListenerPriority.NORMAL, types);
    }

    public PacketAdapter(Plugin plugin, ListenerPriority listenerPriority, PacketType... types) {
        this(plugin, listenerPriority, Arrays.asList(types));
    }

    public PacketAdapter(Plugin plugin, ListenerPriority listenerPriority,
                         Iterable<? extends PacketType> types) {
        if (plugin == null) throw new IllegalArgumentException("plugin cannot be null");
        this.plugin = plugin;
        this.listenerPriority = listenerPriority;
        List<PacketType> server = new ArrayList<>();
        List<PacketType> client = new ArrayList<>();
        for (PacketType t : types) {
            (t.isServer() ? server : client).add(t);
        }
        this.sendingWhitelist = server.isEmpty() ? ListeningWhitelist.EMPTY_WHITELIST
                : ListeningWhitelist.newBuilder().priority(listenerPriority).types(server).build();
        this.receivingWhitelist = client.isEmpty() ? ListeningWhitelist.EMPTY_WHITELIST
                : ListeningWhitelist.newBuilder().priority(listenerPriority).types(client).build();
    }

    @Override
    public void onPacketSending(PacketEvent event) {
    }

    @Override
    public void onPacketReceiving(PacketEvent event) {
    }

    @Override
    public ListeningWhitelist getSendingWhitelist() {
        return sendingWhitelist;
    }

    @Override
    public ListeningWhitelist getReceivingWhitelist() {
        return receivingWhitelist;
    }

    @Override
    public Plugin getPlugin() {
        return plugin;
    }
}
