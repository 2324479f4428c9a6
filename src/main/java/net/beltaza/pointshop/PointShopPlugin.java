/*
 * Runs a point shop on a Bukkit server. start loads settings, storage-backed balances and purchase
 * counts, and shop categories, registers listeners and commands, and then schedules the earning,
 * saving and leaderboard timers; stop and reload take parts of that down and rebuild them. A price
 * is paid either from this plugin's own PointStore or, once a balance placeholder or cost commands
 * are configured, from another plugin's currency, which is read through PlaceholderAPI and taken
 * by console commands. buy checks ownership and deliverability before it charges; deliver then
 * runs the cost commands, then the grant commands, then finish on the player's thread, and calls
 * undo when a step fails.
 */
package net.beltaza.pointshop;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.beltaza.pointshop.lib.config.ConfigFile;
import net.beltaza.pointshop.lib.economy.EconomyHook;
import net.beltaza.pointshop.lib.gui.MenuListener;
import net.beltaza.pointshop.lib.gui.Menus;
import net.beltaza.pointshop.lib.item.Items;
import net.beltaza.pointshop.lib.platform.Scheduler;
import net.beltaza.pointshop.lib.sound.Sounds;
import net.beltaza.pointshop.lib.storage.Storage;
import net.beltaza.pointshop.lib.storage.StorageFactory;
import net.beltaza.pointshop.lib.text.LuckPermsCommands;
import net.beltaza.pointshop.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * The shop engine: load config and shops, keep the economy running (earning + saving),
 * and wire /pointshop, /points, menus and PlaceholderAPI - paid for with its own points
 * or with another plugin's currency.
 */
public final class PointShopPlugin extends PointShopBase {

    /** Bundled category files, copied when the categories folder does not exist yet. */
    private static final String[] DEFAULT_CATEGORIES = {
            "chatcolors.yml", "tags.yml", "items.yml", "ranks.yml", "keys.yml"
    };

    /**
     * Created in start from the "storage" config section and shared by PointStore and
     * PurchaseCounts. stop flushes and closes it last, after both stores have saved.
     */
    private Storage storage;
    /**
     * The one background thread handed to both stores. stop shuts it down and waits up to 10
     * seconds before the final saves, so queued writes end before the closing save runs.
     */
    private final ExecutorService writer = Executors
            .newSingleThreadExecutor(r -> new Thread(r, "SKPointShop-Save"));
    private PointStore store;
    private PurchaseCounts purchases;
    private Activity activity;
    /**
     * Replaced as a whole by applySettings. play copies it into a local first, so a reload in the
     * middle of a call still uses a single instance.
     */
    private volatile Sounds sounds;
    /**
     * Ordered by slot, then id, as built in loadCategories. The map is swapped as a whole, so a
     * reader sees either the old set or the new one. category() lower-cases the requested id
     * before the lookup.
     */
    private volatile Map<String, ShopCategory> categories = Map.of();

    /** Permissions bought but not yet confirmed through hasPermission. */
    private final Map<UUID, Set<String>> justBought = new ConcurrentHashMap<>();

    /** Players whose external-currency charge is in flight - stops a double click. */
    private final Set<UUID> charging = ConcurrentHashMap.newKeySet();

    /** Notices already given once. */
    private final Set<String> warnedOnce = ConcurrentHashMap.newKeySet();

    /**
     * stopTimers cancels these handles and nulls them, so startTimers can run again on reload
     * without doubling any task.
     */
    private Scheduler.Task earnTask;
    private Scheduler.Task saveTask;
    private Scheduler.Task topTask;

    // Settings - plain fields, re-read on /pointshop reload.
    private volatile String currencyName = "Points";
    private volatile String currencySingle = "Point";
    private volatile String balancePlaceholder = "";
    private volatile List<String> costCommands = List.of();
    private volatile String grantCommand = "lp user %uuid% permission set %permission% true";
    private volatile boolean earnEnabled = true;
    /**
     * applySettings raises this to at least 5 seconds. startTimers turns it into ticks at 20 per
     * second, so 60 becomes 1200 ticks.
     */
    private volatile int earnIntervalSeconds = 60;
    private volatile long earnAmount = 1L;
    private volatile long afkAmount = 0L;
    /**
     * At least 1 entry, and the refresh at least 10 seconds, as clamped in applySettings.
     */
    private volatile int leaderboardSize = 100;
    private volatile int leaderboardRefresh = 60;

    // ---------------------------------------------------------------- lifecycle

