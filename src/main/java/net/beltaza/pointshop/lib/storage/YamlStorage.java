package net.beltaza.pointshop.lib.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * One YAML file per namespace, {@code <folder>/<namespace>.yml}, read once and
 * kept in memory.
 */
final class YamlStorage implements Storage {

    private final File folder;
    private final Map<String, YamlConfiguration> files = new HashMap<>();
    private final Set<String> changed = new HashSet<>();

    YamlStorage(File folder) {
        this.folder = folder;
    }

    /** A file that exists but cannot be read is not taken as empty: the failure is thrown. */
    private YamlConfiguration file(String namespace) {
        return files.computeIfAbsent(namespace, ns -> {
            File file = new File(folder, ns + ".yml");
            YamlConfiguration yaml = new YamlConfiguration();
            try {
                if (file.isFile()) yaml.load(file);
            } catch (IOException | InvalidConfigurationException e) {
                throw new IllegalStateException("Could not read " + file + ": " + e.getMessage(), e);
            }
            return yaml;
        });
    }

    @Override
    public synchronized Map<String, Map<String, String>> readAll(String namespace) {
        YamlConfiguration yaml = file(namespace);
        Map<String, Map<String, String>> records = new LinkedHashMap<>();
        for (String key : yaml.getKeys(false)) {
            ConfigurationSection record = yaml.getConfigurationSection(key);
            if (record == null) continue;
            Map<String, String> fields = new LinkedHashMap<>();
            for (String field : record.getKeys(false)) fields.put(field, record.getString(field, ""));
            records.put(key, fields);
        }
        return records;
    }

    @Override
    public synchronized void write(String namespace, String key, Map<String, String> fields) {
        YamlConfiguration yaml = file(namespace);
        yaml.set(key, null);
        ConfigurationSection record = yaml.createSection(key);
        fields.forEach(record::set);
        changed.add(namespace);
    }

    /**
     * Every file that can be written is; one that cannot stays changed for the next flush, and
     * the failure is thrown after the others.
     */
    @Override
    public synchronized void flush() {
        UncheckedIOException failed = null;
        for (String namespace : Set.copyOf(changed)) {
            try {
                files.get(namespace).save(new File(folder, namespace + ".yml"));
                changed.remove(namespace);
            } catch (IOException e) {
                UncheckedIOException problem = new UncheckedIOException("Could not write " + namespace + ".yml", e);
                if (failed == null) failed = problem;
                else failed.addSuppressed(problem);
            }
        }
        if (failed != null) throw failed;
    }

    @Override
    public void close() {
        flush();
    }
}
