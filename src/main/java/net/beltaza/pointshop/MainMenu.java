/*
 * Top-level launcher that lists plugin.visibleCategories at their configured slots, plus an
 * optional return button described by returns.<returnKey> in settings.yml. Clicking a category
 * either runs its button command or opens a CategoryMenu carrying the same returnKey. That menu's
 * back button can then rebuild this launcher with the same return button. build is the shared
 * ItemStack factory that both menus use.
 */
package net.beltaza.pointshop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.beltaza.pointshop.lib.gui.Menu;
import net.beltaza.pointshop.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** The category launcher, drawn from configuration. */
final class MainMenu extends Menu {

    private final PointShopPlugin plugin;
    private final String returnKey;

    MainMenu(Player player, PointShopPlugin plugin, String returnKey) {
        super(player);
        this.plugin = plugin;
        this.returnKey = returnKey != null ? returnKey : "";
    }

    @Override
    protected String title() {
        return Text.apply(plugin.config().yaml().getString("menu.title", "Point Shop"),
                plugin.values(viewer, Map.of("player", viewer.getName())));
    }

    @Override
    protected int rows() {
        // Clamped to 1..6 rows: 0 becomes 1 and 8 becomes 6.
        return Math.max(1, Math.min(6, plugin.config().yaml().getInt("menu.rows", 3)));
    }

    @Override
    protected void draw() {
        Inventory inventory = getInventory();
        inventory.clear();
        Map<String, String> values = plugin.values(viewer, Map.of("player", viewer.getName()));
        int size = rows() * 9;
        Set<Integer> used = new HashSet<>();
        for (ShopCategory category : plugin.visibleCategories()) {
            // Categories outside the menu or on an already used slot are skipped.
            if (category.slot() < 0 || category.slot() >= size || !used.add(category.slot())) continue;
            List<String> lore = new ArrayList<>();
            for (String line : plugin.config().yaml().getStringList("category-lore")) {
                if (line.equals("%description%")) lore.addAll(category.description());
                else lore.add(line);
            }
            inventory.setItem(category.slot(),
                    build(category.icon(), category.name(), lore, values, category.buttonGlow()));
        }
        // Drawn after the categories, so the return button replaces a category on the same slot.
        ConfigurationSection backReturn = returnSection();
        if (backReturn != null) {
            int slot = backReturn.getInt("slot", -1);
            if (slot >= 0 && slot < size) {
                Material returnMaterial = Material.matchMaterial(backReturn.getString("material", "RED_STAINED_GLASS_PANE"));
                inventory.setItem(slot, build(returnMaterial != null ? returnMaterial : Material.RED_STAINED_GLASS_PANE,
                        backReturn.getString("name", "&#FF2121&lBACK"), backReturn.getStringList("lore"), values, false));
            }
        }
    }

    private ConfigurationSection returnSection() {
        // An empty key means there is no return button.
        if (returnKey.isEmpty()) return null;
        return plugin.config().yaml().getConfigurationSection("returns." + returnKey);
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        if (!clickedTopInventory(event)) return;
        ConfigurationSection back = returnSection();
        // The return slot is checked before the category lookup; the default -1 never matches a
        // real slot.
        if (back != null && event.getSlot() == back.getInt("slot", -1)) {
            String command = back.getString("command", "");
            viewer.closeInventory();
            // A leading slash is stripped because dispatchCommand takes the command without it; a
            // blank command only closes the menu.
            if (command != null && !command.isBlank())
                Bukkit.dispatchCommand(viewer, command.startsWith("/") ? command.substring(1) : command);
            return;
        }
        ShopCategory category = plugin.categoryAt(event.getSlot());
        if (category == null) return;
        if (!category.buttonCommand().isEmpty()) {
            viewer.closeInventory();
            // The button command gets only the player placeholder, not the full message values.
            Bukkit.dispatchCommand(viewer, Text.apply(category.buttonCommand(), Map.of("player", viewer.getName())));
            return;
        }
        new CategoryMenu(viewer, plugin, category, returnKey).open();
    }

    /** Shared item builder used by both the launcher and the category grids. */
    static ItemStack build(Material material, String name, List<String> lore, Map<String, String> values, boolean glow) {
        ItemStack stack = new ItemStack(material);
        ItemMeta meta = stack.getItemMeta();
        // Items without meta, such as AIR, are returned as a plain stack.
        if (meta == null) return stack;
        Map<String, String> v = values != null ? values : new HashMap<>();
        meta.setDisplayName(Text.item(Text.apply(name, v)));
        meta.setLore(Text.lore(Text.apply(lore, v)));
        // Hiding enchants means the glow enchantment shows only as the shimmer, not as a tooltip
        // line.
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        if (glow) meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        stack.setItemMeta(meta);
        return stack;
    }
}
