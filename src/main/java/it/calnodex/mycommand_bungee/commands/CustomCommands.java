package it.calnodex.mycommand_bungee.commands;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;

/**
 * One proxy command whose aliases are the registered custom commands, so the proxy lists them for
 * tab completion and knows them as its own. Main.LoadConfig fills customcommands before it is made.
 */
public class CustomCommands extends Command {

	public static String[] customcommands = new String[0];

	/**
	 * A null permission lets any sender run it, so tab completion offers the aliases to every
	 * player.
	 */
	public CustomCommands() {
		super("bmycmd-customcommands", null, customcommands);
	}

	public void execute(CommandSender commandSender, String[] args) {
		// Not told which alias was typed: Chat_Listener has already run a player's custom command.
	}
}
