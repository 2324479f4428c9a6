// Stand-in for the Paper API: a player swung an arm.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerAnimationEvent extends PlayerEvent {

    public PlayerAnimationEvent(Player who) {
        super(who);
    }
}
