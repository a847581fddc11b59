// Stand-in for org.bukkit.plugin.EventExecutor (Paper 1.20/1.21 API).
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.Listener;

public interface EventExecutor {

    void execute(Listener listener, Event event) throws EventException;
}
