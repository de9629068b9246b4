// Stands in for Paper's YamlConfiguration: the members the plug-in calls, each handed to bspf's yamlconfiguration.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Set;

import org.bspfsystems.yamlconfiguration.file.FileConfiguration;
import org.bspfsystems.yamlconfiguration.serialization.ConfigurationSerialization;
import org.bukkit.Location;

public class YamlConfiguration {
    static {
        ConfigurationSerialization.registerClass(Location.class);
    }

    private final FileConfiguration yaml;

    public YamlConfiguration() {
        this(new org.bspfsystems.yamlconfiguration.file.YamlConfiguration());
    }

    private YamlConfiguration(FileConfiguration yaml) {
        this.yaml = yaml;
    }

    public static YamlConfiguration loadConfiguration(File file) {
        return new YamlConfiguration(org.bspfsystems.yamlconfiguration.file.YamlConfiguration.loadConfiguration(file));
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        return new YamlConfiguration(org.bspfsystems.yamlconfiguration.file.YamlConfiguration.loadConfiguration(reader));
    }

    public String getString(String path) {
        return yaml.getString(path);
    }

    public String getString(String path, String def) {
        return yaml.getString(path, def);
    }

    public List<String> getStringList(String path) {
        return yaml.getStringList(path);
    }

    public int getInt(String path, int def) {
        return yaml.getInt(path, def);
    }

    public double getDouble(String path, double def) {
        return yaml.getDouble(path, def);
    }

    public long getLong(String path, long def) {
        return yaml.getLong(path, def);
    }

    public boolean getBoolean(String path, boolean def) {
        return yaml.getBoolean(path, def);
    }

    public boolean isConfigurationSection(String path) {
        return yaml.isConfigurationSection(path);
    }

    public Set<String> getKeys(boolean deep) {
        return yaml.getKeys(deep);
    }

    public Location getLocation(String path) {
        return yaml.getSerializable(path, Location.class);
    }

    public void set(String path, Object value) {
        yaml.set(path, value);
    }

    public void save(File file) throws IOException {
        yaml.save(file);
    }

    public void setDefaults(YamlConfiguration defaults) {
        yaml.setDefaults(defaults.yaml);
    }

    public Options options() {
        // Only copy-defaults exists here, while Bukkit's options also cover the header, indent and
        // more.
        return new Options();
    }

    public final class Options {
        public Options copyDefaults(boolean value) {
            yaml.getOptions().setCopyDefaults(value);
            return this;
        }
    }
}
