// Stand-in for PlaceholderAPI: a set of placeholders under one identifier.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() { return false; }

    /** The value for the text after the identifier, or null when this expansion does not know it. */
    public String onRequest(OfflinePlayer player, String params) { return null; }

    public boolean register() {
        return PlaceholderAPI.registerExpansion(this);
    }
}
