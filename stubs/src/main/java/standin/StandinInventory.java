// Stand-in for the Paper server: a plain inventory of item slots (menus, crafting grid, a player's own inventory).
package standin;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

class StandinInventory implements Inventory {

    /** A player's own 36 slots. */
    static final class Own extends StandinInventory implements PlayerInventory {

        Own(InventoryHolder holder) {
            // This holds only the 36 storage slots, while Bukkit's player inventory also holds
            // armour and off-hand slots, 41 in all.
            super(36, holder, null);
        }
    }

    private final ItemStack[] slots;
    private final InventoryHolder holder;
    final String title;

    StandinInventory(int size, InventoryHolder holder, String title) {
        this.slots = new ItemStack[size];
        this.holder = holder;
        this.title = title;
    }

    @Override
    public int getSize() { return slots.length; }

    @Override
    public ItemStack getItem(int index) { return slots[index]; }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() ? null : item.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            // Null items are skipped here, while Bukkit's addItem throws IllegalArgumentException
            // for a null item.
            if (item == null || item.getType().isAir()) continue;
            int amount = item.getAmount();
            int max = item.getMaxStackSize();
            for (int slot = 0; slot < slots.length && amount > 0; slot++) {
                ItemStack there = slots[slot];
                if (there == null || !there.isSimilar(item) || there.getAmount() >= max) continue;
                int put = Math.min(amount, max - there.getAmount());
                there.setAmount(there.getAmount() + put);
                amount -= put;
            }
            for (int slot = 0; slot < slots.length && amount > 0; slot++) {
                if (slots[slot] != null) continue;
                int put = Math.min(amount, max);
                slots[slot] = item.clone();
                slots[slot].setAmount(put);
                amount -= put;
            }
            if (amount > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(amount);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public ItemStack[] getContents() { return Arrays.copyOf(slots, slots.length); }

    @Override
    public void clear() { Arrays.fill(slots, null); }

    @Override
    public InventoryHolder getHolder() { return holder; }
}
