/*
 * Forwards every read, write, positioning, sizing, transfer, mapping and locking call to a wrapped
 * FileChannel, so a subclass can change just the calls it overrides. The wrapped channel is the
 * only state, and reads and writes through the filter move that channel's own position. Closing
 * uses FileChannel's inherited close logic, which calls implCloseChannel and tracks the filter's
 * open state apart from the wrapped channel's.
 */
package com.midadex.forge.util.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

 /**
  * FileChannelFilter is a FileChannel that wraps an underlying 
  * FileChannel as a filter.  Override this class to modify the underlying behavior.
  */
public class FileChannelFilter
    extends FileChannel
{
    /**
     * A null here is accepted and fails with NullPointerException at the first delegated call.
     */
    FileChannel underlier;

    public FileChannelFilter(FileChannel underlier)
    {
        this.underlier = underlier;
    }

    public int read(ByteBuffer dst)
        throws IOException
    {
        return underlier.read(dst);
    }

    public long read(ByteBuffer[] dsts, int offset, int length)
        throws IOException
    {
        return underlier.read(dsts, offset, length);
    }

    public int write(ByteBuffer src)
        throws IOException
    {
        return underlier.write(src);
    }

    public long write(ByteBuffer[] srcs, int offset, int length)
        throws IOException
    {
        return underlier.write(srcs, offset, length);
    }

    public long position()
        throws IOException
    {
        return underlier.position();
    }

    public FileChannel position(long newPosition)
        throws IOException
    {
        underlier.position(newPosition);
        // Returning this instead of the wrapped channel's result keeps chained calls going through
        // the filter and any overrides.
        return this;
    }

    public long size()
        throws IOException
    {
        return underlier.size();
    }

    public FileChannel truncate(long size)
        throws IOException
    {
        underlier.truncate(size);
        return this;
    }

    public void force(boolean metaData)
        throws IOException
    {
        underlier.force(metaData);
    }

    public long transferTo(
        long position,
        long count,
        WritableByteChannel target)
        throws IOException
    {
        return underlier.transferTo(position, count, target);
    }

    public long transferFrom(
        ReadableByteChannel src,
        long position,
        long count)
        throws IOException
    {
        return underlier.transferFrom(src, position, count);
    }

    public int read(ByteBuffer dst, long position)
        throws IOException
    {
        return underlier.read(dst, position);
    }

    public int write(ByteBuffer src, long position)
        throws IOException
    {
        return underlier.write(src, position);
    }

    public MappedByteBuffer map(MapMode mode, long position, long size)
        throws IOException
    {
        return underlier.map(mode, position, size);
    }

    public FileLock lock(long position, long size, boolean shared)
        throws IOException
    {
        // The lock comes from the wrapped channel, so its channel() method reports that channel
        // rather than this filter.
        return underlier.lock(position, size, shared);
    }

    public FileLock tryLock(long position, long size, boolean shared)
        throws IOException
    {
        return underlier.tryLock(position, size, shared);
    }

    /**
     * The inherited close calls this only while the filter is open, so the wrapped channel is
     * closed at most once through this path.
     */
    protected void implCloseChannel()
        throws IOException
    {
        underlier.close();
    }
}
