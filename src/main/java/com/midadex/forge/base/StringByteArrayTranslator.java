package com.midadex.forge.base;

import com.midadex.forge.util.btree.collection.ByteArrayTranslator;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A ByteArrayTranslator for String keys and byte[] values.
 *
 */

public class StringByteArrayTranslator extends ByteArrayTranslator {

  static final String HASH_FUNCTION = "MD5";
  static final String STRING_ENCODING = "UTF-8";
  /**
   * Marks a String that valueOf produced from a digest. For MD5 that is 32 hex digits followed by
   * "(MD5)".
   */
  static final String SUFFIX = "(" + HASH_FUNCTION + ")";

  /**
   * This prototype is cloned on each hash call, so the shared instance's state is never used.
   */
  MessageDigest messageDigest;
  int messageDigestLength;

  /**
   * Creates the message digest used to hash long keys.
   */
  public StringByteArrayTranslator()
  {
    try {
      messageDigest = MessageDigest.getInstance(HASH_FUNCTION);
      messageDigestLength = messageDigest.getDigestLength();
    }
    catch (NoSuchAlgorithmException nsae) {
      throw new RuntimeException("Unable to use " + HASH_FUNCTION
          + " for Message Digests", nsae);
    }
  }

  /*
   * A String already in the hex form produced by valueOf is parsed back into
   * its digest bytes. Any other String shorter than the digest length is
   * encoded as a byte array as is. Longer Strings are encoded and then hashed
   * with HASH_FUNCTION, producing a fixed length byte array.
   */
  public byte[] toByteArray(Object o)
  {
    try {
      String s = (String) o;
      byte[] bytes = s.getBytes(STRING_ENCODING);
      // If the string has already been translated into hex digits, just parse
      // into bytes
      if ((s.length() == 2 * messageDigestLength + SUFFIX.length())
          && SUFFIX.equals(s.substring(2 * messageDigestLength))) {
        // Each pair of hex characters becomes one byte, high nibble first.
        byte[] newbytes = new byte[messageDigestLength];
        for (int i = 0; i < messageDigestLength; i++) {
          char c = (char) bytes[2 * i];
          newbytes[i] = (byte) Character.digit(c, 16);
          newbytes[i] <<= 4;
          c = (char) bytes[2 * i + 1];
          newbytes[i] += (byte) Character.digit(c, 16);
        }
        bytes = newbytes;
      }
      else if (bytes.length >= messageDigestLength) {
        // Any String whose encoded form is at least the digest length is hashed. A stored unhashed
        // key is therefore always shorter than maxLength.
        MessageDigest md = (MessageDigest) messageDigest.clone();
        bytes = md.digest(bytes);
      }
      return bytes;
    }
    catch (CloneNotSupportedException cnse) {
      throw new RuntimeException("Unable to use " + HASH_FUNCTION
          + " for Message Digests", cnse);
    }
    catch (UnsupportedEncodingException uee) {
      throw new RuntimeException("Unable to use " + STRING_ENCODING
          + " for encoded strings", uee);
    }
  }

  /**
   * Hashed keys cannot be turned back into their original String, so a value
   * of the digest length is returned with its bytes encoded as hex digits
   * followed by SUFFIX. Other values are decoded as Strings.
   */
  public Object valueOf(byte[] val)
  {
    // Only hashed or hex-parsed keys have exactly the digest length, because shorter Strings are
    // stored as they are.
    if (val.length == messageDigestLength) {
      StringBuffer b = new StringBuffer(2 * messageDigestLength
          + SUFFIX.length());
      for (int i = 0; i < val.length; i++) {
        b.append(Character.forDigit((val[i] >>> 4) & 0xF, 16));
        b.append(Character.forDigit(val[i] & 0xF, 16));
      }
      b.append(SUFFIX);
      return b.toString();
    }
    else {
      try {
        return new String(val, STRING_ENCODING);
      }
      catch (UnsupportedEncodingException uee) {
        throw new RuntimeException(STRING_ENCODING, uee);
      }
    }
  }

  public int maxLength()
  {
    // No translated key is longer than the digest length.
    return messageDigestLength;
  }

  public boolean isVariableLength()
  {
    return true;
  }

}
