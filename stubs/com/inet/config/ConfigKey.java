package com.inet.config;

import java.util.HashMap;

/**
 * Stand-in for the host server's API: a setting of the host.
 */
public class ConfigKey
{

    /** The map of plugin id to activated. */
    public static final ConfigKey PLUGINS_ACTIVATED = new ConfigKey();

    private volatile Object current = new HashMap<String, Boolean>();

    /** @return the current value */
    public Object getCurrent()
    {
        return current;
    }

    /** @param current the new value */
    public void setCurrent( Object current )
    {
        this.current = current;
    }
}
