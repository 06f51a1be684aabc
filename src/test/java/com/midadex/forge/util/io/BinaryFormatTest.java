/*
 * Checks the binary format written by BinaryFormatOutputStream and read by BinaryFormatInputStream
 * and BinaryRecordReader. Each test writes into the bytes buffer through out, may inspect the raw
 * bytes, and then reads them back through in(), which puts a fixed header in front. Ints are
 * written in native order, strings are split into length-prefixed chunks, and records are read
 * back as dom4j documents.
 */
package com.midadex.forge.util.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.dom4j.Document;
import org.junit.jupiter.api.Test;

/** Tests the binary record format that util.io writes and reads. */
public class BinaryFormatTest {
  /**
   * Collects everything written through out; in() copies it, so reading leaves it unchanged.
   */
  ByteArrayOutputStream bytes = new ByteArrayOutputStream();
  BinaryFormatOutputStream out;

  BinaryFormatTest() throws Exception {
    out = BinaryFormatOutputStream.get(bytes);
  }

  BinaryFormatInputStream in() throws Exception {
    // Builds the stream that the reader is given: a header string and an int 0 written by an
    // output stream, followed by the bytes the test wrote.
    ByteArrayOutputStream header = new ByteArrayOutputStream();
    BinaryFormatOutputStream headerOut = BinaryFormatOutputStream.get(header);
    headerOut.write("040000001");
    headerOut.write(0);
    header.write(bytes.toByteArray());
    return new BinaryFormatInputStream(new ByteArrayInputStream(header.toByteArray()));
  }

  @Test
  public void intsAreWrittenInTheNativeByteOrder() throws Exception {
    out.write(0x01020304);
    out.write(true);
    // true is written as the 4-byte int 1, so the two writes fill 8 bytes.
    byte[] expected = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putInt(0x01020304).putInt(1).array();
    assertArrayEquals(expected, bytes.toByteArray());
    BinaryFormatInputStream in = in();
    assertEquals(0x01020304, in.readInt());
    assertEquals(true, in.readBoolean());
  }

  @Test
  public void stringsAreWrittenInLengthPrefixedChunksOfAtMost1024Bytes() throws Exception {
    char[] long1024 = new char[1024];
    Arrays.fill(long1024, 'x');
    char[] long2500 = new char[2500];
    Arrays.fill(long2500, 'y');
    out.write("h\u00e9");
    out.write(new String(long1024));
    out.write(new String(long2500));
    ByteBuffer written = ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.nativeOrder());
    // hé is 3 bytes in UTF-8, so it is one chunk of 3, which ends the string because it is shorter
    // than 1024.
    assertEquals(3, written.getInt());
    written.position(4 + 3);
    assertEquals(1024, written.getInt());
    written.position(written.position() + 1024);
    // A string of exactly 1024 bytes fills its chunk, so a chunk of length 0 ends it; the
    // 2500-byte string then starts with a full chunk of 1024 (1024 + 1024 + 452).
    assertEquals(0, written.getInt());
    assertEquals(1024, written.getInt());

    BinaryFormatInputStream in = in();
    assertEquals("h\u00e9", in.readString());
    assertEquals(new String(long1024), in.readString());
    assertEquals(new String(long2500), in.readString());
  }

  @Test
  public void aChunkLongerThan1024BytesIsRefused() throws Exception {
    // A length prefix of 1025 with no data behind it, which readString must refuse by its size.
    out.write(1025);
    BinaryFormatInputStream in = in();
    assertEquals("String chunk size is over 1024 bytes",
                 assertThrows(BinaryFormatInputStream.BinaryFormatException.class, in::readString).getMessage());
  }

  @Test
  public void recordsNameEachPropertyOnceAndReadDimensionIdsUnsigned() throws Exception {
    for (int record = 0; record < 2; record++) {
      /**
       * Each record starts with both the has-pvals and has-dvals flags.
       */
      out.write(BinaryRecordReader.RECORD_HAS_PVALS | BinaryRecordReader.RECORD_HAS_DVALS);
      out.write(1);
      out.write(0);
      if (record == 0) {
        // Only the first record writes the name colour, yet the second still reads back a colour
        // property, so the reader keeps names from earlier records.
        out.write(0);
        out.write("colour");
      }
      out.write(1);
      out.write(record == 0 ? "red" : "blue");
      out.write(1);
      /**
       * -1 as an int has the same 32 bits as 4294967295, which is the value the reader reports.
       */
      out.write(record == 0 ? 7 : -1);
      out.write(0);
    }
    BinaryRecordReader reader = new BinaryRecordReader(in());
    Document first = reader.next();
    assertEquals("red", first.valueOf("/record/property[@name='colour']"));
    assertEquals("7", first.valueOf("/record/property[@name='dval_id_ref']"));
    Document second = reader.next();
    assertEquals("blue", second.valueOf("/record/property[@name='colour']"));
    assertEquals("4294967295", second.valueOf("/record/property[@name='dval_id_ref']"));
    // After two records the data is used up, so next returns null.
    assertNull(reader.next());
  }
}
