// Stand-in for ProtocolLib's com.comphenix.protocol.events.ListenerPriority: the order in which
// packet listeners run, LOWEST first, MONITOR last.
package com.comphenix.protocol.events;

/** Listener order: LOWEST runs first, MONITOR last. */
public enum ListenerPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR;

    /** The order slot, 0 for LOWEST. */
    public int getSlot() {
        return ordinal();
    }
}
