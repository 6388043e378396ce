/*
 * Builds a chat message with hover and click actions from one configured string and sends it to a
 * single player. The string is split on "<and>" into segments, and each segment is split on ";"
 * into display text, optional hover text and an optional click value. Prefixes at the start of a
 * segment choose the click action, and prefixes on the hover text switch to an item or entity
 * hover. Each built segment is appended in order as an extra to the components from an empty
 * legacy string, and they are sent together.
 */
package it.calnodex.mycommand_bungee.execute;

import it.calnodex.mycommand_bungee.utilities.ReplaceVariables;

import java.util.ArrayList;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.chat.ComponentSerializer;

public class RawText {
	
	static Logger log = Logger.getLogger("Minecraft");
	
	/**
	 * ExecuteCommands passes false because it has already replaced variables. When true,
	 * replacement runs with an empty typed command.
	 */
	public static void sendRaw(ProxiedPlayer player, String OriginalMessage, boolean replacevariables) {
		if(replacevariables) {
			OriginalMessage = ReplaceVariables.Replace(player, OriginalMessage, "");
		}
		
		BaseComponent[] components = TextComponent.fromLegacyText("");
		// Example: "Spawn;Go home;/spawn<and> more" gives two segments: one with hover and click,
		// and a plain " more".
		for (String Message : OriginalMessage.split("<and>")){
			String ClickMode = "";
			// A prefix counts only at the very start of a segment. Without one, a click value
			// suggests the command instead of running it.
			if(Message.startsWith("$OPEN_URL$")) {
				Message = Message.replace("$OPEN_URL$", "");
				ClickMode = "OPEN_URL";
			}else if(Message.startsWith("$RUN_COMMAND$")) {
				Message = Message.replace("$RUN_COMMAND$", "");
				ClickMode = "RUN_COMMAND";
			}
			ArrayList<String> SplittedMessage = new ArrayList<String>();
			// String.split drops trailing empty parts, so "Spawn;" yields one part and gets no
			// hover.
			for(String part : Message.split(";")) {
				SplittedMessage.add(part);				
			}
			String MessageToShow = SplittedMessage.get(0);
			// The display text goes into the component as given. Legacy colour codes are not
			// parsed here, unlike fromLegacyText.
			BaseComponent component = new TextComponent(MessageToShow);
			if(SplittedMessage.size() > 1) {
				String HoverMessage = SplittedMessage.get(1);
				String HoverMode = "";
				if(HoverMessage.startsWith("$SHOW_ITEM$")) {
					HoverMessage = HoverMessage.replace("$SHOW_ITEM$", "");
					HoverMode = "SHOW_ITEM";
				}else if(HoverMessage.startsWith("$SHOW_ENTITY$")) {
					HoverMessage = HoverMessage.replace("$SHOW_ENTITY$", "");
					HoverMode = "SHOW_ENTITY";
				}
				
				TextComponent hoverMessage = new TextComponent("");
				if(HoverMessage.split("<newline>").length > 0) {
					TextComponent newLine = new TextComponent(ComponentSerializer.parse("{text: \"\n\"}"));
					int lineIndex = 1;
					// Lines are joined with a newline component between them but not after the
					// last, e.g. "a<newline>b" gives a, newline, b.
					for(String line : HoverMessage.split("<newline>")) {
						hoverMessage.addExtra(new TextComponent(line));
						if (lineIndex < HoverMessage.split("<newline>").length) {
							hoverMessage.addExtra(newLine);
						}
						lineIndex++;
					}							
				}else {
					hoverMessage.addExtra(new TextComponent(HoverMessage));
				}
				HoverEvent hoverEvent = new HoverEvent(HoverEvent.Action.SHOW_TEXT, new BaseComponent[] {hoverMessage});
				
				if(HoverMode.equalsIgnoreCase("SHOW_ITEM")) {
					// Item and entity hovers use the lowercased hover text as the item id or the
					// entity type (with an all-zero entity id) and replace the plain text hover.
					hoverEvent = new HoverEvent(HoverEvent.Action.SHOW_ITEM, new BaseComponent[] {new TextComponent("{id:minecraft:" + HoverMessage.toLowerCase() + "}")});
				}else if(HoverMode.equalsIgnoreCase("SHOW_ENTITY")) {
					hoverEvent = new HoverEvent(HoverEvent.Action.SHOW_ENTITY, new BaseComponent[] {new TextComponent("{type:'" + HoverMessage.toLowerCase() + "',id:'" + new UUID(0, 0) + "'}")});
				}
				
				component.setHoverEvent(hoverEvent);

				// A click value exists only when a hover part precedes it. One leading space is
				// removed, so "Tip; /spawn" clicks with "/spawn".
				if(SplittedMessage.size() > 2) {
					String event_command = SplittedMessage.get(2);
					if(event_command.startsWith(" ")) {
						event_command = event_command.replaceFirst(" ", "");
					}
					ClickEvent clickEvent = new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, event_command);
					if(ClickMode.equalsIgnoreCase("OPEN_URL")) {
						clickEvent = new ClickEvent(ClickEvent.Action.OPEN_URL, event_command);
					}else if(ClickMode.equalsIgnoreCase("RUN_COMMAND")) {
						clickEvent = new ClickEvent(ClickEvent.Action.RUN_COMMAND, event_command);
					}
					component.setClickEvent(clickEvent);
				}
			}
			
			// Every segment is added as an extra of each container component, keeping segment
			// order.
			for (BaseComponent c : components) {
				c.addExtra(component);
			}
		}
		// ExecuteCommands calls this only with a non-null player or an online recipient.
		player.sendMessage(components);
	}
}
