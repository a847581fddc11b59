// Stand-in for org.bukkit.event.Event (Paper 1.20/1.21 API).
package org.bukkit.event;

public abstract class Event {

    private String name;

    public Event() {
    }

    public String getEventName() {
        if (name == null) name = getClass().getSimpleName();
        return name;
    }

    public abstract HandlerList getHandlers();

    public enum Result {
        DENY,
        DEFAULT,
        ALLOW
    }
}
