// Stand-in for ProtocolLib's com.comphenix.protocol.events.ListeningWhitelist: the packet types a
// listener wants, with its priority.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** The packet types a listener wants and its priority. */
public final class ListeningWhitelist {

    /** A whitelist of no packets. */
    public static final ListeningWhitelist EMPTY_WHITELIST =
            new ListeningWhitelist(ListenerPriority.LOWEST, Set.of());

    private final ListenerPriority priority;
    private final Set<PacketType> types;

    private ListeningWhitelist(ListenerPriority priority, Set<PacketType> types) {
        this.priority = priority;
        this.types = Collections.unmodifiableSet(new LinkedHashSet<>(types));
    }

    /** A builder, as ProtocolLib offers. */
    public static Builder newBuilder() {
        return new Builder();
    }

    public ListenerPriority getPriority() {
        return priority;
    }

    public Set<PacketType> getTypes() {
        return types;
    }

    /** Builds a whitelist. */
    public static final class Builder {
        private ListenerPriority priority = ListenerPriority.NORMAL;
        private final Set<PacketType> types = new LinkedHashSet<>();

        public Builder priority(ListenerPriority priority) {
            this.priority = priority;
            return this;
        }

        public Builder types(Iterable<? extends PacketType> types) {
            for (PacketType t : types) this.types.add(t);
            return this;
        }

        public Builder types(PacketType... types) {
            Collections.addAll(this.types, types);
            return this;
        }

        public ListeningWhitelist build() {
            return new ListeningWhitelist(priority, types);
        }
    }
}
