// Stand-in for the Paper API: a player changed the held item.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerItemHeldEvent extends PlayerEvent {

    public PlayerItemHeldEvent(Player who) {
        super(who);
    }
}
