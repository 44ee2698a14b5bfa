/*
 * Registers a Jpeg2000 ImageIO reader and writer backed by a native OpenJpeg library. The
 * constructor schedules loading when the plugin is activated or has no activation entry; otherwise
 * init does. A static flag makes only the first of these two paths schedule the load. The
 * background task copies the platform's native files from the plugin archive into the manager's
 * temp directory, adds that directory to the jnr-ffi search path, and forces the native load. It
 * then registers the providers and decodes a bundled sample to check them, logging failures
 * instead of throwing.
 */
package com.inet.jpeg2000;

import com.inet.config.ConfigKey;
import com.inet.lib.core.OS;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.fs.ArchiveFile;

import de.digitalcollections.openjpeg.OpenJpeg;
import de.digitalcollections.openjpeg.imageio.OpenJp2ImageReaderSpi;
import de.digitalcollections.openjpeg.imageio.OpenJp2ImageWriterSpi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import java.util.zip.ZipEntry;

import javax.annotation.SuppressFBWarnings;
import javax.imageio.ImageIO;
import javax.imageio.spi.IIORegistry;

/**
 * Server plugin that registers ImageIO reader and writer for Jpeg2000 files.
 */
@SuppressWarnings("nls")
@PluginInfo(
            group = "system",
            id = Jpeg2000ServerPlugin.ID,
            version = Jpeg2000ServerPlugin.VERSION,
            internal = "imageio-openjpeg.jar;jnr-ffi.jar;jffi.jar;jffi-native.jar;asm.jar",
            icon = "com/inet/jpeg2000/structure/jpeg2000_48.png",
            flags = "designer")
public class Jpeg2000ServerPlugin implements ServerPlugin
{

    /**
     * Used both as the key into the activation map and to look up this plugin's archive location.
     */
    protected static final String ID = "jpeg2000";

    protected static final String VERSION = "22.10.584";

    /**
     * Static, so it is shared by every instance; it lets the constructor and init together
     * schedule the load at most once per class loader.
     */
    private static boolean initialized = false;

    /**
     * Creates a new instance of <code>Jpeg2000ServerPlugin</code>
     */
    public Jpeg2000ServerPlugin()
    {
        if( initialized )
        {
            return;
        }
        // The activation setting is read as a map from plugin id to flag.
        Boolean activated = ((Map<String, Boolean>)ConfigKey.PLUGINS_ACTIVATED.getCurrent()).get( ID );
        // A missing entry counts as activated; only an explicit FALSE skips loading here and
        // leaves it to init.
        if( activated == null || Boolean.TRUE.equals( activated ) )
        {
            initialized = true;
            // The manager is captured now so the background task has the temp directory and
            // archive location without needing init to have run.
            ServerPluginManager instance = ServerPluginManager.getInstance();
            //prevent this plugin to slowdown server startup by loading native library in background
            ForkJoinPool.commonPool().execute( () -> AccessController.doPrivileged( (PrivilegedAction<Void>)() -> {
                loadNativeLibrary( instance );
                return null;
            } ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServerPluginManager spm )
    {
        // This runs the load only when the constructor did not schedule it, and only once.
        if( initialized )
        {
            return;
        }
        initialized = true;
        //prevent this plugin to slowdown server startup by loading native library in background
        ForkJoinPool.commonPool().execute( () -> AccessController.doPrivileged( (PrivilegedAction<Void>)() -> {
            loadNativeLibrary( spm );
            return null;
        } ) );
    }

    /**
     * Extracts the native OpenJpeg library for the current platform into the temp directory
     * and registers the Jpeg2000 ImageIO providers.
     * @param spm the plugin manager
     */
    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "No user input used" )
    private void loadNativeLibrary( ServerPluginManager spm )
    {
        // The temp directory is both the extraction target and the directory later appended to the
        // native library path.
        File tempDir = spm.getTempDir();
        final String osName;
        if( OS.isWindows() )
        {
            osName = "windows";
        }
        else if( OS.isMac() )
        {
            // On Apple silicon no native library is attempted, so the providers stay unregistered.
            if( "aarch64".equals( System.getProperty( "os.arch" ) ) )
            {
                LogManager.getApplicationLogger()
                        .error( "The native Jpeg2000 library cannot currently be loaded on Mac OS with aarch64 architecture. If you need it, you can install the x86 version of the software." );
                return;
            }
            osName = "macos";
        }
        else if( OS.isMuslLibrary() )
        {
            osName = "musl";
        }
        else
        {
            osName = "linux";
        }
        // Any failure while copying, including an IOException, logs an error and returns before
        // the library path is changed or providers are registered.
        try (ArchiveFile file = spm.getPluginDescription( ID ).getLocation().createArchiveFile())
        {
            final String resPath = "openjpeg/" + osName + '/';
            for( ZipEntry entry = file.getNextEntry(); entry != null; entry = file.getNextEntry() )
            {
                String name = entry.getName();
                // Only files under the folder for the detected platform are copied, for example on
                // Linux the folder "openjpeg/linux/".
                if( name.startsWith( resPath ) && !entry.isDirectory() )
                {
                    InputStream in = file.getInputStream( entry );
                    // The platform prefix is stripped, so an entry "openjpeg/linux/a" becomes the
                    // file "a" directly in the temp directory.
                    File target = new File( tempDir, name.substring( resPath.length() ) );
                    // An existing file is kept, so files already in the temp directory are reused
                    // rather than rewritten.
                    if( target.exists() )
                    {
                        continue;
                    }
                    try (OutputStream out = new FileOutputStream( target ))
                    {
                        IOFunctions.copyData( in, out );
                    }
                }
            }
        }
        catch( Throwable e )
        {
            LogManager.getApplicationLogger()
                    .error( "Unable to load Jpeg2000 native library. Jpeg2000 images will not be displayed." );
            LogManager.getApplicationLogger().debug( e );
            return;
        }
        try
        {
            // The temp directory is appended to any existing value, so earlier search paths still
            // come first.
            System.setProperty( "jnr.ffi.library.path",
                                System.getProperty( "jnr.ffi.library.path", "" ) + File.pathSeparator + tempDir.getAbsolutePath() );
            //create instance to force loading native library
            new OpenJpeg();
            // Providers are registered only after the native load succeeded, so ImageIO never
            // offers a reader that cannot run.
            IIORegistry iioRegistry = IIORegistry.getDefaultInstance();
            iioRegistry.registerServiceProvider( new OpenJp2ImageReaderSpi() );
            iioRegistry.registerServiceProvider( new OpenJp2ImageWriterSpi() );
            // A missing resource makes the stream null, and ImageIO.read then throws; the catch
            // below logs this like any other failure.
            try (InputStream is = getClass().getResourceAsStream( "verification.jp2" ))
            {
                // ImageIO.read returns null when no registered reader accepts the input, which
                // here means the new providers did not take effect.
                if( ImageIO.read( is ) == null )
                {
                    throw new IOException( "OpenJpeg library not initalized correctly, Jpeg2000 images will not be displayed." );
                }
            }
        }
        catch( Throwable e )
        {
            Logger applicationLogger = LogManager.getApplicationLogger();
            // The VM and OS names are added so the log shows which platform failed to load the
            // library.
            applicationLogger.error( "Unable to load Jpeg2000 Java library. Jpeg2000 images will not be displayed.\n    Java VM:\t"
                    + System.getProperty( "java.vm.name" )
                    + "\n    OS:\t"
                    + System.getProperty( "os.name" ) );
            applicationLogger.error( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void restart()
    {
    }

}
