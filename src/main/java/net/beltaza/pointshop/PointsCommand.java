/*
 * Handles the /points command, choosing a path by the first argument: none shows the sender's own
 * balance, give, take or set (any case) go to the admin booking path, and anything else is read as
 * a player name whose balance is shown. Admin bookings parse the amount with parseAmount, change
 * the balance through the plugin's PointStore, start a delta save and then report to the sender
 * and, for give, to an online recipient. Tab completion offers the actions and visible player
 * names, depending on the sender's permissions.
 */
package net.beltaza.pointshop;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import net.beltaza.pointshop.lib.economy.EconomyHook;
import net.beltaza.pointshop.lib.platform.Players;
import net.beltaza.pointshop.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /points - own balance, points of others (permissioned), give/take/set
 * (admin). Amounts go through the platform's amount parser.
 */
final class PointsCommand implements CommandExecutor, TabCompleter {

    /** "1,50" or "1,5k": a decimal comma with one or two decimals (and an
     *  optional suffix) is turned into a decimal point before parsing;
     *  anything else goes to the parser unchanged. */
    private static final Pattern DECIMAL_COMMA =
            Pattern.compile("^\\d+,\\d{1,2}[kmbtKMBT]?$");

    private final PointShopPlugin plugin;

    PointsCommand(PointShopPlugin plugin) {
        this.plugin = plugin;
    }

