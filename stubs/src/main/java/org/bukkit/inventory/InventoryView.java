// Stands in for Paper's InventoryView.
package org.bukkit.inventory;

/**
 * Holds only a top inventory.
 */
public class InventoryView {
    private final Inventory topInventory;

    public InventoryView(Inventory topInventory) {
        this.topInventory = topInventory;
    }

    public Inventory getTopInventory() {
        return topInventory;
    }
}
