package com.midadex.forge.util.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An OutputStream to a file that can give up its file descriptor while it is
 * not in use.  The file is created (or emptied) when the stream is made;
 * after {@link #pause()} the next write opens it again and appends.
 */
public class SuspendableFileOutputStream
    extends OutputStream
{
    File file;
    FileOutputStream out;

    public SuspendableFileOutputStream(File file)
        throws IOException
    {
        this.file = file;
        this.out = new FileOutputStream(file);
    }

    FileOutputStream getOut()
        throws IOException
    {
        if (out == null)
            out = new FileOutputStream(file, true);
        return out;
    }

    public synchronized void write(int b)
        throws IOException
    {
        getOut().write(b);
    }

    public synchronized void write(byte[] b, int off, int len)
        throws IOException
    {
        getOut().write(b, off, len);
    }

    /**
     * Closes the file until the next write.
     */
    public synchronized void pause()
        throws IOException
    {
        if (out != null) {
            out.close();
            out = null;
        }
    }

    public synchronized void close()
        throws IOException
    {
        pause();
    }
}
