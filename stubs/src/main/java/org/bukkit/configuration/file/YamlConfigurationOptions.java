// Stand-in for Bukkit's YamlConfigurationOptions: a save writes the defaults, no header.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {

    public YamlConfigurationOptions header(String header) { return this; }
    public YamlConfigurationOptions copyDefaults(boolean copyDefaults) { return this; }
}
