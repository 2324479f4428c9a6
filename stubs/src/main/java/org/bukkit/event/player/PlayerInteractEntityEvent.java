// Stand-in for the Paper API: a player clicked an entity.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerInteractEntityEvent extends PlayerEvent {

    public PlayerInteractEntityEvent(Player who) {
        super(who);
    }
}
