// Stand-in for the Paper server: its plugin manager (plugins, events, permissions) and services manager.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPluginLoader;

final class Plugins implements PluginManager, ServicesManager {

    private record Service(Class<?> type, Object provider, Plugin plugin, ServicePriority priority) { }

    private final ConsoleServer server;
    final List<Plugin> all = new CopyOnWriteArrayList<>();
    final List<Plugin> enabledOrder = new CopyOnWriteArrayList<>();
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();
    private final List<Service> services = new CopyOnWriteArrayList<>();

    Plugins(ConsoleServer server) {
        this.server = server;
    }

    void enable(Plugin plugin) {
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        for (Permission permission : plugin.getDescription().getPermissions()) {
            if (getPermission(permission.getName()) == null) addPermission(permission);
        }
        server.registerCommands(plugin);
        enabledOrder.add(plugin);
        try {
            JavaPluginLoader.enablePlugin(plugin);
        } catch (Throwable e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling "
                    + plugin.getDescription().getFullName() + " (Is it up to date?)", e);
            disablePlugin(plugin);
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        return all.stream().filter(plugin -> plugin.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public Plugin[] getPlugins() { return all.toArray(new Plugin[0]); }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            JavaPluginLoader.disablePlugin(plugin);
        } catch (Throwable e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling "
                    + plugin.getDescription().getFullName(), e);
        }
        server.scheduler.cancel(plugin);
        HandlerList.unregisterAll(plugin);
        services.removeIf(service -> service.plugin() == plugin);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // There is no check that the plugin is enabled, while Bukkit throws
        // IllegalPluginAccessException for that. getMethods sees only public methods, so
        // non-public handlers are never registered here, while Bukkit also scans the listener
        // class's declared methods.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            // Handlers with a wrong signature are skipped silently here, while Bukkit logs an
            // error for each of them.
            if (handler == null || method.isBridge() || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            HandlerList.register(new HandlerList.Handler(plugin, listener, method, handler.priority(),
                    handler.ignoreCancelled()));
        }
    }

    @Override
    public void callEvent(Event event) {
        for (HandlerList.Handler handler : HandlerList.handlers(event.getClass())) {
            if (!handler.plugin().isEnabled()) continue;
            if (handler.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                server.log.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + handler.plugin().getDescription().getFullName(),
                        e instanceof InvocationTargetException thrown ? thrown.getCause() : e);
            }
        }
    }

    @Override
    public Permission getPermission(String name) {
        return permissions.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public void addPermission(Permission permission) {
        if (permissions.putIfAbsent(permission.getName().toLowerCase(Locale.ROOT), permission) != null) {
            throw new IllegalArgumentException("The permission " + permission.getName() + " is already defined!");
        }
    }

    // ---- ServicesManager

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // No ServiceRegisterEvent is fired here, unlike Bukkit's services manager.
        services.add(new Service(service, provider, plugin, priority));
    }

    @Override
    public <T> T load(Class<T> service) {
        return services.stream().filter(entry -> entry.type() == service)
                .sorted(Comparator.comparing(Service::priority).reversed())
                .map(entry -> service.cast(entry.provider())).findFirst().orElse(null);
    }

    @Override
    public Collection<Class<?>> getKnownServices() {
        List<Class<?>> types = new ArrayList<>();
        services.forEach(entry -> types.add(entry.type()));
        return new ArrayList<>(new LinkedHashSet<>(types));
    }
}
