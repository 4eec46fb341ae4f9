// Stand-in for the Paper server API: org.bukkit.event.Event.
package org.bukkit.event;

public abstract class Event {

    public Event() {
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }

    public abstract HandlerList getHandlers();

    /** What the server does with a part of an event: deny it, do the default, or allow it. */
    public enum Result {
        DENY, DEFAULT, ALLOW
    }
}
