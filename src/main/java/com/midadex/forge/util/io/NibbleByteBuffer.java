/*
 * Keeps two packed regions in one ByteBuffer: nibbles grow upward from byte offset, bytes sit
 * against the limit and grow downward, and the gap between them is free. A NibbleBuffer and a
 * ByteBuffer duplicate serve as independent cursors over the same content, and a Position gives
 * both relative to the start of their own region. submit applies an Update by shifting existing
 * data by its net change and letting each Writer fill the opening through the relative put
 * methods, so nibbleCount and byteCount must always match the stored data.
 */
package com.midadex.forge.util.io;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Allows the reading/writing of nibble data and byte data sharing a single ByteBuffer.
 */
public class NibbleByteBuffer
    implements Cloneable
{
    /**
     * nibblePos counts from nibble 2 * offset of the buffer and bytePos from the byte region's
     * start, which is limit minus byteCount.
     */
    public static class Position
        implements Cloneable
    {
        int nibblePos;
        int bytePos;

        public int getNibblePos()
        {
            return nibblePos;
        }

        public int getBytePos()
        {
            return bytePos;
        }

        public Position()
        {
        }

        Position(int nibblePos, int bytePos)
        {
            this.nibblePos = nibblePos;
            this.bytePos = bytePos;
        }

        /**
         * Copying the fields is a full copy since Position holds only two ints; the catch cannot
         * run because the class implements Cloneable.
         */
        public Object clone()
        {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                throw new InternalError();
            }
        }
    }

    /**
     * Writer allows implementors to provide additional nibble and/or byte data for an update within
     * the underlying NibbleByteBuffer.
     */
    public static interface Writer
    {
        /**
         * Returns the number of nibbles that are to be added.
         * 
         * @return a positive or negative number.
         */
        int getNibbleDelta();

        /**
         * Writes nibbles to the underlying buffer as determined by getNibbleDelta().
         */
        void putNibbleData(NibbleByteBuffer buffer);

        /**
         * Returns the number of bytes that are to be added.
         * 
         * @return a positive or negative number.
         */
        int getByteDelta();

        /**
         * Writes bytes to the underlying buffer as determined by getByteDelta().
         */
        void putByteData(NibbleByteBuffer buffer);
    }

    /**
     * Eraser allows implementors to mark an update within the underlying NibbleByteBuffer for
     * deletion.
     */
    public static interface Eraser
    {
        /**
         * Can be negative or positive.
         */
        int getNibbleDelta();

        /**
         * Can be negative or positive.
         */
        int getByteDelta();
    }

    /**
     * Collects edits for one position: Writers are kept to write later, while erasures keep only
     * lengths, counting units at the cursor to overwrite or shift over. Example: a 3-nibble writer
     * plus a 5-nibble erasure give a nibble delta of -2.
     */
    public static class Update
    {
        List adds = new ArrayList(2);
        int nibbleAddLen;
        int nibbleEraseLen;
        int byteAddLen;
        int byteEraseLen;

        /**
         * Write data into the underlying buffer.
         */
        public void add(Writer writer)
        {
            adds.add(writer);
            nibbleAddLen += writer.getNibbleDelta();
            byteAddLen += writer.getByteDelta();
        }

        /**
         * Erase data in the underlying buffer.
         */
        public void erase(Eraser eraser)
        {
            nibbleEraseLen += eraser.getNibbleDelta();
            byteEraseLen += eraser.getByteDelta();
        }

        public int getNibbleDelta()
        {
            return nibbleAddLen - nibbleEraseLen;
        }

        public int getByteDelta()
        {
            return byteAddLen - byteEraseLen;
        }

        /**
         * Net growth in nibble units with each byte counted as two, the same unit as
         * getNibblesFree. Example: nibble delta -2 and byte delta 4 need 6.
         */
        public int getNibblesRequired()
        {
            return this.getNibbleDelta() + 2 * this.getByteDelta();
        }

        int getNibbleOverlap()
        {
            return nibbleEraseLen;
        }

        void putNibbleData(NibbleByteBuffer buffer)
        {
            for (Iterator i = adds.iterator(); i.hasNext();)
                ((Writer) i.next()).putNibbleData(buffer);
        }

        int getByteOverlap()
        {
            return byteEraseLen;
        }

        void putByteData(NibbleByteBuffer buffer)
        {
            for (Iterator i = adds.iterator(); i.hasNext();)
                ((Writer) i.next()).putByteData(buffer);
        }
    }

    ByteBuffer originalBuffer;
    NibbleBuffer nibbleBuffer;
    ByteBuffer byteBuffer;
    int offset;
    int nibbleCount;
    int byteCount;

    NibbleByteBuffer()
    {
    }

    public NibbleByteBuffer(ByteBuffer originalBuffer, int offset, int nibbleCount, int byteCount)
    {
        this.offset = offset;        // Offset from beginning of entry.
        this.nibbleCount = nibbleCount;       // number of nibbles used by buffer.
        this.byteCount = byteCount;  // number of bytes used by buffer.
        this.originalBuffer = originalBuffer;
        this.nibbleBuffer = new NibbleBuffer(originalBuffer.duplicate());
        this.byteBuffer = originalBuffer.duplicate();
        this.position(new Position(0, 0));
    }

    public int getNibblesAsInt()
    {
        return NibbleEncoder.decodeInt(this.nibbleBuffer);
    }

    public NibbleByteBuffer putNibbles(byte[] nibbles)
    {
        this.nibbleBuffer.put(nibbles);
        return this;
    }

    public NibbleByteBuffer getBytes(byte[] bytes)
    {
        return this.getBytes(bytes, 0, bytes.length);
    }

    public NibbleByteBuffer getBytes(byte[] bytes, int pos, int length)
    {
        this.byteBuffer.get(bytes, pos, length);
        return this;
    }

    public long getLong()
    {
        return this.byteBuffer.getLong();
    }

    public NibbleByteBuffer putBytes(byte[] bytes)
    {
        return this.putBytes(bytes, 0, bytes.length);
    }

    public NibbleByteBuffer putBytes(byte[] bytes, int pos, int length)
    {
        this.byteBuffer.put(bytes, pos, length);
        return this;
    }

    public NibbleByteBuffer putLong(long value)
    {
        this.byteBuffer.putLong(value);
        return this;
    }

    /**
     * Example: limit 100, byteCount 20, offset 10 and Position(4, 0) put the nibble cursor at 24
     * and the byte cursor at 80, the first byte of the byte region.
     */
    public NibbleByteBuffer position(Position pos)
    {
        nibbleBuffer.position(pos.nibblePos + 2 * offset);
        byteBuffer.position(pos.bytePos + byteBuffer.limit() - this.getByteCount());
        return this;
    }

    public Position position()
    {
        return new Position(nibbleBuffer.position() - 2 * offset,
                            byteBuffer.position() + this.getByteCount() - byteBuffer.limit());
    }

    public boolean hasNibblesRemaining()
    {
        return nibbleBuffer.position() - 2 * offset < this.getNibbleCount();
    }

    public boolean hasBytesRemaining()
    {
        return byteBuffer.position() < byteBuffer.limit();
    }

    /**
     * Shares content but copies the counts, so a later submit on one copy does not update the
     * other's counts; the nibble copy also gets a fresh limit and no mark.
     */
    public NibbleByteBuffer duplicate()
    {
        NibbleByteBuffer result = new NibbleByteBuffer();
        result.offset = this.offset;
        result.nibbleCount = this.nibbleCount;
        result.byteCount = this.byteCount;
        result.originalBuffer = this.originalBuffer;
        result.nibbleBuffer = this.nibbleBuffer.duplicate();
        result.byteBuffer = this.byteBuffer.duplicate();
        return result;
    }

    public int getNibbleCount()
    {
        return nibbleCount;
    }

    NibbleByteBuffer setNibbleCount(int count)
    {
        this.nibbleCount = count;
        return this;
    }

    public int getByteCount()
    {
        return byteCount;
    }

    NibbleByteBuffer setByteCount(int count)
    {
        this.byteCount = count;
        return this;
    }

    /**
     * Nibbles of gap between the regions. Example: limit 100, offset 10, byteCount 20 and
     * nibbleCount 30 give 2 * 70 - 30 = 110.
     */
    public int getNibblesFree()
    {
        return 2 * (this.originalBuffer.limit() - this.offset - this.getByteCount()) -
            this.getNibbleCount();
    }

    public int getNibblesUsed()
    {
        return this.getNibbleCount() + 2 * this.getByteCount();
    }

    /**
     * Allows one or more updates to be made at once to the underlying buffer.
     */
    public void submit(Position pos, Update update)
    {
        this.position(pos);
        // When bytes shrink they go first, so the byte region's start moves up before the nibble
        // tail can expand into that room; otherwise nibbles go first, so any nibbles they release
        // are free before the byte region extends downward.
        if (update.getByteDelta() < 0) {
            this.submitBytes(update);
            this.submitNibbles(update);
        } else {
            this.submitNibbles(update);
            this.submitBytes(update);
        }
    }

    /**
     * Allows one or more updates at the current underlying buffer position to be made
     * at once to the underlying buffer.
     */
    public void submit(Update update)
    {
        this.submit(this.position(), update);
    }

    /**
     * Example: offset 10, nibbleCount 40, cursor at absolute nibble 30, erase 2 and add 5 move the
     * tail 32..59 to 35..62, after which the writers fill 30..34 from the unchanged cursor.
     */
    void submitNibbles(Update update)
    {
        int src = nibbleBuffer.position() + update.getNibbleOverlap();
        int dest = src + update.getNibbleDelta();
        // The length uses the count before the next line updates it; reversing those lines would
        // move the wrong number of nibbles.
        int length = this.getNibbleCount() + 2 * this.offset - src;
        this.setNibbleCount(this.getNibbleCount() + update.getNibbleDelta());
        NibbleBuffer.move(nibbleBuffer, src, nibbleBuffer, dest, length);
        update.putNibbleData(this);
    }

    /**
     * Shifts the bytes before the cursor by the net delta, down when growing and up when
     * shrinking, then moves the cursor with them. Example: limit 100, byteCount 20, cursor 85, add
     * 6, erase 2: bytes 80..84 go to 76..80, the cursor becomes 81, writers fill 81..86 over the
     * old 85 and 86, and byteCount becomes 24.
     */
    void submitBytes(Update update)
    {
        int src = byteBuffer.limit() - this.getByteCount();
        int dest = src - update.getByteDelta();
        int length = byteBuffer.position() - src;
        this.setByteCount(this.getByteCount() + update.getByteDelta());
        NibbleByteBuffer.move(byteBuffer, src, byteBuffer, dest, length);
        byteBuffer.position(byteBuffer.position() - update.getByteDelta());
        update.putByteData(this);
    }

    /**
     * Overlap-safe: System.arraycopy acts as if through a temporary array, and the loop walks
     * backward when the destination is higher. Buffers without an accessible array, such as direct
     * or read-only ones, take the loop.
     */
    static void move(ByteBuffer src, int srcPos, ByteBuffer dest, int destPos, int length)
    {
        if (src.hasArray() && dest.hasArray()) {
            System.arraycopy(src.array(), src.arrayOffset() + srcPos, dest.array(), dest.arrayOffset() + destPos, length);
        } else {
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
}
