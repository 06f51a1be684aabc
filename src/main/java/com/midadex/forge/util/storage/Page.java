package com.midadex.forge.util.storage;

import java.io.IOException;
import java.nio.ByteBuffer;

/*
 * A storage-consumer-level page.  Contains an underlying ByteBuffer.
 */
public interface Page {
    long getPageNum();
    ByteBuffer getByteBuffer() throws IOException;
    /**
     * True asks for the buffer to be written back; false clears what has accumulated.
     */
    void setDirty(boolean dirty) throws IOException;
}
