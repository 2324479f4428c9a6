// Stand-in for the Paper API: an online player.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;

public interface Player extends HumanEntity, OfflinePlayer {

    @Deprecated
    void sendActionBar(String message);

    void playSound(Location location, String sound, float volume, float pitch);

    boolean canSee(Player player);
}
