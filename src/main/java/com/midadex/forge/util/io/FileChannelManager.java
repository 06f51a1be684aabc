/*
 * Adds space bookkeeping to a wrapped channel: allocate and free go straight to the
 * FreeSpaceManager. sync saves the manager before forcing data and metadata to disk, clear resets
 * the manager and then truncates the file to zero, and close saves the manager but still closes
 * the channel if saving throws.
 */
package com.midadex.forge.util.io;

import java.io.IOException;
import java.nio.channels.FileChannel;

 /**
  * FileChannelManager is a FileChannelFilter that uses a FreeSpaceManager 
  * to allocate and free space.
  */
public class FileChannelManager
    extends FileChannelFilter
{
    FreeSpaceManager freeSpaceManager;

    public FileChannelManager(FreeSpaceManager freeSpaceManager, FileChannel fileChannel)
    {
        super(fileChannel);
        this.freeSpaceManager = freeSpaceManager;
    }

    public void freeSpace(long pos, long size)
        throws IOException
    {
        freeSpaceManager.freeSpace(pos, size);
    }

    public long allocateSpace(long size)
        throws IOException
    {
        return freeSpaceManager.allocateSpace(size);
    }

    public synchronized void sync()
        throws IOException
    {
        freeSpaceManager.sync();
        force(true);
    }

    public synchronized void clear()
        throws IOException
    {
        freeSpaceManager.clear();
        truncate(0);
    }

    protected void implCloseChannel()
        throws IOException
    {
        try {
            freeSpaceManager.sync();
        } finally {
            super.implCloseChannel();
        }
    }
}
