// Stand-in for org.bukkit.scheduler.BukkitScheduler (Paper 1.20/1.21 API).
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {

    void cancelTasks(Plugin plugin);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) throws IllegalArgumentException;
}
