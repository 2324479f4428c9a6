package net.beltaza.pointshop.lib.storage;

import java.io.File;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

/**
 * Builds the storage that the {@code storage} settings describe.
 */
public final class StorageFactory {

    private StorageFactory() {}

    /** YAML files in the folder that {@code folder} names under the plugin folder (default data). */
    public static Storage create(Plugin plugin, ConfigurationSection section) {
        String folder = section == null ? "data" : section.getString("folder", "data");
        return new YamlStorage(new File(plugin.getDataFolder(), folder));
    }
}
