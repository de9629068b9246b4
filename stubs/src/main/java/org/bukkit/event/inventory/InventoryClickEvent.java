// Stands in for Paper's InventoryClickEvent.
package org.bukkit.event.inventory;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

/**
 * Keeps only view, clicker and raw slot: no click type or items.
 */
public class InventoryClickEvent extends Event {
    private final InventoryView view;
    private final Entity whoClicked;
    private final int rawSlot;

    public InventoryClickEvent(InventoryView view, Entity whoClicked, int rawSlot) {
        this.view = view;
        this.whoClicked = whoClicked;
        this.rawSlot = rawSlot;
    }

    public InventoryView getView() {
        return view;
    }

    public Entity getWhoClicked() {
        return whoClicked;
    }

    public int getRawSlot() {
        return rawSlot;
    }
}