    @Override
    protected void start() {
        // Must exist before applySettings, which calls activity.configure.
        activity = new Activity();
        applySettings();

        // Both stores write through this storage and the writer thread. The top list is built once
        // here, so the leaderboard is filled before the first refresh timer fires.
        storage = StorageFactory.create(this, config().yaml().getConfigurationSection("storage"));
        store = new PointStore(this, storage, writer);
        store.load();
        store.rebuildTop(leaderboardSize);
        purchases = new PurchaseCounts(this, storage, writer);
        purchases.load();

        // Also registers the permission node of each shop entry, so it runs after the settings are
        // applied.
        loadCategories();

        PluginManager pluginManager = getServer().getPluginManager();
        pluginManager.registerEvents(activity, this);
        pluginManager.registerEvents(new PointShopListener(this), this);
        pluginManager.registerEvents(new MenuListener(this), this);

        // The expansion is only attempted when PlaceholderAPI is present, and a refusal is logged
        // instead of stopping startup.
        if (pluginManager.getPlugin("PlaceholderAPI") != null) {
            if (PointShopPlaceholders.register(this)) {
                getLogger().info("PlaceholderAPI hooked: %skpointshop_points% and friends are available.");
            } else {
                getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
            }
        }

        // The same object serves as executor and tab completer for its command.
        ShopCommand shopCommand = new ShopCommand(this);
        bind("pointshop", shopCommand, shopCommand);
        PointsCommand pointsCommand = new PointsCommand(this);
        bind("points", pointsCommand, pointsCommand);

        startTimers();
        getLogger().info("SKPointShop: " + store.size()
                + " accounts, " + categories.size() + " categories" + (Scheduler.folia() ? " (Folia)" : "") + ".");
        // Runs one tick later through the scheduler, not inline during start.
        Scheduler.later(this, this::reportSetup, 1L);
    }

    private void bind(String name, CommandExecutor executor, TabCompleter completer) {
        PluginCommand command = getCommand(name);
        // A command that plugin.yml does not declare is logged and skipped, so the rest of startup
        // goes on.
        if (command == null) {
            getLogger().severe("Command /" + name + " is missing from plugin.yml.");
            return;
        }
        command.setExecutor(executor);
        command.setTabCompleter(completer);
    }

