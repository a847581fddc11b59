// Stand-in for org.bukkit.event.HandlerList (Paper 1.20/1.21 API): the handlers of one event
// class by priority, and the unregister calls across every event class.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {

    private static final List<HandlerList> ALL_LISTS = new ArrayList<>();

    private volatile RegisteredListener[] handlers = null;
    private final EnumMap<EventPriority, ArrayList<RegisteredListener>> handlerslots;

    public HandlerList() {
        // One slot per constant of this stub's EventPriority, which lacks Bukkit's LOW and HIGH,
        // so bake merges only four tiers.
        handlerslots = new EnumMap<>(EventPriority.class);
        for (EventPriority o : EventPriority.values()) handlerslots.put(o, new ArrayList<>());
        synchronized (ALL_LISTS) {
            ALL_LISTS.add(this);
        }
    }

    public static void unregisterAll(Plugin plugin) {
        synchronized (ALL_LISTS) {
            for (HandlerList h : ALL_LISTS) h.unregister(plugin);
        }
    }

    public static void unregisterAll(Listener listener) {
        synchronized (ALL_LISTS) {
            for (HandlerList h : ALL_LISTS) h.unregister(listener);
        }
    }

    public synchronized void register(RegisteredListener listener) {
        if (handlerslots.get(listener.getPriority()).contains(listener)) {
            throw new IllegalStateException("This listener is already registered to priority " + listener.getPriority().toString());
        }
        handlers = null;
        handlerslots.get(listener.getPriority()).add(listener);
    }

    public synchronized void unregister(Plugin plugin) {
        boolean changed = false;
        for (List<RegisteredListener> list : handlerslots.values()) {
            changed |= list.removeIf(listener -> listener.getPlugin().equals(plugin));
        }
        if (changed) handlers = null;
    }

    public synchronized void unregister(Listener listener) {
        boolean changed = false;
        for (List<RegisteredListener> list : handlerslots.values()) {
            changed |= list.removeIf(registered -> registered.getListener().equals(listener));
        }
        if (changed) handlers = null;
    }

    public synchronized void bake() {
        if (handlers != null) return;
        List<RegisteredListener> entries = new ArrayList<>();
        for (Map.Entry<EventPriority, ArrayList<RegisteredListener>> entry : handlerslots.entrySet()) {
            entries.addAll(entry.getValue());
        }
        handlers = entries.toArray(new RegisteredListener[0]);
    }

    public RegisteredListener[] getRegisteredListeners() {
        RegisteredListener[] handlers;
        while ((handlers = this.handlers) == null) bake();
        return handlers;
    }
}
