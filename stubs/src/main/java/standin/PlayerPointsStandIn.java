// Stand-in for PlayerPoints: the plugin, with /points give|take <player> <amount> and %playerpoints_points%.
package standin;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class PlayerPointsStandIn extends JavaPlugin implements CommandExecutor {

    private final Map<UUID, Integer> points = new ConcurrentHashMap<>();

    /**
     * Balances live in points.yml, keyed by UUID text, while PlayerPoints itself keeps them in an
     * SQLite or MySQL database.
     */
    private File file() { return new File(getDataFolder(), "points.yml"); }

    @Override
    public void onEnable() {
        if (file().exists()) {
            YamlConfiguration saved = YamlConfiguration.loadConfiguration(file());
            for (String key : saved.getKeys(false)) points.put(UUID.fromString(key), saved.getInt(key, 0));
        }
        getCommand("points").setExecutor(this);
        new PlaceholderExpansion() {
            @Override
            public String getIdentifier() { return "playerpoints"; }

            @Override
            public String getAuthor() { return "standin"; }

            @Override
            public String getVersion() { return getDescription().getVersion(); }

            @Override
            public boolean persist() { return true; }

            @Override
            public String onRequest(OfflinePlayer player, String params) {
                // Only the points parameter gets an answer here, while PlayerPoints also serves
                // other placeholders such as points_formatted.
                if (player == null || !params.equalsIgnoreCase("points")) return null;
                return String.valueOf(points.getOrDefault(player.getUniqueId(), 0));
            }
        }.register();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("playerpoints.admin")) {
            sender.sendMessage("[PlayerPoints] You do not have permission to use /" + label + ".");
            return true;
        }
        boolean give = args.length == 3 && args[0].equalsIgnoreCase("give");
        // Only give and take are handled, each with exactly three arguments, while PlayerPoints
        // also has look, set, pay and other subcommands.
        if (!give && !(args.length == 3 && args[0].equalsIgnoreCase("take"))) {
            sender.sendMessage("[PlayerPoints] Usage: /" + label + " give|take <player> <amount>");
            return true;
        }
        int amount;
        try {
            amount = Integer.parseInt(args[2]);
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (amount <= 0) {
            sender.sendMessage("[PlayerPoints] The amount must be a positive whole number.");
            return true;
        }
        OfflinePlayer player = ((ConsoleServer) getServer()).findPlayer(args[1]);
        String name = player.getName() != null ? player.getName() : args[1];
        int balance = points.getOrDefault(player.getUniqueId(), 0);
        if (!give && balance < amount) {
            sender.sendMessage("[PlayerPoints] " + name + " has only " + balance + " points.");
            return true;
        }
        balance += give ? amount : -amount;
        points.put(player.getUniqueId(), balance);
        save();
        sender.sendMessage("[PlayerPoints] " + (give ? "Gave " + amount + " points to " : "Took " + amount + " points from ")
                + name + ". Balance: " + balance);
        return true;
    }

    private void save() {
        YamlConfiguration saved = new YamlConfiguration();
        points.forEach((id, balance) -> saved.set(id.toString(), balance));
        try {
            saved.save(file());
        } catch (IOException e) {
            getLogger().severe("Could not save " + file() + ": " + e);
        }
    }
}
