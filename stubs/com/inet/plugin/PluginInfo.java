package com.inet.plugin;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the host server's API: describes a plugin to the host.
 */
@Retention( RetentionPolicy.RUNTIME )
public @interface PluginInfo
{
    /** @return the plugin's group */
    String group();

    /** @return the plugin's id */
    String id();

    /** @return the plugin's version */
    String version();

    /** @return the archive's own libraries, separated by ';' */
    String internal();

    /** @return the icon's resource path */
    String icon();

    /** @return the plugin's flags */
    String flags();
}
