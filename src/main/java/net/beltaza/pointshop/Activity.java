/*
 * Keeps a last-activity timestamp per player UUID and derives an "away" state from it.
 * Monitor-priority listeners call touch on each interaction, which stores the current time; onMove
 * first filters head turns and block changes through the configured switches. away compares
 * elapsed time with afterMillis, and changed turns that into transitions by keeping the away set,
 * so a caller that polls changed sees each switch only once. Joining resets the timer and clears
 * the flag; quitting removes the player from both collections.
 */
package net.beltaza.pointshop;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;

/**
 * Tracks who is active: player interactions (movement, clicks, chat, item
 * handling, inventory clicks) refresh a per-player timestamp, and "away" flips
 * on for anyone silent past the configured limit.
 */
public final class Activity implements Listener {

    /**
     * Written from event handlers, including the asynchronous chat event, so both collections are
     * concurrent.
     */
    private final Map<UUID, Long> lastActive = new ConcurrentHashMap<>();
    /**
     * Players last reported as away by changed; membership is what lets changed report each
     * transition a single time.
     */
    private final Set<UUID> away = ConcurrentHashMap.newKeySet();

    /**
     * The settings are volatile so values set by configure are seen by handlers running on other
     * threads.
     */
    private volatile boolean enabled = true;
    private volatile long afterMillis = 5 * 60_000L;
    private volatile boolean countLooking = true;
    private volatile boolean countWalking = true;
    private volatile boolean ignorePassive = true;
    private volatile String exemptPermission = "skpointshop.afk.exempt";

    public void configure(boolean enabled, int afterMinutes, boolean countLooking, boolean countWalking, boolean ignorePassive, String exemptPermission) {
        this.enabled = enabled;
        // Minutes are clamped to at least 1, so 0 or a negative value gives 60,000 ms, and 5 gives
        // 300,000 ms.
        this.afterMillis = Math.max(1, afterMinutes) * 60_000L;
        this.countLooking = countLooking;
        this.countWalking = countWalking;
        this.ignorePassive = ignorePassive;
        // Null becomes the empty string, which away treats as "no exempt permission".
        this.exemptPermission = exemptPermission != null ? exemptPermission : "";
    }

    public void touch(Player player) {
        lastActive.put(player.getUniqueId(), System.currentTimeMillis());
    }

    /** True when activity tracking is enabled and the player is past the limit. */
    public boolean away(Player player) {
        if (!enabled) return false;
        // An empty permission string skips the permission check entirely.
        if (!exemptPermission.isEmpty() && player.hasPermission(exemptPermission)) return false;
        Long last = lastActive.get(player.getUniqueId());
        // A player with no timestamp is never away. Example: limit 300,000, last touch at
        // 1,000,000, now 1,300,000 gives a difference of 300,000, which is >= the limit, so the
        // player is away.
        return last != null && System.currentTimeMillis() - last >= afterMillis;
    }

    /** Recompute and report the change: 1 = just went away, -1 = returned, 0 = unchanged. */
    public int changed(Player player) {
        // First call after going away: add returns true, giving 1; later calls give 0. Once active
        // again, remove succeeds once, giving -1.
        if (away(player)) return away.add(player.getUniqueId()) ? 1 : 0;
        return away.remove(player.getUniqueId()) ? -1 : 0;
    }

    /**
     * MONITOR with ignoreCancelled false means cancelled events still count as activity.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onMove(PlayerMoveEvent event) {
        Location from = event.getFrom(), to = event.getTo();
        if (to == null) return;
        // Looking compares exact yaw and pitch; walking compares block coordinates, so moving
        // inside one block never counts as walking.
        boolean look = from.getYaw() != to.getYaw() || from.getPitch() != to.getPitch();
        boolean walk = from.getBlockX() != to.getBlockX()
                || from.getBlockY() != to.getBlockY()
                || from.getBlockZ() != to.getBlockZ();
        if (!look && !walk) return;
        // A head turn counts on its own and returns; with countLooking off, the same event can
        // still count through the walk check.
        if (look && countLooking) {
            touch(event.getPlayer());
            return;
        }
        // With ignorePassive set, block movement while riding, gliding or in liquid does not count.
        if (walk && countWalking && !(ignorePassive && passive(event.getPlayer(), to))) touch(event.getPlayer());
    }

    /**
     * True when riding, gliding, or the destination block is liquid; the world null check guards
     * getBlock.
     */
    private static boolean passive(Player player, Location location) {
        return player.isInsideVehicle() || player.isGliding() || location.getWorld() != null && location.getBlock().isLiquid();
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onInteract(PlayerInteractEvent event) { touch(event.getPlayer()); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onInteractEntity(PlayerInteractEntityEvent event) { touch(event.getPlayer()); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onSwing(PlayerAnimationEvent event) { touch(event.getPlayer()); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onHeldItem(PlayerItemHeldEvent event) { touch(event.getPlayer()); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onDrop(PlayerDropItemEvent event) { touch(event.getPlayer()); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onSneak(PlayerToggleSneakEvent event) { touch(event.getPlayer()); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onMenu(InventoryClickEvent event) {
        // Only players are touched; other clicking entities are ignored.
        if (event.getWhoClicked() instanceof Player player) touch(player);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onChat(AsyncPlayerChatEvent event) { touch(event.getPlayer()); }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onCommand(PlayerCommandPreprocessEvent event) { touch(event.getPlayer()); }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // A fresh session starts its timer now and drops any leftover away flag, so changed will
        // not report -1 for it.
        touch(event.getPlayer());
        away.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        lastActive.remove(event.getPlayer().getUniqueId());
        away.remove(event.getPlayer().getUniqueId());
    }
}
