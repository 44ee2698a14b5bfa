/*
 * Checks that a plugin marked inactive in PLUGINS_ACTIVATED extracts and logs nothing when
 * constructed, and that repeated init calls report a failed native load only once. Standard error
 * is captured so the test can count those reports.
 */
package com.inet.jpeg2000;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.inet.config.ConfigKey;
import com.inet.plugin.ServerPluginManager;

public class Jpeg2000ServerPluginInitTest
{

    @Test
    public void deactivatedPluginLoadsOnceOnInit() throws Exception
    {
        File tempDir = Files.createTempDirectory( "temp" ).toFile();
        // createTempFile leaves this file empty, so it is no readable zip and any load from it
        // must fail.
        File unreadable = File.createTempFile( "jpeg2000", ".jar" );
        ConfigKey.PLUGINS_ACTIVATED.setCurrent( Map.of( Jpeg2000ServerPlugin.ID, false ) );
        ServerPluginManager manager = new ServerPluginManager( tempDir, Map.of( Jpeg2000ServerPlugin.ID, unreadable ) );
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr( new PrintStream( log, true ) );

        Jpeg2000ServerPlugin plugin = new Jpeg2000ServerPlugin();
        // Waits up to one minute for the common pool to go idle, so background work finishes
        // before the checks.
        ForkJoinPool.commonPool().awaitQuiescence( 1, TimeUnit.MINUTES );
        assertEquals( 0, tempDir.list().length );
        assertEquals( "", log.toString() );

        for( int i = 0; i < 2; i++ )
        {
            plugin.init( manager );
            ForkJoinPool.commonPool().awaitQuiescence( 1, TimeUnit.MINUTES );
            // The split gives two parts only when the message occurs exactly once with text after
            // it, so the second pass shows init logged no second failure.
            assertEquals( 2, log.toString().split( "ERROR Unable to load Jpeg2000 native library" ).length );
        }
    }
}
