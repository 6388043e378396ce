/*
 * Evaluates one script condition line against a player and decides whether its branch should run.
 * CheckScript removes the script marker and the leading keyword, then passes the line through
 * ReplaceVariables.Replace with the player and the typed command. It splits the result into <or>
 * branches made of <and> parts. Each part is matched against a fixed sequence of operator patterns
 * and counted when true. The first branch whose parts all pass makes the result true.
 */
package it.calnodex.mycommand_bungee.utilities;

import it.calnodex.mycommand_bungee.Main;

import java.util.ArrayList;

import net.md_5.bungee.api.connection.ProxiedPlayer;

public class ScriptSystem {

	/**
	 * An %else% line returns true without any test; a line starting with none of the four keywords
	 * returns false.
	 */
	public static boolean CheckScript(String cmdline, ProxiedPlayer player, String CommandTypedinChat) {
		cmdline = cmdline.replace("$Script$", "");
		try {
			if (cmdline.startsWith("%else%")) {
				return true;
			} else if (cmdline.startsWith("%if%") || cmdline.startsWith("%elseif%") || cmdline.startsWith("%while%")) {
				// replace removes every occurrence of the keyword, not only the leading one.
				if (cmdline.startsWith("%while%")) {
					cmdline = cmdline.replace("%while%", "");
				} else if (cmdline.startsWith("%elseif%")) {
					cmdline = cmdline.replace("%elseif%", "");
				} else
					cmdline = cmdline.replace("%if%", "");

				// Substitution runs after the keyword is stripped but before splitting, so
				// substituted text containing <or> or <and> also splits the condition.
				cmdline = ReplaceVariables.Replace(player, cmdline, CommandTypedinChat);

				ArrayList<String> ORstatments = new ArrayList<>();
				if (cmdline.split("<or>").length > 1) {
					for (final String str : cmdline.split("<or>")) {
						ORstatments.add(str);
					}
				} else
					ORstatments.add(cmdline);

				// The condition holds as soon as one OR branch has all of its AND parts true
				for (String element : ORstatments) {

					ArrayList<String> ANDstatments = new ArrayList<>();
					// Each part adds at most one here, so reaching the part count means every part
					// of this branch passed.
					int AND_TRUE_RESULTS = 0;

					if (element.split("<and>").length > 1) {
						for (final String str : element.split("<and>")) {
							ANDstatments.add(str);
						}
					} else
						ANDstatments.add(element);

					for (String Andelement : ANDstatments) {

						// The order of these tests matters: HasPermission== must come before the
						// plain == test, <= and >= before < and >, and the length tests before >
						// and < because their patterns contain those signs.
						if (Andelement.contains("HasPermission==")) {
							final String permission = Andelement.split("HasPermission==", -1)[1];
							// With no player, both permission tests count as passed.
							if (player == null) {
								AND_TRUE_RESULTS++;
							} else {
								if (player.hasPermission(permission)) {
									AND_TRUE_RESULTS++;
								}
							}
						} else if (Andelement.contains("HasNotPermission==")) {
							final String permission = Andelement.split("HasNotPermission==", -1)[1];
							if (player == null) {
								AND_TRUE_RESULTS++;
							} else {
								if (!player.hasPermission(permission)) {
									AND_TRUE_RESULTS++;
								}
							}
						} else if (Andelement.contains(".args.length>")) {
							// The left side is counted in space-separated words, so "a b
							// c.args.length>2" gives 3 > 2 and passes; an unparsable limit stays
							// 0.
							final String text = Andelement.split(".args.length>", -1)[0];
							int limit = 0;
							try {
								limit = Integer.valueOf(Andelement.split(".args.length>")[1]);
							} catch (Exception e) {
							}
							if (text.split(" ").length > limit)
								AND_TRUE_RESULTS++;

						} else if (Andelement.contains(".string.length>")) {
							final String text = Andelement.split(".string.length>", -1)[0];
							int limit = 0;
							try {
								limit = Integer.valueOf(Andelement.split(".string.length>")[1]);
							} catch (Exception e) {
							}
							if (text.length() > limit)
								AND_TRUE_RESULTS++;

						} else if (Andelement.contains(".string.length<")) {
							final String text = Andelement.split(".string.length<", -1)[0];
							int limit = 0;
							try {
								limit = Integer.valueOf(Andelement.split(".string.length<")[1]);
							} catch (Exception e) {
							}
							if (text.length() < limit)
								AND_TRUE_RESULTS++;

						} else if (Andelement.contains(".isanumber")) {
							// This only passes when the left side parses as an int, e.g.
							// "42.isanumber"; a decimal or non-numeric left side is not counted.
							try {
								if (Andelement.split(".isanumber").length > 0) {
									Integer.valueOf(Andelement.split(".isanumber")[0]);
									AND_TRUE_RESULTS++;
								}
							} catch (final NumberFormatException e) {
							}
						} else if (Andelement.contains("<=")) {
							// Both sides are parsed as doubles and an unparsable side becomes 0.0,
							// so "abc<=3" compares 0.0 <= 3.0 and passes.
							Double d1 = 0.0;
							Double d2 = 0.0;
							try {
								d1 = Double.valueOf(Andelement.split("<=", -1)[0]);
							} catch (final NumberFormatException e) {
								d1 = 0.0;
							}
							try {
								d2 = Double.valueOf(Andelement.split("<=", -1)[1]);
							} catch (final NumberFormatException e) {
								d2 = 0.0;
							}

							if (d1 <= d2) {
								AND_TRUE_RESULTS++;
							}
						} else if (Andelement.contains(">=")) {
							Double d1 = 0.0;
							Double d2 = 0.0;
							try {
								d1 = Double.valueOf(Andelement.split(">=", -1)[0]);
							} catch (final NumberFormatException e) {
								d1 = 0.0;
							}
							try {
								d2 = Double.valueOf(Andelement.split(">=", -1)[1]);
							} catch (final NumberFormatException e) {
								d2 = 0.0;
							}

							if (d1 >= d2) {
								AND_TRUE_RESULTS++;
							}
						} else if (Andelement.contains(">")) {
							Double d1 = 0.0;
							Double d2 = 0.0;
							try {
								d1 = Double.valueOf(Andelement.split(">", -1)[0]);
							} catch (final NumberFormatException e) {
								d1 = 0.0;
							}
							try {
								d2 = Double.valueOf(Andelement.split(">", -1)[1]);
							} catch (final NumberFormatException e) {
								d2 = 0.0;
							}

							if (d1 > d2) {
								AND_TRUE_RESULTS++;
							}
						} else if (Andelement.contains("<")) {
							Double d1 = 0.0;
							Double d2 = 0.0;
							try {
								d1 = Double.valueOf(Andelement.split("<", -1)[0]);
							} catch (final NumberFormatException e) {
								d1 = 0.0;
							}
							try {
								d2 = Double.valueOf(Andelement.split("<", -1)[1]);
							} catch (final NumberFormatException e) {
								d2 = 0.0;
							}

							if (d1 < d2) {
								AND_TRUE_RESULTS++;
							}
						} else if (Andelement.contains("==")) {
							// Equality ignores case, so "Yes==yes" passes.
							final String r1 = Andelement.split("==", -1)[0];
							final String r2 = Andelement.split("==", -1)[1];
							if (r1.equalsIgnoreCase(r2)) {
								AND_TRUE_RESULTS++;
							}
						} else if (Andelement.contains("!=")) {
							final String r1 = Andelement.split("!=", -1)[0];
							final String r2 = Andelement.split("!=", -1)[1];
							if (!r1.equalsIgnoreCase(r2)) {
								AND_TRUE_RESULTS++;
							}
						} else if (Andelement.contains(".contains=")) {
							// This substring test is case-sensitive. With an empty right side,
							// split leaves one piece and the part is not counted; the same holds
							// for .notcontains= below.
							if (Andelement.split(".contains=").length > 1) {
								if (Andelement.split(".contains=")[0].contains(Andelement.split(".contains=")[1])) {
									AND_TRUE_RESULTS++;
								}
							}

						} else if (Andelement.contains(".notcontains=")) {
							if (Andelement.split(".notcontains=").length > 1) {
								if (!Andelement.split(".notcontains=")[0].contains(Andelement.split(".notcontains=")[1])) {
									AND_TRUE_RESULTS++;
								}
							}
						}
					}
					// A part that matches no pattern adds nothing, so its branch cannot pass;
					// otherwise the first passing branch ends the search.
					if (AND_TRUE_RESULTS >= ANDstatments.size()) {
						return true;
					}
				}
			}
		} catch (final NumberFormatException e) {
			// The error is logged and the method falls through to false.
			Main.instance.getLogger().info("[BMyCmd] An error occurred while executing %if%/%while% syntax. NumberFormatException");
		}
		return false;
	}
}
