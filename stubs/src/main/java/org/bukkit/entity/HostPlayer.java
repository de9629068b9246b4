// Stands in for the Paper server's player: its state, what it sees and its actions, each firing the server's event.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.boss.BossBar;
import org.bukkit.command.HostSender;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class HostPlayer extends HostSender implements Player {
    public final List<BossBar> bossBars = new ArrayList<>();
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final Server server;
    private final UUID uuid;
    private final String name;
    private final boolean op;
    private Location location;
    private boolean online = true;
    private boolean dead;
    private boolean invulnerable;
    private InventoryView openInventory;

    public HostPlayer(Server server, String name, Location location, boolean op) {
        this.server = server;
        this.name = name;
        // As on a server in offline mode, the id follows from the name, so a player keeps it across restarts.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
        this.op = op;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    @Override
    public boolean isInvulnerable() {
        return invulnerable;
    }

    @Override
    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    /** An explicit grant wins; else the default that a loaded plugin.yml gives the permission. */
    @Override
    public boolean hasPermission(String permission) {
        Boolean granted = permissions.get(permission);
        return granted != null ? granted : server.getPluginManager().hasDefaultPermission(permission, op);
    }

    public void setPermission(String permission, boolean granted) {
        permissions.put(permission, granted);
    }

    public InventoryView getOpenInventory() {
        return openInventory;
    }

    @Override
    public void openInventory(Inventory inventory) {
        closeInventory();
        if (fire(new InventoryOpenEvent(this))) {
            return;
        }
        openInventory = new InventoryView(inventory);
        seen.add("[menu] " + inventory.getTitle());
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) {
                seen.add("[menu] " + slot + ": " + item);
            }
        }
    }

    @Override
    public void closeInventory() {
        InventoryView view = openInventory;
        if (view != null) {
            openInventory = null;
            fire(new InventoryCloseEvent(this, view.getTopInventory()));
        }
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Records only the sound and ignores location, volume and pitch, which Paper uses to play
        // it at that spot.
        seen.add("[sound] " + sound);
    }

    /** Completes with false for a dead player, else moves the player and completes with true. */
    @Override
    public CompletableFuture<Boolean> teleportAsync(Location destination) {
        // Completes at once on the calling thread, whereas Paper may complete the future later,
        // once the destination's chunks have loaded.
        if (dead) {
            return CompletableFuture.completedFuture(false);
        }
        location = destination.clone();
        seen.add("[teleported] " + location);
        return CompletableFuture.completedFuture(true);
    }

    /** Walks or looks; the player ends where the event's getTo() says. */
    public void move(double x, double y, double z, float yaw, float pitch) {
        // Fires the event on every call, even with no change, whereas Paper fires it only for
        // movement or turning past small thresholds.
        PlayerMoveEvent event = new PlayerMoveEvent(this, new Location(location.getWorld(), x, y, z, yaw, pitch));
        if (!fire(event)) {
            location = event.getTo();
        }
    }

    public void die() {
        dead = true;
        fire(new PlayerDeathEvent(this));
        closeInventory();
    }

    public void respawn() {
        dead = false;
        location = location.getWorld().getSpawnLocation();
        fire(new PlayerRespawnEvent(this));
    }

    /** Each action below tells whether the server cancelled it. */
    public boolean click(int rawSlot) {
        return openInventory != null && fire(new InventoryClickEvent(openInventory, this, rawSlot));
    }

    public boolean breakBlock() {
        return fire(new BlockBreakEvent(this));
    }

    public boolean pickUpItem() {
        return fire(new EntityPickupItemEvent(this));
    }

    public boolean attack() {
        return fire(new EntityDamageByEntityEvent(this));
    }

    public boolean shoot() {
        return fire(new EntityDamageByEntityEvent(new Arrow(UUID.randomUUID(), location, this)));
    }

    public void quit() {
        online = false;
        closeInventory();
        fire(new PlayerQuitEvent(this));
        server.quit(this);
    }

    private boolean fire(Event event) {
        server.getPluginManager().callEvent(event);
        return event.isCancelled();
    }

    private record Arrow(UUID getUniqueId, Location getLocation, Entity getShooter) implements Projectile {
    }
}
