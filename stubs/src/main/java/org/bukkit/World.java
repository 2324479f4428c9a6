// Stand-in for the Paper API: a world, with only what SKPointShop uses.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public interface World {

    String getName();

    Block getBlockAt(Location location);

    Item dropItemNaturally(Location location, ItemStack item);
}
