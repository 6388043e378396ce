package it.calnodex.mycommand_bungee.execute;

import it.calnodex.mycommand_bungee.Main;
import it.calnodex.mycommand_bungee.MyCommandBungee;
import it.calnodex.mycommand_bungee.utilities.ReplaceVariables;

import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class TitleType {

	/**
	 * The first text line is the title and the second, where there is one, the subtitle, both
	 * filled in the sender's context. SINGLE sends it to the player, BROADCAST to every player online.
	 */
	public static void sendTitle(ProxiedPlayer player, MyCommandBungee command, String TypedInCommand, String mode) {
		// One title is filled in the sender's context, so in BROADCAST every player sees the
		// sender's name.
		Title title = Main.instance.getProxy().createTitle();
		// The text list needs at least one line.
		title.title(TextComponent.fromLegacyText(ReplaceVariables.Replace(player, command.getText().get(0), TypedInCommand)));
		if(command.getText().size() > 1) {
			title.subTitle(TextComponent.fromLegacyText(ReplaceVariables.Replace(player, command.getText().get(1), TypedInCommand)));
		}
		// Any mode other than BROADCAST, ignoring case, goes to the player alone.
		if(mode.equalsIgnoreCase("BROADCAST")) {
			for(ProxiedPlayer OnlinePlayers : Main.instance.getProxy().getPlayers()) {
				title.send(OnlinePlayers);
			}
		}else {
			title.send(player);
		}
	}
}
