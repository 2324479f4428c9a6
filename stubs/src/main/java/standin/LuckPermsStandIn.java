// Stand-in for LuckPerms: the plugin, with groups, users' permission nodes, /lp and a minimal LuckPerms service.
package standin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.function.BiFunction;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps groups and per-user permission nodes in data.yml, loading them on enable and saving after
 * every change made through /lp. A user's nodes are pushed onto a StandinPlayer when they join, or
 * at enable if they are already online. The registered LuckPerms service answers only
 * getGroupManager and that manager's getGroup; every other API method throws
 * UnsupportedOperationException, unlike LuckPerms.
 */
public class LuckPermsStandIn extends JavaPlugin implements CommandExecutor, Listener {

    private static final Object UNSUPPORTED = new Object();

    private final Set<String> groups = new ConcurrentSkipListSet<>();
    private final Map<UUID, Map<String, Boolean>> users = new ConcurrentHashMap<>();

    private File file() { return new File(getDataFolder(), "data.yml"); }

    @Override
    public void onEnable() {
        groups.add("default");
        if (file().exists()) {
            YamlConfiguration saved = YamlConfiguration.loadConfiguration(file());
            groups.addAll(saved.getStringList("groups"));
            ConfigurationSection section = saved.getConfigurationSection("users");
            if (section != null) {
                for (String id : section.getKeys(false)) {
                    for (String node : section.getStringList(id)) {
                        int split = node.lastIndexOf('=');
                        nodes(UUID.fromString(id)).put(node.substring(0, split), Boolean.parseBoolean(node.substring(split + 1)));
                    }
                }
            }
        }
        getCommand("lp").setExecutor(this);
        getServer().getPluginManager().registerEvents(this, this);
        GroupManager groupManager = proxy(GroupManager.class, (method, args) -> method.getName().equals("getGroup")
                && args != null && args.length == 1 && args[0] instanceof String name ? group(name) : UNSUPPORTED);
        LuckPerms api = proxy(LuckPerms.class, (method, args) -> method.getName().equals("getGroupManager")
                && method.getParameterCount() == 0 ? groupManager : UNSUPPORTED);
        getServer().getServicesManager().register(LuckPerms.class, api, this, ServicePriority.Normal);
        getServer().getOnlinePlayers().forEach(this::apply);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        apply(event.getPlayer());
    }

    private void apply(Player player) {
        Map<String, Boolean> given = users.get(player.getUniqueId());
        if (given != null && player instanceof StandinPlayer standin) given.forEach(standin::setPermission);
    }

    private Map<String, Boolean> nodes(UUID id) {
        return users.computeIfAbsent(id, key -> new ConcurrentHashMap<>());
    }

    private Group group(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        if (!groups.contains(key)) return null;
        return proxy(Group.class, (method, args) -> method.getName().equals("getName")
                && method.getParameterCount() == 0 ? key : UNSUPPORTED);
    }

    /** A proxy answering Object's methods itself and the rest through answer; UNSUPPORTED throws. */
    private static <T> T proxy(Class<T> type, BiFunction<Method, Object[], Object> answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "equals" -> self == args[0];
                    case "hashCode" -> System.identityHashCode(self);
                    default -> "LuckPerms stand-in " + type.getSimpleName();
                };
            }
            Object result = answer.apply(method, args);
            if (result == UNSUPPORTED) throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName());
            return result;
        }));
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only creategroup, user permission set and user parent add or set are understood, all
        // gated by the single luckperms.admin node, whereas LuckPerms offers many more
        // subcommands.
        if (!sender.hasPermission("luckperms.admin")) {
            sender.sendMessage("[LP] You do not have permission to use this command.");
        } else if (args.length == 2 && args[0].equalsIgnoreCase("creategroup")) {
            String group = args[1].toLowerCase(Locale.ROOT);
            sender.sendMessage("[LP] " + group + (groups.add(group) ? " was successfully created." : " already exists!"));
            save();
        } else if (args.length >= 5 && args[0].equalsIgnoreCase("user") && args[2].equalsIgnoreCase("permission")
                && args[3].equalsIgnoreCase("set") && args.length <= 6) {
            set(sender, args[1], args[4], args.length == 5 || Boolean.parseBoolean(args[5]), false);
        } else if (args.length == 5 && args[0].equalsIgnoreCase("user") && args[2].equalsIgnoreCase("parent")
                && (args[3].equalsIgnoreCase("add") || args[3].equalsIgnoreCase("set"))) {
            String group = args[4].toLowerCase(Locale.ROOT);
            if (!groups.contains(group)) sender.sendMessage("[LP] A group named " + group + " could not be found.");
            else set(sender, args[1], "group." + group, true, args[3].equalsIgnoreCase("set"));
        } else {
            sender.sendMessage("[LP] Usage: /" + label + " user <user> permission set <node> [true|false]"
                    + " | /" + label + " user <user> parent add|set <group> | /" + label + " creategroup <name>");
        }
        return true;
    }

    /** Gives the user the node, at once if they are online; clearGroups first takes their other group.* nodes. */
    private void set(CommandSender sender, String user, String node, boolean value, boolean clearGroups) {
        OfflinePlayer player = ((ConsoleServer) getServer()).findPlayer(user);
        Map<String, Boolean> given = nodes(player.getUniqueId());
        Player online = getServer().getPlayer(player.getUniqueId());
        node = node.toLowerCase(Locale.ROOT);
        if (clearGroups) {
            for (String old : new ArrayList<>(given.keySet())) {
                if (!old.startsWith("group.") || old.equals(node)) continue;
                given.remove(old);
                if (online instanceof StandinPlayer standin) standin.unsetPermission(old);
            }
        }
        given.put(node, value);
        if (online instanceof StandinPlayer standin) standin.setPermission(node, value);
        save();
        sender.sendMessage("[LP] Set " + node + " to " + value + " for " + (player.getName() != null ? player.getName() : user) + ".");
    }

    private void save() {
        YamlConfiguration saved = new YamlConfiguration();
        saved.set("groups", new ArrayList<>(groups));
        users.forEach((id, given) -> {
            List<String> lines = new ArrayList<>();
            new TreeMap<>(given).forEach((node, value) -> lines.add(node + "=" + value));
            saved.set("users." + id, lines);
        });
        try {
            saved.save(file());
        } catch (IOException e) {
            getLogger().severe("Could not save " + file() + ": " + e);
        }
    }
}
