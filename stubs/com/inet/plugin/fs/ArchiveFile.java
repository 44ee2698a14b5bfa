package com.inet.plugin.fs;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the host server's API: a plugin archive, read entry by entry.
 */
public class ArchiveFile extends ZipFile
{

    private final Enumeration<? extends ZipEntry> entries = entries();

    /**
     * @param file the zip file
     * @throws IOException if it is no readable zip
     */
    public ArchiveFile( File file ) throws IOException
    {
        super( file );
    }

    /** @return the next entry, or null at the end */
    public ZipEntry getNextEntry()
    {
        return entries.hasMoreElements() ? entries.nextElement() : null;
    }
}
