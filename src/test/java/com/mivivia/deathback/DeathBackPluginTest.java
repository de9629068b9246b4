/*
 * Runs the plug-in end to end through the stub server. Each test prepares config.yml in a
 * temporary data folder, then loads and enables the plug-in. It then drives players through
 * joining, moving, dying, respawning, clicking and typing commands, and advances the scheduler
 * tick by tick. Assertions read what players saw, their menus, boss bars, balances and positions,
 * and the locations.yml the plug-in writes. The helpers share server, economy and plugin, and each
 * enable() swaps in a freshly loaded plug-in instance.
 */
package com.mivivia.deathback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.MemoryEconomy;

import org.bukkit.Server;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.HostPlayer;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the plug-in as the server does: loaded from plugin.yml, events from player actions, time in ticks. */
class DeathBackPluginTest {
    /**
     * JUnit gives each test its own empty folder, and the plug-in is loaded from it, so whatever
     * config.yml or locations.yml a test writes here is what the plug-in reads.
     */
    @TempDir
    Path dataFolder;
    private final Server server = new Server();
    private final MemoryEconomy economy = new MemoryEconomy();
    private JavaPlugin plugin;

    private void enable() throws Exception {
        plugin = server.getPluginManager().loadPlugin(dataFolder.toFile());
        server.getPluginManager().enablePlugin(plugin);
    }

    /** Enables the plug-in with Vault and an economy over the bundled config.yml in English, edited by (old, new) pairs. */
    private void start(String... edits) throws Exception {
        // Files.copy without a replace option throws if config.yml already exists, so start() must
        // run once per test and before anything has written that file.
        Files.copy(getClass().getResourceAsStream("/config.yml"), dataFolder.resolve("config.yml"));
        // The bundled language is ru, and String.replace changes every match, so each edit pair
        // must quote text that appears only where it is meant to apply.
        editConfig("ru\n", "en\n");
        for (int i = 0; i < edits.length; i += 2) {
            editConfig(edits[i], edits[i + 1]);
        }
        // Vault and an Economy service are both put in place before enable(), since the first test
        // shows the plug-in stays disabled without either.
        server.getPluginManager().markPresent("Vault");
        server.getServicesManager().register(Economy.class, economy);
        enable();
    }

    private HostPlayer join(String name, double balance) {
        HostPlayer player = server.join(name, false);
        economy.setBalance(player, balance);
        return player;
    }

    /** A player who died at 100.5 70 100.5 and respawned at the world's spawn. */
    private HostPlayer died(String name, double balance) {
        // Dying at 100.5 70 100.5 makes that the saved point, while respawn moves the player to
        // the spawn at 0.5 64 0.5, so a return shows up as x going back to 100.5.
        HostPlayer player = join(name, balance);
        player.move(100.5, 70, 100.5, 0, 0);
        player.die();
        player.respawn();
        return player;
    }

    private static String last(HostPlayer player) {
        return player.seen.get(player.seen.size() - 1);
    }

    private String back(HostPlayer player) {
        // Returns whatever was seen last, which is the plug-in's reply only when the command sends
        // one.
        server.dispatch(player, "back");
        return last(player);
    }

    private String file(String name) throws Exception {
        return Files.readString(dataFolder.resolve(name));
    }

    private boolean saved(HostPlayer player) throws Exception {
        return file("locations.yml").contains(player.getUniqueId().toString());
    }

    private void editConfig(String old, String replacement) throws Exception {
        Files.writeString(dataFolder.resolve("config.yml"), file("config.yml").replace(old, replacement));
    }

    @Test
    void enablesOnlyWithVaultAndAnEconomyThenRefusesAReturnWithItsReason() throws Exception {
        enable();
        assertFalse(plugin.isEnabled());
        server.getPluginManager().markPresent("Vault");
        enable();
        assertFalse(plugin.isEnabled());
        HostPlayer alex = died("Alex", 100);
        server.tick(2);
        assertNull(alex.getOpenInventory());

        server.getServicesManager().register(Economy.class, economy);
        enable();
        // start() was not used, so this config.yml was written by the plug-in from its bundled
        // copy, still in Russian.
        assertTrue(file("config.yml").contains("language: ru"));
        assertEquals("Нужно 20 монет.", back(died("Steve", 19.99)));
        server.dispatch(server.getConsoleSender(), "back");
        assertEquals("Только для игроков.", server.getConsoleSender().seen.get(0));
        assertEquals("Точка смерти не найдена.", back(alex));
        HostPlayer player = died("Bob", 100);
        player.setPermission("deathback.use", false);
        assertEquals("Нет прав.", back(player));
        player.setPermission("deathback.use", true);
        // The first /back starts a countdown, and the second arrives while it is still running.
        back(player);
        assertEquals("Телепортация уже идёт.", back(player));
    }

