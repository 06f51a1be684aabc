package com.midadex.forge.util.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

/** Tests that moves within a page stay within its bytes. */
public class NibbleByteBufferTest {
  @Test
  public void aMoveInASliceMovesTheSlicesBytes() {
    byte[] bytes = { 0, 1, 2, 3, 4, 5 };
    ByteBuffer slice = ByteBuffer.wrap(bytes, 2, 4).slice();
    // Indices count from the slice's start: slice bytes 0..1 are array bytes 2..3, and they are
    // copied over the overlapping array bytes 3..4.
    NibbleByteBuffer.move(slice, 0, slice, 1, 2);
    assertArrayEquals(new byte[] { 0, 1, 2, 2, 3, 5 }, bytes);
  }
}
