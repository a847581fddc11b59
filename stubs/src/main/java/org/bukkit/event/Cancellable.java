// Stand-in for org.bukkit.event.Cancellable (Paper 1.20/1.21 API).
package org.bukkit.event;

public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
