/*
 * Renders one ShopCategory as an inventory grid and routes clicks on it. draw computes a status
 * string for each entry, then resolves its status text and lore from the category first and
 * settings.yml second. It fills placeholder values and builds each item through MainMenu.build,
 * and draws an optional back button last. onClick dispatches to the back button, button entries,
 * owned-item commands or purchase, and calls refresh after a state-changing action so statuses are
 * recomputed.
 */
package net.beltaza.pointshop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.beltaza.pointshop.lib.economy.EconomyHook;
import net.beltaza.pointshop.lib.gui.Menu;
import net.beltaza.pointshop.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/** A category's entries, drawn from the category's own title and rows. */
final class CategoryMenu extends Menu {

    private final PointShopPlugin plugin;
    private final ShopCategory category;
    /**
     * Never null; handed back to MainMenu so its return button survives the round trip.
     */
    private final String returnKey;

    CategoryMenu(Player player, PointShopPlugin plugin, ShopCategory category, String returnKey) {
        super(player);
        this.plugin = plugin;
        this.category = category;
        this.returnKey = returnKey != null ? returnKey : "";
    }

    @Override
    protected String title() {
        return Text.apply(category.title(), plugin.values(viewer, Map.of("player", viewer.getName())));
    }

    @Override
    protected int rows() {
        return category.rows();
    }

    @Override
    protected void draw() {
        Inventory inventory = getInventory();
        inventory.clear();
        // Balance is read once per draw so every entry is compared against the same value.
        long money = plugin.balance(viewer);
        Map<String, String> base = plugin.values(viewer, Map.of("player", viewer.getName()));

        for (ShopEntry entry : category.entries()) {
            // Buttons report their own state; other entries are owned, info-only,
            // affordable or too expensive.
            boolean owns = plugin.owns(viewer, entry);
            // Example: price 0 is always "affordable"; price 500 with a balance of 300 is
            // "too-expensive".
            String status = entry.isButton() ? entry.state()
                    : owns ? "owned"
                    : !entry.purchasable() ? "info"
                    : entry.price() == 0 || money >= entry.price() ? "affordable" : "too-expensive";
            // A null from the category means fall back to status.<status> in settings.yml.
            String statusText = category.status(status);
            if (statusText == null) statusText = plugin.config().yaml().getString("status." + status, "");
            Map<String, String> values = new HashMap<>(base);
            values.put("price", EconomyHook.formatExact(entry.price()));
            // Example: price 500, balance 300 gives 200; balance -50 is treated as 0 and gives
            // 500; balance 800 gives 0.
            values.put("missing", EconomyHook.formatExact(Math.max(0, entry.price() - Math.max(0, money))));
            values.put("status", statusText != null ? statusText : "");
            values.put("bought", EconomyHook.format(plugin.bought(entry)));
            values.put("color", entry.color());
            // Per-status lore from the category, falling back to the shared template.
            List<String> loreTemplate = category.lore(status);
            if (loreTemplate == null) loreTemplate = plugin.config().yaml().getStringList("entry-lore." + status);
            List<String> loreLines = new ArrayList<>();
            for (String line : loreTemplate) {
                // A line that is exactly %description% expands into the entry's description lines;
                // other lines keep their placeholders for build.
                if (line.equals("%description%")) loreLines.addAll(entry.description());
                else loreLines.add(line);
            }
            // The entry's own glow overrides the category glow when set.
            inventory.setItem(entry.slot(), MainMenu.build(entry.material(), entry.name(), loreLines, values,
                    entry.glow() != null ? entry.glow() : category.glow()));
        }

        // The back button is drawn only for a slot inside the grid, so -1 disables it; drawn after
        // the entries, it replaces an entry on the same slot.
        if (category.backSlot() >= 0 && category.backSlot() < rows() * 9) {
            Material material = Material.matchMaterial(plugin.config().yaml().getString("back.material", "RED_STAINED_GLASS_PANE"));
            inventory.setItem(category.backSlot(), MainMenu.build(material != null ? material : Material.RED_STAINED_GLASS_PANE,
                    plugin.config().yaml().getString("back.name", "&#FF2121&lBACK"),
                    plugin.config().yaml().getStringList("back.lore"), base, false));
        }
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        // Clicks in the player's own inventory are ignored.
        if (!clickedTopInventory(event)) return;
        int slot = event.getSlot();
        // Checked before the entry lookup, so the back slot wins over an entry on the same slot.
        if (slot == category.backSlot()) {
            new MainMenu(viewer, plugin, returnKey).open();
            return;
        }

        ShopEntry entry = category.at(slot);
        // Buttons are handled before the purchasable and availability checks, so they work even in
        // an unavailable category.
        if (entry != null && entry.isButton()) {
            plugin.use(viewer, entry);
            refresh();
            return;
        }
        if (entry == null || !entry.purchasable()) return;

        // In an unavailable category a purchasable entry closes the menu instead of selling.
        if (!category.available()) {
            viewer.closeInventory();
            return;
        }

        // An owned entry with owned commands runs them through use; without commands the player
        // only gets the already-owned message.
        if (plugin.owns(viewer, entry)) {
            if (!entry.ownedCommands().isEmpty()) {
                plugin.use(viewer, entry);
                refresh();
                return;
            }
            plugin.tell(viewer, "already-owned", plugin.values(viewer, Map.of("item", Text.strip(entry.name()))));
            return;
        }

        // The grid is redrawn only when buy reports success.
        if (plugin.buy(viewer, entry)) refresh();
    }
}
