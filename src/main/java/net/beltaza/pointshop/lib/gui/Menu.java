package net.beltaza.pointshop.lib.gui;

import net.beltaza.pointshop.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * A chest menu for one player. Clicks reach {@link #onClick} through the
 * {@link MenuListener}.
 */
public abstract class Menu implements InventoryHolder {

    protected final Player viewer;
    private Inventory inventory;

    protected Menu(Player viewer) {
        this.viewer = viewer;
    }

    protected abstract String title();

    protected abstract int rows();

    protected abstract void draw();

    protected abstract void onClick(InventoryClickEvent event);

    /** Makes the inventory, draws it and opens it for the viewer. */
    public void open() {
        inventory = Bukkit.createInventory(this, rows() * 9, Text.chat(title()));
        draw();
        viewer.openInventory(inventory);
    }

    /** Draws the open inventory again in place. */
    public void refresh() {
        draw();
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** True for a click in the menu, false for one in the player's own inventory. */
    protected boolean clickedTopInventory(InventoryClickEvent event) {
        return event.getClickedInventory() != null && event.getClickedInventory() == event.getView().getTopInventory();
    }
}
