// Stand-in for PlaceholderAPI: the plugin, with /papi parse <player> <text>.
package standin;

import java.util.Arrays;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderAPIStandIn extends JavaPlugin implements CommandExecutor {

    @Override
    public void onEnable() {
        getCommand("papi").setExecutor(this);
    }

    @Override
    public void onDisable() {
        PlaceholderAPI.unregisterAll();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("placeholderapi.admin")) {
            sender.sendMessage("You do not have permission to use /" + label + ".");
        } else if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) {
            sender.sendMessage("Usage: /" + label + " parse <player> <text>");
        } else {
            String text = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
            sender.sendMessage(PlaceholderAPI.setPlaceholders(((ConsoleServer) getServer()).findPlayer(args[1]), text));
        }
        return true;
    }
}
