// Stand-in for the Paper API: only the materials that SKPointShop's code and bundled files name.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(0),
    PAPER(64),
    BOOK(64),
    BARRIER(64),
    NAME_TAG(64),
    CHEST(64),
    TRIPWIRE_HOOK(64),
    DIAMOND(64),
    EMERALD(64),
    GOLD_INGOT(64),
    GOLDEN_APPLE(64),
    COOKED_BEEF(64),
    ENDER_PEARL(16),
    RED_DYE(64),
    BLUE_DYE(64),
    RED_STAINED_GLASS_PANE(64);

    private final int maxStackSize;

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public int getMaxStackSize() { return maxStackSize; }

    public boolean isItem() { return true; }

    public boolean isAir() { return this == AIR; }

    /** By name in any case, with or without the {@code minecraft:} namespace; null when unknown. */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String key = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (key.startsWith("MINECRAFT:")) key = key.substring("MINECRAFT:".length());
        try {
            return valueOf(key);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
