package com.inet.lib.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the host server's API: stream helpers.
 */
public class IOFunctions
{

    /** Copies the whole of in to out. */
    public static void copyData( InputStream in, OutputStream out ) throws IOException
    {
        in.transferTo( out );
    }
}
