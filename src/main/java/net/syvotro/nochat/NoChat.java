/*
 * Lets players mute chat for themselves and lets admins lock chat for the whole server. The
 * `nochat` command flips two pieces of shared state: a server-wide flag and a set of muted player
 * UUIDs. The chat event reads that state to cancel what players send. Each player's Netty channel
 * also gets a handler, reached by reflection and added on enable or join and removed on quit or
 * disable. For muted players, the handler drops outgoing chat and title packets whose plain text
 * does not start with the color-stripped prefix.
 */
package net.syvotro.nochat;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bstats.bukkit.Metrics;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class NoChat extends JavaPlugin implements Listener, CommandExecutor {

    /**
     * Identifier handed to the bStats Metrics constructor in onEnable.
     */
    private static final int BSTATS_PLUGIN_ID = 35294;

    /**
     * Toggled by "/nochat server"; while true, onPlayerChat cancels chat from anyone without
     * nochat.admin.
     */
    private boolean serverChatDisabled = false;
    /**
     * A concurrent set because it is read from the async chat event and the Netty write handler
     * while the command changes it. onQuit never removes entries, so a mute lasts across
     * reconnects until the plugin is reloaded.
     */
    private final Set<UUID> mutedPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Translated once on enable; the packet filter compares against its color-stripped form.
     */
    private String prefix;

    @Override
    public void onEnable() {
        new Metrics(this, BSTATS_PLUGIN_ID);

        // Writing the default config first means messages.prefix is read from the bundled defaults
        // on first run.
        saveDefaultConfig();
        String rawPrefix = getConfig().getString("messages.prefix");
        prefix = ChatColor.translateAlternateColorCodes('&', rawPrefix);
        
        getCommand("nochat").setExecutor(this);
        getServer().getPluginManager().registerEvents(this, this);

        // Players already online get no join event, so they are hooked here.
        for (Player player : getServer().getOnlinePlayers()) {
            injectPlayer(player);
        }

        getLogger().info("NoChat enabled. Absolute silence mode active.");
    }

    @Override
    public void onDisable() {
        // Takes the anonymous handler, which holds this plugin instance, out of every live
        // pipeline.
        for (Player player : getServer().getOnlinePlayers()) {
            removePlayer(player);
        }
    }

    /**
     * A missing path gives "", so the player sees only the prefix; "&c" style codes become
     * section-sign colors.
     */
    private String getMsg(String path) {
        String msg = getConfig().getString("messages." + path);
        if (msg == null) return "";
        return ChatColor.translateAlternateColorCodes('&', msg);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only a single argument equal to "server" in any case takes the admin path; any other
        // arguments fall through to the personal toggle.
        if (args.length == 1 && args[0].equalsIgnoreCase("server")) {
            if (!sender.hasPermission("nochat.admin")) {
                sender.sendMessage(prefix + getMsg("no-permission"));
                return true;
            }

            serverChatDisabled = !serverChatDisabled;
            
            // %player% becomes the sender's name, or the console-name message when the sender is
            // not a player.
            String playerName = (sender instanceof Player) ? sender.getName() : getMsg("console-name");
            String statusPath = serverChatDisabled ? "server-chat-disabled" : "server-chat-enabled";
            
            String broadcast = prefix + getMsg(statusPath).replace("%player%", playerName);
            getServer().broadcastMessage(broadcast);
            return true;
        }

        if (!(sender instanceof Player)) {
            sender.sendMessage("Only players can use this.");
            return true;
        }
        Player player = (Player) sender;
        UUID uuid = player.getUniqueId();

        // Each use flips membership: the first call mutes and the second unmutes.
        if (mutedPlayers.contains(uuid)) {
            mutedPlayers.remove(uuid);
            player.sendMessage(prefix + getMsg("player-chat-enabled"));
        } else {
            mutedPlayers.add(uuid);
            player.sendMessage(prefix + getMsg("player-chat-disabled"));
        }
        return true;
    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();

        // The lock is checked first and returns, so a muted non-admin gets server-chat-locked
        // rather than personal-chat-locked. Admins skip the lock but are still stopped by their
        // own mute.
        if (serverChatDisabled && !player.hasPermission("nochat.admin")) {
            event.setCancelled(true);
            player.sendMessage(prefix + getMsg("server-chat-locked"));
            return;
        }

        // This only blocks what the player sends; incoming chat is filtered by the pipeline
        // handler.
        if (mutedPlayers.contains(player.getUniqueId())) {
            event.setCancelled(true);
            player.sendMessage(prefix + getMsg("personal-chat-locked"));
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        injectPlayer(event.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        removePlayer(event.getPlayer());
    }

    /**
     * Walks getHandle, then playerConnection, networkManager and channel; any failure is logged
     * and leaves the player unhooked.
     */
    private void injectPlayer(Player player) {
        try {
            Object handle = getHandle(player);
            Object connection = getField(handle, "playerConnection");
            Object networkManager = getField(connection, "networkManager");
            Channel channel = (Channel) getField(networkManager, "channel");

            // Adding a second handler under the same name would make addBefore throw, so rehooking
            // is skipped.
            if (channel.pipeline().get("nochat_handler") != null) return;

            // Drops outgoing chat and title packets for muted players, except the plugin's own messages
            channel.pipeline().addBefore("packet_handler", "nochat_handler", new ChannelDuplexHandler() {
                @Override
                public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
                    // Mute is checked on every write, so toggling takes effect without rehooking.
                    if (mutedPlayers.contains(player.getUniqueId())) {
                        String className = msg.getClass().getSimpleName();
                        
                        // Packets are matched by simple class name; all other packet types pass
                        // through.
                        if (className.equals("PacketPlayOutChat") || className.equals("PacketPlayOutTitle")) {
                            String text = serializePacket(msg);
                            // Let the plugin's own messages through: they start with the prefix.
                            if (text != null && text.startsWith(ChatColor.stripColor(prefix))) {
                                super.write(ctx, msg, promise);
                            }
                            // Text that lacks the prefix, or could not be read (null), drops the
                            // packet.
                            return;
                        }
                    }
                    super.write(ctx, msg, promise);
                }
            });

        } catch (Exception e) {
            getLogger().warning("Could not hook " + player.getName() + ": " + e);
        }
    }

    /**
     * Uses the same reflective walk, but failures are swallowed without logging.
     */
    private void removePlayer(Player player) {
        try {
            Object handle = getHandle(player);
            Object connection = getField(handle, "playerConnection");
            Object networkManager = getField(connection, "networkManager");
            Channel channel = (Channel) getField(networkManager, "channel");
            if (channel.pipeline().get("nochat_handler") != null) {
                channel.pipeline().remove("nochat_handler");
            }
        } catch (Exception ignored) {}
    }

    private Object getHandle(Player player) throws Exception {
        return player.getClass().getMethod("getHandle").invoke(player);
    }
    /**
     * getField finds only public fields, inherited ones included; a non-public field throws
     * NoSuchFieldException.
     */
    private Object getField(Object obj, String name) throws Exception {
        Field field = obj.getClass().getField(name);
        return field.get(obj);
    }

    /**
     * getDeclaredField does not search superclasses, so "a" and "b" must be declared on the packet
     * class itself. Any failure returns null, and the caller then drops the packet.
     */
    private String serializePacket(Object packet) {
        try {
            Field fieldA = null;
            try {
                fieldA = packet.getClass().getDeclaredField("a"); 
            } catch (Exception ignored) {}
            Field fieldB = null;
            try {
                fieldB = packet.getClass().getDeclaredField("b");
            } catch (Exception ignored) {}
            // When both fields exist, a wins.
            Field target = (fieldA != null) ? fieldA : fieldB;

            if (target == null) return null;
            // Declared fields may be private, so access is opened before reading.
            target.setAccessible(true);
            Object component = target.get(packet);
            
            if (component == null) return null;
            // The text used for prefix matching is the plain text, without colors.
            return (String) component.getClass().getMethod("getString").invoke(component);

        } catch (Exception e) {
            return null;
        }
    }
}
