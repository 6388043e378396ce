package it.calnodex.mycommand_bungee.utilities;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.connection.ProxiedPlayer;

public class ReplaceVariables {

	/**
	 * Fills the variables of a text for the player (CONSOLE when null) and the typed command, e.g.
	 * "/give Steve 5": $player, $args ("Steve 5") and $argN ($arg1 is "Steve", empty where there
	 * is none). '&' colour codes become '§' codes before the typed words are put in.
	 */
	public static String Replace(ProxiedPlayer player, String text, String TypedInCommand) {
		text = text.replaceAll("&", "§");
		text = text.replace("$player", player == null ? "CONSOLE" : player.getName());
		String[] words = TypedInCommand.split(" ");
		// Math.min keeps the start inside words when split gives an empty array, as for a text of
		// only spaces.
		text = text.replace("$args", String.join(" ", Arrays.copyOfRange(words, Math.min(1, words.length), words.length)));
		// The whole number is read, so $arg1 never eats $arg10.
		Matcher arg = Pattern.compile("\\$arg(\\d+)").matcher(text);
		StringBuffer replaced = new StringBuffer();
		while (arg.find()) {
			int index = Integer.parseInt(arg.group(1));
			// Index 0 is the command itself and gives "", like an index past the typed words;
			// quoteReplacement puts a typed $ or \ in literally.
			arg.appendReplacement(replaced, Matcher.quoteReplacement(index > 0 && index < words.length ? words[index] : ""));
		}
		arg.appendTail(replaced);
		return replaced.toString();
	}
}
