/*
 * Passes byte arrays through unchanged in both directions, so a value and its byte form are the
 * same array; maxLength and isVariableLength report the constructor's arguments.
 */
package com.midadex.forge.base;

import com.midadex.forge.util.btree.collection.ByteArrayTranslator;

/**
 * identity byte array translator
 *
 */
public class ByteArrayByteArrayTranslator
extends ByteArrayTranslator
{
  int length;
  boolean isVariableLength;

  public ByteArrayByteArrayTranslator(int length, boolean isVariableLength) {
    this.length = length;
    this.isVariableLength = isVariableLength;
  }

  public Object valueOf(byte[] val) {
    return val;
  }

  public byte[] toByteArray(Object o) {
    return (byte[]) o;
  }

  public int maxLength() {
    return length;
  }

  public boolean isVariableLength() {
    return isVariableLength;
  }
}
