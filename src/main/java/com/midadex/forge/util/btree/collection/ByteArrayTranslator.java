/*
 * Converts boxed numbers to fixed-width byte arrays and back through ByteBuffer, whose default
 * order is big-endian. getTranslatorFor returns an anonymous translator for Double, Float, Long or
 * Integer, and null for any other type. Each translator gives its width from maxLength, 8 for
 * Double and Long and 4 for Float and Integer, and reports isVariableLength as false.
 */
package com.midadex.forge.util.btree.collection;

import java.nio.ByteBuffer;

/**
 * Defines an interface for converting objects into byte array values.
 */
public abstract class ByteArrayTranslator 
{
  /**
   * Creates a ByteArrayTranslator that understands how to convert from the given type.
   * @param type represents the numeric class type
   * @return A ByteArrayTranslator for the given type.
   */
  public static ByteArrayTranslator getTranslatorFor(Class type)
  {
    // Exact class match; a null type throws NullPointerException.
    if (type.equals(Double.class))
    { 
      return new ByteArrayTranslator()
        {
          public Object valueOf(byte[] entry)
          { 
            // Reads the first 8 bytes; a shorter array throws BufferUnderflowException.
            return new Double(ByteBuffer.wrap(entry).getDouble());
          }

          public byte[] toByteArray(Object entry)
          {
            // The entry must be a Double, or the cast throws ClassCastException.
            return ByteBuffer.allocate(8).putDouble(((Double)entry).doubleValue()).array(); 
          }

          public int maxLength()
          {
            return 8;
          }

          public boolean isVariableLength() { return false; }
        };
    }

    if (type.equals(Float.class))
    { 
      return new ByteArrayTranslator()
        {
          public Object valueOf(byte[] entry)
          {
            return new Float(ByteBuffer.wrap(entry).getFloat());
          }

          public byte[] toByteArray(Object entry) 
          {
            return ByteBuffer.allocate(4).putFloat(((Float)entry).floatValue()).array(); 
          }

          public int maxLength()
          {
            return 4;
          }

          public boolean isVariableLength() { return false; }
        };
    }

    if (type.equals(Long.class))
    { 
      return new ByteArrayTranslator()
        {
          public Object valueOf(byte[] entry)
          {
            return new Long(ByteBuffer.wrap(entry).getLong());
          }

          public byte[] toByteArray(Object entry) 
          {
            // e.g. 1L becomes seven zero bytes followed by 01.
            return ByteBuffer.allocate(8).putLong(((Long)entry).longValue()).array();
          }

          public int maxLength()
          {
            return 8;
          }

          public boolean isVariableLength() { return false; }
        };
    }

    if (type.equals(Integer.class))
    { 
      return new ByteArrayTranslator()
        {
          public Object valueOf(byte[] entry)
          {
            // Reads the first 4 bytes as a big-endian int.
            return new Integer(ByteBuffer.wrap(entry).getInt());
          }

          public byte[] toByteArray(Object entry) 
          {
            return ByteBuffer.allocate(4).putInt(((Integer)entry).intValue()).array(); 
          }

          public int maxLength()
          {
            return 4;
          }

          public boolean isVariableLength() { return false; }
        };
    }

    // Callers must handle null for types without a translator.
    return null;
  }

  /**
   * Encodes the entry as bytes.
   */
  public abstract byte[] toByteArray(Object entry);

  /**
   * Decodes bytes made by toByteArray back into an object.
   */
  public abstract Object valueOf(byte[] entry);

  /**
   * Largest number of bytes toByteArray produces.
   */
  public abstract int maxLength();

  public abstract boolean isVariableLength();
}
