/*
 * Contract for handing out and returning file byte ranges, saving that record, and resetting it.
 */
package com.midadex.forge.util.io;

import java.io.IOException;

public interface FreeSpaceManager
{
    void freeSpace(long pos, long size) throws IOException;
    long allocateSpace(long size) throws IOException;
    void sync() throws IOException;
    void clear() throws IOException;
}
