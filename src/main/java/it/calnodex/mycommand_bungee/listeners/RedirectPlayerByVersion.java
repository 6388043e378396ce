package it.calnodex.mycommand_bungee.listeners;

import java.util.HashMap;

import it.calnodex.mycommand_bungee.Main;

import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

/**
 * Sends a player who joins the proxy to the server set for the client's protocol version.
 */
public class RedirectPlayerByVersion implements Listener {

	//protocol version -> server name, set by Main.LoadConfig from REDIRECT_BY_VERSION
	public static HashMap<Integer, String> SERVERS_BY_VERSION = new HashMap<>();

	/**
	 * Setting the target here changes where the joining player first lands.
	 */
	@EventHandler
	public void onServerConnect(ServerConnectEvent event) {
		// Only the first connection is redirected; a later move such as /hub is left alone.
		if(event.getReason() != ServerConnectEvent.Reason.JOIN_PROXY) {
			return;
		}
		// An unlisted version or a server the proxy does not have leaves the target alone.
		ServerInfo server = Main.instance.getProxy().getServers().get(SERVERS_BY_VERSION.get(event.getPlayer().getPendingConnection().getVersion()));
		if(server != null) {
			event.setTarget(server);
		}
	}
}
