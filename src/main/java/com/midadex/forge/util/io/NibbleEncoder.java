package com.midadex.forge.util.io;

/**
 * Encodes non-negative ints as nibbles: three bits of the value in each
 * nibble, most significant first, the high bit set on every nibble but
 * the last.
 */
public class NibbleEncoder
{
    public static byte[] encodeInt(int value)
    {
        int count = 1;
        // Stops at 11 nibbles, since 11 * 3 = 33 bits hold any int. For example, 10 needs two
        // nibbles: 0x9 (the bits 1 with the high bit set), then 0x2.
        while (3 * count < 32 && (value >>> (3 * count)) != 0)
            count++;
        byte[] nibbles = new byte[count];
        for (int i = 0; i < count; i++) {
            int bits = (value >>> (3 * (count - 1 - i))) & 0x7;
            nibbles[i] = (byte) (i < count - 1 ? bits | 0x8 : bits);
        }
        return nibbles;
    }

    /**
     * Reads an int from the buffer's position, leaving the position after it.
     */
    public static int decodeInt(NibbleBuffer buffer)
    {
        int value = 0;
        byte nibble;
        do {
            nibble = buffer.get();
            // Each nibble adds three bits below those already read. The high bit only says whether
            // another nibble follows.
            value = (value << 3) | (nibble & 0x7);
        } while ((nibble & 0x8) != 0);
        return value;
    }
}
