// A stand-in for the BungeeCord proxy, not part of the plug-in. It does the host's part and no more: the API's own
// PluginManager loads the jars in a plugins folder, the online players, their servers and permissions come from the
// command line, and each line of input is a command typed by a player or the console.

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer {

    private final Logger logger = Logger.getLogger("StandInProxy");
    private final File pluginsFolder;
    private final PluginManager pluginManager = new PluginManager(this);
    private final Map<String, ProxiedPlayer> players = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, ServerInfo> servers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final CommandSender console = sender(CommandSender.class, "CONSOLE", null, null);

    /** Players are given as NAME@SERVER or NAME@SERVER:PERM,PERM,... */
    public StandInProxy(File pluginsFolder, String... players) {
        this.pluginsFolder = pluginsFolder;
        for (String player : players) {
            String[] name = player.split("@", 2), server = name[1].split(":", 2);
            ServerInfo info = servers.computeIfAbsent(server[0], serverName -> stub(ServerInfo.class,
                    (proxy, method, args) -> method.getName().equals("equals") ? proxy == args[0] : serverName));
            Set<String> permissions = new HashSet<>(server.length > 1 ? Arrays.asList(server[1].split(",")) : Collections.emptyList());
            this.players.put(name[0], sender(ProxiedPlayer.class, name[0], info, permissions));
        }
        ProxyServer.setInstance(this);
        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    public static void main(String[] args) throws Exception {
        StandInProxy proxy = new StandInProxy(new File("plugins"), args);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null; )
            proxy.type(line);
    }

    /** A typed line: the sender (a player's name, or console), then the command without a slash. */
    public void type(String line) {
        String[] words = line.split(" ", 2);
        CommandSender sender = words[0].equalsIgnoreCase("console") ? console : players.get(words[0]);
        if (sender == null)
            System.out.println("Unknown sender: " + words[0]);
        else if (!pluginManager.dispatchCommand(sender, words.length > 1 ? words[1] : ""))
            System.out.println("Unknown command: " + line);
    }

    /** A player or the console; null permissions means every permission, as the console has. */
    private static <T extends CommandSender> T sender(Class<T> type, String name, ServerInfo info, Set<String> permissions) {
        Server server = stub(Server.class, (proxy, method, args) -> info);
        return stub(type, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getName":
                    return name;
                case "hasPermission":
                    return permissions == null || permissions.contains(args[0]);
                case "getServer":
                    return server;
                case "sendMessage":
                    String text = args[0] instanceof BaseComponent ? ((BaseComponent) args[0]).toPlainText() : (String) args[0];
                    System.out.println("[" + name + "] " + ChatColor.stripColor(text));
                    return null;
                default:
                    return null;
            }
        });
    }

    private static <T> T stub(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(StandInProxy.class.getClassLoader(), new Class<?>[] { type }, handler));
    }

    @Override
    public String getTranslation(String name, Object... args) {
        // Gives back the key unchanged, where BungeeCord looks it up in its message bundle and
        // formats it with the args.
        return name;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return players.values();
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return players.get(name);
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        return servers;
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        return servers.get(name);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public File getPluginsFolder() {
        return pluginsFolder;
    }

    @Override
    public Collection<String> getDisabledCommands() {
        return Collections.emptyList();
    }

    /** Only isLogCommands is asked, by dispatchCommand. */
    @Override
    public ProxyConfig getConfig() {
        // Every ProxyConfig method answers false here, where BungeeCord's answers come from its
        // own config.yml.
        return stub(ProxyConfig.class, (proxy, method, args) -> false);
    }

    // What follows is not called by the plug-in or by the PluginManager's calls that the stand-in makes.
    @Override public String getName() { return "StandInProxy"; }
    @Override public String getVersion() { return null; }
    @Override public ProxiedPlayer getPlayer(UUID uuid) { return null; }
    @Override public ConfigurationAdapter getConfigurationAdapter() { return null; }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { }
    @Override public ReconnectHandler getReconnectHandler() { return null; }
    @Override public void setReconnectHandler(ReconnectHandler handler) { }
    @Override public void stop() { }
    @Override public void stop(String reason) { }
    @Override public void registerChannel(String channel) { }
    @Override public void unregisterChannel(String channel) { }
    @Override public Collection<String> getChannels() { return null; }
    @Override public String getGameVersion() { return null; }
    @Override public int getProtocolVersion() { return 0; }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return null; }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return null; }
    /**
     * No scheduler, unlike BungeeCord, which gives plug-ins one to run tasks on.
     */
    @Override public TaskScheduler getScheduler() { return null; }
    @Override public int getOnlineCount() { return players.size(); }
    /**
     * The broadcast methods send nothing, where BungeeCord sends the message to every online
     * player.
     */
    @Override public void broadcast(String message) { }
    @Override public void broadcast(BaseComponent... message) { }
    @Override public void broadcast(BaseComponent message) { }
    /**
     * Gives null, where BungeeCord gives a collection of the players whose names match.
     */
    @Override public Collection<ProxiedPlayer> matchPlayer(String name) { return null; }
    @Override public Title createTitle() { return null; }
    @Override public Unsafe unsafe() { return null; }
}
