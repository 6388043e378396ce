/*
 * Runs one configured command either for a player or, when the player is null, for the console.
 * For a player, it first applies the permission check (bmycmd.admin bypasses it) and the
 * allowed-server check. It then branches on the command type. The RUN_COMMAND and RUN_AS_PROXY
 * types walk the list of commands to run. In that list, $Script$ entries are condition markers,
 * and $delay$, $text$, $log$ and $broadcasttext$ entries are handled here. An entry equal to
 * another trigger recurses into that command, and anything else is dispatched as a proxy command.
 * The other types send titles, raw or plain text, filtered broadcasts, or connect the player to a
 * server. The condition state travels through recursive and scheduled calls in execute_script
 * (whether ordinary entries currently run) and executing_if (whether a condition has already
 * matched).
 */
package it.calnodex.mycommand_bungee.execute;

import it.calnodex.mycommand_bungee.Main;
import it.calnodex.mycommand_bungee.MyCommandBungee;
import it.calnodex.mycommand_bungee.utilities.ReplaceVariables;
import it.calnodex.mycommand_bungee.utilities.ScriptSystem;
import it.calnodex.mycommand_bungee.utilities.enums.CommandType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jline.internal.Log;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class ExecuteCommands {

	/**
	 * TypedInCommand is the full text the sender typed and feeds every variable replacement.
	 * Callers start with execute_script true and executing_if false, as when a trigger is typed.
	 */
	public static void ExecuteCommand(ProxiedPlayer player, final MyCommandBungee command, String TypedInCommand, boolean execute_script, boolean executing_if) {
		
		// Checked only when the command requires a permission and a player is present. Console
		// runs skip it.
		if(command.getPermissionRequired() && player != null){
			if(!player.hasPermission("bmycmd.admin")){
				if(!player.hasPermission(command.getPermissionNode())){
					String permission_error = command.getPermissionErrorMessage();
					permission_error = ReplaceVariables.Replace(player, permission_error, TypedInCommand);
					player.sendMessage(new ComponentBuilder(permission_error).create());
					return;
				}
			}
		}
		
		// An empty server list allows every server. Otherwise the player's current server name
		// must be in it. Console runs skip this check.
		if(!command.getAllowedServers().isEmpty()) {
			if(player != null) {
				if (!command.getAllowedServers().contains(player.getServer().getInfo().getName())) {
					String error_message = command.getErrorMessage();
					error_message = ReplaceVariables.Replace(player, error_message, TypedInCommand);
					player.sendMessage(new ComponentBuilder(error_message).create());
					return;
				}
			}
		}
		
		// Both types share this walk and differ only in which sender dispatches the plain entries.
		if(command.getType().equals(CommandType.CommandsType.RUN_COMMAND) || command.getType().equals(CommandType.CommandsType.RUN_AS_PROXY)) {
			for(String s : command.getCommandsToRun()) {
				
				if(s.startsWith("$Script$")) {
					// A %elseif% after an earlier condition matched ends the whole walk, so
					// nothing after it runs in this call.
					if (s.startsWith("$Script$%elseif%") && executing_if) {
						execute_script = false;
						return;
					}
					else if (s.startsWith("$Script$%else%")) {
						if (executing_if) {
							execute_script = false;
							return;
							}else {
								execute_script = true;
								continue;
							}
					}else{
						// Every other marker is tested by ScriptSystem.CheckScript, including
						// %elseif% when nothing has matched yet. A true result enables the
						// following entries and records that a branch matched.
						if (ScriptSystem.CheckScript(s, player, TypedInCommand)) {
							execute_script = true;
							executing_if = true;
							continue;
						}
					}
					// A false condition disables the following entries until the next marker.
					execute_script = false;
					continue;
				}
				
				if(!execute_script) {
					continue;
				}
				// Example: with [a, $delay$b, c], a runs now; after getDelayinSec seconds, b runs,
				// then c. This call returns so c is not run twice. The leftover entries are taken
				// after the first entry equal to this one, ignoring case. A later $delay$ in the
				// leftovers schedules again when they run.
				if(s.startsWith("$delay$")) {
					final ProxiedPlayer fplayer = player;
					final String fTypedInCommand = TypedInCommand;
					ArrayList<String>fruncmd = new ArrayList<>();
					ArrayList<String>leftoverlist = new ArrayList<>();
					// The condition state is captured so the delayed entries continue in the
					// branch that was active at the delay.
					final boolean f_execute_script = execute_script;
					final boolean f_executing_if = executing_if;
					boolean start_adding = false;
					
					// Everything after the delayed entry runs after the delay as well
					for(String sdelay : command.getCommandsToRun()) {
						if(start_adding) {
							leftoverlist.add(sdelay);
						}
						if(sdelay.equalsIgnoreCase(s)) {
							start_adding = true;
						}
					}
					s = s.replace("$delay$", "");
					fruncmd.add(s);
					// Both copies keep every field of the original except the list of commands to
					// run, so the permission and server checks are repeated when they run.
					final MyCommandBungee fcommand = new MyCommandBungee(
							command.getPosition(),
							command.getName(),
							command.getCommand(),
							command.getType(),
							command.getText(),
							fruncmd,
							command.getPermissionRequired(),
							command.getPermissionNode(),
							command.getPermissionErrorMessage(),
							command.getDelayinSec(),
							command.getAllowedServers(),
							command.getErrorMessage(),
							command.getExtraFieldsString(),
							command.getExtraFieldsStringList());
					final MyCommandBungee fcommand_leftover = new MyCommandBungee(
							command.getPosition(),
							command.getName(),
							command.getCommand(),
							command.getType(),
							command.getText(),
							leftoverlist,
							command.getPermissionRequired(),
							command.getPermissionNode(),
							command.getPermissionErrorMessage(),
							command.getDelayinSec(),
							command.getAllowedServers(),
							command.getErrorMessage(),
							command.getExtraFieldsString(),
							command.getExtraFieldsStringList());
					Main.instance.getProxy().getScheduler().schedule(Main.instance, new Runnable() {
		                @Override
		                public void run() {
		                	// The two calls run in order on a scheduler task. If the first throws,
		                	// the leftovers do not run, and only a generic line is logged.
		                	try {
		                		ExecuteCommands.ExecuteCommand(fplayer, fcommand, fTypedInCommand, f_execute_script, f_executing_if);
		                		ExecuteCommands.ExecuteCommand(fplayer, fcommand_leftover, fTypedInCommand, f_execute_script, f_executing_if);
		                	}catch (Exception e) {
		                		Main.instance.getLogger().info("Error happen on the scheduler");
		                	}
		                    
		                }
		            }, command.getDelayinSec(), TimeUnit.SECONDS);
					return;
				}
	        	
				if(s.startsWith("$text$")) {
		            s = s.replace("$text$", "");
		            s = ReplaceVariables.Replace(player, s, TypedInCommand);
		            // Legacy colour codes are turned into formatting for players. The console gets
		            // the replaced string through the plugin logger.
		            BaseComponent[] component = TextComponent.fromLegacyText(s);
		            if(player == null) {
		            	Main.instance.getLogger().info(s);
		            }else {
		            	player.sendMessage(component);
		            }
				}else if(s.startsWith("$log$")) {
					s = s.replace("$log$", "");
					s = ReplaceVariables.Replace(player, s, TypedInCommand);
					// This goes to the jline logger, not to the plugin logger used elsewhere in
					// this method.
					Log.info(s);
				}
				else if(s.startsWith("$broadcasttext$")) {
		            s = s.replace("$broadcasttext$", "");
		            s = ReplaceVariables.Replace(player, s, TypedInCommand);
		            BaseComponent[] component = TextComponent.fromLegacyText(s);
		            // The message goes to everyone on the proxy, with variables taken from the
		            // running player.
		            Main.instance.getProxy().broadcast(component);
		            
		        }else {
		        	// An entry equal to another configured trigger, ignoring case and before
		        	// variable replacement, runs that command instead of being dispatched. It starts
		        	// with no condition matched, as when typed.
		        	boolean custom_command_found = false;
		        	for(MyCommandBungee command_to_check : Main.Plugin_Commands) {
		        		if(command_to_check.getCommand().equalsIgnoreCase(s)) {
		        			ExecuteCommand(player, command_to_check, TypedInCommand, execute_script, false);
		        			custom_command_found = true;
		        			break;
		        		}
		        	}
		        	if(!custom_command_found) {
		        		// Variables are replaced only after the trigger lookup. Then one leading
		        		// space and then one leading slash are stripped, e.g. " /say hi" becomes
		        		// "say hi".
		        		s = ReplaceVariables.Replace(player, s, TypedInCommand);
		        		if(s.startsWith(" ")) {
		        			s = s.replaceFirst(" ", "");
		        		}
		        		if(s.startsWith("/")) {
		        			s = s.replaceFirst("/", "");
		        		}
			        	// RUN_AS_PROXY and console runs dispatch as the proxy console. Otherwise
			        	// the player dispatches, so their own permissions apply.
			        	if(command.getType().equals(CommandType.CommandsType.RUN_AS_PROXY) || player == null){
			        		BungeeCord.getInstance().getPluginManager().dispatchCommand(BungeeCord.getInstance().getConsole(), s);
			        	}else {
			        		Main.instance.getProxy().getPluginManager().dispatchCommand(player, s);
			            }
		        	}
		        }
			}
			return;
		}else if(command.getType().equals(CommandType.CommandsType.BUNGEE_TP)) {
			
			// Connects the player to the server named in the server_name extra field. Any
			// exception from the lookup or the connect is discarded.
			String server_name = command.getExtraFieldsString().get("server_name");
			try {
				player.connect(Main.instance.getProxy().getServers().get(server_name));
	        }catch (Exception e) {}
			
		}else if(command.getType().equals(CommandType.CommandsType.TITLE)){
			
			// A single title needs a player, so console runs only log a notice.
			if(player == null) {
				Main.instance.getLogger().info("\u00a7cThis command can't be runned from the console");
			}else {
				TitleType.sendTitle(player, command, TypedInCommand, "SINGLE");
			}
				
		}else if(command.getType().equals(CommandType.CommandsType.BROADCAST_TITLE)) {
			
			TitleType.sendTitle(player, command, TypedInCommand, "BROADCAST");
			
		}else if(command.getType().equals(CommandType.CommandsType.RAW_TEXT)) {
			
			// The console gets only the text before the first ';', which is the visible part that
			// RawText shows, without the hover and click parts.
			for(String s : command.getText()) {
				s = ReplaceVariables.Replace(player, s, TypedInCommand);
				if(player == null) {
					Main.instance.getLogger().info(s.split(";")[0]);
				}else{
					RawText.sendRaw(player, s, false);
				}
			}
			return;
		}
		else if(command.getType().equals(CommandType.CommandsType.BROADCAST_TEXT) || command.getType().equals(CommandType.CommandsType.BROADCAST_RAW_TEXT)) {
			// The string "null" means no permission filter. Only the
			// broadcast_message_permission_node extra field replaces it.
			String broadcast_perm = "null";
			List<String> server_list = new ArrayList<>();
			if(command.getExtraFieldsString().containsKey("broadcast_message_permission_node")) {
				 broadcast_perm = command.getExtraFieldsString().get("broadcast_message_permission_node");
			}
			if(command.getExtraFieldsStringList().containsKey("broadcast_to_specific_servers")) {
				server_list = command.getExtraFieldsStringList().get("broadcast_to_specific_servers");
			}
			
			List<ProxiedPlayer> Players_to_send_message = new ArrayList<>();
			// Names in broadcast_to_specific_servers that the proxy does not know are skipped.
			// With no list, every online player is a recipient.
			if(!server_list.isEmpty()) {
				for(String server : server_list) {
					if(Main.instance.getProxy().getServers().get(server) != null) {
						for(ProxiedPlayer to_add : Main.instance.getProxy().getServers().get(server).getPlayers()) {
							Players_to_send_message.add(to_add);
						}
					}
				}
			}else {
				for(ProxiedPlayer OnlinePlayers : Main.instance.getProxy().getPlayers()) {
					Players_to_send_message.add(OnlinePlayers);
				}
			}
			
			for(ProxiedPlayer OnlinePlayers : Players_to_send_message) {
				if(broadcast_perm.equalsIgnoreCase("null") || OnlinePlayers.hasPermission(broadcast_perm)) {
					for(String s : command.getText()) {
						// Variables are resolved from the running sender and typed text, not from
						// each recipient, and replacement is repeated for every recipient.
						s = ReplaceVariables.Replace(player, s, TypedInCommand);
						if(command.getType().equals(CommandType.CommandsType.BROADCAST_RAW_TEXT)) {
							RawText.sendRaw(OnlinePlayers, s, false);
						}else {
							BaseComponent[] component = TextComponent.fromLegacyText(s);
							OnlinePlayers.sendMessage(component);
						}
					}
				}
			}
			
			// A console run also writes the broadcast to the log, with raw text cut at the first
			// ';'.
			if(player == null){
				for(String s : command.getText()) {
					s = ReplaceVariables.Replace(player, s, TypedInCommand);
					if(command.getType().equals(CommandType.CommandsType.BROADCAST_RAW_TEXT)) {
						Main.instance.getLogger().info(s.split(";")[0]);
					}else {
						Main.instance.getLogger().info(s);
					}
				}
			}
			return;
		}
		
		else {
			
			// Every remaining type sends its text lines as legacy-coloured chat, or logs them for
			// the console.
			for(String s : command.getText()) {
				s = ReplaceVariables.Replace(player, s, TypedInCommand);
				if(player == null) {
					Main.instance.getLogger().info(s);
				}else {
		            BaseComponent[] component = TextComponent.fromLegacyText(s);
		            player.sendMessage(component);
					
				}
			}
			return;
		}
	}
}
