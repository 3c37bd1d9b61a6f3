// Stand-in for Bukkit's JavaPlugin.
package org.bukkit.plugin.java;

import java.io.*;
import java.nio.file.Files;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private File dataFolder;
    private YamlConfiguration config;

    public void init(Server server, File dataFolder) {
        this.server = server;
        this.dataFolder = dataFolder;
    }

    public void onEnable() {}
    public void onDisable() {}

    public boolean isEnabled() { return server.plugin == this; }
    public Server getServer() { return server; }
    public Logger getLogger() { return Logger.getLogger(dataFolder.getName()); }
    public File getDataFolder() { return dataFolder; }
    public Command getCommand(String name) { return server.commands.get(name); }

    public void saveDefaultConfig() {
        dataFolder.mkdirs();
        try {
            Files.copy(getClass().getResourceAsStream("/config.yml"), new File(dataFolder, "config.yml").toPath());
        } catch (IOException alreadyThere) {
        }
    }

    public YamlConfiguration getConfig() {
        // Reads only the file on disk, whereas Bukkit also takes defaults from the jar's
        // config.yml.
        if (config == null) config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        return config;
    }
}
