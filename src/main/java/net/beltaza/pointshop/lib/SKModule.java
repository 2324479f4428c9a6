package net.beltaza.pointshop.lib;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Base class for plugins with shared helpers.
 */
public abstract class SKModule extends JavaPlugin {

    /** Disables this plugin. */
    protected final void disableSelf() {
        getServer().getPluginManager().disablePlugin(this);
    }

    /** True when {@code command} is registered by THIS plugin. */
    protected final boolean owns(PluginCommand command) {
        // Null-safe. True only when the command's owning plugin equals this instance.
        return command != null && equals(command.getPlugin());
    }
}
