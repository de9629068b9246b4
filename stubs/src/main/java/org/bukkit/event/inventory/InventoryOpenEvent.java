// Stands in for Paper's InventoryOpenEvent.
package org.bukkit.event.inventory;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/**
 * Holds no inventory or view, only the player.
 */
public class InventoryOpenEvent extends Event {
    private final Entity player;

    public InventoryOpenEvent(Entity player) {
        this.player = player;
    }

    public Entity getPlayer() {
        return player;
    }
}
