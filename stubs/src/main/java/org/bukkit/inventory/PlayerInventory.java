// Stand-in for the Paper API: a player's own inventory.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
}
