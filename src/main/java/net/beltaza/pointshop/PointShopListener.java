package net.beltaza.pointshop;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Keeps the account names current and drops per-player purchase state on quit.
 */
final class PointShopListener implements Listener {

    private final PointShopPlugin plugin;

    PointShopListener(PointShopPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Known by name from the first join on, so /points <name> finds the account.
        plugin.store().remember(event.getPlayer().getUniqueId(), event.getPlayer().getName());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        plugin.forget(event.getPlayer().getUniqueId());
    }
}
