// Stand-in for the Paper API: the stand-in keeps every registered handler method in one list.
package org.bukkit.event;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;

public class HandlerList {

    /** One @EventHandler method of a registered listener. */
    public record Handler(Plugin plugin, Listener listener, Method method, EventPriority priority,
                          boolean ignoreCancelled) { }

    private static final List<Handler> HANDLERS = new CopyOnWriteArrayList<>();

    public static void register(Handler handler) {
        HANDLERS.add(handler);
    }

    /** The handlers that take this event, by priority, then in the order they were registered. */
    public static List<Handler> handlers(Class<? extends Event> type) {
        return HANDLERS.stream()
                .filter(handler -> handler.method().getParameterTypes()[0].isAssignableFrom(type))
                .sorted(Comparator.comparing(Handler::priority))
                .toList();
    }

    public static void unregisterAll(Plugin plugin) {
        HANDLERS.removeIf(handler -> handler.plugin() == plugin);
    }

    public static void unregisterAll() {
        HANDLERS.clear();
    }
}
