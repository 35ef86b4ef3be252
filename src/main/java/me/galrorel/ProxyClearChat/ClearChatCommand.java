/*
 * Handles the proxy-wide clearchat command, picking an action from the first argument: clear one
 * named player, every player, the players on one backend server, or the sender alone, or reload
 * the configuration. Chat is cleared by sending a run of single-space messages and then a
 * configured notice. Players holding clearchat.exempt get a notice instead and keep their chat.
 * Every text is read from the plugin instance when it is used, has its & colour codes translated,
 * and has %player% and %server% filled in, so changes made by a reload show on the next run.
 */
package me.galrorel.ProxyClearChat;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

/**
 * Holds a reference to the plugin only to read message texts and the line count, and to trigger a
 * reload.
 */
public class ClearChatCommand extends Command {

    private ProxyClearChat main;
	
	public ClearChatCommand(ProxyClearChat main) {
		// Registers under the name clearchat with the base permission clearchat.use, which the
		// proxy checks before calling execute, so each subcommand adds its own permission on top.
		super("clearchat", "clearchat.use");
        this.main = main;
	}
	
	@Override
	public void execute(CommandSender sender, String[] args) {
        // With no subcommand only the help text is sent; an unknown subcommand also falls through
        // to help at the end.
        if (args.length < 1) {
			sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', main.getMessageHelp())));
			return;
		}
		// Needs clearchat.player and a target name in args[1]; any further arguments are ignored.
		if (args[0].equalsIgnoreCase("player")) {
			if (!sender.hasPermission("clearchat.player")) {
				sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', main.getMessageNoPermission())));
				return;
			}
			if (args.length == 1) {
				sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', main.getMessagePlayerSpecify())));
                return;
            }
            // Looks the name up among players connected to this proxy, so a null here means the
            // target is offline.
            ProxiedPlayer target = ProxyServer.getInstance().getPlayer(args[1]);
            if (target == null) {
                sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', main.getMessageTargetNotOnline())));
                return;
            }
			// Nothing is cleared for an exempt target: %player% names the target in the sender's
			// message and names the sender in the target's message.
			if (target.hasPermission("clearchat.exempt")) {
                sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', main.getMessageTargetExempt()).replaceAll("%player%", target.getName())));
                target.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', main.getMessageTargetExemptNotify()).replaceAll("%player%", sender.getName())));
                return;
			}
            // The confirmation reaches the sender before the target's chat is flooded.
            sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', main.getMessageTargetCleared()).replaceAll("%player%", target.getName())));
			// Runs line + 1 times because of the <= bound: with lineToClear 100 the target gets
			// 101 blank messages, with 0 it gets one, and with a negative value it gets none.
			for (int i = 0; i <= main.getLine(); i++)
                target.sendMessage(new TextComponent(" "));
            target.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', main.getMessageTargetGotCleared()).replaceAll("%player%", sender.getName())));
			return;
		}
		// Goes through every player on the proxy; a player who runs it is in that set and is
		// cleared too unless exempt.
		if (args[0].equalsIgnoreCase("global")) {
			if (!sender.hasPermission("clearchat.global")) {
				sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', main.getMessageNoPermission())));
				return;
			}
			for (ProxiedPlayer players : ProxyServer.getInstance().getPlayers()) {
				if (players.hasPermission("clearchat.exempt")) {
                    players.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', main.getMessageGlobalExempt()).replaceAll("%player%", sender.getName())));
                    continue;
				}
				for (int i = 0; i <= main.getLine(); i++) 
                    players.sendMessage(new TextComponent(" "));
                players.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', main.getMessageGlobalCleared()).replaceAll("%player%", sender.getName())));
			}
            // A console sender is not among the players, so it gets its own confirmation here.
            if (!(sender instanceof ProxiedPlayer))
                sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', main.getMessageGlobalClearedFromConsole())));
			return;
		}
		// Covers three cases: console naming a server, a player naming a server, and a player with
		// no name, meaning the sender's current server.
		if (args[0].equalsIgnoreCase("server")) {
			// Console skips every clearchat.server permission check but must name a server, and
			// %player% is filled with the literal text Console.
			if (!(sender instanceof ProxiedPlayer)) {
                if (args.length == 1) {
                    sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', main.getMessageServerConsole())));
                    return;
				}
				ServerInfo server = ProxyServer.getInstance().getServerInfo(args[1]);
				if (server == null) {
                    sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', main.getMessageServerInvalid())));
					return;
				}
				for (ProxiedPlayer players : ProxyServer.getInstance().getPlayers()) {
					// Compares each player's current backend with the chosen one; only players
					// connected there are cleared.
					if (players.getServer().getInfo().equals(server)) {
						if (players.hasPermission("clearchat.exempt")) {
                            players.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', main.getMessageServerClearedExempt()).replaceAll("%server%", server.getName()).replaceAll("%player%", "Console")));
                            continue;
						}
						for (int i = 0; i <= main.getLine(); i++)
                            players.sendMessage(new TextComponent(" "));
                        players.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', main.getMessageServerCleared()).replaceAll("%server%", server.getName()).replaceAll("%player%", "Console")));
					}
					// Players on other servers who hold clearchat.use are told the clear happened.
					if (players.hasPermission("clearchat.use") && !players.getServer().getInfo().equals(server)) {
                        players.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', main.getMessageServerClearedNotify()).replaceAll("%server%", server.getName()).replaceAll("%player%", "Console")));
					}
				}
                sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', main.getMessageServerClearedFromConsole()).replaceAll("%server%", server.getName())));
				return;
			}
			// Either clearchat.server or clearchat.server.* is needed before any server can be
			// chosen.
			if (!(sender.hasPermission("clearchat.server")) && !(sender.hasPermission("clearchat.server.*"))) {
				sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', main.getMessageNoPermission())));
				return;
			}
			if (args.length > 1) {
				ServerInfo server = ProxyServer.getInstance().getServerInfo(args[1]);
				if (server == null) {
                    sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', main.getMessageServerInvalid())));
					return;
				}
				// The per-server node uses the lower-cased server name: clearing a server named
				// Lobby needs clearchat.server.lobby or the wildcard, so clearchat.server alone
				// passes the check above but fails here.
				if (!(sender.hasPermission("clearchat.server." + server.getName().toLowerCase())) && !(sender.hasPermission("clearchat.server.*"))) {
                    sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', main.getMessageServerNoPermission()).replaceAll("%server%", server.getName())));
					return;
				}
				for (ProxiedPlayer players : ProxyServer.getInstance().getPlayers()) {
					if (players.getServer().getInfo().equals(server)) {
						if (players.hasPermission("clearchat.exempt")) {
                            players.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', main.getMessageServerClearedExempt()).replaceAll("%server%", server.getName()).replaceAll("%player%", sender.getName())));
                            continue;
						}
						for (int i = 0; i <= main.getLine(); i++)
                            players.sendMessage(new TextComponent(" "));
                        players.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', main.getMessageServerCleared()).replaceAll("%server%", server.getName()).replaceAll("%player%", sender.getName())));
					}
					if (players.hasPermission("clearchat.use") && !players.getServer().getInfo().equals(server)) {
                        players.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', main.getMessageServerClearedNotify()).replaceAll("%server%", server.getName()).replaceAll("%player%", sender.getName())));
					}
				}
				// The sender gets no separate confirmation here; as a player holding clearchat.use
				// they get one of the loop's messages instead.
				return;
			}
			// Console senders always returned inside the branch above, so the sender is a player
			// at this point.
			ProxiedPlayer player = (ProxiedPlayer) sender;
			if (player.getServer().getInfo() == null) {
                sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', main.getMessageServerInvalid())));
				return;
			}
			// With no server named, the target is whichever backend the sender is connected to,
			// and the sender's own name fills %player%.
			for (ProxiedPlayer players : ProxyServer.getInstance().getPlayers()) {
				if (players.getServer().getInfo().equals(player.getServer().getInfo())) {
					if (players.hasPermission("clearchat.exempt")) {
                        players.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', main.getMessageServerClearedExempt()).replaceAll("%server%", player.getServer().getInfo().getName()).replaceAll("%player%", sender.getName())));
                        continue;
					}
					for (int i = 0; i <= main.getLine(); i++)
                        players.sendMessage(new TextComponent(" "));
                    players.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', main.getMessageServerCleared()).replaceAll("%server%", player.getServer().getInfo().getName()).replaceAll("%player%", sender.getName())));
				}
				if (players.hasPermission("clearchat.use")) {
                    players.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', main.getMessageServerClearedNotify()).replaceAll("%server%", player.getServer().getInfo().getName()).replaceAll("%player%", sender.getName())));
				}
			}
			return;
		}
		// Clears only the sender's own chat, consoles included, using the same line + 1 count.
		if (args[0].equalsIgnoreCase("me")) {
			if (!sender.hasPermission("clearchat.me")) {
				sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', main.getMessageNoPermission())));
				return;
			}
			for (int i = 0; i <= main.getLine(); i++) {
				sender.sendMessage(new TextComponent(" "));
			}
            sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', main.getMessageMeCleared())));
			return;
		}
		if (args[0].equalsIgnoreCase("reload")) {
			if (!sender.hasPermission("clearchat.reload")) {
				sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', main.getMessageNoPermission())));
				return;
			}
			// Reloads first, so the reply below uses the freshly loaded reload message.
			main.reload();
			sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', main.getMessageReload())));
			return;
		}
		// Reached for any first argument that matched no subcommand.
		sender.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', main.getMessageHelp())));
	}
}
