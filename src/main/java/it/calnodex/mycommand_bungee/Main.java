/*
 * Loads the plugin's YAML settings and custom command definitions when the proxy enables it, then
 * registers the plugin's commands and listeners. SetupConfigFile copies the bundled config.yml and
 * commands.yml into the data folder only if they are missing, then calls LoadConfig. LoadConfig
 * fills static fields that other classes read: Chat_Listener, RedirectPlayerByVersion and
 * CustomCommands.customcommands. It also builds one MyCommandBungee for each top-level key of
 * commands.yml. Config has to load before the listeners are registered, because the two ENABLE
 * flags decide which listeners get registered at all.
 */
package it.calnodex.mycommand_bungee;

import it.calnodex.mycommand_bungee.commands.Commands;
import it.calnodex.mycommand_bungee.commands.CustomCommands;
import it.calnodex.mycommand_bungee.commands.ExecuteFromConsole;
import it.calnodex.mycommand_bungee.listeners.Chat_Listener;
import it.calnodex.mycommand_bungee.listeners.Listeners;
import it.calnodex.mycommand_bungee.listeners.RedirectPlayerByVersion;
import it.calnodex.mycommand_bungee.utilities.enums.CommandType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class Main extends Plugin {
    /**
     * Assigned at the start of onEnable, so it is null until the proxy enables the plugin.
     */
    public static Main instance;
    public static String version = "1.2.2";

    //Main settings
    public static String PERMISSION_ERROR_MESSAGE = "§cInsufficient permissions";
    /**
     * These defaults stay in effect when config.yml cannot be read or the read stops early inside
     * LoadConfig's try block.
     */
    public static boolean ENABLE_CUSTOM_COMMANDS = true;
    public static boolean ENABLE_REDIRECT_BY_VERSION = true;
    /**
     * Counts the entries read from commands.yml and also numbers them: each Position is this value
     * plus one.
     */
    public static int loaded_commands = 0;

    //List of commands\variables
    public static ArrayList<MyCommandBungee> Plugin_Commands = new ArrayList<MyCommandBungee>();
    /**
     * Command names with one leading slash stripped, such as "spawn" for "/spawn". LoadConfig
     * copies them into CustomCommands.customcommands at its end.
     */
    public static ArrayList<String> registered_commands = new ArrayList<>();
    /**
     * Replaced on every LoadConfig, so it always holds the most recently loaded commands.yml.
     */
    public Configuration configuration_commands;

    public void onEnable() {
        // Set first so that code running later in the enable sequence can reach the plugin through
        // Main.instance.
        instance = this;
        getLogger().info("> MyCommand for BungeeCord v" + version);

        //Initialize config files
        try {
            // An IOException from copying or from LoadConfig is only logged, so the plugin still
            // enables with the default settings and possibly no custom commands.
            SetupConfigFile();
            getLogger().info("| Config file : Ok");
        } catch (IOException e) {
            getLogger().info("| Impossible load the config file");
        }

        getProxy().getPluginManager().registerCommand(this, new Commands());
        getProxy().getPluginManager().registerCommand(this, new CustomCommands());
        getProxy().getPluginManager().registerCommand(this, new ExecuteFromConsole());
        getProxy().getPluginManager().registerListener(this, new Listeners());
        // This reads the value from config.yml because SetupConfigFile has already run. A later
        // LoadConfig only changes the flag and never registers or unregisters this listener.
        if (ENABLE_CUSTOM_COMMANDS) {
            getProxy().getPluginManager().registerListener(this, new Chat_Listener()); //listerner for run custom commands
        }
        if (ENABLE_REDIRECT_BY_VERSION) {
            getProxy().getPluginManager().registerListener(this, new RedirectPlayerByVersion()); //listerner for redirect protocol version
        }
        //Initialize Edit Arrays commands only 1 time.
        Commands.InitializeEditArrays();

        getLogger().info("| by exampledev. Loading Done. <");
    }

        /*

        ============================
           Config Settings Loader
        ===========================

        */

    public void SetupConfigFile() throws IOException {
        //config
        if (!getDataFolder().exists()) {
            getDataFolder().mkdir();
        }
        File file = new File(getDataFolder(), "config.yml");
        File commands_file = new File(getDataFolder(), "commands.yml");
        //copy
        if (!file.exists()) {
            // A file that already exists is never overwritten, so edits made on disk survive
            // restarts.
            try (InputStream in = getResourceAsStream("config.yml")) {
                Files.copy(in, file.toPath());
            }
        }
        if (!commands_file.exists()) {
            try (InputStream in = getResourceAsStream("commands.yml")) {
                Files.copy(in, commands_file.toPath());
            }
        }
        //Load Data
        LoadConfig();
    }

    /**
     * Reads both YAML files into the static settings and rebuilds the command list. It can run
     * again after enable, so Plugin_Commands, registered_commands and loaded_commands are reset
     * below.
     */
    public void LoadConfig() throws IOException {
        Configuration configuration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(getDataFolder(), "config.yml"));
        // Any exception in this block stops the rest of the block without a message. Examples are
        // a missing message key, which makes replaceAll fail on null, or a REDIRECT_BY_VERSION key
        // that is not an integer. Fields assigned before the failure keep their new values, and
        // the rest keep their old ones.
        try {
            //Main Settings
            PERMISSION_ERROR_MESSAGE = configuration.getString("PERMISSION_ERROR_MESSAGE");
            // Turns '&' colour codes into section-sign codes, so "&cNo access" becomes "§cNo
            // access".
            PERMISSION_ERROR_MESSAGE = PERMISSION_ERROR_MESSAGE.replaceAll("&", "§");
            ENABLE_CUSTOM_COMMANDS = configuration.getBoolean("ENABLE_CUSTOM_COMMANDS");
            ENABLE_REDIRECT_BY_VERSION = configuration.getBoolean("ENABLE_REDIRECT_BY_VERSION");
            //cmd chat Block (security system)
            if (configuration.contains("BLOCK_ALL_BUNGEE_COMMANDS_ON_SPECIFIC_SERVER")) {
                // Read only when the section exists; otherwise Chat_Listener keeps whatever values
                // it already had.
                Chat_Listener.BLOCK_ALL_BUNGEE_COMMANDS_ON_SPECIFIC_SERVER = configuration.getBoolean("BLOCK_ALL_BUNGEE_COMMANDS_ON_SPECIFIC_SERVER.ENABLE");
                Chat_Listener.DISABLED_SERVERS = configuration.getStringList("BLOCK_ALL_BUNGEE_COMMANDS_ON_SPECIFIC_SERVER.SERVER_LIST");
                Chat_Listener.ALLOWED_COMMANDS = configuration.getStringList("BLOCK_ALL_BUNGEE_COMMANDS_ON_SPECIFIC_SERVER.ALLOWED_COMMANDS");
                Chat_Listener.DISABLED_MESSAGE = configuration.getString("BLOCK_ALL_BUNGEE_COMMANDS_ON_SPECIFIC_SERVER.ERROR_MESSAGE");
                Chat_Listener.DISABLED_MESSAGE = Chat_Listener.DISABLED_MESSAGE.replaceAll("&", "§");
            }
            //redirect by protocol version
            if (configuration.contains("REDIRECT_BY_VERSION")) {
                // A fresh map on each load means protocols removed from the file do not linger. A
                // key "47" with value "lobby" is stored as 47 -> "lobby".
                RedirectPlayerByVersion.SERVERS_BY_VERSION = new HashMap<>();
                for (String protocol : configuration.getSection("REDIRECT_BY_VERSION").getKeys()) {
                    RedirectPlayerByVersion.SERVERS_BY_VERSION.put(Integer.valueOf(protocol), configuration.getString("REDIRECT_BY_VERSION." + protocol));
                }
            }
        } catch (Exception e) {
            //nothing
        }

        // This load sits outside the try block, so an IOException here reaches the caller before
        // the command list is cleared.
        configuration_commands = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(getDataFolder(), "commands.yml"));

        // Reset so that loading again rebuilds the lists instead of appending duplicates.
        Plugin_Commands.clear();
        registered_commands.clear();
        loaded_commands = 0;

        //Cycle all commands for load your data.
        for (String command_name : configuration_commands.getKeys()) {
            // Positions start at 1 and follow key order: the first key gets 1, the second gets 2.
            int Position = loaded_commands + 1;
            String Name = command_name;
            // Each field starts from a default that is kept when its key is absent. An entry with
            // only command and type gets the text "This Command is Empty.", needs permission
            // bmycmd.customcommand and has delay 1.
            String Command = "/placeholder";
            CommandType.CommandsType Type = CommandType.CommandsType.INVALID_TYPE;
            String ErrorMessage = "§cYou can't do that";
            List<String> Text = new ArrayList<>();
            List<String> CommandsToRun = new ArrayList<>();
            boolean PermissionRequired = true;
            String PermissionNode = "bmycmd.customcommand";
            // Copies the global message as set earlier in this same call, so a changed config.yml
            // value applies to commands without their own permission-error.
            String PermissionErrorMessage = Main.PERMISSION_ERROR_MESSAGE;
            Long Delaytimer = 1L;
            List<String> Allowed_Servers = new ArrayList<>();
            HashMap<String, String> ExtraFieldsString = new HashMap<>();
            HashMap<String, List<String>> ExtraFieldsStringList = new HashMap<>();

            //Commands data
            if (configuration_commands.contains(command_name + ".command")) {
                Command = configuration_commands.getString(command_name + ".command");
                //register command for the bungee tab completer and command prevent system
                if (configuration_commands.contains(command_name + ".register")) {
                    if (configuration_commands.getBoolean(command_name + ".register")) {
                        String cr = Command;
                        if (cr.startsWith("/")) {
                            // Removes only the first slash: "/spawn" becomes "spawn" and "//x"
                            // becomes "/x".
                            cr = cr.replaceFirst("/", "");
                        }
                        registered_commands.add(cr);
                    }
                } else { //Default auto-add if there is not the "register" field.
                    String cr = Command;
                    if (cr.startsWith("/")) {
                        cr = cr.replaceFirst("/", "");
                    }
                    registered_commands.add(cr);
                }
            }
            //Command Type
            if (configuration_commands.contains(command_name + ".type")) {
                String sType = configuration_commands.getString(command_name + ".type");
                // An unknown or misspelled type becomes INVALID_TYPE instead of throwing.
                Type = GetSafeTypeFromString(sType);
            }

            //For printable commands
            if (configuration_commands.contains(command_name + ".text")) {
                for (String s : configuration_commands.getStringList(command_name + ".text")) {
                    Text.add(s);
                }
            } else {
                //if empty
                Text.add("This Command is Empty.");
            }

            //For who run commands
            if (configuration_commands.contains(command_name + ".runcmd")) {
                for (String s : configuration_commands.getStringList(command_name + ".runcmd")) {
                    CommandsToRun.add(s);
                }
            } else {
                //if empty
                CommandsToRun.add("This Command is Empty.");
            }

            //permissions
            if (configuration_commands.contains(command_name + ".permission-required")) { //Check if requires permission nodes
                PermissionRequired = configuration_commands.getBoolean(command_name + ".permission-required");
            }
            if (configuration_commands.contains(command_name + ".permission-node")) { //Permission node
                PermissionNode = configuration_commands.getString(command_name + ".permission-node");
            }
            if (configuration_commands.contains(command_name + ".permission-error")) { //Permission error
                PermissionErrorMessage = configuration_commands.getString(command_name + ".permission-error");
            }

            //delay
            if (configuration_commands.contains(command_name + ".delaytimer")) {
                Delaytimer = configuration_commands.getLong(command_name + ".delaytimer");
            }

            //Allowed Servers
            if (configuration_commands.contains(command_name + ".allowed_servers")) {
                for (String s : configuration_commands.getStringList(command_name + ".allowed_servers")) {
                    Allowed_Servers.add(s);
                }
            }

            //Error message
            if (configuration_commands.contains(command_name + ".error-message")) {
                ErrorMessage = configuration_commands.getString(command_name + ".error-message");
            }

            //Extra options, collected in maps so new features need no new constructor fields
            if (configuration_commands.contains(command_name + ".broadcast_message_permission_node")) {
                // Extra options are put in the maps only when present, so readers find the key
                // absent rather than set to a default.
                ExtraFieldsString.put("broadcast_message_permission_node", configuration_commands.getString(command_name + ".broadcast_message_permission_node"));
            }

            if (configuration_commands.contains(command_name + ".broadcast_to_specific_servers")) {
                ExtraFieldsStringList.put("broadcast_to_specific_servers", configuration_commands.getStringList(command_name + ".broadcast_to_specific_servers"));
            }

            //Server name field
            if (configuration_commands.contains(command_name + ".server_name")) {
                ExtraFieldsString.put("server_name", configuration_commands.getString(command_name + ".server_name"));
            }

            // Every iteration creates new lists and maps, so no two commands share a collection.
            Plugin_Commands.add(new MyCommandBungee(Position, Name, Command, Type, Text, CommandsToRun, PermissionRequired, PermissionNode, PermissionErrorMessage, Delaytimer, Allowed_Servers, ErrorMessage, ExtraFieldsString, ExtraFieldsStringList));
            loaded_commands++;

        }

        //Registered custom commands for bungee
        CustomCommands.customcommands = new String[registered_commands.size()];
        // The array is rebuilt at exactly the list's size and replaces the previous one, so
        // unregistered names from an earlier load are dropped.
        int i = 0;
        for (String cmd : registered_commands) {
            CustomCommands.customcommands[i] = cmd;
            i++;
        }

        getLogger().info("| Loaded " + loaded_commands + " bungee custom commands.");
    }


    //for init command type
    public static CommandType.CommandsType GetSafeTypeFromString(String Type) {
        // Matching ignores case, so "text" yields TEXT. CHANGE_SERVER and BUNGEE_TP both give
        // BUNGEE_TP, and anything else, such as "teleport", gives INVALID_TYPE.
        if (Type.equalsIgnoreCase("TEXT")) {
            return CommandType.CommandsType.TEXT;
        } else if (Type.equalsIgnoreCase("RAW_TEXT")) {
            return CommandType.CommandsType.RAW_TEXT;
        } else if (Type.equalsIgnoreCase("BROADCAST_TEXT")) {
            return CommandType.CommandsType.BROADCAST_TEXT;
        } else if (Type.equalsIgnoreCase("BROADCAST_RAW_TEXT")) {
            return CommandType.CommandsType.BROADCAST_RAW_TEXT;
        } else if (Type.equalsIgnoreCase("RUN_COMMAND")) {
            return CommandType.CommandsType.RUN_COMMAND;
        } else if (Type.equalsIgnoreCase("RUN_AS_PROXY")) {
            return CommandType.CommandsType.RUN_AS_PROXY;
        } else if (Type.equalsIgnoreCase("TITLE")) {
            return CommandType.CommandsType.TITLE;
        } else if (Type.equalsIgnoreCase("BROADCAST_TITLE")) {
            return CommandType.CommandsType.BROADCAST_TITLE;
        } else if (Type.equalsIgnoreCase("ADD_PERMISSION")) {
            return CommandType.CommandsType.ADD_PERMISSION;
        } else if (Type.equalsIgnoreCase("CHANGE_SERVER") || Type.equalsIgnoreCase("BUNGEE_TP")) {
            return CommandType.CommandsType.BUNGEE_TP;
        } else { //return INVALID_TYPE
            return CommandType.CommandsType.INVALID_TYPE;
        }
    }
}
