package net.beltaza.pointshop;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

/**
 * One article in a shop category, read from the category's {@code entries} section.
 */
final class ShopEntry {

    /** Upper bound for the amount of a single {@code items} line. */
    private static final int MAX_AMOUNT = 2304;

    private final String id;
    private final String categoryId;
    private final int slot;
    private final Material material;
    private final String name;
    private final List<String> description;

    /** Cost in points, never negative. */
    private final long price;

    /** The permission a purchase grants, trimmed. Empty means the entry can be
     *  bought again and again. */
    private final String permission;

    /** Commands run for a purchase. */
    private final List<String> commands;

    /** Commands run for an entry the player already owns. */
    private final List<String> ownedCommands;

    /** Items a purchase gives. */
    private final List<ItemStack> items;

    /** The entry's own colour, empty when none is set. */
    private final String color;

    /** The state this entry stands for, empty for plain entries. A non-empty state
     *  makes the entry a button rather than a purchase. */
    private final String state;

    /** Glow override for this entry. Null = the category's glow applies. */
    private final Boolean glow;

    /** Whether the entry can be bought. */
    private final boolean purchasable;

    private ShopEntry(String id, String categoryId, ConfigurationSection section, Logger logger) {
        this.id = id;
        this.categoryId = categoryId;
        slot = section.getInt("slot", -1);

        Material raw = Material.matchMaterial(section.getString("material", "PAPER"));
        material = raw == null || !raw.isItem() ? Material.PAPER : raw;

        name = section.getString("name", id);
        description = section.getStringList("description");
        // Negative prices are clamped to 0.
        price = Math.max(0L, section.getLong("price", 0L));
        String rawPermission = section.getString("permission", "");
        // Trimmed, so a permission of only spaces makes the entry repeatable.
        permission = rawPermission == null ? "" : rawPermission.trim();
        commands = section.getStringList("commands");
        ownedCommands = section.getStringList("owned-commands");
        // The "category/entry" label is used only in the warning messages.
        items = readItems(section.getStringList("items"), categoryId + "/" + id, logger);
        color = section.getString("color", "");
        state = section.getString("state", "");
        // Three-valued: absent (null, the category decides), true or false.
        glow = section.contains("glow") ? section.getBoolean("glow") : null;
        purchasable = section.getBoolean("purchasable", true);
    }

    /** Reads the {@code items} list - one "MATERIAL [amount]" per line. Lines that
     *  name no item are skipped with a warning; a bad amount falls back to 1. */
    private static List<ItemStack> readItems(List<String> lines, String where, Logger logger) {
        List<ItemStack> result = new ArrayList<>();
        for (String line : lines) {
            // A null line gives no words. A blank line splits to one empty word, which the next
            // check catches.
            String[] words = line == null ? new String[0] : line.trim().split("\\s+");
            if (words.length == 0 || words[0].isEmpty()) continue;
            Material material = Material.matchMaterial(words[0]);
            // Air is rejected along with non-items.
            if (material == null || !material.isItem() || material.isAir()) {
                logger.warning("Point shop entry '" + where + "' gives '" + words[0]
                        + "', which is not an item - that line is skipped.");
                continue;
            }
            int amount = 1;
            if (words.length > 1) {
                // Only the second word is read; any further words are ignored.
                try { amount = Integer.parseInt(words[1]); }
                catch (NumberFormatException wrong) {
                    logger.warning("Point shop entry '" + where + "': '" + words[1]
                            + "' is not an amount - giving 1 " + material.name() + ".");
                }
            }
            // The amount is clamped to 1..MAX_AMOUNT: "DIAMOND 0" gives 1 and "DIAMOND 5000" gives
            // 2304.
            result.add(new ItemStack(material, Math.max(1, Math.min(MAX_AMOUNT, amount))));
        }
        // Returned as an unmodifiable list.
        return List.copyOf(result);
    }

    /** Loads one entry, or null when it has no slot. */
    static ShopEntry load(String id, String categoryId, ConfigurationSection section, Logger logger) {
        ShopEntry entry = new ShopEntry(id, categoryId, section, logger);
        // The slot is checked after construction, so item warnings are still logged for an entry
        // that is skipped.
        if (entry.slot < 0) {
            logger.warning("Point shop entry '" + categoryId + "/" + id + "' has no slot - skipped.");
            return null;
        }
        return entry;
    }

    String id() { return id; }
    /** The category this entry lives in. */
    String categoryId() { return categoryId; }
    int slot() { return slot; }
    Material material() { return material; }
    String name() { return name; }
    List<String> description() { return description; }
    long price() { return price; }
    String permission() { return permission; }
    List<String> commands() { return commands; }
    List<String> ownedCommands() { return ownedCommands; }
    List<ItemStack> items() { return items; }
    String color() { return color; }

    /** True when the entry grants no permission, so it can be bought again. */
    boolean repeatable() { return permission.isEmpty(); }

    /** Whether the entry can be bought. */
    boolean purchasable() {
        return purchasable;
    }

    /** The state this entry stands for, or empty. */
    String state() { return state; }

    /** This entry's glow override, or null when the category's glow applies. */
    Boolean glow() { return glow; }

    /** True for a state button rather than a purchase. */
    boolean isButton() { return !state.isEmpty(); }

    /** Lower-cased id. */
    String lower() {
        return id.toLowerCase(Locale.ROOT);
    }
}
