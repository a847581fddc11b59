/*
 * Runs tasks on the server's primary thread: inline when the caller is already on it, otherwise
 * queued through the plugin's tick scheduler.
 */
package me.everyone.oculusai.core;

import me.everyone.oculusai.OculusAI;

import org.bukkit.Bukkit;

/** The single "get on the game thread" primitive. */
public final class MainThread {

    private final OculusAI plugin;

    public MainThread(OculusAI plugin) {
        this.plugin = plugin;
    }

    /** Whether execution may touch the game right now. */
    public boolean isCurrent() {
        return Bukkit.isPrimaryThread();
    }

    public void run(Runnable task) {
        if (isCurrent()) {
            task.run();
        } else {
            // With a zero delay the task is queued, not run, so it may run only after this call
            // returns.
            plugin.ticks().after(0, task);
        }
    }

    public void after(Runnable task, long delayTicks) {
        plugin.ticks().after(delayTicks, task);
    }
}
