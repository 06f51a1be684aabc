/*
 * Tracks free byte ranges of a file in two TreeMaps and saves them into that file so they can be
 * read back. Each free Space sits in both maps, keyed by its end for finding neighbours to merge
 * and by size for best-fit allocation. A long at statePos points to the saved record: an int
 * count, then a position and size pair per space, in ByteBuffer's default big-endian order. A new
 * manager either reads that record or starts with all of 0 to Long.MAX_VALUE free except the
 * pointer's eight bytes.
 */
package com.midadex.forge.util.io;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class InMemoryFreeSpaceManager
    implements FreeSpaceManager
{
    class Space
    {
        final long pos;
        final long size;

        public long position()
        {
            return pos;
        }
        
        public long size()
        {
            return size;
        }

        long upperPosition()
        {
            return pos + size;
        }

        public Space(long pos, long size)
        {
            this.pos = pos;
            this.size = size;
        }

        /**
         * Merge constructor; the first range must end exactly where the second begins.
         */
        Space(Space lowNeighbor, Space highNeighbor)
        {
            this.pos = lowNeighbor.pos;
            this.size = lowNeighbor.size + highNeighbor.size;
        }

        public boolean equals(Object other)
        {
            Space o = (Space) other;
            return pos == o.pos && size == o.size;
        }

        public int hashCode()
        {
            return 31 * (int) pos + (int) size;
        }
    }

    /**
     * Free spaces never overlap, so their ends are unique keys; several may share a size and
     * therefore a list.
     */
    SortedMap sizeSpaceMap = new TreeMap();     // Lists of Spaces indexed by size(Long)
    SortedMap upperPosSpaceMap = new TreeMap(); // ... and Spaces by upper positions(Long).
    FileChannel fileChannel;
    /**
     * File position of the eight-byte pointer to the saved record.
     */
    long statePos;

    static final int sizeOfInt = 4;
    static final int sizeOfLong = 8;

    public InMemoryFreeSpaceManager(long pos, FileChannel fileChannel, boolean reconstitute)
        throws IOException
    {
        this.fileChannel = fileChannel;
        statePos = pos;
        if (reconstitute) {
            reconstitute();
        } else {
            add(new Space(0, Long.MAX_VALUE));
            // Keeps allocation from handing out the pointer's bytes; with statePos 0 the free
            // space becomes 8 up to Long.MAX_VALUE.
            allocateSpace(statePos, sizeOfLong);  // Alloc space for state offset.
        }
    }

    void reconstitute()
        throws IOException
    {
        // Locking the channel keeps this seek-then-read sequence from interleaving with other code
        // that locks it too.
        synchronized(fileChannel) {
            fileChannel.position(statePos);
            fileChannel.position(readLong(fileChannel));
            
            for(int size = readInt(fileChannel), i = 0; i < size; i++) {
                add(new Space(readLong(fileChannel),
                              readLong(fileChannel)));
            }
        }
    }

    public synchronized void sync()
        throws IOException
    {
        synchronized(fileChannel) {
            fileChannel.position(statePos);

            // Total space required to record state is the size of an int
            // indicating the number of entries plus that number of pairs of longs.
            long spaceRequired = sizeOfInt + upperPosSpaceMap.size() * 2 * sizeOfLong;
            // Example: three free spaces need 4 + 3 * 16 = 52 bytes, written into the smallest
            // free space of at least 52 bytes.
            Space space = getSpaceByBestFitSize(new Long(spaceRequired));
            // That space stays in both maps, so the saved list includes the very space the list is
            // written into.
            writeLong(fileChannel, space.position());
            fileChannel.position(space.position());

            // Store the map.
            writeInt(fileChannel, upperPosSpaceMap.size());
            for(Iterator i = upperPosSpaceMap.values().iterator(); i.hasNext(); ) {
                Space s = (Space) i.next();
                writeLong(fileChannel, s.pos);
                writeLong(fileChannel, s.size);
            }
        }
    }

    public synchronized void clear()
        throws IOException
    {
        sizeSpaceMap.clear();
        upperPosSpaceMap.clear();
        add(new Space(0, Long.MAX_VALUE));
        allocateSpace(statePos, sizeOfLong);  // Alloc space for state offset.
    }

    public synchronized void freeSpace(long pos, long size)
    {
        free(new Space(pos, size));
    }

    /**
     * Coalesces with both neighbours before adding. Example: freeing 100..149 while 150..199 and
     * 50..99 are free leaves a single space 50..199.
     */
    void free(Space space)
    {
        Space high = getHighAdjacent(space);
        if (high != null) {
            remove(high);
            space = new Space(space, high);
        }
        Space low = getLowAdjacent(space);
        if (low != null) {
            remove(low);
            space = new Space(low, space);
        }
        add(space);
    }

    public synchronized long allocateSpace(long size)
    {
        // Find a free space to allocate.
        Space space = getSpaceByBestFitSize(new Long(size));
        remove(space);
        // Example: with free sizes 16, 64 and 200, a request of 50 takes the 64-byte space at p,
        // returns p and frees the 14 bytes from p + 50. With no size large enough, firstKey throws
        // NoSuchElementException.
        long leftOverSize = space.size() - size;
        if (leftOverSize > 0) {
            free(new Space(space.position() + size, leftOverSize));
        }
        return space.position();
    }

    /**
     * Reserves an exact range, which must lie inside one free space; the parts of that space
     * before and after it stay free.
     */
    void allocateSpace(long pos, long size)
    {
        // Find free space that should be allocated.
        SortedMap tail = upperPosSpaceMap.tailMap(new Long(pos + 1));
        // The smallest end above pos belongs to the free space holding pos.
        Space space = getSpaceByUpperPosition((Long) tail.firstKey());
        remove(space);

        // Re-free the portions of the space that were not allocated.
        if (space.position() < pos) {
            add(new Space(space.position(), pos - space.position()));
        }
        if (space.upperPosition() > pos + size) {
            add(new Space(pos + size, space.upperPosition() - (pos + size)));
        }
    }

    Space getHighAdjacent(Space space)
    {
        Space result = null;
        // Free spaces do not overlap, so the first one ending at or after this end is the only one
        // that could start there.
        SortedMap tail = upperPosSpaceMap.tailMap(new Long(space.upperPosition()));
        if (!tail.isEmpty()) {
            result = getSpaceByUpperPosition((Long) tail.firstKey());
            if (space.upperPosition() != result.position())
                result = null;
        }
        return result;
    }

    Space getLowAdjacent(Space space)
    {
        return getSpaceByUpperPosition(new Long(space.position()));
    }
    
    Space getSpaceByUpperPosition(Long pos)
    {
        return (Space) upperPosSpaceMap.get(pos);
    }

    Space getSpaceByBestFitSize(Long size)
    {
        return getSpaceBySize((Long) sizeSpaceMap.tailMap(size).firstKey());
    }

    Space getSpaceBySize(Long size)
    {
        List list = (List) sizeSpaceMap.get(size);
        if (list == null) {
            return null;
        } else {
            return (Space) list.get(0);
        }
    }

    void add(Space space)
    {
        upperPosSpaceMap.put(new Long(space.upperPosition()), space);
        Long size = new Long(space.size());
        List list = (List) sizeSpaceMap.get(size);
        if (list == null) {
            sizeSpaceMap.put(size, (list = new ArrayList()));
        }
        list.add(space);
    }

    void remove(Space space)
    {
        if (upperPosSpaceMap.remove(new Long(space.upperPosition())) == null)
            return;
        
        Long size = new Long(space.size());
        List list = (List) sizeSpaceMap.get(size);

        for(Iterator i = list.iterator(); i.hasNext(); ) {
            if (i.next().equals(space))
                i.remove();
        }
        // Empty lists are dropped so a best-fit lookup never lands on a size with no spaces.
        if(list.isEmpty())
            sizeSpaceMap.remove(size);
    }

    static void fixedRead(FileChannel fc, ByteBuffer buf)
        throws EOFException, IOException
    {
        // A channel read may fill only part of the buffer, so this loops until full and reports
        // end of file as EOFException.
        while (buf.remaining() > 0) {
            if (fc.read(buf) == -1) {
                throw new EOFException();
            }
        }
    }

    static int readInt(FileChannel fc)
        throws EOFException, IOException
    {
        ByteBuffer buf = ByteBuffer.wrap(new byte[sizeOfInt]);
        fixedRead(fc, buf);
        return buf.getInt(0);
    }

    static void writeInt(FileChannel fc, int v)
        throws IOException
    {
        ByteBuffer buf = ByteBuffer.wrap(new byte[sizeOfInt]);
        buf.putInt(v);
        buf.flip();
        fixedWrite(fc, buf);
    }

    static void fixedWrite(FileChannel fc, ByteBuffer buf)
        throws IOException
    {
        // A write may be partial, so it repeats until nothing remains.
        while (buf.remaining() > 0) {
            fc.write(buf);
        }
    }

    static long readLong(FileChannel fc)
        throws EOFException, IOException
    {
        ByteBuffer buf = ByteBuffer.wrap(new byte[sizeOfLong]);
        fixedRead(fc, buf);
        return buf.getLong(0);
    }

    static void writeLong(FileChannel fc, long v)
        throws IOException
    {
        ByteBuffer buf = ByteBuffer.wrap(new byte[sizeOfLong]);
        buf.putLong(v);
        buf.flip();
        fixedWrite(fc, buf);
    }
}
