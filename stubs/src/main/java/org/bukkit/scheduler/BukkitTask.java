// Stand-in for org.bukkit.scheduler.BukkitTask (Paper 1.20/1.21 API).
package org.bukkit.scheduler;

public interface BukkitTask {

    void cancel();
}
