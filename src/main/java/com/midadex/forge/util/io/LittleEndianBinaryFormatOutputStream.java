package com.midadex.forge.util.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A concrete implementation of a BinaryFormatOutputStream that uses a little-endian
 * byte order.
 */
class LittleEndianBinaryFormatOutputStream
    extends BinaryFormatOutputStream
{
    /**
     * Constructs a LittleEndianBinaryFormatOutputStream which will
     * be output to the specified OutputStream.
     * @param out the stream to output bytes.
     */
    public LittleEndianBinaryFormatOutputStream(OutputStream out)
        throws IOException
    {
        super(out);
    }

    /**
     * Writes a 32-bit integer.
     * @param n the 32-bit integer (4 bytes) to write.
     */
    public void write(int n)
        throws IOException
    {
        // This writes four bytes, lowest first, so 0x12345678 comes out as 78 56 34 12.
        for(int i = 0; i < 32; i += 8)
            out.write((n >>> i) & 0xff);
    }

    /**
     * Writes a 64-bit double.
     * @param d the 64-bit double (8 bytes) to write.
     */
    public void write(double d)
        throws IOException
    {
        // The IEEE bit pattern goes out as a long, in the same byte order.
        write(Double.doubleToLongBits(d));
    }

    /**
     * Writes a 64-bit long integer.
     * @param l the 64-bit long (8 bytes) to write.
     */
    public void write(long l)
        throws IOException
    {
        // The mask makes the shift's sign fill irrelevant.
        for(int i = 0; i < 64; i += 8)
            out.write((int) ((l >> i) & 0xff));
    }
}