    @Test
    void deathIsSavedAndTheMenuOpensAfterRespawnAndCannotBeDismissed() throws Exception {
        start();
        HostPlayer player = died("Steve", 100);
        assertTrue(saved(player));
        // One tick after respawn the menu is not open yet; it appears on the second tick.
        server.tick(1);
        assertNull(player.getOpenInventory());
        server.tick(1);
        Inventory menu = player.getOpenInventory().getTopInventory();
        assertEquals("Return to your death point?", menu.getTitle());
        assertEquals("LIME_WOOL \"Return\" [Price: 20 coins, Wait: 10 sec., Protected: 5 sec.]",
                menu.getItem(3).toString());
        assertTrue(menu.getItem(5).toString().startsWith("RED_WOOL \"Decline\""));
        // click() reports cancellation, so true for slot 0 and for raw slot 40 below the menu
        // means neither click can take or move items.
        assertTrue(player.click(0) && player.click(40));
        player.closeInventory();
        assertEquals("[sound] ENTITY_VILLAGER_NO", last(player));
        server.tick(1);
        assertEquals(menu.getTitle(), player.getOpenInventory().getTopInventory().getTitle());

        player.seen.clear();
        // Dying with the menu open closes it, and with no respawn it must not reopen.
        player.die();
        HostPlayer gone = died("Alex", 100);
        server.tick(2);
        gone.quit();
        server.tick(1);
        assertNull(player.getOpenInventory());
        assertNull(gone.getOpenInventory());
        assertTrue(player.seen.isEmpty());
    }

    @Test
    void returnFromTheMenuCountsDownTakesThePriceAndTeleportsUntilDisabled() throws Exception {
        start();
        HostPlayer player = died("Steve", 100);
        server.tick(2);
        player.click(3);
        assertNull(player.getOpenInventory());
        assertEquals("Returning in 10 sec.", last(player));
        BossBar bar = player.bossBars.get(0);
        assertEquals(BarColor.YELLOW, bar.getColor());
        // After 181 of the 200 countdown ticks, nine whole seconds have passed, so the bar reads 1
        // sec. and its progress is 1 of 10 seconds, 0.1; the price is still untouched.
        server.tick(181);
        assertEquals("§eReturning in 1 sec.", bar.getTitle());
        assertEquals(0.1, bar.getProgress(), 1e-9);
        assertEquals(100.0, economy.getBalance(player));
        server.tick(21);
        assertEquals(80.0, economy.getBalance(player));
        assertEquals(100.5, player.getLocation().getX());
        assertTrue(player.seen.contains("Back for 20 coins."));

        // Deleting the file first shows that disabling writes the still-held point back; disabling
        // also lifts the protection and removes the bar.
        Files.delete(dataFolder.resolve("locations.yml"));
        server.getPluginManager().disablePlugin(plugin);
        assertFalse(player.isInvulnerable());
        assertTrue(player.bossBars.isEmpty());
        assertTrue(saved(player));
    }

    @Test
    void declineClosesTheMenuAndOffersAClickableBack() throws Exception {
        start();
        HostPlayer player = died("Steve", 100);
        server.tick(2);
        player.click(5);
        server.tick(1);
        assertNull(player.getOpenInventory());
        // The reply carries a click event running /back plus hover text, as HostSender renders
        // them.
        assertEquals("Changed your mind? Click /back [click: run_command /back] [hover: Return]",
                last(player));
    }

    @Test
    void afterTheTeleportThePlayerIsFrozenThenInvulnerableUntilTheEarlierStateReturns() throws Exception {
        start();
        HostPlayer player = died("Steve", 100);
        HostPlayer invulnerable = died("Alex", 100);
        HostPlayer gone = died("Bob", 100);
        invulnerable.setInvulnerable(true);
        back(player);
        back(invulnerable);
        back(gone);
        server.tick(202);
        BossBar bar = player.bossBars.get(0);
        assertEquals(BarColor.BLUE, bar.getColor());
        assertEquals("§bFrozen: 3 sec.", bar.getTitle());
        // Moving to x 104 while turning to yaw 90 keeps the old position but takes the new view,
        // so the frozen player may turn but not walk.
        player.move(104, 70, 100.5, 90, 10);
        assertEquals(100.5, player.getLocation().getX());
        assertEquals(90, player.getLocation().getYaw());
        assertTrue(player.breakBlock() && player.pickUpItem());
        assertTrue(player.attack() && player.shoot());
        player.openInventory(new Inventory(null, 9, "chest"));
        assertNull(player.getOpenInventory());

        server.tick(61);
        assertTrue(player.bossBars.isEmpty());
        player.move(104, 70, 100.5, 90, 10);
        assertEquals(104, player.getLocation().getX());
        assertTrue(player.isInvulnerable());
        // The player who quit is reset too. At 61 + 40 = 101 ticks after the teleport, the 5
        // seconds of protection are over, and only the player already invulnerable beforehand
        // keeps it.
        gone.quit();
        server.tick(40);
        assertFalse(player.isInvulnerable() || gone.isInvulnerable());
        assertTrue(invulnerable.isInvulnerable());
    }

