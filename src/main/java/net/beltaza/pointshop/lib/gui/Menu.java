package net.beltaza.pointshop.lib.gui;

import net.beltaza.pointshop.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;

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

    /** The title, with colour codes, read each time the menu opens or is refreshed. */
    protected abstract String title();

    /** The number of chest rows. */
    protected abstract int rows();

    /** Fills the inventory's slots. */
    protected abstract void draw();

    /** Handles a click in the open menu or in the viewer's own inventory. */
    protected abstract void onClick(InventoryClickEvent event);

    /** Makes the inventory, draws it and opens it for the viewer. */
    public void open() {
        inventory = Bukkit.createInventory(this, rows() * 9, Text.chat(title()));
        draw();
        viewer.openInventory(inventory);
    }

    /** Draws the open inventory again in place, and sets its title again while it is open. */
    public void refresh() {
        draw();
        InventoryView view = viewer.getOpenInventory();
        if (view.getTopInventory() == inventory) view.setTitle(Text.chat(title()));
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
