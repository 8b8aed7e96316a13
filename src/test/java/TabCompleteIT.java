import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;
import java.util.logging.Logger;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.TabCompleteEvent;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the plug-in's jobs through the stand-in proxy, which loads the built jar as the proxy does.
 */
public final class TabCompleteIT
{
    /**
     * Appended to every config.yml written here so that replies have known text; a reply prints as
     * "§f" and the message with & turned into §, e.g. '&aReloaded' prints "§f§aReloaded".
     */
    private static final String MESSAGES =
        "messages: {reloaded: '&aReloaded', usage: '&eUsage', no-permission: '&cDenied'}\n";

    @ClassRule
    public static final TemporaryFolder FOLDER = new TemporaryFolder();

    /**
     * One buffer for the whole class; send empties it before each line, so it returns only that
     * line's output.
     */
    private static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();
    private static StandInProxy proxy;
    private static File config;
    private static byte[] firstConfig;

    /**
     * Puts the built jar into a new plugins folder and starts the proxy on it.
     */
    @BeforeClass
    public static void start() throws IOException
    {
        // Copy the jar, start the proxy and keep the config that the first start wrote.
        final File plugins = FOLDER.newFolder("plugins");
        // The build must set plugin.jar to the built jar's path; without it there is no file to
        // copy.
        final File jar = new File(System.getProperty("plugin.jar"));
        Files.copy(jar.toPath(), new File(plugins, jar.getName()).toPath());
        proxy = new StandInProxy(plugins, new PrintStream(OUTPUT, true));
        config = new File(plugins, "TabComplete/config.yml");
        // Read right after the first start, before any test overwrites config.yml, because the
        // tests may run in any order.
        firstConfig = Files.readAllBytes(config.toPath());
    }

    /**
     * Sends a typed line to the proxy.
     *
     * @return what the proxy printed.
     */
    private static String send(final String line)
    {
        OUTPUT.reset();
        proxy.handle(line);
        return new String(OUTPUT.toByteArray(), StandardCharsets.UTF_8).trim();
    }

    /**
     * Writes config.yml with the test messages and reloads it.
     */
    private static void configure(final String yaml) throws IOException
    {
        Files.write(config.toPath(), (yaml + MESSAGES).getBytes(StandardCharsets.UTF_8));
        // A failed reload would leave the previous test's config in effect, so every test that
        // configures checks the reply.
        assertEquals("§f§aReloaded", send("tabcomplete reload"));
    }

    /**
     * The first start writes the bundled config.yml into the data folder.
     */
    @Test
    public void firstStartWritesBundledConfig() throws IOException
    {
        try (final JarFile jar = new JarFile(System.getProperty("plugin.jar"));
             final InputStream bundled = jar.getInputStream(jar.getEntry("config.yml"))) {
            assertArrayEquals(ByteStreams.toByteArray(bundled), firstConfig);
        }
    }

    /**
     * A player gets the server's own, its groups' and the global commands matching the typed text,
     * in place of the list's suggestions; a cursor without "/" leaves them alone.
     */
    @Test
    public void tabCompletesServerGroupAndGlobalCommands() throws IOException
    {
        configure("global: [hello, spawn]\n"
                  + "groups: {homes: [home, sethome], other: [hidden]}\n"
                  + "servers: {lobby: {commands: [hub, Help], groups: [homes]}, game: {commands: [hat]}}\n");
        final ProxiedPlayer player = (ProxiedPlayer)proxy.sender("player", "lobby");

        // The typed prefix matches whatever its case, and the result is sorted.
        final List<String> list = new ArrayList<String>(Arrays.asList("/old"));
        // The event is called directly so that the list already holds "/old", which must be
        // replaced; the tab line always starts from an empty list.
        ProxyServer.getInstance().getPluginManager().callEvent(new TabCompleteEvent(player, null, "/H", list));
        // "/Help" comes before "/hello" because upper case sorts first; "hidden" is missing
        // because lobby does not have the group other.
        assertEquals(Arrays.asList("/Help", "/hello", "/home", "/hub"), list);

        // Another server has its own list.
        assertEquals("[/hat, /hello]", send("tab game /h"));

        // A server that config.yml doesn't list gets none, and the proxy logs no error.
        Logger.getLogger("StandInProxy").setFilter(record -> { throw new AssertionError(record.getMessage()); });
        assertEquals("[]", send("tab other /h"));

        // Chat text is not a command.
        final List<String> chat = new ArrayList<String>(Arrays.asList("old"));
        ProxyServer.getInstance().getPluginManager().callEvent(new TabCompleteEvent(player, null, "h", chat));
        assertEquals(Arrays.asList("old"), chat);
    }

    /**
     * An edited config.yml is in effect only after the reload command.
     */
    @Test
    public void reloadPutsEditedConfigInEffect() throws IOException
    {
        configure("servers: {lobby: {commands: [first]}}\n");
        // Written without a reload, so the next line must still see the old list.
        Files.write(config.toPath(), ("servers: {lobby: {commands: [second]}}\n" + MESSAGES).getBytes(StandardCharsets.UTF_8));
        assertEquals("[/first]", send("tab lobby /"));
        assertEquals("§f§aReloaded", send("tabcomplete reload"));
        assertEquals("[/second]", send("tab lobby /"));
    }

    /**
     * A wrong argument count or argument answers the usage; a player without the permission is refused.
     */
    @Test
    public void reloadAnswersUsageAndNoPermission() throws IOException
    {
        configure("servers: {lobby: {commands: [hub]}}\n");
        assertEquals("§f§eUsage", send("tabcomplete"));
        assertEquals("§f§eUsage", send("tabcomplete other"));
        assertEquals("§f§cDenied", send("chat lobby /tabcomplete reload"));
    }

}
