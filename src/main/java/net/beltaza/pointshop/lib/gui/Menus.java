package net.beltaza.pointshop.lib.gui;

import java.util.List;
import java.util.function.Predicate;

import net.beltaza.pointshop.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;

/**
 * Helpers for all open menus.
 */
public final class Menus {

    private Menus() {}

    /** Closes the menu of each online player whose open inventory's holder matches. */
    public static void closeAll(Plugin plugin, Predicate<InventoryHolder> which) {
        for (Player player : List.copyOf(Bukkit.getOnlinePlayers())) {
            if (!which.test(player.getOpenInventory().getTopInventory().getHolder())) continue;
            // On Folia a player is only touched from their own thread.
            if (Scheduler.folia()) Scheduler.atEntity(plugin, player, player::closeInventory);
            else player.closeInventory();
        }
    }
}
