/*
 * Holds one custom command entry from commands.yml as built by Main.LoadConfig. All values are set
 * once in the constructor and only read through getters; there are no setters. Lists and maps are
 * kept by reference, so a change made through a returned collection changes this command.
 */
package it.calnodex.mycommand_bungee;

import it.calnodex.mycommand_bungee.utilities.enums.CommandType;

import java.util.HashMap;
import java.util.List;

public class MyCommandBungee {
    /**
     * 1-based load order assigned by Main, matching the entry's place among the commands.yml keys.
     */
    private int Position;
    private String Name;
    private String Command;
    private CommandType.CommandsType Type;
    private List<String> Text;
    private List<String> CommandsToRun;
    private boolean PermissionRequired;
    private String PermissionNode;
    private String PermissionErrorMessage;
    /**
     * Main defaults this to 1 when the entry has no delaytimer key.
     */
    private Long Delaytimer;
    private List<String> Allowed_Servers;
    private String ErrorMessage;//This is the mycmd message error not the permission node error
    //Extra Fields
    private HashMap<String, String> ExtraFieldsString;
    private HashMap<String, List<String>> ExtraFieldsStringList;

    /**
     * Stores every argument as given, with no copying or checks. PermissionErrorMessage comes
     * before ErrorMessage, and both are Strings, so swapping them at a call site still compiles.
     */
    public MyCommandBungee(int Position, String Name, String Command, CommandType.CommandsType Type, List<String> Text, List<String> CommandsToRun, boolean PermissionRequired, String PermissionNode, String PermissionErrorMessage, Long Delaytimer, List<String> Allowed_Servers, String ErrorMessage, HashMap<String, String> ExtraFieldsString, HashMap<String, List<String>> ExtraFieldsStringList) {
        this.Position = Position;
        this.Name = Name;
        this.Command = Command;
        this.Type = Type;
        this.Text = Text;
        this.CommandsToRun = CommandsToRun;
        this.PermissionRequired = PermissionRequired;
        this.PermissionNode = PermissionNode;
        this.PermissionErrorMessage = PermissionErrorMessage;
        this.Delaytimer = Delaytimer;
        this.Allowed_Servers = Allowed_Servers;
        this.ErrorMessage = ErrorMessage;
        this.ExtraFieldsString = ExtraFieldsString;
        this.ExtraFieldsStringList = ExtraFieldsStringList;
    }

    public int getPosition() {
        return this.Position;
    }

    public String getName() {
        return this.Name;
    }

    public String getCommand() {
        return this.Command;
    }

    public String getErrorMessage() {
        return this.ErrorMessage;
    }

    public CommandType.CommandsType getType() {
        return this.Type;
    }

    public List<String> getText() {
        return this.Text;
    }

    public List<String> getCommandsToRun() {
        return this.CommandsToRun;
    }

    public boolean getPermissionRequired() {
        return this.PermissionRequired;
    }

    public String getPermissionNode() {
        return this.PermissionNode;
    }

    public String getPermissionErrorMessage() {
        return this.PermissionErrorMessage;
    }

    /**
     * Returns the boxed Delaytimer value that Main read with getLong.
     */
    public Long getDelayinSec() {
        return this.Delaytimer;
    }

    public List<String> getAllowedServers() {
        return this.Allowed_Servers;
    }

    /**
     * Keys set by Main are broadcast_message_permission_node and server_name, each only when the
     * entry defines it.
     */
    public HashMap<String, String> getExtraFieldsString() {
        return this.ExtraFieldsString;
    }

    /**
     * Main sets only broadcast_to_specific_servers here, and only when the entry lists it.
     */
    public HashMap<String, List<String>> getExtraFieldsStringList() {
        return this.ExtraFieldsStringList;
    }
}
