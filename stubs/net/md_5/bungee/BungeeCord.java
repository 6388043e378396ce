/*
 * Stand-in for the BungeeCord proxy, which no registry serves. It is not the proxy: no network, no
 * Minecraft protocol, no servers behind it. It loads the jars in ./plugins with the API's own
 * PluginManager, as the proxy does, keeps players and servers in memory, reads its console from
 * standard input and prints what players and the console are sent, and the log.
 *
 * java net.md_5.bungee.BungeeCord SERVER [SERVER ...]     (players join the first server)
 *   join NAME PROTOCOL [PERMISSION ...]   a player with that client version connects
 *   chat NAME TEXT                        the player types TEXT
 *   tab NAME TEXT                         what tab completion offers the player for TEXT
 *   any other line                        a proxy command run by the console
 */
package net.md_5.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import jline.internal.Log;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class BungeeCord extends ProxyServer {

    // What a handler answers for a member that neither the plug-in nor this console calls
    private static final Object UNSUPPORTED = new Object();

    private final Logger logger = Logger.getLogger("BungeeCord");
    private final PluginManager pluginManager;
    private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
    private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final AtomicInteger pendingTasks = new AtomicInteger();

    private final CommandSender console = stub(CommandSender.class, "CONSOLE", (self, method, args) -> {
        switch (method.getName()) {
            case "getName": return "CONSOLE";
            case "hasPermission": return true;
            case "sendMessage": show("CONSOLE", args[args.length - 1]); return null;
            default: return UNSUPPORTED;
        }
    });

    private final TaskScheduler scheduler = stub(TaskScheduler.class, "scheduler", (self, method, args) -> {
        // Only the four-argument schedule runs a task, one at a time on a single thread; runAsync,
        // repeating schedules and every call on the returned task throw
        // UnsupportedOperationException, while the real scheduler supports them.
        if (!method.getName().equals("schedule") || args.length != 4) {
            return UNSUPPORTED;
        }
        Runnable task = (Runnable) args[1];
        pendingTasks.incrementAndGet();
        executor.schedule(() -> {
            try {
                task.run();
            } finally {
                pendingTasks.decrementAndGet();
            }
        }, (Long) args[2], (TimeUnit) args[3]);
        return stub(ScheduledTask.class, "task", (task2, method2, args2) -> UNSUPPORTED);
    });

    private BungeeCord(String[] serverNames) {
        ProxyServer.setInstance(this);
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                System.out.println(record.getLevel() + " " + new SimpleFormatter().formatMessage(record));
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(System.out);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        for (String name : serverNames) {
            servers.put(name, serverInfo(name));
        }
        pluginManager = new PluginManager(this);
    }

    public static BungeeCord getInstance() {
        return (BungeeCord) ProxyServer.getInstance();
    }

    public static void main(String[] args) throws IOException {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
        Log.setOutput(System.out);
        if (args.length == 0) {
            System.out.println("Usage: java net.md_5.bungee.BungeeCord SERVER [SERVER ...]");
            return;
        }
        BungeeCord bungee = new BungeeCord(args);
        bungee.pluginManager.detectPlugins(bungee.getPluginsFolder());
        bungee.pluginManager.loadPlugins();
        bungee.pluginManager.enablePlugins();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            try {
                bungee.console(line);
            } catch (RuntimeException e) {
                bungee.logger.log(Level.WARNING, "Error on the console line: " + line, e);
            }
        }
        bungee.stop();
    }

    private void console(String line) {
        String[] words = line.split(" ", 3);
        if (words[0].equals("join")) {
            words = line.split(" ");
            join(words[1], Integer.parseInt(words[2]), Arrays.asList(words).subList(3, words.length));
        } else if (words[0].equals("chat")) {
            chat(players.get(words[1]), words[2]);
        } else if (words[0].equals("tab")) {
            tab(players.get(words[1]), words[2]);
        } else if (!line.isEmpty() && !pluginManager.dispatchCommand(console, line)) {
            System.out.println("Command not found");
        }
    }

    // The player connects and is sent to the first server, or where the ServerConnectEvent points
    private void join(String name, int protocol, Collection<String> permissions) {
        Set<String> granted = new HashSet<>(permissions);
        ServerInfo[] on = new ServerInfo[1];
        Server server = stub(Server.class, name + "@server", (self, method, args) -> method.getName().equals("getInfo") ? on[0] : UNSUPPORTED);
        PendingConnection connection = stub(PendingConnection.class, name, (self, method, args) -> {
            switch (method.getName()) {
                case "getName": return name;
                case "getVersion": return protocol;
                default: return UNSUPPORTED;
            }
        });
        ProxiedPlayer player = stub(ProxiedPlayer.class, name, (self, method, args) -> {
            switch (method.getName()) {
                case "getName": case "getDisplayName": return name;
                case "hasPermission": return granted.contains(args[0]);
                case "getPermissions": return granted;
                case "sendMessage": show(name, args[args.length - 1]); return null;
                case "getServer": return server;
                case "getPendingConnection": return connection;
                case "isConnected": return true;
                // Moves the player at once with no already-connected check; the real proxy refuses
                // a connect to the server the player is on with a message.
                case "connect": move((ProxiedPlayer) self, on, (ServerInfo) args[0], ServerConnectEvent.Reason.PLUGIN); return null;
                default: return UNSUPPORTED;
            }
        });
        // A joining player starts on the first server named on the command line, where the real
        // proxy chooses through its reconnect handler and server priorities.
        move(player, on, servers.values().iterator().next(), ServerConnectEvent.Reason.JOIN_PROXY);
        players.put(name, player);
    }

    private void move(ProxiedPlayer player, ServerInfo[] on, ServerInfo target, ServerConnectEvent.Reason reason) {
        ServerConnectEvent event = pluginManager.callEvent(new ServerConnectEvent(player, target, reason));
        if (!event.isCancelled()) {
            on[0] = event.getTarget();
            System.out.println(player.getName() + " is on " + on[0].getName());
        }
    }

    // As the proxy does: a command that no listener cancelled goes to the proxy's commands, the rest to the server
    private void chat(ProxiedPlayer player, String text) {
        ChatEvent event = pluginManager.callEvent(new ChatEvent(player, player.getServer(), text));
        if (!event.isCancelled() && !(event.isCommand() && pluginManager.dispatchCommand(player, event.getMessage().substring(1)))) {
            System.out.println(player.getName() + " -> " + player.getServer().getInfo().getName() + ": " + event.getMessage());
        }
    }

    private void tab(ProxiedPlayer player, String text) {
        List<String> suggestions = new ArrayList<>();
        String typed = text.startsWith("/") ? text.substring(1) : text;
        if (!typed.contains(" ")) {
            for (Map.Entry<String, Command> command : pluginManager.getCommands()) {
                if (command.getKey().startsWith(typed.toLowerCase()) && command.getValue().hasPermission(player)) {
                    suggestions.add("/" + command.getKey());
                }
            }
            Collections.sort(suggestions);
        } else {
            // No TabCompleteEvent is fired here, unlike the real proxy.
            pluginManager.dispatchCommand(player, typed, suggestions);
        }
        System.out.println(player.getName() + " tab: " + String.join(" ", suggestions));
    }

    private ServerInfo serverInfo(String name) {
        return stub(ServerInfo.class, name, (self, method, args) -> {
            switch (method.getName()) {
                case "getName": return name;
                // Always true, where the real ServerInfo refuses a restricted server to a sender
                // without that server's bungeecord.server permission.
                case "canAccess": return true;
                case "getPlayers":
                    List<ProxiedPlayer> on = new ArrayList<>();
                    for (ProxiedPlayer player : getPlayers()) {
                        if (player.getServer().getInfo() == self) {
                            on.add(player);
                        }
                    }
                    return on;
                default: return UNSUPPORTED;
            }
        });
    }

    // Prints a message with its colour codes, then each hover and click action with its value
    private static void show(String name, Object message) {
        BaseComponent[] components = components(message);
        StringBuilder line = new StringBuilder(name + ": " + BaseComponent.toLegacyText(components));
        events(Arrays.asList(components), line);
        System.out.println(line.toString().replace("\n", "\\n"));
    }

    private static BaseComponent[] components(Object message) {
        if (message instanceof BaseComponent) {
            return new BaseComponent[] {(BaseComponent) message};
        }
        return message instanceof String ? TextComponent.fromLegacyText((String) message) : (BaseComponent[]) message;
    }

    private static void events(List<BaseComponent> components, StringBuilder line) {
        for (BaseComponent component : components) {
            if (component.getHoverEvent() != null) {
                line.append(" [hover ").append(component.getHoverEvent().getAction()).append(':');
                for (Content content : component.getHoverEvent().getContents()) {
                    Object value = content instanceof Text ? ((Text) content).getValue() : content;
                    line.append(' ').append(value instanceof BaseComponent[] ? BaseComponent.toLegacyText((BaseComponent[]) value) : value);
                }
                line.append(']');
            }
            if (component.getClickEvent() != null) {
                line.append(" [click ").append(component.getClickEvent().getAction()).append(": ").append(component.getClickEvent().getValue()).append(']');
            }
            if (component.getExtra() != null) {
                events(component.getExtra(), line);
            }
        }
    }

    /**
     * Any member the handler does not answer throws UnsupportedOperationException instead of
     * acting as the real class does; toString gives the name and equality is by identity.
     */
    private static <T> T stub(Class<T> type, String name, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(BungeeCord.class.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            switch (method.getName()) {
                case "toString": return name;
                case "hashCode": return System.identityHashCode(self);
                case "equals": return self == args[0];
                default:
                    Object result = handler.invoke(self, method, args);
                    if (result == UNSUPPORTED) {
                        throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName());
                    }
                    return result;
            }
        }));
    }

    @Override
    public Title createTitle() {
        BaseComponent[][] lines = new BaseComponent[2][];
        return stub(Title.class, "title", (self, method, args) -> {
            switch (method.getName()) {
                case "title": lines[0] = components(args[0]); return self;
                case "subTitle": lines[1] = components(args[0]); return self;
                // Timings are ignored, and send prints the title instead of showing it to a
                // client.
                case "fadeIn": case "stay": case "fadeOut": return self;
                case "send":
                    System.out.println(((ProxiedPlayer) args[0]).getName() + " title: " + BaseComponent.toLegacyText(lines[0])
                            + (lines[1] == null ? "" : " subtitle: " + BaseComponent.toLegacyText(lines[1])));
                    return self;
                default: return UNSUPPORTED;
            }
        });
    }

    // As the proxy does: the console and every player get it
    @Override
    public void broadcast(BaseComponent... message) {
        console.sendMessage(message);
        for (ProxiedPlayer player : getPlayers()) {
            player.sendMessage(message);
        }
    }

    @Override
    public void broadcast(BaseComponent message) {
        broadcast(new BaseComponent[] {message});
    }

    // Scheduled tasks finish, even those that they schedule, then the plug-ins are disabled
    @Override
    public void stop() {
        // The real proxy cancels each plug-in's tasks on shutdown instead of waiting for them, and
        // this one does not disconnect players.
        while (pendingTasks.get() > 0) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        executor.shutdown();
        for (Plugin plugin : pluginManager.getPlugins()) {
            logger.info("Disabling plugin " + plugin.getDescription().getName());
            plugin.onDisable();
        }
    }

    @Override
    public String getName() {
        return "BungeeCord";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public String getTranslation(String name, Object... args) {
        // Returns the key itself, where the real proxy looks it up in its messages and formats the
        // arguments.
        return name;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return new ArrayList<>(players.values());
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return players.get(name);
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        return servers;
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        return servers.get(name);
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public File getPluginsFolder() {
        return new File("plugins");
    }

    @Override
    public TaskScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public int getOnlineCount() {
        return players.size();
    }

    @Override
    public Collection<String> getDisabledCommands() {
        return Collections.emptyList();
    }

    @Override
    public ProxyConfig getConfig() {
        // Only isLogCommands is answered, always false; any other setting throws, unlike the real
        // config.
        return stub(ProxyConfig.class, "config", (self, method, args) -> method.getName().equals("isLogCommands") ? false : UNSUPPORTED);
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stop(String reason) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void registerChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterChannel(String channel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<String> getChannels() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getGameVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getProtocolVersion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void broadcast(String message) {
        // Throws, where the real proxy sends the text to the console and every player.
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String match) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }
}
