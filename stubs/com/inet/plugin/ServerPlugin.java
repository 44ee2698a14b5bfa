package com.inet.plugin;

/**
 * Stand-in for the host server's API: a plugin that the host creates and calls.
 */
public interface ServerPlugin
{
    /** @param spm registers the plugin's extensions here */
    void registerExtension( ServerPluginManager spm );

    /** @param spm initializes the plugin after all are registered */
    void init( ServerPluginManager spm );

    /** Resets the plugin's state. */
    void reset();

    /** Restarts the plugin. */
    void restart();
}
