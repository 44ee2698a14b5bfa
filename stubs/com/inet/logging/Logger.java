package com.inet.logging;

/**
 * Stand-in for the host server's API: a logger that writes to standard error with the level.
 */
public class Logger
{

    /** @param message a text or a Throwable */
    public void error( Object message )
    {
        log( "ERROR", message );
    }

    /** @param message a text or a Throwable */
    public void debug( Object message )
    {
        log( "DEBUG", message );
    }

    private void log( String level, Object message )
    {
        System.err.println( level + ' ' + message );
        if( message instanceof Throwable )
        {
            ((Throwable)message).printStackTrace();
        }
    }
}
