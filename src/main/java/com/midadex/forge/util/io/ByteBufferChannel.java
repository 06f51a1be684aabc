package com.midadex.forge.util.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 *  A {@link WritableByteChannel} that stores the bytes written to it in a list
 *  of {@link ByteBuffer}s.  The byte buffers in the list are assembled in the
 *  order they were written, so the {@link #dumpTo(WritableByteChannel)}
 *  method can be used to write these bytes into another
 *  {@link WritableByteChannel} without having to make an intermediate copy of
 *  the stored data.
 *
 *  <p>If written to a {@link GatheringByteChannel}, this class makes a single
 *  call to the {@link GatheringByteChannel#write(ByteBuffer[])} method.
 *
 *  <p>As a performance optimization, ByteBufferChannel maintains a pool of
 *  direct byte buffers of a single size.  When writing to a ByteBufferChannel,
 *  it reuses these buffers if available.
 *  Call ByteBufferChannel.clear when finished with a ByteBufferChannel to
 *  release its byte buffers back to the free pool.
 *  
 */
public class ByteBufferChannel implements WritableByteChannel
{
    /**
     * Filled buffers in write order, each already flipped for reading. writeHead is the buffer
     * still being filled and is never in this list.
     */
    ArrayList byteBuffers = new ArrayList();
    ByteBuffer writeHead;
    /**
     * Total bytes written or appended since the last clear.
     */
    long size;

    /**
     * @return the number of byte written to this buffer
     */
    public long getSize() { return size; }

    static final int BUFFER_SIZE_TO_CACHE = 4096;
    static final int NUMBER_BUFFERS_TO_CACHE = 4096;
    /**
     * A pool shared by all instances and guarded by synchronizing on the list itself. It holds
     * only buffers of exactly BUFFER_SIZE_TO_CACHE bytes, at most 4096 of them: 16 MiB in all.
     */
    static LinkedList freeBuffers = new LinkedList();

    ByteBuffer getBuffer(int minsize)
    {
        // round up the minimum size to the next power of 2, minimum of
        // BUFFER_SIZE_TO_CACHE.
        int size = BUFFER_SIZE_TO_CACHE;
        // For example, a minsize of 5000 gives 8192 and a minsize of 100 gives 4096.
        while (minsize > size) {
            size <<= 1;
        }

        // return or create a buffer of the computed size
        if (size == BUFFER_SIZE_TO_CACHE) {
            synchronized(freeBuffers) {
                if (!freeBuffers.isEmpty()) {
                    ByteBuffer result = (ByteBuffer) freeBuffers.removeFirst();
                    // clear resets position and limit, so a reused buffer is empty and fully
                    // writable.
                    result.clear();
                    return result;
                }
            }
        }
        
        return ByteBuffer.allocateDirect(size);
    }

    void putBuffer(ByteBuffer byteBuffer)
    {
        // Buffers of other sizes, or buffers beyond the pool limit, are left for the garbage
        // collector.
        if (byteBuffer != null && byteBuffer.capacity() == BUFFER_SIZE_TO_CACHE) {
            synchronized (freeBuffers) {
                if (freeBuffers.size() < NUMBER_BUFFERS_TO_CACHE) {
                    freeBuffers.addLast(byteBuffer);
                }
            }
        }
    }

    void init()
    {
        byteBuffers.clear();
        writeHead = null;
        size = 0;
    }

    public ByteBufferChannel()
    {
        init();
    }

    /**
     * The channel never closes: close does nothing and writes are still accepted.
     */
    public boolean isOpen() { return true; }
    public void close() {}

    /**
     * Returns every held buffer to the pool and empties the channel. Any buffer taken from it
     * earlier must not be used afterwards.
     */
    public void clear()
    {
        for (Iterator i = byteBuffers.iterator(); i.hasNext(); ) {
            putBuffer((ByteBuffer) i.next());
        }
        putBuffer(writeHead);
        init();
    }

    /**
     * @see java.nio.channels.WritableByteChannel#write(java.nio.ByteBuffer)
     */
    public int write(ByteBuffer src)
    {
        // Each write lands entirely in one buffer. If the head lacks room, it is sealed with its
        // spare room unused and a new buffer of at least s bytes starts. For example, writes of
        // 3000 then 2000 bytes use two 4096-byte buffers.
        int s = src.remaining();
        if (writeHead == null) {
            writeHead = getBuffer(s);
        } else if (writeHead.remaining() < s) {
            byteBuffers.add(writeHead.flip());
            writeHead = getBuffer(s);
        }
        writeHead.put(src);
        size += s;
        return s;
    }

    /**
     * Appends any stored data in the byteBufferChannel parameter to this data.
     * Writes from ByteBufferChannel instances do not need to be copied.
     *
     * @param byteBufferChannel a {@link ByteBufferChannel} to append
     */
    public void append(ByteBufferChannel byteBufferChannel)
    {
        // Takes over the other channel's buffers without copying, and its head becomes this head.
        // This channel's old head is sealed with any spare room it had.
        if (writeHead != null) byteBuffers.add(writeHead.flip());
        byteBuffers.addAll(byteBufferChannel.byteBuffers);
        writeHead = byteBufferChannel.writeHead;
        size += byteBufferChannel.size;
        // Emptying the source keeps two channels from holding the same buffers, which would
        // otherwise enter the pool twice on clear.
        byteBufferChannel.init();
    }


    /**
     * Batch writes all stored data to gatheringByteChannel and then clears
     * this buffer.
     *
     * @param gatheringByteChannel a {@link GatheringByteChannel} to receive the
     * state of this ByteBufferChannel
     * @throws IOException if one is thrown by
     * gatheringByteChannel#write(ByteBuffer[])
     */
    public void dumpTo(GatheringByteChannel gatheringByteChannel)
        throws IOException
    {
        if (writeHead != null) byteBuffers.add(writeHead.flip());
        writeHead = null;
        ByteBuffer[] toWrite = (ByteBuffer[]) byteBuffers.toArray(
                new ByteBuffer[byteBuffers.size()]);
        gatheringByteChannel.write(toWrite);
        // clear sends the written buffers back to the pool, so no reference to them may be kept.
        clear();
    }

    /**
     * Dumps any stored data into writeableByteChannel and then clears this
     * buffer.  This avoids copying if writeableByteChannel is itself a
     * ByteBufferChannel.
     *
     * @param writeableByteChannel a {@link WritableByteChannel} to write to
     * @throws IOException if one is thrown by one of the writers or during
     * one of the methods
     */
    public void dumpTo(WritableByteChannel writeableByteChannel) throws IOException
    {
        // A ByteBufferChannel target takes over the buffers and this channel is left empty.
        if (writeableByteChannel instanceof ByteBufferChannel) {
            ((ByteBufferChannel) writeableByteChannel).append(this);
        } else if (writeableByteChannel instanceof GatheringByteChannel) {
            dumpTo((GatheringByteChannel) writeableByteChannel);
        } else {
            // Otherwise each buffer goes out in its own write call, in order, before the buffers
            // return to the pool.
            if (writeHead != null) byteBuffers.add(writeHead.flip());
            writeHead = null;

            for (Iterator i = byteBuffers.iterator(); i.hasNext(); ) {
                writeableByteChannel.write((ByteBuffer) i.next());
            }

            clear();
        }
    }
}
