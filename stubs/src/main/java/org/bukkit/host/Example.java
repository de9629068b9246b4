// Stands in for the Paper server's start: Vault, an economy and the plug-in, then one action a line from standard input.
package org.bukkit.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.MemoryEconomy;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.boss.BossBar;
import org.bukkit.command.HostSender;
import org.bukkit.entity.HostPlayer;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Drives the server from standard input instead of real clients. Each line joins a fake player,
 * runs a player action or command, dispatches a console command or advances ticks. After each line
 * it prints new messages and any changed player state.
 */
public final class Example {
    private final Server server = new Server();
    private final MemoryEconomy economy = new MemoryEconomy();
    private final Map<String, HostPlayer> players = new LinkedHashMap<>();
    private final Map<HostPlayer, String> shown = new HashMap<>();

    public static void main(String[] args) throws Exception {
        new Example().run(new BufferedReader(new InputStreamReader(System.in)));
    }

    private void run(BufferedReader input) throws Exception {
        server.getPluginManager().markPresent("Vault");
        server.getServicesManager().register(Economy.class, economy);
        // Loads the plug-in from a fixed data folder instead of scanning a plugins directory for
        // jars.
        JavaPlugin plugin = server.getPluginManager().loadPlugin(new File("target/server/plugins/DeathBack"));
        server.getPluginManager().enablePlugin(plugin);
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            System.out.println("> " + line);
            try {
                act(line.trim().split(" +"));
            } catch (IllegalArgumentException | IndexOutOfBoundsException exception) {
                System.out.println("usage: join NAME BALANCE [op] | NAME ACTION (see README) | console COMMAND | wait TICKS");
            }
            report();
        }
        server.getPluginManager().disablePlugin(plugin);
    }

    private void act(String[] words) {
        if (words[0].equals("join")) {
            HostPlayer player = server.join(words[1], words.length > 3);
            players.put(words[1], player);
            economy.setBalance(player, Double.parseDouble(words[2]));
        } else if (words[0].equals("wait")) {
            // "wait 3" advances three single ticks and reports after each one, so each message
            // shows on the tick it was sent.
            for (int tick = Integer.parseInt(words[1]); tick > 0; tick--) {
                server.tick(1);
                report();
            }
        } else if (words[0].equals("console")) {
            server.dispatch(server.getConsoleSender(), words[1]);
        } else if (words[1].startsWith("/")) {
            server.dispatch(player(words[0]), String.join(" ", words).substring(words[0].length() + 2));
        } else {
            HostPlayer player = player(words[0]);
            switch (words[1]) {
                case "move" -> move(player, words);
                case "die" -> player.die();
                case "respawn" -> player.respawn();
                case "close" -> player.closeInventory();
                case "quit" -> player.quit();
                case "click" -> cancelled(player, words, player.click(Integer.parseInt(words[2])));
                case "break" -> cancelled(player, words, player.breakBlock());
                case "pickup" -> cancelled(player, words, player.pickUpItem());
                case "attack" -> cancelled(player, words, player.attack());
                case "shoot" -> cancelled(player, words, player.shoot());
                default -> throw new IllegalArgumentException(words[1]);
            }
        }
    }

    private static void move(HostPlayer player, String[] words) {
        boolean turn = words.length > 6;
        player.move(Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]),
                turn ? Float.parseFloat(words[5]) : 0, turn ? Float.parseFloat(words[6]) : 0);
        System.out.println(player.getName() + " is at " + player.getLocation());
    }

    private static void cancelled(HostPlayer player, String[] words, boolean cancelled) {
        System.out.println(player.getName() + ": " + words[1] + (cancelled ? " cancelled" : " done"));
    }

    private HostPlayer player(String name) {
        if (!players.containsKey(name)) {
            throw new IllegalArgumentException(name);
        }
        return players.get(name);
    }

    /** Prints what each sender saw since the last report, and a player's state when it changes. */
    private void report() {
        print("console", server.getConsoleSender());
        for (HostPlayer player : players.values()) {
            print(player.getName(), player);
            String state = "balance " + economy.getBalance(player) + (player.isInvulnerable() ? " | invulnerable" : "");
            for (BossBar bar : player.bossBars) {
                state += String.format(Locale.ROOT, " | %s boss bar \"%s\" %.2f", bar.getColor(),
                        ChatColor.stripColor(bar.getTitle()), bar.getProgress());
            }
            if (!state.equals(shown.put(player, state))) {
                System.out.println(player.getName() + ": " + state);
            }
        }
    }

    private static void print(String name, HostSender sender) {
        sender.seen.forEach(line -> System.out.println(name + ": " + line));
        sender.seen.clear();
    }
}
