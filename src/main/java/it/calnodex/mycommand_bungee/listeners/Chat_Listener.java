package it.calnodex.mycommand_bungee.listeners;

import it.calnodex.mycommand_bungee.Main;
import it.calnodex.mycommand_bungee.MyCommandBungee;
import it.calnodex.mycommand_bungee.execute.ExecuteCommands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

/**
 * Runs the custom commands that players type, and blocks the proxy's commands on chosen servers.
 * Main.LoadConfig sets the statics from config.yml.
 */
public class Chat_Listener implements Listener {

	//cmd chat Block (security system)
	public static boolean BLOCK_ALL_BUNGEE_COMMANDS_ON_SPECIFIC_SERVER = false;
	public static List<String> DISABLED_SERVERS = new ArrayList<>();
	public static List<String> ALLOWED_COMMANDS = new ArrayList<>();
	public static String DISABLED_MESSAGE = "§cYou can't use this command here";

	@EventHandler
	public void onChat(ChatEvent event) {
		// A cancel by another listener is respected; plain chat and commands not from a player
		// pass through.
		if(!event.isCommand() || event.isCancelled() || !(event.getSender() instanceof ProxiedPlayer)) {
			return;
		}
		ProxiedPlayer player = (ProxiedPlayer) event.getSender();
		// args[0] keeps the slash, e.g. "/greet" for "/greet Steve".
		String[] args = event.getMessage().split(" ");

		// A proxy command is blocked on a disabled server unless its name is allowed, ignoring case.
		if(BLOCK_ALL_BUNGEE_COMMANDS_ON_SPECIFIC_SERVER && DISABLED_SERVERS.contains(player.getServer().getInfo().getName()) && event.isProxyCommand()) {
			boolean allowed = false;
			for(String allowed_command : ALLOWED_COMMANDS) {
				// Only the first slash is removed, so an entry is written without it: "run" allows
				// "/run".
				if(allowed_command.equalsIgnoreCase(args[0].replaceFirst("/", ""))) {
					allowed = true;
				}
			}
			if(!allowed) {
				event.setCancelled(true);
				player.sendMessage(new ComponentBuilder(DISABLED_MESSAGE).create());
				return;
			}
		}

		// The first configured command whose trigger words equal the first typed words runs, and
		// neither the proxy nor the server gets the message.
		for(MyCommandBungee command : Main.Plugin_Commands) {
			// Trigger length in words: "/give item" is 2, matching "/give item 5" but not "/give".
			int Lenght_source = command.getCommand().split(" ").length;
			// Without the length check copyOfRange pads with nulls, and "null" would be joined
			// into the compared text.
			if(args.length >= Lenght_source && command.getCommand().equalsIgnoreCase(String.join(" ", Arrays.copyOfRange(args, 0, Lenght_source)))) {
				event.setCancelled(true);
				// The whole message is passed, so the variables see the words after the trigger.
				ExecuteCommands.ExecuteCommand(player, command, event.getMessage(), true, false);
				return;
			}
		}
	}
}
