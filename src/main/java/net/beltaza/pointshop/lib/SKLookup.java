package net.beltaza.pointshop.lib;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Looks up a server plugin by name.
 */
public final class SKLookup {

    private SKLookup() {}

    /** The plugin by name, or null when it is not installed. The plugin may be
     *  disabled; callers check that themselves. */
    public static Plugin find(String name) {
        // Returns the plugin even when it is disabled.
        return Bukkit.getPluginManager().getPlugin(name);
    }
}
