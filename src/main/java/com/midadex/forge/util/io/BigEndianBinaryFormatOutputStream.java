/*
 * Writes ints and longs most significant byte first; a double is written as the eight bytes of its
 * raw bit pattern.
 */
package com.midadex.forge.util.io;

import java.io.IOException;
import java.io.OutputStream;

class BigEndianBinaryFormatOutputStream extends BinaryFormatOutputStream
{
    public BigEndianBinaryFormatOutputStream(OutputStream out)
        throws IOException
    {
	    super(out);
    }
 
    public void write(int n)
	    throws IOException
    {
	    // Shifts of 24, 16, 8 and 0 take the bytes from high to low, so 0x01020304 goes out as 01
	    // 02 03 04.
	    for (int i = 24; i >= 0; i -= 8) {
            out.write((n >>> i) & 0xFF);
	    }
    }
 
    public void write(double d)
	    throws IOException
    {
	    write(Double.doubleToLongBits(d));
    }

    public void write(long l)
	    throws IOException
    {
	    for (int i = 56; i >= 0; i -= 8) {
            out.write((int) ((l >> i) & 0xFFL));
	    }
    }
}
