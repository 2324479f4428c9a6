package net.beltaza.pointshop.lib.platform;

import org.bukkit.plugin.Plugin;

/**
 * The startup report.
 */
public final class Startup {

    private Startup() {}

    /** Logs that the plugin and its version are enabled. */
    public static void report(Plugin plugin) {
        plugin.getLogger().info(plugin.getName() + " v" + plugin.getDescription().getVersion() + " enabled.");
    }
}
