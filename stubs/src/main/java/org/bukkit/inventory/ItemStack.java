// Stands in for Paper's ItemStack.
package org.bukkit.inventory;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private ItemMeta meta = new ItemMeta();

    public ItemStack(Material type) {
        this.type = type;
    }

    /**
     * Returns the same object, where Paper returns a copy.
     */
    public ItemMeta getItemMeta() {
        return meta;
    }

    public void setItemMeta(ItemMeta meta) {
        this.meta = meta;
    }

    /** The type, then the name and lore lines as a player reads them. */
    @Override
    public String toString() {
        return ChatColor.stripColor(type + " \"" + meta.getDisplayName() + "\" " + meta.getLore());
    }
}