    @Override
    protected void stop() {
        // Shop menus are closed before handlers are unregistered, so no player is left holding a
        // shop inventory with no listener behind it.
        Menus.closeAll(this, holder -> holder instanceof MainMenu || holder instanceof CategoryMenu);
        stopTimers();

        // shutdown stops new writes but lets queued ones finish. An interrupt while waiting is
        // restored on the thread, and the final saves still run.
        writer.shutdown();
        try {
            if (!writer.awaitTermination(10, TimeUnit.SECONDS)) {
                getLogger().warning("A pending save did not finish within 10s.");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // These stay null until start creates them, hence the checks.
        if (store != null) {
            store.save(true, true);
        }
        if (purchases != null) {
            purchases.save(true, true);
        }
        if (storage != null) {
            storage.flush();
            storage.close();
        }
        HandlerList.unregisterAll(this);
    }

    /** Reload config and categories in place - open menus are closed, data kept. */
    void reload() {
        // Order matters: close menus, re-read the file, clear the one-time warnings so they can
        // fire again under the new config, apply settings, rebuild categories, and restart the
        // timers. Storage and loaded balances are kept.
        Menus.closeAll(this, holder -> holder instanceof MainMenu || holder instanceof CategoryMenu);
        reloadConfigFile();
        warnedOnce.clear();
        applySettings();
        loadCategories();
        startTimers();
        reportSetup();
    }

    // ---------------------------------------------------------------- settings

    private void applySettings() {
        ConfigurationSection config = config().yaml();

        currencyName = config.getString("currency.name", "Points");
        currencySingle = config.getString("currency.name-single", "Point");
        String bridge = config.getString("currency.balance-placeholder", "");
        // A null value becomes an empty string, so the isEmpty checks in externalMode and
        // externalReady hold.
        balancePlaceholder = bridge == null ? "" : bridge.trim();
        // The cost-commands list wins. The single cost-command string is used only when the list
        // is empty. Blank entries are removed afterwards, so a list holding only blanks leaves
        // costCommands empty and does not count toward external mode.
        List<String> commands = new ArrayList<>(config.getStringList("currency.cost-commands"));
        if (commands.isEmpty() && config.isString("currency.cost-command")) {
            commands.add(config.getString("currency.cost-command"));
        }
        commands.removeIf(cmd -> cmd == null || cmd.isBlank());
        costCommands = List.copyOf(commands);
        grantCommand = config.getString("grant-command", "lp user %uuid% permission set %permission% true");

        earnEnabled = config.getBoolean("earning.enabled", true);
        // Clamps: an interval below 5 becomes 5, and a negative earn or AFK amount becomes 0.
        earnIntervalSeconds = Math.max(5, config.getInt("earning.interval-seconds", 60));
        earnAmount = Math.max(0L, config.getLong("earning.amount", 1L));
        afkAmount = Math.max(0L, config.getLong("afk.amount", 0L));

        activity.configure(
                config.getBoolean("afk.enabled", true),
                config.getInt("afk.after-minutes", 5),
                config.getBoolean("afk.count-looking", true),
                config.getBoolean("afk.count-walking", true),
                config.getBoolean("afk.ignore-passive-movement", true),
                config.getString("afk.exempt-permission", "skpointshop.afk.exempt"));

        leaderboardSize = Math.max(1, config.getInt("leaderboard.size", 100));
        leaderboardRefresh = Math.max(10, config.getInt("leaderboard.refresh-seconds", 60));

        // The new Sounds is published to this class and to MenuListener, so menu clicks and shop
        // messages use the same instance.
        Sounds newSounds = new Sounds(config.getConfigurationSection("sounds"));
        this.sounds = newSounds;
        MenuListener.useSounds(this, newSounds);
    }

    private void startTimers() {
        stopTimers();
        // Earning is only scheduled for this plugin's own points. In external mode no earning task
        // exists at all.
        if (earnEnabled && !externalMode()) {
            long interval = earnIntervalSeconds * 20L;
            earnTask = Scheduler.timer(this, this::round, interval, interval);
        }
        // The save interval is floored at 30 seconds; the default 300 gives 6000 ticks. Points are
        // saved before purchase counts.
        long saveTicks = Math.max(30, config().yaml().getInt("data.save-interval-seconds", 300)) * 20L;
        saveTask = Scheduler.timer(this, () -> {
            store.save(false, false);
            purchases.save(false, false);
        }, saveTicks, saveTicks);
        long topTicks = leaderboardRefresh * 20L;
        topTask = Scheduler.timer(this, () -> store.rebuildTop(leaderboardSize), topTicks, topTicks);
    }

    private void stopTimers() {
        // Handles that were never set are null and are skipped.
        for (Scheduler.Task task : new Scheduler.Task[] {earnTask, saveTask, topTask}) {
            if (task != null) {
                task.cancel();
            }
        }
        earnTask = null;
        saveTask = null;
        topTask = null;
    }

    /**
     * Logs what keeps categories or the external currency from working,
     * so an empty shop does not stay unexplained.
     */
    void reportSetup() {
        for (ShopCategory category : categories.values()) {
            // A category with unmet requirements is only reported here. For example, one missing
            // plugin gives "... until X is installed", and two give "... are installed".
            List<String> missing = category.missing();
            if (!missing.isEmpty()) {
                getLogger().info("Category '" + category.id() + "' stays hidden until "
                        + String.join(", ", missing) + (missing.size() == 1 ? " is" : " are")
                        + " installed (requires: in categories/" + category.id() + ".yml).");
            }
        }
        // External mode stops at the first blocking problem: a half-configured currency gives one
        // warning and returns. A ready setup is checked further for PlaceholderAPI and for a cost
        // command that would hit this plugin's own command.
        if (externalMode()) {
            if (!externalReady()) {
                getLogger().warning("currency.balance-placeholder and currency.cost-commands "
                        + "must BOTH be set to pay with another plugin's currency. Every purchase is "
                        + "refused until they are - otherwise nothing would be checked or nothing charged.");
                return;
            }
            getLogger().info("Paying with " + currencyName + " from another plugin ("
                    + balancePlaceholder + ") - this plugin's own points are not earned.");
            if (!getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
                getLogger().warning("currency.balance-placeholder needs PlaceholderAPI, which is not "
                        + "installed - every purchase is refused until it is.");
            }
            String ownCmd = ownCommand(costCommands);
            if (ownCmd != null) {
                getLogger().warning("currency.cost-commands: '" + ownCmd + "' runs SKPointShop's own "
                        + "/points, not the other plugin's. Write it with that plugin's prefix, e.g. "
                        + "'playerpoints:points take %player% %price%'. "
                        + "Purchases are refused until then.");
            }
            return;
        }
        // Point out how to spend SKCore's points here when it is running.
        if (getServer().getPluginManager().isPluginEnabled("SKCore")) {
            getLogger().info("SKCore from the EconomySMP setup is running and pays points of its own. "
                    + "To spend those here instead, set currency.balance-placeholder to '%skcore_points%' "
                    + "and currency.cost-commands to 'skcore:points take %player% %price%'.");
        }
    }

    // ---------------------------------------------------------------- categories

    private void loadCategories() {
        File dir = new File(getDataFolder(), "categories");
        // Bundled files are copied only when the folder itself is missing, so a default file
        // deleted from an existing folder stays deleted.
        if (!dir.exists()) {
            dir.mkdirs();
            for (String name : DEFAULT_CATEGORIES) {
                ConfigFile.shared(this, "categories/" + name).load(false);
            }
        }
        // Only .yml files, matched case-insensitively. listFiles gives null when the folder cannot
        // be read, and then no categories load.
        File[] files = dir.listFiles((d, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml"));
        List<ShopCategory> loaded = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                // A file that ShopCategory.load cannot use comes back null and is skipped.
                ShopCategory category = ShopCategory.load(file, getLogger());
                if (category != null) {
                    loaded.add(category);
                }
            }
        }
        // Because of the sort, the first of two files with the same id is the one with the lower
        // slot. Files with ids "vip" at slot 3 and slot 7 keep the slot 3 one.
        loaded.sort(Comparator.comparingInt(ShopCategory::slot).thenComparing(ShopCategory::id));

        Map<String, ShopCategory> indexed = new LinkedHashMap<>();
        for (ShopCategory category : loaded) {
            if (indexed.putIfAbsent(category.id(), category) != null) {
                getLogger().warning("Two category files are both called '" + category.id()
                        + "' (only the case differs) - the second one is ignored.");
            }
        }
        // Published as one unmodifiable map, and only then are permissions registered from it.
        categories = Collections.unmodifiableMap(indexed);
        registerPermissions();
    }

    /** Register every shop permission that is not known yet, default false. */
    private void registerPermissions() {
        PluginManager pluginManager = getServer().getPluginManager();
        for (ShopCategory category : categories.values()) {
            for (ShopEntry entry : category.entries()) {
                String node = entry.permission();
                // An empty node is skipped. A node the server already knows is left as it is, so a
                // reload does not add it twice. New nodes default to false, so only a grant gives
                // them.
                if (!node.isEmpty() && pluginManager.getPermission(node) == null) {
                    pluginManager.addPermission(new Permission(node,
                            "Owns '" + Text.strip(entry.name()) + "' from the point shop", PermissionDefault.FALSE));
                }
            }
        }
    }

    List<ShopCategory> categories() {
        // A copy, so callers can sort or filter it without touching the shared map.
        return new ArrayList<>(categories.values());
    }

    List<ShopCategory> visibleCategories() {
        List<ShopCategory> result = new ArrayList<>();
        for (ShopCategory category : categories.values()) {
            if (category.available()) {
                result.add(category);
            }
        }
        return result;
    }

    ShopCategory category(String id) {
        return id == null ? null : categories.get(id.toLowerCase(Locale.ROOT));
    }

    ShopCategory categoryAt(int slot) {
        for (ShopCategory category : categories.values()) {
            // The first available category at that slot in sorted order wins. An unavailable
            // category at the same slot does not hide an available one.
            if (category.slot() == slot && category.available()) {
                return category;
            }
        }
        return null;
    }

    long bought(ShopEntry entry) {
        // Reads 0 until start has created the purchase counts.
        return purchases == null ? 0 : purchases.get(entry);
    }

    // ---------------------------------------------------------------- currency

    boolean externalMode() {
        // Either half switches to external mode, which stops earning and routes prices to the
        // other currency. externalReady below needs both halves.
        return !balancePlaceholder.isEmpty() || !costCommands.isEmpty();
    }

    /** Buying is only safe with BOTH halves: without the command nothing is paid,
     *  without the placeholder nothing is checked. */
    boolean externalReady() {
        return !balancePlaceholder.isEmpty() && !costCommands.isEmpty();
    }

    /** Unknown ({@code -1}) while an external currency cannot be read, so the view
     *  never claims "0" where the truth is unknown. */
    long balance(Player player) {
        if (!externalMode()) {
            return store.balance(player.getUniqueId());
        }
        Double amount = externalBalance(player);
        // Examples: an external 12.9 shows 12, a negative -3 shows 0, and a null or NaN gives -1,
        // which shown() turns into "?".
        return amount == null || amount.isNaN() ? -1L : (long) Math.floor(Math.max(0, amount));
    }

    static String shown(long points) {
        return points < 0 ? "?" : EconomyHook.formatExact(points);
    }

    /**
     * The other plugin's balance: {@code null} while no external currency is set,
     * NaN while it cannot be read (buying must then be impossible).
     */
    Double externalBalance(OfflinePlayer player) {
        // Read once into a local, so a reload during the call uses one value throughout.
        String bridge = balancePlaceholder;
        if (bridge.isEmpty()) {
            return null;
        }
        if (!getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            warnOnce("papi", "currency.balance-placeholder needs PlaceholderAPI, which is not installed.");
            return Double.NaN;
        }
        String reply;
        try {
            reply = PlaceholderBridge.apply(player, bridge);
        } catch (LinkageError | RuntimeException e) {
            warnOnce("papi-fault", "PlaceholderAPI failed on " + bridge + ": " + e);
            return Double.NaN;
        }
        // An unanswered placeholder comes back unchanged.
        if (reply == null || reply.isBlank() || reply.equals(bridge)) {
            warnOnce("unanswered", "Nobody answers " + bridge + " - is the plugin that owns "
                    + "that currency installed?");
            return Double.NaN;
        }
        // Commas and any other non-numeric text are stripped, so only a raw
        // (unformatted) placeholder parses reliably.
        String number = Text.strip(reply).replace(",", "").replaceAll("[^0-9.-]", "");
        try {
            return Double.parseDouble(number);
        } catch (NumberFormatException e) {
            warnOnce("not-a-number", bridge + " answered \"" + reply
                    + "\", which is not a number - use the raw (unformatted) placeholder.");
            return Double.NaN;
        }
    }

    private void warnOnce(String key, String message) {
        // Each key logs at most once until reload clears the set.
        if (warnedOnce.add(key)) {
            getLogger().warning(message);
        }
    }

    /**
     * The first command that would dispatch to one of SKPointShop's own commands,
     * or {@code null}. A cost command like that would charge this plugin's points
     * instead of the other plugin's currency.
     */
    String ownCommand(List<String> commands) {
        for (String command : commands) {
            // Only the first word is checked, after leading slashes are removed, and the
            // placeholders are still unfilled. "/points take %player% %price%" looks up "points";
            // a namespaced "other:points" resolves to that plugin's command. owns(PluginCommand)
            // decides the match.
            String line = command.trim();
            while (line.startsWith("/")) {
                line = line.substring(1);
            }
            int space = line.indexOf(' ');
            if (space > 0) {
                line = line.substring(0, space);
            }
            if (line.isEmpty()) {
                continue;
            }
            PluginCommand found = getServer().getPluginCommand(line);
            if (found != null && owns(found)) {
                return command;
            }
        }
        return null;
    }

    /** Ownership comes from permissions, plus this session's not yet visible purchases. */
    boolean owns(Player player, ShopEntry entry) {
        // A repeatable entry counts as never owned, so it can be bought again and again.
        if (entry.repeatable()) {
            return false;
        }
        // Once the permission shows up, the remembered purchase is no longer needed.
        Set<String> bought = justBought.get(player.getUniqueId());
        // Once the permission check passes, the remembered purchase is dropped, and the player's
        // set is removed when it empties.
        if (player.hasPermission(entry.permission())) {
            if (bought != null) {
                bought.remove(entry.permission());
                if (bought.isEmpty()) {
                    justBought.remove(player.getUniqueId());
                }
            }
            return true;
        }
        // Covers the gap between running the grant command and the permission becoming visible.
        return bought != null && bought.contains(entry.permission());
    }

    /**
     * Buy an entry. Check that delivery can work, charge, then deliver - and undo
     * the charge when delivery fails.
     */
    boolean buy(Player player, ShopEntry entry) {
        // Steps: refuse a duplicate, build and pre-check delivery, take the price, remember the
        // purchase, then deliver. A true return means the purchase went ahead; on Folia, delivery
        // still runs later.
        if (owns(player, entry)) {
            tell(player, "already-owned", values(player, Map.of("item", Text.strip(entry.name()))));
            return false;
        }
        UUID uuid = player.getUniqueId();
        long price = entry.price();
        boolean external = externalMode();

        List<String> costCmds = List.of();
        // NaN stays when there is no external before-balance. checkCharged then skips its check.
        double before = Double.NaN;
        // A non-repeatable entry without commands gets the grant command.
        List<String> commands = new ArrayList<>(entry.commands());
        if (!entry.repeatable() && commands.isEmpty()) {
            // Example: a one-time entry with no commands gets "lp user %uuid% permission set
            // %permission% true", and lines fills in the player's UUID and the entry's node. A
            // repeatable entry with no commands delivers only its items.
            commands.add(grantCommand);
        }
        List<String> grantCmds = lines(commands, player, entry, price);
        // Delivery is checked before anything is charged.
        String hindrance = deliveryObstacle(grantCmds);
        if (hindrance != null) {
            getLogger().warning("'" + entry.categoryId() + "/" + entry.id()
                    + "' was not sold to " + player.getName() + " - " + hindrance + ". Nothing was charged.");
            refuse(player, "purchase-failed", values(player, Map.of("item", Text.strip(entry.name()))));
            return false;
        }

        if (external) {
            // Only one external charge per player may be in flight. The flag is released in the
            // finally block of deliver, or right here when checkExternalPrice refuses, so a second
            // click in between is dropped without a message.
            if (!charging.add(uuid)) {
                return false; // a charge for this player is already running
            }
            Double balance = checkExternalPrice(player, entry, price);
            if (balance == null) {
                charging.remove(uuid);
                return false;
            }
            before = balance;
            costCmds = lines(costCommands, player, entry, price);
        } else if (price > 0 && !store.take(uuid, price)) {
            long have = store.balance(uuid);
            refuse(player, "not-enough", values(player, Map.of("item",
                    Text.strip(entry.name()),
                    "price", EconomyHook.formatExact(price),
                    "missing", EconomyHook.formatExact(Math.max(0, price - have)))));
            return false;
        }

        if (!entry.repeatable()) {
            // Counts as owned until the permission shows up.
            justBought.computeIfAbsent(uuid, id -> ConcurrentHashMap.newKeySet()).add(entry.permission());
        }
        if (price > 0 && !external) {
            // Persist the charge right away.
            store.save(false, false);
        }

        // external, before and costCmds are only set in external mode. In own-points mode costCmds
        // stays empty and before stays NaN.
        deliver(player, entry, price, external, before, costCmds, grantCmds);
        return true;
    }

    /** The price check for another plugin's currency: its balance against the price. */
    private Double checkExternalPrice(Player player, ShopEntry entry, long price) {
        Map<String, String> vars = values(player, Map.of("item", Text.strip(entry.name())));
        // The checks run in order: full configuration, free entry, readable balance, enough
        // balance, then the own-command guard. A free entry therefore skips the own-command guard.
        if (!externalReady()) {
            refuse(player, "currency-unavailable", vars);
            return null;
        }
        // A free entry skips the balance read. NaN here means "no before-balance", so checkCharged
        // does not check the charge later. A null return means the purchase was refused.
        if (price <= 0) {
            return Double.NaN;
        }
        Double balance = externalBalance(player);
        if (balance == null || balance.isNaN()) {
            refuse(player, "currency-unavailable", vars);
            return null;
        }
        // For example, a balance of 40.5 against a price of 50 is refused, with the 9.5 difference
        // passed as missing.
        if (balance < price) {
            Map<String, String> missing = new HashMap<>(vars);
            missing.put("price", EconomyHook.formatExact(price));
            missing.put("missing", EconomyHook.formatExact(Math.max(0, price - balance)));
            refuse(player, "not-enough", missing);
            return null;
        }
        // A cost command that runs this plugin's own /points would charge the wrong currency.
        String own = ownCommand(costCommands);
        if (own != null) {
            warnOnce("own-command", "currency.cost-commands: '" + own + "' runs SKPointShop's own "
                    + "/points - the purchase was refused. Use the other plugin's prefix, e.g. "
                    + "'playerpoints:points take %player% %price%'.");
            refuse(player, "currency-unavailable", vars);
            return null;
        }
        return balance;
    }

    /**
     * Fills in the placeholders and strips leading {@code /}, which
     * {@link org.bukkit.Server#dispatchCommand} does not expect.
     */
    private static List<String> lines(List<String> raw, Player player, ShopEntry entry, long price) {
        // Only these four keys are filled in. Each raw line first goes through
        // LuckPermsCommands.useUuid, and lines that end up blank are dropped.
        Map<String, String> vars = Map.of(
                "player", player.getName(),
                "uuid", player.getUniqueId().toString(),
                "permission", entry.permission(),
                "price", String.valueOf(price));
        List<String> result = new ArrayList<>(raw.size());
        for (String command : raw) {
            String line = Text.apply(LuckPermsCommands.useUuid(command), vars).trim();
            while (line.startsWith("/")) {
                line = line.substring(1).trim();
            }
            if (!line.isEmpty()) {
                result.add(line);
            }
        }
        return result;
    }

    /** LuckPerms commands, group creation and group assignment. */
    private static final Pattern LP_COMMAND =
            Pattern.compile("^(?:luckperms:)?(?:lp|luckperms)\\s", Pattern.CASE_INSENSITIVE);
    /**
     * Captures the group name in "lp creategroup <name>".
     */
    private static final Pattern LP_CREATEGROUP =
            Pattern.compile("^(?:luckperms:)?(?:lp|luckperms)\\s+creategroup\\s+(\\S+)",
                    Pattern.CASE_INSENSITIVE);
    /**
     * Captures the group in parent changes such as "lp user Steve parent add vip", which yields
     * "vip".
     */
    private static final Pattern LP_PARENT =
            Pattern.compile("^(?:luckperms:)?(?:lp|luckperms)\\s+user\\s+\\S+\\s+parent\\s+"
                    + "(?:add|set|addtemp|settemp|switchprimarygroup)\\s+(\\S+)", Pattern.CASE_INSENSITIVE);

    /** Why the commands cannot be delivered, or {@code null}. */
    private String deliveryObstacle(List<String> lines) {
        // Groups created by earlier lines of the same purchase. LuckPerms is only consulted once a
        // LuckPerms line appears.
        Set<String> created = new HashSet<>();
        for (String line : lines) {
            // Only LuckPerms commands are checked.
            if (!LP_COMMAND.matcher(line).find()) {
                continue;
            }
            Plugin luckPerms = Bukkit.getPluginManager().getPlugin("LuckPerms");
            boolean running = luckPerms != null && luckPerms.isEnabled();
            if (!running) {
                return "LuckPerms is not running, but '" + line + "' needs it";
            }
            Matcher creategroup = LP_CREATEGROUP.matcher(line);
            if (creategroup.find()) {
                created.add(creategroup.group(1).toLowerCase(Locale.ROOT));
                continue;
            }
            Matcher parent = LP_PARENT.matcher(line);
            if (parent.find()) {
                String name = parent.group(1).toLowerCase(Locale.ROOT);
                // A group created by an earlier line counts as present.
                if (created.contains(name)) {
                    continue;
                }
                // Only a definite "no" blocks the purchase. When LuckPerms cannot be asked (null),
                // the purchase goes ahead.
                if (Boolean.FALSE.equals(groupExists(name))) {
                    return "LuckPerms has no group '" + name + "' for '" + line
                            + "' (create it with /lp creategroup " + name + ")";
                }
            }
        }
        return null;
    }

    /** Whether LuckPerms knows the group; {@code null} when it cannot be asked. */
    private Boolean groupExists(String name) {
        try {
            // Reflection through the services manager, so this class needs no compile-time
            // LuckPerms API. It finds the service by class name and calls
            // getGroupManager().getGroup(name).
            for (Class<?> service : Bukkit.getServicesManager().getKnownServices()) {
                if (!"net.luckperms.api.LuckPerms".equals(service.getName())) {
                    continue;
                }
                Object api = Bukkit.getServicesManager().load(service);
                if (api == null) {
                    return null;
                }
                Method getGroupManager = service.getMethod("getGroupManager");
                Object groups = getGroupManager.invoke(api);
                Method getGroup = getGroupManager.getReturnType().getMethod("getGroup", String.class);
                return getGroup.invoke(groups, name) != null;
            }
            return null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            getLogger().fine("LuckPerms could not be asked for group '" + name + "': " + e);
            return null;
        }
    }

    private void deliver(Player player, ShopEntry entry, long price, boolean external,
                         double before, List<String> costCmds, List<String> grantCmds) {
        UUID uuid = player.getUniqueId();
        // Items are given only in finish, after every command succeeded, so a failed command never
        // leaves them with a player whose points went back.
        // On Folia the commands run on the global thread, otherwise inline.
        Runnable delivery = () -> {
            // The finally block releases the charging flag on every exit from this runnable. On
            // Folia that happens before the scheduled finish has run.
            try {
            // The cost commands run first; nothing is delivered if they fail.
            String broken = run(costCmds);
            if (broken != null) {
                getLogger().warning("The cost command for '" + entry.categoryId() + "/" + entry.id()
                        + "' failed: '" + broken + "' - nothing was delivered.");
                // No refund: in own-points mode costCmds is empty, so this branch is only reached
                // in external mode, where nothing was taken yet.
                undo(player, entry, 0, "purchase-failed");
                return;
            }
            String problem = run(grantCmds);
            if (problem != null) {
                if (external) {
                    // The external charge cannot be taken back from here.
                    getLogger().severe("'" + entry.categoryId() + "/" + entry.id()
                            + "' was paid by " + player.getName() + " (" + price + " " + currencyName
                            + ") but its command failed: '" + problem + "' - refund by hand.");
                    undo(player, entry, 0, "delivery-failed");
                    return;
                }
                getLogger().warning("The command behind '" + entry.categoryId() + "/" + entry.id()
                        + "' failed: '" + problem + "' - " + price + " points went back to " + player.getName() + ".");
                // In own-points mode the full price goes back to the store and the remembered
                // purchase is cleared.
                undo(player, entry, price, "purchase-failed");
                return;
            }
            // The count goes up only after every command succeeded.
            purchases.increment(entry);
            purchases.save(false, false);
            // finish runs on the player's entity thread, which is inline off Folia.
            atPlayer(player, () -> finish(player, entry, price, external, before));
            } finally {
                if (external) {
                    charging.remove(uuid);
                }
            }
        };
        if (Scheduler.folia()) {
            Scheduler.global(this, delivery);
        } else {
            delivery.run();
        }
    }

    /** The line that did not go through, or {@code null} once all of them did. */
    private String run(List<String> commands) {
        for (String command : commands) {
            try {
                // Runs as console. A false result or an exception stops the loop: the lines before
                // it stay done and the lines after it are not run.
                if (!Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command)) {
                    return command;
                }
            } catch (RuntimeException e) {
                getLogger().warning("'" + command + "' threw " + e);
                return command;
            }
        }
        return null;
    }

    private void atPlayer(Player player, Runnable task) {
        if (Scheduler.folia()) {
            // On Folia the task runs on the player's entity scheduler; otherwise it runs right
            // away on the calling thread.
            Scheduler.atEntity(this, player, task);
        } else {
            task.run();
        }
    }

    private void giveItems(Player player, ShopEntry entry) {
        for (ItemStack item : entry.items()) {
            // Each stack is cloned, so the entry's configured items are never handed out or
            // changed.
            Items.give(player, item.clone());
        }
    }

    private void finish(Player player, ShopEntry entry, long price, boolean external, double before) {
        // A player who went offline gets no items or messages here. The charge and the purchase
        // count stand.
        if (!player.isOnline()) {
            return;
        }
        giveItems(player, entry);
        if (external) {
            checkCharged(player, price, before);
        }
        tell(player, "bought", values(player, Map.of(
                "item", Text.strip(entry.name()), "price", EconomyHook.formatExact(price))));
        play(player, "bought");
        refreshOpenMenu(player);
    }

    /** One warning if the configured balance did not go down - a cost command with the wrong
     *  currency would be a free shop. */
    private void checkCharged(Player player, long price, double before) {
        // Skipped for free entries and whenever no before-balance was read. Example: before 100,
        // price 25, after 100 gives a warning; after 75 stays quiet. An unreadable after-balance
        // gives no warning.
        if (price <= 0 || Double.isNaN(before)) {
            return;
        }
        Double after = externalBalance(player);
        if (after != null && !after.isNaN() && after >= before) {
            warnOnce("charge-unchanged", balancePlaceholder + " did not go down after "
                    + "currency.cost-commands ran for " + player.getName()
                    + " (" + before + " before, " + after + " after, price " + price
                    + "). Check that the command really takes the price - otherwise purchases are free.");
        }
    }

    private void undo(Player player, ShopEntry entry, long refund, String reason) {
        UUID uuid = player.getUniqueId();
        // A refund is added and saved right away. A refund of 0 only clears the remembered
        // purchase and sends the message.
        if (refund > 0) {
            store.add(uuid, refund);
            store.save(false, false);
        }
        if (!entry.repeatable()) {
            // The permission was never handed out - the card must not claim otherwise.
            Set<String> set = justBought.get(uuid);
            if (set != null) {
                set.remove(entry.permission());
            }
        }
        atPlayer(player, () -> {
            if (player.isOnline()) {
                refuse(player, reason, values(player, Map.of("item", Text.strip(entry.name()))));
                refreshOpenMenu(player);
            }
        });
    }

    private void refreshOpenMenu(Player player) {
        InventoryView view = player.getOpenInventory();
        Inventory top = view == null ? null : view.getTopInventory();
        // Only an open CategoryMenu is redrawn. Other inventories are left alone.
        if (top != null && top.getHolder() instanceof CategoryMenu menu) {
            menu.refresh();
        }
    }

    /** Run the entry's owned-commands as the player. */
    void use(Player player, ShopEntry entry) {
        // Unlike lines(), these run as the player, fill in only player and permission, and ignore
        // the dispatch result.
        for (String command : entry.ownedCommands()) {
            // Leading slashes are stripped, as in lines().
            String line = Text.apply(command,
                    Map.of("player", player.getName(), "permission", entry.permission())).trim();
            while (line.startsWith("/")) {
                line = line.substring(1).trim();
            }
            if (!line.isEmpty()) {
                Bukkit.dispatchCommand(player, line);
            }
        }
    }

    // ---------------------------------------------------------------- earning

    /** One earning round - credits every online player on their own entity thread. */
    private void round() {
        // The online list is copied so that it can change while tasks are scheduled. Each player
        // is credited on their own thread.
        for (Player player : List.copyOf(Bukkit.getOnlinePlayers())) {
            Scheduler.atEntity(this, player, () -> award(player));
        }
    }

    /** Credit one online player and tell them. */
    void award(Player player) {
        // Checked again on the player's thread, because a reload can switch to external mode or
        // turn earning off after the round was scheduled.
        if (!player.isOnline() || externalMode() || !earnEnabled) {
            return;
        }
        UUID uuid = player.getUniqueId();
        // Keeps the saved name current, so lookup can find offline players by name.
        store.remember(uuid, player.getName());

        boolean away = activity.away(player);
        // The messages follow the value of activity.changed: -1 gives "back-again" and 1 gives
        // "now-away"; any other value sends no message.
        switch (activity.changed(player)) {
            case -1 -> tell(player, "back-again", values(player, Map.of()));
            case 1 -> tell(player, "now-away", values(player, Map.of()));
            default -> { }
        }

        // Away players earn afkAmount, which defaults to 0 and then yields nothing. With
        // earnAmount 1, an active player gains 1 point per round.
        long amount = away ? afkAmount : earnAmount;
        if (amount <= 0) {
            return;
        }
        long total = store.add(uuid, amount);
        tell(player, "earned", values(player, Map.of(
                "amount", EconomyHook.formatExact(amount), "points", EconomyHook.formatExact(total))));
    }

    // ---------------------------------------------------------------- lookups

    /** A resolved player name. */
    record Target(UUID uuid, String name, boolean online) { }

    /** Online players first, then the saved accounts by name. */
    Target lookup(String name) {
        // An exact online name wins. Otherwise the saved accounts are searched, and null comes
        // back when neither knows the name.
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return new Target(online.getUniqueId(), online.getName(), true);
        }
        UUID uuid = store.findByName(name);
        return uuid == null ? null : new Target(uuid, store.name(uuid), false);
    }

