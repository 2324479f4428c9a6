package net.beltaza.pointshop;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * One shop page - the button in the main menu and the menu behind it.
 *
 * A category is loaded from its own file, and may declare the plugins it needs
 * with {@code requires}; it is only offered while all of them are enabled.
 */
final class ShopCategory {

    // --- the button in the main menu ---

    private final String id;
    private final int slot;
    private final Material icon;
    private final String name;
    private final List<String> description;

    // --- the menu behind the button ---

    private final String title;
    private final int rows;
    private final Map<Integer, ShopEntry> entries = new LinkedHashMap<>();
    private final int backSlot;
    private final boolean glow;

    /** Whether the category's button in the main menu glows. */
    private final boolean buttonGlow;

    /** Plugins the category needs. */
    private final List<String> requires;

    /** Command run when the category's button in the main menu is clicked,
     *  without a leading slash. Empty when none is set. */
    private final String buttonCommand;

    /** The category's own lore-lines, set where the entries are. Null means: the category
     *  defines none. */
    private final ConfigurationSection loreOverride;

    /** Status words that say what a button means in THIS category. Null means the
     *  category defines none. */
    private final ConfigurationSection statusOverride;

    /**
     * Reads the button, the menu and the entries from one file. Entries outside the menu or on the
     * back button are skipped, and slot clashes are resolved, all with a warning.
     */
    private ShopCategory(String id, YamlConfiguration yaml, Logger logger) {
        this.id = id;

        slot = yaml.getInt("button.slot", -1);
        Material raw = Material.matchMaterial(yaml.getString("button.material", "PAPER"));
        // An unknown name or a material that is not an item falls back to PAPER.
        icon = raw == null || !raw.isItem() ? Material.PAPER : raw;
        name = yaml.getString("button.name", id);
        description = yaml.getStringList("button.description");

        title = yaml.getString("menu.title", id);
        // Rows are clamped to 1..6, so 0 becomes 1 and 9 becomes 6.
        rows = Math.max(1, Math.min(6, yaml.getInt("menu.rows", 5)));
        // The default back slot is the first slot of the last row: 5 rows give 36, 1 row gives 0.
        backSlot = yaml.getInt("menu.back-slot", rows * 9 - 9);
        loreOverride = yaml.getConfigurationSection("entry-lore");
        statusOverride = yaml.getConfigurationSection("status");
        glow = yaml.getBoolean("glow", false);

        buttonGlow = yaml.getBoolean("button.glow", false);

        List<String> needed = new ArrayList<>(yaml.getStringList("requires"));
        // "requires" may be a single string instead of a list.
        if (needed.isEmpty() && yaml.isString("requires")) needed.add(yaml.getString("requires"));
        // Blank names are dropped before trimming, so a name of spaces never becomes an empty
        // requirement.
        needed.removeIf(name -> name == null || name.isBlank());
        requires = needed.stream().map(String::trim).toList();

        // "/shop" and "shop" mean the same, so leading slashes are stripped.
        String command = yaml.getString("button.command", "");
        // Guards against a key that is present but holds no string.
        if (command == null) command = "";
        command = command.trim();
        while (command.startsWith("/")) command = command.substring(1).trim();
        buttonCommand = command;

        ConfigurationSection section = yaml.getConfigurationSection("entries");
        if (section == null) return;

        for (String key : section.getKeys(false)) {
            ConfigurationSection entrySection = section.getConfigurationSection(key);
            if (entrySection == null) continue;
            ShopEntry entry = ShopEntry.load(key, id, entrySection, logger);
            if (entry == null) continue;

            // Valid slots run from 0 to rows*9-1, so a 3-row menu accepts 0..26.
            if (entry.slot() >= rows * 9) {
                logger.warning("Point shop entry '" + id + "/" + key + "' sits in slot " + entry.slot()
                        + " but the menu only has " + (rows * 9) + " - skipped.");
                continue;
            }
            if (entry.slot() == backSlot) {
                logger.warning("Point shop entry '" + id + "/" + key + "' sits on the back button (slot "
                        + backSlot + ") - skipped. Move it or change menu.back-slot.");
                continue;
            }
            // A later entry on the same slot replaces the earlier one. The linked map keeps the
            // file order of the survivors.
            ShopEntry previous = entries.put(entry.slot(), entry);
            if (previous != null) {
                logger.warning("Point shop entries '" + id + "/" + previous.id() + "' and '" + key
                        + "' both claim slot " + entry.slot() + " - the second one wins.");
            }
        }
    }

    /** Loads a category file, or null when it is broken or has no button slot.
     *  One broken category must not take the shop down with it. */
    static ShopCategory load(File file, Logger logger) {
        // Drops the last four characters, the ".yml" extension, and lower-cases the rest:
        // "Tools.yml" gives "tools".
        String id = file.getName().substring(0, file.getName().length() - 4).toLowerCase(Locale.ROOT);
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file);
        } catch (Exception e) {
            logger.severe("Point shop category " + file.getName() + " is broken and was NOT loaded: " + e.getMessage());
            return null;
        }
        ShopCategory category = new ShopCategory(id, yaml, logger);
        // The slot is checked only after construction, so entry warnings are still logged for a
        // category that is then skipped.
        if (category.slot < 0) {
            logger.warning("Point shop category '" + id + "' has no button.slot - skipped.");
            return null;
        }
        return category;
    }

    String id() { return id; }
    int slot() { return slot; }
    Material icon() { return icon; }
    String name() { return name; }
    List<String> description() { return description; }

    String title() { return title; }
    int rows() { return rows; }
    int backSlot() { return backSlot; }

    /** The plugins this category needs. */
    List<String> requires() { return requires; }

    /** The required plugins that are missing or not enabled right now. */
    List<String> missing() {
        List<String> gaps = new ArrayList<>();
        for (String name : requires) {
            // Checked on every call, so a plugin disabled after loading hides the category without
            // a reload.
            if (!Bukkit.getPluginManager().isPluginEnabled(name)) gaps.add(name);
        }
        return gaps;
    }

    /** True when every required plugin is enabled. */
    boolean available() {
        return missing().isEmpty();
    }

    /** The category's own lore for this path, or null when the category defines none. */
    List<String> lore(String path) {
        // The contains check tells an absent path (null, use the default) from a path set to an
        // empty list.
        return loreOverride != null && loreOverride.contains(path) ? loreOverride.getStringList(path) : null;
    }

    /** The category's own status word for this key - null for the default. */
    String status(String name) {
        // A key that is present but holds no string gives "", not null.
        return statusOverride != null && statusOverride.contains(name)
                ? statusOverride.getString(name, "") : null;
    }

    boolean glow() { return glow; }
    boolean buttonGlow() { return buttonGlow; }
    String buttonCommand() { return buttonCommand; }

    ShopEntry at(int slot) { return entries.get(slot); }
    /**
     * Returns a copy, so callers cannot change the slot map.
     */
    List<ShopEntry> entries() { return new ArrayList<>(entries.values()); }
}
