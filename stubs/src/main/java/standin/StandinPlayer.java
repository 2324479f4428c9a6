// Stand-in for the Paper server: an online player driven from the console; what they are sent is printed.
package standin;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.Permission;

public class StandinPlayer implements Player {

    private final class View implements InventoryView {

        private final Inventory top;
        private volatile String title;

        View(Inventory top, String title) {
            this.top = top;
            this.title = title;
        }

        @Override
        public Inventory getTopInventory() { return top; }

        @Override
        public Inventory getBottomInventory() { return inventory; }

        @Override
        public HumanEntity getPlayer() { return StandinPlayer.this; }

        @Override
        public String getTitle() { return title; }

        /** Prints {@code [menu <player>] title "<title>"} when the title changes. */
        @Override
        public void setTitle(String title) {
            if (title.equals(this.title)) return;
            this.title = title;
            server.print("[menu " + name + "] title \"" + title + "\"");
        }
    }

    private final ConsoleServer server;
    private final String name;
    private final UUID id;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final StandinInventory.Own inventory = new StandinInventory.Own(this);
    private final View crafting = new View(new StandinInventory(5, this, null), "Crafting");
    volatile View menu;
    /** Where the player stands; {@code move} on the console changes it. */
    volatile Location location;

    StandinPlayer(ConsoleServer server, String name) {
        this.server = server;
        this.name = name;
        this.id = ConsoleServer.offlineId(name);
        this.location = new StandinWorld.At(server.world, this, 0.5, 64, 0.5, 0f, 0f);
    }

    /** Gives the player a permission node (true) or takes it away explicitly (false). */
    public void setPermission(String node, boolean value) {
        permissions.put(node.toLowerCase(Locale.ROOT), value);
    }

    /** Forgets a node given with {@link #setPermission}. */
    public void unsetPermission(String node) {
        permissions.remove(node.toLowerCase(Locale.ROOT));
    }

    /** A node given to the player wins, then a registered permission's default, then op state. */
    @Override
    public boolean hasPermission(String node) {
        Boolean given = permissions.get(node.toLowerCase(Locale.ROOT));
        if (given != null) return given;
        Permission permission = server.plugins.getPermission(node);
        // Child permissions are not expanded: granting a parent node here does not grant its
        // children, unlike Bukkit's permission handling.
        return permission != null ? permission.getDefault().getValue(isOp()) : isOp();
    }

    @Override
    public boolean isOp() { return server.ops.contains(id); }

    @Override
    public String getName() { return name; }

    @Override
    public UUID getUniqueId() { return id; }

    @Override
    public boolean isOnline() { return server.getPlayer(id) != null; }

    @Override
    public void sendMessage(String message) { server.print("[to " + name + "] " + message); }

    @Override
    @Deprecated
    public void sendActionBar(String message) { server.print("[action bar " + name + "] " + message); }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        server.print("[sound " + name + "] " + sound + " " + volume + " " + pitch);
    }

    /**
     * This is always true here, while Bukkit answers false for players hidden from this one.
     */
    @Override
    public boolean canSee(Player player) { return true; }

    @Override
    public Location getLocation() { return location; }

    @Override
    public World getWorld() { return server.world; }

    /**
     * This and isGliding are fixed at false in this stub, whatever the player does.
     */
    @Override
    public boolean isInsideVehicle() { return false; }

    @Override
    public boolean isGliding() { return false; }

    /** Tasks run while this very player object is online. */
    @Override
    public EntityScheduler getScheduler() {
        return (plugin, task, retired) -> server.scheduler.entity(() -> server.online.contains(this), plugin, task, retired);
    }

    @Override
    public PlayerInventory getInventory() { return inventory; }

    @Override
    public InventoryView getOpenInventory() {
        View open = menu;
        return open != null ? open : crafting;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        String title = inventory instanceof StandinInventory own && own.title != null ? own.title : "";
        View view = new View(inventory, title);
        menu = view;
        server.print("[menu " + name + "] opened \"" + title + "\" (" + inventory.getSize() + " slots)");
        return view;
    }

    @Override
    public void closeInventory() {
        View open = menu;
        if (open == null) return;
        menu = null;
        server.print("[menu " + name + "] closed \"" + open.getTitle() + "\"");
    }
}
