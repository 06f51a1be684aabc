/*
 * Positions count nibbles, two per backing byte, with an even index in the high four bits and an
 * odd index in the low four. Absolute get and put use the backing buffer's absolute methods, so
 * its own position never moves; relative forms advance pos without checking limit, and an index
 * fails only once index / 2 reaches the backing buffer's limit.
 */
package com.midadex.forge.util.io;

import java.nio.ByteBuffer;
import java.nio.InvalidMarkException;

/**
 * NibbleBuffer is a buffer of 4-bit values.  It is backed by a
 * ByteBuffer.
 */
public class NibbleBuffer
{
    ByteBuffer byteBuffer;
    int pos;
    int limit;
    /**
     * -1 means no mark is set.
     */
    int mark = -1;

    public NibbleBuffer(ByteBuffer byteBuffer)
    {
        this.byteBuffer = byteBuffer;
        this.limit = 2 * byteBuffer.limit();
        position(0);
    }

    /**
     * Shares the same backing ByteBuffer object and copies every cursor field.
     */
    public NibbleBuffer(NibbleBuffer other)
    {
        this.byteBuffer = other.byteBuffer;
        this.pos = other.pos;
        this.limit = other.limit;
        this.mark = other.mark;
    }

    public NibbleBuffer position(int pos)
    {
        if (pos > limit)
            throw new IllegalArgumentException();
        this.pos = pos;
        return this;
    }

    public int position()
    {
        return pos;
    }

    public NibbleBuffer mark()
    {
        this.mark = pos;
        return this;
    }

    public NibbleBuffer reset()
        throws InvalidMarkException
    {
        if (this.mark == -1)
            throw new InvalidMarkException();
        this.pos = this.mark;
        return this;
    }

    public NibbleBuffer rewind()
    {
        this.position(0);
        this.mark = -1;
        return this;
    }

    public int capacity()
    {
        return 2 * byteBuffer.capacity();
    }

    public int limit()
    {
        return limit;
    }

    public NibbleBuffer limit(int limit)
    {
        if (this.pos > limit)
            throw new IllegalArgumentException();
        this.limit = limit;
        return this;
    }

    /**
     * Unlike the copy constructor, this rebuilds limit from the backing buffer and clears the
     * mark.
     */
    public NibbleBuffer duplicate()
    {
        NibbleBuffer ret = new NibbleBuffer(this.byteBuffer);
        ret.position(this.position());
        return ret;
    }

    public byte get()
    {
        return this.get(pos++);
    }

    public byte get(int index)
    {
        // Example: byte 0xAB gives 0xA at an even index and 0xB at an odd one; the mask removes
        // the sign bits the shift copies in.
        if (index % 2 == 0)
            return (byte) ((byteBuffer.get(index / 2) >> 4) & 0x0f);
        else
            return (byte) (byteBuffer.get(index / 2) & 0x0f);
    }

    public NibbleBuffer get(byte[] nibbles)
    {
        return get(nibbles, 0, nibbles.length);
    }

    public NibbleBuffer get(byte[] nibbles, int offset, int length)
    {
        for (int i = 0; i < length; i++) {
            nibbles[i + offset] = get();
        }
        return this;
    }

    public NibbleBuffer put(byte nibble)
    {
        put(pos++, nibble);
        return this;
    }

    /**
     * Keeps the other nibble of the byte. Example: 0xAB with nibble 5 at an even index becomes
     * 0x5B.
     */
    public NibbleBuffer put(int index, byte nibble)
    {
        byte high, low;
        if (index % 2 == 0) {
            high = (byte) ((nibble << 4) & 0xf0);
            low = (byte) (byteBuffer.get(index / 2) & 0x0f);
        } else {
            high = (byte) (byteBuffer.get(index / 2) & 0xf0);
            low = (byte) (nibble & 0x0f);
        }
        byteBuffer.put(index / 2, (byte) (high | low));
        return this;
    }

    public NibbleBuffer put(byte[] nibbles)
    {
        return put(nibbles, 0, nibbles.length);
    }

    public NibbleBuffer put(byte[] nibbles, int offset, int length)
    {
        for (int i = 0; i < length; i++) {
            this.put(nibbles[i + offset]);
        }
        return this;
    }

    /**
     * Walks backward when the destination is higher, so overlapping ranges in one buffer copy
     * correctly. Example: srcPos 2, destPos 3, length 4 copies 5 to 6 first and 2 to 3 last.
     * Indexes are absolute, and neither buffer's position moves.
     */
    public static void move(NibbleBuffer src, int srcPos, NibbleBuffer dest, int destPos, int length)
    {
        int increment = 1;
        if (destPos > srcPos) {
            increment = -1;
            srcPos += length - 1;
            destPos += length - 1;
        }
        for (int i = 0; i < length; i++, srcPos += increment, destPos += increment) {
            dest.put(destPos, src.get(srcPos));
        }
    }
}
