package net.beltaza.pointshop.lib.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Player lookups for commands.
 */
public final class Players {

    private Players() {}

    /** Names of the online players the sender can see that start with typed, in any case. */
    public static List<String> visibleNames(CommandSender sender, String typed) {
        String start = typed.toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (sender instanceof Player viewer && !viewer.canSee(player)) continue;
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(start)) names.add(player.getName());
        }
        return names;
    }
}
