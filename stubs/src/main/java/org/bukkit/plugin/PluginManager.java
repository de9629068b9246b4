// Stands in for Paper's PluginManager: loads a plug-in from plugin.yml, enables, disables and calls its event handlers.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final Server server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<JavaPlugin, YamlConfiguration> descriptions = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    /**
     * Takes the data folder, not a jar, and reads plugin.yml and its main class from the
     * classpath.
     */
    public JavaPlugin loadPlugin(File dataFolder) throws ReflectiveOperationException {
        YamlConfiguration description = YamlConfiguration.loadConfiguration(new InputStreamReader(
                getClass().getClassLoader().getResourceAsStream("plugin.yml"), StandardCharsets.UTF_8));
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getString("main"))
                .getDeclaredConstructor().newInstance();
        plugin.init(server, dataFolder, description.getString("name"));
        plugins.put(plugin.getName(), plugin);
        descriptions.put(plugin, description);
        return plugin;
    }

    /** Marks a plug-in such as Vault as installed. */
    public void markPresent(String name) {
        JavaPlugin plugin = new JavaPlugin() {
        };
        plugin.init(server, null, name);
        plugins.put(name, plugin);
    }

    public JavaPlugin getPlugin(String name) {
        return plugins.get(name);
    }

    public Collection<JavaPlugin> getPlugins() {
        return plugins.values();
    }

    public boolean declaresCommand(JavaPlugin plugin, String command) {
        return descriptions.containsKey(plugin) && descriptions.get(plugin).isConfigurationSection("commands." + command);
    }

    /** A permission's default in plugin.yml: true, false or op; op only if undeclared. */
    public boolean hasDefaultPermission(String permission, boolean op) {
        for (YamlConfiguration description : descriptions.values()) {
            String value = description.getString("permissions." + permission + ".default");
            if (value != null) {
                return value.equals("true") || value.equals("op") && op;
            }
        }
        return op;
    }

    public void enablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(true);
    }

    public void disablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(false);
        server.getScheduler().cancelTasks(plugin);
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Finds only public methods and keeps no priority or ignoreCancelled, where Bukkit also
        // registers non-public handlers.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new Handler(plugin, listener, method));
            }
        }
    }

    public void callEvent(Event event) {
        for (Handler handler : List.copyOf(handlers)) {
            if (handler.plugin().isEnabled() && handler.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (ReflectiveOperationException exception) {
                    // A handler's exception stops the whole call here, where Paper logs it and
                    // goes on to the next handler.
                    throw new IllegalStateException(exception);
                }
            }
        }
    }

    private record Handler(JavaPlugin plugin, Listener listener, Method method) {
    }
}
