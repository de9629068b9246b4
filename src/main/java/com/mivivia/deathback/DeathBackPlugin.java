/*
 * Remembers where each player died and, for a price paid through the Vault economy, teleports them
 * back there after a countdown. A death flags the player so the next respawn opens a nine-slot
 * menu, and that menu reopens if the player closes it without choosing. Death points are kept in
 * memory and in locations.yml with an expiry timestamp, and each point has one scheduled task that
 * removes it. A successful teleport briefly freezes the player and makes them invulnerable, and
 * boss bars show both timers. All text comes from the chosen locale section of the config, falling
 * back to the bundled config.yml.
 */
package com.mivivia.deathback;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Serves as both the plugin and its only event listener, so every handler and scheduled task below
 * shares the UUID-keyed maps declared here.
 */
public final class DeathBackPlugin extends JavaPlugin implements Listener {
    /**
     * deathLocations and deathLocationExpiresAt are always written and removed together, so a
     * point present in one has its timestamp in the other.
     */
    private final Map<UUID, Location> deathLocations = new HashMap<>();
    private final Map<UUID, Long> deathLocationExpiresAt = new HashMap<>();
    /**
     * Holds at most one expiry task per player, because scheduleDeathLocationExpiry cancels and
     * replaces any earlier task.
     */
    private final Map<UUID, BukkitTask> deathLocationExpiryTasks = new HashMap<>();
    /**
     * An entry exists only while a countdown runs, and tryStartReturn refuses to start a second
     * one while it exists.
     */
    private final Map<UUID, PendingTeleport> pending = new HashMap<>();
    /**
     * While a player has an entry here, onMove pins them in place and the handlers further down
     * cancel their block breaking, pickups, inventory opening and attacks.
     */
    private final Map<UUID, FrozenPlayer> frozenPlayers = new HashMap<>();
    /**
     * Each entry keeps the player's invulnerable flag from before the grant, so the same flag can
     * be restored when the grant ends.
     */
    private final Map<UUID, TemporaryInvulnerability> invulnerablePlayers = new HashMap<>();
    private final Map<UUID, BossBar> countdownBossBars = new HashMap<>();
    private final Map<UUID, BossBar> freezeBossBars = new HashMap<>();
    /**
     * Filled on death and consumed on respawn, so the menu appears only for a respawn that follows
     * a recorded death.
     */
    private final Set<UUID> awaitingDeathMenu = new HashSet<>();
    /**
     * A one-time pass telling onDeathMenuClose not to reopen the menu, because the player closed
     * it by choosing an option.
     */
    private final Set<UUID> allowedDeathMenuClosures = new HashSet<>();

