// Stand-in for the Paper API: a block, with only what SKPointShop uses.
package org.bukkit.block;

public interface Block {

    boolean isLiquid();
}
