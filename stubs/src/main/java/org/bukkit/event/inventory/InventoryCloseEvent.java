// Stands in for Paper's InventoryCloseEvent.
package org.bukkit.event.inventory;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

public class InventoryCloseEvent extends Event {
    private final Entity player;
    private final Inventory inventory;

    /**
     * Takes its inventory directly, where Paper's reads the view's top inventory.
     */
    public InventoryCloseEvent(Entity player, Inventory inventory) {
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
