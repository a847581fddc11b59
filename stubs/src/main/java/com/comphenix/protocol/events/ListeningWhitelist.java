// Stand-in for ProtocolLib's ListeningWhitelist: the packet types a listener wants, at a priority.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;

import java.util.List;
import java.util.Set;

public final class ListeningWhitelist {

    private final ListenerPriority priority;
    private final Set<PacketType> types;

    ListeningWhitelist(ListenerPriority priority, List<PacketType> types) {
        this.priority = priority;
        this.types = Set.copyOf(types);
    }

    public ListenerPriority getPriority() {
        return priority;
    }

    public Set<PacketType> getTypes() {
        return types;
    }
}
