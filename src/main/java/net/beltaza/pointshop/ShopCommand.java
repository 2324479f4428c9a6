package net.beltaza.pointshop;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * The shop command.
 *
 * {@code reload} reloads the shop (admins only); a single other argument is a
 * category id and opens that category's menu; {@code return <target>} carries a
 * back-link into the opened menu. Anything else opens the main menu.
 */
final class ShopCommand implements CommandExecutor, TabCompleter {

    private final PointShopPlugin plugin;

    ShopCommand(PointShopPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Reload is handled before the player check, so the console can reload too.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // --- /shop reload ---

        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("skpointshop.admin")) {
                plugin.refuse(sender, "no-permission", plugin.values(null, Map.of()));
                return true;
            }
            plugin.reload();
            plugin.tell(sender, "reloaded", plugin.values(null, Map.of(
                    "count", String.valueOf(plugin.categories().size()),
                    "visible", String.valueOf(plugin.visibleCategories().size()))));
            return true;
        }

        // --- /shop [return <target>] | /shop <category> ---

        if (!(sender instanceof Player player)) {
            plugin.tell(sender, "players-only", plugin.values(null, Map.of()));
            return true;
        }
        if (!player.hasPermission("skpointshop.use")) {
            plugin.refuse(player, "no-permission", plugin.values(player, Map.of()));
            return true;
        }

        // "return" carries the back-link value handed in by the caller.
        String returnTarget = "";
        // "return" needs a target. With two or more arguments the category branch below never
        // runs, so the back-link always goes to the main menu. Words after the target are ignored.
        if (args.length >= 2 && args[0].equalsIgnoreCase("return")) {
            returnTarget = args[1];
        }

        // A category id goes straight to its menu, with the back-link carried along.
        if (args.length == 1) {
            ShopCategory category = plugin.category(args[0]);
            // A category whose required plugins are missing opens the main menu instead, with no
            // message.
            if (category != null && category.available()) {
                new CategoryMenu(player, plugin, category, returnTarget).open();
                return true;
            }
            // Unknown or unavailable category: fall through to the main menu.
        }

        new MainMenu(player, plugin, returnTarget).open();
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> options = new ArrayList<>();
        // Only the first argument is completed.
        if (args.length != 1) return options;

        String typed = args[0].toLowerCase(Locale.ROOT);
        // Only the categories a player can actually open.
        for (ShopCategory category : plugin.visibleCategories()) {
            if (category.id().startsWith(typed)) options.add(category.id());
        }
        // "reload" is suggested only to those allowed to run it.
        if (sender.hasPermission("skpointshop.admin") && "reload".startsWith(typed)) options.add("reload");
        return options;
    }
}
