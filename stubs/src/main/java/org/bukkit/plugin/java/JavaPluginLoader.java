// Stand-in for the Paper API: creates, enables and disables plugins for the stand-in server.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {

    private JavaPluginLoader() {}

    /** Creates the plugin's main class from the loader and hands it its server, folder and logger. */
    public static JavaPlugin loadPlugin(Server server, PluginDescriptionFile description, ClassLoader loader,
                                        File dataFolder, Logger logger) throws ReflectiveOperationException {
        JavaPlugin plugin = Class.forName(description.getMain(), true, loader)
                .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        plugin.init(server, description, dataFolder, logger);
        return plugin;
    }

    public static void enablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(true);
    }

    public static void disablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(false);
    }
}
