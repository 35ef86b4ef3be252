/*
 * Plugin entry point that registers the clearchat command and loads config.yml from the plugin's
 * data folder, copying the bundled default the first time. Each message text and the lineToClear
 * count are cached in fields, and the command reads them through getters every time it runs. A
 * reload reruns the same create-and-load path, so the command sees new values on its next use.
 * Load and copy errors are only printed, so the fields keep whatever they held before.
 */
package me.galrorel.ProxyClearChat;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class ProxyClearChat extends Plugin {

    @Override
	public void onEnable() {
		// The command keeps a reference to this instance rather than copies of the values, so what
		// createConfig loads now or on a later reload reaches it.
		ProxyServer.getInstance().getPluginManager().registerCommand(this, new ClearChatCommand(this));
        createConfig();
    }

    private void createConfig() {
        // Makes sure the data folder exists so the default file can be copied into it.
        if (!getDataFolder().exists())
            getDataFolder().mkdirs();
        File file = new File(getDataFolder(), "config.yml");
        // The default is copied only when no file exists, so an edited config is never overwritten
        // and a deleted one is restored on the next reload.
        if (!file.exists()) {
            getLogger().info("Config.yml not found, creating!");
            try {
                Files.copy(getResourceAsStream("config.yml"), file.toPath());
            } catch (IOException e) {
                // A failed copy is only printed; loadConfig still runs and reports its own error
                // if the file is absent.
                e.printStackTrace();
            }
        }
        loadConfig(file);
    }

    private void loadConfig(File file) {
        try {
            // If parsing throws, none of the assignments below run, so every field keeps its
            // previous value: the last good load, or null and 0 if none has succeeded.
            config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
            noPermission = config.getString("message.noPermission");
            help = config.getString("message.help");
            playerSpecify = config.getString("message.playerSpecify");
            targetNotOnline = config.getString("message.targetNotOnline");
            targetExempt = config.getString("message.targetExempt");
            targetExemptNotify = config.getString("message.targetExemptNotify");
            targetCleared = config.getString("message.targetCleared");
            targetGotCleared = config.getString("message.targetGotCleared");
            meCleared = config.getString("message.meCleared");
            serverClearedNotify = config.getString("message.serverClearedNotify");
            serverCleared = config.getString("message.serverCleared");
            serverClearedExempt = config.getString("message.serverClearedExempt");
            serverInvalid = config.getString("message.serverInvalid");
            serverConsole = config.getString("message.serverConsole");
            globalCleared = config.getString("message.globalCleared");
            globalExempt = config.getString("message.globalExempt");
            reload = config.getString("message.reload");
            serverClearedFromConsole = config.getString("message.serverClearedFromConsole");
            globalClearedFromConsole = config.getString("message.globalClearedFromConsole");
            serverNoPermission = config.getString("message.serverNoPermission");
            // The command sends getLine() + 1 blank messages for each clear, because its loops use
            // <=.
            line = config.getInt("lineToClear");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the same path as startup, including restoring a missing config.yml from the bundled
     * default.
     */
    public void reload() {
        createConfig();
    }

    @Override
	public void onDisable() {
    }

    /**
     * Holds the last configuration that parsed; only loadConfig reads it.
     */
    private Configuration config;

    /**
     * Each message getter returns the raw configured text; colour translation and placeholder
     * filling happen in the command.
     */
    public String getMessageNoPermission() {
        return noPermission;
    }

    public String getMessageHelp() {
        return help;
    }

    public String getMessagePlayerSpecify() {
        return playerSpecify;
    }

    public String getMessageTargetNotOnline() {
        return targetNotOnline;
    }

    public String getMessageTargetExempt() {
        return targetExempt;
    }

    public String getMessageTargetExemptNotify() {
        return targetExemptNotify;
    }

    public String getMessageTargetCleared() {
        return targetCleared;
    }

    public String getMessageTargetGotCleared() {
        return targetGotCleared;
    }

    public String getMessageGlobalExempt() {
        return globalExempt;
    }

    public String getMessageGlobalCleared() {
        return globalCleared;
    }

    public String getMessageServerConsole() {
        return serverConsole;
    }

    public String getMessageServerInvalid() {
        return serverInvalid;
    }

    public String getMessageServerClearedExempt() {
        return serverClearedExempt;
    }

    public String getMessageServerCleared() {
        return serverCleared;
    }

    public String getMessageServerClearedNotify() {
        return serverClearedNotify;
    }

    public String getMessageMeCleared() {
        return meCleared;
    }

    public int getLine() {
        return line;
    }

    public String getMessageReload() {
        return reload;
    }

    public String getMessageServerClearedFromConsole() {
        return serverClearedFromConsole;
    }

    public String getMessageGlobalClearedFromConsole() {
        return globalClearedFromConsole;
    }

    public String getMessageServerNoPermission() {
        return serverNoPermission;
    }

    /**
     * Filled by loadConfig and null until the first successful load.
     */
    private String noPermission;
    private String help;
    private String playerSpecify;
    private String targetNotOnline;
    private String targetExempt;
    private String targetExemptNotify;
    private String targetCleared;
    private String targetGotCleared;
    private String meCleared;
    private String serverClearedNotify;
    private String serverCleared;
    private String serverClearedExempt;
    private String serverInvalid;
    private String serverConsole;
    private String globalCleared;
    private String globalExempt;
    private String reload;
    private String serverClearedFromConsole;
    private String globalClearedFromConsole;
    private String serverNoPermission;
    private int line;
}
