// Stand-in for the Paper API: what a plugin.yml says.
package org.bukkit.plugin;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {

    private final YamlConfiguration yaml;
    /** The plain YAML maps: command and permission names may hold dots, which configuration paths split. */
    private final Map<?, ?> raw;

    /**
     * Unreadable YAML or a missing name, version or main leaves an empty or partial description
     * here, where Bukkit throws InvalidDescriptionException.
     */
    public PluginDescriptionFile(Reader reader) {
        StringBuilder text = new StringBuilder();
        try {
            char[] buffer = new char[4096];
            for (int read; (read = reader.read(buffer)) > 0; ) text.append(buffer, 0, read);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        yaml = YamlConfiguration.loadConfiguration(new StringReader(text.toString()));
        Object root;
        try {
            root = new Yaml(new SafeConstructor(new LoaderOptions())).load(text.toString());
        } catch (RuntimeException unreadable) {
            root = null;
        }
        raw = root instanceof Map<?, ?> map ? map : Map.of();
    }

    private Map<?, ?> section(String key) {
        return raw.get(key) instanceof Map<?, ?> value ? value : Map.of();
    }

    public String getName() { return yaml.getString("name"); }

    public String getVersion() { return yaml.getString("version", ""); }

    public String getMain() { return yaml.getString("main"); }

    public String getFullName() { return getName() + " v" + getVersion(); }

    public List<String> getDepend() { return yaml.getStringList("depend"); }

    public List<String> getSoftDepend() { return yaml.getStringList("softdepend"); }

    /** Command name to its settings, such as {@code aliases}. */
    public Map<String, Map<String, Object>> getCommands() {
        Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
        section("commands").forEach((name, command) -> {
            Map<String, Object> settings = new LinkedHashMap<>();
            if (command instanceof Map<?, ?> values) values.forEach((key, value) -> settings.put(String.valueOf(key), value));
            commands.put(String.valueOf(name), settings);
        });
        return commands;
    }

    public List<Permission> getPermissions() {
        List<Permission> permissions = new ArrayList<>();
        section("permissions").forEach((node, settings) -> {
            Map<?, ?> map = settings instanceof Map<?, ?> values ? values : Map.of();
            Object byDefault = map.get("default");
            Object description = map.get("description");
            // An unknown default becomes OP and the plugin-wide default-permission key is never
            // read, whereas Bukkit rejects the unknown value and honours that key.
            PermissionDefault value = byDefault == null ? null : PermissionDefault.getByName(String.valueOf(byDefault));
            permissions.add(new Permission(String.valueOf(node), description == null ? "" : String.valueOf(description),
                    value == null ? PermissionDefault.OP : value));
        });
        return permissions;
    }
}
