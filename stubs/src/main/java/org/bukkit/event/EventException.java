// Stand-in for org.bukkit.event.EventException (Paper 1.20/1.21 API).
package org.bukkit.event;

public class EventException extends Exception {

    public EventException(Throwable throwable) {
        super(throwable);
    }
}