    /** Whole points to book, 0 for the literal "0", or -1 for an
     *  unparseable or out-of-range amount. Fractions are floored. */
    static long parseAmount(String input) {
        if (input == null) {
            return -1;
        }
        String amount = input.trim();
        // "0" always stays a rejection for give/take - set takes its 0 at
        // the call site instead of relaxing every admin amount.
        if (amount.equals("0")) {
            return 0;
        }
        if (DECIMAL_COMMA.matcher(amount).matches()) {
            amount = amount.replace(',', '.');
        }
        // A comma amount such as "1,50" matches DECIMAL_COMMA and arrives here as "1.50"; "1,500"
        // has three digits after the comma, so it does not match and reaches the parser unchanged.
        double value = EconomyHook.parseAmount(amount);
        // The comparison is done in double, so Long.MAX_VALUE counts as 2^63 and anything at or
        // above it is rejected, which keeps the cast below in the long range.
        if (value <= 0 || value >= Long.MAX_VALUE) {
            return -1;
        }
        // If the parser reads "1.50" as 1.5, the floor gives 1; a fraction below one floors to 0.
        return (long) Math.floor(value);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 0) {
            return own(sender);
        }
        // Because the action is lowercased before the check, a first argument such as "Give" is
        // taken as the admin action and never as a player name.
        String action = args[0].toLowerCase(Locale.ROOT);
        if (action.equals("give") || action.equals("take") || action.equals("set")) {
            return admin(sender, action, args);
        }
        // Every other first argument is a player name; any further arguments are ignored.
        return other(sender, args[0]);
    }

    private boolean own(CommandSender sender) {
        // The console has no balance of its own, so it gets the admin usage line instead.
        if (!(sender instanceof Player player)) {
            plugin.tell(sender, "usage-admin", plugin.values(null, Map.of()));
            return true;
        }
        if (!player.hasPermission("skpointshop.points")) {
            plugin.refuse(player, "no-permission", plugin.values(player, Map.of()));
            return true;
        }
        plugin.tell(player, "balance", plugin.values(player, Map.of()));
        if (player.hasPermission("skpointshop.admin")) {
            plugin.tell(player, "usage-admin", plugin.values(player, Map.of()));
        }
        return true;
    }

    private boolean other(CommandSender sender, String name) {
        if (!sender.hasPermission("skpointshop.points.others")) {
            plugin.refuse(sender, "no-permission", plugin.values(null, Map.of()));
            return true;
        }
        // In external mode the balances in this store are not the ones in use, so none is shown.
        if (plugin.externalMode()) {
            plugin.tell(sender, "external-currency", plugin.values(null, Map.of()));
            return true;
        }
        PointShopPlugin.Target target = plugin.lookup(name);
        if (target == null) {
            plugin.refuse(sender, "unknown-player", plugin.values(null, Map.of("player", name)));
            return true;
        }
        plugin.tell(sender, "balance-other", plugin.values(null, Map.of(
                "player", target.name(),
                "points", EconomyHook.formatExact(
                        plugin.store().balance(target.uuid())))));
        return true;
    }

    private boolean admin(CommandSender sender, String action, String[] args) {
        if (!sender.hasPermission("skpointshop.admin")) {
            plugin.refuse(sender, "no-permission", plugin.values(null, Map.of()));
            return true;
        }
        if (plugin.externalMode()) {
            // An external currency is not booked by this command
            plugin.tell(sender, "external-currency", plugin.values(null, Map.of()));
            return true;
        }
        if (args.length < 3) {
            plugin.tell(sender, "usage-admin", plugin.values(null, Map.of()));
            return true;
        }
        PointShopPlugin.Target target = plugin.lookup(args[1]);
        if (target == null) {
            plugin.refuse(sender, "unknown-player", plugin.values(null, Map.of("player", args[1])));
            return true;
        }
        long amount = parseAmount(args[2]);
        // "0" is only valid for set (resets a balance)
        boolean zeroAllowed = action.equals("set") && amount == 0;
        // A -1 from parseAmount is refused for every action; 0 passes only for set.
        if (amount < 0 || (amount == 0 && !zeroAllowed)) {
            plugin.refuse(sender, "invalid-amount", plugin.values(null, Map.of("input", args[2])));
            return true;
        }

        PointStore store = plugin.store();
        // The name used in the command is recorded first, so the account and its name index carry
        // it even when the account is created by this booking.
        store.remember(target.uuid(), target.name());
        long newBalance;
        switch (action) {
            case "give" -> newBalance = store.add(target.uuid(), amount);
            case "take" -> {
                // Unlike store.take, which refuses when the balance is short, this clamps: balance
                // 30, take 50 gives set(0) and a new balance of 0.
                long current = store.balance(target.uuid());
                newBalance = store.set(target.uuid(), Math.max(0, current - amount)); // hard floor at 0
            }
            default -> newBalance = store.set(target.uuid(), amount);
        }
        // A delta save that only hands the changed accounts to the writer executor and returns
        // without waiting for the write.
        store.save(false, false); // rare admin action: save right away

        Map<String, String> values = plugin.values(null, Map.of(
                "player", target.name(),
                "amount", EconomyHook.formatExact(amount),
                "points", EconomyHook.formatExact(newBalance)));
        plugin.tell(sender, action.equals("give") ? "given"
                : action.equals("take") ? "taken" : "set", values);

        // Online recipients are notified explicitly when points are given
        Player recipient = Bukkit.getPlayer(target.uuid());
        // Only give notifies; an admin who gives to themselves already saw the sender message and
        // gets no second one.
        if (recipient != null && action.equals("give") && !recipient.equals(sender)) {
            String notification = plugin.line("received", values);
            // A null line means there is nothing to send, so no task is scheduled.
            if (notification != null) {
                Scheduler.atEntity(plugin, recipient, () -> {
                    // The check runs when the scheduled task runs, so a player who went offline in
                    // the meantime gets nothing.
                    if (recipient.isOnline()) {
                        recipient.sendMessage(notification);
                    }
                });
            }
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> options = new ArrayList<>();
        boolean admin = sender.hasPermission("skpointshop.admin");
        // With one argument both the admin actions and player names can match what is being typed.
        if (args.length == 1) {
            if (admin) {
                add(options, args[0], "give", "take", "set");
            }
            if (sender.hasPermission("skpointshop.points.others")) {
                options.addAll(Players.visibleNames(sender, args[0]));
            }
        } else if (args.length == 2 && admin
                && List.of("give", "take", "set").contains(args[0].toLowerCase(Locale.ROOT))) {
            // The second argument is completed with names only after one of the three admin
            // actions, and only for admins.
            options.addAll(Players.visibleNames(sender, args[1]));
        }
        return options;
    }

    /**
     * Keeps each value whose lowercased text starts with the lowercased input; an empty input
     * matches all of them.
     */
    private static void add(List<String> options, String typed, String... values) {
        String needle = typed.toLowerCase(Locale.ROOT);
        for (String value : values) {
            if (value.toLowerCase(Locale.ROOT).startsWith(needle)) {
                options.add(value);
            }
        }
    }
}
