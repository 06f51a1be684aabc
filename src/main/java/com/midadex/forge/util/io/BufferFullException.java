/*
 * Checked IOException subtype carrying an optional message and no other state.
 */
package com.midadex.forge.util.io;

import java.io.IOException;

public class BufferFullException extends IOException
{
    public BufferFullException()
    {
        super();
    }

    public BufferFullException(String msg)
    {
        super(msg);
    }
}
