// Stands in for Paper's InventoryOpenEvent.
package org.bukkit.event.inventory;

import org.bukkit.entity.Entity;
import org.bukkit.inventory.Inventory;

public class InventoryOpenEvent extends InventoryEvent {
    public InventoryOpenEvent(Entity player, Inventory inventory) {
        super(player, inventory);
    }
}
