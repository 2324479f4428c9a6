package net.beltaza.pointshop;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import net.beltaza.pointshop.lib.storage.Storage;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Sales counters: one record per category in the `pointshop-sales`
 * namespace. category id -> (product id -> sold count). Concurrent maps and
 * atomic counters, so increments are safe from any thread.
 */
final class PurchaseCounts {
    /**
     * Record key is the normalised category id; fields are normalised product id to count as text.
     */
    private static final String NS = "pointshop-sales";

    private final Plugin plugin;
    private final Storage storage;
    private final Executor writer;

    /**
     * The keys are always produced by key() when written here, so stored record keys match the
     * lookups in get and increment.
     */
    private final Map<String, Map<String, AtomicLong>> counts = new ConcurrentHashMap<>();
    /** Categories with increments since the last save - only these records
     *  are rewritten by a delta save. */
    private final Set<String> changed = ConcurrentHashMap.newKeySet();
    /** A save failed once (write error or executor rejected) - the next
     *  save writes every category, not just the deltas. */
    private volatile boolean writeFailed;

    PurchaseCounts(Plugin plugin, Storage storage, Executor writer) {
        this.plugin = plugin;
        this.storage = storage;
        this.writer = writer;
    }

    void load() {
        counts.clear();
        changed.clear();
        // Runs before readAll, so the counters imported from the old file are read back like any
        // other record.
        importPurchasesFile();
        for (Map.Entry<String, Map<String, String>> entry : storage.readAll(NS).entrySet()) {
            Map<String, AtomicLong> perCategory = new ConcurrentHashMap<>();
            entry.getValue().forEach((product, value) -> {
                try {
                    // A counter that fails to parse is dropped from this category. The other
                    // products in the record still load.
                    perCategory.put(product, new AtomicLong(Long.parseLong(value.trim())));
                } catch (NumberFormatException brokenCounter) {
                    plugin.getLogger().warning("Purchase counter " + entry.getKey()
                            + "/" + product + " is not a number and was skipped.");
                }
            });
            counts.put(entry.getKey(), perCategory);
        }
    }

    long get(ShopEntry entry) {
        Map<String, AtomicLong> category = counts.get(key(entry.categoryId()));
        if (category == null) {
            return 0;
        }
        AtomicLong count = category.get(key(entry.id()));
        return count == null ? 0 : count.get();
    }

    void increment(ShopEntry entry) {
        String category = key(entry.categoryId());
        // computeIfAbsent on ConcurrentHashMap creates each level at most once, so concurrent
        // first sales of a product are not lost.
        counts.computeIfAbsent(category, ignored -> new ConcurrentHashMap<>())
                .computeIfAbsent(key(entry.id()), ignored -> new AtomicLong())
                .incrementAndGet();
        changed.add(category); // dirty only once the count actually changed
    }

    private static String key(String id) {
        // Ids compare case-insensitively with spaces as underscores. Example: "Main Shop" becomes
        // "main_shop". A null id becomes "".
        return id == null ? "" : id.toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    /** Full saves serialise every category; delta saves only the ones with
     *  new sales, removing each from the dirty set as it is snapshotted -
     *  that way concurrent increments stay dirty for the next save. */
    void save(boolean full, boolean sync) {
        // A failed save leaves an unknown set of deltas off disk - the
        // next save writes everything again instead of just the changed set.
        if (writeFailed) {
            full = true;
        }
        if (!full && changed.isEmpty()) {
            return;
        }
        Map<String, Map<String, String>> data = new LinkedHashMap<>();
        // Set.copyOf fixes the categories to write, so increments arriving during the loop do not
        // change the iteration.
        for (String category : full ? counts.keySet() : Set.copyOf(changed)) {
            Map<String, AtomicLong> perCategory = counts.get(category);
            if (perCategory == null) {
                continue;
            }
            // Removed before the counts are read. An increment after this line re-marks the
            // category and reaches the next save.
            changed.remove(category);
            Map<String, String> fields = new LinkedHashMap<>();
            perCategory.forEach((product, count) -> fields.put(product, String.valueOf(count.get())));
            data.put(category, fields);
        }
        if (data.isEmpty()) {
            return;
        }
        boolean allCategories = full;
        Runnable write = () -> {
            try {
                data.forEach((category, fields) -> storage.write(NS, category, fields));
                storage.flush();
                // Only a full snapshot holds the categories of an earlier failed delta.
                if (allCategories) {
                    writeFailed = false;
                }
            } catch (RuntimeException writeFailure) {
                writeFailed = true;
                plugin.getLogger().log(Level.WARNING,
                        "Could not save the shop counters - the next save writes everything", writeFailure);
            }
        };
        if (sync) {
            write.run();
            return;
        }
        try {
            writer.execute(write);
        } catch (RejectedExecutionException shuttingDown) {
            // the snapshot was not written - the next save rewrites everything
            writeFailed = true;
        }
    }

    // ------------------------------------------------ old purchases file

    /**
     * The EconomySMP setup version stored the counters in one
     * data/purchases.yml. If that exists and the import has not run yet, it
     * is taken over: one record per category, then a marker is written and
     * the old file is moved to purchases.yml.migrated.
     */
    private void importPurchasesFile() {
        File marker = new File(plugin.getDataFolder(), "data/purchases-import.done");
        File oldFile = new File(plugin.getDataFolder(), "data/purchases.yml");
        // The marker wins. Once it exists, the old file is never read again, even if it is still
        // there.
        if (marker.exists() || !oldFile.isFile()) {
            return; // already imported, or a fresh setup without old counters
        }
        YamlConfiguration old = YamlConfiguration.loadConfiguration(oldFile);
        // categoryId -> productId -> count, built whole and written before
        // the marker goes out.
        Map<String, Map<String, String>> allOut = new LinkedHashMap<>();
        for (String path : old.getKeys(true)) {
            // getKeys(true) also lists the sections, and those hold no counts.
            if (old.isConfigurationSection(path)) {
                continue; // only leaf keys (category.product) hold counts
            }
            // The last dot separates the product. Example: "ores.diamond" gives category "ores"
            // and product "diamond"; "a.b.c" gives category "a.b".
            int cut = path.lastIndexOf('.');
            // Top-level leaves have no category and are skipped.
            if (cut <= 0) {
                continue;
            }
            // Values that are not numbers read as -1, and are skipped together with negative
            // counts.
            long count = old.getLong(path, -1);
            if (count < 0) {
                continue;
            }
            // Paths that differ only in case or spaces map to the same key, and the later value
            // wins.
            allOut.computeIfAbsent(key(path.substring(0, cut)), ignored -> new LinkedHashMap<>())
                    .put(key(path.substring(cut + 1)), String.valueOf(count));
        }
        allOut.forEach((category, fields) -> storage.write(NS, category, fields));
        storage.flush();

        try {
            marker.getParentFile().mkdirs();
            Files.writeString(marker.toPath(),
                    "Imported the sales counters of " + allOut.size()
                            + " categories from data/purchases.yml (the EconomySMP setup version).\n"
                            + "Delete this file to import again - that resets the counters to the old file.\n",
                    StandardCharsets.UTF_8);
            // Runs only after the marker is written. If writing the marker throws, the old file
            // stays where it is.
            Files.move(oldFile.toPath(), new File(oldFile.getParentFile(), "purchases.yml.migrated").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException importFinishFailed) {
            plugin.getLogger().warning("Could not finish the import of data/purchases.yml: " + importFinishFailed);
        }
        if (!allOut.isEmpty()) {
            plugin.getLogger().info("Took the sales counters of " + allOut.size()
                    + " categories over from data/purchases.yml.");
        }
    }
}
