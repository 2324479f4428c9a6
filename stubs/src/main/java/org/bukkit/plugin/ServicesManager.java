// Stand-in for the Paper API: services that plugins offer each other.
package org.bukkit.plugin;

import java.util.Collection;

public interface ServicesManager {

    <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority);

    <T> T load(Class<T> service);

    Collection<Class<?>> getKnownServices();
}
