/*
 * Registers the proxy command bmycmd-run, which lets the console start a configured command by
 * typing its trigger text, and offers online player names as tab completions. execute first checks
 * permission, then turns away in-game senders, then scans Main.Plugin_Commands in order. A command
 * matches when its trigger, split on spaces into N words, equals the first N typed arguments
 * joined by single spaces, ignoring case. The first match receives the whole typed text through
 * ExecuteCommands.ExecuteCommand, with a null player so that it runs in console mode.
 */
package it.calnodex.mycommand_bungee.commands;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import it.calnodex.mycommand_bungee.Main;
import it.calnodex.mycommand_bungee.MyCommandBungee;
import it.calnodex.mycommand_bungee.execute.ExecuteCommands;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

public class ExecuteFromConsole extends Command implements TabExecutor{

    public ExecuteFromConsole(){
        super("bmycmd-run");
    }
	@Override
	public Iterable<String> onTabComplete(CommandSender sender, final String[] args) {
		// Only the last argument is used as the prefix. With no arguments the prefix is empty, so
		// every online player name is offered.
		final String lastArg = args.length > 0 ? args[args.length -1].toLowerCase() : "";
		// Guava's filter and transform return lazy views, so names are tested when the proxy
		// iterates the result, against the players online at that moment.
		return Iterables.transform(Iterables.filter(ProxyServer.getInstance().getPlayers(), new Predicate<ProxiedPlayer>() {
            @Override
			public boolean apply(ProxiedPlayer player) {
                return player.getName().toLowerCase().startsWith(lastArg);
            }
        }), new Function<ProxiedPlayer, String>() {
            @Override
			public String apply(ProxiedPlayer player) {
                return player.getName();
            }
        });
	}

	public void execute(CommandSender commandSender, String[] args) {
		
		// The permission check comes before the in-game check, so a player without the node gets
		// the permission error rather than the console-only message.
		if (!commandSender.hasPermission("bmycmd.run")) {
			commandSender.sendMessage(new ComponentBuilder(Main.PERMISSION_ERROR_MESSAGE).create());
			return;
		}
		
		if(commandSender instanceof ProxiedPlayer) {
			commandSender.sendMessage(new ComponentBuilder("\u00a7cYou can't use this command from the game.").create());
			return;
		}
		
		for(MyCommandBungee command : Main.Plugin_Commands) {
			if(command.getCommand() == null) {
				Main.instance.getLogger().info("The /command of " + command.getName() + " retured null.");
				continue;
			}
			// Example: trigger "/heal me" gives 2. With args ["/heal", "me", "now"], the first two
			// are joined into "/heal me", which matches. The slash is part of the typed arguments.
			int Lenght_source = command.getCommand().split(" ").length;
			int Lenght_input = args.length;
			// Input with fewer words than the trigger can never equal it, so it is skipped.
			if(Lenght_input >= Lenght_source) {
				String command_input_to_check = "";
				boolean first = true;
				int count = 0;
				for(String arg : args) {
					if(first) {
						command_input_to_check = command_input_to_check + arg;
						first = false;
					}else {
						command_input_to_check = command_input_to_check + " " + arg;
					}
					count++;
					if(count == Lenght_source) {
						break;
					}
				}
				if(command.getCommand().equalsIgnoreCase(command_input_to_check)) {
					// In-game senders were already turned away above, so this branch runs for
					// every match that reaches it.
					if(!(commandSender instanceof ProxiedPlayer)) {
						Main.instance.getLogger().info("Trying to run this command from the console.");
						String typed_args = "";
						boolean start = true;
						for(String p : args) {
							if(start) {
								typed_args = p;
								start = false;
							}else {
								typed_args = typed_args + " " + p;
							}
						}
						// typed_args holds all arguments, including any past the trigger words. A
						// null player makes ExecuteCommand skip its permission and server checks.
						ExecuteCommands.ExecuteCommand(null, command, typed_args, true, false);
					}
					// The first match ends the scan, so triggers earlier in Plugin_Commands shadow
					// later ones.
					return;
				}
			}
		}
		// Reached when no trigger matched, including when Plugin_Commands is empty.
		commandSender.sendMessage(new ComponentBuilder("\u00a7cNo command found with this input. Check with \u00a7e/bmycmd list \u00a7cif it's correct.").create());
		commandSender.sendMessage(new ComponentBuilder("\u00a7cDo not forget to put the slash / before the command.").create());
		return;
	}
}
