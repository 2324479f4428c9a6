package net.beltaza.pointshop.lib.item;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Hands items to players.
 */
public final class Items {

    private Items() {}

    /** Gives the item in stacks of its max stack size; what does not fit drops at the feet. */
    public static void give(Player player, ItemStack item) {
        int left = item.getAmount();
        int max = Math.max(1, item.getMaxStackSize());
        while (left > 0) {
            ItemStack stack = item.clone();
            stack.setAmount(Math.min(max, left));
            left -= stack.getAmount();
            for (ItemStack rest : player.getInventory().addItem(stack).values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), rest);
            }
        }
    }
}
