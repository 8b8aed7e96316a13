import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.plugin.Command;

/**
 * This is the command that allows operators to reload the configuration.
 */
public final class ReloadCommand
extends Command
{
    /**
     * Converts '&' color codes in the text into a chat message.
     *
     * @param text the text to convert.
     */
    private BaseComponent[] colorize(String text)
    {
        return new ComponentBuilder(ChatColor.translateAlternateColorCodes('&', text)).create();
    }

    /**
     * Creates the command with the given name.
     */
    public ReloadCommand(final String alias)
    {
        super(alias);
    }

    /**
     * Responsible for reloading the cache.
     *
     * @param sender The command sender (console or player).
     * @param args The arguments sent by either the console or player.
     */
    @Override
    public void execute(final CommandSender sender, final String[] args)
    {
        // Retrieve the instance of the plugin in question.
        final TabCompletePlugin pl = TabCompletePlugin.getInstance();
        final CompletionCache cache = pl.getCache();

        // Check the sender's permission.
        final String perm = CompletionCache.xorWithCallerKey("<\004 \014,\003.\037&\032 F!\033>\020\"\012");
        if (sender.hasPermission(perm)) {
            // Expect exactly one argument.
            if (args.length == 1) {
                if (args[0].equalsIgnoreCase(CompletionCache.xorWithCallerKey("!\033>\020\"\012"))) {
                    // Reload the cache.
                    cache.reload();

                    // Send back the configured message.
                    sender.sendMessage(colorize(pl.loadConfig().getString(CompletionCache.xorWithCallerKey("\010'\0340\0179\0260@7\015?\0213\033&\012"))));
                } else {
                    // Send back the configured message.
                    sender.sendMessage(colorize(pl.loadConfig().getString(CompletionCache.xorWithCallerKey(".\013-\000\"\011 \033}\013!\036$\013"))));
                }
            } else {
                // Send back the configured message.
                sender.sendMessage(colorize(pl.loadConfig().getString(CompletionCache.xorWithCallerKey(".\013-\000\"\011 \033}\013!\036$\013"))));
            }
        } else {
            // Send back the configured message.
            sender.sendMessage(colorize(pl.loadConfig().getString(CompletionCache.xorWithCallerKey("&\0034\031)\002'\034m\0001^3\0137\005:\015!\026,\000"))));
        }
    }

}
