package net.beltaza.pointshop.lib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A YAML file in the plugin folder, written from the bundled copy of the same
 * path when it is missing.
 */
public final class ConfigFile {

    private record Key(JavaPlugin plugin, String path) { }

    private static final Map<Key, ConfigFile> SHARED = new ConcurrentHashMap<>();

    private final JavaPlugin plugin;
    private final String path;
    private volatile YamlConfiguration yaml = new YamlConfiguration();

    public ConfigFile(JavaPlugin plugin, String path) {
        this.plugin = plugin;
        this.path = path;
    }

    /** One instance per plugin and path. */
    public static ConfigFile shared(JavaPlugin plugin, String path) {
        return SHARED.computeIfAbsent(new Key(plugin, path), key -> new ConfigFile(plugin, path));
    }

    /**
     * Reads the file, writing the bundled copy first when it is missing. With merge, every key
     * the bundled copy has and the file lacks is added - none below a userOwned key - and the
     * file is saved only when one was added. A file that cannot be read is neither merged nor
     * saved, and the settings in use stay.
     */
    public ConfigFile load(boolean merge, String... userOwned) {
        File file = new File(plugin.getDataFolder(), path);
        if (!file.exists()) plugin.saveResource(path, false);
        YamlConfiguration loaded = new YamlConfiguration();
        try {
            if (file.isFile()) loaded.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            plugin.getLogger().warning("Could not read " + path + ", the settings in use stay: " + e.getMessage());
            return this;
        }
        if (merge && addMissing(loaded, userOwned)) {
            try {
                loaded.save(file);
            } catch (IOException e) {
                plugin.getLogger().warning("Could not add the new keys to " + path + ": " + e);
            }
        }
        yaml = loaded;
        return this;
    }

    private boolean addMissing(YamlConfiguration loaded, String[] userOwned) {
        YamlConfiguration bundled;
        try (InputStream in = plugin.getResource(path)) {
            if (in == null) return false;
            bundled = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            return false;
        }
        boolean added = false;
        for (String key : bundled.getKeys(true)) {
            if (bundled.isConfigurationSection(key) || loaded.contains(key) || owned(key, userOwned)) continue;
            loaded.set(key, bundled.get(key));
            added = true;
        }
        return added;
    }

    private static boolean owned(String key, String[] userOwned) {
        for (String owner : userOwned) {
            if (key.startsWith(owner + ".")) return true;
        }
        return false;
    }

    /** The contents as last read; empty before the first load. */
    public YamlConfiguration yaml() {
        return yaml;
    }

    /** The path under the plugin folder. */
    public String realPath() {
        return path;
    }
}