    private Economy economy;
    private File locationsFile;
    private YamlConfiguration locationsConfig;
    /**
     * The config.yml packed in the plugin jar, used both as the defaults for the live config and
     * as a fallback when a message key is missing.
     */
    private YamlConfiguration bundledConfig;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // The bundled copy is loaded before mergeConfigDefaults so that the merge has defaults to
        // apply.
        bundledConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(
                getResource("config.yml"),
                StandardCharsets.UTF_8));
        mergeConfigDefaults();
        // Without an economy the plugin disables itself and returns before any listener is
        // registered, so no handler ever runs with a null economy.
        if (!setupEconomy()) {
            getLogger().severe("Vault или плагин экономики не найден. Плагин отключён.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // Stored points and their expiry tasks are restored before events are registered.
        loadLocations();
        getServer().getPluginManager().registerEvents(this, this);
        getLogger().info("DeathBack включён. Цена: " + getPrice() + ", ожидание: " + getDelaySeconds() + " сек.");
    }

    @Override
    public void onDisable() {
        // Every scheduled task is cancelled before its map is cleared, so no timer runs after
        // shutdown.
        deathLocationExpiryTasks.values().forEach(BukkitTask::cancel);
        deathLocationExpiryTasks.clear();
        pending.values().forEach(task -> task.task().cancel());
        pending.clear();
        frozenPlayers.values().forEach(freeze -> freeze.task().cancel());
        frozenPlayers.clear();
        removeAllBossBars(countdownBossBars);
        removeAllBossBars(freezeBossBars);
        // Each protected player who is still online gets the invulnerable flag they had before the
        // grant, so the grant does not outlive the plugin.
        for (Map.Entry<UUID, TemporaryInvulnerability> entry : invulnerablePlayers.entrySet()) {
            entry.getValue().task().cancel();
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player != null) {
                player.setInvulnerable(entry.getValue().wasAlreadyInvulnerable());
            }
        }
        invulnerablePlayers.clear();
        awaitingDeathMenu.clear();
        allowedDeathMenuClosures.clear();
        // Writes the remaining points with their timestamps so they survive a restart and can
        // expire on time.
        saveLocations();
    }

    /**
     * Returns true only when the Vault plugin is present and a provider for Economy is registered
     * and not null.
     */
    private boolean setupEconomy() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        RegisteredServiceProvider<Economy> provider
                = getServer().getServicesManager().getRegistration(Economy.class);
        if (provider == null) {
            return false;
        }
        economy = provider.getProvider();
        return economy != null;
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        // The clone keeps the stored point separate from the Location object that getLocation
        // returned.
        Location deathLocation = player.getLocation().clone();
        setDeathLocation(player.getUniqueId(), deathLocation);
        awaitingDeathMenu.add(player.getUniqueId());
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        // remove returns false when no death was flagged, and a true result also clears the flag,
        // so each death opens the menu at most once.
        if (!awaitingDeathMenu.remove(player.getUniqueId())) {
            return;
        }

        // The menu opens two ticks later, and only if the player is still online and alive at that
        // moment.
        Bukkit.getScheduler().runTaskLater(this, () -> {
            if (player.isOnline() && !player.isDead()) {
                openDeathMenu(player);
            }
        }, 2L);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Any command other than one named reload is treated as a request to return to the death
        // point.
        if (command.getName().equalsIgnoreCase("reload")) {
            reloadPluginConfig(sender);
            return true;
        }
        if (!(sender instanceof Player player)) {
            sender.sendMessage(message("player-only"));
            return true;
        }
        tryStartReturn(player);
        return true;
    }

    /**
     * The checks run in this order: permission, a countdown already running, expiry, a stored
     * point with a loaded world, and then money. The balance check here is only an early check,
     * because the money is taken when the countdown ends. Example: with a price of 20 and a
     * balance of 15, the player gets not-enough-money and no countdown starts.
     */
    private void tryStartReturn(Player player) {
        if (!player.hasPermission("deathback.use")) {
            player.sendMessage(message("no-permission"));
            return;
        }
        if (pending.containsKey(player.getUniqueId())) {
            player.sendMessage(message("teleport-in-progress"));
            return;
        }
        // An expired point is removed by this check, so a later lookup would return null.
        if (isDeathLocationExpired(player.getUniqueId())) {
            player.sendMessage(message("death-location-expired"));
            return;
        }
        Location destination = deathLocations.get(player.getUniqueId());
        if (destination == null || destination.getWorld() == null) {
            player.sendMessage(message("no-death-location"));
            return;
        }
        double price = getPrice();
        if (!economy.has(player, price)) {
            player.sendMessage(message("not-enough-money"));
            return;
        }
        // The countdown gets its own copy of the destination, so the stored point and the teleport
        // target are separate objects.
        startCountdown(player, destination.clone());
    }

    /**
     * Layout: slots 0–2 lime panes, slot 3 the return button, slot 4 a gray pane, slot 5 the
     * decline button, slots 6–8 red panes. The holder is created first and given the inventory
     * afterwards, because createInventory needs the holder as an argument.
     */
    private void openDeathMenu(Player player) {
        DeathMenuHolder holder = new DeathMenuHolder();
        Inventory inventory = Bukkit.createInventory(holder, 9, message("menu-title"));
        holder.inventory = inventory;

        for (int slot = 0; slot <= 2; slot++) {
            inventory.setItem(slot, decorationPane(Material.LIME_STAINED_GLASS_PANE));
        }
        for (int slot = 6; slot <= 8; slot++) {
            inventory.setItem(slot, decorationPane(Material.RED_STAINED_GLASS_PANE));
        }
        inventory.setItem(4, decorationPane(Material.GRAY_STAINED_GLASS_PANE));

        inventory.setItem(3, menuItem(Material.LIME_WOOL, "menu-return-name", "menu-return-lore"));
        inventory.setItem(5, menuItem(Material.RED_WOOL, "menu-decline-name", "menu-decline-lore"));
        player.openInventory(inventory);
    }

    /**
     * The display name is set to a single space, so decorative panes show no real item name on
     * hover.
     */
    private ItemStack decorationPane(Material material) {
        ItemStack pane = new ItemStack(material);
        ItemMeta meta = pane.getItemMeta();
        meta.setDisplayName(" ");
        pane.setItemMeta(meta);
        return pane;
    }

    /**
     * Lore lines come from the locale's string list, with placeholders filled in using the current
     * delay and then color codes applied.
     */
    private ItemStack menuItem(Material material, String nameKey, String loreKey) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(message(nameKey));
        List<String> lore = new ArrayList<>();
        for (String line : localizedStringList(loreKey)) {
            lore.add(colorize(replacePlaceholders(line, getDelaySeconds())));
        }
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * The menu is recognised by the holder type of the top inventory. Every click in that view is
     * cancelled, including clicks in the player's own inventory, so no item can be moved. Raw
     * slots 3 and 5 are the two buttons in the top inventory.
     */
    @EventHandler
    public void onDeathMenuClick(InventoryClickEvent event) {
        if (!(event.getView().getTopInventory().getHolder() instanceof DeathMenuHolder)) {
            return;
        }
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (event.getRawSlot() == 3) {
            // The pass is added before closeInventory, because closing fires onDeathMenuClose,
            // which would otherwise reopen the menu.
            allowedDeathMenuClosures.add(player.getUniqueId());
            player.closeInventory();
            tryStartReturn(player);
        } else if (event.getRawSlot() == 5) {
            allowedDeathMenuClosures.add(player.getUniqueId());
            player.closeInventory();
            player.sendMessage(declineMessageComponent());
        }
    }

    /**
     * Splits the decline text at the first "/back" and turns that part into a bold green button
     * that runs /back when clicked. Example: "Type /back later" becomes "Type ", the button, and "
     * later". Text without "/back" is returned as one plain component.
     */
    private Component declineMessageComponent() {
        String text = message("decline-message");
        int commandIndex = text.indexOf("/back");
        if (commandIndex < 0) {
            return LegacyComponentSerializer.legacySection().deserialize(text);
        }
        Component before = LegacyComponentSerializer.legacySection().deserialize(text.substring(0, commandIndex));
        Component command = Component.text("/back", NamedTextColor.GREEN, TextDecoration.BOLD)
                .clickEvent(ClickEvent.runCommand("/back"))
                .hoverEvent(HoverEvent.showText(LegacyComponentSerializer.legacySection()
                        .deserialize(message("decline-message-hover"))));
        Component after = LegacyComponentSerializer.legacySection().deserialize(text.substring(commandIndex + "/back".length()));
        return before.append(command).append(after);
    }

    @EventHandler
    public void onDeathMenuClose(InventoryCloseEvent event) {
        if (!(event.getInventory().getHolder() instanceof DeathMenuHolder)) {
            return;
        }
        // The cast assumes the closing viewer is a Player.
        Player player = (Player) event.getPlayer();
        // Consumes the one-time pass when the player closed the menu by clicking a button.
        if (allowedDeathMenuClosures.remove(player.getUniqueId())) {
            return;
        }
        // No reopen while the plugin is disabled, or while the player is offline or dead.
        if (!isEnabled() || !player.isOnline() || player.isDead()) {
            return;
        }

        // The menu cannot be dismissed without choosing an option, so reopen it
        player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
        // The reopen waits one tick and checks the same conditions again before opening.
        Bukkit.getScheduler().runTask(this, () -> {
            if (isEnabled() && player.isOnline() && !player.isDead()) {
                openDeathMenu(player);
            }
        });
    }

    /**
     * The remaining seconds are kept in a one-element array so the timer lambda can change the
     * count. The task runs at once and then every 20 ticks. Example: with a delay of 3, runs at
     * ticks 0, 20 and 40 show 3, 2 and 1, and the run at tick 60 performs the teleport. With a
     * delay of 0, no boss bar is shown and the first run teleports.
     */
    private void startCountdown(Player player, Location destination) {
        UUID uuid = player.getUniqueId();
        Location start = player.getLocation().clone();
        int delay = getDelaySeconds();
        int[] seconds = {delay};
        player.sendMessage(message("countdown-start"));
        if (delay > 0) {
            updateCountdownBossBar(player, delay, delay);
        }

        BukkitTask task = Bukkit.getScheduler().runTaskTimer(this, () -> {
            if (!player.isOnline()) {
                cancelPending(uuid);
                return;
            }
            // cancelPending runs first and stops the timer and hides the bar, so this branch runs
            // once even if payment then fails.
            if (seconds[0] <= 0) {
                cancelPending(uuid);
                double price = getPrice();
                // The balance is checked again because it may have changed during the countdown.
                if (!economy.has(player, price)) {
                    player.sendMessage(message("not-enough-money-later"));
                    return;
                }
                // Money is taken before the teleport and refunded in the failure branch if the
                // teleport does not succeed.
                EconomyResponse withdraw = economy.withdrawPlayer(player, price);
                if (!withdraw.transactionSuccess()) {
                    player.sendMessage(message("withdraw-failed").replace("{error}", withdraw.errorMessage));
                    return;
                }
                // teleportAsync completes later, so its result is handed back to the main thread
                // with runTask before any player or economy call.
                player.teleportAsync(destination).thenAccept(success ->
                        Bukkit.getScheduler().runTask(this, () -> {
                            if (success) {
                                player.sendMessage(message("teleport-success"));
                                player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 1.0f);
                                // Freeze and invulnerability are applied only after a successful
                                // teleport, so they start at the arrival point.
                                freezeAfterTeleport(player);
                                grantTemporaryInvulnerability(player);
                            } else {
                                economy.depositPlayer(player, price);
                                player.sendMessage(message("teleport-failed"));
                            }
                        })
                );
                return;
            }
            updateCountdownBossBar(player, seconds[0], delay);
            seconds[0]--;
        }, 0L, 20L);
        // The start position is stored for the move check in onMove, and the task is stored so
        // cancelPending can stop it.
        pending.put(uuid, new PendingTeleport(task, start));
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        FrozenPlayer frozen = frozenPlayers.get(event.getPlayer().getUniqueId());
        // A frozen player may turn but not move: any change in world or exact coordinates is
        // replaced by the locked position with the new yaw and pitch. The return means frozen
        // players never reach the countdown check below.
        if (frozen != null && event.getTo() != null) {
            Location to = event.getTo();
            Location locked = frozen.location();
            if (to.getWorld() != locked.getWorld()
                    || Double.compare(to.getX(), locked.getX()) != 0
                    || Double.compare(to.getY(), locked.getY()) != 0
                    || Double.compare(to.getZ(), locked.getZ()) != 0) {
                Location stay = locked.clone();
                stay.setYaw(to.getYaw());
                stay.setPitch(to.getPitch());
                event.setTo(stay);
            }
            return;
        }

        // The countdown check below is skipped entirely when cancel-on-move is false; it defaults
        // to true.
        if (!getConfig().getBoolean("cancel-on-move", true)) {
            return;
        }

        PendingTeleport pendingTeleport = pending.get(event.getPlayer().getUniqueId());
        if (pendingTeleport == null || event.getTo() == null) {
            return;
        }

        Location from = pendingTeleport.start();
        Location to = event.getTo();
        // Only block coordinates are compared, so turning or moving inside the same block keeps
        // the countdown running. Example: starting at x 10.2, moving to 10.9 stays in block 10,
        // while moving to 11.0 cancels.
        if (from.getWorld() != to.getWorld()
                || from.getBlockX() != to.getBlockX()
                || from.getBlockY() != to.getBlockY()
                || from.getBlockZ() != to.getBlockZ()) {
            cancelPending(event.getPlayer().getUniqueId());
            event.getPlayer().sendMessage(message("teleport-cancelled-move"));
        }
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        // This handler and the three that follow apply only to frozen players, not to players in a
        // countdown.
        if (frozenPlayers.containsKey(event.getPlayer().getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onItemPickup(EntityPickupItemEvent event) {
        if (event.getEntity() instanceof Player player && frozenPlayers.containsKey(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (event.getPlayer() instanceof Player player && frozenPlayers.containsKey(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onDamage(EntityDamageByEntityEvent event) {
        // The attacker is either a player hitting directly or the player who shot a projectile;
        // damage from anything else is never cancelled here.
        Player attacker = null;
        if (event.getDamager() instanceof Player player) {
            attacker = player;
        } else if (event.getDamager() instanceof Projectile projectile
                && projectile.getShooter() instanceof Player shooter) {
            attacker = shooter;
        }
        if (attacker != null && frozenPlayers.containsKey(attacker.getUniqueId())) {
            event.setCancelled(true);
        }
    }

    /**
     * Does nothing to a task when none is pending, but always removes the countdown boss bar.
     */
    private void cancelPending(UUID uuid) {
        PendingTeleport task = pending.remove(uuid);
        if (task != null) {
            task.task().cancel();
        }
        hideBossBar(countdownBossBars, uuid);
    }

    /**
     * A duration of 0 or less skips the freeze. An earlier freeze is ended and its bar removed
     * before the new one starts. The locked point is the player's position right after arrival.
     * Example: with 3 seconds, runs at ticks 0, 20 and 40 show 3, 2 and 1, and the run at tick 60
     * ends the freeze.
     */
    private void freezeAfterTeleport(Player player) {
        int duration = getFreezeDurationSeconds();
        if (duration <= 0) {
            return;
        }
        UUID uuid = player.getUniqueId();
        FrozenPlayer previous = frozenPlayers.remove(uuid);
        if (previous != null) {
            previous.task().cancel();
        }
        hideBossBar(freezeBossBars, uuid);

        Location lockedLocation = player.getLocation().clone();
        int[] remaining = {duration};
        updateFreezeBossBar(player, duration, duration);
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(this, () -> {
            FrozenPlayer frozen = frozenPlayers.get(uuid);
            // The task stops doing anything once its entry is gone. Otherwise it ends itself
            // through the task stored in its own record.
            if (frozen == null) {
                return;
            }
            if (!player.isOnline()) {
                frozenPlayers.remove(uuid);
                hideBossBar(freezeBossBars, uuid);
                frozen.task().cancel();
                return;
            }
            if (remaining[0] <= 0) {
                frozenPlayers.remove(uuid);
                hideBossBar(freezeBossBars, uuid);
                frozen.task().cancel();
                return;
            }
            updateFreezeBossBar(player, remaining[0], duration);
            remaining[0]--;
        }, 0L, 20L);

        frozenPlayers.put(uuid, new FrozenPlayer(task, lockedLocation));
    }

    /**
     * The earlier flag is restored before the current flag is read, so a repeated grant does not
     * record the invulnerability it set itself. The task runs once after duration × 20 ticks; 5
     * seconds gives 100 ticks. The removal inside the task also keeps a replaced grant's task from
     * acting.
     */
    private void grantTemporaryInvulnerability(Player player) {
        int duration = getInvulnerabilityDurationSeconds();
        if (duration <= 0) {
            return;
        }

        UUID uuid = player.getUniqueId();
        TemporaryInvulnerability previous = invulnerablePlayers.remove(uuid);
        if (previous != null) {
            previous.task().cancel();
            player.setInvulnerable(previous.wasAlreadyInvulnerable());
        }

        boolean wasAlreadyInvulnerable = player.isInvulnerable();
        player.setInvulnerable(true);
        BukkitTask task = Bukkit.getScheduler().runTaskLater(this, () -> {
            TemporaryInvulnerability protection = invulnerablePlayers.remove(uuid);
            if (protection != null && player.isOnline()) {
                player.setInvulnerable(protection.wasAlreadyInvulnerable());
            }
        }, duration * 20L);
        invulnerablePlayers.put(uuid, new TemporaryInvulnerability(task, wasAlreadyInvulnerable));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // The server saves the flag with the player's data on quit, so the prior state is restored first.
        TemporaryInvulnerability protection = invulnerablePlayers.remove(event.getPlayer().getUniqueId());
        if (protection != null) {
            protection.task().cancel();
            event.getPlayer().setInvulnerable(protection.wasAlreadyInvulnerable());
        }
    }

    /**
     * Each getter clamps the config value; the death point lifetime is at least 1 second, while
     * the other durations and the price are at least 0.
     */
    private int getDelaySeconds() {
        return Math.max(0, getConfig().getInt("delay-seconds", 10));
    }

    private int getDeathLocationLifetimeSeconds() {
        return Math.max(1, getConfig().getInt("death-location-lifetime-seconds", 300));
    }

    private int getFreezeDurationSeconds() {
        return Math.max(0, getConfig().getInt("freeze-after-teleport-seconds", 3));
    }

    private int getInvulnerabilityDurationSeconds() {
        return Math.max(0, getConfig().getInt("invulnerability-after-teleport-seconds", 5));
    }

    private double getPrice() {
        return Math.max(0.0, getConfig().getDouble("price", 20.0));
    }

    /**
     * Whole amounts are printed without decimals and others with two. Example: 20.0 gives "20" and
     * 12.5 gives "12.50".
     */
    private String formatPrice(double amount) {
        if (amount == Math.rint(amount)) {
            return String.valueOf((long) amount);
        }
        return String.format(Locale.ROOT, "%.2f", amount);
    }

    private String message(String key) {
        return message(key, getDelaySeconds());
    }

    /**
     * Lookup order is the live config, then the bundled config, then an empty string. Placeholders
     * are filled before color codes are translated.
     */
    private String message(String key, int delayValue) {
        String localePath = "locales." + getLanguage() + ".messages." + key;
        String message = getConfig().getString(localePath);
        if (message == null && bundledConfig != null) {
            message = bundledConfig.getString(localePath);
        }
        if (message == null) {
            message = "";
        }
        return colorize(replacePlaceholders(message, delayValue));
    }

    /**
     * The currency name is read only from the live config, with "coins" as the fallback.
     */
    private String replacePlaceholders(String text, int delayValue) {
        return text
                .replace("{price}", formatPrice(getPrice()))
                .replace("{currency}", getConfig().getString("locales." + getLanguage() + ".currency-name", "coins"))
                .replace("{delay}", String.valueOf(delayValue))
                .replace("{freeze-delay}", String.valueOf(getFreezeDurationSeconds()))
                .replace("{invulnerability-delay}", String.valueOf(getInvulnerabilityDurationSeconds()));
    }

    /**
     * An empty list in the live config falls back to the bundled list at the same path.
     */
    private List<String> localizedStringList(String key) {
        String localePath = "locales." + getLanguage() + ".messages." + key;
        List<String> values = getConfig().getStringList(localePath);
        if (values.isEmpty() && bundledConfig != null) {
            values = bundledConfig.getStringList(localePath);
        }
        return values;
    }

    /**
     * The language is lowercased, and a language without a locales section falls back to "en".
     * Example: "RU" becomes "ru" if that section exists.
     */
    private String getLanguage() {
        String language = getConfig().getString("language", "ru").toLowerCase(Locale.ROOT);
        return getConfig().isConfigurationSection("locales." + language) ? language : "en";
    }

    /**
     * The bar is created on first use and then updated on every tick, with the remaining seconds
     * filling {delay} in its title.
     */
    private void updateCountdownBossBar(Player player, int remaining, int total) {
        BossBar bar = countdownBossBars.get(player.getUniqueId());
        if (bar == null) {
            bar = Bukkit.createBossBar(message("countdown-bossbar", remaining), BarColor.YELLOW, BarStyle.SOLID);
            bar.addPlayer(player);
            countdownBossBars.put(player.getUniqueId(), bar);
        }
        bar.setTitle(message("countdown-bossbar", remaining));
        bar.setProgress(progress(remaining, total));
    }

    private void updateFreezeBossBar(Player player, int remaining, int total) {
        BossBar bar = freezeBossBars.get(player.getUniqueId());
        if (bar == null) {
            bar = Bukkit.createBossBar(freezeBossBarTitle(remaining), BarColor.BLUE, BarStyle.SOLID);
            bar.addPlayer(player);
            freezeBossBars.put(player.getUniqueId(), bar);
        }
        bar.setTitle(freezeBossBarTitle(remaining));
        bar.setProgress(progress(remaining, total));
    }

    /**
     * Returns the share of time left, clamped to 0–1. Example: 3 of 10 seconds gives 0.3, and a
     * total of 0 gives 0.
     */
    private double progress(int remaining, int total) {
        if (total <= 0) {
            return 0.0;
        }
        return Math.max(0.0, Math.min(1.0, (double) remaining / total));
    }

    /**
     * Reads only the live config, with a fixed English fallback. Only {freeze-delay} is replaced,
     * and with the remaining seconds rather than the full duration.
     */
    private String freezeBossBarTitle(int remainingSeconds) {
        return colorize(getConfig().getString(
                        "locales." + getLanguage() + ".messages.freeze-bossbar",
                        "&bYou are frozen for &3{freeze-delay} sec.")
                .replace("{freeze-delay}", String.valueOf(remainingSeconds)));
    }

    /**
     * Detaches every viewer from the bar and drops it from the map; a missing entry is ignored.
     */
    private void hideBossBar(Map<UUID, BossBar> bossBars, UUID uuid) {
        BossBar bar = bossBars.remove(uuid);
        if (bar != null) {
            bar.removeAll();
        }
    }

    private void removeAllBossBars(Map<UUID, BossBar> bossBars) {
        for (BossBar bar : bossBars.values()) {
            bar.removeAll();
        }
        bossBars.clear();
    }

    /**
     * Turns & color codes into the section-sign codes that Bukkit text uses.
     */
    private String colorize(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    private void reloadPluginConfig(CommandSender sender) {
        if (!sender.hasPermission("deathback.reload")) {
            sender.sendMessage(message("reload-no-permission"));
            return;
        }
        // reloadConfig rereads the file from disk. The merge then applies the bundled defaults
        // again and writes missing keys back.
        reloadConfig();
        mergeConfigDefaults();
        sender.sendMessage(message("reloaded"));
    }

    private void mergeConfigDefaults() {
        if (bundledConfig != null) {
            getConfig().setDefaults(bundledConfig);
        }
        // copyDefaults with saveConfig writes any key missing from config.yml on disk, both at
        // enable and on every reload.
        getConfig().options().copyDefaults(true);
        saveConfig();
    }

    // Intercepts the bare "/reload" command and reloads only this plugin's config instead
    @EventHandler
    public void onPlayerReloadCommand(PlayerCommandPreprocessEvent event) {
        String command = event.getMessage();
        // Only the exact text "/reload" matches, ignoring case; "/reload confirm" or any other
        // arguments are passed on unchanged.
        if (!command.equalsIgnoreCase("/reload")) {
            return;
        }
        event.setCancelled(true);
        reloadPluginConfig(event.getPlayer());
    }

    @EventHandler
    public void onConsoleReloadCommand(ServerCommandEvent event) {
        String command = event.getCommand();
        // Console commands have no leading slash, so the bare word is compared.
        if (!command.equalsIgnoreCase("reload")) {
            return;
        }
        event.setCancelled(true);
        reloadPluginConfig(event.getSender());
    }

    /**
     * Every top-level key except "expires" is read as a player UUID mapped to a location, with its
     * timestamp under expires.<uuid>. A missing timestamp (0) gets a fresh lifetime and an already
     * past one is dropped; either case marks the file for rewriting. Example: with a 300-second
     * lifetime, an entry without a timestamp gets now + 300000 ms. Bad UUIDs or invalid entries
     * that throw IllegalArgumentException are skipped.
     */
    private void loadLocations() {
        locationsFile = new File(getDataFolder(), "locations.yml");
        locationsConfig = YamlConfiguration.loadConfiguration(locationsFile);
        boolean changed = false;
        long now = System.currentTimeMillis();
        for (String key : locationsConfig.getKeys(false)) {
            if (key.equals("expires")) {
                continue;
            }
            try {
                Location location = locationsConfig.getLocation(key);
                if (location != null && location.getWorld() != null) {
                    UUID uuid = UUID.fromString(key);
                    long expiresAt = locationsConfig.getLong("expires." + key, 0);
                    if (expiresAt <= now) {
                        if (expiresAt == 0) {
                            expiresAt = now + getDeathLocationLifetimeSeconds() * 1000L;
                            changed = true;
                        } else {
                            changed = true;
                            continue;
                        }
                    }
                    deathLocations.put(uuid, location);
                    deathLocationExpiresAt.put(uuid, expiresAt);
                    scheduleDeathLocationExpiry(uuid, expiresAt);
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (changed) {
            saveLocations();
        }
    }

    /**
     * Does nothing until loadLocations has set the file. The config is rebuilt from the in-memory
     * maps on every save, so removed points also disappear from the file.
     */
    private void saveLocations() {
        if (locationsFile == null || locationsConfig == null) {
            return;
        }
        locationsConfig = new YamlConfiguration();
        for (Map.Entry<UUID, Location> entry : deathLocations.entrySet()) {
            String uuid = entry.getKey().toString();
            locationsConfig.set(uuid, entry.getValue());
            locationsConfig.set("expires." + uuid, deathLocationExpiresAt.get(entry.getKey()));
        }
        try {
            locationsConfig.save(locationsFile);
        } catch (IOException exception) {
            getLogger().warning("Не удалось сохранить точки смерти: " + exception.getMessage());
        }
    }

    /**
     * Replaces any earlier point for the player, starts a new lifetime, reschedules the expiry
     * task and writes the file at once.
     */
    private void setDeathLocation(UUID uuid, Location location) {
        deathLocations.put(uuid, location);
        long expiresAt = System.currentTimeMillis() + getDeathLocationLifetimeSeconds() * 1000L;
        deathLocationExpiresAt.put(uuid, expiresAt);
        scheduleDeathLocationExpiry(uuid, expiresAt);
        saveLocations();
    }

    private void scheduleDeathLocationExpiry(UUID uuid, long expiresAt) {
        BukkitTask previous = deathLocationExpiryTasks.remove(uuid);
        if (previous != null) {
            previous.cancel();
        }

        // Milliseconds rounded up to whole ticks (50 ms each)
        long delayTicks = Math.max(1L, ((expiresAt - System.currentTimeMillis()) + 49L) / 50L);
        BukkitTask task = Bukkit.getScheduler().runTaskLater(this,
                () -> expireDeathLocation(uuid, expiresAt), delayTicks);
        deathLocationExpiryTasks.put(uuid, task);
    }

    /**
     * A point whose timestamp equals the current time counts as expired, and finding it expired
     * also removes it.
     */
    private boolean isDeathLocationExpired(UUID uuid) {
        Long expiresAt = deathLocationExpiresAt.get(uuid);
        if (expiresAt == null || expiresAt > System.currentTimeMillis()) {
            return false;
        }
        expireDeathLocation(uuid, expiresAt);
        return true;
    }

    private void expireDeathLocation(UUID uuid, long expectedExpiresAt) {
        Long expiresAt = deathLocationExpiresAt.get(uuid);
        // The timestamp must match the one the task was scheduled with, so an old task does
        // nothing after a newer death replaced the point.
        if (expiresAt == null || expiresAt != expectedExpiresAt) {
            return;
        }
        deathLocations.remove(uuid);
        deathLocationExpiresAt.remove(uuid);
        // The task entry is only dropped, not cancelled, because this runs from that task itself
        // or after its point has already expired.
        deathLocationExpiryTasks.remove(uuid);
        saveLocations();
    }

    /**
     * The countdown timer plus the position the player stood at when it began.
     */
    private record PendingTeleport(BukkitTask task, Location start) {
    }

    /**
     * The freeze timer plus the exact position the player is held at.
     */
    private record FrozenPlayer(BukkitTask task, Location location) {
    }

    /**
     * The timer that ends the grant plus the player's invulnerable flag from before it.
     */
    private record TemporaryInvulnerability(BukkitTask task, boolean wasAlreadyInvulnerable) {
    }

    /**
     * Marks an inventory as the death menu, so handlers can recognise it by its holder type;
     * openDeathMenu sets its inventory after creation.
     */
    private static final class DeathMenuHolder implements InventoryHolder {
        private Inventory inventory;

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
