// Stand-in for the Paper API: a stack of one material with its meta.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Has no equals or hashCode, so two stacks are equal only when they are the same object, whereas
 * Bukkit compares type, amount and meta.
 */
public class ItemStack implements Cloneable {

    private Material type;
    private int amount;
    private Meta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    public int getMaxStackSize() { return type.getMaxStackSize(); }

    /** A copy of the meta, null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? new Meta() : meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        // Always reports true, where Bukkit returns false for meta that does not fit the material.
        meta = itemMeta == null ? null : (Meta) itemMeta.clone();
        return true;
    }

    /** Same material and meta, whatever the amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && Objects.equals(getItemMeta(), other.getItemMeta());
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }

    @Override
    public String toString() {
        return type + " x" + amount;
    }

    private static final class Meta implements ItemMeta {

        private String displayName;
        private List<String> lore;
        private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
        private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();

        @Override
        public String getDisplayName() { return displayName; }

        @Override
        public void setDisplayName(String name) { displayName = name; }

        @Override
        public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }

        @Override
        public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

        @Override
        public void addItemFlags(ItemFlag... itemFlags) { flags.addAll(List.of(itemFlags)); }

        @Override
        public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
            // ignoreLevelRestriction is not read and any level is stored, whereas Bukkit refuses
            // an out-of-range level unless that flag is set.
            return !Objects.equals(enchants.put(enchantment, level), level);
        }

        @Override
        public boolean hasEnchants() { return !enchants.isEmpty(); }

        @Override
        public Meta clone() {
            Meta copy = new Meta();
            copy.displayName = displayName;
            copy.setLore(lore);
            copy.flags = EnumSet.copyOf(flags);
            copy.enchants = new LinkedHashMap<>(enchants);
            return copy;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Meta meta && Objects.equals(displayName, meta.displayName)
                    && Objects.equals(lore, meta.lore) && flags.equals(meta.flags) && enchants.equals(meta.enchants);
        }

        @Override
        public int hashCode() {
            return Objects.hash(displayName, lore, flags, enchants);
        }
    }
}
