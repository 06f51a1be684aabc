/*
 * Turns a string into key bytes: its UTF-8 bytes when shorter than an MD5 digest, otherwise the
 * MD5 digest; each thread lazily creates and reuses its own MessageDigest.
 */
package com.midadex.forge.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PreferredStringHash {
  static ThreadLocal messageDigest = new ThreadLocal() {
    public Object get()
    {
      Object result = super.get();
      if (result == null)
      {
        try
        {
          result = MessageDigest.getInstance("MD5");
          set(result);
        }
        catch (NoSuchAlgorithmException e)
        {
          throw new RuntimeException(e);
        }
      }
      return result;
    }
  };
  
  static MessageDigest getMessageDigest()
  {
    return (MessageDigest)messageDigest.get();
  }
  
  public static byte[] hash(String string, boolean fixedLength)
  {
    try
    {
      // Convention is to use UTF-8 for byte encoding of strings
      byte[] bytes = string.getBytes("UTF-8");
      
      // With MD5's 16-byte digest, "abc" yields its 3 raw bytes unless fixedLength forces hashing.
      if (fixedLength || bytes.length >= getMaximumHashLength())
        return getMessageDigest().digest(bytes);
      else
        return bytes;
    }
    catch (UnsupportedEncodingException e)
    {
      throw new RuntimeException(e);
    }
  }
  
  public static int getMaximumHashLength()
  {
    return getMessageDigest().getDigestLength();
  }
}
