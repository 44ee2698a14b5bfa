package com.inet.logging;

/**
 * Stand-in for the host server's API: hands out the loggers.
 */
public class LogManager
{

    private static final Logger APPLICATION = new Logger();

    /**
     * @return the application's logger
     */
    public static Logger getApplicationLogger()
    {
        return APPLICATION;
    }
}
