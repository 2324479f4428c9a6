// Stand-in for the Paper server: the one world, "world", where dropped items are printed.
package standin;

import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

final class StandinWorld implements World {

    /** A player's location: it names the player for what is dropped there. */
    static final class At extends Location {

        final StandinPlayer player;

        At(World world, StandinPlayer player, double x, double y, double z, float yaw, float pitch) {
            super(world, x, y, z, yaw, pitch);
            this.player = player;
        }
    }

    private final ConsoleServer server;

    StandinWorld(ConsoleServer server) {
        this.server = server;
    }

    @Override
    public String getName() { return "world"; }

    @Override
    public Block getBlockAt(Location location) {
        return () -> false;
    }

    /** Prints {@code [dropped <player>] <MATERIAL> x<amount>}, or {@code [dropped at x, y, z] ...} off a player. */
    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        // The drop is only printed: no item entity is spawned, and the location is kept without
        // Bukkit's small random offset.
        String where = location instanceof At at ? at.player.getName()
                : "at " + location.getX() + ", " + location.getY() + ", " + location.getZ();
        server.print("[dropped " + where + "] " + item.getType() + " x" + item.getAmount());
        ItemStack copy = item.clone();
        UUID id = UUID.randomUUID();
        World world = this;
        return new Item() {
            @Override
            public ItemStack getItemStack() { return copy.clone(); }

            @Override
            public UUID getUniqueId() { return id; }

            @Override
            public Location getLocation() { return location; }

            @Override
            public World getWorld() { return world; }

            @Override
            public boolean isInsideVehicle() { return false; }

            @Override
            public EntityScheduler getScheduler() {
                // The item is never retired here, so retired callbacks never run, while Paper
                // retires tasks once the entity is removed.
                return (plugin, task, retired) -> server.scheduler.entity(() -> true, plugin, task, retired);
            }

            @Override
            public void sendMessage(String message) { }

            @Override
            public String getName() { return "Item"; }

            @Override
            public boolean hasPermission(String name) { return false; }

            @Override
            public boolean isOp() { return false; }
        };
    }
}
