// Stands in for Paper's InventoryCloseEvent.
package org.bukkit.event.inventory;

import org.bukkit.entity.Entity;
import org.bukkit.inventory.Inventory;

public class InventoryCloseEvent extends InventoryEvent {
    public InventoryCloseEvent(Entity player, Inventory inventory) {
        super(player, inventory);
    }
}
