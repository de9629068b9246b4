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
        Files.copy(getClass().getResourceAsStream("/config.yml"), dataFolder.resolve("config.yml"));
        editConfig("ru\n", "en\n");
        for (int i = 0; i < edits.length; i += 2) {
            editConfig(edits[i], edits[i + 1]);
        }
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
        assertTrue(file("config.yml").contains("language: ru"));
        assertEquals("Нужно 20 монет.", back(died("Steve", 19.99)));
        server.dispatch(server.getConsoleSender(), "back");
        assertEquals("Только для игроков.", server.getConsoleSender().seen.get(0));
        assertEquals("Точка смерти не найдена.", back(alex));
        HostPlayer player = died("Bob", 100);
        player.setPermission("deathback.use", false);
        assertEquals("Нет прав.", back(player));
        player.setPermission("deathback.use", true);
        back(player);
        assertEquals("Телепортация уже идёт.", back(player));
    }
}
