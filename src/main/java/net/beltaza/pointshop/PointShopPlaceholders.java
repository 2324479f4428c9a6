/*
 * Placeholder API expansion under the identifier skpointshop; persist returning true keeps it
 * registered across Placeholder API reloads. onRequest lowercases the parameters and answers
 * currency and top_<n>_<field> without needing a player. points, points_formatted, points_short
 * and position are answered from that player's store entry. It returns an empty string while the
 * store is absent and null for unknown keys.
 */
package net.beltaza.pointshop;

import java.util.List;
import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.beltaza.pointshop.lib.economy.EconomyHook;

import org.bukkit.OfflinePlayer;

/** The plugin's Placeholder-API expansion. */
final class PointShopPlaceholders extends PlaceholderExpansion {

    private final PointShopPlugin plugin;

    private PointShopPlaceholders(PointShopPlugin plugin) {
        this.plugin = plugin;
    }

    static boolean register(PointShopPlugin plugin) {
        return new PointShopPlaceholders(plugin).register();
    }

    @Override
    public String getIdentifier() {
        return "skpointshop";
    }

    @Override
    public String getAuthor() {
        return "Example Works";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        PointStore store = plugin.store();
        // No store yet means every placeholder renders empty.
        if (store == null) return "";
        String request = params.toLowerCase(Locale.ROOT);
        if (request.equals("currency")) return plugin.currencyName();

        // The leaderboard is resolved before the player check, so it works without a player.
        String leaderboard = top(store, request);
        if (leaderboard != null) return leaderboard;

        if (player == null) return "";
        long points = store.balance(player.getUniqueId());
        return switch (request) {
            case "points" -> String.valueOf(points);
            case "points_formatted" -> EconomyHook.formatExact(points);
            case "points_short" -> EconomyHook.format(points);
            case "position" -> String.valueOf(store.position(player.getUniqueId()));
            default -> null;
        };
    }

    private static String top(PointStore store, String request) {
        if (!request.startsWith("top_")) return null;
        // Example: "top_3_name" gives cut 5, position "3" and field "name"; "top_5" has cut 3, so
        // it is rejected as not a leaderboard request.
        int cut = request.lastIndexOf('_');
        if (cut <= 3) return null;
        String field = request.substring(cut + 1);
        int position;
        try {
            // A non-numeric position returns null, the same as an unknown placeholder.
            position = Integer.parseInt(request.substring(4, cut));
        } catch (NumberFormatException ex) {
            return null;
        }
        List<PointStore.Rank> ranks = store.top();
        // An out-of-range position renders empty rather than unknown.
        if (position < 1 || position > ranks.size()) return "";
        PointStore.Rank rank = ranks.get(position - 1);
        return switch (field) {
            case "name" -> rank.name();
            case "value" -> EconomyHook.formatExact(rank.points());
            case "raw" -> String.valueOf(rank.points());
            default -> null;
        };
    }
}
