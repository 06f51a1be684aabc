/*
 * Reads straight from a FileChannel at its current position, so each read moves the channel
 * itself; mark and reset save and restore that position.
 */
package com.midadex.forge.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class FileChannelInputStream
    extends InputStream
{
    FileChannel channel;
    /**
     * Starts at 0, so reset without a prior mark goes back to the channel's start.
     */
    long mark;

    public FileChannelInputStream(FileChannel channel)
    {
        this.channel = channel;
        this.mark = 0;
    }

    public int available()
    {
        return 0;
    }

    public void close()
        throws IOException
    {
        this.mark = 0;
        this.channel.close();
    }

    public void mark(int readlimit)
    {
        try {
            this.mark = this.channel.position();
        } catch (IOException ioe) {
            // mark cannot throw a checked exception, so the failure is wrapped.
            throw new RuntimeException("Unable to mark channel position", ioe);
        }
    }

    public boolean markSupported()
    {
        return true;
    }

    public int read()
        throws IOException
    {
        ByteBuffer buf = ByteBuffer.allocate(1);
        int num = this.channel.read(buf);
        // Masking keeps byte 0xFF as 255 so it is not confused with -1 at end of stream.
        return num > 0 ? buf.array()[0] & 0xff : -1;
    }

    public int read(byte[] b)
        throws IOException
    {
        ByteBuffer buf = ByteBuffer.wrap(b);
        return this.channel.read(buf);
    }

    public int read(byte[] b, int offset, int length)
        throws IOException
    {
        ByteBuffer buf = ByteBuffer.wrap(b, offset, length);
        return this.channel.read(buf);
    }

    public void reset()
        throws IOException
    {
        this.channel.position(this.mark);
    }

    public long skip(long n)
        throws IOException
    {
        long skipped;
        // Clamps to the bytes left: position 90, size 100 and n 20 skip 10, leaving the position
        // at 100.
        if (channel.position() + n > channel.size()) {
            skipped = channel.size() - channel.position();
        } else {
            skipped = n;
        }
        channel.position(channel.position() + skipped);
        return skipped;
    }
}
