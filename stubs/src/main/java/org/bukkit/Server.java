// Stand-in for the Minecraft server: loads the plug-in, keeps the players and runs console lines.
package org.bukkit;

import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;
import java.io.File;
import java.net.*;
import java.util.*;
import net.md_5.bungee.config.Configuration;
import org.bukkit.command.*;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.player.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;

public class Server implements PluginManager, CommandSender {
    public final List<String> log = new ArrayList<>();
    public final Map<String, Command> commands = new HashMap<>();
    public JavaPlugin plugin;
    private final File pluginsFolder;
    private final List<Listener> listeners = new ArrayList<>();
    private final Map<String, CraftPlayer> players = new HashMap<>();
    private final Set<String> ops = new HashSet<>();

    public Server(File folder) { pluginsFolder = new File(folder, "plugins"); }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        for (File jar : server.pluginsFolder.listFiles((folder, name) -> name.endsWith(".jar"))) server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}));
        Scanner in = new Scanner(System.in);
        while (in.hasNextLine()) server.dispatch(in.nextLine());
        server.dispatch("stop");
    }

    public void load(ClassLoader loader) throws Exception {
        Configuration description = YamlConfiguration.YAML.load(loader.getResourceAsStream("plugin.yml"));
        for (String command : description.getSection("commands").getKeys()) commands.put(command, new Command());
        plugin = (JavaPlugin) loader.loadClass(description.getString("main")).newInstance();
        plugin.init(this, new File(pluginsFolder, description.getString("name")));
        plugin.onEnable();
    }

    public void dispatch(String line) throws Exception {
        String[] words = line.split(" ", 3);
        CraftPlayer player = players.get(words[0].replace(":", ""));
        if (words[0].equals("join")) {
            players.put(words[1], new CraftPlayer(words[1]));
            callEvent(new PlayerJoinEvent(players.get(words[1])));
        } else if (words[0].equals("quit")) {
            callEvent(new PlayerQuitEvent(players.remove(words[1])));
        } else if (words[0].equals("op")) {
            ops.add(words[1]);
        } else if (words[0].equals("title")) {
            players.get(words[1]).send(new PacketPlayOutTitle(words[2]), words[2]);
        } else if (line.equals("reload") || line.equals("stop")) {
            JavaPlugin disabled = plugin;
            plugin = null;
            disabled.onDisable();
            listeners.clear();
            commands.clear();
            if (line.equals("stop")) System.exit(0);
            // Reuses the same class loader, so static fields keep their values, whereas a Bukkit
            // reload loads the plug-in jars anew.
            load(disabled.getClass().getClassLoader());
        } else if (player == null || words[1].startsWith("/")) {
            String[] args = line.substring(line.indexOf('/') + 1).split(" ");
            CommandSender sender = player == null ? this : player;
            if (!commands.containsKey(args[0])) sender.sendMessage("Unknown command.");
            else commands.get(args[0]).execute(sender, args[0], Arrays.copyOfRange(args, 1, args.length));
        } else if (!callEvent(new AsyncPlayerChatEvent(player)).isCancelled()) {
            broadcastMessage("<" + line.replaceFirst(": ", "> "));
        }
    }

    private <T> T callEvent(T event) throws Exception {
        for (Listener listener : listeners) {
            for (java.lang.reflect.Method method : listener.getClass().getMethods()) {
                // Handlers run in registration order with no priority, and ignoreCancelled is not
                // honoured, unlike Bukkit.
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0] == event.getClass()) {
                    method.invoke(listener, event);
                }
            }
        }
        return event;
    }

    public void registerEvents(Listener listener, Plugin plugin) { listeners.add(listener); }
    public PluginManager getPluginManager() { return this; }
    public Collection<CraftPlayer> getOnlinePlayers() { return players.values(); }
    public boolean hasPermission(String name) { return true; }
    public String getName() { return "CONSOLE"; }

    public void sendMessage(String message) {
        System.out.println(message);
        log.add(message);
    }

    public void broadcastMessage(String message) {
        for (CraftPlayer player : players.values()) player.sendMessage(message);
        sendMessage(message);
    }

    // Its own handle, connection and network manager, under 1.16 names.
    public class CraftPlayer implements Player {
        public final CraftPlayer playerConnection = this;
        public final CraftPlayer networkManager = this;
        public final EmbeddedChannel channel = new EmbeddedChannel();
        private final String name;

        CraftPlayer(String name) {
            this.name = name;
            channel.pipeline().addLast("packet_handler", new ChannelInboundHandlerAdapter());
        }

        public CraftPlayer getHandle() { return this; }
        public String getName() { return name; }
        /**
         * Derived from the bare name, whereas Bukkit gives players their account UUID.
         */
        public UUID getUniqueId() { return UUID.nameUUIDFromBytes(name.getBytes()); }
        /**
         * Ignores which permission is asked, so only op names pass, whereas Bukkit checks the node
         * and its default.
         */
        public boolean hasPermission(String permission) { return ops.contains(name); }
        public void sendMessage(String message) { send(new PacketPlayOutChat(message), message); }

        // The client gets only what leaves the channel.
        void send(Object packet, String text) {
            channel.writeAndFlush(packet);
            if (channel.readOutbound() != null) Server.this.sendMessage("[" + name + "] " + text);
        }
    }

    static class PacketPlayOutChat {
        private final ChatComponentText a;
        PacketPlayOutChat(String a) { this.a = new ChatComponentText(a); }
    }

    public static class ChatComponentText {
        private final String text;
        ChatComponentText(String text) { this.text = text; }
        public String getString() { return ChatColor.stripColor(text); }
    }

    // The title action is in a, its text in b.
    static class PacketPlayOutTitle {
        private final String a = "TITLE";
        private final String b;
        PacketPlayOutTitle(String b) { this.b = b; }
    }
}
