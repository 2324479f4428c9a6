// Stand-in for the Paper server: a console server that loads, enables and runs plugins, driven by console lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;

public class ConsoleServer implements Server {

    private static final String COLOUR = "§[xX](§[0-9a-fA-F]){6}|§[0-9a-fk-orA-FK-OR]";

    private final File folder;
    private final Consumer<String> out;
    final Logger log;
    final Plugins plugins = new Plugins(this);
    final Scheduler scheduler = new Scheduler(this);
    final StandinWorld world = new StandinWorld(this);
    final List<StandinPlayer> online = new CopyOnWriteArrayList<>();
    final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final ConsoleCommandSender console = new Console();
    private volatile boolean stopped;

    public ConsoleServer(File folder, Consumer<String> out) {
        this.folder = folder;
        this.out = out;
        log = Logger.getLogger("Server");
        for (Handler old : log.getHandlers()) log.removeHandler(old);
        setUp(log, "Server");
        Bukkit.setServer(this);
    }

    // ---- output and logging

    /** Prints each line of the text without colour codes. */
    synchronized void print(String text) {
        for (String line : String.valueOf(text).replaceAll(COLOUR, "").split("\r?\n")) out.accept(line);
    }

    private Logger setUp(Logger logger, String name) {
        SimpleFormatter formatter = new SimpleFormatter();
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                StringBuilder text = new StringBuilder("[" + name + "] " + record.getLevel().getName() + " "
                        + formatter.formatMessage(record));
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    text.append('\n').append(trace.toString().stripTrailing());
                }
                print(text.toString());
            }

            @Override
            public void flush() { }

            @Override
            public void close() { }
        });
        return logger;
    }

    // ---- life cycle

    public void start(String... standIns) {
        ClassLoader own = ConsoleServer.class.getClassLoader();
        for (String name : standIns) {
            URL descriptor = own.getResource("standin/" + name + ".yml");
            if (descriptor == null) log.warning("No stand-in named " + name);
            else {
                Plugin plugin = create(describe(descriptor), own, name);
                if (plugin != null) plugins.enable(plugin);
            }
        }
        List<Object[]> pending = new ArrayList<>();
        File[] jars = new File(folder, "plugins").listFiles((dir, file) -> file.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                try (JarFile file = new JarFile(jar)) {
                    if (file.getJarEntry("plugin.yml") == null) continue;
                    PluginDescriptionFile description = new PluginDescriptionFile(
                            new InputStreamReader(file.getInputStream(file.getJarEntry("plugin.yml")), StandardCharsets.UTF_8));
                    ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, own) {
                        @Override
                        public URL getResource(String resource) {
                            URL found = findResource(resource);
                            return found != null ? found : super.getResource(resource);
                        }
                    };
                    pending.add(new Object[] {description, loader, jar.getName()});
                } catch (Exception e) {
                    log.log(Level.SEVERE, "Could not load " + jar, e);
                }
            }
        }
        URL classpath = own.getResource("plugin.yml");
        if (classpath != null) pending.add(new Object[] {describe(classpath), own, classpath.toString()});
        List<Object[]> ordered = new ArrayList<>();
        while (!pending.isEmpty()) {
            // Paper refuses to load a plugin whose depend names a missing plugin. Here only a
            // dependency that is still pending holds a plugin back, so a missing one is ignored.
            // When every pending plugin waits on another, as in a cycle, the first pending one is
            // taken.
            Object[] next = pending.stream().filter(candidate -> {
                PluginDescriptionFile description = (PluginDescriptionFile) candidate[0];
                return Stream.concat(description.getDepend().stream(), description.getSoftDepend().stream())
                        .noneMatch(dependency -> pending.stream().anyMatch(other -> other != candidate
                                && dependency.equals(((PluginDescriptionFile) other[0]).getName())));
            }).findFirst().orElse(pending.get(0));
            pending.remove(next);
            ordered.add(next);
        }
        List<Plugin> loaded = new ArrayList<>();
        for (Object[] candidate : ordered) {
            Plugin plugin = create((PluginDescriptionFile) candidate[0], (ClassLoader) candidate[1], (String) candidate[2]);
            if (plugin != null) loaded.add(plugin);
        }
        loaded.forEach(plugins::enable);
    }

    private PluginDescriptionFile describe(URL url) {
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return new PluginDescriptionFile(reader);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + url, e);
        }
    }

    /** Creates the plugin and calls its onLoad; null when that fails. */
    private Plugin create(PluginDescriptionFile description, ClassLoader loader, String source) {
        try {
            Logger logger = setUp(new Logger(description.getName(), null) { }, description.getName());
            var plugin = JavaPluginLoader.loadPlugin(this, description, loader,
                    new File(folder, "plugins/" + description.getName()), logger);
            plugin.onLoad();
            plugins.all.add(plugin);
            return plugin;
        } catch (Throwable e) {
            log.log(Level.SEVERE, "Could not load " + source, e);
            return null;
        }
    }

    /** Registers a plugin's commands under their labels, aliases and plugin-prefixed forms. */
    void registerCommands(Plugin plugin) {
        String prefix = plugin.getName().toLowerCase(Locale.ROOT) + ":";
        plugin.getDescription().getCommands().forEach((name, settings) -> {
            PluginCommand command = new PluginCommand(name, plugin) { };
            Object aliases = settings.get("aliases");
            List<String> list = new ArrayList<>();
            if (aliases instanceof List<?> values) values.forEach(value -> list.add(String.valueOf(value)));
            else if (aliases != null) list.add(String.valueOf(aliases));
            command.setAliases(list);
            list.add(0, name);
            for (String label : list) {
                label = label.toLowerCase(Locale.ROOT);
                commands.put(prefix + label, command);
                commands.putIfAbsent(label, command);
            }
        });
    }

    public void tick() {
        scheduler.tick();
    }

    public void ticks(int n) {
        for (int i = 0; i < n; i++) tick();
    }

    public void stop() {
        if (stopped) return;
        stopped = true;
        List<Plugin> enabled = new ArrayList<>(plugins.enabledOrder);
        for (int i = enabled.size() - 1; i >= 0; i--) plugins.disablePlugin(enabled.get(i));
        scheduler.cancelAll();
        HandlerList.unregisterAll();
        PlaceholderAPI.unregisterAll();
        log.info("Server stopped");
    }

    // ---- console lines

    public void line(String line) {
        try {
            handle(line);
        } catch (RuntimeException | Error e) {
            log.log(Level.SEVERE, "Exception in line \"" + line.strip() + "\"", e);
        }
    }

    private void handle(String raw) {
        String line = raw.strip();
        if (line.isEmpty()) return;
        String[] words = line.split("\\s+");
        int colon = line.indexOf(": ");
        if (words[0].endsWith(":") && colon == words[0].length() - 1) {
            String name = line.substring(0, colon);
            String text = line.substring(colon + 2);
            StandinPlayer player = online(name);
            if (player == null) return;
            if (text.startsWith("/")) {
                PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, text);
                plugins.callEvent(event);
                if (!event.isCancelled()) dispatchCommand(player, event.getMessage().replaceFirst("^/", ""));
            } else {
                // Paper fires AsyncPlayerChatEvent off the main thread, but here it runs on the
                // thread handling the console line. The line printed is always "<name> message".
                AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
                plugins.callEvent(event);
                if (!event.isCancelled()) print("<" + player.getName() + "> " + event.getMessage());
            }
            return;
        }
        String command = words[0];
        if (command.equals("stop")) {
            stop();
        } else if (words.length == 2 && command.equals("join")) {
            if (getPlayerExact(words[1]) != null) return;
            StandinPlayer player = new StandinPlayer(this, words[1]);
            online.add(player);
            plugins.callEvent(new PlayerJoinEvent(player));
            print(player.getName() + " joined the game");
        } else if (words.length == 2 && command.equals("quit")) {
            StandinPlayer player = online(words[1]);
            if (player == null) return;
            player.closeInventory();
            plugins.callEvent(new PlayerQuitEvent(player));
            online.remove(player);
            print(player.getName() + " left the game");
        } else if (words.length == 2 && (command.equals("op") || command.equals("deop"))) {
            OfflinePlayer player = getOfflinePlayer(words[1]);
            if (command.equals("op")) {
                ops.add(player.getUniqueId());
                print("Made " + player.getName() + " a server operator");
            } else {
                ops.remove(player.getUniqueId());
                print("Made " + player.getName() + " no longer a server operator");
            }
        } else if (words.length == 3 && command.equals("click")) {
            StandinPlayer player = online(words[1]);
            if (player == null) return;
            if (player.menu == null) print("[show " + player.getName() + "] no menu open");
            else plugins.callEvent(new InventoryClickEvent(player.menu, Integer.parseInt(words[2])));
        } else if ((words.length == 5 || words.length == 7) && command.equals("move")) {
            StandinPlayer player = online(words[1]);
            if (player == null) return;
            Location from = player.getLocation();
            Location to = new StandinWorld.At(world, player, Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                    Double.parseDouble(words[4]), words.length == 7 ? Float.parseFloat(words[5]) : from.getYaw(),
                    words.length == 7 ? Float.parseFloat(words[6]) : from.getPitch());
            PlayerMoveEvent event = new PlayerMoveEvent(player, from, to);
            plugins.callEvent(event);
            if (!event.isCancelled()) player.location = to;
        } else if (words.length == 2 && command.equals("show")) {
            StandinPlayer player = online(words[1]);
            if (player != null) show(player);
        } else if (words.length >= 3 && command.equals("tab")) {
            CommandSender sender = words[1].equalsIgnoreCase("console") ? console : online(words[1]);
            if (sender != null) tab(sender, raw.stripLeading().split("\\s+", 3)[2]);
        } else {
            dispatchCommand(console, line);
        }
    }

    private StandinPlayer online(String name) {
        StandinPlayer player = (StandinPlayer) getPlayerExact(name);
        if (player == null) print("[Server] " + name + " is not online");
        return player;
    }

    private void show(StandinPlayer player) {
        String prefix = "[show " + player.getName() + "] ";
        InventoryView menu = player.menu;
        if (menu == null) {
            print(prefix + "no menu open");
        } else {
            Inventory top = menu.getTopInventory();
            print(prefix + "\"" + menu.getTitle() + "\" (" + top.getSize() + " slots)");
            for (int i = 0; i < top.getSize(); i++) {
                ItemStack item = top.getItem(i);
                if (filled(item)) print(prefix + "slot " + i + ": " + describe(item));
            }
        }
        String items = Arrays.stream(player.getInventory().getContents()).filter(ConsoleServer::filled)
                .map(item -> item.getType() + " x" + item.getAmount()).collect(Collectors.joining(", "));
        print(prefix + "inventory: " + (items.isEmpty() ? "empty" : items));
    }

    private static boolean filled(ItemStack item) {
        return item != null && !item.getType().isAir() && item.getAmount() > 0;
    }

    private static String describe(ItemStack item) {
        StringBuilder text = new StringBuilder(item.getType() + " x" + item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta.getDisplayName() != null) text.append(" \"").append(meta.getDisplayName()).append('"');
        if (meta.getLore() != null) {
            text.append(" lore [").append(meta.getLore().stream().map(lore -> "\"" + lore + "\"")
                    .collect(Collectors.joining(", "))).append(']');
        }
        if (meta.hasEnchants()) text.append(" glow");
        return text.toString();
    }

    private void tab(CommandSender sender, String commandLine) {
        String[] parts = commandLine.replaceFirst("^/", "").split("\\s+", -1);
        PluginCommand command = getPluginCommand(parts[0]);
        List<String> result = command == null ? null
                : command.tabComplete(sender, parts[0].toLowerCase(Locale.ROOT), Arrays.copyOfRange(parts, 1, parts.length));
        print("[tab] " + (result == null || result.isEmpty() ? "(none)" : String.join(", ", result)));
    }

    // ---- Server

    @Override
    public PluginManager getPluginManager() { return plugins; }

    @Override
    public ServicesManager getServicesManager() { return plugins; }

    @Override
    public BukkitScheduler getScheduler() { return scheduler; }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() { return scheduler; }

    @Override
    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online); }

    @Override
    public Player getPlayerExact(String name) {
        return online.stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /** The online player of that name in any case, else the offline player with the offline-mode UUID. */
    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        // Paper in online mode may look up the UUID of an unknown name through a blocking web
        // request. This stub never does and always derives the offline-mode UUID.
        Player player = getPlayerExact(name);
        return player != null ? player : new Offline(offlineId(name), name);
    }

    /** By name as {@link #getOfflinePlayer(String)}, or by UUID (a name of null when nobody of it is online). */
    OfflinePlayer findPlayer(String nameOrId) {
        if (nameOrId.length() == 36) {
            try {
                UUID id = UUID.fromString(nameOrId);
                Player player = getPlayer(id);
                return player != null ? player : new Offline(id, null);
            } catch (IllegalArgumentException notAnId) {
                // a name
            }
        }
        return getOfflinePlayer(nameOrId);
    }

    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** Runs the command as the sender; false for an unknown command. Exceptions pass through. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.strip().replaceFirst("^/", "").split("\\s+");
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        command.execute(sender, parts[0].toLowerCase(Locale.ROOT), Arrays.copyOfRange(parts, 1, parts.length));
        return true;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() { return console; }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new StandinInventory(size, owner, title);
    }

    // ---- senders

    private final class Console implements ConsoleCommandSender {

        @Override
        public void sendMessage(String message) { print("[to console] " + message); }

        @Override
        public String getName() { return "CONSOLE"; }

        /**
         * Every permission is granted to the console here. In Bukkit the console is an operator,
         * yet it is still refused a permission registered with a false default.
         */
        @Override
        public boolean hasPermission(String name) { return true; }

        @Override
        public boolean isOp() { return true; }
    }

    private final class Offline implements OfflinePlayer {

        private final UUID id;
        private final String name;

        Offline(UUID id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public UUID getUniqueId() { return id; }

        @Override
        public String getName() { return name; }

        @Override
        public boolean isOnline() { return getPlayer(id) != null; }

        @Override
        public boolean isOp() { return ops.contains(id); }
    }

    // ---- running from the command line

    public static void main(String[] args) throws InterruptedException {
        ConsoleServer server = new ConsoleServer(new File("."), System.out::println);
        server.start(args);
        server.log.info("Done - type a console line, or stop");
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
                // end of input
            }
            lines.add("stop");
        }, "console reader");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (!server.stopped) {
            for (String line; !server.stopped && (line = lines.poll()) != null; ) server.line(line);
            if (server.stopped) break;
            server.tick();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
        System.exit(0);
    }
}
