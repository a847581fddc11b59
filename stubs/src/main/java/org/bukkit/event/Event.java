// Stand-in for org.bukkit.event.Event (Paper 1.20/1.21 API).
package org.bukkit.event;

public abstract class Event {

    private String name;
    private final boolean async;

    public Event() {
        this(false);
    }

    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    /** Paper: calls this event through the plugin manager; true when not cancelled. */
    public boolean callEvent() {
        org.bukkit.Bukkit.getPluginManager().callEvent(this);
        return !(this instanceof Cancellable cancellable) || !cancellable.isCancelled();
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
