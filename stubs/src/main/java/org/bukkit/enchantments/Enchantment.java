// Stand-in for the Paper API: an enchantment, with only the one SKPointShop names.
package org.bukkit.enchantments;

public abstract class Enchantment {

    public static final Enchantment UNBREAKING = new Enchantment("unbreaking") { };

    private final String key;

    protected Enchantment(String key) {
        this.key = key;
    }

    @Override
    public String toString() { return key; }
}
