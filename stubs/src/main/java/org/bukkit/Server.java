// Stands in for the Paper server: its world, players, plug-ins, services, ticks and typed commands.
package org.bukkit;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.HostSender;
import org.bukkit.entity.HostPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final World world = new World("world");
    private final Map<UUID, HostPlayer> players = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager(this);
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final HostSender console = new HostSender() {
        @Override
        public boolean hasPermission(String permission) {
            // Grants every permission, even one whose default is false, which Paper's console, as
            // an op, would not have.
            return true;
        }
    };

    public Server() {
        Bukkit.setServer(this);
    }

    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    public Player getPlayer(UUID uuid) {
        return players.get(uuid);
    }

    public HostPlayer join(String name, boolean op) {
        HostPlayer player = new HostPlayer(this, name, world.getSpawnLocation(), op);
        players.put(player.getUniqueId(), player);
        return player;
    }

    public void quit(HostPlayer player) {
        players.remove(player.getUniqueId());
    }

    public HostSender getConsoleSender() {
        return console;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    /** A command line typed without "/"; unless its event is cancelled, the plug-in declaring it runs it. */
    public void dispatch(CommandSender sender, String line) {
        // Only plug-in commands can run here, so a reload no plug-in intercepts ends as an unknown
        // command, unlike Paper, where reload is built in.
        Event event = sender instanceof Player player
                ? new PlayerCommandPreprocessEvent(player, "/" + line)
                : new ServerCommandEvent(sender, line);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        String[] words = line.trim().split(" +");
        String label = words[0].toLowerCase(Locale.ROOT);
        for (JavaPlugin plugin : pluginManager.getPlugins()) {
            String prefix = plugin.getName().toLowerCase(Locale.ROOT) + ":";
            String name = label.startsWith(prefix) ? label.substring(prefix.length()) : label;
            if (plugin.isEnabled() && pluginManager.declaresCommand(plugin, name)) {
                plugin.onCommand(sender, new Command(name), words[0], Arrays.copyOfRange(words, 1, words.length));
                return;
            }
        }
        sender.sendMessage("Unknown command: " + words[0]);
    }
}
