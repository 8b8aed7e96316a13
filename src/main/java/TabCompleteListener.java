import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.TabCompleteEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

/**
 * This class is responsible for handling the player's tab complete requests.
 * It shows what argument suggestions can be used for the commands that a player types.
 */
public final class TabCompleteListener
implements Listener
{
    private TabCompletePlugin plugin;

    @EventHandler
    public void onTabComplete(final TabCompleteEvent evt)
    {
        // Filter out any and all non-players.
        if (!(evt.getSender() instanceof ProxiedPlayer)) return;

        // Only handle cursors with the expected prefix.
        String typed = evt.getCursor();
        if (!typed.startsWith(CompletionCache.xorWithCallerKey("A"))) return;

        // Find out which server the player is on.
        String server = ((ProxiedPlayer)evt.getSender()).getServer().getInfo().getName();

        // Clear all other suggestions, we want ours to be the ONLY ones.
        evt.getSuggestions().clear();

        // Filter allowed completions by what the player has typed.
        final Collection<String> completions = plugin.getCache().getCompletions(server);
        List<String> filtered = new ArrayList<String>();

        for (final String completion : completions) {
            if (!completion.toLowerCase().startsWith(typed.toLowerCase())) continue;
            filtered.add(completion);
        }

        // Re-sort the filtered results alphabetically.
        Collections.sort(filtered);

        // Hand them back as the suggestions.
        for (final String completion : filtered) {
            evt.getSuggestions().add(completion);
        }
    }

    /**
     * Constructor for the listener.
     */
    public TabCompleteListener(final TabCompletePlugin pl)
    {
        // Set the instance variables to their proper settings.
        plugin = pl;

        // Register ourselves, mainly. Without this, nothing would work.
        plugin.getProxy().getPluginManager().registerListener(plugin, this);
    }

}
