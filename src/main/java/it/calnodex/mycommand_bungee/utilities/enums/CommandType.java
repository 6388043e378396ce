/*
 * Enumerates the command action types, each constant carrying an identifier string equal to its
 * own name.
 */
package it.calnodex.mycommand_bungee.utilities.enums;

public class CommandType {
	public enum CommandsType {

		ADD_PERMISSION("ADD_PERMISSION"), TEXT("TEXT"), RAW_TEXT("RAW_TEXT"), BROADCAST_TEXT("BROADCAST_TEXT"), BROADCAST_RAW_TEXT("BROADCAST_RAW_TEXT"), RUN_COMMAND("RUN_COMMAND"),
		RUN_AS_PROXY("RUN_AS_PROXY"),
		TITLE("TITLE"), BROADCAST_TITLE("BROADCAST_TITLE"), BUNGEE_TP("BUNGEE_TP"),
		INVALID_TYPE("INVALID_TYPE");

		private String Name_ID;

		private CommandsType(final String Name_ID) {
			this.Name_ID = Name_ID;
		}

		/**
		 * Returns the stored identifier, e.g. "BUNGEE_TP" for BUNGEE_TP.
		 */
		public String getName() {
			return this.Name_ID;
		}

	}
}
