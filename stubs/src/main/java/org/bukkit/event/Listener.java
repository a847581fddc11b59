// Stand-in for org.bukkit.event.Listener (Paper 1.20/1.21 API).
package org.bukkit.event;

public interface Listener {
}
