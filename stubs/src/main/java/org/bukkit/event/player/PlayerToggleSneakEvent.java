// Stand-in for the Paper API: a player sneaked or stood up.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerToggleSneakEvent extends PlayerEvent {

    public PlayerToggleSneakEvent(Player who) {
        super(who);
    }
}
