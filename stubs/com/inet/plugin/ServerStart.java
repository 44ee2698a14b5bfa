package com.inet.plugin;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import com.inet.config.ConfigKey;
import com.inet.jpeg2000.Jpeg2000ServerPlugin;

/**
 * Stand-in for the host server's start: starts the plugin as the host does, then converts an image with ImageIO.
 */
public class ServerStart
{

    /** @param args the input file and the output file, whose suffix names the format */
    public static void main( String[] args ) throws Exception
    {
        File tempDir = new File( System.getProperty( "java.io.tmpdir" ), "jpeg2000-host" );
        tempDir.mkdirs();
        Map<String, Boolean> activated = new HashMap<>();
        for( String setting : System.getProperty( "plugins.activated", "" ).split( "," ) )
        {
            String[] idAndValue = setting.split( "=" );
            if( idAndValue.length == 2 )
            {
                activated.put( idAndValue[0], Boolean.valueOf( idAndValue[1] ) );
            }
        }
        ConfigKey.PLUGINS_ACTIVATED.setCurrent( activated );
        File archive = new File( Jpeg2000ServerPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI() );
        ServerPluginManager manager = new ServerPluginManager( tempDir, Map.of( "jpeg2000", archive ) );
        ServerPlugin plugin = new Jpeg2000ServerPlugin();
        if( activated.getOrDefault( "jpeg2000", true ) )
        {
            plugin.registerExtension( manager );
            plugin.init( manager );
        }
        ForkJoinPool.commonPool().awaitQuiescence( 1, TimeUnit.MINUTES );

        BufferedImage image = ImageIO.read( new File( args[0] ) );
        if( image == null )
        {
            System.out.println( "ImageIO has no reader for " + args[0] );
            return;
        }
        File out = new File( args[1] );
        String suffix = args[1].substring( args[1].lastIndexOf( '.' ) + 1 );
        ImageIO.write( image, ImageIO.getImageWritersBySuffix( suffix ).next().getOriginatingProvider().getFormatNames()[0], out );
        image = ImageIO.read( out );
        System.out.println( tempDir + ": " + out + " " + image.getWidth() + "x" + image.getHeight() );
    }
}
