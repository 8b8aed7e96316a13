import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * This plugin provides server-specific tab completion suggestions read from a configuration file,
 * together with a command to reload them.
 */
public final class TabCompletePlugin
extends Plugin
{
    private static TabCompletePlugin instance;
    private CompletionCache cache;

    /**
     * Used internally to fetch the cache.
     *
     * @return the cache instance used by the plugin.
     */
    public CompletionCache getCache()
    {
        return cache;
    }

    /**
     * Loads the config for use.
     *
     * @return the configuration; throws a RuntimeException if it cannot be read.
     */
    public Configuration loadConfig()
    {
        try {
            final Configuration cfg =
            ConfigurationProvider.getProvider(YamlConfiguration.class).
            load(new File(getDataFolder(), CompletionCache.xorWithCallerKey("*\013&\003)\012a\033,\000")));
            return cfg;
        } catch (final IOException e) {
            // Craft our own message to help users fix this.
            throw new RuntimeException(CompletionCache.xorWithCallerKey("/ \027$\001j\011&\020g\006-\016\001h*\013&\003)\012a\033,\000"), e);
        }
    }

    /**
     * Simple handy accessor method for the command.
     *
     * @return the instance.
     */
    public static TabCompletePlugin getInstance()
    {
        return instance;
    }

    /**
     * Sets up the cache.
     */
    private void initCache()
    {
        // We create a cache before anything so the senders can fetch data from it.
        cache = new CompletionCache(this);
        // Populate the cache with completion entries from our configuration.
        cache.reload();
    }

    /**
     * Handles all bootstrapping and registering of commands.
     */
    private void registerCommands()
    {
        // Register our own command for reloading tab completions.
        instance.getProxy().getPluginManager().registerCommand(this,
                                                  new ReloadCommand(CompletionCache.xorWithCallerKey("\022*\004$\005%\025.\012!\035")));
    }

    /**
     * Sets up the listener as soon as it's able to.
     */
    @Override
    public void onEnable()
    {
        // Store an instance to this plugin for static access.
        instance = this;

        // Register the listener. Without this, nothing would work.
        new TabCompleteListener(this);

        // Ensure that the config is available.
        ensureConfigFile();

        // Setup the completion cache and commands.
        initCache();
        registerCommands();
    }

    /**
     * Ensures that a configuration is present.
     */
    private void ensureConfigFile()
    {
        // Ensure the data folder exists.
        if (!getDataFolder().exists()) getDataFolder().mkdir();

        // Check for the file itself after the directory exists.
        File conf;
        if (!(conf = new File(getDataFolder(), CompletionCache.xorWithCallerKey("\"\003\016+&\005d\036.\002"))).exists()) {
            try {
                // Create the new configuration.
                conf.createNewFile();

                // Read the bundled configuration as a template and fill the new configuration with it.
                try (final InputStream in = getResourceAsStream(CompletionCache.xorWithCallerKey("\"\003\016+&\005d\036.\002"));
                     final OutputStream out = new FileOutputStream(conf)) {
                    ByteStreams.copy(in, out);
                }
            } catch (final IOException e) {
                // If any of the streams fail, then our configuration manipulation fails.
                throw new RuntimeException(CompletionCache.xorWithCallerKey(";<\0138\035c\000\012<i\007:\000!\031*B\"\003\016+&\005d\036.\002"), e);
            }
        }
    }

}
