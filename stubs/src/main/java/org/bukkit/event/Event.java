// Stand-in for the Bukkit API's org.bukkit.event.Event (in-memory test server).
package org.bukkit.event;

public abstract class Event {
    public enum Result { DENY, DEFAULT, ALLOW }

    private final boolean async;
    private String name;

    public Event() { this(false); }
    public Event(boolean isAsync) { this.async = isAsync; }
    public String getEventName() { if (name == null) name = getClass().getSimpleName(); return name; }
    public abstract HandlerList getHandlers();
    public final boolean isAsynchronous() { return async; }
}
