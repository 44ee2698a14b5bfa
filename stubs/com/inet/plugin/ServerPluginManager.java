package com.inet.plugin;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import com.inet.plugin.fs.ArchiveFile;

/**
 * Stand-in for the host server's API: knows the host's temp folder and each plugin's archive.
 */
public class ServerPluginManager
{

    private static ServerPluginManager instance;

    private final File tempDir;

    private final Map<String, File> archives;

    /**
     * Sets up the manager that getInstance() gives from now on.
     * @param tempDir the host's temp folder
     * @param archives the archive of each plugin id
     */
    public ServerPluginManager( File tempDir, Map<String, File> archives )
    {
        this.tempDir = tempDir;
        this.archives = archives;
        instance = this;
    }

    /** @return the manager that the host set up */
    public static ServerPluginManager getInstance()
    {
        return instance;
    }

    /** @return the host's temp folder */
    public File getTempDir()
    {
        return tempDir;
    }

    /** @return where the plugin with this id comes from */
    public PluginDescription getPluginDescription( String id )
    {
        return () -> () -> new ArchiveFile( archives.get( id ) );
    }

    /** Where a plugin comes from. */
    public interface PluginDescription
    {
        /** @return the plugin's location */
        Location getLocation();
    }

    /** A plugin's location. */
    public interface Location
    {
        /** @return its archive, opened */
        ArchiveFile createArchiveFile() throws IOException;
    }
}
