// Stand-in for Bukkit's YamlConfiguration: BungeeCord's configuration does the work.
package org.bukkit.configuration.file;

import java.io.*;
import net.md_5.bungee.config.*;

public class YamlConfiguration {
    public static final ConfigurationProvider YAML = ConfigurationProvider.getProvider(net.md_5.bungee.config.YamlConfiguration.class);

    private Configuration config = new Configuration();

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration result = new YamlConfiguration();
        try { result.config = YAML.load(file); } catch (IOException missing) {}
        return result;
    }

    public boolean isSet(String path) { return config.contains(path); }

    /**
     * Writes the default straight into the values, so save stores it, whereas Bukkit keeps
     * defaults apart.
     */
    public void addDefault(String path, Object value) { if (!isSet(path)) config.set(path, value); }
    public boolean getBoolean(String path, boolean def) { return config.getBoolean(path, def); }
    public String getString(String path) { return config.getString(path, null); }
    public YamlConfigurationOptions options() { return new YamlConfigurationOptions(); }

    public void save(File file) throws IOException {
        file.getParentFile().mkdirs();
        YAML.save(config, file);
    }
}
