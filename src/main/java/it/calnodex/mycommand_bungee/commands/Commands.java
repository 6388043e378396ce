/*
 * Serves the admin command bmycmd. A sender without bmycmd.admin gets
 * Main.PERMISSION_ERROR_MESSAGE. Otherwise "list" prints one line for each entry of
 * Main.Plugin_Commands, "reload" reruns Main.instance.LoadConfig and reports Main.loaded_commands,
 * and any other input, none included, prints the version and usage. Subcommands match ignoring
 * case. Tab completion offers the entries of the static SubCommands that begin with the first
 * argument, so it offers nothing until InitializeEditArrays has run.
 */
package it.calnodex.mycommand_bungee.commands;

import it.calnodex.mycommand_bungee.Main;
import it.calnodex.mycommand_bungee.MyCommandBungee;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

/**
 * Admin command "bmycmd": list the loaded commands or reload the config files.
 */
public class Commands extends Command implements TabExecutor{

	//Subcommands offered by the tab completer
	public static String[] SubCommands = new String[0];

    public Commands(){
        super("bmycmd");
    }

	public static void InitializeEditArrays() {
		SubCommands = new String[] {"list", "reload"};
	}

	@Override
	public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
		List<String> matches = new ArrayList<>();
		if(args.length == 1) {
			for(String sub : SubCommands) {
				// The typed prefix is lowercased and both subcommands are lowercase, so "R" and
				// "r" both offer reload, and an empty first argument offers both.
				if(sub.startsWith(args[0].toLowerCase())) {
					matches.add(sub);
				}
			}
		}
		return matches;
	}

	public void execute(CommandSender commandSender, String[] args) {

		// Checked before the subcommand is read, so even the help lines need the permission.
		if (!commandSender.hasPermission("bmycmd.admin")) {
			commandSender.sendMessage(new ComponentBuilder(Main.PERMISSION_ERROR_MESSAGE).create());
			return;
		}

		if(args.length > 0 && args[0].equalsIgnoreCase("list")) {
			for(MyCommandBungee command : Main.Plugin_Commands) {
				// A command at position 13 named legacy, triggered by /legacy, of type BUNGEE_TP
				// prints "§e13) §alegacy §f/legacy §7BUNGEE_TP".
				commandSender.sendMessage(new ComponentBuilder("\u00a7e" + command.getPosition() + ") \u00a7a" + command.getName() + " \u00a7f" + command.getCommand() + " \u00a77" + command.getType().getName()).create());
			}
		}else if(args.length > 0 && args[0].equalsIgnoreCase("reload")) {
			try {
				Main.instance.LoadConfig();
				// Read only after LoadConfig returns, so the count is that of the new load.
				commandSender.sendMessage(new ComponentBuilder("\u00a7aReloaded, " + Main.loaded_commands + " commands loaded.").create());
			} catch (Exception e) {
				// A file that can't be read or parsed leaves the commands loaded before in place.
				commandSender.sendMessage(new ComponentBuilder("\u00a7cImpossible load the config files.").create());
			}
		}else {
			commandSender.sendMessage(new ComponentBuilder("\u00a7eMyCommand for BungeeCord v" + Main.version).create());
			commandSender.sendMessage(new ComponentBuilder("\u00a7e/bmycmd list \u00a77- the loaded commands").create());
			commandSender.sendMessage(new ComponentBuilder("\u00a7e/bmycmd reload \u00a77- reload config.yml and commands.yml").create());
		}
	}
}
