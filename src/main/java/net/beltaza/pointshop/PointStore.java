package net.beltaza.pointshop;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;

import net.beltaza.pointshop.lib.storage.Storage;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * The player balances. One record per player in the `points` namespace of the
 * storage, keyed by UUID, with `name` and `points`. UUID-based, so renaming
 * players is safe.
 *
 * The top list and positions are rebuilt by rebuildTop and read without the
 * lock - volatile references swapped atomically, so readers never see them
 * half-built.
 */
public final class PointStore {
    /**
     * Record namespace for balances; each record key is an account UUID string, except the
     * unreadable ones kept aside by load().
     */
    private static final String NS = "points";
    private static final String F_NAME = "name";
    private static final String F_POINTS = "points";

    private final Plugin plugin;
    private final Storage storage;
    private final Executor writer;

    /** One account: last known name and balance. */
    private static final class Account {
        String name = "";
        long points;
    }

    /** One leaderboard entry. */
    public record Rank(UUID id, String name, long points) {
    }

    /**
     * Guarded by this object's lock, like byName, changed and unreadable. Entries are never
     * removed here, so an account exists from its first write on.
     */
    private final Map<UUID, Account> accounts = new HashMap<>();
    /**
     * Lower-cased name to UUID. If two accounts share a name, the one indexed last wins.
     */
    private final Map<String, UUID> byName = new HashMap<>();
    /** Accounts written to since the last save - all others are still the
     *  latest disk state, so the async autosave only serialises these. */
    private final Set<UUID> changed = new LinkedHashSet<>();
    /** Records whose key is not a UUID (hand-edits, foreign entries).
     *  load() keeps them aside and a full save() writes them back out with
     *  their original key instead of deleting them. */
    private final Map<String, Map<String, String>> unreadable = new LinkedHashMap<>();
    /** A save failed once (write error or executor rejected) - the next
     *  save then writes every account again, not just the deltas. */
    private volatile boolean writeFailed;

    /** Leaderboard and positions, swapped atomically on every rebuild. */
    private volatile List<Rank> top = List.of();
    /**
     * Covers every account, not just the top list. Published separately from top, so a reader may
     * briefly see one rebuilt and the other not.
     */
    private volatile Map<UUID, Integer> positions = Map.of();

    public PointStore(Plugin plugin, Storage storage, Executor writer) {
        this.plugin = plugin;
        this.storage = storage;
        this.writer = writer;
    }

    // ----------------------------------------------------------------- read

    public synchronized long balance(UUID id) {
        Account account = accounts.get(id);
        return account == null ? 0 : account.points;
    }

    /** The last known player name (offline lookups, top entries). */
    public synchronized String name(UUID id) {
        Account account = accounts.get(id);
        return account == null ? "" : account.name;
    }

    /** UUID for a name from the account names, case-insensitive - the
     *  fallback for offline targets. */
    public synchronized UUID findByName(String name) {
        return name == null ? null : byName.get(name.toLowerCase(Locale.ROOT));
    }

    public synchronized int size() {
        return accounts.size();
    }

    /** The current leaderboard, descending. */
    public List<Rank> top() {
        return top;
    }

    /** 1-based leaderboard position of an account, 0 when unranked
     *  (read from the pre-built map, without the lock). */
    public int position(UUID id) {
        Integer position = positions.get(id);
        return position == null ? 0 : position;
    }

    // ---------------------------------------------------------------- write

    /** Records the latest name of an account and keeps the name index
     *  current. */
    public synchronized void remember(UUID id, String name) {
        // The account is created even when the name is then ignored, but it is not marked changed.
        Account account = account(id);
        if (name == null || name.isEmpty() || name.equals(account.name)) {
            return;
        }
        if (!account.name.isEmpty()) {
            // The two-argument remove drops the old name only while it still points at this
            // account, so a name since taken by another account stays indexed.
            byName.remove(account.name.toLowerCase(Locale.ROOT), id);
        }
        account.name = name;
        byName.put(name.toLowerCase(Locale.ROOT), id);
        changed.add(id);
    }

    public synchronized long add(UUID id, long amount) {
        // Non-positive amounts change nothing and create no account.
        if (amount <= 0) {
            return balance(id);
        }
        Account account = account(id);
        account.points = plus(account.points, amount);
        changed.add(id);
        return account.points;
    }

