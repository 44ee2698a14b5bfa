/*
 * Builds a plugin archive that holds the bundled OpenJPEG library under three names. It then
 * checks that constructing the plugin extracts the linux entries into the host temp folder and
 * skips the Windows one. It also checks that a file already in that folder stays unchanged, that
 * the folder ends jnr.ffi.library.path, and that ImageIO can then write and reread a JPEG 2000
 * image.
 */
package com.inet.jpeg2000;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.inet.plugin.ServerPluginManager;

public class Jpeg2000ServerPluginTest
{

    @Test
    public void loadsNativeLibraryFromArchive() throws Exception
    {
        File tempDir = Files.createTempDirectory( "temp" ).toFile();
        File archive = File.createTempFile( "jpeg2000", ".jar" );
        byte[] library = getClass().getResourceAsStream( "/openjpeg/linux/libopenjp2.so" ).readAllBytes();
        try( ZipOutputStream zip = new ZipOutputStream( new FileOutputStream( archive ) ) )
        {
            // All three entries carry the same bytes and differ only in folder and name, so the
            // assertions tell them apart by where they end up.
            for( String name : new String[] { "linux/libopenjp2.so", "linux/kept.so", "windows/openjp2.dll" } )
            {
                zip.putNextEntry( new ZipEntry( "openjpeg/" + name ) );
                zip.write( library );
            }
        }
        // A kept.so with other content is placed here first, so the later check shows that the
        // archive's kept.so did not overwrite it.
        Files.writeString( new File( tempDir, "kept.so" ).toPath(), "kept" );
        new ServerPluginManager( tempDir, Map.of( Jpeg2000ServerPlugin.ID, archive ) );

        new Jpeg2000ServerPlugin();
        // Waits up to one minute for the common pool to go idle, so any work the plugin started
        // there finishes before the folder is inspected.
        ForkJoinPool.commonPool().awaitQuiescence( 1, TimeUnit.MINUTES );

        assertArrayEquals( library, Files.readAllBytes( new File( tempDir, "libopenjp2.so" ).toPath() ) );
        assertFalse( new File( tempDir, "openjp2.dll" ).exists() );
        assertEquals( "kept", Files.readString( new File( tempDir, "kept.so" ).toPath() ) );
        assertTrue( System.getProperty( "jnr.ffi.library.path" ).endsWith( File.pathSeparator + tempDir ) );
        BufferedImage image = ImageIO.read( getClass().getResource( "verification.jp2" ) );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue( ImageIO.write( image, "jpeg2000", out ) );
        BufferedImage written = ImageIO.read( new ByteArrayInputStream( out.toByteArray() ) );
        // The sizes are compared as one "WxH" string, so a failure shows both dimensions together.
        assertEquals( image.getWidth() + "x" + image.getHeight(), written.getWidth() + "x" + written.getHeight() );
    }
}