    // ---------------------------------------------------------------- messaging

    Map<String, String> values(Player viewer, Map<String, String> extra) {
        // Base variables come first, and putAll runs last, so an extra key with the same name
        // overrides a base one. points shows "?" while an external balance cannot be read.
        Map<String, String> vars = new HashMap<>();
        vars.put("currency", currencyName);
        vars.put("currency_single", currencySingle);
        if (viewer != null) {
            vars.put("viewer", viewer.getName());
            vars.put("points", shown(balance(viewer)));
        }
        vars.putAll(extra);
        return vars;
    }

    void tell(CommandSender to, String key, Map<String, String> vars) {
        message(to, key, vars);
        if (to instanceof Player player) {
            // The action bar is optional per message key, under "action-bars.<key>", and is filled
            // with the same variables as the chat message.
            String line = config().yaml().getString("action-bars." + key, "");
            if (line != null && !line.isEmpty()) {
                Text.actionBar(player, Text.apply(line, vars));
            }
        }
    }

    void refuse(CommandSender to, String key, Map<String, String> vars) {
        tell(to, key, vars);
        if (to instanceof Player player) {
            // Refusals add the "deny" sound on top of the normal message.
            play(player, "deny");
        }
    }

    void play(Player player, String key) {
        Sounds current = sounds;
        if (current != null) {
            current.play(player, key);
        }
    }

    PointStore store() {
        return store;
    }

    Activity activity() {
        return activity;
    }

    String currencyName() {
        return currencyName;
    }

    /** Drops the per-player purchase state. */
    void forget(UUID uuid) {
        // Clears both the remembered purchases and any in-flight charge flag for this player.
        justBought.remove(uuid);
        charging.remove(uuid);
    }
}