    /** Addition that saturates at Long.MAX_VALUE instead of overflowing. */
    private static long plus(long a, long b) {
        long sum = a + b;
        // Overflow is only possible when a and b share a sign and the sum's sign differs. Example:
        // MAX_VALUE + 1 wraps negative, both XORs are negative, so MAX_VALUE is returned.
        return ((a ^ sum) & (b ^ sum)) < 0 ? Long.MAX_VALUE : sum;
    }

    /** Removes points only if the full amount is there. */
    public synchronized boolean take(UUID id, long amount) {
        if (amount <= 0) {
            return false;
        }
        // Uses get, not account(), so a failed take never creates an empty account. There is no
        // partial removal.
        Account account = accounts.get(id);
        if (account == null || account.points < amount) {
            return false;
        }
        account.points -= amount;
        changed.add(id);
        return true;
    }

    public synchronized long set(UUID id, long amount) {
        Account account = account(id);
        // Negative amounts are clamped, so a balance is never below 0.
        account.points = Math.max(0, amount);
        changed.add(id);
        return account.points;
    }

    private Account account(UUID id) {
        return accounts.computeIfAbsent(id, ignored -> new Account());
    }

    /** Rebuilds leaderboard and positions; the top list holds at least one
     *  and at most `limit` entries. */
    public synchronized void rebuildTop(int limit) {
        List<Rank> all = new ArrayList<>(accounts.size());
        accounts.forEach((id, account) -> all.add(new Rank(id, account.name, account.points)));
        // Only the point order is reversed. Equal points fall back to the name ignoring case, and
        // every entry still gets its own position.
        all.sort(Comparator.comparingLong(Rank::points).reversed()
                .thenComparing(Rank::name, String.CASE_INSENSITIVE_ORDER));

        Map<UUID, Integer> ranks = new HashMap<>(all.size());
        for (int i = 0; i < all.size(); i++) {
            ranks.put(all.get(i).id(), i + 1);
        }
        positions = Map.copyOf(ranks);
        // A limit of 0 or less is treated as 1. With no accounts the list is empty.
        top = List.copyOf(all.subList(0, Math.min(Math.max(1, limit), all.size())));
    }

    // ----------------------------------------------------------- disk I/O

    public synchronized void load() {
        accounts.clear();
        byName.clear();
        changed.clear();
        unreadable.clear();
        // Runs before readAll so that imported records are already in storage and are read like
        // any other.
        importSkcore();

        for (Map.Entry<String, Map<String, String>> entry : storage.readAll(NS).entrySet()) {
            Map<String, String> fields = entry.getValue();
            UUID id;
            try {
                id = UUID.fromString(entry.getKey());
            } catch (IllegalArgumentException notAUuid) {
                unreadable.put(entry.getKey(), new LinkedHashMap<>(fields));
                continue;
            }
            Account account = account(id);
            account.name = fields.getOrDefault(F_NAME, "");
            // A negative or unparseable stored balance becomes 0.
            account.points = Math.max(0, number(fields.get(F_POINTS)));
            if (!account.name.isEmpty()) {
                byName.put(account.name.toLowerCase(Locale.ROOT), id);
            }
        }
        changed.clear(); // the freshly read state is on disk by definition

        plugin.getLogger().info("Loaded " + accounts.size() + " point accounts"
                + (unreadable.isEmpty() ? "" : " (" + unreadable.size()
                + " unreadable - kept untouched, not deleted)") + ".");
    }

    /** Balances stored as text are read leniently: 0 instead of a crash on
     *  a hand-edited file. */
    private static long number(String value) {
        if (value == null || value.isEmpty()) {
            return 0;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException notANumber) {
            return 0;
        }
    }

