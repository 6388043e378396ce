package it.calnodex.mycommand_bungee.listeners;

import net.md_5.bungee.api.plugin.Listener;

/**
 * Listener that Main always registers. It handles no event.
 */
public class Listeners implements Listener {
}