    @Test
    void countdownRechecksMoneyAndAFailedTeleportRefunds() throws Exception {
        start();
        HostPlayer spent = died("Steve", 100);
        HostPlayer dead = died("Alex", 100);
        back(spent);
        back(dead);
        economy.setBalance(spent, 10);
        // HostPlayer's teleportAsync completes with false for a dead player, which forces the
        // failed-teleport path.
        dead.die();
        server.tick(202);
        assertEquals("You no longer have 20 coins.", last(spent));
        assertEquals(10.0, economy.getBalance(spent));
        assertEquals("Teleport failed, money refunded.", last(dead));
        assertEquals(100.0, economy.getBalance(dead));
    }

    @Test
    void movingToAnotherBlockCancelsTheCountdownUnlessTurnedOff() throws Exception {
        start();
        HostPlayer player = died("Steve", 100);
        back(player);
        // Spawn 0.5 64 0.5 lies in block 0 64 0. Moving to 0.9 64.5 0.1 floors to the same block,
        // so the countdown goes on, while x 1.2 on the next move floors to block 1 and cancels it.
        player.move(0.9, 64.5, 0.1, 45, 0);
        assertEquals(1, player.bossBars.size());
        player.move(1.2, 64, 0.5, 45, 0);
        assertEquals("You moved, return cancelled.", last(player));
        assertTrue(player.bossBars.isEmpty());

        editConfig("move: true", "move: false");
        server.dispatch(server.getConsoleSender(), "reload");
        back(player);
        player.move(5, 64, 5, 0, 0);
        server.tick(202);
        assertEquals(100.5, player.getLocation().getX());
    }

    @Test
    void deathPointIsRemovedByItsLifetimeButNotByAnOlderDeathsTask() throws Exception {
        start();
        HostPlayer player = died("Steve", 100);
        server.tick(3000);
        player.die();
        server.tick(3001);
        // The first death's expiry has come due by now, yet the point from the later death must
        // still answer.
        assertEquals("Returning in 10 sec.", back(player));
        player.move(9, 64, 9, 0, 0);
        server.tick(3000);
        assertEquals("No death point found.", back(player));
        assertFalse(saved(player));
    }

    @Test
    void savedPointsComeBackAfterARestart() throws Exception {
        HostPlayer fresh = join("Steve", 100);
        HostPlayer pastDue = join("Alex", 0);
        HostPlayer otherWorld = join("Bob", 0);
        HostPlayer soonDue = join("Eve", 0);
        // Each entry mimics Location.serialize with the == type marker so the YAML loader rebuilds
        // a Location; nether is a world the stub server lacks.
        String point = ":\n  ==: org.bukkit.Location\n  world: %s\n  x: 7.5\n  y: 64.0\n  z: 7.5\n  yaw: 0.0\n  pitch: 0.0\n";
        Files.writeString(dataFolder.resolve("locations.yml"), fresh.getUniqueId() + point.formatted("world")
                + pastDue.getUniqueId() + point.formatted("world") + otherWorld.getUniqueId() + point.formatted("nether")
                + soonDue.getUniqueId() + point.formatted("world") + "expires:\n  " + pastDue.getUniqueId() + ": 1\n  "
                + soonDue.getUniqueId() + ": " + (System.currentTimeMillis() + 200) + "\n");
        start();
        assertFalse(saved(pastDue));
        // Only an entry under expires is indented, so the fresh point, written without one, has
        // been given an expiry while loading.
        assertTrue(file("locations.yml").contains("  " + fresh.getUniqueId() + ": "));
        // Expiry is measured in wall-clock milliseconds, so sleeping 300 ms carries soonDue past
        // its 200.
        Thread.sleep(300);
        assertEquals("Your death point has expired.", back(soonDue));
        assertEquals("No death point found.", back(otherWorld));
        back(fresh);
        server.tick(202);
        assertEquals(7.5, fresh.getLocation().getX());
    }

    @Test
    void reloadIsInterceptedForPlayersAndTheConsoleAndNeedsItsPermission() throws Exception {
        start();
        HostPlayer op = server.join("Admin", true);
        HostPlayer player = died("Steve", 5);
        // This edit lowers the price to 5 and deletes the delay-seconds line.
        editConfig("price: 20.0\ndelay-seconds: 10", "price: 5.0");
        server.dispatch(player, "reload");
        assertEquals("No permission to reload.", last(player));
        server.dispatch(op, "reload");
        assertEquals("Config reloaded.", last(op));
        // Reloading puts the deleted key back from the bundled defaults.
        assertTrue(file("config.yml").contains("delay-seconds: 10"));
        assertEquals("Returning in 10 sec.", back(player));
        server.dispatch(server.getConsoleSender(), "reload");
        server.dispatch(op, "deathback:reload");
        // The namespaced command also reaches the plug-in, giving op a second reply.
        assertEquals(2, op.seen.size());
        assertEquals("Config reloaded.", server.getConsoleSender().seen.get(0));
    }

    @Test
    void anUnknownLanguageFallsBackToEnglishAndMissingKeysToTheBundledCopy() throws Exception {
        start("language: en", "language: xx", "price: 20.0", "price: 12.5",
                "      no-death-location: \"&cNo death point found.\"\n", "");
        // The price is shown with two decimals, so 12.5 prints as 12.50.
        assertEquals("You need 12.50 coins.", back(died("Steve", 0)));
        assertEquals("No death point found.", back(join("Alex", 0)));
    }
}
