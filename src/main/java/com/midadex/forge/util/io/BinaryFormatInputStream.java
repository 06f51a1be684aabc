package com.midadex.forge.util.io;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** BinaryFormatInputStream is used to parse a binary representation of
 *  an EID Forge record.
 */

/*
 *  Note:
 *  The binary write/read methods are so similar that it might be 
 *  worthwhile to create an abstract core that acts as a superclass
 *  of them both.  Certainly provide publicly visible constants with
 *  valid values for the format version and charset, so that behavior
 *  can always be identified and appropriately handled.
 */
public class BinaryFormatInputStream
{
    static final String FORGE_CHARSET_NAME = "UTF-8";
    static final String VERSION = "040000001";
    static final int FEATURES_USED = 0;
    static final int CHUNK_SIZE = 1024;

    InputStream  in;
    String  version;
    int  features_used;

    public int available()
	    throws IOException
    {
        // Bytes readable without blocking, as reported by the wrapped stream.
        // BinaryRecordReader.hasNext relies on it.
        return in.available();
    }

    public BinaryFormatInputStream(InputStream in)
	    throws IOException
    {
	    this.in = in;

	    // The header is a version string followed by a features int. Both must be consumed before
	    // the first record is read.
	    version = readString ();
	    readInt(); // header features word, skipped
    }

    public void close()
	    throws IOException
    {
	    in.close();
    }

    public boolean readBoolean()
	    throws IOException
    {
	    int b = readInt();
	    // Only 1 reads as true; every other value, 2 included, reads as false.
	    if(b == 1) {
	        return true;
	    }
	    return false;
    }

    public int readInt()
	    throws IOException
    {
	    byte[] bytes = new byte[4];
	    readFully (bytes, 0, bytes.length);
	    ByteBuffer result = ByteBuffer.wrap(bytes);
	    // Uses native byte order, as BinaryFormatOutputStream.get does when it picks a writer.
	    // Reader and writer agree only on machines with the same byte order.
	    result.order(ByteOrder.nativeOrder());
        return result.getInt();
    }

    public double readDouble()
	    throws IOException
    {
	    return Double.longBitsToDouble(readLong());
    }

    public long readLong()
	    throws IOException
    {
	    byte[] bytes = new byte[8];
	    readFully (bytes, 0, bytes.length);
	    ByteBuffer result = ByteBuffer.wrap(bytes);
	    result.order(ByteOrder.nativeOrder());
	    return result.getLong();
    }

    public void readFully(byte[] b, int offset, int len)
        throws IOException
    {
        // Loops because read may return fewer bytes than asked. EOF in the middle of a value
        // throws EOFException.
        while (len > 0) {
            int readCount = in.read(b, offset, len);
            if (readCount == -1)
                throw new EOFException();
            offset += readCount;
            len -= readCount;
        }
    }

    public String readString()
	    throws IOException
    {
	    int numBytes;
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    do {
	        // A chunk of exactly CHUNK_SIZE bytes means another chunk follows. A shorter chunk,
	        // possibly 0 bytes, ends the string. For example, 2500 bytes arrive as 1024, 1024,
	        // 452, and 1024 bytes arrive as 1024, 0.
	        numBytes = readInt();
	        
	        /*
	         * numBytes will equal zero if a null string value exists
	         */
	        if (numBytes > CHUNK_SIZE) {
                throw new BinaryFormatException ("String chunk size is over " + CHUNK_SIZE + " bytes");
	        }

	        /* Read next chunk */
	        byte[] bytes = new byte[numBytes];
	        readFully (bytes, 0, numBytes);
	        baos.write(bytes, 0, numBytes);
	    } while (numBytes == CHUNK_SIZE);

	    return new String(baos.toByteArray(), FORGE_CHARSET_NAME);
    }

    // Thrown when the binary input is malformed.
    public class BinaryFormatException
	    extends IOException
    {
	    public BinaryFormatException(String message)
        {
            super(message);
        }
    }
}
