// Stand-in for ProtocolLib's ListenerPriority: listeners run LOWEST first, MONITOR last.
package com.comphenix.protocol.events;

public enum ListenerPriority {
    HIGHEST, MONITOR
}
