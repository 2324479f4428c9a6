/*
 * Static pass-through to PlaceholderAPI.setPlaceholders for resolving a player's placeholders in
 * text; the private constructor prevents instances.
 */
package net.beltaza.pointshop;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.OfflinePlayer;

/** Placeholder-API interop. */
final class PlaceholderBridge {

    private PlaceholderBridge() {}

    static String apply(OfflinePlayer player, String text) {
        return PlaceholderAPI.setPlaceholders(player, text);
    }
}
