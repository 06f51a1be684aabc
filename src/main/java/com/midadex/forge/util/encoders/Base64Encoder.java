package com.midadex.forge.util.encoders;

import java.util.Base64;

/**
 * Encodes bytes as Base64 text, in the standard alphabet with padding.
 */
public class Base64Encoder
{
    public static String encode(byte[] bytes)
    {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
