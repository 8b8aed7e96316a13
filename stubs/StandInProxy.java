// A stand-in for the BungeeCord proxy, which no registry serves: it loads the plug-in jars in its plugins
// folder with the API's own PluginManager, as the proxy does, and turns lines typed at its console into
// players' Tab presses and commands. Only the members that the plug-in and the PluginManager call work.

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.TabCompleteEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * The stand-in proxy: loads and enables the plug-ins, and handles the lines typed at its console.
 */
public final class StandInProxy
extends ProxyServer
{
    private final Logger logger = Logger.getLogger("StandInProxy");
    private final File pluginsFolder;
    private final PrintStream out;
    private final PluginManager pluginManager;
    private final CommandSender console;

    /**
     * Creates the proxy, sets it as the instance, and loads and enables every plug-in jar in the folder.
     *
     * @param folder the plugins folder.
     * @param output where the answers to the typed lines are printed.
     */
    public StandInProxy(final File folder, final PrintStream output)
    {
        // Set the instance variables; the PluginManager asks this proxy for its logger.
        pluginsFolder = folder;
        out = output;
        setInstance(this);
        pluginManager = new PluginManager(this);
        console = sender("CONSOLE", null);

        // Load the plug-ins as the proxy does.
        pluginsFolder.mkdirs();
        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    /**
     * Starts the proxy on ./plugins and handles the lines typed at its console until the input ends.
     *
     * @param args not used.
     * @throws IOException when the console cannot be read.
     */
    public static void main(final String[] args) throws IOException
    {
        final StandInProxy proxy = new StandInProxy(new File("plugins"), System.out);
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            proxy.handle(line);
        }
    }

    /**
     * Handles one typed line: "tab SERVER TEXT", "chat SERVER /COMMAND", or a console command.
     *
     * @param line the typed line.
     */
    public void handle(final String line)
    {
        // Split the line into its word and the rest.
        final String[] words = line.trim().split(" ", 3);
        if (words[0].isEmpty()) return;

        if (words.length == 3 && words[0].equals("tab")) {
            // A player on the server presses Tab after the text; print the suggestions.
            final TabCompleteEvent evt = new TabCompleteEvent((ProxiedPlayer)sender("player", words[1]), null, words[2],
                                                              new ArrayList<String>());
            out.println(pluginManager.callEvent(evt).getSuggestions());
        } else if (words.length == 3 && words[0].equals("chat") && words[2].startsWith("/")) {
            // A player on the server runs a proxy command.
            if (!pluginManager.dispatchCommand(sender("player", words[1]), words[2].substring(1))) {
                out.println("No proxy command: " + words[2]);
            }
        } else if (!pluginManager.dispatchCommand(console, line.trim())) {
            // The console runs the command, when there is one.
            out.println("No such command: " + line.trim());
        }
    }

    /**
     * Makes a sender: the console when the server is null, with every permission, else a player on that server,
     * with none. Messages sent to it are printed as legacy text.
     *
     * @param name the sender's name.
     * @param server the player's server name, or null for the console.
     * @return the sender.
     */
    CommandSender sender(final String name, final String server)
    {
        final Class<? extends CommandSender> type = server == null ? CommandSender.class : ProxiedPlayer.class;
        return stub(type, (self, method, args) ->
        {
            switch (method.getName()) {
                case "getName":
                    return name;
                case "hasPermission":
                    // Players hold no permission and the console every one, whereas the real proxy
                    // looks permissions up for each sender.
                    return server == null;
                case "sendMessage":
                    // Print each component list or text that the sender is sent.
                    for (final Object arg : args) {
                        if (arg instanceof BaseComponent[]) out.println(TextComponent.toLegacyText((BaseComponent[])arg));
                        if (arg instanceof String) out.println(arg);
                    }
                    return null;
                case "getServer":
                    // The server connection, whose info holds the server's name.
                    final ServerInfo info = stub(ServerInfo.class, (s, m, a) -> server);
                    return stub(Server.class, (s, m, a) -> info);
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        });
    }

    /**
     * Makes an object of an interface whose every member is answered by the handler.
     *
     * @param type the interface.
     * @param handler the handler.
     * @return the object.
     */
    private static <T> T stub(final Class<T> type, final InvocationHandler handler)
    {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
    }

    /** Returns the proxy's logger. */
    @Override
    public Logger getLogger()
    {
        return logger;
    }

    /** Returns the plugins folder. */
    @Override
    public File getPluginsFolder()
    {
        return pluginsFolder;
    }

    /** Returns the API's PluginManager. */
    @Override
    public PluginManager getPluginManager()
    {
        return pluginManager;
    }

    /** No command is disabled. */
    @Override
    public Collection<String> getDisabledCommands()
    {
        // The real proxy returns the disabled commands set in its config.yml; here there are never
        // any.
        return Collections.emptyList();
    }

    /** Not called. */
    @Override
    public String getTranslation(final String name, final Object... args)
    {
        throw new UnsupportedOperationException();
    }

    /** Returns a configuration that logs no commands. */
    @Override
    public ProxyConfig getConfig()
    {
        // Every member of this configuration answers false, so command logging is off; the real
        // proxy takes these values from its config.yml.
        return stub(ProxyConfig.class, (self, method, args) -> false);
    }

    /** Not called. */
    @Override
    public CommandSender getConsole()
    {
        // The real proxy returns its console sender; this one throws, and handle uses its own
        // console sender.
        throw new UnsupportedOperationException();
    }

    /** Not called. */
    @Override
    public String getName()
    {
        throw new UnsupportedOperationException();
    }

    /** Not called. */
    @Override
    public String getVersion()
    {
        throw new UnsupportedOperationException();
    }

    /** Not called. */
    @Override
    public Collection<ProxiedPlayer> getPlayers()
    {
        throw new UnsupportedOperationException();
    }

    /** Not called. */
    @Override
    public ProxiedPlayer getPlayer(final String name)
    {
        throw new UnsupportedOperationException();
    }

    /** Not called. */
    @Override
    public ProxiedPlayer getPlayer(final UUID uuid)
    {
        throw new UnsupportedOperationException();
    }

    /** Not called. */
    @Override
    public Map<String, ServerInfo> getServers()
    {
        throw new UnsupportedOperationException();
    }

    /** Not called. */
    @Override
    public ServerInfo getServerInfo(final String name)
    {
        throw new UnsupportedOperationException();
    }

    /** Not called. */
    @Override
    public ConfigurationAdapter getConfigurationAdapter()
    {
        throw new UnsupportedOperationException();
    }

    /** Not called. */
    @Override
    public void setConfigurationAdapter(final ConfigurationAdapter adapter)
    {
        throw new UnsupportedOperationException();
    }

    /** Not called. */
    @Override
    public ReconnectHandler getReconnectHandler()
    {
        throw new UnsupportedOperationException();
    }

    /** Not called. */
    @Override
    public void setReconnectHandler(final ReconnectHandler handler)
    {
        throw new UnsupportedOperationException();
    }

    /** Not called. */
    @Override
    public void stop()
    {
        throw new UnsupportedOperationException();
    }

    /** Not called. */
    @Override
    public void stop(final String reason)
    {
        throw new UnsupportedOperationException();
    }

    /** Not called. */
    @Override
    public void registerChannel(final String channel)
    {
        throw new UnsupportedOperationException();
    }

    /** Not called. */
    @Override
    public void unregisterChannel(final String channel)
    {
        throw new UnsupportedOperationException();
    }

    /** Not called. */
    @Override
    public Collection<String> getChannels()
    {
        throw new UnsupportedOperationException();
    }

    /** Not called. */
    @Override
    public String getGameVersion()
    {
        throw new UnsupportedOperationException();
    }

    /** Not called. */
    @Override
    public int getProtocolVersion()
    {
        throw new UnsupportedOperationException();
    }

    /** Not called. */
    @Override
    public ServerInfo constructServerInfo(final String name, final InetSocketAddress address, final String motd, final boolean restricted)
    {
        throw new UnsupportedOperationException();
    }

    /** Not called. */
    @Override
    public ServerInfo constructServerInfo(final String name, final SocketAddress address, final String motd, final boolean restricted)
    {
        throw new UnsupportedOperationException();
    }

    /** Not called. */
    @Override
    public TaskScheduler getScheduler()
    {
        throw new UnsupportedOperationException();
    }

    /** Not called. */
    @Override
    public int getOnlineCount()
    {
        throw new UnsupportedOperationException();
    }

    /** Not called. */
    @Override
    public void broadcast(final String message)
    {
        throw new UnsupportedOperationException();
    }

    /** Not called. */
    @Override
    public void broadcast(final BaseComponent... message)
    {
        throw new UnsupportedOperationException();
    }

    /** Not called. */
    @Override
    public void broadcast(final BaseComponent message)
    {
        throw new UnsupportedOperationException();
    }

    /** Not called. */
    @Override
    public Collection<ProxiedPlayer> matchPlayer(final String partialName)
    {
        throw new UnsupportedOperationException();
    }

    /** Not called. */
    @Override
    public Title createTitle()
    {
        throw new UnsupportedOperationException();
    }

    /** Not called. */
    @Override
    public Unsafe unsafe()
    {
        throw new UnsupportedOperationException();
    }

}
