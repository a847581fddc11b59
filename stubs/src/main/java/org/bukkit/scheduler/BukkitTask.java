// Stand-in for org.bukkit.scheduler.BukkitTask (Paper 1.20/1.21 API).
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitTask {

    int getTaskId();

    Plugin getOwner();

    boolean isSync();

    boolean isCancelled();

    void cancel();
}
