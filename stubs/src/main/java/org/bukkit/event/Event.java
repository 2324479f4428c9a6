// Stand-in for the Paper API: something that happened on the server.
package org.bukkit.event;

public abstract class Event {

    public String getEventName() { return getClass().getSimpleName(); }
}
