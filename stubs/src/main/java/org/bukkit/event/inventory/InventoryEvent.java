// Stands in for Paper's InventoryEvent.
package org.bukkit.event.inventory;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

public abstract class InventoryEvent extends Event {
    private final Entity player;
    private final Inventory inventory;

    protected InventoryEvent(Entity player, Inventory inventory) {
        this.player = player;
        this.inventory = inventory;
    }

    public Entity getPlayer() {
        return player;
    }

    public Inventory getInventory() {
        return inventory;
    }
}
