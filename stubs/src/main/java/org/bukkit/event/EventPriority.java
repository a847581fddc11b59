// Stand-in for org.bukkit.event.EventPriority (Paper 1.20/1.21 API): handlers run LOWEST first.
package org.bukkit.event;

public enum EventPriority {
    LOWEST,
    NORMAL,
    HIGHEST,
    MONITOR
}