    /**
     * Writes the points records. With `full = false` only the accounts
     * written to since the last save are serialised; `full = true` writes
     * every account plus the unreadable records. `sync` writes on the
     * calling thread instead of the writer executor.
     */
    public void save(boolean full, boolean sync) {
        Map<String, Map<String, String>> data;
        // The snapshot is built under the lock. The disk write happens outside it, so callers
        // never wait on I/O while holding the lock.
        synchronized (this) {
            // A failed save means disk may be missing earlier deltas -
            // the next save writes everything again.
            if (writeFailed) {
                full = true;
            }
            if (!full && changed.isEmpty()) {
                return;
            }
            data = new LinkedHashMap<>();
            for (UUID id : full ? accounts.keySet() : changed) {
                Account account = accounts.get(id);
                if (account == null) {
                    continue;
                }
                Map<String, String> fields = new LinkedHashMap<>();
                fields.put(F_NAME, account.name);
                fields.put(F_POINTS, String.valueOf(account.points));
                // The name and balance are copied as strings, so later changes to the account do
                // not alter this snapshot.
                data.put(id.toString(), fields);
            }
            if (full) {
                // Only a full save writes unreadable records back, under their original keys.
                unreadable.forEach((key, fields) -> data.put(key, new LinkedHashMap<>(fields)));
            }
            // Snapshot taken - from here on every change is a new delta
            // for the next save.
            changed.clear();
        }
        // A full save with no accounts and no unreadable records writes nothing.
        if (data.isEmpty()) {
            return;
        }
        boolean allAccounts = full;
        Runnable write = () -> writeSnapshot(data, allAccounts);
        if (sync) {
            // Runs on the calling thread, so the write has finished when save returns.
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

    private void writeSnapshot(Map<String, Map<String, String>> data, boolean full) {
        try {
            data.forEach((key, fields) -> storage.write(NS, key, fields));
            storage.flush();
            // Cleared only after a full snapshot is flushed: a delta that succeeds after an
            // earlier failed one does not hold that one's accounts.
            if (full) {
                writeFailed = false;
            }
        } catch (RuntimeException failed) {
            // the deltas were already cleared - the flag makes the next
            // save write every account again
            writeFailed = true;
            plugin.getLogger().log(Level.SEVERE,
                    "Could not save point balances - the next save will write everything again", failed);
        }
    }

    // --------------------------------------------------- SKCore migration

    /**
     * One-time takeover of the balances from the SKCore player database
     * (`SKCore/data/players.yml` next to this plugin's folder). Exact long
     * values, no Double round trip. A marker file marks a finished import -
     * keys that already exist in the points records stay untouched, so
     * re-importing can never overwrite newer balances.
     */
    private void importSkcore() {
        // Resolved under this plugin's data folder. It is written only after every record of the
        // import is written and flushed.
        File marker = new File(plugin.getDataFolder(), "data/skcore-import.done");
        if (marker.exists()) {
            return;
        }
        // Looked up in the parent of this plugin's data folder.
        File skcoreFile = new File(plugin.getDataFolder().getParentFile(), "SKCore/data/players.yml");
        if (!skcoreFile.isFile()) {
            return; // no SKCore next to us - nothing to import
        }

        // Read once, before any import write, so only records present before this run count as
        // existing.
        Set<String> existing = storage.readAll(NS).keySet();
        YamlConfiguration skcore = YamlConfiguration.loadConfiguration(skcoreFile);
        int imported = 0;
        for (String key : skcore.getKeys(false)) {
            ConfigurationSection section = skcore.getConfigurationSection(key);
            // Non-section entries are skipped, and so are keys already in storage.
            if (section == null || existing.contains(key)) {
                continue;
            }
            try {
                UUID.fromString(key); // not a UUID -> not a player record
            } catch (IllegalArgumentException notAPlayer) {
                continue;
            }
            // Read as a long, so balances keep their exact value.
            long points = section.getLong("points", 0);
            String name = section.getString("name", "");
            // Empty records (no points, no name) are not imported.
            if (points <= 0 && (name == null || name.isEmpty())) {
                continue;
            }
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put(F_NAME, name == null ? "" : name);
            // Negative balances are stored as 0.
            fields.put(F_POINTS, String.valueOf(Math.max(0, points)));
            storage.write(NS, key, fields);
            imported++;
        }
        storage.flush();

        // Source data left untouched - the marker is only written after
        // everything above is done. Crash in between -> rerun, and the
        // existing check above skips records of the interrupted run.
        try {
            // The mkdirs result is not checked. A failure here surfaces as an IOException from
            // writeString.
            marker.getParentFile().mkdirs();
            Files.writeString(marker.toPath(),
                    "Imported " + imported + " point balances from SKCore/data/players.yml.\n"
                            + "Accounts that already existed here were left alone.\n"
                            + "Delete this file to import again.\n",
                    StandardCharsets.UTF_8);
        } catch (IOException cannotMark) {
            // the data is written - only the marker failed; the next start
            // then imports again and skips everything that was taken over
            plugin.getLogger().warning("Could not write data/skcore-import.done: "
                    + cannotMark + " - the SKCore import will run again on the next start.");
        }
        if (imported > 0) {
            plugin.getLogger().info("Took " + imported + " point balances over from the SKCore player database.");
        }
    }
}
