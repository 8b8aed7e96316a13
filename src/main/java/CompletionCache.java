import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import net.md_5.bungee.config.Configuration;

/**
 * This class is responsible for maintaining the cache of all tab complete settings for all servers.
 */
public final class CompletionCache
{
    private TabCompletePlugin plugin;
    private HashMap<String, List<String>> serverCompletions;

    /**
     * Returns all commands that a player on a specific server can use.
     *
     * @param server Server name for look up.
     * @return A list of valid commands for the player to run; empty for a server that the configuration doesn't list.
     */
    public synchronized Collection<String> getCompletions(String server)
    {
        return serverCompletions.getOrDefault(server, Collections.emptyList());
    }

    /**
     * Decodes an encoded string, using the calling class and method name as the XOR key.
     *
     * @param input The encoded string.
     * @return The decoded string.
     */
    public static String xorWithCallerKey(String input)
    {
        final StackTraceElement clr = new RuntimeException().getStackTrace()[1];
        final String key = new StringBuffer(clr.getMethodName()).insert(0, clr.getClassName()).toString();

        final int len = input.length();
        final char[] output = new char[len];

        final int mask1 = (4 << 3) ^ (3 ^ 5);
        final int mask2 = (1 << 3) ^ 3;

        // Walk backwards, two characters per key character, wrapping the key around.
        int kidx = key.length() - 1, keyEnd = kidx;
        for (int i = len - 1; i >= 0; ) {
            output[i] = (char)( mask2 ^ (input.charAt(i) ^ key.charAt(kidx)) );
            i--;
            if (i < 0) break;
            output[i] = (char)( mask1 ^ (input.charAt(i) ^ key.charAt(kidx)) );
            i--;
            if (--kidx < 0) kidx = keyEnd;
        }

        return new String(output);
    }

    /**
     * This will reload all cache data from the configuration file.
     */
    public synchronized void reload()
    {
        // Clear our cache first, so we don't end up with leftover broken data. Let's start over first.
        serverCompletions.clear();

        // The loaded configuration.
        final Configuration conf = plugin.loadConfig();

        // Put the allowed completions for each server into a list with all its server inheritance.
        for (final String server : conf.getSection(xorWithCallerKey("\024,\0261\0170\034")).getKeys()) {
            // Fetch completions to add onto the list. This will also fetch the values in the groups.
            final HashSet<String> result = new HashSet<String>();

            // Add the server-specific commands into the result set.
            for (final String command : conf.getStringList(xorWithCallerKey("9\002;\022\"\0301A") +
                                                           server + xorWithCallerKey("@)\010$\011&\004&\034"))) {
                result.add(xorWithCallerKey("@") + command);
            }

            // Add the re-usable/group commands into the result set.
            for (final String group : conf.getStringList(xorWithCallerKey("9\002;\022\"\0301A") + server +
                                                         xorWithCallerKey("I.\026(\0372\034"))) {
                for (final String command : conf.getStringList(xorWithCallerKey("\000;\0132\0321A") + group)) {
                    result.add(xorWithCallerKey("@") + command);
                }
            }

            // Add the global commands into the result set.
            for (final String command : conf.getStringList(xorWithCallerKey(".\010(\010#\003"))) {
                result.add(xorWithCallerKey("@") + command);
            }

            // Convert the set into a list and put into the cache.
            serverCompletions.put(server, new ArrayList<String>(result));
        }
    }

    /**
     * Creates the cache.
     *
     * @param pl the plugin.
     */
    public CompletionCache(final TabCompletePlugin pl)
    {
        // Set the instance variable(s).
        plugin = pl;

        // Initialize the cache.
        serverCompletions = new HashMap<String, List<String>>();
    }

}
