// Stand-in for the Paper API: whatever owns an inventory, such as a menu.
package org.bukkit.inventory;

public interface InventoryHolder {

    Inventory getInventory();
}
