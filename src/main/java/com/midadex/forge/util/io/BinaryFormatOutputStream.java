package com.midadex.forge.util.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteOrder;

/** Writes a binary representation of a Forge record to an OutputStream.
 *
 *  Use the {@link #get(OutputStream)} method
 *  to create BinaryFormatOutputStream instances; the factory method returns
 *  differing implementations depending on your machine's native byte order. 
 */
// Keeping with the convention that Java is 8-bits-per-byte, we assume that
// booleans and ints are both 4 bytes.
public abstract class BinaryFormatOutputStream
{
    static final int CHUNK_SIZE = 1024;
    OutputStream out;

    /** Retrieve the correct BinaryFormatOutputStream for the local CPU */
    public static BinaryFormatOutputStream get(OutputStream out)
	    throws IOException
    {
	    // Picks the writer for the native byte order, which is the order BinaryFormatInputStream
	    // reads with.
	    if (ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN)) {
            return new BigEndianBinaryFormatOutputStream(out);
        } else {
            return new LittleEndianBinaryFormatOutputStream(out);
        }
    }

    public BinaryFormatOutputStream(OutputStream out)
	    throws IOException
    {
	    this.out = out;
    }

    public void flush()
	    throws IOException
    {
	    out.flush();
    }

    public void close()
	    throws IOException
    {
	    out.close();
    }

    public void write(boolean n)
	    throws IOException
    {
	    // A boolean takes a full 4-byte int, either 1 or 0.
	    write(n? 1 : 0);
    }

    public abstract void write(int n)
	    throws IOException;
    public abstract void write(double d)
	    throws IOException;

    void write(byte[] b, int offset, int len)
	    throws IOException
    {
        // Each byte run is preceded by its length as a 4-byte int.
        write(len);
	    out.write(b, offset, len);
    }

    void write(byte[] b)
	    throws IOException
    {
	    write(b.length);
	    out.write(b);
    }

    public void write(String s)
	    throws IOException
    {
	    /* Break all unicode strings into chunks of 1024 bytes.
	     * The numbers of bytes in each chunk of a string must be preceded
	     * by an integer describing that number.  If the last chunk is 
	     * exactly 1024 bytes long, then there must exist an additional 
	     * chunk of length "0" after it.  
	     */

        byte[] bytes = s.getBytes("UTF-8");

	    // Writes every full chunk, bytes.length / CHUNK_SIZE of them.
	    for (int i = 0; i <= bytes.length - CHUNK_SIZE; i += CHUNK_SIZE) {
	        write(bytes, i, CHUNK_SIZE);
        }

	    int remainder = bytes.length % CHUNK_SIZE;

	    // The final chunk is the remainder and is written even when it is 0 bytes, so the reader
	    // knows to stop. For example, 2048 bytes give 1024, 1024, 0, and an empty string gives a
	    // single 0.
	    write(bytes, bytes.length - remainder, remainder);
   }
}
