// Stands in for Paper's Player.
package org.bukkit.entity;

import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;

/**
 * Declares only a handful of Paper's Player methods.
 */
public interface Player extends Entity, CommandSender {
    boolean isOnline();

    boolean isDead();

    boolean isInvulnerable();

    void setInvulnerable(boolean invulnerable);

    void openInventory(Inventory inventory);

    void closeInventory();

    void playSound(Location location, Sound sound, float volume, float pitch);

    CompletableFuture<Boolean> teleportAsync(Location location);
}
